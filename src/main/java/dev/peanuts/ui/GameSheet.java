/*
 * Runs one game's page in the Build area: it reads the scan's record of the title and the stored
 * choices (update, DLC left out, DLC added by hand, companion, destination), draws cards and file
 * rows into a host LinearLayout, and turns the current choice into a State that Library.startBuild
 * receives. area() makes the sheet the static current, renders every row through rows(), and
 * registers a BuildPipeline observer. That observer writes the live progress views in place, or
 * asks the host to redraw when the summary from stateNow() changes. Most choice changes are
 * written to PeanutsPrefs and followed by refresh(), so the next render reads them back. Importing
 * a .nup again goes through the static plan(), importAgain() and reimport(), so other screens can
 * call them without a sheet. Background threads read sizes, built-with data, picked update files
 * and icons, and post their results back with runOnUiThread.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.GamePagePort;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildHistory;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.build.BuildRequest;
import dev.peanuts.build.BuildTime;
import dev.peanuts.build.BuiltWith;
import dev.peanuts.build.Compressed;
import dev.peanuts.build.FileChoice;
import dev.peanuts.build.NspDirect;
import dev.peanuts.build.PackNote;
import dev.peanuts.build.Reimport;
import dev.peanuts.build.SpaceEstimate;
import dev.peanuts.build.UpdateFound;
import dev.peanuts.launch.GameShortcuts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** One game's page in the Build area: which files go in, and build, stop, rebuild or
    import again. All layout is programmatic {@link LinearLayout}/{@link TextView}/{@link Button}. */
public final class GameSheet {

    /** The parts to build and where the build goes. */
    public static final class State {
        /**
         * Filled by stateOf() from the scan and the stored choices, or by reimport() from a
         * Reimport.Plan; Library.startBuild receives it.
         */
        public String titleId;
        public String name;
        public File base;
        /**
         * True when the base is a file still to import rather than a .nup or a dump folder;
         * stateOf copies the base's needsImport(), and reimport() sets it to true.
         */
        public boolean needsImport;
        public File update;
        /**
         * Set only together with update, that is only when the chosen update still has to be
         * imported; otherwise it stays 0.
         */
        public long updateVersion;
        /**
         * Holds only DLC files still to import, plus hand-added files that exist on disk; stateOf
         * adds each file at most once.
         */
        public final List<File> dlcs = new ArrayList<>();
        public File home;
        public File launch;
        /**
         * When home is known: home/<home name>.nup for an import, otherwise the launch file;
         * reimport() sets it to the plan's .nup.
         */
        public File nup;
        /** The companion to install with the build, or none */
        public String companionPackage;
        public String companionVersion;
        public File companionRoot;
        public boolean installCompanion;
        public Object companionItem;
        /** The .nup the new one replaces */
        public File replaceNup;
        /** Builds a version this app has not tested */
        public boolean buildAnyway;
        /** Delete the old .nup before importing, for a game that barely fits */
        public boolean deleteOldFirst;
        /**
         * update is -1 to follow the newest, 0 for no update, otherwise one version; see stateOf()
         * for how it is derived from the chosen part.
         */
        public FileChoice take = FileChoice.ALL;
        /** The base's own version */
        public long baseVersion;
    }

    private final Activity activity;
    final String titleId;
    final String name;
    /** The scan's record of this game; null for a game that is not in the scanned folders. */
    private final LibraryScanner.Title title;
    /**
     * The companion the catalogue offers for this title when the sheet is made, or null; it stays
     * the same for the sheet's life.
     */
    private final CompanionPort.Item companion;

    /** The update file currently chosen, or null when none is used */
    private LibraryScanner.Source chosenUpdate;
    /** The chosen update's file is being read right now */
    private File probing;
    /** The DLC files added by hand, on top of the found */
    private final List<File> extraDlc = new ArrayList<>();
    /** Whether the companion is to be installed right after the build */
    private boolean installCompanion;

    /**
     * The host layout that each render empties and fills again; null until area() runs.
     */
    private LinearLayout box;
    /**
     * The host's redraw callback; refresh() runs it only while box is attached to a window.
     */
    private Runnable again;
    /** The live build's progress, updated in place while the page is open */
    private TextView liveStep;
    private TextView livePct;
    private ProgressBar liveBar;
    private TextView liveOf;
    private TextView liveLeft;
    /** The offer to go on while the build is paused for heat */
    private View liveGoOn;
    /** What each row explains itself with. */
    private final Map<View, Runnable> explains = new HashMap<>();
    /** The open sheet, so a finished build or a change from outside can redraw it */
    static GameSheet current;
    /** The next render scrolls the page to its top */
    private static boolean toTop;

    /**
     * Request codes passed to LibrarySettings.pickFile; picked() tells an update file from a DLC
     * file by them.
     */
    static final int REQ_UPDATE = 65;
    static final int REQ_DLC = 66;

    /** The on-disk sizes already computed this session, per title. */
    private static final ConcurrentHashMap<String, Long>
            ON_DISK_CACHE = new ConcurrentHashMap<>();

    /**
     * Set when this sheet starts its on-disk size thread, so renders before the result arrives
     * start no second thread. It is not cleared, because the cache answers after that.
     */
    private boolean computingSpace;

    /**
     * Resolves the title from the scan once. The name falls back to the caller's text when the
     * scan has no record of the game or its name is empty.
     */
    private GameSheet(Activity activity, String titleId, String fallback) {
        this.activity = activity;
        this.titleId = titleId;
        this.title = titleOf(titleId);
        this.name = title != null && !title.name.isEmpty() ? title.name : fallback;
        this.companion = CompanionPort.forTitle(Library.catalogNow(), titleId);
        // Only a scanned title has a stored update to read back; an unscanned one keeps
        // chosenUpdate null.
        if (title != null) chosenUpdate = chosenOf(activity, title);
        // Paths added by hand in an earlier visit come back as File objects. Whether they still
        // exist is checked only where they are used.
        for (String path : PeanutsPrefs.chosenDlc(activity, titleId)) extraDlc.add(new File(path));
        // The stored toggle counts only when a companion exists, so a game without one never asks
        // to install it.
        installCompanion = companion != null && PeanutsPrefs.installCompanion(activity, titleId);
    }

    /**
     * Each call makes a new sheet that reads the scan and the preferences again.
     */
    public static GameSheet forPage(Activity activity, String titleId, String fallback) {
        return new GameSheet(activity, titleId, fallback);
    }

    /** Open the Build area at this game. */
    public static void open(Activity activity, String titleId) {
        GamePagePort.openBuild(activity, titleId);
    }

    /** The scan's record of a title, or null when the scan never met it. */
    static LibraryScanner.Title titleOf(String titleId) {
        // A linear search of the scan's current titles that ignores case; the first match wins.
        if (titleId == null) return null;
        for (LibraryScanner.Title t : Library.titlesNow())
            if (t.titleId.equalsIgnoreCase(titleId)) return t;
        return null;
    }

    boolean scanned() { return title != null; }

    /**
     * A title without a profile is scanned but cannot be built, so the page shows only an
     * explanation for it.
     */
    boolean unknown() {
        return title != null && title.status == LibraryScanner.Status.NO_PROFILE;
    }

    /** The game's status line: building, queued, stopped, built or what is found to build. */
    CharSequence tileLine() {
        // The checks run in a fixed order: not scanned, no profile, building, queued, last stop,
        // built, then what was found. A running build therefore hides an older failure, and a
        // queued one hides a stop.
        if (title == null) return "Rebuild, import again";
        if (unknown()) return activity.getString(R.string.not_supported_yet);
        Library lib = Library.now();
        if (lib != null && lib.building(titleId)) {
            BuildSteps.Now now = BuildSteps.now(activity);
            // BuildSteps.now describes whatever build runs, so a mods run shows only the word
            // Building, without a percentage.
            if (now != null && !now.mods) {
                return "Building, " + now.percent + " %";
            }
            return "Building";
        }
        BuildQueue.Item q = Library.queued(titleId);
        if (q != null) return queuedWords(q);
        BuildHistory.Record stop = lastStop();
        if (stop != null) return BuildSteps.shortCause(stop.code);
        // A built game names a newer part when one is found. Otherwise it reads Built, even when
        // an older stop was recorded for a mods build.
        if (title.status == LibraryScanner.Status.READY) {
            UpdateFound.Found found = found();
            if (found != null) return UpdateFound.what(found, updateName(found));
            return "Built";
        }
        return foundLine();
    }

    /** Not built yet, and the update and DLC found for it. */
    private String foundLine() {
        // Example: update v3 and two DLC give the words "update v3" and "2 DLC", joined as "Not
        // built yet. Update v3 and 2 DLC found."
        List<String> words = new ArrayList<>();
        if (chosenUpdate != null) words.add("update " + versionWords(chosenUpdate.version));
        int dlc = dlcIn();
        if (dlc > 0) words.add(dlc == 1 ? "1 DLC" : dlc + " DLC");
        if (words.isEmpty()) return "Not built yet";
        String found = String.join(" and ", words);
        return "Not built yet. " + Character.toUpperCase(found.charAt(0)) + found.substring(1) + " found.";
    }

    /** How many DLC go into this build: the found ones taken, plus any given by hand. */
    private int dlcIn() {
        // Each found DLC title id counts once (dlcs() folds duplicates) when the choice takes it,
        // plus the hand-added files the scan does not list.
        FileChoice choice = choice(activity, title);
        int count = extraCount();
        for (LibraryScanner.Source dlc : dlcs()) if (choice.dlc(dlc.titleId)) count++;
        return count;
    }

    /** Given-by-hand files the scan has no record of. */
    private int extraCount() {
        int count = 0;
        // Files are matched by File equality, so a hand-added path that is also a scanned DLC is
        // counted only through the found list.
        for (File extra : extraDlc) {
            boolean known = false;
            for (LibraryScanner.Source dlc : title.dlcs) {
                if (dlc.file.equals(extra)) known = true;
            }
            if (!known) count++;
        }
        return count;
    }

    /** The page's main button: its word, the line under it and what it does. */
    static final class Primary {
        String label;
        String line;
        Runnable run;
        int icon = R.drawable.ic_build;
        /**
         * Set to false when blocked() names a reason; the button then stays visible, with that
         * reason as its line.
         */
        boolean enabled = true;
    }

    Primary primary() {
        // No main button for unscanned, profile-less or built games, nor while the library is
        // missing or this game is already building. Built games use the Rebuild card instead.
        if (title == null || unknown() || title.status == LibraryScanner.Status.READY) return null;
        Library library = Library.now();
        if (library == null || library.building(titleId)) return null;
        Primary primary = new Primary();
        boolean hasKeys = PeanutsPrefs.hasKeys(activity);
        boolean hasFonts = PeanutsPrefs.hasFonts(activity);
        // Keys come before firmware. With neither present, the first step is keys, and its line
        // names the two steps after it.
        if (!hasKeys) {
            primary.label = "Add keys";
            primary.line = !hasFonts ? "Then the firmware, then Build"
                    : "Needed once, before the first build";
            primary.run = () -> LibrarySettings.pickKeys(activity);
            return primary;
        }
        if (!hasFonts) {
            primary.label = "Choose firmware";
            primary.line = "Needed once, before the first build";
            primary.run = () -> LibrarySettings.pickFirmwareSource(activity);
            return primary;
        }
        BuildQueue.Item queued = Library.queued(titleId);
        // The word becomes Add to queue when this game is already queued or when the pipeline is
        // queueing other builds.
        boolean joins = queued != null || BuildPipeline.queueing();
        primary.label = joins ? "Add to queue" : "Build";
        primary.run = this::startBuild;
        /* What is in the way of building keeps the button but disables it. */
        String blocked = blocked();
        if (blocked != null) {
            primary.enabled = false;
            primary.line = blocked;
            return primary;
        }
        // A queued game's line tells where it stands and that the files chosen now go into its
        // build.
        if (queued != null) {
            BuildQueue queue = BuildPipeline.queueNow();
            String where = queue == null ? "" : BuildPipeline.queueNow().placeText(queued);
            primary.line = "Keeps its place" + (where.isEmpty() ? "" : ", " + where)
                    + ", with the files chosen here";
            return primary;
        }
        // The line is chosen in this order: the queue position, then a notice that the .nup is
        // imported again when it no longer matches the choice, then direct reading, else the time
        // estimate.
        primary.line = joins ? queueLine()
                : differs(activity, title) ? "Imports the game files again first"
                : isDirectBuild() ? "Reads your NSP/XCI files directly, no .nup copy"
                : estimate().words();
        return primary;
    }

    /** What is in the way of building this game, or null when nothing is. */
    private String blocked() {
        // The first match wins: no base, an update still being read, missing direct originals, a
        // base or update file gone, no game folder, then an untested version.
        if (title.base == null) return "No base game found";
        if (probing != null) return "Reading the update you picked";
        if (!directMissing().isEmpty()) return "Put the missing NSP/XCI file back first";
        if (fileGone()) return "Pick the file again first";
        if (title.home == null) return "Add a game folder first in Settings \u203a Library";
        if (chosenVersionState() == LibraryScanner.VersionState.UNSUPPORTED) return "Untested game version";
        return null;
    }

    /** Whether the base, the chosen update or a direct-loaded original is no longer where it was found. */
    private boolean fileGone() {
        // A base file that is gone, or a chosen update file that is gone, counts here just as
        // missing direct originals do.
        if (title.base != null && !title.base.file.exists()) return true;
        if (chosenUpdate != null && !chosenUpdate.file.exists()) return true;
        return !directMissing().isEmpty();
    }

    /** The original files a direct-loaded title needs that are not where the scan found
        them. Empty on any other title. */
    private List<File> directMissing() {
        // Returns empty when the base file itself is gone. fileGone() reports that case through
        // its own first check instead.
        LibraryScanner.Source base = title == null ? null : title.base;
        if (base == null || !base.isDirect() || !base.file.exists()) {
            return Collections.emptyList();
        }
        return NspDirect.missingFiles(base.file);
    }

    /** The manifest read for this title's direct-loaded folder, or null on any read
        error. */
    private NspDirect.Manifest directManifest() {
        // A failed read becomes null. buildFiles then returns nothing, directChoiceOk answers
        // false, directBaseName uses the scanned file, and space() skips the manifest size.
        try {
            return NspDirect.read(title.base.file);
        } catch (IOException e) {
            return null;
        }
    }

    /** The files this build reads: base, update and DLC. */
    private List<File> buildFiles(State state) {
        // The LinkedHashSet keeps the first order in which files are met and drops a file named
        // twice, for example a DLC that is also the manifest's update.
        LinkedHashSet<File> files = new LinkedHashSet<>();
        // A direct base takes its files from the manifest: its base, then the chosen update or
        // else the manifest's own update, then the chosen DLC or else every manifest DLC that
        // exists.
        if (title.base != null && title.base.isDirect()) {
            NspDirect.Manifest m = directManifest();
            // An unreadable manifest gives an empty list. NspDirect.canDirect and the contains()
            // checks then see nothing to read.
            if (m == null) return new ArrayList<>();
            files.add(m.base);
            if (state.update != null) files.add(state.update);
            else if (m.update != null && m.update.isFile()) files.add(m.update);
            if (!state.dlcs.isEmpty()) {
                for (File dlc : state.dlcs) if (dlc.isFile()) files.add(dlc);
            } else {
                for (NspDirect.Aoc a : m.aoc.values()) {
                    if (a.file.isFile()) files.add(a.file);
                }
            }
        } else if (state.base != null) {
            // A non-direct build reads exactly the base, the update still to import and the DLC
            // collected by stateOf().
            files.add(state.base);
            if (state.update != null) files.add(state.update);
            files.addAll(state.dlcs);
        }
        return new ArrayList<>(files);
    }

    /** Whether the files this build reads hold nothing the choice leaves out. */
    private boolean directChoiceOk() {
        State state = state();
        // Taking everything cannot conflict with any file that would be read.
        if (state.take.all()) return true;
        List<File> files = buildFiles(state);
        // -1 follows the newest, so any version passes. Example: take.update 196608 rejects a
        // to-import update of version 262144 found among the files.
        long update = state.take.update == -1 ? Long.MAX_VALUE : state.take.update;
        for (LibraryScanner.Source u : title.updates) {
            if (u.needsImport() && files.contains(u.file) && u.version > update) return false;
        }
        for (LibraryScanner.Source d : title.dlcs) {
            // A DLC to import that is in the file set but left out by the choice makes a direct
            // build impossible.
            if (d.needsImport() && files.contains(d.file) && !state.take.dlc(d.titleId)) return false;
        }
        // For a direct base, choosing no update (0) while the manifest's update is read, or
        // leaving out a DLC the manifest lists, also fails.
        if (title.base != null && title.base.isDirect()) {
            NspDirect.Manifest m = directManifest();
            if (m == null) return false;
            if (state.update == null && state.take.update == 0 && m.update != null && files.contains(m.update)) return false;
            for (NspDirect.Aoc a : m.aoc.values()) {
                if (files.contains(a.file) && !state.take.dlc(a.titleId)) return false;
            }
        }
        return true;
    }

    /** Whether this build reads the NSP/XCI files directly; memoised per file set. */
    private boolean isDirectBuild() {
        // A direct build needs the setting on, a base still to import, and a choice that matches
        // what would be read.
        if (title == null || !PeanutsPrefs.directNsp(activity)) return false;
        if (title.base == null || !title.base.needsImport() || !directChoiceOk()) return false;
        List<File> files = buildFiles(state());
        // List.equals compares elements in order, so canDirect runs again only when the file set
        // changes between calls.
        if (!files.equals(directFor)) {
            directFor = files;
            directCan = NspDirect.canDirect(files);
        }
        return directCan;
    }

    /**
     * The file list last passed to NspDirect.canDirect, and its answer in directCan.
     */
    private List<File> directFor;
    private boolean directCan;

    /** The base game's display name for a direct build: the manifest's base file. */
    private String directBaseName(LibraryScanner.Source base) {
        // Falls back to the scanned file's name when the manifest cannot be read or names no base.
        NspDirect.Manifest m = directManifest();
        return (m != null && m.base != null ? m.base : base.file).getName();
    }

    /** Where this game would build in the queue, and after whom. */
    private String queueLine() {
        // Counts the running build and every waiting one. Example: none gives "Builds 1st"; two
        // give "Builds 3rd, after A and B"; four give "Builds 5th, after 4 other games".
        List<String> ahead = new ArrayList<>();
        BuildQueue queue = BuildPipeline.queueNow();
        if (queue != null) {
            BuildQueue.Item current = queue.running();
            if (current != null) ahead.add(current.name());
            for (BuildQueue.Item item : queue.waiting()) ahead.add(item.name());
        }
        // The new build would go after everything already in the queue, so its place is one more
        // than the count ahead.
        String place = ordinal(ahead.size() + 1);
        if (ahead.isEmpty()) return "Builds " + place;
        if (ahead.size() <= 2) return "Builds " + place + ", after " + String.join(" and ", ahead);
        return "Builds " + place + ", after " + ahead.size() + " other games";
    }

    private static String ordinal(int n) {
        // The 11 to 13 range is tested first. Examples: 1 gives "1st", 12 gives "12th", 22 gives
        // "22nd", 113 gives "113th".
        int mod100 = n % 100, mod10 = n % 10;
        String suffix;
        if (mod100 >= 11 && mod100 <= 13) suffix = "th";
        else if (mod10 == 1) suffix = "st";
        else if (mod10 == 2) suffix = "nd";
        else if (mod10 == 3) suffix = "rd";
        else suffix = "th";
        return n + suffix;
    }

    /** What a build waiting in the queue says of itself. */
    private static String queuedWords(BuildQueue.Item item) {
        BuildQueue queue = BuildPipeline.queueNow();
        // An empty place text drops the suffix, leaving just "Queued".
        String place = queue == null ? "" : queue.placeText(item);
        if (place.isEmpty()) return "Queued";
        return "Queued, " + place;
    }

    /** The last build of this game if it stopped and was not a mods build, else null. */
    private BuildHistory.Record lastStop() {
        // A missing history reads as no stop.
        BuildHistory history = BuildPipeline.history(activity);
        BuildHistory.Record last = history == null ? null : history.last(titleId);
        // Mods builds are left out, so a failed mods run shows no stop card on the game page.
        return last != null && last.stopped() && !last.mods ? last : null;
    }

    private BuildTime.Estimate estimate() {
        // Only an import has bytes to weigh; a built game passes 0. The set folds a file named
        // twice, and a null update is skipped by the f != null check.
        State s = state();
        long bytes = 0;
        if (s.needsImport) {
            Set<File> files = new HashSet<>(s.dlcs);
            files.add(s.base);
            files.add(s.update);
            for (File f : files) if (f != null) bytes += f.length();
        }
        return BuildSteps.estimate(activity, titleId, bytes, s.installCompanion);
    }

    void area(LinearLayout box, Runnable again) {
        // The sheet becomes current before drawing, so the observer and the background threads can
        // tell whether they still belong to the open page.
        current = this;
        this.box = box;
        this.again = again;
        render();
        watch();
        // toTop is set by a build that started or was queued, and it is used up by this one
        // render.
        if (toTop) {
            toTop = false;
            // Posted so the scroll runs after layout. It walks the parents and scrolls only the
            // nearest ScrollView.
            box.post(() -> {
                for (ViewParent p = box.getParent(); p != null; p = p.getParent()) {
                    if (p instanceof ScrollView) {
                        ((ScrollView) p).smoothScrollTo(0, 0);
                        return;
                    }
                }
            });
        }
    }

    /** Redraw after something changed outside the sheet. */
    private void refresh() {
        // Does nothing after the page is closed or detached, so late callbacks cannot redraw a
        // page that is gone.
        if (again != null && box != null && box.isAttachedToWindow()) again.run();
    }

    /** What the page shows for this game, in words: a change here redraws the page. */
    private String stateNow() {
        // The queue place text and the stop's end value are part of the string, so moving in the
        // queue or a newer stop also counts as a change.
        Library lib = Library.now();
        if (lib != null && lib.building(titleId)) return "building";
        BuildQueue.Item q = Library.queued(titleId);
        if (q != null) return "queued " + queuedWords(q);
        BuildHistory.Record stop = lastStop();
        if (stop != null) return "stopped " + stop.ended;
        if (title == null) return "";
        return String.valueOf(title.status);
    }

    /** Redraw on the build's changes while this page is open; only a change in what
        the page shows redraws it, otherwise the live card updates in place. */
    private Runnable observer;
    private String shownState;

    private void watch() {
        // Removes the previous observer first, so repeated area() calls on one sheet leave a
        // single registration.
        if (observer != null) BuildPipeline.unobserve(observer);
        // The string the observer compares against is fixed at registration time.
        shownState = stateNow();
        observer = new Runnable() {
            @Override
            public void run() {
                // The observer removes itself once another sheet is current or this page is
                // detached.
                if (current != GameSheet.this || box == null
                        || !box.isAttachedToWindow()) {
                    BuildPipeline.unobserve(this);
                    return;
                }
                // It unregisters before asking for a redraw; a redraw through area() registers a
                // fresh observer with the new shownState.
                if (!stateNow().equals(shownState)) {
                    BuildPipeline.unobserve(this);
                    refresh();
                    return;
                }
                // Same summary as shown: only the progress views change, with no rebuild of the
                // rows.
                updateLive();
            }
        };
        BuildPipeline.observe(observer);
    }

    /** Everything in the sheet in rows. */
    private void render() {
        // The old views, explanations and live fields are dropped first, so updateLive and explain
        // cannot reach views that are no longer shown.
        box.removeAllViews();
        explains.clear();
        liveOf = null; liveLeft = null; livePct = null; liveStep = null; liveBar = null;
        liveGoOn = null;
        try {
            rows();
        } finally {
            // Runs even when building the rows throws, so the views already added still get
            // haptics.
            Haptics.watch(box);
        }
    }

    private void rows() {
        // An unscanned or profile-less game gets one explanation card and nothing else.
        if (title == null) {
            PUi.add(box, info("These game files are not in your game folders, so the app cannot list them here. Add the folder they are in under Settings \u203a Library \u203a Folders to build the game again from this page."),
                    4);
            return;
        }
        if (unknown()) {
            PUi.add(box, info(Upstream.profileMissing(title.titleId, title.name)),
                    4);
            return;
        }
        final Library lib = Library.now();
        final boolean build = lib != null && lib.building(titleId);
        // A running build takes precedence, so the queue lookup is skipped while building.
        final BuildQueue.Item queued = build ? null : Library.queued(titleId);
        final boolean ready = title.status == LibraryScanner.Status.READY;
        final boolean nup = title.base != null && title.base.isNup();

        // At most one status card is shown: the live build, else the queue card, else the last
        // stop.
        if (build) live();
        else if (queued != null) queuedCard(queued);
        else {
            BuildHistory.Record stop = lastStop();
            if (stop != null) stopCard(stop);
        }
        final boolean noKeys = !PeanutsPrefs.hasKeys(activity);
        final boolean noFonts = !PeanutsPrefs.hasFonts(activity);
        // The setup card stays hidden while a build runs, even if keys or firmware went missing.
        if (!build && (noKeys || noFonts)) setup(noKeys, noFonts);
        if (title.base == null)
            PUi.add(box, info("No base game found. Only an update or DLC is in the folder."), gap());
        // The found card and the Rebuild card are shown only for built, idle games.
        if (ready && !build) {
            UpdateFound.Found found = found();
            if (found != null) foundCard(found);
            rebuild();
        }
        // Only a .nup base passes PackNote.without(packDir), the shader gap that the DLC card
        // shows.
        files(nup ? PackNote.without(title.packDir) : null, build);
        whereAndHow(build);
        quiet(build, nup);
    }

    /** The space between two card blocks. */
    private int gap() {
        // The first block gets a 4 dp gap, every later one 12 dp.
        return box.getChildCount() == 0 ? 4 : 12;
    }

    private View info(CharSequence text) {
        LinearLayout wrap = PUi.inner(activity, R.color.bn_card);
        wrap.setPadding(PUi.dp(activity, 14), PUi.dp(activity, 12),
                PUi.dp(activity, 14), PUi.dp(activity, 12));
        wrap.addView(PUi.body(activity, text));
        return wrap;
    }

    /** A padded card block. */
    private LinearLayout card() {
        LinearLayout card = PUi.card(activity);
        int p = PUi.dp(activity, 14);
        card.setPadding(p, p, p, p);
        return card;
    }

    private void section(String title) {
        // A section heading gets 18 dp above it unless it is the first child.
        PUi.add(box, PUi.section(activity, title), box.getChildCount() == 0 ? 4 : 18);
    }

    /** The build running for this game: step, percentage, progress, time left and Stop.
        These views are written by {@link #updateLive()} while the page is watched. */
    private void live() {
        // The live fields are assigned while the views are built, so updateLive() can write into
        // them in later calls.
        LinearLayout card = card();
        LinearLayout top = PUi.row(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(liveStep = PUi.text(activity, "Starting", 16,
                R.color.bn_text, 700), PUi.weight());
        top.addView(livePct = PUi.text(activity, "", 16, R.color.bn_accent, 700),
                PUi.wrap());
        card.addView(top);
        liveBar = Strip.card(activity);
        liveBar.setMax(100);
        PUi.add(card, liveBar, 10);
        LinearLayout ofAndLeft = PUi.row(activity);
        ofAndLeft.addView(liveOf = PUi.small(activity, ""), PUi.weight());
        ofAndLeft.addView(liveLeft = PUi.small(activity, ""), PUi.wrap());
        PUi.add(card, ofAndLeft, 6);
        PUi.add(card, PUi.small(activity,
                "It goes on with the screens off and when you leave the app."), 6);
        // Stop asks first; the actual cancel is in stopAsk().
        Button stop = PUi.button(activity, "Stop", PUi.Kind.TONAL, v -> stopAsk());
        Button open = PUi.button(activity, "Open Builds", PUi.Kind.QUIET,
                Haptics.on(Haptics.Word.CLICK, v -> BuildsPage.open(activity, titleId)));
        LinearLayout actions = PUi.row(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(stop, PUi.wrap());
        LinearLayout.LayoutParams openLp = PUi.wrap();
        openLp.setMarginStart(PUi.dp(activity, 12));
        actions.addView(open, openLp);
        PUi.add(card, actions, 12);
        /* Hidden until the build pauses for heat and offers to go on. */
        Button goOn = PUi.button(activity, "Go on anyway", PUi.Kind.TONAL,
                v -> {
                    // Hides itself at once after asking to go on; the next updateLive() shows it
                    // again if the pipeline still offers it.
                    Haptics.play(v, Haptics.Word.HEAVY);
                    BuildPipeline.goOnAnyway(activity);
                    v.setVisibility(View.GONE);
                });
        goOn.setVisibility(View.GONE);
        liveGoOn = goOn;
        PUi.add(card, goOn, 10, PUi.wrap());
        PUi.add(box, card, gap());
        explain(card, this::explainLive);
        // Fills the views at once instead of waiting for the next pipeline event.
        updateLive();
    }

    /** Writes the live build's current state into the views {@link #live()} made. */
    private void updateLive() {
        // Does nothing after a render without a live card, when no build runs, or when the running
        // build is a mods run or another game.
        if (liveStep == null) return;
        BuildSteps.Now now = BuildSteps.now(activity);
        if (now == null || now.mods || !titleId.equalsIgnoreCase(now.titleId)) return;
        // A heat pause replaces the step name and shows the Go on button.
        final String held = BuildPipeline.goOnOffered(titleId) ? "Paused: the phone is too hot"
                : null;
        liveStep.setText(held != null ? held : now.stage >= 0 ? BuildSteps.NAMES[now.stage] : "Starting");
        livePct.setText(now.percent + " %");
        // The percentage is clamped to 0..100 before it reaches the bar.
        Motion.progress(liveBar, Math.max(0, Math.min(100, now.percent)), false);
        int done = 0, of = 0;
        // Counts the steps this run includes and where the current stage falls among them.
        // Example: steps 0, 2, 3 and 5 run and the stage is 3, so of is 4, done is 3, and the text
        // reads "Step 3 of 4".
        for (int s = 0; s < 6; s++) {
            if (!BuildSteps.runs(now, s)) continue;
            of++;
            if (s <= now.stage) done = of;
        }
        // Math.max(1, done) shows Step 1 when no counted step has been reached yet. A stage below
        // 0 shows no step text.
        liveOf.setText(now.stage < 0 ? "" : "Step " + Math.max(1, done) + " of " + of);
        liveLeft.setText(BuildTime.leftWords(now.left));
        if (liveGoOn != null) liveGoOn.setVisibility(held != null ? View.VISIBLE : View.GONE);
    }

    /** Stop the live build after asking. */
    private void stopAsk() {
        // Cancelling happens only after the danger confirmation.
        PUi.confirmDanger(activity, "Stop the build?",
                "The build of " + name + " stops. What it made so far is kept, and "
                        + "the next build goes on from there.",
                "Stop", () -> {
                    Haptics.play(activity.getWindow().getDecorView(), Haptics.Word.CLICK);
                    BuildPipeline.cancel(activity);
                });
    }

    /** This game waits in the queue: where, behind whom, and Remove. */
    private void queuedCard(BuildQueue.Item item) {
        LinearLayout card = card();
        card.addView(PUi.text(activity, queuedWords(item), 16, R.color.bn_text, 700));
        // Null when nothing runs and this game is first among the waiting ones.
        String behind = before(item);
        PUi.add(card, PUi.small(activity, (behind == null ? "It builds when the games before it "
                + "are done." : "It builds after " + behind + ".") + " The files chosen here go "
                + "into its build."), 4);
        // An extra line tells why the queue waits, when the pipeline reports a reason.
        String waiting = BuildPipeline.waitReason();
        if (waiting != null) {
            PUi.add(card, PUi.small(activity, BuildQueue.waitText(waiting)), 4);
        }
        LinearLayout actions = PUi.row(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(PUi.button(activity, "Remove from queue", PUi.Kind.TONAL,
                Haptics.on(Haptics.Word.TICK, v -> PUi.confirmDanger(activity,
                        "Remove from the queue?",
                        name + " leaves the build queue and is not built. Its files do "
                                + "not change, and Build adds it again.",
                        "Remove", () -> {
                            // remove() answers false when the build already left the queue, and
                            // the toast then says it is being built.
                            if (!BuildPipeline.remove(activity, item.id)) {
                                /* It started building before the removal. */
                                Toast.makeText(activity, name + " is being built now.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }))), PUi.wrap());
        LinearLayout.LayoutParams open = PUi.wrap();
        open.setMarginStart(PUi.dp(activity, 12));
        actions.addView(PUi.button(activity, "Open Builds", PUi.Kind.QUIET,
                Haptics.on(Haptics.Word.CLICK, v -> BuildsPage.open(activity, titleId))), open);
        PUi.add(card, actions, 12);
        PUi.add(box, card, gap());
        explain(card, () -> show(start("queue", "hourglass", queuedWords(item),
                (behind == null ? "It builds when the games before it are done."
                        : "It builds after " + behind + ".") + " Remove from queue takes it out; "
                        + "its files do not change.", null),
                keys(new String[]{"A", "Remove from queue"}, new String[]{"B", "Back"})));
    }

    /** The game this one waits behind: the running build, then the waiting ones in
        their order. */
    private static String before(BuildQueue.Item item) {
        // Walks the waiting list in order and keeps the last name before this item. Example:
        // running A, waiting B, C, this: the answer is C. When this is first, the answer is A, or
        // null if nothing runs.
        BuildQueue queue = BuildPipeline.queueNow();
        if (queue == null) return null;
        BuildQueue.Item running = queue.running();
        String behind = running == null ? null : running.name();
        for (BuildQueue.Item w : queue.waiting()) {
            if (w.id == item.id) break;
            behind = w.name();
        }
        return behind;
    }

    /** The last build stopped: say why and offer the ways out. */
    private void stopCard(BuildHistory.Record record) {
        LinearLayout card = card();
        // A companion-only failure reads first, then a cancel, then any other stop.
        card.addView(PUi.text(activity, record.companionOnly()
                ? "The companion did not install"
                : record.cancelled() ? "The last build was stopped"
                : "The last build stopped", 16, R.color.bn_text, 700));
        PUi.add(card, PUi.body(activity, BuildSteps.cause(record.code, record.message)), 6);
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        // BuildsPage fills the vertical actions column with the ways out for this record.
        BuildsPage.stopActions(activity, actions, record, title, true);
        PUi.add(card, actions, 10);
        PUi.add(box, card, gap());
        explain(card, () -> show(start("stop", "warning", BuildSteps.shortCause(record.code),
                BuildSteps.cause(record.code, record.message), null),
                keys(new String[]{"A", "Choose"}, new String[]{"B", "Back"})));
    }

    /** Keys and firmware are missing: a card with the buttons that add them. */
    private void setup(boolean keys, boolean fonts) {
        String text;
        // The heading names only what is missing.
        if (keys && fonts) text = "Keys and firmware are needed before building.";
        else if (keys) text = "Keys are needed before building.";
        else text = "Firmware is needed before building.";
        LinearLayout wrap = PUi.inner(activity, R.color.bn_warn_tint);
        wrap.setPadding(PUi.dp(activity, 14), PUi.dp(activity, 12),
                PUi.dp(activity, 14), PUi.dp(activity, 12));
        wrap.addView(PUi.text(activity, text, 15, R.color.bn_text, 700));
        PUi.add(wrap, PUi.small(activity, "They stay on this device. Nothing is uploaded."), 4);
        LinearLayout row = PUi.row(activity);
        if (keys) {
            Button add = PUi.button(activity, "Add keys\u2026", PUi.Kind.SOFT,
                    Haptics.on(Haptics.Word.TICK, v -> LibrarySettings.pickKeys(activity)));
            row.addView(add, PUi.wrap());
        }
        if (fonts) {
            LinearLayout.LayoutParams params = PUi.wrap();
            if (keys) params.setMarginStart(PUi.dp(activity, 10));
            Button firmwareButton = PUi.button(activity, "Choose firmware\u2026", PUi.Kind.SOFT,
                    Haptics.on(Haptics.Word.TICK, v -> LibrarySettings.pickFirmwareSource(activity)));
            row.addView(firmwareButton, params);
        }
        PUi.add(wrap, row, 10);
        PUi.add(box, wrap, gap());
        // The A key offers keys when they are missing, else firmware, matching the first button in
        // the row.
        explain(wrap, () -> show(start("setup", "key", text,
                "Keys and firmware are added once for every game. A missing font can crash "
                        + "some games at boot.",
                null), keys(new String[]{"A", keys ? "Add keys" : "Choose firmware"},
                new String[]{"B", "Back"})));
    }

    /** A newer update or DLC found for a built game, or null. */
    private UpdateFound.Found found() {
        return found(activity, title);
    }

    /** The same finding for any title, from its records alone. */
    static UpdateFound.Found found(Activity context, LibraryScanner.Title title) {
        // Only a game built on a .nup can have a newer part found; any other base gives null.
        if (title == null || title.base == null || !title.base.isNup()) return null;
        FileChoice take = choice(context, title);
        List<UpdateFound.Part> parts = new ArrayList<>();
        for (LibraryScanner.Source u : title.updates) {
            // A part still to import that the choice leaves out is skipped. Parts already in the
            // .nup are always passed on.
            if (u.needsImport() && !take.update(u.version)) continue;
            // Kind 1 marks an update and 2 a DLC; the last flag is true when the part is already
            // in the .nup.
            parts.add(new UpdateFound.Part(
                    1, u.titleId, u.version, !u.needsImport()));
        }
        for (LibraryScanner.Source d : title.dlcs) {
            if (d.needsImport() && !take.dlc(d.titleId)) continue;
            parts.add(new UpdateFound.Part(
                    2, d.titleId, d.version, !d.needsImport()));
        }
        // UpdateFound.of weighs the parts against the builds the profile knows.
        return UpdateFound.of(parts, title.profileBuilds.keySet());
    }

    /** The found update's name from the profile, else its number. */
    private String updateName(UpdateFound.Found found) {
        // Falls back to the raw version number when the profile has no name for it.
        String recorded = title == null ? null : title.profileBuilds.get(found.update);
        if (recorded != null && !recorded.isEmpty()) return recorded;
        return String.valueOf(found.update);
    }

    /** A newer part found for a built game: the finding, Build with it and Not now. */
    private void foundCard(UpdateFound.Found found) {
        LinearLayout card = card();
        String what = UpdateFound.what(found, updateName(found));
        card.addView(PUi.text(activity, what, 16, R.color.bn_text, 700));
        PUi.add(card, PUi.small(activity, UpdateFound.ask(found, name)), 4);
        /* Not now hides the offer for this one finding only. */
        boolean dismissed = found.key().equals(PeanutsPrefs.foundSeen(activity, titleId));
        LinearLayout actions = PUi.row(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // With a numbered update the button names it, otherwise it reads Build with it.
        actions.addView(PUi.button(activity, found.update > 0
                        ? "Build with update " + updateName(found) : "Build with it",
                PUi.Kind.TONAL,
                Haptics.on(Haptics.Word.TICK, v -> importAgain(
                        activity, Library.now(), title, companion, this::refresh, found, false))),
                PUi.wrap());
        if (!dismissed) {
            LinearLayout.LayoutParams dismiss = PUi.wrap();
            dismiss.setMarginStart(PUi.dp(activity, 12));
            actions.addView(PUi.button(activity, "Not now", PUi.Kind.QUIET,
                    Haptics.on(Haptics.Word.TICK, v -> {
                        // Stores this finding's key and redraws, which hides Not now.
                        PeanutsPrefs.foundSeen(activity, titleId, found.key());
                        refresh();
                    })), dismiss);
        }
        PUi.add(card, actions, 12);
        PUi.add(box, card, gap());
        explain(card, () -> show(start("found", "update", what,
                        UpdateFound.ask(found, name), null),
                keys(new String[]{"A", "Build with it"}, new String[]{"Y", "Play"}, new String[]{"B", "Back"})));
    }

    /** The rebuild card of a built game, with what the pack was built with, read in
        the background. */
    private void rebuild() {
        LinearLayout card = card();
        card.addView(PUi.text(activity, "Rebuild", 16, R.color.bn_text, 700));
        TextView built = PUi.small(activity, "");
        built.setVisibility(View.GONE);
        PUi.add(card, built, 4);
        // A direct base gets its own wording, and a warning when the chosen update or DLC needs a
        // .nup.
        boolean direct = title.base != null && title.base.isDirect();
        PUi.add(card, PUi.small(activity,
                "Makes again what no longer fits this app version, and updates the dual-screen "
                        + "companion. "
                        + (direct
                        ? "It reads your original NSP/XCI files directly, no .nup copy, and is "
                          + "quick when little changed."
                          + (directChoiceOk() ? ""
                              : " The update or DLC chosen here needs a .nup: Rebuild makes one "
                                  + "from your files first and removes the direct folder.")
                        : "It keeps the game's .nup and is quick when little changed.")), 4);
        Button rebuild = PUi.button(activity,
                BuildPipeline.queueing() ? "Add to queue" : "Rebuild", PUi.Kind.TONAL,
                Haptics.on(Haptics.Word.TICK, v -> startBuild()));
        // Disabled while blocked() names a reason, or while keys or firmware are missing.
        rebuild.setEnabled(blocked() == null && PeanutsPrefs.hasKeys(activity) && PeanutsPrefs.hasFonts(activity));
        PUi.add(card, rebuild, 12, PUi.wrap());
        PUi.add(box, card, gap());
        explain(card, () -> show(start("rebuild", "build", "Rebuild", "Makes again what no longer fits "
                        + "this app version, and updates the dual-screen companion. Play keeps working with "
                        + "the build it has until the new one is done.", null),
                keys(new String[]{"A", "Rebuild"}, new String[]{"Y", "Play"}, new String[]{"B", "Back"})));
        // Without a pack folder there is nothing to read, so the built-with line stays hidden.
        if (title.packDir == null) return;
        File pack = title.packDir;
        // Local copies are captured so the thread does not read the sheet's fields later.
        String titleId = this.titleId;
        new Thread(() -> {
            BuiltWith.Result result =
                    BuiltWith.of(pack, titleId, "67daf7a35f16", "f36b2a1bcf19");
            activity.runOnUiThread(() -> {
                // The page may have been redrawn meanwhile; a detached line is not written.
                if (!built.isAttachedToWindow()) return;
                String known = BuiltWith.label(result);
                String warning = BuiltWith.warning(result);
                String reaches = BuiltWith.note(result);
                // A warning wins and is shown in the danger color; otherwise the label is shown
                // with the note when there is one.
                if (warning != null) {
                    built.setText(warning);
                    built.setTextColor(PUi.col(activity, R.color.bn_danger));
                } else if (known != null) {
                    built.setText(reaches != null
                            ? known + ". " + reaches : known + ".");
                }
                // Shown only when something was written.
                built.setVisibility(built.getText().length() == 0
                        ? View.GONE : View.VISIBLE);
            });
        }, "peanuts-built-with").start();
    }

    /** The game's files: base, update and DLC, one card each. {@code shaderGap} is
        {without, total} shaders when the pack was built without some DLC's shaders. */
    private void files(long[] shaderGap, boolean building) {
        section("Game files");
        /* Wide screens show the parts side by side, one card per part. */
        boolean landscape = GamePage.wide(activity);
        LinearLayout fileRow = landscape ? PUi.row(activity) : null;
        if (fileRow != null) {
            fileRow.setBaselineAligned(false);
            PUi.add(box, fileRow, 6);
        }
        LinearLayout extras = landscape ? null : PUi.add(box, PUi.listCard(activity), 6);
        LibraryScanner.VersionState vs = chosenVersionState();
        // 0 means no state color, which fileCard reads as the default secondary color.
        int stateColor = vs == LibraryScanner.VersionState.RECOMMENDED ? R.color.bn_leaf
                : vs == LibraryScanner.VersionState.SUPPORTED_OTHER ? R.color.bn_text_2
                : vs == LibraryScanner.VersionState.UNSUPPORTED ? R.color.bn_danger : 0;
        String stateWords =
                vs == LibraryScanner.VersionState.RECOMMENDED ? "Recommended"
                : vs == LibraryScanner.VersionState.SUPPORTED_OTHER ? "Supported, slower first build"
                : vs == LibraryScanner.VersionState.UNSUPPORTED ? "Untested" : null;
        /* The version badge goes on the part whose version decides: the update when one
           is chosen, else the base. */
        Object[] baseBadge = chosenUpdate == null && stateWords != null && probing == null
                ? new Object[]{stateWords, stateColor} : null;
        Object[] updateBadge = chosenUpdate != null && stateWords != null && probing == null
                ? new Object[]{stateWords, stateColor} : null;

        LibraryScanner.Source base = title.base;
        List<File> missing = directMissing();
        // Missing direct originals mark the base as gone even when the base file exists.
        boolean gone = base != null && (!base.file.exists() || !missing.isEmpty());
        boolean direct = isDirectBuild();
        String baseShows = base == null ? null
                : base.isDirect() ? directBaseName(base) : base.file.getName();
        // Describes the kind of base; for a file still to import it is the version text.
        String baseKind = base == null ? "None found"
                : base.isDirect() ? "Direct NSP/XCI"
                : base.isDump() ? "Dump folder"
                : base.isNup() ? ".nup" : versionText(base.version);
        // For a file still to import the line says whether it is read directly or imported first,
        // naming a compressed kind when Compressed.kind gives one.
        String baseSays = base == null ? "" :
                base.isDirect() ? "Reads your original NSP/XCI files" :
                base.isDump() ? "Used as it is" :
                base.isNup() ? "Made from your game files before" :
                direct ? "NSP or XCI, read directly"
                        : (Compressed.kind(base.file).isEmpty()
                        ? "NSP or XCI" : Compressed.kind(base.file)) + ", imported first";
        if (gone) baseSays = missing.isEmpty() ? "No longer where it was found"
                : NspDirect.missingSummary(missing) + " missing";
        // Only a dump or .nup base with a version above 0 shows it in the title.
        String baseTitle = base != null && (base.isDump() || base.isNup())
                && base.version > 0 ? "Base " + versionText(base.version) : "Base";
        // Narrow rows put the fuller sentence in the big line; wide cards put the kind there and
        // the sentence below.
        String baseBig = !landscape ? (base == null ? "None found" : baseSays) : baseKind;
        String baseLine = !landscape ? null : baseSays;
        View basePart = fileCard(landscape, "game", baseTitle, baseBig,
                baseLine, gone ? R.color.bn_danger : 0, baseShows, baseBadge,
                null);
        place(fileRow, extras, basePart, 0);
        explain(basePart, () -> show(start("base", "game", "Base",
                        base == null ? "No base game found. Only an update or DLC is in the folder."
                        : gone ? (missing.isEmpty()
                                ? base.file.getName() + " is no longer where the app found it. "
                                        + "Rescan, or pick the game folder again in Settings "
                                        + "\u203a Library."
                                : NspDirect.missingSummary(missing) + " is no longer where the "
                                        + "app found it. Put the missing original NSP/XCI file "
                                        + "back before playing or rebuilding.")
                                : base.isDirect()
                                ? "Direct NSP/XCI: the game reads your original NSP/XCI files, "
                                        + "with no .nup copy. Keep them where they are."
                                : base.isDump() ? "A dump folder: the build uses it as it is."
                                : base.isNup()
                                ? "A .nup made from your game files: Build and Rebuild use it "
                                        + "as it is. Import again makes it anew."
                                : direct ? "An NSP or XCI: the build reads it directly, with no "
                                        + ".nup copy (Settings \u203a Library \u203a Load NSP / XCI "
                                        + "directly). Keep the original files where they are."
                                : "An NSP or XCI: the build imports it into one .nup file first.",
                        baseShows),
                keys(new String[]{"B", "Back"})));

        /* The update's state: missing first, then being read, then how it stands
           against the game's .nup. */
        LibraryScanner.Source chosenPart = chosenUpdate;
        // Marks only the chosen update's file; other found updates are not checked here.
        boolean updateGone = chosenPart != null && !chosenPart.file.exists();
        // The first entry of title.updates stands for the newest when the line says The newest
        // found.
        LibraryScanner.Source bestUpdate = title.updates.isEmpty() ? null
                : title.updates.get(0);
        // While a picked file is read, the card says Reading instead of any version.
        String updateBig = probing != null ? "Reading\u2026"
                : chosenPart == null
                ? (title.updates.isEmpty() ? "None found" : "None")
                : versionWords(chosenPart.version);
        // Updates exist but none is chosen: the player left them out.
        boolean leftOut = chosenPart == null && !title.updates.isEmpty();
        boolean offPack = updateDiffers(activity, title);
        // Order of the update line: being read, file gone, .nup out of step with the choice, left
        // out, nothing, then newest or picked.
        String updateLine = probing != null ? probing.getName()
                : updateGone ? "No longer where it was found"
                : offPack ? (title.status == LibraryScanner.Status.READY
                        ? "Import again " + (leftOut ? "takes it out" : "puts it in")
                        : "Build imports again to " + (leftOut ? "take it out" : "put it in"))
                : leftOut ? "Left out by you"
                : chosenPart == null ? ""
                : bestUpdate != null && chosenPart.version == bestUpdate.version
                        ? "The newest found" : "Picked by you";
        // A null listener while building makes fileCard draw no action and leaves the card
        // unclickable.
        View.OnClickListener chooseUpdate = building ? null : v -> {
            Haptics.play(v, Haptics.Word.TICK);
            chooseUpdate();
        };
        // Narrow rows put the version in the title and the line in the big text, folding a
        // left-out note into one sentence.
        String updateWord = !landscape && chosenPart != null && probing == null
                ? "Update " + updateBig : "Update";
        String updateBigFix = !landscape
                ? (probing != null ? "Reading " + updateLine
                : chosenPart != null ? updateLine
                : !leftOut ? updateBig : updateBig + ". " + updateLine)
                : updateBig;
        String updateRest = landscape ? updateLine : null;
        int updateColor = updateGone && probing == null ? R.color.bn_danger : 0;
        View updatePart = fileCard(landscape, "update", updateWord, updateBigFix,
                updateRest, updateColor, null, updateBadge,
                chooseUpdate == null ? null
                : new Object[]{chosenUpdate == null ? "Choose" : "Choose another", chooseUpdate});
        place(fileRow, extras, updatePart, 1);
        // The explanation is built when shown, so it reflects probing and the chosen update at
        // that moment.
        explain(updatePart, () -> {
            File reading = probing;
            if (reading != null) {
                show(start("update", "update", "Update", "Reading the update you picked: its version "
                                + "decides what the build makes, so Build waits for it.", reading.getName()),
                        keys(yKey(), new String[]{"B", "Back"}));
                return;
            }
            StringBuilder text = new StringBuilder();
            LibraryScanner.Source shown = chosenUpdate;
            text.append(shown == null
                    ? title.updates.isEmpty() ? "No update was found for this game. The base builds on its own."
                    : "No update goes in, as you chose. Choose has the ones found."
                    : updateGone ? chosenUpdate.file.getName() + " is no longer where the app "
                    + "found it. Pick it again."
                    : bestUpdate != null && shown.version == bestUpdate.version
                    ? "The newest update found in your folders." : "The update you picked.");
            // Names what the .nup holds now and what Build or Import again would change.
            if (offPack) text.append(" The game's .nup holds ")
                    .append(inside(title) == 0 ? "no update" : "update " + versionWords(inside(title)))
                    .append(" now: ").append(updateLine).append(".");
            // Support details are added only when the profile lists supported builds.
            if (!title.supportedBuilds.isEmpty()) {
                text.append(" This app version builds ").append(supportedShortText()).append(".");
                if (vs == LibraryScanner.VersionState.SUPPORTED_OTHER) {
                    text.append(" Its first build is slower: it looks at every shader.");
                } else if (vs == LibraryScanner.VersionState.UNSUPPORTED) {
                    text.append(" ").append(leftOut ? "Choose" : "Choose another")
                            .append(" has the others found and No update, or Build anyway below tries "
                                    + "this one.");
                }
            }
            LibraryScanner.Source file = chosenUpdate;
            show(start("update", "update", "Update " + updateBig, text.toString(),
                    file == null ? null : file.getName()),
                    keys(building ? null : new String[]{"A", chosenUpdate != null ? "Choose another"
                            : "Choose"}, yKey(), new String[]{"B", "Back"}));
        });

        /* DLC: a count in the card, the names below, Choose to leave one out or add a file. */
        List<LibraryScanner.Source> dlcList = dlcs();
        FileChoice take = choice(activity, title);
        List<String> takes = new ArrayList<>();
        List<String> skips = new ArrayList<>();
        // Each deduplicated DLC goes to takes or skips by its title id in the stored choice.
        for (LibraryScanner.Source d : dlcList) {
            (take.dlc(d.titleId) ? takes : skips).add(dlcName(d, dlcList));
        }
        List<File> extra = new ArrayList<>();
        // Hand-added files the scan does not know are always counted as taken and listed by file
        // name.
        for (File f : extraDlc) {
            boolean known = false;
            for (LibraryScanner.Source d : title.dlcs) if (d.file.equals(f)) known = true;
            if (!known) {
                takes.add(f.getName());
                extra.add(f);
            }
        }
        int total = takes.size() + skips.size();
        // Examples: 3 found and all taken gives "3 found"; 1 of 3 skipped gives "2 of 3"; all
        // skipped gives "None of 3".
        String dlcCount = total == 0 ? "None found"
                : skips.isEmpty() ? total == 1 ? "1 found" : total + " found"
                : (takes.isEmpty() ? "None of " : takes.size() + " of ") + total;
        String dlcRest = total == 0 ? ""
                : takes.isEmpty() ? "Left out by you"
                : String.join(", ", takes);
        // With no DLC found, the action opens the file picker, so it reads Add.
        String dlcVerb = dlcList.isEmpty() ? "Add" : "Choose";
        View.OnClickListener chooseDlc = building ? null : v -> {
            Haptics.play(v, Haptics.Word.TICK);
            chooseDlc();
        };
        // The shader gap is shown as a danger badge on the DLC card.
        String shaders = shaderGap == null ? null
                : String.format(Locale.getDefault(), "Built without %,d of its %,d shaders",
                        shaderGap[0], shaderGap[1]);
        String dlcBig = landscape ? dlcCount
                : total == 0 ? "None found"
                : skips.isEmpty() ? dlcRest : dlcCount + ". " + dlcRest;
        String dlcLineText = !landscape ? null : dlcRest;
        View dlcPart = fileCard(landscape, "dlc", "DLC", dlcBig,
                dlcLineText, 0, null,
                shaders == null ? null : new Object[]{shaders,
                        R.color.bn_danger},
                chooseDlc == null ? null
                : new Object[]{dlcVerb, chooseDlc});
        place(fileRow, extras, dlcPart, 2);
        explain(dlcPart, () -> show(start("dlc", "dlc", "DLC",
                        (total == 0 ? "No DLC was found for this game."
                        : takes.isEmpty() ? "No DLC goes in, as you chose."
                        : (skips.isEmpty() ? "Found: " : "Goes in: ") + String.join(", ", takes) + ".")
                        + (skips.isEmpty() ? "" : " Left out: " + String.join(", ", skips) + ".")
                        + (shaders != null ? " "
                                + shaders + ". They come with DLC that was not imported: the base game "
                                + "runs, and what the DLC adds is drawn without them. Import again takes "
                                + "the DLC found now." : "")
                        + (dlcList.isEmpty() ? " Add picks a DLC file yourself."
                        : " Choose leaves one out or adds a file."), null),
                keys(building ? null : new String[]{"A", dlcVerb}, yKey(), new String[]{"B", "Back"})));
        /* Files added by hand, each with its own Remove. */
        for (File added : extra) {
            // Each hand-added file gets a row below the parts; Remove writes the list back and
            // redraws.
            LinearLayout undo = PUi.row(activity);
            undo.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = PUi.small(activity, "Added by you: " + added.getName());
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            undo.addView(label, PUi.weight());
            Button remove = PUi.button(activity, "Remove", PUi.Kind.QUIET,
                    Haptics.on(Haptics.Word.TICK, v -> {
                        extraDlc.remove(added);
                        saveDlc();
                        refresh();
                    }));
            remove.setContentDescription("Remove " + added.getName());
            /* Disabled while building instead of hidden. */
            remove.setEnabled(!building);
            undo.addView(remove, PUi.wrap());
            PUi.add(box, undo, 4);
        }
    }

    /** The file choice for this game: which update, and the DLC left out. */
    static FileChoice choice(Activity activity, LibraryScanner.Title title) {
        // Combines the update the scanner stores for the title with the DLC title ids the
        // preferences leave out.
        return new FileChoice(LibraryScanner.takeUpdate(activity, title),
                PeanutsPrefs.skipDlc(activity, title.titleId));
    }

    /** The update parts as the picker offers them, newest first, one per version; the
        copy in the .nup is kept over a file still to import. */
    private List<LibraryScanner.Source> updates() {
        // The reversed TreeMap orders versions newest first. When two parts share a version, one
        // still to import replaces one already in the .nup; otherwise the first one met is kept.
        Map<Long, LibraryScanner.Source> byVersion = new TreeMap<>(
                Collections.reverseOrder());
        for (LibraryScanner.Source s : title.updates) {
            LibraryScanner.Source kept = byVersion.get(s.version);
            if (kept == null || (!kept.needsImport() && s.needsImport())) byVersion.put(s.version, s);
        }
        return new ArrayList<>(byVersion.values());
    }

    /** The DLC parts, one per title id, in the same way. */
    private List<LibraryScanner.Source> dlcs() {
        // LinkedHashMap keeps the scan's order and folds parts by title id, with the same rule for
        // which part is kept.
        Map<String, LibraryScanner.Source> byTitle = new LinkedHashMap<>();
        for (LibraryScanner.Source s : title.dlcs) {
            LibraryScanner.Source kept = byTitle.get(s.titleId);
            if (kept == null || (!kept.needsImport() && s.needsImport())) byTitle.put(s.titleId, s);
        }
        return new ArrayList<>(byTitle.values());
    }

    /** A DLC's name, with its title id when another DLC has the same name. */
    private static String dlcName(LibraryScanner.Source dlc, List<LibraryScanner.Source> all) {
        // Example: two DLC both named Pack are shown as "Pack (<title id>)" each; an empty name
        // falls back to the file name.
        String name = dlc.name.isEmpty() ? dlc.file.getName() : dlc.name;
        for (LibraryScanner.Source o : all) {
            if (o == dlc) continue;
            String on = o.name.isEmpty() ? o.file.getName() : o.name;
            if (name.equals(on)) return name + " (" + dlc.titleId + ")";
        }
        return name;
    }

    /** The update version the game's .nup holds right now. */
    private static long inside(LibraryScanner.Title title) {
        // The highest version among updates already in the .nup, or 0 when it holds none.
        long high = 0;
        for (LibraryScanner.Source s : title.updates) if (!s.needsImport()) high = Math.max(high, s.version);
        return high;
    }

    /** Whether the chosen update differs from what the game's .nup holds; -1 (follow
        the newest) never does. */
    private static boolean updateDiffers(Activity activity, LibraryScanner.Title title) {
        // Example: the choice is 0 (no update) and the .nup holds v3, so it differs. The choice -1
        // follows whatever is newest and is not compared.
        if (title.base == null || !title.base.isNup()) return false;
        long desired = choice(activity, title).update;
        if (desired == -1L) return false;
        return desired != inside(title);
    }

    /** Whether the game's .nup no longer matches the current choice. */
    static boolean differs(Activity activity, LibraryScanner.Title title) {
        // A DLC already in the .nup that the choice now leaves out also means the .nup must be
        // made again.
        if (title.base == null || !title.base.isNup()) return false;
        FileChoice take = choice(activity, title);
        for (LibraryScanner.Source dlc : title.dlcs)
            if (!dlc.needsImport() && !take.dlc(dlc.titleId)) return true;
        return updateDiffers(activity, title);
    }

    /** How a version stands against what this app can build, as a suffix. */
    private String stateWord(long version) {
        // Uses the supported builds when the profile lists any, else all the builds it knows. With
        // neither, no suffix is shown.
        Set<Long> set = title.supportedBuilds.isEmpty()
                ? title.profileBuilds.keySet() : title.supportedBuilds.keySet();
        if (set.isEmpty()) return "";
        if (!set.contains(version)) return ", untested";
        if (version == title.recommendedVersion) return ", recommended";
        return ", supported";
    }

    private void pickUpdateFile() {
        LibrarySettings.pickFile(activity, REQ_UPDATE,
                "Pick the update (.nsp, .nsz, .xci or .xcz)");
    }

    private void pickDlcFile() {
        LibrarySettings.pickFile(activity, REQ_DLC, "Pick a DLC (.nsp, .nsz, .xci or .xcz)");
    }

    /** Choose the update among the ones found, or none, or pick a file. */
    private void chooseUpdate() {
        // With no update found the picker opens directly, without a list.
        List<LibraryScanner.Source> found = updates();
        if (found.isEmpty()) {
            pickUpdateFile();
            return;
        }
        // One row per found version plus a last No update row.
        CharSequence[] rows = new CharSequence[found.size() + 1];
        // Preselects No update unless a found version matches the chosen update.
        int pre = found.size();
        for (int i = 0; i < found.size(); i++) {
            LibraryScanner.Source u = found.get(i);
            rows[i] = "Update " + versionWords(u.version) + stateWord(u.version) + "\n"
                    + (u.needsImport()
                    ? u.file.getName() + (title.base != null && u.file.equals(title.base.file)
                    ? ", with the game" : "")
                    : "In the game's .nup");
            if (chosenUpdate != null && chosenUpdate.version == u.version) pre = i;
        }
        // The No update row names the base version with its support state.
        long inNup = LibraryScanner.baseVersion(title);
        rows[found.size()] = "No update\nThe base game, " + versionWords(inNup)
                + stateWord(inNup);
        new AlertDialog.Builder(activity)
                .setTitle("Update")
                .setSingleChoiceItems(rows, pre, (d, i) -> {
                    d.dismiss();
                    Haptics.play(activity.getWindow().getDecorView(), Haptics.Word.TICK);
                    // Row 0 is the newest and follows future newer updates; the last row means no
                    // update.
                    chooseUpdate(i < found.size() ? found.get(i) : null, i == 0);
                })
                .setPositiveButton("Pick a file\u2026", (d, w) -> pickUpdateFile())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Store a chosen update and repaint; null means no update. {@code newest} is true
        for the first row, which then follows the newest version. */
    private void chooseUpdate(LibraryScanner.Source update, boolean newest) {
        // The stored update choice is 0 for none, -1 for the newest row or a version of 0, else
        // that version.
        String path = update == null ? null : update.file.getPath();
        PeanutsPrefs.takeUpdate(activity, titleId,
                update == null ? 0L : (!newest && update.version > 0
                        ? update.version : -1L));
        // The && binds first: nothing is stored for no update, or for the newest row when its path
        // is not the one already stored; otherwise the path is stored.
        String stored = update == null || newest
                && !path.equals(PeanutsPrefs.chosenUpdate(activity, titleId)) ? null : path;
        PeanutsPrefs.chosenUpdate(activity, titleId, stored);
        // Clearing probing makes a probe still in flight drop its result instead of overwriting
        // this choice.
        probing = null;
        chosenUpdate = update;
        choiceChanged();
    }

    /** Choose which DLC go in, or add a file. */
    private void chooseDlc() {
        // With no DLC found the picker opens directly, without a list.
        List<LibraryScanner.Source> found = dlcs();
        if (found.isEmpty()) {
            pickDlcFile();
            return;
        }
        FileChoice take = choice(activity, title);
        CharSequence[] labels = new CharSequence[found.size()];
        boolean[] picked = new boolean[found.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = dlcName(found.get(i), found);
            picked[i] = take.dlc(found.get(i).titleId);
        }
        new AlertDialog.Builder(activity)
                .setTitle("DLC that goes in")
                .setMultiChoiceItems(labels, picked, (d, which, checked) -> picked[which] = checked)
                .setPositiveButton("Done", (d, w) -> {
                    // Starts from the stored list, so entries for DLC not shown here survive. Each
                    // shown DLC is removed, then added back only when unticked.
                    List<String> without = new ArrayList<>(take.without);
                    for (int i = 0; i < picked.length; i++) {
                        without.remove(found.get(i).titleId.toUpperCase(Locale.ROOT));
                        if (!picked[i]) without.add(found.get(i).titleId);
                    }
                    PeanutsPrefs.skipDlc(activity, titleId, without);
                    choiceChanged();
                })
                .setNeutralButton("Add a file\u2026", (d, w) -> pickDlcFile())
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The choice changed: recompute the version state of a game to build and redraw. */
    private void choiceChanged() {
        // Only a game still to build has its version state recomputed; a built game keeps its
        // state.
        if (title.status == LibraryScanner.Status.BUILD) {
            title.versionState = LibraryScanner.versionState(activity, title);
        }
        refresh();
    }

    /** A file part: side by side in the row on wide screens, else in the list card. */
    private void place(LinearLayout row, LinearLayout card, View view, int index) {
        // In the wide row each part gets equal weight and an 8 dp gap after the first.
        if (row != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            if (index > 0) lp.setMarginStart(PUi.dp(activity, 8));
            row.addView(view, lp);
        } else card.addView(view);
    }

    /** One file part: a standalone card on wide screens, a row otherwise. Its icon,
        name, what it is, details, an optional badge {text, color} and an optional
        action {verb, listener}; the content description reads the card as one. */
    private View fileCard(boolean page, String icon, String name, CharSequence line,
            CharSequence small, int color, String detail, Object[] badge, Object[] choose) {
        // The page flag means the wide card layout; otherwise a compact horizontal row is built.
        CharSequence l2 = line;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(page ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        int p = PUi.dp(activity, page ? 12 : 10);
        card.setPadding(p, PUi.dp(activity, page ? 12 : 8),
                p, PUi.dp(activity, page ? 10 : 8));
        // Wide cards stay at least 128 dp tall so the three cards line up; rows at least 60 dp.
        card.setMinimumHeight(PUi.dp(activity, page ? 128 : 60));
        card.setBackground(PUi.ripple(activity, PUi.round(
                page ? PUi.col(activity, R.color.bn_card) : 0,
                PUi.dp(activity, page ? 16 : 14),
                page ? PUi.col(activity, R.color.bn_card_stroke) : 0,
                page ? PUi.dp(activity, 1) : 0)));
        card.setFocusable(true);

        TextView glyph = PUi.text(activity, "", 17, R.color.bn_text, 400);
        glyph.setGravity(Gravity.CENTER);
        glyph.setBackground(PUi.round(
                PUi.col(activity, R.color.bn_tint), PUi.dp(activity, 11), 0, 0));
        // The glyph is hidden from accessibility because the card's content description reads the
        // whole part.
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        Icons.tile(glyph, icon);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        TextView title = PUi.text(activity, name, page ? 14 : 15, R.color.bn_text, 600);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Wide card: glyph and title in a head row, then the big line in bold below.
        if (page) {
            LinearLayout head = PUi.row(activity);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(glyph, new LinearLayout.LayoutParams(
                    PUi.dp(activity, 30), PUi.dp(activity, 30)));
            LinearLayout.LayoutParams titleLp = PUi.weight();
            titleLp.setMarginStart(PUi.dp(activity, 8));
            head.addView(title, titleLp);
            card.addView(head);
            TextView first = PUi.text(activity, line == null ? "" : l2, 16,
                    R.color.bn_text, 700);
            first.setSingleLine(true);
            first.setEllipsize(TextUtils.TruncateAt.END);
            PUi.add(card, first, 6);
        } else {
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(glyph, new LinearLayout.LayoutParams(
                    PUi.dp(activity, 36), PUi.dp(activity, 36)));
            column.setPadding(PUi.dp(activity, 12), 0, PUi.dp(activity, 8), 0);
            column.addView(title);
            if (line != null && line.length() > 0) {
                TextView first = PUi.text(activity, line, 13, color != 0 ? color
                        : R.color.bn_text_2, 400);
                first.setMaxLines(2);
                first.setEllipsize(TextUtils.TruncateAt.END);
                column.addView(first);
            }
        }
        // Badges go into the card itself when wide, else into the text column.
        LinearLayout group = page ? card : column;
        if (page && small != null && small.length() > 0) {
            TextView second = PUi.text(activity, small, 12, color != 0 ? color
                    : R.color.bn_text_2, 400);
            second.setMaxLines(2);
            second.setEllipsize(TextUtils.TruncateAt.END);
            PUi.add(card, second, 2);
        }
        if (page && detail != null) {
            TextView path = PUi.text(activity, detail, 12, R.color.bn_text_2,
                    400);
            path.setSingleLine(true);
            path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            PUi.add(card, path, 2);
        }
        if (badge != null) {
            // badge[0] is the text and badge[1] a color resource, with 0 meaning the default
            // secondary color.
            TextView label = PUi.text(activity, (String) badge[0], 12, (int) badge[1]
                    != 0 ? (int) badge[1] : R.color.bn_text_2, 700);
            /* The recommended badge gets a check in a leaf-colored dot. */
            Drawable dot = (int) badge[1] == R.color.bn_leaf
                    ? Icons.get(activity, "check", Icons.Ink.NORMAL) : null;
            // The check icon is mutated before tinting so the shared drawable keeps its color
            // elsewhere, then drawn inset 3 dp on a round leaf dot 16 dp across.
            if (dot != null) {
                dot = dot.mutate();
                dot.setTint(PUi.col(activity, R.color.bn_on_leaf));
                LayerDrawable shown =
                        new LayerDrawable(new Drawable[]{
                                PUi.round(PUi.col(activity, R.color.bn_leaf),
                                        PUi.dp(activity, 999), 0, 0), dot});
                int px = PUi.dp(activity, 16), inset = PUi.dp(activity, 3);
                shown.setLayerInset(1, inset, inset, inset, inset);
                shown.setBounds(0, 0, px, px);
                label.setCompoundDrawablesRelative(shown, null, null, null);
                label.setCompoundDrawablePadding(PUi.dp(activity, 6));
            }
            label.setGravity(Gravity.CENTER_VERTICAL);
            PUi.add(group, label, 4, PUi.wrap());
        }
        // In compact rows the column is added after the badge so it holds it.
        if (!page) card.addView(column, PUi.weight());
        // The card becomes clickable only when an action is given; the spacer pushes the verb to
        // the bottom of wide cards.
        if (choose != null) {
            TextView verb = PUi.text(activity, (String) choose[0], 13, R.color.bn_accent, 700);
            verb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (page) {
                card.addView(PUi.spacer(activity), new LinearLayout.LayoutParams(1, 0, 1f));
                PUi.add(card, verb, 6, PUi.wrap());
            } else card.addView(verb, PUi.wrap());
            card.setClickable(true);
            card.setOnClickListener((View.OnClickListener) choose[1]);
        }
        // Reads name, line, detail line, badge and verb as one sentence for screen readers.
        card.setContentDescription(name + ". " + (line == null ? "" : l2)
                + (small == null ? "" : ". " + small) + (badge == null ? "" : ". " + badge[0])
                + (choose == null ? "" : ". " + choose[0]));
        return card;
    }

    /** Where the build goes and how: destination, kits, space, companion and time. */
    private void whereAndHow(boolean building) {
        section("Where and how");
        LinearLayout rows = PUi.add(box, PUi.listCard(activity), 6);
        // A per-game folder wins; otherwise the default build folder is named, or just Default
        // location.
        CharSequence place = PeanutsPrefs.chosenBuildDir(activity, titleId);
        String defaultDir = PeanutsPrefs.buildDir(activity);
        if (place == null) place = defaultDir != null ? "Default: " + defaultDir : "Default location";
        PUi.Setting dest = new PUi.Setting(activity, "🗂️", "Destination",
                building ? null : Haptics.on(Haptics.Word.TICK, v -> pickBuildFolder())).value(place);
        if (!building) dest.chevron(activity);
        dest.view.setEnabled(!building);
        tile(dest, "folder");
        rows.addView(dest.view);
        CharSequence shownPlace = place;
        explain(dest.view, () -> show(start("destination", "folder", "Destination", "Where the build "
                        + "goes: its .nup and its pack. The default is Settings \u203a Library's first build "
                        + "folder; Add folder there adds another.", shownPlace),
                keys(building ? null : new String[]{"A", "Change"}, yKey(), new String[]{"B", "Back"})));
        // KitsUi may return no row for this game.
        View kitRow = KitsUi.sheetRow(activity, titleId, title.name, title.packDir);
        if (kitRow != null) rows.addView(kitRow);
        PUi.Setting space = new PUi.Setting(activity, "💾", "Space", null);
        tile(space, "storage");
        rows.addView(space.view);
        // Fills the Space row, possibly after a background size read.
        space(space);
        File dataHome = title.companionRoot();
        CompanionPort.Item item = companion;
        String have = item == null ? null
                : CompanionPort.installedVersion(dataHome, item.packageName);
        /* The toggle only shows when the companion is missing or out of date. */
        boolean updating = item != null && !item.version.equals(have);
        PUi.Setting companionRow = new PUi.Setting(activity, "🖥️",
                companion == null ? "Companion" : "Install the companion", null)
                .value(companionLine());
        // The toggle writes the preference and rewrites only this row's value, without a full
        // redraw.
        if (updating) companionRow.toggle(activity, installCompanion, (t, on) -> {
            Haptics.toggle(t, on);
            installCompanion = on;
            PeanutsPrefs.installCompanion(activity, titleId, on);
            companionRow.value(companionLine());
        });
        tile(companionRow, "companion");
        rows.addView(companionRow.view);
        explain(companionRow.view, () -> {
            BottomScreen.Explain e = start("companion", "companion", "Dual-screen companion",
                    companion == null ? "No dual-screen companion is available for this game yet."
                            : "A page made for this game on the second screen while it plays (a map, "
                            + "stats, items). " + (updating ? "It installs after the build when this "
                            + "is on." : "It is installed."),
                    companionLine());
            show(e, keys(updating ? new String[]{"A", installCompanion ? "Turn off" : "Turn on"} : null,
                    yKey(), new String[]{"B", "Back"}));
        });
        // The estimate is taken once and reused by the row and its explanation.
        BuildTime.Estimate hint = estimate();
        PUi.Setting timeRow = new PUi.Setting(activity, "⏱️", "Time", null)
                .value(hint.sentence());
        tile(timeRow, "clock");
        rows.addView(timeRow.view);
        explain(timeRow.view, () -> show(start("time", "clock", "Time", "How long builds of this "
                        + "size took on this device, step by step. The shader step takes the most: a game's "
                        + "shaders are made for this phone. It goes on with the screens off.",
                hint.sentence()), keys(yKey(), new String[]{"B", "Back"})));
        // The Versions button is added below the list only when a companion exists.
        if (companion != null) {
            PUi.add(box, PUi.button(activity, "Versions\u2026", PUi.Kind.QUIET,
                    Haptics.on(Haptics.Word.TICK, v -> CompanionVersions.open(activity, titleId,
                            this::refresh))), 4, PUi.wrap());
        }
    }

    /** Puts the named icon on a setting row's leading tile, when it has one. */
    private static void tile(PUi.Setting row, String icon) {
        // Only a leading TextView can carry a tile icon; any other first child is left alone.
        if (row.view.getChildAt(0) instanceof TextView) Icons.tile((TextView)
                row.view.getChildAt(0), icon);
    }

    /** The companion row's words: none, not installed, up to date or a newer version. */
    private CharSequence companionLine() {
        // Reads the installed version from the title's companion folder each time it is called, so
        // the toggle's text stays current.
        String have = companion == null ? null
                : CompanionPort.installedVersion(title.companionRoot(), companion.packageName);
        if (companion == null) return "None for this game yet";
        if (have == null) return "Version " + companion.version + ", "
                + size(companion.size) + (installCompanion ? ", after the build" : ", not installed");
        if (have.equals(companion.version)) return "Version " + have + " installed, up to date";
        return "Version " + have + " installed, version " + companion.version + " "
                + (installCompanion ? "after the build" : "available");
    }

    /** What this build needs in space against what is free, a rough estimate. A built
        game's on-disk size is read once in the background and cached per title. */
    private void space(PUi.Setting row) {
        // Example: import a 4 GB base with 2 GB to unpack: need is 4 GB; make is 6 GB when it
        // unpacks, or 0 for a direct build.
        boolean needsImport = title.base != null && title.base.needsImport();
        /* An import that is not a direct build also unpacks. */
        boolean unpacks = needsImport && !isDirectBuild();
        long imported = 0, convert = 0;
        if (needsImport) {
            List<LibraryScanner.Source> parts = new ArrayList<>();
            parts.add(title.base);
            // Only an update still to import adds bytes; one already in the .nup is already on
            // disk.
            if (chosenUpdate != null && chosenUpdate.needsImport()) parts.add(chosenUpdate);
            FileChoice take = choice(activity, title);
            for (LibraryScanner.Source dlc : title.dlcs)
                if (dlc.needsImport() && take.dlc(dlc.titleId)) parts.add(dlc);
            for (LibraryScanner.Source part : parts) {
                imported += part.importBytes();
                convert += part.unpack;
            }
            // Hand-added DLC count by their file length.
            for (File extra : extraDlc) imported += extra.length();
        }
        // A built game weighs its existing files; the cache spares a new walk on each render.
        Long cached = !needsImport && title.base != null ? ON_DISK_CACHE.get(titleId) : null;
        // A direct game's size comes from its manifest here, on the main thread, and is cached.
        if (!needsImport && title.base != null && title.base.isDirect() && cached == null) {
            NspDirect.Manifest m = directManifest();
            if (m != null) {
                cached = m.referencedBytes();
                ON_DISK_CACHE.put(titleId, cached);
            }
        }
        // Other built games show Checking space and read their size on a thread; the result is
        // cached and the page rendered again.
        if (!needsImport && title.base != null && cached == null) {
            row.value("Checking space\u2026");
            if (!computingSpace) {
                computingSpace = true;
                File base = title.base.file;
                new Thread(() -> {
                    long onDisk = SpaceEstimate.onDiskBytes(base);
                    ON_DISK_CACHE.put(titleId, onDisk);
                    activity.runOnUiThread(() -> {
                        // Renders only if this sheet is still the open, attached one.
                        if (current != this || box == null
                                || !box.isAttachedToWindow()) return;
                        render();
                    });
                }, "peanuts-space").start();
            }
            return;
        }
        // need is what the build takes: the imported bytes, or the cached on-disk size of a built
        // game.
        long need = needsImport ? imported : cached != null ? cached : 0;
        long make = unpacks ? imported + convert : 0;
        String work = unpacks ? SpaceEstimate.unpackSentence(convert) : "";
        String dir = PeanutsPrefs.chosenBuildDir(activity, titleId);
        // A chosen folder or the default one decides where the game and its pack go.
        File homeDir = dir == null ? PeanutsPrefs.buildGameDir(activity, titleId)
                : PeanutsPrefs.buildGameDir(dir, titleId);
        File homeFs = homeDir != null ? homeDir
                : PeanutsPrefs.homeFor(activity, title.base == null ? null : title.base.file);
        // With no build game folder, free space is measured on the app's external files folder.
        File packFs = homeDir != null ? new File(homeDir, "pack")
                : activity.getExternalFilesDir(null);
        String warn = SpaceEstimate.warning(
                make, need, unpacks, homeFs, packFs);
        long total = SpaceEstimate.totalNeeded(make, need, unpacks);
        long free = SpaceEstimate.freeBytes(packFs);
        // 0 and Long.MAX_VALUE mean the free space is not known, so the sentence calls the figure
        // rough instead.
        boolean knowFree = free > 0 && free != Long.MAX_VALUE;
        String needs = "Needs about " + SpaceEstimate.words(total)
                + (knowFree ? ". " + SpaceEstimate.words(free)
                        + " are free there." : ", a rough estimate.");
        row.value(warn != null
                ? warn + work + " Build still works, but it may run out of space part way."
                : needs + work);
        if (warn != null) row.value.setTextColor(PUi.col(activity, R.color.bn_danger));
        /* A bar of how much of the free space the build takes. */
        if (knowFree) {
            ProgressBar bar = Strip.card(activity);
            bar.setMax(100);
            // Example: 3 GB needed with 12 GB free fills 25 %. The bar shows at least 2 % so a
            // small build stays visible, and at most 100 %.
            bar.setProgress((int) Math.max(2, Math.min(100, total * 100 / free)));
            if (warn != null) bar.setProgressTintList(ColorStateList
                    .valueOf(PUi.col(activity, R.color.bn_danger)));
            // The bar goes under the value text, inside the same parent.
            ViewGroup wrap = (ViewGroup) row.value.getParent();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = PUi.dp(activity, 6);
            wrap.addView(bar, lp);
        }
        // The explanation repeats the text shown on the row.
        String sizeShown = row.value.getText().toString();
        explain(row.view, () -> show(start("space", "storage",
                        warn != null ? "Low disk space" : "Space",
                        "What the build needs: the .nup it imports and the pack it makes, a rough "
                                + "estimate. A warning never stops Build: the build checks the space itself "
                                + "before it imports.",
                        sizeShown),
                keys(yKey(), new String[]{"B", "Back"})));
    }

    /** The more ways: build an untested version anyway, import again, import a pack. */
    private void quiet(boolean building, boolean nup) {
        // Build anyway makes sense only for an untested version whose files are all present.
        boolean bypass = chosenVersionState() == LibraryScanner.VersionState.UNSUPPORTED
                && !fileGone();
        // The section appears when at least one of its ways applies.
        if (bypass && !building && probing == null
                || nup || PackImportUi.offered(title)) {
            section("More ways");
            // Built games rebuild from their card, so Build anyway is shown only for a game still
            // to build.
            if (bypass && !building && probing == null && title.status != LibraryScanner.Status.READY)
                quietWay("Build anyway", "The game may not start, may crash or may draw parts wrongly. Asks "
                                + "first. Your game files and saves stay as they are.",
                        v -> startBuild(), "build");
            if (nup) {
                View reimport = quietWay("Import again\u2026", "Makes the .nup again from your game files, with "
                        + "the update and DLC chosen above. Asks first, and says what it deletes and keeps.",
                        v -> importAgain(activity, Library.now(), title, companion, this::refresh), "pack-in");
                // Import again stays visible while building but is disabled.
                reimport.setEnabled(!building);
            }
            if (PackImportUi.offered(title)) {
                View importPack = quietWay("Import pack\u2026", "A pack made on a computer or exported from another "
                                + "phone, instead of building here.",
                        v -> PackImportUi.offer(activity,
                                Library.now(), title, chosenUpdate), "pack-in");
                importPack.setEnabled(!building && probing == null);
            }
        }
    }

    /** A tappable block with a title and a line under it. */
    private View quietWay(String title, String explanation,
                          View.OnClickListener then, String way) {
        // A tappable block whose explanation key starts with "way:" and the title.
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        int x = PUi.dp(activity, 12), y = PUi.dp(activity, 8);
        wrap.setPadding(x, y, x, y);
        wrap.setBackground(PUi.ripple(activity,
                PUi.round(0, PUi.dp(activity, 12), 0, 0)));
        wrap.setFocusable(true);
        wrap.setClickable(true);
        wrap.setOnClickListener(Haptics.on(Haptics.Word.TICK, then));
        wrap.addView(PUi.text(activity, title, 15, R.color.bn_accent, 700));
        PUi.add(wrap, PUi.small(activity, explanation), 2);
        wrap.setContentDescription(title + ". " + explanation);
        PUi.add(box, wrap, 6);
        // The trailing ellipsis is dropped from the explanation heading and the A key.
        explain(wrap, () -> show(start("way:" + title, way, title.replace("\u2026", ""), explanation, null),
                keys(new String[]{"A", title.replace("\u2026", "")}, yKey(),
                        new String[]{"B", "Back"})));
        return wrap;
    }

    /** A row's explanation, shown when the row gets focus or a touch is lifted on it. */
    private void explain(View row, Runnable show) {
        // The map lets explain(View) find this row's explanation from any view inside it.
        explains.put(row, show);
        /* The row's own focus listener still runs first. */
        View.OnFocusChangeListener existing = row.getOnFocusChangeListener();
        row.setOnFocusChangeListener((v, focused) -> {
            if (existing != null) existing.onFocusChange(v, focused);
            if (focused) show.run();
        });
        // The listener returns false, so lifting a touch shows the explanation without stopping
        // the row's click.
        row.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) show.run();
            return false;
        });
    }

    /** Shows the explanation of the row this view belongs to, walking up to it. True
        when a row answered. */
    boolean explain(View from) {
        // Walks up the parents until a registered row or the sheet's box is reached; a view
        // outside the box answers false.
        View view = from;
        while (view != null && view != box) {
            Runnable show = explains.get(view);
            if (show != null) {
                show.run();
                return true;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /** The explanation of the primary button, with the parts the build takes. */
    void explainPrimary() {
        // Nothing to explain when there is no main button or no title.
        Primary p = primary();
        if (p == null || title == null) return;
        BottomScreen.Explain e = start("primary", "build", p.label,
                p.enabled && (p.label.equals("Build")
                        || p.label.equals("Add to queue"))
                        ? (isDirectBuild()
                        ? "Reads your NSP/XCI files directly (no .nup copy), then builds the game. "
                          + "Keep the original files where they are. It goes on in the background "
                          + "and with the screens off."
                        : "Makes one .nup file from these files, then the game. It goes on in the "
                          + "background and with the screens off.")
                        : p.line, null);
        e.rows = new ArrayList<>();
        if (title.base != null) {
            e.rows.add(new CharSequence[]{"Base", title.base.isDirect() ? "Direct NSP/XCI"
                    : title.base.isDump() ? "Dump folder"
                    : title.base.isNup() ? ".nup" : versionText(title.base.version)});
        }
        if (chosenUpdate != null) {
            e.rows.add(new CharSequence[]{"Update", versionWords(chosenUpdate.version)});
        }
        int dlcCount = dlcIn();
        if (dlcCount > 0) e.rows.add(new CharSequence[]{"DLC", dlcCount == 1 ? "1"
                : String.valueOf(dlcCount)});
        if (companion != null) {
            e.rows.add(new CharSequence[]{"Companion",
                    installCompanion ? "Installs after the build" : "Not installed"});
        }
        // The time row is shown only when the button can act.
        if (p.enabled) e.rows.add(new CharSequence[]{"Time", estimate().words()});
        // The L key has an empty label and R opens the areas.
        show(e, keys(p.enabled ? new String[]{"A", p.label} : null,
                new String[]{"B", "Back"}, new String[]{"L", ""}, new String[]{"R", "Areas"}));
    }

    private void explainLive() {
        BuildSteps.Now now = BuildSteps.now(activity);
        BottomScreen.Explain e = start("live", "build", "Building",
                (now != null && now.stage >= 0 ? BuildSteps.NAMES[now.stage] : "Starting")
                        + ". It goes on with the screens off and when you leave the app. "
                        + "Stop keeps what it made so far.", null);
        if (now != null) {
            e.rows = new ArrayList<>();
            e.rows.add(new CharSequence[]{"Done", now.percent + " %"});
            String left = BuildTime.leftWords(now.left);
            // The word left is stripped, since the row is already called Left.
            if (!left.isEmpty()) e.rows.add(new CharSequence[]{"Left", left.replace(" left", "")});
        }
        show(e, keys(new String[]{"A", "Stop"}, new String[]{"B", "Back"}));
    }

    /** The Y key: Play for a built game, else the primary action when it is enabled. */
    private String[] yKey() {
        // A built game's Y key plays it; otherwise Y repeats the enabled main action, or is
        // absent.
        if (title != null && title.status == LibraryScanner.Status.READY) return new String[]{"Y", "Play"};
        Primary p = primary();
        return p != null && p.enabled ? new String[]{"Y", p.label} : null;
    }

    private BottomScreen.Explain start(Object part, String icon, String heading,
                                       String text, CharSequence value) {
        BottomScreen.Explain e = new BottomScreen.Explain();
        // The key combines the game and the part, so each row's explanation is kept apart.
        e.key = "build:" + titleId + ":" + part;
        e.icon = icon;
        e.title = heading;
        e.place = "Build, " + name;
        e.text = text == null ? "" : text;
        e.value = value;
        return e;
    }

    private static List<String[]> keys(String[]... keys) {
        // Null entries are dropped, so an action that does not apply shows no key.
        List<String[]> list = new ArrayList<>();
        for (String[] k : keys) if (k != null) list.add(k);
        return list;
    }

    /** Open the explanation with these keys below it. */
    private void show(BottomScreen.Explain e, List<String[]> keys) {
        e.keys = keys;
        BottomScreen.explain(activity, e);
    }

    /** What importing again keeps and what it imports. */
    static Reimport.Plan plan(Activity activity, LibraryScanner.Title title) {
        // Originals are kind 0, updates 1, DLC 2. Parts already in the .nup are kept with no file;
        // the others are imported from their files.
        List<Reimport.Part> keep = new ArrayList<>();
        List<Reimport.Part> imports = new ArrayList<>();
        for (LibraryScanner.Source original : title.originals) {
            imports.add(new Reimport.Part(
                    0, original.titleId, original.version, original.file));
        }
        for (LibraryScanner.Source u : title.updates) {
            (u.needsImport() ? imports : keep).add(new Reimport.Part(
                    1, u.titleId, u.version,
                    u.needsImport() ? u.file : null));
        }
        for (LibraryScanner.Source d : title.dlcs) {
            (d.needsImport() ? imports : keep).add(new Reimport.Part(
                    2, d.titleId, d.version,
                    d.needsImport() ? d.file : null));
        }
        /* DLC files added by hand that the scan does not know are imported too. */
        for (String path : PeanutsPrefs.chosenDlc(activity, title.titleId)) {
            File file = new File(path);
            boolean known = false;
            for (LibraryScanner.Source d : title.dlcs) if (d.file.equals(file)) known = true;
            // Hand-added DLC are imported only when the file exists, with an empty title id and
            // version 0.
            if (!known && file.isFile()) imports.add(new Reimport.Part(
                    2, "", 0, file));
        }
        // The stored update path, the choice, the library roots and the free space beside the old
        // .nup all go into the plan.
        String chosen = PeanutsPrefs.chosenUpdate(activity, title.titleId);
        return Reimport.plan(title.base.file, keep, imports,
                chosen != null ? new File(chosen) : null,
                choice(activity, title), PeanutsPrefs.roots(activity),
                SpaceEstimate.freeBytes(title.base.file.getParentFile()));
    }

    /** Whether any found DLC file still needs importing and is on hand. */
    static boolean dlcFound(LibraryScanner.Title title) {
        for (LibraryScanner.Source d : title.dlcs) if (d.needsImport() && d.file.isFile()) return true;
        return false;
    }

    static void importAgain(Activity activity, Library library, LibraryScanner.Title title,
                            CompanionPort.Item item, Runnable reopen) {
        importAgain(activity, library, title, item, reopen, null, false);
    }

    /** Ask, then import the game's .nup again from its files. With {@code found}, the
        import that takes what the finding named starts without asking. */
    static void importAgain(Activity activity, Library library, LibraryScanner.Title title,
                            CompanionPort.Item item, Runnable reopen,
                            UpdateFound.Found found, boolean buildAnyway) {
        View touch = activity.getWindow().getDecorView();
        // Only a .nup game with a library can be imported again; anything else returns with no
        // message.
        if (title == null || title.base == null || !title.base.isNup() || library == null) return;
        // A running build of this game refuses with a toast.
        if (library.building(title.titleId)) {
            Haptics.play(touch, Haptics.Word.REJECT);
            Toast.makeText(activity, "Building now: Builds shows how far it is.", Toast.LENGTH_LONG).show();
            return;
        }
        Reimport.Plan plan = plan(activity, title);
        // A plan with missing files shows what is missing and stops.
        if (plan.missing != null) {
            Haptics.play(touch, Haptics.Word.REJECT);
            new AlertDialog.Builder(activity)
                    .setTitle("Import again")
                    .setMessage(plan.missing)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // Low space stops the import. The dialog offers deleting the old .nup first only when that
        // makes it fit.
        if (plan.lowSpace()) {
            Haptics.play(touch, Haptics.Word.REJECT);
            AlertDialog.Builder low = new AlertDialog.Builder(activity)
                    .setTitle("Not enough free space")
                    .setMessage(Reimport.lowSpace(plan))
                    .setNegativeButton("Close", null);
            /* Offered only where deleting the old file first makes it fit. */
            if (plan.fitsWithoutOld()) {
                low.setNeutralButton("Delete the old file first\u2026",
                        (d, w) -> PUi.confirmDanger(activity,
                                "Delete the old game file first?",
                                Reimport.deleteFirst(plan, title.name),
                                "Delete and import",
                                () -> startImport(activity, library, title, item, plan, true, buildAnyway, reopen)));
            }
            low.show();
            return;
        }
        // The highest update already in the .nup, -1 when it holds none; taking is -1 when the
        // plan has no update.
        long inNup = -1;
        for (LibraryScanner.Source u : title.updates) {
            if (!u.needsImport()) inNup = Math.max(inNup, u.version);
        }
        long taking = plan.update != null ? plan.updateVersion : -1;
        // When the finding asked for exactly what the plan takes, the import starts without a
        // confirmation.
        if (UpdateFound.takesWhatItNamed(found, inNup, taking)) {
            startImport(activity, library, title, item, plan, false, buildAnyway, reopen);
            return;
        }
        // Otherwise the danger dialog states what is deleted and kept before anything starts.
        PUi.confirmDanger(activity, "Import again?",
                Reimport.confirm(plan, title.name), "Import again",
                () -> startImport(activity, library, title, item, plan, false, buildAnyway, reopen));
    }

    /** Starts the build the plan becomes. Null when started, else the reason it did not. */
    static String reimport(Activity activity, Library library, LibraryScanner.Title title,
                           CompanionPort.Item item, Reimport.Plan plan, boolean deleteOldFirst,
                           boolean buildAnyway) {
        // Starts from the stored choices for the companion and the folders, then replaces the
        // parts with the plan's.
        State state = GameSheet.resumeState(activity, title, item);
        state.base = plan.base;
        state.needsImport = true;
        state.update = plan.update;
        state.updateVersion = plan.updateVersion;
        state.dlcs.clear();
        state.dlcs.addAll(plan.dlcs);
        state.take = plan.take;
        state.buildAnyway = buildAnyway;
        // The plan's .nup is both the file replaced and the build's .nup.
        state.replaceNup = plan.nup;
        state.deleteOldFirst = deleteOldFirst;
        state.nup = plan.nup;
        return library.startBuild(state);
    }

    private static void startImport(Activity activity, Library library, LibraryScanner.Title title,
                                    CompanionPort.Item item, Reimport.Plan plan, boolean deleteFirst,
                                    boolean buildAnyway, Runnable reopen) {
        // A refusal from the library is shown as a dialog with its reason.
        View touch = activity.getWindow().getDecorView();
        String reason = reimport(activity, library, title, item, plan, deleteFirst, buildAnyway);
        if (reason != null) {
            Haptics.play(touch, Haptics.Word.REJECT);
            new AlertDialog.Builder(activity)
                    .setTitle("Import again")
                    .setMessage(reason)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        /* Queued counts as started. */
        if (library.building(title.titleId) || Library.queued(title.titleId) != null) {
            // reopen runs only once the game is building or queued.
            Haptics.play(touch, Haptics.Word.HEAVY);
            if (reopen != null) reopen.run();
        }
    }

    /** A size in MB, or KB below one megabyte. */
    private static String size(long bytes) {
        // Examples: 1572864 bytes gives "1.5 MB"; 512000 bytes gives "500 KB".
        if (bytes >= 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
    }

    /** How the chosen version stands against what this app can build. */
    private LibraryScanner.VersionState chosenVersionState() {
        // Without supported builds the state is UNKNOWN, and no badge or block follows from it.
        if (title == null || title.supportedBuilds.isEmpty()) {
            return LibraryScanner.VersionState.UNKNOWN;
        }
        // The chosen update's version decides; with none chosen, the base version does.
        long chosen = chosenUpdate != null ? chosenUpdate.version : LibraryScanner.baseVersion(title);
        if (!title.supportedBuilds.containsKey(chosen)) {
            return LibraryScanner.VersionState.UNSUPPORTED;
        }
        return chosen == title.recommendedVersion
                ? LibraryScanner.VersionState.RECOMMENDED : LibraryScanner.VersionState.SUPPORTED_OTHER;
    }

    /**
     * Lists every supported build by its name or version text and marks the recommended one.
     */
    private String supportedShortText() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Long, String> support : title.supportedBuilds.entrySet()) {
            String words = support.getValue() != null
                    ? support.getValue() : versionText(support.getKey());
            parts.add(words + (support.getKey() == title.recommendedVersion ? " (recommended)" : ""));
        }
        return parts.isEmpty() ? "nothing known" : String.join(", ", parts);
    }

    /** A version's name from the profile builds, then the supported builds, else its
        version text. */
    private String versionWords(long version) {
        // Looks in the profile builds, then the supported builds; an empty name falls back to the
        // version text.
        String recorded = title == null ? null : title.profileBuilds.get(version);
        if (recorded == null && title != null) {
            recorded = title.supportedBuilds.get(version);
        }
        if (recorded != null && !recorded.isEmpty()) return recorded;
        return versionText(version);
    }

    /** What is chosen right now for this game. */
    State state() {
        // Reads the choice from the preferences each time, so it reflects the latest stored DLC
        // list.
        return stateOf(title, chosenUpdate, choice(activity, title), extraDlc, companion, installCompanion);
    }

    /** The build state for this title from its parts; used by {@link #state()} and
        {@link #resumeState}. */
    private static State stateOf(LibraryScanner.Title title, LibraryScanner.Source chosenUpdate,
                                 FileChoice take, Iterable<File> extraDlc,
                                 CompanionPort.Item companion, boolean installCompanionOf) {
        // Shared by the open page and resumeState, so both build exactly the same State from the
        // same parts.
        State state = new State();
        state.titleId = title.titleId;
        state.name = title.name;
        state.base = title.base == null ? null : title.base.file;
        state.needsImport = title.base != null && title.base.needsImport();
        state.baseVersion = title.base == null ? 0 : title.base.version;
        if (chosenUpdate != null && chosenUpdate.needsImport()) {
            state.update = chosenUpdate.file;
            state.updateVersion = chosenUpdate.version;
        }
        // Example: a chosen update still to import with version 196608 gives take.update 196608. A
        // chosen update already in the .nup gives -1. No chosen update keeps 0 when the stored
        // choice was 0, else -1.
        state.take = new FileChoice(
                chosenUpdate == null ? (take.update != 0L ? -1L : 0L)
                        : state.update != null && chosenUpdate.version > 0 ? chosenUpdate.version
                        : -1L,
                take.without);
        for (LibraryScanner.Source d : title.dlcs) {
            // Only DLC still to import and taken by the choice join; those in the .nup are already
            // inside.
            if (d.needsImport() && take.dlc(d.titleId) && !state.dlcs.contains(d.file)) state.dlcs.add(d.file);
        }
        for (File extra : extraDlc) {   /* DLC added by hand join the build */
            boolean known = false;
            // A hand-added file joins only when it exists, is not a scanned DLC and is not already
            // listed.
            for (LibraryScanner.Source d : title.dlcs) known |= d.file.equals(extra);
            if (extra.isFile() && !known && !state.dlcs.contains(extra)) state.dlcs.add(extra);
        }
        state.home = title.home;
        state.launch = title.launch;
        // Example: home /games/Zelda gives /games/Zelda/Zelda.nup for an import; a built game
        // builds on its launch file.
        if (state.home != null) state.nup = state.needsImport ? new File(state.home, state.home.getName() + ".nup")
                : state.launch;
        state.companionRoot = title.companionRoot();
        // Companion fields are filled only when a companion exists and installing it is on.
        if (companion != null && installCompanionOf) {
            state.companionPackage = companion.packageName;
            state.companionVersion = companion.version;
            state.installCompanion = true;
            state.companionItem = companion;
        }
        return state;
    }

    /** This title's build state from its stored choices. */
    static State resumeState(Activity activity, LibraryScanner.Title title,
                             CompanionPort.Item companion) {
        // Rebuilds the State from what is stored, for callers without an open sheet.
        List<File> dlcs = new ArrayList<>();
        for (String path : PeanutsPrefs.chosenDlc(activity, title.titleId)) {
            dlcs.add(new File(path));
        }
        return stateOf(title, chosenOf(activity, title), choice(activity, title),
                dlcs, companion, companion != null && PeanutsPrefs.installCompanion(activity, title.titleId));
    }

    /** The update part stored for a title. */
    private static LibraryScanner.Source chosenOf(Activity activity, LibraryScanner.Title title) {
        return LibraryScanner.update(activity, title);
    }

    /** Choose the build folder for this game: the default or one of the build folders. */
    private void pickBuildFolder() {
        // The folder cannot change while this game builds.
        Library lib = Library.now();
        if (lib != null && lib.building(titleId)) return;
        List<String> folders = PeanutsPrefs.buildDirs(activity);
        CharSequence[] rows = new CharSequence[folders.size() + 1];
        // Row 0 is the default, showing the first build folder when there is one.
        rows[0] = folders.isEmpty() ? "Default location"
                : "Default: " + folders.get(0);
        for (int i = 0; i < folders.size(); i++) rows[i + 1] = folders.get(i);
        String chosen = PeanutsPrefs.chosenBuildDir(activity, titleId);
        // indexOf gives -1 for no chosen folder or one no longer listed, so row 0 (default) is
        // preselected.
        new AlertDialog.Builder(activity)
                .setTitle("Build destination")
                .setSingleChoiceItems(rows, folders.indexOf(chosen) + 1, (d, w) -> {
                    d.dismiss();
                    // Row 0 stores null, which means the default folder.
                    chooseBuildFolder(w == 0 ? null : folders.get(w - 1));
                })
                .setPositiveButton("Add folder\u2026", (d, w) -> LibrarySettings.addBuildFolder(activity))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Apply a chosen build folder and repaint. */
    void chooseBuildFolder(String path) {
        PeanutsPrefs.chosenBuildDir(activity, titleId, path);
        refresh();
    }

    /** Start the build; an untested version asks first. */
    private void startBuild() {
        // Does nothing while a picked update is still being read.
        if (title == null || probing != null) return;
        if (chosenVersionState() == LibraryScanner.VersionState.UNSUPPORTED) {
            // An untested version needs confirmation and is then built with buildAnyway set.
            long chosen = chosenUpdate != null ? chosenUpdate.version : LibraryScanner.baseVersion(title);
            PUi.confirmDanger(activity, "Build anyway?",
                    "Version " + versionText(chosen) + " is untested. This app version "
                            + "supports " + supportedShortText() + ". The build goes on "
                            + "without that check, so the game may not start, may crash "
                            + "or may draw parts wrongly, and its first build is slower "
                            + "because it looks at every shader. Your game files and "
                            + "saves do not change.",
                    "Build anyway", () -> doStartBuild(true));
            return;
        }
        doStartBuild(false);
    }

    private void doStartBuild(boolean buildAnyway) {
        // Haptics play on the page when it exists, else on the window.
        View touch = box != null ? box : activity.getWindow().getDecorView();
        Library lib = Library.now();
        if (lib == null) return;
        /* A .nup that no longer matches the choice is imported again first. */
        if (title.status != LibraryScanner.Status.READY && differs(activity, title)) {
            // A game to build whose .nup no longer matches the choice is imported again instead;
            // reopen scrolls to the top and redraws.
            importAgain(activity, lib, title, companion, () -> { toTop = true; refresh(); }, null, buildAnyway);
            return;
        }
        // The base and the game folder are checked again here, since startBuild can be reached by
        // the Y key as well as by the button.
        State state = state();
        state.buildAnyway = buildAnyway;
        if (state.base == null) {
            Haptics.play(touch, Haptics.Word.REJECT);
            Toast.makeText(activity, "No base game found", Toast.LENGTH_SHORT).show();
            return;
        }
        if (state.home == null) {
            Haptics.play(touch, Haptics.Word.REJECT);
            Toast.makeText(activity, "Set the game folder first in Settings \u203a Library", Toast.LENGTH_LONG).show();
            return;
        }
        // A reason from the library means the build did not start and is shown as a dialog.
        String reason = lib.startBuild(state);
        if (reason != null) {
            Haptics.play(touch, Haptics.Word.REJECT);
            new AlertDialog.Builder(activity).setTitle("Build").setMessage(reason).setPositiveButton("OK", null).show();
            return;
        }
        // Scrolls up and redraws only when the game is building or queued.
        if (lib.building(titleId) || Library.queued(titleId) != null) {
            Haptics.play(touch, Haptics.Word.HEAVY);
            toTop = true;
            refresh();
        }
    }

    /** A file the player picked for this game's update or DLC. */
    void picked(int request, File file) {
        // Nothing is stored for a game the scan does not know.
        if (title == null) return;
        if (request == REQ_UPDATE) {
            // The path is stored at once with -1 (follow newest) until the file's version is
            // known.
            PeanutsPrefs.chosenUpdate(activity, titleId, file.getPath());
            PeanutsPrefs.takeUpdate(activity, titleId, -1L);
            /* A file the scan knows answers at once; any other is read first. */
            LibraryScanner.Source known = null;
            // A file the scan already lists is taken at once, and its version is stored if above
            // 0.
            for (LibraryScanner.Source u : title.updates) if (u.file.equals(file)) known = u;
            if (known != null) {
                probing = null;
                chosenUpdate = known;
                if (known.version > 0) PeanutsPrefs.takeUpdate(activity, titleId, known.version);
                choiceChanged();
                return;
            }
            // Marks the file as being read, which blocks Build until the probe answers.
            probing = file;
            final String game = titleId;
            new Thread(() -> {
                LibraryScanner.Source part = null;
                // The last part of kind 1 that the probe returns is used; when there is none, a
                // part with version 0 stands in.
                for (LibraryScanner.Source s : new LibraryScanner(activity).probe(file)) if (s.kind == 1) part = s;
                if (part == null) part = new LibraryScanner.Source(file, 1, game, game, 0L, "", "");
                LibraryScanner.Source result = part;
                activity.runOnUiThread(() -> {
                    /* The picked file joins the game's updates. */
                    LibraryScanner.Source member = null;
                    for (LibraryScanner.Source u : title.updates) if (u.file.equals(file)) member = u;
                    if (member == null) {
                        // The file joins the title's updates, sorted newest first, even when
                        // another file was picked meanwhile.
                        title.updates.add(result);
                        title.updates.sort((a, b) -> Long.compare(b.version, a.version));
                    }
                    if (!file.equals(probing)) return;      /* another file was picked meanwhile */
                    probing = null;
                    // A member already present wins over the probe's part.
                    chosenUpdate = member != null ? member : result;
                    if (chosenUpdate.version > 0) PeanutsPrefs.takeUpdate(activity, titleId, chosenUpdate.version);
                    choiceChanged();
                });
            }, "peanuts-probe").start();
        } else if (request == REQ_DLC) {
            // Files that BuildRequest does not accept as DLC are refused with a toast and nothing
            // is stored.
            if (!BuildRequest.isDlcFile(file)) {
                Toast.makeText(activity,
                        "Choose a DLC file (.nsp, .nsz, .xci or .xcz). Unsupported file: "
                                + file.getName(), Toast.LENGTH_LONG).show();
                return;
            }
            // Adding the same file twice keeps one entry; the list is stored either way.
            if (!extraDlc.contains(file)) extraDlc.add(file);
            saveDlc();
        }
        refresh();
    }

    /** The files area: import a pack and add to the home screen. */
    void filesArea(LinearLayout column) {
        // Only the entries that apply are added; an empty card gets one line instead.
        LinearLayout card = PUi.add(column, PUi.listCard(activity), 4);
        if (title != null && PackImportUi.offered(title)) {
            PUi.Setting importPack = new PUi.Setting(activity, "📲", "Import pack\u2026",
                    Haptics.on(Haptics.Word.TICK, v -> PackImportUi.offer(activity,
                            Library.now(), title, chosenUpdate)))
                    .value("A .zip or a pack folder made elsewhere").chevron(activity);
            tile(importPack, "pack-in");
            card.addView(importPack.view);
        }
        if (GameShortcuts.supported(activity)) {
            PUi.Setting pin = new PUi.Setting(activity, "🏠", "Add to home screen",
                    Haptics.on(Haptics.Word.CLICK, v -> addToHomeScreen()))
                    .value("A shortcut that opens this game").chevron(activity);
            tile(pin, "shortcut");
            card.addView(pin.view);
        }
        if (card.getChildCount() == 0) {
            card.addView(PUi.small(activity, "Its files show here once it is built."));
        }
        Haptics.watch(column);
    }

    /** The help area: share the build log, and the title id. */
    void helpArea(LinearLayout column) {
        // Shares the newest build log of this game and shows its title id.
        LinearLayout card = PUi.add(column, PUi.listCard(activity), 4);
        PUi.Setting send = new PUi.Setting(activity, "📨", "Share build log",
                Haptics.on(Haptics.Word.TICK, v -> BuildLogUi.shareLog(activity, titleId, name, null, null)))
                .value("The newest build of this game, for a bug report").chevron(activity);
        tile(send, "log");
        card.addView(send.view);
        PUi.Setting id = new PUi.Setting(activity, "ℹ️", "Title ID", null).value(titleId);
        tile(id, "info");
        card.addView(id.view);
        Haptics.watch(column);
    }

    /** Pin this game to the launcher, with its icon read in the background. */
    private void addToHomeScreen() {
        // The icon is read and decoded off the main thread; the shortcut is pinned back on it,
        // without a cover when none could be read.
        LibraryScanner.Title t = title;
        if (t == null) return;
        new Thread(() -> {
            File art = LibraryScanner.icon(activity, t);
            Bitmap cover = art == null ? null : BitmapFactory.decodeFile(art.getPath());
            activity.runOnUiThread(() -> GameShortcuts.pin(activity, t.titleId, t.name, cover));
        }, "peanuts-shortcut").start();
    }

    /** Keys changed while this page is open. */
    void keysChanged() {
        // Keys affect the main button and the setup card, so the whole page is drawn again.
        refresh();
    }

    /** Store the DLC files added by hand. */
    private void saveDlc() {
        // Stores every hand-added path, which the constructor and resumeState read back.
        List<String> paths = new ArrayList<>();
        for (File file : extraDlc) paths.add(file.getPath());
        PeanutsPrefs.chosenDlc(activity, titleId, paths);
    }

    /** Another surface changed this game: redraw here if it is what is open. */
    static void closeIfOpen(String titleId) {
        // Despite its name it redraws the open page of this game; a failure there is swallowed.
        GameSheet page = current;
        if (page != null && page.titleId.equalsIgnoreCase(titleId)) {
            try {
                page.refresh();
            } catch (RuntimeException ignored) {
                /* A failed redraw of the open page is ignored. */
            }
        }
    }

    /** The game whose page is open and attached now, or null. */
    static String openTitle() {
        // Names the game only while its page is attached.
        GameSheet page = current;
        return page != null && page.box != null && page.box.isAttachedToWindow()
                ? page.titleId : null;
    }

    /** The update stored for a title. */
    static LibraryScanner.Source storedUpdate(Activity activity, LibraryScanner.Title title) {
        return chosenOf(activity, title);
    }

    /** Whether building this game would ask first, its chosen version being untested. */
    static boolean wouldAsk(Activity activity, LibraryScanner.Title title) {
        // Mirrors chosenVersionState() with the stored update, for callers without a sheet.
        if (title.supportedBuilds.isEmpty()) return false;
        LibraryScanner.Source update = storedUpdate(activity, title);
        long chosen = update != null ? update.version : LibraryScanner.baseVersion(title);
        return !title.supportedBuilds.containsKey(chosen);
    }

    /** A version as "v" and a number: the high part when the low 16 bits are zero. */
    private static String versionText(long version) {
        // Examples: 0 gives "v0"; 196608 (low 16 bits zero) gives "v3"; 65537 gives "v65537".
        if (version == 0) return "v0";
        return (version & 0xFFFF) == 0 ? "v" + (version >> 16) : "v" + version;
    }
}
