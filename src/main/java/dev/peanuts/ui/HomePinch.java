package dev.peanuts.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * Pinch over the whole window, past the children that would otherwise take the touches: the
 * window's callback is replaced by a proxy that feeds a scale detector first. Each pinch step is
 * reported to {@code step}, and once a pinch is under way the views below get a cancel and no
 * further touches of that gesture.
 */
final class HomePinch {

	private HomePinch() {
	}

	static void watch(Activity a, BooleanSupplier active, IntPredicate step) {
		Window w = a.getWindow();
		Window.Callback orig = w.getCallback();
		// No callback or one that is already a proxy: return, so a second call never stacks a
		// second wrapper.
		if (orig == null || Proxy.isProxyClass(orig.getClass())) {
			return;
		}
		// Single-element arrays so the listener and the handler lambdas can both change the
		// values.
		boolean[] pinching = {false};
		float[] acc = {1f};
		ScaleGestureDetector det = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				acc[0] = 1f;
				// Returning false when inactive makes the detector ignore this whole gesture.
				return active.getAsBoolean();
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				acc[0] *= d.getScaleFactor();
				// The scale accumulates until it passes 25% growth or 20% shrink (1/1.25); for
				// example 1.1 × 1.1 × 1.05 ≈ 1.27 fires one step and resets to 1.
				if (acc[0] > 1.25f || acc[0] < 0.8f) {
					pinching[0] = true;
					// Spreading the fingers reports -1 and pinching in reports +1.
					step.test(acc[0] > 1f ? -1 : +1);
					acc[0] = 1f;
				}
				return true;
			}
		});
		det.setQuickScaleEnabled(false);
		InvocationHandler h = (proxy, m, args) -> {
			if ("dispatchTouchEvent".equals(m.getName()) && args != null && args.length == 1 && args[0] instanceof MotionEvent) {
				MotionEvent ev = (MotionEvent) args[0];
				boolean was = pinching[0];
				// A lone finger before any pinch only feeds its ACTION_DOWN, so the detector has a
				// start point while ordinary touches skip it.
				if (ev.getPointerCount() <= 1 && !was) {
					if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
						det.onTouchEvent(ev);
					}
				} else {
					det.onTouchEvent(ev);
				}
				if (pinching[0]) {
					if (!was) {
						// The cancel goes out once, when the pinch starts, so the views below drop
						// the gesture they were tracking.
						MotionEvent c = MotionEvent.obtain(ev);
						c.setAction(MotionEvent.ACTION_CANCEL);
						orig.dispatchTouchEvent(c);
						c.recycle();
					}
					int am = ev.getActionMasked();
					if (am == MotionEvent.ACTION_UP || am == MotionEvent.ACTION_CANCEL) {
						pinching[0] = false;
					}
					return true;
				}
			}
			try {
				return m.invoke(orig, args);
			} catch (InvocationTargetException e) {
				// Rethrow the real exception, not the reflective wrapper.
				throw e.getCause();
			}
		};
		w.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, h));
	}
}
