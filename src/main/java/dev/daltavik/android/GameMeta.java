package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The NACP facts of a title: the decoded icon, the version and the
 * publisher. Parsed off thread and cached. */
final class GameMeta {

    final Bitmap icon;
    final String version, publisher;

    /**
     * The true third argument orders entries by access, so past 16 entries the least recently read
     * one is dropped. Null results are cached too, which is why lookups use containsKey rather
     * than a null check.
     */
    private static final Map<String, GameMeta> cache =
            new LinkedHashMap<String, GameMeta>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, GameMeta> e) {
                    return size() > 16;
                }
            };
    /**
     * Results are posted through this handler so onMeta always runs on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private GameMeta(Bitmap icon, String version, String publisher) {
        this.icon = icon;
        this.version = version;
        this.publisher = publisher;
    }

    /** version · publisher for a meta line, or null when the NACP named
     * neither. */
    String line() {
        // Example: version "1.2.0" and publisher "Acme" give "1.2.0 · Acme". Either one alone is
        // returned without the separator.
        StringBuilder s = new StringBuilder();
        if (version != null) s.append(version);
        if (version != null && publisher != null) s.append(" · ");
        if (publisher != null) s.append(publisher);
        return s.length() == 0 ? null : s.toString();
    }

    /** The game's NACP, off the main thread; onMeta (posted back to main)
     * gets the meta, or never fires when there is none. */
    static void load(File gameDir, Consumer<GameMeta> onMeta) {
        loadControl(gameDir, null, onMeta);
    }

    /** As load, but reading the control NACP of an explicit folder
     * instead of the content's own control folder. */
    static void loadControl(File gameDir, File ctrlDir, Consumer<GameMeta> onMeta) {
        boolean nup = Nup.isNup(gameDir) || Nup.picked(gameDir);
        // With no packaged source, no explicit folder and no game directory, nothing starts and
        // onMeta never fires.
        if (!nup && ctrlDir == null && !gameDir.isDirectory()) return;
        new Thread(() -> {
            // An explicit control folder takes precedence over the packaged read, even for a
            // packaged game.
            GameMeta m = (nup && ctrlDir == null)
                    ? read(gameDir) : readFolder(ctrlDir != null ? ctrlDir
                            : DumpLayout.controlDir(gameDir));
            if (m != null) main.post(() -> onMeta.accept(m));
        }, "nx-game-meta").start();
    }

    /** Read a control NACP off disk. Cached by the file's path, size and
     * mtime plus the phone's language. */
    private static GameMeta readFolder(File ctrlDir) {
        if (ctrlDir == null) return null;
        File nacp = new File(ctrlDir, "control.nacp");
        // The length and mtime make a rewritten file miss the cache. The phone language is in the
        // key because Nacp.read is given it.
        String key = nacp.getAbsolutePath() + ":" + nacp.length() + ":"
                + nacp.lastModified() + ":" + Nacp.phoneLanguage();
        // The lock covers only the map. Two threads may parse the same key at once, and the later
        // put replaces the earlier one.
        synchronized (cache) {
            if (cache.containsKey(key)) return cache.get(key);
        }
        Nacp.Control c = Nacp.read(ctrlDir, Nacp.phoneLanguage());
        GameMeta meta = null;
        if (c != null) {
            Bitmap icon = c.icon == null ? null
                    : BitmapFactory.decodeByteArray(c.icon, 0, c.icon.length);
            if (icon != null || c.version != null || c.publisher != null)
                meta = new GameMeta(icon, c.version, c.publisher);
        }
        synchronized (cache) {
            cache.put(key, meta);
        }
        return meta;
    }

    /** Read the NACP out of a packaged game, cached by its source key. */
    private static GameMeta read(File gameDir) {
        // Any I/O or runtime failure yields null, and that null is not cached, so a later load
        // tries again.
        try {
            String key;
            try (Nup.Source src = Nup.source(gameDir)) {
                key = src.key;
            }
            synchronized (cache) {
                if (cache.containsKey(key)) return cache.get(key);
            }
            Nup.Meta m = Nup.peek(gameDir).gameMeta();
            Bitmap icon = m.icon == null ? null
                    : BitmapFactory.decodeByteArray(m.icon, 0, m.icon.length);
            GameMeta meta = (icon != null || m.version != null || m.publisher != null)
                    ? new GameMeta(icon, m.version, m.publisher) : null;
            synchronized (cache) {
                cache.put(key, meta);
            }
            return meta;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
