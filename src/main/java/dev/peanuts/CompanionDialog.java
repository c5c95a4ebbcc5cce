/*
 * Shows a companion page full screen over the owning activity. The page is built once in the
 * constructor with this dialog's context, window and bottom path; its view becomes the content in
 * onCreate, and its start and stop follow the dialog's own.
 */
package dev.peanuts;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/** Full-screen dialog that shows a companion page. */
final class CompanionDialog extends Dialog {

    private final CompanionPage page;

    CompanionDialog(Activity owner, String bottomPath) {
        super(owner, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        // The Dialog constructor has already made the window, so the page can hold it before
        // onCreate runs.
        page = new CompanionPage(getContext(), getWindow(), bottomPath);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(page.create());
        // Focusable, drawn into the display cutout, system bars hidden until swiped in.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setDecorFitsSystemWindows(false);
        // When no insets controller is returned, the system bars are left as they are.
        WindowInsetsController hold = getWindow().getInsetsController();
        if (hold != null) {
            hold.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            hold.hide(WindowInsets.Type.systemBars());
        }
    }

    @Override protected void onStart() { super.onStart(); page.start(); }

    @Override protected void onStop() {
        page.stop();
        super.onStop();
    }

    @Override public boolean onKeyUp(int key, KeyEvent event) {
        // The B button closes the dialog.
        if (key == KeyEvent.KEYCODE_BUTTON_B) { cancel(); return true; }
        // Other keys keep the Dialog's default handling, such as Back closing it.
        return super.onKeyUp(key, event);
    }
}
