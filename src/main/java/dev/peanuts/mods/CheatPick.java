package dev.peanuts.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Read a cheat pick off the UI thread. */
public final class CheatPick {

    private CheatPick() {}

    public static final class Result {
        public CheatImport.Found found;
        public String from = "file";
        public String name;        // human-readable origin for messages
        public String display;     // the pick's display name (used for mods)
        public String error;       // non-null -> couldn't read the pick
    }

    private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());

    /** Read the pick and hand the result back on the UI thread. */
    public static void read(Activity a, android.net.Uri pick, boolean folder,
                            String titleId, java.util.Set<String> builds, String spinnerTitle,
                            java.util.function.Consumer<Result> onDone) {
        // Queried on the UI thread before the worker starts; a folder pick has no display name.
        final String display = folder ? null : displayName(a, pick);
        // A busy spinner while the pick is read; it is dismissed on the UI thread before `onDone`.
        LinearLayout box = new LinearLayout(a);
        box.setGravity(Gravity.CENTER);
        int pad = Math.round(a.getResources().getDisplayMetrics().density * 18);
        box.setPadding(0, pad, 0, pad);
        box.addView(new android.widget.ProgressBar(a));
        AlertDialog spinner = new AlertDialog.Builder(a)
                .setTitle(spinnerTitle).setView(box).setCancelable(false).create();
        spinner.show();
        new Thread(() -> {
            // The name starts as the display name; a folder pick replaces it with the folder's own
            // name.
            Result r = new Result(); r.display = display; r.name = display;
            try {
                List<CheatImport.In> files;
                final List<String> skipped = new ArrayList<>();
                if (folder) {
                    // Only a tree that resolves to a directory on the device gets past this check;
                    // a null path or one that is not a directory raises the error.
                    String dirPath = path("treeToPath", pick);
                    if (dirPath == null || !new java.io.File(dirPath).isDirectory()) {
                        throw new java.io.IOException("That folder is not on the phone's"
                                + " storage (a cloud provider, say). Pick one on the phone or its SD card.");
                    }
                    java.io.File dir = new java.io.File(dirPath);
                    r.name = dir.getName();
                    r.from = "folder";
                    files = CheatImport.fromFolder(dir, skipped);
                } else if (zip(a, pick, display)) {
                    r.from = "zip";
                    try (InputStream in = new BufferedInputStream(open(a, pick))) {
                        files = CheatImport.fromZip(in, skipped);
                    }
                } else {
                    byte[] text;
                    // At most 256 KB, read one byte past it to tell a larger file.
                    try (InputStream in = open(a, pick)) { text = readMax(in, 262145); }
                    if (text.length > 262144) {
                        throw new java.io.IOException("It is larger than 256 KB: not a cheat file.");
                    }
                    String n = display != null ? display : "cheats.txt";
                    files = new ArrayList<>();
                    files.add(new CheatImport.In(n, text));
                    skipped.add(n);
                }
                r.found = CheatImport.read(files, skipped, titleId, builds, r.name);
            } catch (IOException | RuntimeException e) {
                // Keep the detail an I/O message already carries.
                r.error = e instanceof IOException && e.getMessage() != null
                        && e.getMessage().endsWith(".")
                        ? e.getMessage() : "It could not be read. Nothing was added.";
                Log.w("peanuts", "cheats: reading a pick: " + e);
            }
            UI.post(() -> {
                // `dismiss` can throw once the window is gone, so its error is dropped.
                if (!a.isDestroyed()) {
                    try { spinner.dismiss(); } catch (RuntimeException ignored) {}
                }
                // When the activity is finishing or destroyed, the result is dropped and `onDone`
                // never runs.
                if (a.isFinishing() || a.isDestroyed()) return;
                onDone.accept(r);
            });
        }, "peanuts-cheat-pick").start();
    }

    private static InputStream open(Context a, android.net.Uri pick) throws IOException {
        InputStream in = a.getContentResolver().openInputStream(pick);
        if (in == null) throw new IOException("the pick cannot be opened");
        return in;
    }

    /** A pick that is an archive: told by its name, or else by the zip signature at its start. */
    private static boolean zip(Context a, android.net.Uri pick, String name)
            throws IOException {
        // A null name falls through to the signature check.
        String n = name != null ? name.toLowerCase(java.util.Locale.ROOT) : "";
        if (n.endsWith(".zip")) return true;
        if (n.endsWith(".txt")) return false;
        // Only names that are neither `.zip` nor `.txt` are opened here, in a stream apart from
        // the later read.
        try (InputStream in = open(a, pick)) {
            return in.read() == 'P' && in.read() == 'K';
        }
    }

    private static byte[] readMax(InputStream in, int max) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && out.size() <= max) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The pick's display name, else the last part of its path, or {@code null}. */
    public static String displayName(Context a, android.net.Uri pick) {
        try (android.database.Cursor c = a.getContentResolver().query(
                pick, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A failed query is ignored, and the name then comes from the URI instead.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        String seg = pick.getLastPathSegment();
        // `getName` keeps what follows the last '/': a segment "primary:Download/cheats.txt" gives
        // "cheats.txt".
        return seg != null ? new java.io.File(seg).getName() : null;
    }

    /** Calls a static method of PathUtil that takes a Uri, by reflection; null if that fails. */
    private static String path(String method, android.net.Uri uri) {
        try {
            Class<?> c = Class.forName("dev.daltavik.android.PathUtil");
            Method m = c.getDeclaredMethod(method, Uri.class);
            m.setAccessible(true);
            // A static method, so the receiver is null.
            return (String) m.invoke(null, uri);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure, such as a missing class or method, or an exception thrown inside the
            // method, gives null, and `read` treats null as a folder it cannot reach.
            return null;
        }
    }
}
