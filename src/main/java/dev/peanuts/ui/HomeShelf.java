/*
 * Shows a horizontal strip of cover views whose on-screen placement all derives from one float,
 * pos, the selection's place along the path; place() turns pos into each cover's translation,
 * scale, alpha and visibility. Touches, d-pad keys and accessibility actions change sel through
 * choose() or finishDrag(), which move pos to the new index, animated with a ValueAnimator when
 * motion is on, and call the listener's chosen() only when the index really changes. Every cover
 * is laid out on the same spot and moved only by translation and scale, so hit-testing, the focus
 * ring and culling rebuild the drawn square from layout, translation and pivot. Until set()
 * supplies covers, most methods return early.
 */
package dev.peanuts.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of covers on the home shelf, laid out either as a centered carousel or as a row,
 * with its geometry (HomeViews) and its touch, key and accessibility handling.
 */
final class HomeShelf extends ViewGroup {

	/**
	 * Callbacks to the owner: chosen reports a new index, hold a long press or long click, tap a
	 * tap on the selected cover or a confirm key, and describe supplies the label used in the
	 * content description.
	 */
	interface Listener {

		void chosen(int i, boolean notify);

		void hold(int i);

		void tap(int i);

		CharSequence describe(int i);
	}

	/**
	 * Fixed for the view's life: true gives a centered strip scaling about cover centers, false a
	 * left-anchored row scaling about bottom-left corners and fading covers behind the selection.
	 */
	private final boolean carousel;
	private final Listener listener;
	/**
	 * Scaled platform values: slop decides when a press turns into a drag, minFling when release
	 * speed counts as a fling.
	 */
	private final int slop;
	private final int minFling;
	private final List<View> covers = new ArrayList<>();

	/**
	 * Each cover is laid out big by big and then scaled by size / big, where size comes from
	 * HomeViews.size for its distance from pos.
	 */
	private int big;
	private int small;
	private int gap;
	/**
	 * Index of the chosen cover, clamped to 0..count-1 when there are covers; it jumps to its
	 * target at once while pos animates there.
	 */
	private int sel;
	// continuous path position of the selection; follows the finger while dragging
	private float pos;
	private boolean dragging;
	private float downX;
	private float downY;
	private float downPos;
	/**
	 * Last whole index used for haptic ticks; -1 lets the next detent() call set it without
	 * ticking.
	 */
	private int detent = -1;
	private VelocityTracker tracker;
	private ValueAnimator settle;
	private boolean pressed;
	/**
	 * Fires after the long-press timeout; it acts only if the finger is still down on a cover and
	 * no drag began, selecting that cover first if needed, then reporting hold.
	 */
	private final Runnable longPress;
	/**
	 * Focus ring set through setForeground, kept here and drawn by dispatchDraw around the
	 * selected cover.
	 */
	private Drawable frame;
	/**
	 * Reused buffers so drawing and place(), which run every frame, allocate nothing.
	 */
	private final Rect fr = new Rect();
	private final int[] at = new int[2];

	HomeShelf(Context c, boolean carousel, Listener listener) {
		super(c);
		this.carousel = carousel;
		this.listener = listener;
		// Focusable for d-pad navigation only; the children never take focus because the shelf
		// handles the keys itself.
		setFocusable(true);
		setFocusableInTouchMode(false);
		// Scaled and translated covers must be able to draw beyond this view's bounds.
		setClipChildren(false);
		setClipToPadding(false);
		setWillNotDraw(false);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setDefaultFocusHighlightEnabled(false);
		ViewConfiguration vc = ViewConfiguration.get(c);
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		longPress = () -> {
			if (pressed && !dragging) {
				pressed = false;
				int ui = under(downX, downY);
				if (ui >= 0) {
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					if (ui != sel) {
						choose(ui, true, true);
					}
					listener.hold(ui);
				}
			}
		};
	}

	/**
	 * Every child is made non-interactive and hidden from accessibility, so touches, keys and
	 * spoken text all go through the shelf. The wanted selection is clamped, e.g. 7 with 5 items
	 * becomes 4; pos jumps there with no animation and no chosen() call.
	 */
	void set(List<View> items, int sel, int big, int small, int gap) {
		removeAllViews();
		covers.clear();
		covers.addAll(items);
		this.big = big;
		this.small = small;
		this.gap = gap;
		for (View v : items) {
			v.setClickable(false);
			v.setFocusable(false);
			v.setLongClickable(false);
			v.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			addView(v, new LayoutParams(big, big));
		}
		this.sel = covers.isEmpty() ? 0 : Math.max(0, Math.min(covers.size() - 1, sel));
		pos = this.sel;
		place();
		describe();
	}

	int chosen() {
		return sel;
	}

	/** New cover sizes; the selection stays where it is */
	void resize(int big, int small) {
		// Only the layout params change; the requested layout reaches onLayout, which calls
		// place() with the new sizes.
		if (big == this.big && small == this.small) {
			return;
		}
		this.big = big;
		this.small = small;
		for (View v : covers) {
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.width = this.big;
			lp.height = this.big;
		}
		requestLayout();
	}

	int count() {
		return covers.size();
	}

	View cover(int i) {
		return i >= 0 && i < covers.size() ? covers.get(i) : null;
	}

	/**
	 * Clamps i, e.g. -2 becomes 0. With no animation wanted, motion off, or pos already within
	 * 0.001 of the target, pos jumps and a newly chosen cover fades in from 0.35 alpha; otherwise
	 * pos animates over 200 ms for the carousel or 150 ms for the row. chosen() fires right away,
	 * before any animation ends.
	 */
	void choose(int i, boolean animate, boolean notify) {
		if (covers.isEmpty()) {
			return;
		}
		int n = Math.max(0, Math.min(covers.size() - 1, i));
		boolean changed = n != sel;
		sel = n;
		// Cancelling the running settle first keeps two animators from writing pos at once.
		if (settle != null) {
			settle.cancel();
		}
		if (!animate || !Motion.on() || Math.abs(pos - n) <= 0.001f) {
			pos = n;
			place();
			if (animate && changed) {
				View cov = covers.get(n);
				cov.setAlpha(0.35f);
				cov.animate().alpha(1f).setDuration(180).setInterpolator(Motion.OUT);
			}
		} else {
			settle = ValueAnimator.ofFloat(pos, n);
			settle.setDuration(carousel ? 200 : 150);
			settle.setInterpolator(Motion.OUT);
			settle.addUpdateListener(a -> {
				pos = (float) a.getAnimatedValue();
				place();
			});
			settle.start();
		}
		describe();
		if (changed) {
			listener.chosen(n, notify);
		}
	}

	@Override
	protected void onMeasure(int wspec, int hspec) {
		// Takes the width spec's size whatever its mode; the height is always one cover.
		int w = MeasureSpec.getSize(wspec);
		for (View v : covers) {
			v.measure(MeasureSpec.makeMeasureSpec(big, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(big, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(w, big);
	}

	@Override
	protected void onLayout(boolean ch, int l, int t, int r, int b) {
		// the carousel is centered: translationX 0 is the middle of this shelf
		int off = carousel ? (getWidth() - big) / 2 : 0;
		for (View v : covers) {
			// All covers share one layout rectangle; place() spreads them with translationX.
			v.layout(off, 0, off + big, big);
		}
		place();
	}

	/** All position + visibility from pos and the live pixel size — cheap, runs every frame */
	private void place() {
		int w = getWidth();
		// Before the first layout there is nothing to place; onLayout calls place() again once
		// sizes exist.
		if (w == 0 || big == 0) {
			return;
		}
		// the cull window is the root view's width, in this view's coordinates
		getLocationInWindow(at);
		// at[0] is this view's left edge in the window, so its negation is the window's left edge
		// in local coordinates; covers more than one cover width beyond the root's edges are
		// hidden.
		float left = -at[0];
		float right = left + getRootView().getWidth();
		for (int i = 0; i < covers.size(); i++) {
			View v = covers.get(i);
			float rel = i - pos;
			float size = HomeViews.size(rel, big, small);
			float f = size / big;
			float vx;
			if (carousel) {
				// carousel covers scale about their center
				v.setPivotX(big / 2f);
				v.setPivotY(big / 2f);
				v.setTranslationX(HomeViews.carouselX(rel, big, small, gap));
				// Left edge of the scaled cover: layout offset plus translation plus half the
				// shrink, e.g. big 200 and size 100 add 50.
				vx = (w - big) / 2f + v.getTranslationX() + (big - size) / 2f;
			} else {
				// row covers scale about their bottom-left corner
				v.setPivotX(0f);
				v.setPivotY(big);
				v.setTranslationX(HomeViews.rowX(rel, big, small, gap));
				vx = v.getTranslationX();
			}
			v.setScaleX(f);
			v.setScaleY(f);
			if (!carousel) {
				// covers behind the selection fade out in the row
				float a = rel < 0 ? Math.max(0f, 1f + rel) : 1f;
				v.setAlpha(a);
			}
			// under() skips invisible covers, so culled covers cannot be tapped either.
			boolean out = vx + size <= left - big || vx >= right + big || (!carousel && rel <= -1f);
			v.setVisibility(out ? View.INVISIBLE : View.VISIBLE);
		}
		invalidate();
	}

	@Override
	public void setForeground(Drawable d) {
		// The drawable's callback points here so its own invalidations redraw this view;
		// verifyDrawable accepts it.
		if (frame != null) {
			frame.setCallback(null);
		}
		frame = d;
		if (frame != null) {
			frame.setCallback(this);
		}
		invalidate();
	}

	@Override
	public Drawable getForeground() {
		return frame;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == frame || super.verifyDrawable(who);
	}

	/** The focus ring around the selected cover, drawn over the covers */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The ring is for key navigation only: it shows when focused and not in touch mode.
		if (frame == null || !isFocused() || isInTouchMode() || covers.isEmpty()) {
			return;
		}
		View v = covers.get(sel);
		float s = big * v.getScaleX();
		// the scaled cover's top-left corner, from its layout, translation and pivot
		float cl = v.getLeft() + v.getTranslationX() + v.getPivotX() * (1f - v.getScaleX());
		float ct = v.getTop() + v.getTranslationY() + v.getPivotY() * (1f - v.getScaleY());
		int inset = PUi.dp(getContext(), 4f);
		fr.set(Math.round(cl) - inset, Math.round(ct) - inset, Math.round(cl + s) + inset, Math.round(ct + s) + inset);
		frame.setBounds(fr);
		frame.draw(canvas);
	}

	@Override
	protected void onFocusChanged(boolean focused, int dir, Rect prev) {
		super.onFocusChanged(focused, dir, prev);
		invalidate();
		if (focused && !covers.isEmpty()) {
			// the home selection follows the strip focus
			listener.chosen(sel, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Left and right are consumed even at the ends, so focus never leaves the shelf sideways;
		// Motion.held learns whether the key is auto-repeating.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (sel > 0) {
					Motion.held(e.getRepeatCount() > 0);
					choose(sel - 1, true, true);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (sel < covers.size() - 1) {
					Motion.held(e.getRepeatCount() > 0);
					choose(sel + 1, true, true);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_ENTER:
				// Repeats are ignored so holding the confirm key taps once.
				if (e.getRepeatCount() == 0 && !covers.isEmpty()) {
					pressCover();
					listener.tap(sel);
				}
				return true;
			default:
				return super.onKeyDown(keyCode, e);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			Motion.held(false);
			return true;
		}
		return super.onKeyUp(keyCode, e);
	}

	/**
	 * Dips the selected cover to 97% of its current scale over 90 ms; the end action calls
	 * place(), which sets the scale from pos again. Nothing happens when motion is off.
	 */
	private void pressCover() {
		View v = covers.get(sel);
		if (!Motion.on()) {
			return;
		}
		v.animate().scaleX(v.getScaleX() * 0.97f).scaleY(v.getScaleY() * 0.97f).setDuration(90).withEndAction(() -> {
			if (v.isAttachedToWindow()) {
				place();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	/** Path px per cover of position */
	private float step() {
		// Example: big 200, small 100, gap 20 gives 170 px per cover for the carousel and 120 for
		// the row.
		return carousel ? (big + small) / 2f + gap : (float) (small + gap);
	}

	/** The whole touch interaction: press, long press, drag and fling */
	private boolean track(MotionEvent ev) {
		if (covers.isEmpty()) {
			// Returning false leaves the gesture to the parent.
			return false;
		}
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// A touch during a settle grabs it mid-flight and goes straight to dragging,
				// telling the parent not to intercept.
				if (settle != null && settle.isRunning()) {
					settle.cancel(); // catch it where it is — downPos reads the live pos
					dragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					dragging = false;
				}
				downPos = pos;
				// Starting detent at the rounded pos keeps the first move from ticking.
				detent = Math.round(Math.max(0, Math.min(covers.size() - 1, pos)));
				pressed = under(downX, downY) >= 0;
				removeCallbacks(longPress);
				if (pressed) {
					postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				}
				return true;
			case MotionEvent.ACTION_MOVE: {
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				// A drag starts only on mostly horizontal travel; vertical travel past slop drops
				// the press and, since false is returned, leaves the gesture to the parent.
				if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
					dragging = true;
					pressed = false;
					removeCallbacks(longPress);
					getParent().requestDisallowInterceptTouchEvent(true);
					// the drag starts at the slop point, so the slop travel itself doesn't move the covers
					downX = ev.getX();
					downPos = pos;
					dx = 0f;
				}
				if (!dragging && Math.abs(dy) > slop) {
					pressed = false;
					removeCallbacks(longPress);
				}
				if (dragging) {
					// Example: downPos 2, step 170, finger moved 340 px left (dx -340) gives n =
					// 4.
					float n = downPos - dx / step();
					// rubber band past the ends: a third of the finger's travel
					float last = covers.size() - 1;
					if (n < 0) {
						// Example: -0.6 becomes -0.2; with last 4, 4.9 becomes 4.3.
						n /= 3f;
					} else if (n > last) {
						n = last + (n - last) / 3f;
					}
					pos = n;
					place();
					detent();
					return true;
				}
				return false;
			}
			case MotionEvent.ACTION_UP:
				removeCallbacks(longPress);
				if (dragging) {
					// Velocity is in px per second; below minFling it counts as zero, otherwise it
					// becomes covers per second through step(), and HomeViews.settle turns it with
					// pos and the count into the target index.
					tracker.computeCurrentVelocity(1000);
					float vx = tracker.getXVelocity();
					// a finger moving right (vx > 0) carries pos toward lower covers
					finishDrag(HomeViews.settle(pos, Math.abs(vx) < minFling ? 0f : -vx / step(), covers.size()));
					return true;
				}
				// A quick tap on the selected cover taps it; on another visible cover it selects
				// that one with a click haptic.
				if (pressed && ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
					pressed = false;
					int ui = under(ev.getX(), ev.getY());
					if (ui == sel) {
						pressCover();
						listener.tap(ui);
					} else if (ui >= 0) {
						Haptics.play(this, Haptics.Word.CLICK);
						choose(ui, true, true);
					}
					return true;
				}
				pressed = false;
				return false;
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPress);
				pressed = false;
				if (dragging) {
					// A cancelled drag snaps to the nearest cover and ignores velocity.
					finishDrag(Math.round(Math.max(0, Math.min(covers.size() - 1, pos))));
				}
				return false;
		}
		// Other actions, such as extra pointers, are consumed only while dragging.
		return dragging;
	}

	/** One tick each time the nearest cover changes */
	private void detent() {
		if (covers.isEmpty()) {
			return;
		}
		// pos is clamped before rounding, so rubber-band overscroll never ticks past the ends.
		int n = Math.round(Math.max(0, Math.min(covers.size() - 1, pos)));
		if (detent >= 0 && n != detent) {
			Haptics.play(this, Haptics.Word.TICK);
		}
		detent = n;
	}

	/** Settles on cover n from wherever pos is; the distance governs the duration */
	private void finishDrag(int n) {
		// The tracker is recycled here so the next down obtains a fresh one.
		dragging = false;
		if (tracker != null) {
			tracker.recycle();
			tracker = null;
		}
		boolean changed = n != sel;
		sel = n;
		if (settle != null) {
			settle.cancel();
		}
		float from = pos;
		if (Motion.on() && Math.abs(from - n) > 0.001f) {
			settle = ValueAnimator.ofFloat(from, n);
			// Example: a distance of 1.5 covers gives 120 + 135 = 255 ms; from about 2.2 covers on
			// it stays at 320 ms.
			settle.setDuration(Math.min(320, Math.round(120 + 90 * Math.abs(from - n))));
			settle.setInterpolator(Motion.OUT);
			settle.addUpdateListener(a -> {
				pos = (float) a.getAnimatedValue();
				place();
				detent(); // ticks through each cover passed on the way
			});
			settle.start();
		} else {
			pos = n;
			place();
			detent();
		}
		describe();
		if (changed) {
			listener.chosen(n, true);
		}
	}

	/** Hit-test from the live position (matches what is on screen); nearest wins over overlaps */
	private int under(float x, float y) {
		int best = -1;
		float bestD = Float.MAX_VALUE;
		for (int i = 0; i < covers.size(); i++) {
			View v = covers.get(i);
			if (v.getVisibility() != View.VISIBLE) {
				continue;
			}
			float s = big * v.getScaleX();
			float lx = v.getLeft() + v.getTranslationX() + v.getPivotX() * (1f - v.getScaleX());
			float ly = v.getTop() + v.getPivotY() * (1f - v.getScaleY());
			if (x >= lx && x <= lx + s && y >= ly && y <= ly + s) {
				float d = Math.abs(i - pos);
				if (d < bestD) {
					bestD = d;
					best = i;
				}
			}
		}
		return best;
	}

	private void describe() {
		if (covers.isEmpty()) {
			return;
		}
		// Reads as the listener's label then the position, e.g. "label, 3 of 10".
		setContentDescription(listener.describe(sel) + ", " + (sel + 1) + " of " + covers.size());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClickable(true);
		info.setLongClickable(true);
		// The scroll actions are offered only when a cover exists that way, matching the checks in
		// performAccessibilityAction.
		if (sel > 0) {
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
		}
		if (sel < covers.size() - 1) {
			info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
		}
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle args) {
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && sel < covers.size() - 1) {
			choose(sel + 1, true, true);
			return true;
		}
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && sel > 0) {
			choose(sel - 1, true, true);
			return true;
		}
		// click = tap, long click = hold
		if (action == AccessibilityNodeInfo.ACTION_CLICK && !covers.isEmpty()) {
			listener.tap(sel);
			return true;
		}
		if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK && !covers.isEmpty()) {
			listener.hold(sel);
			return true;
		}
		return super.performAccessibilityAction(action, args);
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		// Reports HorizontalScrollView's class name, in line with the scroll actions the shelf
		// exposes.
		return HorizontalScrollView.class.getName();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the settle and the pending long press so neither runs against a detached view.
		if (settle != null) {
			settle.cancel();
		}
		removeCallbacks(longPress);
		super.onDetachedFromWindow();
	}
}
