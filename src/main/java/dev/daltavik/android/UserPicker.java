package dev.daltavik.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a game's user selector from inside a running game.
 *
 * <p>The calling thread packs the request into plain data ({@link #ask}) and blocks, a handler on the
 * main thread shows a dialog, and the answer comes back as just a record index, or -1.
 */
final class UserPicker {
    /**
     * Dialogs are shown through this main-thread handler.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static GameActivity screen;
    /** The request waiting for an answer; the calling thread blocks until it is answered. */
    private static Request pending;

    private UserPicker() {
    }

    /**
     * Asks which of the offered users the game should run as.
     *
     * @param namesText newline-separated user names in UTF-8, one per record
     * @param offered whether each record may be chosen
     * @param def the user shown as the current one
     * @return the chosen record index, or -1 if nothing was chosen
     */
    static int ask(byte[] namesText, int[] offered, int def) {
        // An empty or null input gives one empty name. Splitting drops trailing empty names, so
        // the names and offered arrays may differ in length.
        String joined = new String(namesText == null ? new byte[0] : namesText, StandardCharsets.UTF_8);
        Request request = new Request(joined.split("\n"), offered == null ? new int[0] : offered, def);
        // Only one request waits at a time; a newer call replaces the pending one.
        synchronized (UserPicker.class) {
            pending = request;
        }
        // Must not be called on the main thread, because show() runs there and the wait below
        // would block it for good.
        UI.post(UserPicker::show);
        synchronized (request) {
            while (!request.done) {
                try {
                    request.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the result stays -1 unless an answer
                    // arrived first.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        synchronized (UserPicker.class) {
            // Cleared only if it is still ours, so a newer request is not dropped.
            if (pending == request) {
                pending = null;
            }
        }
        return request.result;
    }

    /** Closes the dialog and completes the blocked {@link #ask} call. */
    private static void finish(Request request, int result) {
        if (request.dialog != null) {
            // Listeners are cleared before dismissing, so this dialog cannot answer the request a
            // second time.
            request.dialog.setOnCancelListener(null);
            request.dialog.setOnDismissListener(null);
            request.dialog.dismiss();
            request.dialog = null;
        }
        synchronized (UserPicker.class) {
            if (pending == request) {
                pending = null;
            }
        }
        synchronized (request) {
            request.result = result;
            request.done = true;
            request.notifyAll();
        }
    }

    /**
     * Sets the screen dialogs are shown on and shows any request still waiting.
     */
    static void screen(GameActivity activity) {
        screen = activity;
        show();
    }

    /**
     * Called when a game screen goes away.
     *
     * The dialog is dropped but the request keeps waiting, so a new screen shows it again; if the
     * screen is finishing, the game is answered with a cancel.
     */
    static void gone(GameActivity activity) {
        if (screen != activity) {
            return;
        }
        screen = null;
        Request request;
        synchronized (UserPicker.class) {
            request = pending;
        }
        if (request == null) {
            return;
        }
        if (request.dialog != null) {
            // The cancel listener is removed first, so dropping the dialog does not answer -1. The
            // request stays pending for the next screen().
            request.dialog.setOnCancelListener(null);
            request.dialog.dismiss();
            request.dialog = null;
        }
        if (activity.isFinishing()) {
            Native.note("[RED] user selector: the game's screen closed while it was up: the game gets a cancel");
            finish(request, -1);
        }
    }

    private static void show() {
        Request request;
        synchronized (UserPicker.class) {
            request = pending;
        }
        GameActivity activity = screen;
        // A request that already has a dialog is not shown twice when both screen() and the posted
        // show() run.
        if (request == null || request.done || request.dialog != null
            || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        List<Integer> records = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Rows beyond the shorter array are ignored. `records` maps a list position back to its
        // record: with offered {1,0,1}, choice 1 is record 2.
        for (int i = 0; i < request.names.length && i < request.offered.length; i++) {
            if (request.offered[i] != 0) {
                records.add(i);
                labels.add(request.names[i] + (i == request.def ? "  ·  current" : ""));
            }
        }
        AlertDialog dialog = new PadFocus.Builder(activity)
            .setTitle("Select a user")
            .setItems(labels.toArray(new String[0]), (d, which) -> finish(request, records.get(which)))
            .setNegativeButton("Cancel", (d, which) -> finish(request, -1))
            .setCancelable(true)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        // Back closes it like Cancel.
        dialog.setOnCancelListener(d -> finish(request, -1));
        request.dialog = dialog;
        dialog.show();
    }

    private static final class Request {
        final String[] names;
        final int[] offered;
        final int def;
        AlertDialog dialog;
        int result = -1;
        boolean done;

        Request(String[] names, int[] offered, int def) {
            this.names = names;
            this.offered = offered;
            this.def = def;
        }
    }
}
