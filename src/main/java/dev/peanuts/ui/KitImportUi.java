/*
 * Lets the user choose a kit file with the system document picker, imports it in the background
 * and reports the outcome on the UI thread. pick() stores two static callbacks and starts the
 * picker under REQ_KIT; the host activity must pass its activity results to result(), which claims
 * only that code. result() takes the success callback, reads the document through Kits.importFile
 * on a worker thread, then shows an error dialog, a toast or an "unchecked" dialog. Since the
 * callbacks are static, a second pick before the first answer replaces the first one's callbacks.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import dev.peanuts.build.Kits;
import dev.peanuts.build.ModKits;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a kit file, imports it and reports the outcome.
 */
public final class KitImportUi {
    /**
     * result() matches on this code alone, so no other request the host activity forwards may use
     * it.
     */
    static final int REQ_KIT = 91;

    private static Runnable after;
    private static Runnable ended;

    private KitImportUi() {
    }

    /** Opens the file picker for a kit; [after] runs once a kit was taken. */
    public static void pick(Activity activity, Runnable after) {
        pick(activity, after, null);
    }

    /** As above, and [ended] runs once whatever the outcome -- even when the picker never opens. */
    static void pick(Activity activity, Runnable after, Runnable ended) {
        KitImportUi.ended = ended;

        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed",
                        "application/octet-stream"});

        try {
            // Stored before launching so result() can find it; cleared again below when no picker
            // exists, so a later answer cannot run it.
            KitImportUi.after = after;
            activity.startActivityForResult(pick, REQ_KIT);
        } catch (ActivityNotFoundException none) {
            KitImportUi.after = null;
            Toast.makeText(activity, "This device has no file picker.", Toast.LENGTH_LONG).show();
            end();
        }
    }

    private static void end() {
        // ended is cleared before it runs, so any further end() call for the same pick does
        // nothing.
        Runnable done = ended;
        ended = null;
        if (done != null) done.run();
    }

    /** Returns whether this was the kit picker's answer. */
    static boolean result(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_KIT) return false;

        // Taken and cleared up front, even for a cancelled answer, so this callback can never run
        // for a later pick.
        Runnable onInstalled = after;
        after = null;

        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            end();
            return true;
        }

        Uri uri = data.getData();

        // Reading and checking the kit happens off the UI thread.
        new Thread(() -> {
            // Stays the generic text unless the import finishes (then null) or an IOException or
            // SecurityException carries its own message.
            String defeat = "This file could not be read.";
            Kits.Taken taken = null;
            try {
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("This file could not be opened.");
                    taken = Kits.importFile(activity, in);
                }
                defeat = null;
            } catch (IOException | SecurityException e) {
                if (e.getMessage() != null) defeat = e.getMessage();
            } catch (RuntimeException e) {
                // Any other failure keeps the generic message.
            }

            final String said = defeat;
            // On failure taken stays null, so modKit is null and checked is false.
            final ModKits.Kit modKit = taken != null ? taken.mod : null;
            final boolean checked = taken != null && taken.checked;

            activity.runOnUiThread(() -> {
                // The activity may have closed during the read; end() still runs so the ended
                // callback is not lost.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    end();
                    return;
                }
                // On failure end() is deferred to the dialog's dismissal rather than run here.
                if (said != null) {
                    Feel.refused(activity);
                    new AlertDialog.Builder(activity).setTitle("Kit file not used").setMessage(said)
                            .setPositiveButton("OK", null).setOnDismissListener(d -> end()).show();
                    return;
                }
                if (modKit != null) {
                    Toast.makeText(activity,
                            "Mod kit " + modKit.version + " checked. The game's Mods & Cheats offers it for the mod.",
                            Toast.LENGTH_LONG).show();
                } else if (checked) {
                    Toast.makeText(activity, "Build kit checked. Builds of this game use it.", Toast.LENGTH_LONG).show();
                } else {
                    // This dialog has no dismiss listener; end() runs right away below instead.
                    new AlertDialog.Builder(activity).setTitle("Not checked").setMessage("No release names this build kit, so the app could not check where it comes from. It holds no code and only changes the game's tables, so builds of the game use it, and their card and log say so. Settings \u203a App \u203a Build kits stops using it.")
                            .setPositiveButton("OK", null).show();
                }
                // Runs for every successful import, including an unchecked build kit.
                if (onInstalled != null) onInstalled.run();
                end();
            });
        }, "kit-import").start();
        return true;
    }
}
