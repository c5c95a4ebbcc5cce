/*
 * Asks the window for minimal post-processing when the activity is on a TV. It then finds the
 * first SurfaceView under the decor view and gives it either a fixed size of at most 1080 lines or
 * the layout's own size. Each surface's last request is kept in a weak map, so fit can be called
 * again and only a changed request is applied and logged.
 */
package dev.peanuts;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/** Asks a TV for its game mode and sizes the game's surface for the TV. */
public final class TvPicture {

    private TvPicture() {}

    /** Fits the game's picture to the activity's display. */
    public static void fit(Activity activity) {
        try {
            boolean onTv = Screens.onTv(activity);
            activity.getWindow().setPreferMinimalPostProcessing(onTv);

            SurfaceView surface = surface(activity.getWindow().getDecorView());
            if (surface == null) return;
            Rect window = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            // Null unless on a TV whose window is taller than 1080 lines; a 3840x2160 window gives
            // round(3840*1080/2160) = 1920, so 1920x1080.
            int[] clip = ScreenRole.tvSurface(window.width(), window.height(), onTv);
            Map<SurfaceView, String> asked = TvPicture.asked;
            String before = asked.get(surface);
            String wanted = clip == null
                    ? "window" : clip[0] + "x" + clip[1];
            // Same request as last time for this surface, so there is nothing to apply or log.
            if (wanted.equals(before)) return;
            asked.put(surface, wanted);
            if (clip == null) surface.getHolder().setSizeFromLayout();
            else surface.getHolder().setFixedSize(clip[0], clip[1]);

            // A surface's first request off a TV is not logged; later changes are.
            if (onTv || before != null) {
                Log.i("peanuts", "the game's picture: " + (clip == null
                        ? "the window's size, " + window.width() + "x" + window.height()
                        : wanted + " in a " + window.width() + "x" + window.height()
                            + " window")
                        + (onTv ? ", the TV's game mode asked"
                                + (activity.getDisplay() == null
                                        || !activity.getDisplay().isMinimalPostProcessingSupported()
                                        ? " (it has none)" : "") : ""));
            }
        } catch (RuntimeException e) {
            // A runtime failure is only logged, so fit never throws to its caller.
            Log.w("peanuts", "the game's picture was not fitted to its display: " + e);
        }
    }

    /** The first SurfaceView in the view tree, or null. */
    private static SurfaceView surface(View view) {
        // Depth-first in child order, so the first surface met wins.
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = surface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The size last asked for each surface, so it is not asked again. */
    private static final Map<SurfaceView, String> asked
            = new WeakHashMap<>();
}
