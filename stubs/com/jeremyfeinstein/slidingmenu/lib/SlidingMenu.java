/*
 * Stands in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Own small version with only the members NewMultiViewActivity calls: it takes the
 * activity window's content, lays the menu layout behind it, and slides the content aside to show
 * the menu on toggle. Touch gestures are not handled (the app sets TOUCHMODE_NONE).
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_NONE = 2;

	private static final int DURATION = 250;

	private View menu, content;
	private Drawable shadow;
	private int shadowWidth, behindOffset;
	private float fadeDegree;
	private boolean showing = false;

	public SlidingMenu(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null)
			((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
	}

	/** Only LEFT is known: the menu lies at the left edge. */
	public void setMode(int mode) {
	}

	/** Only TOUCHMODE_NONE is known: the content is not dragged. */
	public void setTouchModeAbove(int mode) {
	}

	public void setMenu(int layoutId) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		menu.setVisibility(View.INVISIBLE);
		addView(menu, 0, lp);
	}

	/** Moves the window's content into this view and puts this view in the window instead. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		showing = !showing;
		final float x = showing ? getWidth() - behindOffset : 0;
		content.animate().cancel();
		menu.animate().cancel();
		if (showing) {
			menu.setAlpha(1f - fadeDegree);
			menu.setVisibility(View.VISIBLE);
		}
		float alpha = showing ? 1f : 1f - fadeDegree;
		if (!animate) {
			content.setTranslationX(x);
			menu.setAlpha(alpha);
			endSlide();
			return;
		}
		content.animate().translationX(x).setDuration(DURATION).setUpdateListener(a -> invalidate())
				.withEndAction(this::endSlide).start();
		menu.animate().alpha(alpha).setDuration(DURATION).start();
	}

	private void endSlide() {
		if (!showing)
			menu.setVisibility(View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow falls on the menu along the content's left edge.
		if (shadow != null && content != null && content.getTranslationX() > 0) {
			int left = (int) content.getTranslationX();
			shadow.setBounds(left - shadowWidth, 0, left, getHeight());
			shadow.draw(canvas);
		}
	}
}
