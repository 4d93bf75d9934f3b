package com.tutk.kalay;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The live view's channel menu: one entry per channel, "CH1".."CHn", the current one marked. A pick
 * closes the menu and calls btn_change_ch with the channel index. One menu is open at a time.
 */
public class Custom_popupWindow {

	public interface On_PopupWindow_click_Listener {
		void btn_change_ch(int channel);

		void btn_photo(int channel);

		void btn_add_monitor(HashMap<Integer, Boolean> videoChannelMapHash, int displayResolution);
	}

	private static PopupWindow mWindow;

	/**
	 * Fills layout (the inflated popup_liveview_ch) with the channel entries and wraps it in a
	 * scrolling, focusable popup that closes on an outside touch. menuType is the menu the caller asks for;
	 * the live view asks for the channel menu (2), the only one the app opens.
	 */
	public static PopupWindow Menu_PopupWindow_newInstance(Context context, LinearLayout layout,
			final On_PopupWindow_click_Listener listener, int menuType, int channelCount, int currentChannel) {
		clearWindow();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		for (int i = 0; i < channelCount; i++) {
			final int channel = i;
			TextView item = new TextView(context);
			item.setText(context.getString(R.string.txt_popup_channel, i + 1));
			item.setPadding(pad * 2, pad, pad * 2, pad);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			item.setTextColor(context.getResources().getColor(
					i == currentChannel ? R.color.popup_text_current : R.color.popup_text));
			item.setSelected(i == currentChannel);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearWindow();
					listener.btn_change_ch(channel);
				}
			});
			layout.addView(item);
		}
		// Scrolls when a DVR has more channels than the screen holds.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);
		mWindow = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.popup_background)));
		mWindow.setOutsideTouchable(true);
		return mWindow;
	}

	/** Closes the open menu, if any. */
	public static void clearWindow() {
		if (mWindow != null) {
			mWindow.dismiss();
			mWindow = null;
		}
	}
}
