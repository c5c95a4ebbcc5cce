package dev.peanuts.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import dev.peanuts.launch.PlayLedger;
import dev.peanuts.launch.PlayTime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cracked-peanuts points: keeps CrackedCount's state in a small file (read afresh each time,
 * so builds and games in other processes add to the same count), adds what builds, first starts,
 * a Mii and play time earn, and tells listeners on the main thread when the count changes.
 */
public final class Cracked {
    private static final String TAG = "peanuts";
    private static final Object LOCK = new Object();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static Handler main;

    private Cracked() {}

    /** The count shown: the stored points plus what play since the last settle would bring. */
    public static long total(Context c) {
        synchronized (LOCK) {
            Stored st = read(c);
            long stored = st.state.points;
            // Counted on this copy, which is not saved.
            long live = CrackedCount.played(st.state, Math.max(0, played(c) - st.seenMs));
            st.state.points = stored;
            return CrackedCount.total(st.state, live);
        }
    }

    /** Calls {@code changed} on the main thread whenever the count changes. */
    public static void listen(Context c, Runnable changed) {
        if (!LISTENERS.contains(changed)) LISTENERS.add(changed);
    }

    public static void unlisten(Runnable changed) {
        LISTENERS.remove(changed);
    }

    /** Counts the play time of the ledger since the last settle. */
    public static void settle(Context c) {
        long pts;
        synchronized (LOCK) {
            Stored st = read(c);
            long now = played(c);
            // A ledger that shrank (cleared) starts again from where it is now.
            pts = now > st.seenMs ? CrackedCount.played(st.state, now - st.seenMs) : 0;
            if (now == st.seenMs) return;
            st.seenMs = now;
            write(c, st);
        }
        if (pts > 0) changed();
    }

    /** A game's first start. */
    public static void starting(Context c, String titleId) {
        synchronized (LOCK) {
            Stored st = read(c);
            if (CrackedCount.started(st.state, titleId) == 0) return;
            write(c, st);
        }
        changed();
    }

    /** A finished build of a title at a version (null when unknown), with the shaders it made. */
    public static void built(Context c, String titleId, String version, long shaders) {
        synchronized (LOCK) {
            Stored st = read(c);
            if (CrackedCount.built(st.state, titleId, version, shaders) == 0) return;
            write(c, st);
        }
        changed();
    }

    /** A Mii made. */
    public static void mii(Context c) {
        synchronized (LOCK) {
            Stored st = read(c);
            if (CrackedCount.mii(st.state) == 0) return;
            write(c, st);
        }
        changed();
    }

    private static void changed() {
        synchronized (LOCK) {
            if (main == null) main = new Handler(Looper.getMainLooper());
        }
        for (Runnable r : LISTENERS) main.post(r);
    }

    /** All play time in the ledger. */
    private static long played(Context c) {
        return PlayLedger.total(PlayTime.all(c));
    }

    /** The state and the ledger total already counted. */
    private static final class Stored {
        CrackedCount.State state;
        long seenMs;
    }

    private static File file(Context c) {
        return new File(c.getFilesDir(), "peanuts-cracked.txt");
    }

    /** Line one is CrackedCount.save's, line two the play already counted. */
    private static Stored read(Context c) {
        Stored st = new Stored();
        String[] lines = {};
        try {
            File f = file(c);
            if (f.isFile()) lines = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n");
        } catch (IOException e) {
            Log.w(TAG, "cracked: " + e);
        }
        st.state = CrackedCount.load(lines.length > 0 ? lines[0] : null);
        try {
            st.seenMs = lines.length > 1 ? Long.parseLong(lines[1].trim()) : 0;
        } catch (NumberFormatException e) {
            st.seenMs = 0;
        }
        return st;
    }

    private static void write(Context c, Stored st) {
        File f = file(c);
        File tmp = new File(f.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), (CrackedCount.save(st.state) + "\n" + st.seenMs + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Log.w(TAG, "cracked: " + e);
        }
    }
}
