/*
 * Shows a text bubble above the seek bar's thumb. showSeekDialog builds a PopupWindow holding a
 * TextView on its first call, then places it and shows or moves it on each call. hideSeekDialog
 * dismisses it, and so does leaving the window.
 */
package com.tutk.kalay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The playback progress bar. While the user drags, showSeekDialog shows the time in a bubble
 * above the thumb; hideSeekDialog removes it.
 */
public class VideoSeekBar extends SeekBar {

	private PopupWindow seekDialog;
	private TextView seekText;

	public VideoSeekBar(Context context) {
		super(context);
	}

	public VideoSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void showSeekDialog(String text) {
		// Without a window token there is nothing to anchor the popup to, so calls made before the
		// bar is attached show nothing.
		if (getWindowToken() == null)
			return;
		// The popup and its text view are built once and reused; the padding is 6dp converted to
		// pixels.
		if (seekDialog == null) {
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
			seekText = new TextView(getContext());
			seekText.setPadding(pad, pad, pad, pad);
			seekText.setTextColor(getResources().getColor(R.color.popup_text));
			seekText.setBackgroundColor(getResources().getColor(R.color.popup_background));
			seekDialog = new PopupWindow(seekText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		}
		seekText.setText(text);
		// Measuring with UNSPECIFIED gives the text's natural size, which centring the bubble
		// needs before any layout pass.
		seekText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int track = getWidth() - getPaddingLeft() - getPaddingRight();
		// The thumb's x is the left padding plus progress's share of the track: with track 200 and
		// progress 25 of 100 it is padding + 50. The long cast keeps track * progress from
		// overflowing, and max 0 puts the thumb at the left edge.
		int thumbX = getPaddingLeft() + (getMax() > 0 ? (int) ((long) track * getProgress() / getMax()) : 0);
		int x = thumbX - seekText.getMeasuredWidth() / 2;
		// showAsDropDown places the popup below its anchor, so an offset of minus (bar height +
		// bubble height) lifts the bubble to sit above the bar.
		int y = -(getHeight() + seekText.getMeasuredHeight());
		// A popup already showing is moved with update; the -1 width and height keep its size.
		if (seekDialog.isShowing())
			seekDialog.update(this, x, y, -1, -1);
		else
			seekDialog.showAsDropDown(this, x, y);
	}

	public void hideSeekDialog() {
		if (seekDialog != null && seekDialog.isShowing())
			seekDialog.dismiss();
	}

	@Override
	protected void onDetachedFromWindow() {
		hideSeekDialog();
		super.onDetachedFromWindow();
	}
}
