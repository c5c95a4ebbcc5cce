package dev.daltavik.android;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A .nup picked with the file picker and used where it is: its Home entry names the file's path,
 * and prefs "picked" keep the document URI the app holds a grant for under that path.
 */
final class PickedNup {
    private PickedNup() {}

    /** The picked file is gone or its grant was taken back. */
    static class Lost extends IOException {
        Lost(String message) { super(message); }
    }

    /** path -> document URI, as last read from the prefs. */
    private static final Map<String, String> picks = new HashMap<>();

    private static Map<String, String> load(Context c) {
        synchronized (picks) {
            picks.clear();
            for (Map.Entry<String, ?> e : Prefs.open(c, "picked").getAll().entrySet())
                picks.put(e.getKey(), String.valueOf(e.getValue()));
            return new HashMap<>(picks);
        }
    }

    /** Whether a path was picked, as far as the prefs were last read. */
    static boolean known(File f) {
        synchronized (picks) {
            return f != null && picks.containsKey(f.getPath());
        }
    }

    static boolean is(Context c, String gameDir) {
        return gameDir != null && load(c).containsKey(gameDir);
    }

    static String uriOf(Context c, File f) {
        return load(c).get(f.getPath());
    }

    /** The Home entry of a picked file with this name, or null. */
    static Game byName(Context c, String name) {
        Map<String, String> all = load(c);
        for (Game g : Game.load(c))
            if (all.containsKey(g.gameDir) && new File(g.gameDir).getName().equals(name)) return g;
        return null;
    }

    /** What keeps the picked file from being read, or null. */
    static String problem(Context c, File f) {
        String uri = uriOf(c, f);
        if (uri == null) return f.getName() + " was not picked with the file picker.";
        try (ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(Uri.parse(uri), "r")) {
            return fd == null ? f.getName() + " cannot be opened. Pick it again." : null;
        } catch (IOException | RuntimeException e) {
            return f.getName() + " is no longer where it was picked. Pick it again.";
        }
    }

    /** A descriptor of the picked file that the game's process owns, or -1. */
    static int detachedFd(Context c, File f) {
        String uri = uriOf(c, f);
        if (uri == null) return -1;
        try {
            ParcelFileDescriptor fd = c.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            return fd == null ? -1 : fd.detachFd();
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }
}
