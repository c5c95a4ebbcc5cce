package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import dev.daltavik.android.LogProvider;
import dev.peanuts.build.BuildLogBundle;
import dev.peanuts.build.BuildLogProvider;
import dev.peanuts.build.BuildLogShare;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A game's build log on screen: the bundle is made off the main thread, then offered to share
 * (through BuildLogProvider) or to save where the user picks.
 */
public final class BuildLogUi {
    private static final String TAG = "peanuts.build";
    /** The save-as request; no other screen uses this code. */
    static final int REQ_SAVE = 77;
    /** The bundle waiting for its save-as answer. */
    private static File pending;

    private BuildLogUi() {}

    /**
     * Makes the game's build log bundle and offers it. {@code other}, when given, is a further
     * choice in the same dialog (sharing the game's own run log, {@code runLog} when known).
     */
    public static void shareLog(Activity a, String titleId, String name, File runLog, Runnable other) {
        Context app = a.getApplicationContext();
        new Thread(() -> {
            BuildLogShare.Made made = null;
            String error = null;
            try {
                made = BuildLogShare.make(app, titleId, name, BuildLogShare.outDir(app));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "build log of " + titleId + ": " + e);
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            BuildLogShare.Made done = made;
            String why = error;
            a.runOnUiThread(() -> offer(a, name, done, why, runLog, other));
        }, "peanuts-build-log").start();
    }

    private static void offer(Activity a, String name, BuildLogShare.Made made, String error,
                              File runLog, Runnable other) {
        if (a.isFinishing() || a.isDestroyed()) return;
        String game = made != null && !made.name.isEmpty() ? made.name : name != null ? name : "this game";
        File zip = made != null && made.anything ? made.zip : null;
        StringBuilder text = new StringBuilder();
        if (zip != null) {
            text.append(made.files).append(" files, ").append(BuildLogBundle.size(made.bytes)).append('.');
            if (made.cut) text.append(" Some were cut or left out; summary.txt says which.");
        } else {
            text.append(error != null ? "The build log could not be made: " + error
                    : "No build log of " + game + " yet, and no job folder was found.");
        }
        if (runLog != null) text.append("\n\nThe game's log ").append(runLog.getName()).append(" goes on its own.");
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle("Build log of " + game)
                .setMessage(text);
        if (zip != null) {
            b.setPositiveButton("Share", (d, w) -> share(a, zip));
            b.setNeutralButton("Save…", (d, w) -> save(a, zip));
        }
        if (other != null) b.setNegativeButton("Game log", (d, w) -> other.run());
        else b.setNegativeButton("Close", null);
        b.show();
    }

    private static void share(Activity a, File zip) {
        Uri uri = BuildLogProvider.uri(a.getApplicationContext(), zip);
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "Build log " + zip.getName());
        send.setClipData(ClipData.newRawUri(zip.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(send, "Share " + zip.getName()));
        } catch (RuntimeException e) {
            Toast.makeText(a, "No app here takes the build log. Save it instead.", Toast.LENGTH_LONG).show();
        }
    }

    private static void save(Activity a, File zip) {
        pending = zip;
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, zip.getName());
        try {
            a.startActivityForResult(pick, REQ_SAVE);
        } catch (RuntimeException e) {
            pending = null;
            Toast.makeText(a, "No file picker here to save the build log.", Toast.LENGTH_LONG).show();
        }
    }

    /** The answer to the save-as request: copies the bundle there. False for any other request. */
    public static boolean result(Activity a, int request, int code, Intent data) {
        if (request != REQ_SAVE) return false;
        File zip = pending;
        pending = null;
        Uri to = data == null ? null : data.getData();
        if (code != Activity.RESULT_OK || to == null || zip == null) return true;
        Context app = a.getApplicationContext();
        new Thread(() -> {
            String said;
            try (InputStream in = Files.newInputStream(zip.toPath());
                 OutputStream out = app.getContentResolver().openOutputStream(to, "w")) {
                if (out == null) throw new IOException("the picked place cannot be written");
                in.transferTo(out);
                said = "Build log saved.";
            } catch (IOException | RuntimeException e) {
                said = "The build log could not be saved: " + e.getMessage();
            }
            String text = said;
            a.runOnUiThread(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
        }, "peanuts-build-log-save").start();
        return true;
    }

    /** The game's newest run log (a {@code <TITLE>-….log} in LogProvider's folder), or null. */
    public static File newestRunLog(Context c, String titleId) {
        if (titleId == null || titleId.trim().isEmpty()) return null;
        String prefix = titleId.trim().toUpperCase(Locale.ROOT) + "-";
        // A name matches when it ends in ".log" and starts with the title and a dash, ignoring
        // case: "abc" matches "ABC-1.log".
        File[] runs = LogProvider.dir(c).listFiles((d, n) -> n.endsWith(".log")
                && n.toUpperCase(Locale.ROOT).startsWith(prefix));
        if (runs == null || runs.length == 0) return null;
        File newest = runs[0];
        // The latest modification time wins. On a tie the earlier file in the list stays.
        for (File f : runs) if (f.lastModified() > newest.lastModified()) newest = f;
        return newest;
    }

    /** The bundle for ctl's share_build_log, in the external files' ctl/build-logs/. */
    public static BuildLogShare.Made forCtl(Context c, String titleId) throws IOException {
        File ext = c.getExternalFilesDir(null);
        if (ext == null) throw new IOException("No shared storage for ctl/.");
        File out = new File(ext, "ctl/build-logs");
        if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Cannot make " + out);
        return BuildLogShare.make(c, titleId, null, out);
    }
}
