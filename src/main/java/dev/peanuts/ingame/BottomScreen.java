package dev.peanuts.ingame;

import android.app.Activity;
import android.app.Presentation;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The second display while the bottom-screen menu is open: it holds the game's one-menu panel.
 * Any touch on it reports back, so the menu can leave key-driven focus. Not the same as
 * dev.peanuts.ui.BottomScreen, which shows the companion pages.
 */
public final class BottomScreen extends Presentation {
    private final View panel;
    private final Runnable onTouched;
    private FrameLayout root;

    public BottomScreen(Activity a, Display second, View panel, Runnable onTouched) {
        super(a, second);
        this.panel = panel;
        this.onTouched = onTouched;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setBackgroundDrawable(new ColorDrawable(0xFF000000));
        root = new FrameLayout(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN && onTouched != null)
                    onTouched.run();
                return false;
            }
        };
        // The panel may still sit in an earlier screen's root.
        if (panel.getParent() instanceof ViewGroup) ((ViewGroup) panel.getParent()).removeView(panel);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    /** Takes the panel off this screen, so it can be shown again elsewhere. */
    public void release() {
        if (root != null && panel.getParent() == root) root.removeView(panel);
    }
}
