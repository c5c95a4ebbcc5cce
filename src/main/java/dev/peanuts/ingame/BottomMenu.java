package dev.peanuts.ingame;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import dev.peanuts.PeanutsPrefs;

/**
 * The bottom-screen layout's way in from the second display's own pages: a grip at the bottom
 * edge and a root that opens the menu on an upward swipe from that edge.
 */
public final class BottomMenu {
    private BottomMenu() {}

    /** Opens the menu on the bottom screen; set by the running game, null without one. */
    public static Runnable opener;

    /** Whether the menus use the bottom-screen layout. */
    public static boolean on(Context c) {
        return PeanutsPrefs.menuLayout(c) == PeanutsPrefs.LAYOUT_BOTTOM;
    }

    private static void open() {
        Runnable r = opener;
        if (r != null) r.run();
    }

    /** A root whose bottom edge opens the menu on an upward swipe of 24dp or more. */
    public static FrameLayout edgeRoot(Context c) {
        final float dp = c.getResources().getDisplayMetrics().density;
        return new FrameLayout(c) {
            private float downY = -1;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only a touch that starts within 24dp of the bottom edge can open it.
                        downY = e.getY() >= getHeight() - 24 * dp ? e.getY() : -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (downY >= 0 && downY - e.getY() > 24 * dp) {
                            downY = -1;
                            open();
                            return true;
                        }
                        break;
                    default:
                        downY = -1;
                }
                return false;
            }
        };
    }

    /** A small handle at the bottom centre that opens the menu when tapped. */
    public static View grip(Context c) {
        View grip = new View(c);
        grip.setBackground(Look.round(Look.QUIET, Look.dp(c, 3)));
        grip.setAlpha(0.7f);
        grip.setContentDescription("Open the menu");
        grip.setOnClickListener(v -> open());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Look.dp(c, 56), Look.dp(c, 6),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Look.dp(c, 8);
        grip.setLayoutParams(lp);
        return grip;
    }
}
