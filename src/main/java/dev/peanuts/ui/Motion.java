package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;

import java.util.ArrayList;

/**
 * Shared UI motion: focus scaling, press feedback, arrivals of rows and pages,
 * cover fades and dialog window animations.
 *
 * <p>Most motion runs only when {@link #on()}: animators enabled and motion not
 * reduced. Fades run whenever animators are enabled ({@link #fades()}).
 */
final class Motion {

    /** Short settles after a press or on losing focus. */
    static final int SNAP = 90;
    /** Focus scaling. */
    static final int FOCUS = 130;
    /** Rows, pieces and fades arriving. */
    static final int ENTER = 180;
    /** One-shot pops, shakes and pop-ins. */
    static final int EMPHASIS = 320;
    static final int PROGRESS = 300;
    static final int EXIT = 120;

    /**
     * Ease-out: starts fast and settles slowly. IN below is the reverse, for things leaving.
     */
    static final Interpolator OUT = new PathInterpolator(0.2f, 0f, 0f, 1f);
    static final Interpolator IN = new PathInterpolator(0.3f, 0f, 1f, 1f);
    /**
     * Tension 1.6 passes the target and settles back. popIn relies on this to grow slightly past
     * full size.
     */
    static final Interpolator OVERSHOOT = new OvershootInterpolator(1.6f);
    static final Interpolator LINEAR = new LinearInterpolator();

    /** Delay between neighbouring arrivals. */
    static final int STAGGER = 24;
    /** Most rows animated by one {@link #enterRows} pass. */
    private static final int MAX_ROWS = 3;
    /** Most views animated by one {@link #enterPage} pass. */
    private static final int MAX_PIECES = 12;

    /** Smallest scale of a pressed view. */
    private static final float PRESSED = 0.97f;

    /** Scale steps of {@link #pop}. */
    private static final float POP_HIGH = 1.04f;
    /**
     * pop runs rest, then 0.95, then 1.04, then back to rest.
     */
    private static final float POP_LOW = 0.95f;

    /** Scale of a focused tile. */
    private static final float FOCUSED = 1.035f;

    /** Most cover fades running at once. */
    private static final int MAX_COVER_FADES = 8;
    /** Focus changes closer together than this count as rapid. */
    private static final long RAPID_MS = 120;

    /**
     * Shared scratch rect. Only valid because all callers run on the main thread.
     */
    private static final Rect RECT = new Rect();

    /** Mirrors {@link ValueAnimator#areAnimatorsEnabled()}. */
    private static boolean enabled = true;
    /** Cover fades currently running. */
    private static int coverFades;
    /** While set, focus changes count as rapid. */
    private static boolean held;
    /** The tile waiting for its deferred focus scale. */
    private static View landing;
    /**
     * Updated only when focus is gained, so "rapid" means two gains within RAPID_MS.
     */
    private static long lastFocusAt;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Checks focus again, because the tile may have lost focus or been detached during the delay.
     */
    private static final Runnable LAND = () -> {
        View was = landing;
        landing = null;
        if (was != null && on() && coverFocused(was)) scale(was, FOCUSED, FOCUS);
    };
    /** Cancels a view's animation when it leaves the window. */
    private static final View.OnAttachStateChangeListener CANCEL_ON_DETACH =
            new View.OnAttachStateChangeListener() {
                // Removes itself, so the listener fires once for each time it is added.
                @Override public void onViewDetachedFromWindow(View view) {
                    view.animate().cancel();
                    view.removeOnAttachStateChangeListener(this);
                }

                @Override public void onViewAttachedToWindow(View view) {}
            };
    /** Running one-shot animators, so {@link #clear} can end them. */
    private static final java.util.ArrayList<Animator> running = new java.util.ArrayList<>();

    /** Window animation styles and activity transition animations, resolved
     *  once by name and cached. */
    private static int sheetStyle = -1, sheetStyleReduced = -1, fadeOut = -1;

    /**
     * Resolved together with fadeOut. -1 means not yet looked up, and 0 means the resource does
     * not exist.
     */
    private static int hold = -1;

    /** Motion reduced by the user's preference or by {@link Haptics#strained}. */
    private static boolean reduced;

    private Motion() {}

    /**
     * Until this is called, motion counts as on: animators enabled, not reduced.
     */
    static void refresh(Context context) {
        enabled = ValueAnimator.areAnimatorsEnabled();
        reduced = PeanutsPrefs.motionReduced(context) || Haptics.strained(context);
    }

    static boolean on() { return enabled && !reduced; }

    /**
     * Ignores reduced motion. Fades still run when only movement is reduced.
     */
    static boolean fades() { return enabled; }

    static void held(boolean holding) { held = holding; }

    /** Whether the tile's parent has focus and the tile is attached. */
    private static boolean coverFocused(View tile) {
        ViewParent parent = tile.getParent();
        return parent instanceof View && ((View) parent).isFocused()
                && tile.isAttachedToWindow();
    }

    private static void set(View target, float to) {
        target.setScaleX(to);
        target.setScaleY(to);
    }

    private static void scale(View target, float to, int duration) {
        // The start delay is reset because ViewPropertyAnimator keeps settings such as a stagger
        // delay from an earlier animation on the same view.
        target.animate().scaleX(to).scaleY(to).setStartDelay(0)
                .setDuration(duration).setInterpolator(OUT);
    }

    /** Scales a tile up on focus and back down when it loses focus. */
    static void focus(View card, boolean on, boolean quick) {
        long now = SystemClock.uptimeMillis();
        boolean rapid = held || now - lastFocusAt < RAPID_MS;
        card.animate().cancel();
        // Clears a pending landing for this card so a delayed LAND cannot scale it after this
        // change.
        if (landing == card) landing = null;
        if (!on) {
            // Losing focus during rapid movement snaps back at once, so no shrink animations trail
            // behind the moving focus.
            if (rapid || quick || !on()) set(card, 1.0f);
            else scale(card, 1.0f, SNAP);
            return;
        }
        lastFocusAt = now;
        if (!on()) { set(card, 1.0f); return; }
        if (quick) { set(card, FOCUSED); return; }
        if (rapid) {
            // Focus is moving fast: stay at rest and scale up only once it settles.
            set(card, 1.0f);
            landing = card;
            // Debounce: only the latest tile lands, FOCUS ms after the last rapid gain.
            UI.removeCallbacks(LAND);
            UI.postDelayed(LAND, FOCUS);
            return;
        }
        scale(card, FOCUSED, FOCUS);
    }

    /** Scales a tile up to its focused size from rest. */
    static void land(View tile) {
        if (!on()) return;
        tile.animate().cancel();
        set(tile, 1.0f);
        scale(tile, FOCUSED, FOCUS);
    }

    /** Shrinks a pressed view briefly, then returns it to its focused or
     *  resting size. */
    static void press(View press) {
        if (!on()) return;
        press.animate().cancel();
        // The end action checks focus when the press ends, so it settles to 1.035 or 1.0 depending
        // on focus at that moment.
        press.animate().scaleX(PRESSED).scaleY(PRESSED).setStartDelay(0)
                .setDuration(SNAP).setInterpolator(OUT)
                .withEndAction(() -> scale(press,
                        coverFocused(press) ? FOCUSED : 1.0f, SNAP));
    }

    /**
     * Fades and slides in the first few visible rows from {@code offset} on the
     * next draw. Rows off screen are skipped until a visible one was animated.
     */
    static void enterRows(ViewGroup rows, int offset) {
        if (!on() || offset >= rows.getChildCount()) return;
        rows.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        ViewTreeObserver tree = rows.getViewTreeObserver();
                        // A dead observer throws on removal. Removing here makes the listener run
                        // for one frame only.
                        if (tree.isAlive()) tree.removeOnPreDrawListener(this);
                        // 8 dp in pixels, e.g. 22 px at density 2.75.
                        float dpRise = rows.getResources().getDisplayMetrics().density * 8;
                        int animated = 0;
                        for (int i = offset;
                                i < rows.getChildCount() && animated < MAX_ROWS; i++) {
                            View row = rows.getChildAt(i);
                            // Leading rows that are off screen are skipped. The first off-screen
                            // row after a visible one ends the pass.
                            if (!row.getGlobalVisibleRect(RECT)) {
                                if (animated > 0) break;
                                continue;
                            }
                            row.setAlpha(0f);
                            row.setTranslationY(dpRise);
                            row.addOnAttachStateChangeListener(CANCEL_ON_DETACH);
                            // Delays step by STAGGER: 0, 24 and 48 ms for the three rows at most.
                            row.animate().alpha(1f).translationY(0f)
                                    .setStartDelay(animated * (long) STAGGER)
                                    .setDuration(ENTER).setInterpolator(OUT).withLayer();
                            animated++;
                        }
                        return true;
                    }
                });
    }

    /**
     * Fades in the visible parts of a page from {@code offset} on the next draw,
     * sliding them up as well when motion is on. Views taller than the screen
     * are split into their children.
     */
    static void enterPage(ViewGroup column, int offset) {
        // Uses enabled rather than on(), so with reduced motion pages still fade in, just with no
        // rise.
        if (!enabled || offset >= column.getChildCount()) return;
        column.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override public boolean onPreDraw() {
                        ViewTreeObserver tree = column.getViewTreeObserver();
                        if (tree.isAlive()) tree.removeOnPreDrawListener(this);
                        if (!column.isAttachedToWindow()) return true;
                        int height = column.getRootView().getHeight();
                        // A one-element array so the count is shared through piece's recursion.
                        int[] arrived = {0};
                        for (int i = offset; i < column.getChildCount(); i++) {
                            piece(column.getChildAt(i), height,
                                    on() ? column.getResources().getDisplayMetrics()
                                            .density * 8 : 0, arrived);
                        }
                        return true;
                    }
                });
    }

    /** Animates one visible view in, or its children when it is taller than
     *  the screen. */
    private static void piece(View view, int screen, float dpRise, int[] arrived) {
        // Views hidden or at zero alpha are left alone. Visible ones fade back to their current
        // alpha, not to 1.
        if (arrived[0] >= MAX_PIECES || view.getVisibility() != View.VISIBLE
                || view.getAlpha() <= 0f
                || !view.getGlobalVisibleRect(RECT)) return;
        // A tall view is split into its children. A tall view that is not a ViewGroup is not
        // animated at all.
        if (view.getHeight() > screen) {
            if (view instanceof ViewGroup) {
                ViewGroup box = (ViewGroup) view;
                for (int i = 0; i < box.getChildCount(); i++)
                    piece(box.getChildAt(i), screen, dpRise, arrived);
            }
            return;
        }
        float target = view.getAlpha();
        view.setAlpha(0f);
        view.setTranslationY(dpRise);
        view.addOnAttachStateChangeListener(CANCEL_ON_DETACH);
        view.animate().alpha(target).translationY(0f)
                .setStartDelay(dpRise > 0f ? Math.min(arrived[0], 3) * (long) STAGGER : 0L)
                .setDuration(ENTER).setInterpolator(OUT).withLayer();
        arrived[0]++;
    }

    /** Shrinks a pressed view by about 6 dp of its width, then restores it. */
    static void pressed(View view) {
        if (!on() || view.getWidth() <= 0) return;
        // At density 3 and width 600 px: 1 - 18/600 = 0.97. At width 1000: 0.982. Narrower views
        // stay at 0.97.
        float to = Math.max(PRESSED,
                1f - view.getResources().getDisplayMetrics().density * 6 / view.getWidth());
        view.animate().scaleX(to).scaleY(to).setStartDelay(0)
                .setDuration(SNAP).setInterpolator(OUT)
                .withEndAction(() -> scale(view, 1.0f, SNAP));
    }

    static void fadeIn(View view) {
        if (!fades()) return;
        view.setAlpha(0f);
        view.addOnAttachStateChangeListener(CANCEL_ON_DETACH);
        view.animate().alpha(1f).setStartDelay(0).setDuration(ENTER).setInterpolator(OUT);
    }

    /** Grows a view from nothing with an overshoot. */
    static void popIn(View mark) {
        if (!on()) return;
        set(mark, 0.0f);
        mark.addOnAttachStateChangeListener(CANCEL_ON_DETACH);
        mark.animate().scaleX(1f).scaleY(1f).setStartDelay(0)
                .setDuration(EMPHASIS).setInterpolator(OVERSHOOT);
    }

    /** Sets a tile's cover, cross-fading from the old background and fading out
     *  the tile's text when the tile is visible and few fades are running. */
    static void cover(TextView mask, Bitmap reveal) {
        int colour = mask.getCurrentTextColor();
        Drawable from = mask.getBackground();
        // The fade needs an old background to blend from and visible text to fade. Text that is
        // already transparent skips it.
        boolean beats = fades() && reveal != null && coverFades < MAX_COVER_FADES
                && from != null && Color.alpha(colour) != 0
                && mask.isShown() && mask.getGlobalVisibleRect(RECT);
        // The new cover is applied in every case. The background is read before and after, to
        // blend between them.
        PUi.tileIcon(mask, reveal);
        if (!beats) return;
        Drawable to = mask.getBackground();
        int fade;
        if (reduced) {
            fade = SNAP;
        } else {
            fade = ENTER;
        }
        TransitionDrawable blend = new TransitionDrawable(new Drawable[] { from, to });
        mask.setBackground(blend);
        blend.startTransition(fade);
        ObjectAnimator hide = ObjectAnimator.ofArgb(mask, "textColor",
                colour, 0x00FFFFFF & colour);
        hide.setDuration(fade);
        hide.setInterpolator(LINEAR);
        hide.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs when clear() ends the animator early, so the count
                // still drops.
                coverFades--;
                running.remove(animation);
                mask.setTextColor(Color.TRANSPARENT);
            }
        });
        coverFades++;
        running.add(hide);
        hide.start();
    }

    /** Sets the clamped progress, animated unless fades are off or
     *  {@code reduceChange} is set. */
    static void progress(ProgressBar bar, int level, boolean reduceChange) {
        // Clamped into 0..max. With max 100, a level of 130 shows 100 and -5 shows 0.
        bar.setProgress(Math.max(0, Math.min(bar.getMax(), level)),
                fades() && !reduceChange);
    }

    /** Plays an animator once and tracks it until it ends. */
    private static void once(ObjectAnimator run, Interpolator with) {
        run.setDuration(EMPHASIS);
        run.setInterpolator(with);
        run.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                running.remove(animation);
            }
        });
        running.add(run);
        run.start();
    }

    /** A short squash-and-stretch that ends at the view's resting scale. */
    static void pop(View landed) {
        if (!on()) return;
        landed.animate().cancel();
        float rest = coverFocused(landed) ? FOCUSED : 1.0f;
        once(ObjectAnimator.ofPropertyValuesHolder(landed,
                PropertyValuesHolder.ofFloat(View.SCALE_X, rest, POP_LOW, POP_HIGH, rest),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, rest, POP_LOW, POP_HIGH, rest)),
                OUT);
    }

    /** A short horizontal shake. */
    static void shake(View warned) {
        if (!on()) return;
        float dp = warned.getResources().getDisplayMetrics().density;
        once(ObjectAnimator.ofFloat(warned, View.TRANSLATION_X, 0f, -4 * dp, 4 * dp, -2 * dp, 0f),
                LINEAR);
    }

    /** Drops the deferred focus scale and ends every running one-shot animator. */
    static void clear() {
        UI.removeCallbacks(LAND);
        landing = null;
        // Iterates over a copy, because end() runs listeners that remove entries from running.
        for (Animator run : new java.util.ArrayList<>(running)) run.end();
        running.clear(); // coverFades is owned by the listeners above
    }

    private static int id(Context context, String name, String kind) {
        // getIdentifier returns 0 for a name that does not exist. Callers then skip applying the
        // style.
        return context.getResources().getIdentifier(name, kind, context.getPackageName());
    }

    /** Applies the sheet window animation, or its reduced form. */
    static void sheet(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        Context context = dialog.getContext();
        // Looked up once. -1 marks "not resolved yet".
        if (sheetStyle < 0) {
            sheetStyle = id(context, "PeanutsSheet", "style");
            sheetStyleReduced = id(context, "PeanutsSheetReduced", "style");
        }
        int style = reduced ? sheetStyleReduced : sheetStyle;
        if (style != 0) dialog.getWindow().setWindowAnimations(style);
    }

    private static int drawerStyle = -1, drawerStyleReduced = -1;

    /** Applies the drawer window animation, or its reduced form when motion is
     *  reduced or animators are off. */
    static void drawer(Dialog dialog) {
        if (dialog == null || dialog.getWindow() == null) return;
        Context context = dialog.getContext();
        if (drawerStyle < 0) {
            drawerStyle = id(context, "PeanutsDrawer", "style");
            drawerStyleReduced = id(context, "PeanutsDrawerReduced", "style");
        }
        // Unlike sheet, the drawer also falls back to its reduced form when animators are off.
        int style = reduced || !enabled ? drawerStyleReduced : drawerStyle;
        if (style != 0) dialog.getWindow().setWindowAnimations(style);
    }

    /**
     * Sets the transition after starting an activity, unless {@link LaunchLift}
     * is handling this launch.
     */
    static void launched(Activity activity) {
        if (LaunchLift.active(activity)) return;
        if (fadeOut < 0) {
            fadeOut = id(activity, "peanuts_fade_out", "anim");
            hold = id(activity, "peanuts_hold", "anim");
        }
        if (fadeOut != 0 && hold != 0) {
            // hold animates the incoming activity and fadeOut the outgoing one, in
            // overridePendingTransition's (enter, exit) order.
            activity.overridePendingTransition(hold, fadeOut);
        }
    }
}
