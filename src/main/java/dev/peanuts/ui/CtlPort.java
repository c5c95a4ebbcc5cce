package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.Reimport;
import dev.peanuts.pack.FirstImport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Reads and drives of the home, game page and builds page for remote
 * control, instead of reaching into {@link Library} or
 * {@link GameSheet} directly.
 */
public final class CtlPort {

    private CtlPort() {}

    /** The home page's state in one map (null = home not drawn yet). */
    public static Map<String, Object> home() {
        Library lib = Library.now();
        // Null until a Library exists, which is how callers tell that home has not been drawn.
        if (lib == null) return null;
        // Insertion order gives the reply a fixed key order.
        Map<String, Object> home = new LinkedHashMap<>();
        home.put("filter", lib.filterName());
        home.put("find", lib.findText());
        home.put("view", lib.viewName());
        home.put("chosen", lib.chosenTitle());
        home.put("show_hidden", lib.hiddenShown());
        home.put("scanning", lib.scanningNow());
        home.put("layout", lib.layout());
        return home;
    }

    /** The TitleId of the open game page, or null. */
    public static String sheetTitle() {
        return GameSheet.openTitle();
    }

    /** The builds page's open tab, or null. */
    public static String buildsTab() {
        return BuildsPage.tabShown();
    }

    /** Opens the builds page on {@code tab}. */
    public static void openBuilds(Activity a, String tab) {
        BuildsPage.openTab(a, tab);
    }

    /** Backs out of the builds page. */
    public static void closeBuilds(Activity a) {
        BuildsPage.onBack(a);
    }

    /** Whether screens-off is engaged. */
    public static boolean screensOff() {
        return ScreensOff.on();
    }

    /** True once a home surface has been drawn (lib != null). */
    public static boolean hasHome(Activity a) {
        return Library.of(a) != null;
    }

    /** Switches the library view; returns the filter now shown, or null
     *  before home is drawn. */
    public static String view(Activity a, String find, String lists) {
        return view(a, find, lists, null);
    }

    /** As above, and first stores {@code surface} as the home view when
     *  given. */
    public static String view(Activity a, String find, String lists, String surface) {
        Library lib = Library.of(a);
        if (lib == null) return null;
        if (surface != null) PeanutsPrefs.homeView(a, surface);
        lib.view(find, lists);
        return lib.filterName();
    }

    /** The key of the stored home view. */
    public static String homeView(Activity a) {
        // The stored value is turned into an index into KEYS.
        return HomeViews.KEYS[HomeViews.of(PeanutsPrefs.homeView(a))];
    }

    /** Triggers a background title scan (no tap needed). */
    public static boolean rescan(Activity a) {
        // Returns without waiting for the scan; false only when home is missing.
        if (Library.of(a) == null) return false;
        Library.rescan(a);
        return true;
    }

    /** The foreground build card, or null if no build is in flight. */
    public static Map<String, Object> buildCard() {
        Library.Build c = Library.buildNow();
        if (c == null) return null;
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("title_id", c.titleId);
        card.put("name", c.name);
        card.put("step", c.step);
        card.put("percent", c.percent);
        card.put("failed", c.failed);
        // error and code appear only on a failed card, so readers must allow for them being
        // absent.
        if (c.failed) {
            card.put("error", c.error);
            card.put("code", c.code);
        }
        return card;
    }

    /** Whether building this title would first ask the game page's
     *  question. */
    public static boolean wouldAsk(Activity a, String titleId) {
        Library lib = Library.of(a);
        // False when home is missing or the title is unknown.
        LibraryScanner.Title t = lib == null ? null : lib.title(titleId);
        return t != null && GameSheet.wouldAsk(a, t);
    }

    /**
     * Command-driven first build of a listed game. Returns {@code null}
     * when the build started (the answer is the build card), else
     * {@code [err, msg]}.
     */
    public static String[] build(Activity a, String titleId, boolean buildAnyway) {
        // The checks run in this order and the first one that fails names the error, so reordering
        // them changes the code a caller sees.
        Library lib = Library.of(a);
        if (lib == null) return new String[]{"no_home", "Home was not drawn yet."};
        LibraryScanner.Title t = lib.title(titleId);
        if (t == null) return new String[]{"unknown_title", titleId + " is not in the library (scan first)."};
        if (t.status == LibraryScanner.Status.NO_PROFILE)
            return new String[]{"not_in_app", String.valueOf(Upstream.profileMissing(t.titleId, t.name))};
        if (lib.building(titleId))
            return new String[]{"busy", t.name + " is being built now. Wait for it to finish."};
        Library.Build build = Library.buildNow();
        // A failed card for this same title (case ignored) lets it be built again even though it
        // reads READY.
        boolean failedBuild = build != null && build.failed
                && build.titleId.equalsIgnoreCase(titleId);
        if (t.status == LibraryScanner.Status.READY && !failedBuild)
            return new String[]{"already_built", t.name + " is built already. This command makes the first build only (prepare remakes what does not fit, reimport makes the .nup again)."};
        if (t.base == null)
            return new String[]{"no_base", "No base game found. Only an update or DLC is in the folder."};
        // The file may have moved or gone since the scan.
        if (!t.base.file.exists())
            return new String[]{"file_missing", "The base file is no longer where the app found it: " + t.base.file.getName()};
        LibraryScanner.Source u = GameSheet.storedUpdate(a, t);
        if (u != null && !u.file.exists())
            return new String[]{"file_missing", "The update file is no longer where the app found it: " + u.file.getName()};
        if (t.home == null)
            return new String[]{"no_game_dir", "Set the game folder first (Settings › Library)."};
        if (!PeanutsPrefs.hasKeys(a))
            return new String[]{"no_keys", "Add your keys first (Settings › Console), then build."};
        if (!PeanutsPrefs.hasFonts(a))
            return new String[]{"no_firmware", "Add your firmware first (Settings › Console), then build."};
        // The game page's question, answered here by buildAnyway.
        if (!buildAnyway && GameSheet.wouldAsk(a, t))
            return new String[]{"wrong_version",
                    "This version is not one of this app's versions of " + t.name
                            + ": the game page asks \"Build anyway?\" first. The job command's try_anyway with this title_id gives that answer."};
        // A .nup that no longer holds what its page chose must be reimported.
        if (GameSheet.differs(a, t))
            return new String[]{"refused", "The .nup of " + t.name
                    + " does not hold what was chosen on its page: the reimport command makes it again."};
        // The page's own starting choices, with the companion for this title.
        GameSheet.State body = GameSheet.resumeState(a, t,
                CompanionPort.forTitle(Library.catalogNow(), t.titleId));
        body.buildAnyway = buildAnyway;
        String err = lib.startBuild(body);
        // A null from startBuild means the build began.
        return err == null ? null : new String[]{"refused", err};
    }

    /**
     * Remakes a game's .nup from its dumps, filling {@code plan} with
     * what would be done. Without {@code confirm} nothing is written and
     * the answer asks for it. When space is low, only
     * {@code deleteFirst} (clearing the old .nup first) lets it go on,
     * and only if it then fits. Returns {@code null} once started, else
     * {@code [err, msg]}.
     */
    public static String[] reimport(Activity a, String titleId, boolean confirm, boolean deleteFirst, java.util.Map<String, Object> plan) {
        Library lib = Library.of(a);
        if (lib == null) return new String[]{"no_home", "Home was not drawn yet."};
        LibraryScanner.Title t = lib.title(titleId);
        if (t == null) return new String[]{"unknown_title", titleId + " is not in the library (scan first)."};
        if (t.status == LibraryScanner.Status.NO_PROFILE)
            return new String[]{"not_in_app", String.valueOf(Upstream.profileMissing(t.titleId, t.name))};
        if (lib.building(titleId))
            return new String[]{"busy", t.name + " is being built now. Wait for it to finish."};
        if (t.base == null || !t.base.isNup())
            return new String[]{"not_a_nup", "Import again makes a game's .nup anew: " + t.name + " has none ("
                    + (t.base == null ? "no base game found" : t.base.file.getName()) + ")."};
        if (!PeanutsPrefs.hasKeys(a))
            return new String[]{"no_keys", "Add your keys first (Settings › Console), then import."};
        if (!PeanutsPrefs.hasFonts(a))
            return new String[]{"no_firmware", "Add your firmware first (Settings › Console), then import."};
        // plan is filled before the missing-dump and space checks, so those refusals still carry
        // it; the earlier refusals leave it untouched.
        Reimport.Plan p = GameSheet.plan(a, t);
        plan.put("nup", p.nup.getPath());
        plan.put("old_bytes", p.oldBytes);
        plan.put("base", p.base == null ? null : p.base.getPath());
        plan.put("update", p.update == null ? null : p.update.getPath());
        plan.put("update_version", p.update == null ? null : p.updateVersion);
        java.util.List<String> ds = new java.util.ArrayList<>();
        for (java.io.File d : p.dlcs) ds.add(d.getPath());
        plan.put("dlc", ds);
        plan.put("need_bytes", p.needBytes);
        // Long.MAX_VALUE is reported as null, meaning free space is unknown.
        plan.put("free_bytes", p.freeBytes == Long.MAX_VALUE ? null : p.freeBytes);
        if (p.missing != null) return new String[]{"dumps_missing", p.missing};
        // With low space it goes on only when deleteFirst is set and removing the old .nup makes
        // it fit. The message names that choice when it would work.
        if (p.lowSpace() && !(deleteFirst && p.fitsWithoutOld())) {
            String why = Reimport.lowSpace(p)
                    + (p.fitsWithoutOld() ? " That second choice is -e delete_first true." : "");
            return new String[]{"low_space", why};
        }
        // deleteFirst counts only when space is low; otherwise del is false.
        boolean del = deleteFirst && p.lowSpace();
        plan.put("delete_first", del);
        // Unconfirmed: say what would happen and how to confirm it.
        if (!confirm) return new String[]{"needs_confirm",
                (del ? Reimport.deleteFirst(p, t.name) + " Found: " + Reimport.found(p) + "."
                        : Reimport.confirm(p, t.name)) + " Add -e confirm true."};
        String err = GameSheet.reimport(a, lib, t,
                CompanionPort.forTitle(Library.catalogNow(), t.titleId), p, del, false);
        return err == null ? null : new String[]{"refused", err};
    }

    /**
     * Imports a pack for a game from a path (a file or a folder).
     * Returns {@code [err, msg]} when refused, else {@code null} once the
     * import started; its outcome goes to {@code done}.
     */
    public static String[] importPack(Activity a, String titleId,
                                      String path, Consumer<String[]> done) {
        Library lib = Library.of(a);
        LibraryScanner.Title t = lib == null ? null : lib.title(titleId);
        String[] refusal = PackImportUi.refusal(a, lib, t, titleId);
        if (refusal != null) return refusal;
        java.io.File source = new java.io.File(path);
        // The path must exist now, as a file or as a folder.
        if (!source.isFile() && !source.isDirectory())
            return new String[]{"no_file", path + " is neither a file nor a folder."};
        FirstImport.Game g = PackImportUi.game(a, t, GameSheet.storedUpdate(a, t));
        // A pack already there is never replaced from here.
        if (new java.io.File(g.target, "pack.tsv").isFile())
            return new String[]{"pack_there", g.target + " holds a pack already, and this command replaces none. Import the pack on the game page."};
        // Returns at once; the outcome reaches done later.
        PackImportUi.start(a, g, source, done::accept);
        return null;
    }

    /** Is {@code titleId} the game building right now? */
    public static boolean building(Activity a, String titleId) {
        Library lib = Library.of(a);
        return lib != null && lib.building(titleId);
    }

    /** The font gate's refusal for these files, or null. */
    public static String fonts(Activity a, String regionArg, String path) {
        return FontGate.refusal(a, regionArg, path);
    }

    /**
     * Home's rows: every manifest entry, named from the scan where its
     * game folder matches, plus every scanned title the manifest does
     * not list.
     */
    public static List<Row> rows(Context c) {
        List<LibraryScanner.Title> scanned = Library.titlesNow();
        List<Row> out = new ArrayList<>();
        Set<LibraryScanner.Title> joined = new HashSet<>();
        for (Upstream.Entry e : Upstream.games(c)) {
            Row r = new Row();
            r.titleId = e.titleId;
            r.name = e.name;
            r.game = e.gameDir;
            // An empty packDir means no pack.
            r.pack = e.packDir.isEmpty() ? null : e.packDir;
            r.listed = true;
            r.state = !Upstream.hasProfile(e.titleId) ? "not_in_app"
                    : e.ready ? "ready" : "build";
            // Prefer the scanned name where the game folder matches.
            for (LibraryScanner.Title t : scanned) {
                // File.equals compares path strings, so two spellings of one folder do not match.
                // The first matching title wins.
                if (t.launch != null && new java.io.File(e.gameDir).equals(t.launch)) {
                    // Joined titles are skipped in the second loop.
                    joined.add(t);
                    if (!t.name.isEmpty()) r.name = t.name;
                    break;
                }
            }
            // This is the "peanuts" folder beside the pack folder: pack /x/packs/A gives
            // /x/packs/peanuts. It is null with no pack or no parent.
            r.companionRoot = r.pack == null ? null
                    : new java.io.File(r.pack).getParentFile() == null ? null
                    : new java.io.File(new java.io.File(r.pack).getParentFile(),
                    "peanuts");
            out.add(r);
        }
        // Titles that only the scan saw; listed stays false.
        for (LibraryScanner.Title t : scanned) {
            if (joined.contains(t)) continue;
            Row r = new Row();
            r.titleId = t.titleId;
            r.name = t.name;
            // Prefers the launch path, then the base file, else null.
            r.game = t.launch != null ? t.launch.getPath() : t.base == null ? null : t.base.file.getPath();
            r.pack = t.packDir == null ? null : t.packDir.getPath();
            // Any status besides READY and BUILD shows as not_in_app.
            r.state = t.status == LibraryScanner.Status.READY ? "ready"
                    : t.status == LibraryScanner.Status.BUILD ? "build" : "not_in_app";
            r.companionRoot = t.companionRoot();
            out.add(r);
        }
        return out;
    }

    /** One home row (see {@link #rows}). */
    public static final class Row {
        public String titleId;
        public String name;
        /** The game's path, or null when none is known. */
        public String game;
        public String pack;
        /** The companion root, or null. */
        public java.io.File companionRoot;
        /** "ready", "build" or "not_in_app". */
        public String state;
        /** True when the manifest lists it; false when only the scan saw it. */
        public boolean listed;
    }
}
