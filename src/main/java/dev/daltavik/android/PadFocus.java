package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;

import dev.peanuts.ui.FocusFrame;
import dev.peanuts.ui.PUi;

/**
 * Gamepad focus for dialogs and windows: the view a pad or keyboard moves to gets a banana frame
 * (FocusFrame keeps it in place while the view scrolls); a touch leaves no frame behind.
 */
final class PadFocus {
    private PadFocus() { }

    /** Frames the focused view of the window from now on. */
    static void watch(Window window) {
        if (window == null) return;
        View root = window.getDecorView();
        FocusFrame.watch(root, (was, now) -> {
            if (was != null && was.getForeground() instanceof FocusFrame) was.setForeground(null);
            // A view with a foreground of its own keeps it; in touch mode focus is not shown.
            if (now != null && !now.isInTouchMode() && now.getForeground() == null)
                now.setForeground(FocusFrame.at(now, frame(now.getContext())));
        });
    }

    private static GradientDrawable frame(Context c) {
        return PUi.round(0, PUi.dp(c, 14), PUi.col(c, R.color.bn_banana_deep), PUi.dp(c, 3));
    }

    /** An AlertDialog.Builder whose dialogs are watched; its setters keep the type for chains. */
    static class Builder extends AlertDialog.Builder {
        Builder(Context context) { super(context); }

        Builder(Context context, int theme) { super(context, theme); }

        @Override public AlertDialog create() {
            AlertDialog dialog = super.create();
            watch(dialog.getWindow());
            return dialog;
        }

        @Override public Builder setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            super.setItems(items, listener);
            return this;
        }

        @Override public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }
    }
}
