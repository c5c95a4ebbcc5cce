/*
 * Once per app process, when a game starts off a pack that has main.patched.bin but no
 * main.orig.bin, it hands the game's main module to OrigFill.fill on a low-priority background
 * thread. An empty main.orig.bin.part marker is created first, and only when the pack has
 * main.changed.tsv. The upstream classes are reached by reflection to find the module, either as a
 * file on disk or as an entry read into memory. Each outcome is written to shared preferences
 * under the upper-cased title ID: the note is cleared on success and holds the pack path and
 * reason on failure. notice later reads that note to pick a title and text to show.
 */
package dev.peanuts.pack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import dev.peanuts.Bridge;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * At game start, makes main.orig.bin for a pack that was built without one,
 * from the game's own file.
 */
public final class PackUpgrade {

    private static final String TAG = "peanuts";
    private static final String PREFS = "peanuts_pack";
    /**
     * The upper-cased title ID is appended to this prefix, so IDs that differ only in case share
     * one note.
     */
    private static final String KEY = "origfill_";
    /** Package of the upstream classes, read by reflection. */
    private static final String UPSTREAM = "dev.daltavik.android.";
    private static final AtomicBoolean ran = new AtomicBoolean();

    private PackUpgrade() { }

    /**
     * The game is about to run off the pack. One attempt per app process; nothing is
     * filled when the pack already holds a main.orig.bin.
     */
    public static void atGameStart(Activity activity) {
        // The flag is set before the intent extras are checked, so a first start without them
        // still uses up the one attempt.
        if (!ran.compareAndSet(false, true)) {
            return;
        }
        String gamePath = activity.getIntent().getStringExtra("game");
        String packPath = activity.getIntent().getStringExtra("pack");
        String titleId = activity.getIntent().getStringExtra("title_id");
        if (gamePath == null || packPath == null || titleId == null) {
            return;
        }
        Context ctx = activity.getApplicationContext();
        File packFile = new File(packPath);
        File marker = new File(packFile, "main.orig.bin.part");
        if (new File(packFile, "main.orig.bin").isFile()) {
            // Already there: drop a leftover marker and clear any earlier failure note.
            marker.delete();
            // Passing a null pack clears any failure note for this title.
            note(ctx, titleId, null, null);
            return;
        }
        // Without main.patched.bin there is nothing to fill from, and any earlier note is left as
        // it is.
        if (!new File(packFile, "main.patched.bin").isFile()) {
            return;
        }

        final File game = new File(gamePath), pack = packFile;
        // The marker is only created when the pack lists the changed code.
        final boolean partMade;
        // If the marker cannot be created, partMade is false, which changes only the wording of
        // the success log.
        if (new File(pack, "main.changed.tsv").isFile()) {
            boolean made = true;
            try {
                new FileOutputStream(marker).close();
            } catch (IOException x) {
                made = false;
            }
            partMade = made;
        } else {
            partMade = false;
        }

        // The fill runs off the calling thread at one step below normal priority, so atGameStart
        // returns at once.
        Thread t = new Thread(() -> fill(ctx, titleId, game, pack, marker, partMade), "peanuts-origfill");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    private static void fill(Context ctx, String titleId, File game, File pack, File marker, boolean partMade) {
        long started = SystemClock.elapsedRealtime();
        try {
            // This one-element array is an out-parameter, so main can return the module label
            // alongside the stream source.
            String[] moduleName = new String[1];
            long patched = OrigFill.fill(pack, "main", main(game, pack, moduleName), moduleName[0]);
            long elapsed = SystemClock.elapsedRealtime() - started;
            // A nonzero result from Bridge.rtStateSafe picks the log wording saying the companion
            // runtime had started already.
            boolean callerRead = Bridge.rtStateSafe() != 0;
            // A negative result from OrigFill.fill is logged as main.orig.bin already being there.
            if (patched < 0) {
                Log.i(TAG, "pack " + titleId + ": main.orig.bin is there");
            } else {
                Log.i(TAG, "pack " + titleId + ": main.orig.bin made from the game's file " + moduleName[0]
                        + " (" + patched + " bytes of the code the rewriter changed, " + elapsed + " ms): the pack was built before the app kept them"
                        + (callerRead ? "; the companion runtime had started already"
                                      + (partMade ? " (the work took too long)" : "") + ", so it is used from the next start"
                                      : "; the companion runtime reads it at this start"));
            }
            note(ctx, titleId, null, null);
        } catch (IOException | ReflectiveOperationException | RuntimeException | OutOfMemoryError e) {
            // The fill failed: remove the marker and remember why.
            marker.delete();
            // OutOfMemoryError gets a fixed text; any other error gives its message, or its
            // toString when the message is null.
            String detail = e instanceof OutOfMemoryError ? "the app ran out of memory reading the game's main"
                                                          : e.getMessage() != null ? e.getMessage() : e.toString();
            Log.w(TAG, "pack " + titleId + ": main.orig.bin not made: " + detail + ". Companions read main's code as rewritten"
                    + " and a companion's direct actions (its load plan) stay off until the game is built again");
            // The note records the pack folder so that notice can later check whether that folder
            // has gained a main.orig.bin.
            note(ctx, titleId, pack, detail);
        }
    }

    /** The game's main module, found through the upstream BuildCheck.mod, as a stream source. */
    private static OrigFill.Module main(File game, File pack, String[] moduleName) throws IOException, ReflectiveOperationException {
        Class<?> packClass = Class.forName(UPSTREAM + "Pack");
        Object staged = call(packClass, null, "read", new Class[] {File.class}, pack);
        // String.valueOf turns a null version into the text "null" rather than failing.
        String mod = String.valueOf(call(packClass, staged, "gameVersion", new Class[] {File.class}, game));
        Object bound = call(Class.forName(UPSTREAM + "BuildCheck"), null, "mod",
                new Class[] {File.class, String.class, String.class}, game, mod, "main");
        moduleName[0] = String.valueOf(get(bound, "label"));
        Object problem = get(bound, "error"), file = get(bound, "file");
        Object nup = get(bound, "nup"), node = get(bound, "node");
        // An error reported by BuildCheck.mod wins over any file or entry it also returned.
        if (problem != null) {
            throw new IOException(problem.toString());
        }
        // A file on disk is preferred; the returned source opens a new 64 KiB buffered stream on
        // every call.
        if (file != null) {
            File f = (File) file;
            if (!f.isFile()) {
                throw new IOException("the game's file is not there (" + f + ")");
            }
            return () -> new BufferedInputStream(new FileInputStream(f), 65536);
        }
        // An entry is used only when its dir field is not TRUE; the -1L argument is passed to
        // nup.read as given.
        if (nup != null && node != null && !Boolean.TRUE.equals(get(node, "dir"))) {
            // Reads the whole entry into memory.
            byte[] bytes = (byte[]) call(nup.getClass(), nup, "read", new Class[] {node.getClass(), Long.TYPE}, node, -1L);
            // Every call wraps the same byte array that was read once, so it stays held in memory
            // as long as the source is.
            return () -> new ByteArrayInputStream(bytes);
        }
        throw new IOException("the game has no " + moduleName[0] + " (" + game.getName() + ")");
    }

    /** Calls a declared method by reflection, rethrowing its IOException, runtime exception or error as is. */
    private static Object call(Class<?> owner, Object receiver, String name, Class<?>[] types, Object... args)
            throws IOException, ReflectiveOperationException {
        // getDeclaredMethod finds only methods declared on owner itself, not inherited ones;
        // setAccessible allows private ones to be called.
        Method m = owner.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            // Checked causes other than IOException are wrapped, with the method name put in front
            // for the log.
            throw new ReflectiveOperationException(name + ": " + cause, cause);
        }
    }

    private static Object get(Object instance, String field) throws ReflectiveOperationException {
        // Only fields declared on the instance's own runtime class are found; a field in a
        // superclass raises NoSuchFieldException.
        Field f = instance.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(instance);
    }

    /* Failure notes, kept per title: the pack folder and the reason. */
    private static SharedPreferences prefs(Context ctx) {
        // MODE_MULTI_PROCESS is requested so other processes of the app reading this file see the
        // notes.
        return ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private static void note(Context ctx, String titleId, File pack, String why) {
        SharedPreferences prefs = prefs(ctx);
        String key = KEY + titleId.toUpperCase(Locale.ROOT);
        if (pack == null) {
            // Nothing is written when there is no note, which avoids a needless synchronous commit
            // on every success.
            if (prefs.contains(key)) {
                prefs.edit().remove(key).commit();
            }
            return;
        }
        // The value is the pack path, a newline, then the reason; notice splits it at the first
        // newline.
        prefs.edit().putString(key, pack.getPath() + "\n" + why).commit();
    }

    /**
     * A title and text to show for this title, or null. Shown only while a failed fill
     * is noted and the noted pack still lacks a main.orig.bin.
     */
    public static String[] notice(Context ctx, String titleId, File game) {
        if (titleId == null || game == null) {
            return null;
        }
        String note = prefs(ctx).getString(KEY + titleId.toUpperCase(Locale.ROOT), null);
        // A newline at index 0 or none at all gives nl ≤ 0, so a note with an empty or missing
        // path shows nothing.
        int nl = note == null ? -1 : note.indexOf('\n');
        File orig = nl > 0 ? new File(note.substring(0, nl), "main.orig.bin") : null;
        // A rebuilt pack that now has main.orig.bin silences the notice even though the note is
        // still stored.
        if (orig == null || orig.isFile()) {
            return null;
        }
        // Whether the companion's manifest (first 64 KiB) declares a load plan.
        boolean hasLoadPlan = false;
        try (InputStream in = new FileInputStream(new File(game, "dualscreen/manifest.json"))) {
            byte[] buf = new byte[65536];
            int len = 0;
            int read;
            // The loop fills the buffer until end of stream or 64 KiB, so a key placed later in a
            // larger manifest is not seen.
            while (len < buf.length && (read = in.read(buf, len, buf.length - len)) > 0) {
                len += read;
            }
            // This is a plain text match on the quoted key, with no JSON parsing, so the key
            // appearing as a value also counts.
            hasLoadPlan = new String(buf, 0, len, StandardCharsets.UTF_8).contains("\"load_plan\"");
        } catch (IOException ignored) {
            // An unreadable manifest counts as one without a load plan.
        }
        // With a load plan, the text says direct actions are off; without one, it says that parts
        // of the companion may stay empty.
        if (hasLoadPlan) {
            return new String[] {
                    "Direct actions are off",
                    "This companion can act in the game directly, but the game's build is missing a file it needs for that, so it presses buttons instead."
                            + " Rebuild the game to turn direct actions on."
            };
        }
        return new String[] {
                "Built before companions could read the game",
                "Parts of this companion may stay empty because the game's build is missing a file they need. Rebuild the game to fix that."
        };
    }

}
