/*
 * Counts how much space the app's saves, save backups and builds take, then asks before deleting
 * all of the app's data. onCreate picks the storage root and shows a counting sheet while a
 * background thread sums the three groups of folders. The totals come back on the UI thread, which
 * swaps the counting sheet for the confirmation sheet. Cancelling either sheet ends the page;
 * confirming hands the deletion to the system.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import dev.daltavik.android.R;
import dev.peanuts.build.Reimport;

import java.io.File;

/** Delete this app's data, and only its data. */
public final class ClearDataPage extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        File root = getExternalFilesDir(null);
        // External storage can be unavailable and give null, so the internal files folder stands
        // in as the root.
        root = root == null ? getFilesDir() : root;
        // The sizes are a recursive walk, so they are counted off the main thread while a sheet says so.
        AlertDialog counting = counting();
        // A copy that is never reassigned, because the thread's lambda cannot capture the
        // reassigned root.
        File counted = root;
        new Thread(() -> {
            // Saves live in two places: "saves" under the chosen root and "save" under the
            // internal files folder.
            long saves = size(new File(counted, "saves")) + size(new File(getFilesDir(), "save"));
            long backups = size(new File(counted, "save-backups"));
            long builds = size(new File(counted, "packs"));
            runOnUiThread(() -> {
                // The user may have cancelled during the count, so no sheet is opened on a closing
                // page.
                if (isFinishing() || isDestroyed()) return;
                counting.dismiss();
                ask(saves, backups, builds);
            });
        }, "peanuts-clear-size").start();
    }

    private AlertDialog counting() {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        PUi.add(body, PUi.body(this, "Counting what this app holds."), 0);
        ProgressBar spin = Strip.card(this);
        spin.setIndeterminate(true);
        PUi.add(body, spin, 14);
        AlertDialog dialog = PUi.sheet(this, "Delete the app's data?", body)
                .setNegativeButton("Cancel", (d, w) -> finish()).create();
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
        return dialog;
    }

    private void ask(long saves, long backups, long builds) {
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        PUi.add(body, PUi.body(this,
                "This deletes what only this app holds, and it cannot be undone."), 0);
        PUi.add(body, PUi.body(this, "Your saves, " + size(saves) + "."), 10);
        PUi.add(body, PUi.body(this,
                "Their backups, " + size(backups) + "."), 4);
        PUi.add(body, PUi.body(this,
                "The builds in the app's storage, " + size(builds) + ". Every game builds again."), 4);
        PUi.add(body, PUi.body(this,
                "Your keys, firmware, GPU drivers and settings."), 4);
        PUi.add(body, PUi.small(this,
                "Your game files and the folders you picked stay. A setup that does not go on after an update needs the next update of the app, not this."), 12);
        AlertDialog ask = PUi.sheet(this, "Delete the app's data?", body)
                .setPositiveButton("Delete all", (d, w) -> clear())
                .setNegativeButton("Cancel", null).create();
        // This fires for Delete, Cancel and back alike; a rotation also dismisses the sheet, and
        // must not end the page.
        ask.setOnDismissListener(d -> {
            if (!isChangingConfigurations()) finish();
        });
        ask.setOnShowListener(d -> {
            Button yes = ask.getButton(AlertDialog.BUTTON_POSITIVE);
            if (yes != null) yes.setTextColor(PUi.col(this, R.color.bn_danger));
            // Focus starts on Cancel, so the dialog opens where nothing is deleted.
            Button no = ask.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (no != null) no.requestFocus();
        });
        ask.show();
    }

    private void clear() {
        ActivityManager am = getSystemService(ActivityManager.class);
        // clearApplicationUserData returns false when the system did not accept the request.
        if (am != null && am.clearApplicationUserData()) return; // The process is killed here.
        finish(); // Nothing was cleared.
    }

    /**
     * Zero or below reads "none"; for example, an empty or absent folder shows "none".
     */
    static String size(long bytes) {
        return bytes <= 0 ? "none" : Reimport.size(bytes);
    }

    /**
     * A missing path is not a file and lists as null, so it counts 0; a folder with files of 100
     * and 50 bytes counts 150.
     */
    static long size(File path) {
        if (path.isFile()) return path.length();
        long total = 0;
        File[] kids = path.listFiles();
        if (kids != null) for (File kid : kids) total += size(kid);
        return total;
    }
}
