package dev.peanuts.pack;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Imports a pack folder for a game, checking it against the game before swapping it into place. */
public final class PackImport {

    private static final String TAG = "peanuts";

    /** Looks up a title's name and where another copy of it is listed. */
    public interface Titles {
        String name(String id);
        FirstImport.Other where(String id);
    }

    /** An import that was stopped; {@link #detail} holds its lines of detail. */
    public static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        public final String detail;
        Refused(String summary, String detail) { this(FirstImport.refusal(summary), detail, true); }
        private Refused(String text, String detail, boolean literal) { super(text); this.detail = detail == null ? "" : detail; }
    }

    /** A finished import: whether the game was listed, the text to show and its details. */
    public static final class Done {
        public final boolean listed;
        public final String text, detail;
        Done(boolean listed, String text, String detail) { this.listed = listed; this.text = text; this.detail = detail; }
    }

    private PackImport() { }

    /** True when the folder is gone and only its ".replaced" copy is left. */
    static boolean aside(File target) {
        // A target folder that still exists never counts as set aside, even when a ".replaced"
        // folder sits next to it.
        return !target.exists() && new File(target.getPath() + ".replaced").isDirectory();
    }

    /** The refusal to show, naming the kept ".replaced" folder when only that copy is left. */
    static Refused failed(FirstImport.Game g, String text, String detail) {
        if (!aside(g.target)) {
            return new Refused(text, detail);
        }
        // The caller's text is replaced by the swap-failed text, and the kept folder's path goes
        // ahead of the caller's detail.
        return new Refused(FirstImport.swapFailed(g),
                "Kept as: " + g.target.getPath() + ".replaced\n" + detail, false);
    }

    /**
     * Titles with an import under way, keyed upper-case. Only the synchronized methods below touch
     * the set, so they share the class lock.
     */
    private static final Set<String> BUSY = new HashSet<>();

    public static synchronized boolean busy(String id) {
        return BUSY.contains(key(id));
    }

    public static synchronized boolean take(String id) {
        // False when the title is already held, so of two callers racing for one title only one
        // gets true.
        return BUSY.add(key(id));
    }

    private static synchronized void give(String id) {
        BUSY.remove(key(id));
    }

    private static String key(String id) {
        // Locale.ROOT keeps the key the same whatever the device language is. For example, "i"
        // becomes "I", not a dotted capital.
        return id.toUpperCase(Locale.ROOT);
    }

    /**
     * Imports {@code source} into {@code g.target}: check it against the game, stage a copy,
     * check the copy, check the game is not running, then swap it into place.
     * The title must have been taken with {@link #take}; it is given back when this returns.
     */
    public static Done run(Context ctx, FirstImport.Game g, File source, Titles titles) throws Refused {
        // The finally below gives the title back on every exit, refusals included. Each run
        // therefore needs its own take.
        if (!busy(g.titleId)) {
            throw new IllegalStateException("import pack: " + g.titleId + " was not taken");
        }
        try {
            return run0(ctx, g, source, titles);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "import pack: " + g.titleId + " from " + source + ": " + e, e);
            throw failed(g, "The pack could not be imported: the app ran into an error (see Details)",
                    "Pack folder: " + g.target + "\n" + e);
        } finally {
            give(g.titleId);
        }
    }

    private static Done run0(Context ctx, FirstImport.Game g, File source, Titles titles)
            throws Refused, ReflectiveOperationException {
        String details = "Pack folder: " + g.target;
        try {
            // Runs before the source is read, so a busy or running game is refused without
            // touching the pack.
            before(ctx, g, details);
            String id = Upstream.titleOf(source);
            if (!id.equals(g.titleId)) {
                throw new Refused(FirstImport.otherTitle(g, id, titles.name(id), titles.where(id)),
                        "The pack's title ID: " + id + "\nThis game's: " + g.titleId);
            }
            // Room is measured at the nearest existing folder on the path, so a target not yet
            // created still gets a figure. It is 0 when no folder on the path exists.
            long needed = size(source), room = freeSpace(g.target);
            if (!FirstImport.fits(needed, room)) {
                throw new Refused(FirstImport.lowSpace(needed, room), details);
            }
        } catch (IOException e) {
            throw new Refused(e.getMessage(), "Source: " + source + "\n" + details);
        }

        Object staged;
        try {
            // The copy is staged in the target's parent folder, under the title ID.
            staged = Upstream.stage(source, g.target.getParentFile(), g.titleId);
        } catch (IOException e) {
            throw new Refused(e.getMessage(), "Source: " + source + "\n" + details);
        }
        // Read once here so the finally can remove the staged folder whichever step fails.
        File dir = Upstream.packDir(staged);

        try {
            check(ctx, g, staged, details);
            // Checked again right before the swap, since the game may have started while the copy
            // was staged and checked.
            if (Upstream.gameRunning(ctx, g.titleId, g.name, saveKey(g), g.target.getPath())) {
                throw new Refused(FirstImport.running(g), details);
            }
            Upstream.swapIn(dir, g.target);
        } catch (IOException e) {
            throw failed(g, e.getMessage(), details);
        } finally {
            // Removes whatever is still there of the staged folder, whether the swap happened or
            // not.
            if (dir.exists()) {
                Upstream.deleteTree(dir);
            }
        }
        Log.i(TAG, "import pack: " + g.titleId + " from " + source + " into " + g.target);
        // after never throws, so from here on the import counts as done.
        return after(ctx, g, details);
    }

    /** Refuses while the pack screen is busy, the game is running, another listed copy of the
     *  game uses this folder, or a build for the game or this folder has not finished. */
    private static void before(Context ctx, FirstImport.Game g, String details)
            throws Refused, IOException, ReflectiveOperationException {
        if (Upstream.packUiBusy(g.titleId)) {
            throw new Refused(FirstImport.busy(g), details);
        }
        if (Upstream.gameRunning(ctx, g.titleId, g.name, saveKey(g), g.target.getPath())) {
            throw new Refused(FirstImport.running(g), details);
        }
        // Another listed copy only blocks when this folder already holds a built pack. row[1] is
        // compared with the game file and row[2] with the pack folder. With no game file, every
        // row counts as another copy.
        boolean built = new File(g.target, "pack.tsv").isFile();
        for (String[] row : Upstream.listed(ctx, g.titleId)) {
            if ((g.file == null || !Upstream.samePath(row[1], g.file.getPath()))
                    && built && Upstream.samePath(row[2], g.target.getPath())) {
                throw new Refused(FirstImport.inUse(g), details + "\nThe other copy: " + row[1]);
            }
        }
        String[] job = null;
        if (g.buildFile != null) {
            File work = Upstream.workOf(g.buildFile, g.titleId), jobFile = Upstream.jobFileOf(work);
            if (jobFile.isFile()) {
                job = job(jobFile);
            }
            // A "done" or empty state, or an unreadable job file, lets the import go on. Any other
            // state refuses, and "running" is told apart.
            if (job != null && !"done".equals(job[0]) && !job[0].isEmpty()) {
                throw new Refused(FirstImport.stoppedBuild(g, "running".equals(job[0])),
                        "Working files: " + work + "\n" + details);
            }
        }
        String[] packJob = null;
        File packFile = Upstream.rememberedJob(ctx);
        if (packFile != null && packFile.isFile()) {
            packJob = job(packFile);
        }
        // Unlike the game's build above, an empty state here still blocks, but only when the job's
        // folder is this pack folder.
        if (packJob != null && !"done".equals(packJob[0])
                && Upstream.samePath(packJob[1], g.target.getPath())) {
            throw new Refused(FirstImport.stoppedBuild(g, "running".equals(packJob[0])),
                    "Working files: " + packFile.getParentFile().getParentFile() + "\n" + details);
        }
    }

    /** Returns the job's fields, or null when the job file cannot be read. */
    private static String[] job(File jobFile) throws ReflectiveOperationException {
        try {
            return Upstream.job(jobFile);
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Checks the staged pack's version, or, with the game's file, that the pack was built from it. */
    private static void check(Context ctx, FirstImport.Game g, Object staged, String details)
            throws Refused, IOException, ReflectiveOperationException {
        String mod = Upstream.packVersion(staged);
        if (g.file == null) {
            String blocked = FirstImport.versionProblem(g, mod);
            if (blocked != null) {
                throw new Refused(blocked, "The pack's version: " + mod + "\n" + details);
            }
        } else {
            String[] checked = Upstream.buildCheck(staged, g.file);
            // OTHER_BUILD and MISSING are shown as an other-build refusal naming the pack's
            // version. Any other result uses checked[1] as the text. A non-empty checked[2] is put
            // first in the details.
            if (!checked[0].equals("OK")) {
                String text = new StringBuilder()
                        .append(checked[2] == null || checked[2].isEmpty() ? "" : checked[2] + "\n")
                        .append("Game file: ").append(g.file).append("\n").append(details).toString();
                if (!checked[0].equals("OTHER_BUILD") && !checked[0].equals("MISSING")) {
                    throw new Refused(checked[1], text);
                }
                throw new Refused(FirstImport.otherBuild(g, mod), text);
            }
        }
    }

    /** After the swap: forgets a different pack folder picked before, lists the game when it
     *  should be, and builds the report. */
    private static Done after(Context ctx, FirstImport.Game g, String details) {
        try {
            String picked = Upstream.pickedPack(ctx, g.titleId);
            // The last-folder setting is only forgotten when it holds exactly the same string, not
            // merely the same path.
            if (picked != null && !Upstream.samePath(picked, g.target.getPath())) {
                Upstream.forgetPickedPack(ctx, g.titleId);
                if (picked.equals(Upstream.lastPackFolder(ctx))) {
                    Upstream.forgetLastPackFolder(ctx);
                }
                details += "\nThe pack folder picked before (" + picked
                        + ") is kept as it was; the game now uses this one.";
            }
            String broken = Upstream.libraryProblem(g.target, g.titleId);
            // An older library is only looked for when the library has a problem.
            boolean revert = broken != null && Upstream.olderLibrary(g.target, g.titleId);
            boolean listed = FirstImport.lists(g, broken, revert);
            if (listed) {
                Upstream.addGame(ctx, g.titleId, g.name, g.file.getPath(), g.target.getPath());
            }
            return new Done(listed, FirstImport.imported(g, listed, broken, revert), details);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // The pack is already in place; only the follow-up steps failed.
            Log.w(TAG, "import pack: " + g.titleId + ": after the import: " + e, e);
            return new Done(false, FirstImport.importedOnly(g), details + "\n" + e);
        }
    }

    private static String saveKey(FirstImport.Game g) {
        // The game file's path when there is one, otherwise the pack folder's path.
        return (g.file != null ? g.file : g.target).getPath();
    }

    private static long size(File f) {
        if (!f.isDirectory()) {
            return f.length();
        }
        long sum = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                sum += size(k);
            }
        }
        return sum;
    }

    /** Usable space at the nearest existing folder on the path, or 0 when there is none. */
    private static long freeSpace(File f) {
        for (; f != null; f = f.getParentFile()) {
            if (f.isDirectory()) {
                return f.getUsableSpace();
            }
        }
        return 0;
    }
}
