package dev.peanuts.users;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.BottomScreen;
import dev.peanuts.ui.PUi;

/**
 * The side or bottom panel of a screen: built in the given frame, or on the device's second
 * screen while Bottom screen is on and that screen is there. The builder runs again on every
 * refresh.
 */
public final class Bottom {
    private static final String TAG = "peanuts";

    public interface Builder {
        View build(Context c);
    }

    private final Activity activity;
    private final FrameLayout host;
    private Builder builder;
    private Presentation screen;
    private FrameLayout screenBody;

    public Bottom(Activity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
    }

    /** Keeps the builder and shows what it builds. */
    public void set(Builder builder) {
        this.builder = builder;
        refresh();
    }

    /** Builds the panel again with the same builder. */
    public void refresh() {
        if (builder == null) return;
        if (screen != null) {
            screenBody.removeAllViews();
            screenBody.addView(builder.build(screen.getContext()),
                    new FrameLayout.LayoutParams(-1, -2));
            host.removeAllViews();
            host.setVisibility(View.GONE);
            return;
        }
        host.setVisibility(View.VISIBLE);
        host.removeAllViews();
        host.addView(builder.build(activity), new FrameLayout.LayoutParams(-1, -2));
    }

    /** From onStart: moves the panel to the second screen when it is there. */
    public void start() {
        Display second = PeanutsPrefs.bottomScreen(activity) ? second(activity) : null;
        if (second != null && screen == null) {
            try {
                Presentation p = new Presentation(activity, second, R.style.Theme_Banana);
                ScrollView scroll = new ScrollView(p.getContext());
                scroll.setBackgroundColor(PUi.col(activity, R.color.bn_bg));
                screenBody = new FrameLayout(p.getContext());
                scroll.addView(screenBody, new FrameLayout.LayoutParams(-1, -2));
                p.setContentView(scroll, new ViewGroup.LayoutParams(-1, -1));
                p.show();
                screen = p;
            } catch (RuntimeException e) {
                Log.w(TAG, "bottom panel stays here: " + e);
                screen = null;
            }
        }
        refresh();
    }

    /** From onStop: takes the panel off the second screen. */
    public void stop() {
        if (screen == null) return;
        try {
            screen.dismiss();
        } catch (RuntimeException ignored) {
        }
        screen = null;
        screenBody = null;
    }

    private static Display second(Activity a) {
        Display d = BottomScreen.secondDisplay(a);
        return d != null && d.getState() != Display.STATE_OFF ? d : null;
    }

    /** Whether panels go to the second screen: Bottom screen is on and the screen is there. */
    public static boolean onSecondScreen(Activity a) {
        return a != null && PeanutsPrefs.bottomScreen(a) && second(a) != null;
    }

    /**
     * Grid columns of cellDp cells with marginDp on each side in the window's width, less the
     * sideDp panel when it sits beside the grid; at least 1, at most max.
     */
    public static int columns(Context c, int cellDp, int marginDp, int sideDp, int max) {
        int width = c.getResources().getConfiguration().screenWidthDp;
        boolean beside = width >= 600 && !(c instanceof Activity && onSecondScreen((Activity) c));
        int room = width - (beside ? sideDp : 0);
        return Math.max(1, Math.min(max, room / (cellDp + 2 * marginDp)));
    }
}
