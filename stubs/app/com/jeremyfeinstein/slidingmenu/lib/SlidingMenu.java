// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written from
// MainActivity's calls: a menu behind the content on the right, revealed by sliding the content.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind, above;
	private final View shadow, dim;
	private final int slop;
	private View menu;
	private int touchMode, behindWidth, shadowWidth;
	private float fade, offset, downX, downY;
	private boolean showing;
	private ValueAnimator anim;

	public SlidingMenu(Context context) {
		super(context);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		shadow = new View(context);
		dim = new View(context);
		dim.setBackgroundColor(Color.BLACK);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	// only the right-side menu is used
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setShadowWidthRes(int res) {
		shadowWidth = getResources().getDimensionPixelSize(res);
		shadow.getLayoutParams().width = shadowWidth;
	}

	public void setShadowDrawable(int res) {
		shadow.setBackgroundResource(res);
	}

	public void setBehindWidthRes(int res) {
		behindWidth = getResources().getDimensionPixelSize(res);
		behind.getLayoutParams().width = behindWidth;
	}

	public void setFadeDegree(float degree) {
		fade = degree;
	}

	// only SLIDING_CONTENT is used: the activity's content moves into the sliding layer
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is never read, and the content always moves into the sliding layer. The
		// library, given SLIDING_WINDOW, moves the window's decor view instead.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		above.addView(dim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOffset(0);
	}

	public void setMenu(int layout) {
		menu = LayoutInflater.from(getContext()).inflate(layout, behind, false);
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		slide(1, animate);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		slide(0, animate);
	}

	private void slide(float to, boolean animate) {
		showing = to > 0;
		if (anim != null)
			anim.cancel();
		if (!animate) {
			setOffset(to);
			return;
		}
		anim = ValueAnimator.ofFloat(offset, to).setDuration(250);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Float) a.getAnimatedValue());
			}
		});
		anim.start();
	}

	// f is how far the menu is open, 0 to 1
	private void setOffset(float f) {
		offset = f;
		above.setTranslationX(-f * behindWidth);
		shadow.setTranslationX(shadowWidth - f * behindWidth);
		dim.setAlpha(f * fade);
		dim.setVisibility(f > 0 ? VISIBLE : GONE);
		behind.setVisibility(f > 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		float dx = Math.abs(ev.getX() - downX);
		return touchMode == TOUCHMODE_FULLSCREEN && dx > slop && dx > Math.abs(ev.getY() - downY);
	}

	// a swipe to the left opens the right-side menu, a swipe to the right closes it
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The content does not follow the finger during a drag as it does in the library. Only the
		// release, once past the touch slop, opens or closes the menu with an animation.
		float dx = ev.getX() - downX;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > slop)
			slide(dx < 0 ? 1 : 0, true);
		return touchMode == TOUCHMODE_FULLSCREEN;
	}
}
