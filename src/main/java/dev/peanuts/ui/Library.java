package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.GamePagePort;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildListener;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.build.BuildRequest;
import dev.peanuts.ctl.Ctl;
import dev.peanuts.folders.FolderKinds;
import dev.peanuts.folders.FolderList;
import dev.peanuts.launch.PlayLedger;
import dev.peanuts.launch.PlayTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The home: the library of games drawn into the launcher's holder, or the setup guide while
 * setup is needed. It keeps the last scan for every other surface, starts scans and builds, and
 * tells the bottom screen which game is chosen.
 */
public final class Library {

    private static final String TAG = "peanuts.library";
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The filter keys, in HomeFilters' order. */
    static final String[] FILTERS = {"all", "building", "ready", "build", "not_in_app"};
    private static final String[] FILTER_NAMES = {"All", "Building", "Ready", "To build", "Not in this app"};

    private static Library current;
    /** The last scan's titles; never null. */
    private static volatile List<LibraryScanner.Title> titles = Collections.emptyList();
    private static volatile boolean scannedOnce;
    private static volatile List<CompanionPort.Item> catalog = Collections.emptyList();
    private static boolean catalogAsked;
    private static final Map<String, Bitmap> ICONS = new ConcurrentHashMap<>();
    private static final Set<String> ICON_TRIED = Collections.synchronizedSet(new HashSet<>());
    private static int scanRun;

    private final Activity activity;
    private final LinearLayout holder;
    private final Runnable openSettings;
    private boolean scanning;
    private boolean inSetup;
    private int filter = HomeFilters.ALL;
    private String find = "";
    private String chosen;
    private final Map<String, View> tiles = new HashMap<>();
    /** The cover of each tile shown, for the flights. */
    private final Map<String, View> covers = new HashMap<>();
    private LazyGrid grid;
    private Hammer hammer;
    private final Runnable buildWatch = this::buildMoved;

    private Library(Activity activity, LinearLayout holder, Runnable openSettings) {
        this.activity = activity;
        this.holder = holder;
        this.openSettings = openSettings;
        holder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            @Override public void onViewDetachedFromWindow(View v) { away(); }
        });
    }

    // ---- the launcher's calls ----

    /**
     * Draws the home into {@code holder} (the setup guide while setup is needed) and, for a new
     * launcher, scans the folders. {@code openSettings} opens the Settings page.
     */
    public static Library show(Activity a, LinearLayout holder, Runnable openSettings) {
        Library lib = current;
        // A new launcher reads the folders again: they may have changed while it was away.
        boolean fresh = lib == null || lib.activity != a;
        if (fresh || lib.holder != holder) {
            if (lib != null) BuildPipeline.unobserve(lib.buildWatch);
            lib = new Library(a, holder, openSettings);
            current = lib;
            BuildPipeline.observe(lib.buildWatch);
        }
        lib.draw();
        if (!lib.inSetup) PagePlace.uncover(scrollOf(holder));
        if (fresh) {
            rescan(a);
            HomePinch.watch(a, () -> of(a) != null && !of(a).inSetup && of(a).holder.isAttachedToWindow(),
                    dir -> of(a) != null && of(a).pinched(dir));
        }
        return lib;
    }

    /** The launcher goes away: the home is no longer drawn. */
    public static void gone(Activity a) {
        Library lib = current;
        if (lib == null || lib.activity != a) return;
        BuildPipeline.unobserve(lib.buildWatch);
        current = null;
    }

    /** Back on the home: true when it was taken (find closed, filter reset or setup stepped). */
    public static boolean onBack(Activity a) {
        Library lib = of(a);
        if (lib == null) return false;
        if (lib.inSetup) return SetupPage.onBack(a);
        HomeDock dock = HomeDock.of(lib.layer());
        if (dock != null && dock.finding()) {
            dock.close();
            return true;
        }
        if (!lib.find.isEmpty() || lib.filter != HomeFilters.ALL) {
            lib.view(FILTERS[HomeFilters.ALL], "");
            return true;
        }
        return false;
    }

    // ---- what other surfaces read ----

    public static Library now() {
        return current;
    }

    public static Library of(Activity a) {
        Library lib = current;
        return lib != null && lib.activity == a ? lib : null;
    }

    static List<LibraryScanner.Title> titlesNow() {
        return titles;
    }

    static boolean scannedOnce() {
        return scannedOnce;
    }

    /** Reads the folders again in the background; the home redraws when done. */
    public static void rescan(Activity a) {
        Library lib = of(a);
        if (lib == null) lib = current;
        final Library owner = lib;
        if (owner != null) {
            owner.scanning = true;
            if (owner.inSetup) owner.draw();
        }
        final int run = ++scanRun;
        final android.content.Context app = a.getApplicationContext();
        new Thread(() -> {
            List<LibraryScanner.Title> found;
            try {
                found = new LibraryScanner(app).scan();
            } catch (RuntimeException e) {
                Log.w(TAG, "scan: " + e);
                found = null;
            }
            final List<LibraryScanner.Title> done = found;
            UI.post(() -> scanned(a, run, done));
        }, "peanuts-scan").start();
    }

    private static void scanned(Activity a, int run, List<LibraryScanner.Title> found) {
        // A later scan replaces this one's result.
        if (run != scanRun) return;
        // A scan that failed keeps the titles of the last one. A failed first scan has none to keep,
        // so the home says no games were found and offers a rescan.
        if (found == null) {
            scannedOnce = true;
            Library kept = current;
            if (kept != null) {
                kept.scanning = false;
                kept.draw();
            }
            LibrarySettings.scanned();
            PackImportUi.scanned(kept != null ? kept.activity : a);
            return;
        }
        titles = Collections.unmodifiableList(new ArrayList<>(found));
        scannedOnce = true;
        firstSeen(a, found);
        Library lib = current;
        if (lib != null) {
            lib.scanning = false;
            lib.draw();
        }
        // An open game page shows what the scan found, such as a game a build has just made.
        Runnable page = GamePage.again();
        if (page != null) page.run();
        Ctl.libraryChanged();
        LibrarySettings.scanned();
        Activity front = lib != null ? lib.activity : a;
        PackImportUi.scanned(front);
        catalog(front);
        icons(front, found);
        // The kits ahead follow the library; a built game's kept kit is checked for a fix.
        List<String> library = new ArrayList<>();
        Map<String, File> fixes = new LinkedHashMap<>();
        for (LibraryScanner.Title t : found) {
            if (t.status == LibraryScanner.Status.NO_PROFILE) continue;
            library.add(t.titleId);
            if (t.status == LibraryScanner.Status.READY && t.packDir != null) fixes.put(t.titleId, t.packDir);
        }
        dev.peanuts.build.KitsAhead.library(front, library, fixes);
    }

    /** A game of the home starts: the bottom screen shows its launch card. */
    public static void launching(String titleId, String name) {
        BottomScreen.launching(titleId, name, iconNow(titleId), true);
    }

    /** Settings or folders changed: the home (or the setup guide) is drawn again. */
    public static void changed(Activity a) {
        Library lib = current;
        if (lib != null && !lib.activity.isFinishing()) lib.draw();
    }

    /** The set of screens changed: the chosen game is told to the bottom screen again. */
    static void screensChanged() {
        Library lib = current;
        if (lib != null && lib.chosen != null) lib.focus(lib.title(lib.chosen));
    }

    static List<CompanionPort.Item> catalogNow() {
        return catalog;
    }

    static BuildQueue.Item queued(String titleId) {
        return BuildPipeline.queued(titleId);
    }

    /** The build card of the running or last build, or null when none was started. */
    static Build buildNow() {
        Map<String, Object> s = BuildPipeline.snapshot();
        if (s == null) return null;
        Build b = new Build();
        b.titleId = String.valueOf(s.get("title_id"));
        b.name = String.valueOf(s.get("name"));
        b.step = String.valueOf(s.get("step"));
        b.percent = s.get("percent") instanceof Integer ? (Integer) s.get("percent") : 0;
        b.failed = Boolean.TRUE.equals(s.get("failed"));
        b.error = s.get("error") == null ? null : String.valueOf(s.get("error"));
        b.code = s.get("code") == null ? null : String.valueOf(s.get("code"));
        return b;
    }

    /** Builds every listed game that still needs a build, in the queue. */
    static void buildAll(Activity a) {
        Library lib = of(a) != null ? of(a) : current;
        if (lib == null) return;
        int started = 0;
        for (LibraryScanner.Title t : titles) {
            if (t.status != LibraryScanner.Status.BUILD || t.base == null || lib.building(t.titleId)
                    || queued(t.titleId) != null) continue;
            GameSheet.State s = GameSheet.resumeState(a, t, CompanionPort.forTitle(catalog, t.titleId));
            if (lib.startBuild(s) == null) started++;
        }
        if (started == 0) Toast.makeText(a, "No game is waiting for a build", Toast.LENGTH_SHORT).show();
    }

    static Bitmap iconNow(String titleId) {
        return titleId == null ? null : ICONS.get(titleId.toUpperCase(Locale.ROOT));
    }

    /** A game's cover changed: its tile and the bottom screen show the new one. */
    static void coverChanged(String titleId, Bitmap cover) {
        if (cover == null) ICONS.remove(titleId);
        else ICONS.put(titleId, cover);
        // Pictures are stored on worker threads: the views change on the main one.
        UI.post(() -> {
            BottomScreen.icon(titleId, cover);
            Library lib = current;
            if (lib != null) lib.draw();
        });
    }

    /** The home view picker. */
    static void chooseView(Activity a, Runnable after) {
        int now = HomeViews.of(PeanutsPrefs.homeView(a));
        new AlertDialog.Builder(a)
                .setTitle("Home view")
                .setSingleChoiceItems(HomeViews.NAMES, now, (d, which) -> {
                    d.dismiss();
                    PeanutsPrefs.homeView(a, HomeViews.KEYS[which]);
                    changed(a);
                    if (after != null) after.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** {name, game folder} of a scanned title, or null when the scan did not find it. */
    public static String[] scannedGame(String titleId) {
        for (LibraryScanner.Title t : titles) {
            if (!t.titleId.equalsIgnoreCase(titleId)) continue;
            File dir = t.launch != null ? t.launch : t.base != null ? t.base.file : null;
            return dir == null ? null : new String[]{t.name, dir.getPath()};
        }
        return null;
    }

    /** Queues a Prepare again of a dump behind the running build. */
    public static boolean queuePrepare(Activity a, File dump) {
        String titleId = Upstream.titleIdOf(dump);
        if (titleId == null) return false;
        String name = titleId;
        for (Upstream.Entry e : Upstream.games(a))
            if (e.titleId.equals(titleId) && !e.name.isEmpty()) name = e.name;
        BuildRequest r = new BuildRequest(titleId, name, dump, null, null,
                FolderList.home(PeanutsPrefs.gameDirs(a), dump.getPath()), null);
        return BuildPipeline.start(a, r, null) != 0;
    }

    /** A header action: child 0 the icon, child 1 the label. */
    static View headerAction(Activity a, int icon, String label, String description,
                             View.OnLongClickListener hold, View.OnClickListener click) {
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        int p = PUi.dp(a, 6);
        v.setPadding(p, p, p, p);
        v.setMinimumWidth(PUi.dp(a, 56));
        v.setBackground(PUi.ripple(a, PUi.round(0, 14, 0, 0)));
        ImageView face = new ImageView(a);
        face.setImageDrawable(PUi.icon(a, icon, R.color.bn_text));
        face.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        v.addView(face, new LinearLayout.LayoutParams(PUi.dp(a, 24), PUi.dp(a, 24)));
        TextView word = PUi.text(a, label, 11, R.color.bn_text_2, 600);
        word.setSingleLine(true);
        word.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        v.addView(word, PUi.wrap());
        v.setContentDescription(description);
        v.setClickable(true);
        v.setFocusable(true);
        v.setOnClickListener(click);
        if (hold != null) v.setOnLongClickListener(hold);
        return v;
    }

    /** The ways to a missing kit: download the kits, or import a kit file; then {@code retry}. */
    static Iterable<View> kitButtons(Activity a, Runnable retry, String titleId) {
        List<View> out = new ArrayList<>();
        out.add(PUi.button(a, "Get the kit", PUi.Kind.TONAL,
                Haptics.on(Haptics.Word.TICK, v -> KitsUi.download(a, retry))));
        out.add(PUi.button(a, "Import a kit file", PUi.Kind.SOFT,
                Haptics.on(Haptics.Word.TICK, v -> KitImportUi.pick(a, retry))));
        return out;
    }

    /** The build card as remote control reads it. */
    static final class Build {
        String titleId, name, step;
        int percent;
        boolean failed;
        String error, code;
    }

    // ---- instance ----

    Activity activity() {
        return activity;
    }

    boolean scanningNow() {
        return scanning;
    }

    int gamesShown() {
        // Counted from the last scan: while a page covers the home, its last draw is old.
        return ordered(titles).size();
    }

    String filterName() {
        return FILTERS[filter];
    }

    String findText() {
        return find;
    }

    String viewName() {
        return HomeViews.KEYS[HomeViews.of(PeanutsPrefs.homeView(activity))];
    }

    String chosenTitle() {
        return chosen;
    }

    boolean hiddenShown() {
        return false;
    }

    /** What the home shows: the setup guide or the library. */
    Object layout() {
        return inSetup ? "setup" : "library";
    }

    /** Shows the games of {@code filterKey} (all when unknown) that match {@code findText}. */
    void view(String filterKey, String findText) {
        int f = HomeFilters.ALL;
        for (int i = 0; i < FILTERS.length; i++) if (FILTERS[i].equals(filterKey)) f = i;
        filter = f;
        find = findText == null ? "" : findText.trim();
        draw();
    }

    boolean building(String titleId) {
        Map<String, Object> s = BuildPipeline.snapshot();
        return titleId != null && s != null && Boolean.TRUE.equals(s.get("running"))
                && titleId.equalsIgnoreCase(String.valueOf(s.get("title_id")));
    }

    LibraryScanner.Title title(String titleId) {
        if (titleId == null) return null;
        for (LibraryScanner.Title t : titles) if (t.titleId.equalsIgnoreCase(titleId)) return t;
        return null;
    }

    /** Queues the build the game page chose; null once it is queued, else why not. */
    String startBuild(GameSheet.State s) {
        if (building(s.titleId)) return s.name + " is being built now. Wait for it to finish.";
        if (s.base == null) return "No base game found.";
        BuildRequest r = new BuildRequest(s.titleId, s.name, s.base, s.update, s.dlcs,
                s.home == null ? null : FolderList.home(PeanutsPrefs.gameDirs(activity), s.home.getPath()),
                s.installCompanion ? s.companionPackage : null);
        r.replaceNup = s.replaceNup;
        r.take = s.take;
        r.deleteOldFirst = s.deleteOldFirst;
        r.buildDestination = PeanutsPrefs.chosenBuildDir(activity, s.titleId);
        int[] id = {0};
        id[0] = BuildPipeline.start(activity, r, s.buildAnyway, new BuildListener() {
            @Override
            public void progress(String stage, int percent, String message) {
                buildMoved();
            }

            @Override
            public void done(boolean ready, String message, String code) {
                if (!ready && id[0] != 0 && !Ctl.buildRefused(message) && !activity.isFinishing()
                        && BuildListener.CANCELLED.equals(code) == false && message != null
                        && current != null && current.activity == activity && !scanning) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
                rescan(activity);
            }
        });
        if (id[0] == 0) return "The build of " + s.name + " did not start.";
        draw();
        return null;
    }

    /** Starts again a stopped build with the game's stored choices. */
    void resumeBuild(LibraryScanner.Title t) {
        String why = startBuild(GameSheet.resumeState(activity, t, CompanionPort.forTitle(catalog, t.titleId)));
        if (why != null) Toast.makeText(activity, why, Toast.LENGTH_LONG).show();
    }

    /**
     * As resumeBuild, for a game whose build the queue started and that stopped, or as the Builds
     * page's Resume when the queue was paused with it waiting; false when neither.
     */
    public static boolean resumeBuild(Activity a, String titleId) {
        Library lib = of(a);
        BuildQueue.Item item = BuildPipeline.queue(a).of(titleId);
        if (item != null && item.waiting() && BuildPipeline.held()) {
            BuildPipeline.release(a);
            return true;
        }
        LibraryScanner.Title t = lib == null ? null : lib.title(titleId);
        if (t == null || item == null || !item.stopped()) return false;
        lib.resumeBuild(t);
        return true;
    }

    /** As resumeBuild, building a version this app has not tested. */
    void tryAnyway(LibraryScanner.Title t) {
        GameSheet.State s = GameSheet.resumeState(activity, t, CompanionPort.forTitle(catalog, t.titleId));
        s.buildAnyway = true;
        String why = startBuild(s);
        if (why != null) Toast.makeText(activity, why, Toast.LENGTH_LONG).show();
    }

    // ---- drawing ----

    private void draw() {
        // A page covers the home: its holder is gone, and Back draws the home anew.
        if (holder.getParent() == null) return;
        if (SetupPage.needed(activity)) {
            inSetup = true;
            away();
            SetupPage.fill(activity, holder);
            return;
        }
        if (inSetup) {
            inSetup = false;
            SetupPage.leave(holder);
        }
        FrameLayout layer = layer();
        Map<String, Rect> before = FlipCovers.capture(layer, covers);
        if (grid != null) grid.stop();
        grid = null;
        if (hammer != null) hammer.stop();
        holder.removeAllViews();
        tiles.clear();
        covers.clear();
        View head = header();
        holder.addView(head);
        HomeDock dock = HomeDock.in(layer);
        List<LibraryScanner.Title> all = titles;
        int[] counts = new int[5];
        for (LibraryScanner.Title t : all) counts[kind(t)]++;
        boolean[] chips = HomeFilters.chips(counts[HomeFilters.BUILDING], counts[HomeFilters.READY],
                counts[HomeFilters.BUILD], counts[HomeFilters.NO_PROFILE]);
        filter = HomeFilters.shown(filter, chips);
        View tabs = chips[HomeFilters.ALL] ? PUi.add(holder, chips(chips, counts), 8) : null;
        if (!find.isEmpty()) {
            TextView line = PUi.small(activity, "Games matching \u201c" + find + "\u201d. Tap to show all.");
            line.setOnClickListener(v -> view(FILTERS[filter], ""));
            PUi.add(holder, line, 8);
        }
        List<LibraryScanner.Title> list = ordered(all);
        HomeDock.nameBar(layer, null, null, null);
        if (list.isEmpty()) {
            PUi.add(holder, empty(all.isEmpty()), 16);
        } else {
            PUi.add(holder, games(list), 12);
        }
        holder.addView(new View(activity), new LinearLayout.LayoutParams(1, dock.room()));
        dock.buttons(headerAction(activity, R.drawable.ic_search, "Find", "Find a game", null,
                        Haptics.on(Haptics.Word.CLICK, v -> dock.find(find, typed -> view(FILTERS[filter], typed), null))),
                builds(), headerAction(activity, R.drawable.ic_settings, "Settings", "Settings", null,
                        Haptics.on(Haptics.Word.CLICK, v -> {
                            PagePlace.cover(scrollOf(holder));
                            if (openSettings != null) openSettings.run();
                        })));
        dock.shown(true);
        FlipCovers.run(layer, before, covers, ICONS, PUi.dp(activity, 16));
        List<String> names = new ArrayList<>();
        for (LibraryScanner.Title t : list) names.add(t.name);
        // Placed once laid out, between the header and the dock.
        head.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                head.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (current != Library.this || !head.isAttachedToWindow()) return;
                // The dock follows the page after this pass, where PagePlace puts the home back: that
                // scroll is not the user's. It pins a copy of the tabs while they are scrolled away.
                head.post(() -> {
                    dock.follow(scrollOf(holder));
                    dock.pinTabs(tabs, tabs == null ? null : chips(chips, counts));
                });
                int[] at = new int[2], base = new int[2];
                head.getLocationInWindow(at);
                layer.getLocationInWindow(base);
                LetterRail.show(layer, HomeOrder.letters(names), at[1] - base[1] + head.getHeight()
                        + scrollOf(holder).getScrollY(), dock.room(), (letter, first) -> {
                            if (grid != null) grid.show(first);
                            View tile = tiles.get(list.get(first).titleId);
                            // In touch mode a tile takes no focus: its row is scrolled into view.
                            View row = tile == null ? null : (View) tile.getParent();
                            if (row != null && !tile.requestFocus())
                                row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
                        });
            }
        });
        if (chosen != null && title(chosen) == null) chosen = null;
        if (chosen != null) BottomScreen.playTime(chosen, PlayTime.of(activity, chosen));
        Set<String> ids = new HashSet<>();
        for (LibraryScanner.Title t : list) ids.add(t.titleId);
        BottomScreen.only(ids);
        Ctl.screen();
    }

    private View header() {
        LinearLayout row = PUi.row(activity);
        row.addView(PUi.badge(activity, 36));
        TextView name = PUi.title(activity, activity.getString(R.string.app_name));
        name.setAccessibilityHeading(true);
        name.setPadding(PUi.dp(activity, 12), 0, 0, 0);
        row.addView(name, PUi.weight());
        if (scanning) row.addView(PUi.small(activity, "Looking for your games\u2026"), PUi.wrap());
        Themes.markIn(row);
        return row;
    }

    /** The Builds action: the build mark, in motion while a build runs. */
    private View builds() {
        View v = headerAction(activity, R.drawable.ic_build, "Builds", "Builds: the queue and the history",
                null, Haptics.on(Haptics.Word.CLICK, x -> BuildsPage.open(activity, null)));
        Build b = buildNow();
        if (b == null || !building(b.titleId)) return v;
        hammer = new Hammer(PUi.col(activity, R.color.bn_text));
        hammer.still(!Motion.on());
        ((ImageView) ((ViewGroup) v).getChildAt(0)).setImageDrawable(hammer);
        hammer.start();
        return v;
    }

    /** The home is no longer shown: its dock, letters and name bar go. */
    private void away() {
        if (hammer != null) hammer.stop();
        // A window torn down with the activity is left as it is: a view taken off the layer while
        // the layer detaches its children breaks that walk.
        if (activity.isDestroyed()) return;
        FrameLayout layer = layer();
        HomeDock dock = HomeDock.of(layer);
        if (dock != null) {
            dock.shown(false);
            layer.removeView(dock);
        }
        LetterRail.show(layer, null, 0, 0, null);
        HomeDock.nameBar(layer, null, null, null);
    }

    private FrameLayout layer() {
        return activity.findViewById(android.R.id.content);
    }

    /** A pinch step: the next view (pinching in) or the one before (spreading). */
    private boolean pinched(int dir) {
        int style = HomeViews.of(PeanutsPrefs.homeView(activity));
        PeanutsPrefs.homeView(activity, HomeViews.KEYS[dir > 0 ? HomeViews.next(style)
                : (style + HomeViews.COUNT - 1) % HomeViews.COUNT]);
        draw();
        return true;
    }

    private View chips(boolean[] chips, int[] counts) {
        LinearLayout row = PUi.row(activity);
        for (int i = 0; i < chips.length; i++) {
            if (!chips[i]) continue;
            final int which = i;
            TextView chip = PUi.chip(activity, FILTER_NAMES[i] + (i == HomeFilters.ALL ? "" : " " + counts[i]));
            if (i == filter) chip.setBackground(PUi.round(PUi.col(activity, R.color.bn_banana), 999, 0, 0));
            chip.setFocusable(true);
            chip.setClickable(true);
            chip.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> view(FILTERS[which], find)));
            LinearLayout.LayoutParams lp = PUi.wrap();
            lp.rightMargin = PUi.dp(activity, 8);
            row.addView(chip, lp);
        }
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        return scroll;
    }

    private View empty(boolean none) {
        LinearLayout card = PUi.card(activity);
        if (scanning || !scannedOnce) {
            card.addView(PUi.body(activity, "Looking for your games\u2026"));
            return card;
        }
        card.addView(PUi.heading(activity, none ? "No games found" : "No game matches"));
        List<String> dirs = PeanutsPrefs.gameDirs(activity);
        PUi.add(card, PUi.small(activity, none
                ? (dirs.isEmpty() ? "Add the folder with your games." : "Nothing to play was found in "
                + String.join(", ", dirs) + ". Add another folder, or rescan.")
                : "Change the filter or what you look for."), 6);
        if (none) {
            PUi.add(card, PUi.button(activity, "Add a folder", PUi.Kind.PRIMARY,
                    Haptics.on(Haptics.Word.TICK, v -> LibraryFolders.pick(activity, FolderKinds.GAMES, false))), 12);
            PUi.add(card, PUi.button(activity, "Rescan", PUi.Kind.SOFT,
                    Haptics.on(Haptics.Word.TICK, v -> rescan(activity))), 8);
        }
        return card;
    }

    /** Which filter chip a title falls under. */
    private int kind(LibraryScanner.Title t) {
        if (building(t.titleId) || queued(t.titleId) != null) return HomeFilters.BUILDING;
        switch (t.status) {
            case READY: return HomeFilters.READY;
            case NO_PROFILE: return HomeFilters.NO_PROFILE;
            default: return HomeFilters.BUILD;
        }
    }

    /** The titles the filter and find let through, in the chosen order. */
    private List<LibraryScanner.Title> ordered(List<LibraryScanner.Title> all) {
        String needle = find.toLowerCase(Locale.ROOT);
        List<LibraryScanner.Title> ready = new ArrayList<>(), build = new ArrayList<>(), other = new ArrayList<>();
        Map<String, PlayLedger.Entry> played = PlayTime.all(activity);
        for (LibraryScanner.Title t : all) {
            int k = kind(t);
            if (filter != HomeFilters.ALL && k != filter) continue;
            if (!needle.isEmpty() && !t.name.toLowerCase(Locale.ROOT).contains(needle)
                    && !t.titleId.toLowerCase(Locale.ROOT).contains(needle)) continue;
            (k == HomeFilters.READY ? ready : k == HomeFilters.NO_PROFILE ? other : build).add(t);
        }
        String mode = PeanutsPrefs.librarySort(activity);
        return LibrarySort.all(new ArrayList<>(), ready, build, other,
                LibrarySort.order(mode, (LibraryScanner.Title t) -> t.name,
                        t -> { PlayLedger.Entry e = played.get(t.titleId); return e == null ? 0 : e.last; },
                        t -> PeanutsPrefs.firstSeen(activity, t.titleId),
                        t -> { PlayLedger.Entry e = played.get(t.titleId); return e == null ? 0 : e.ms; }),
                PeanutsPrefs.librarySortGrouped(activity));
    }

    /** The games in the stored view: a grid of tiles, or one shelf of covers. */
    private View games(List<LibraryScanner.Title> list) {
        int style = HomeViews.of(PeanutsPrefs.homeView(activity));
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        if (HomeViews.shelf(style)) {
            List<View> items = new ArrayList<>();
            for (LibraryScanner.Title t : list) items.add(tile(t, 0));
            HomeShelf shelf = new HomeShelf(activity, style == HomeViews.CAROUSEL, new HomeShelf.Listener() {
                @Override
                public void chosen(int i, boolean notify) {
                    focus(list.get(i));
                    named(list.get(i));
                }

                @Override
                public void hold(int i) {
                    openPage(list.get(i));
                }

                @Override
                public void tap(int i) {
                    openPage(list.get(i));
                }

                @Override
                public CharSequence describe(int i) {
                    return list.get(i).name;
                }
            });
            int w = PUi.dp(activity, widthDp);
            int big = HomeViews.bigCover(style, w, activity.getResources().getDisplayMetrics().heightPixels, false, 0);
            int index = Math.max(0, indexOf(list, chosen));
            shelf.set(items, index, big, HomeViews.smallCover(style, big), PUi.dp(activity, 12));
            named(list.get(index));
            shelf.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    big + PUi.dp(activity, HomeViews.below(style, false))));
            return shelf;
        }
        int cols = HomeViews.columns(style, widthDp);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        grid = new LazyGrid(scrollOf(holder), column, list.size(), cols, 12, PUi.dp(activity, 180),
                i -> tile(list.get(i), style == HomeViews.COMPACT ? 48 : 0));
        for (View line : grid.rows()) PUi.add(column, line, 12);
        return column;
    }

    /** The shelf's chosen game in the name bar: its name, play line and state. */
    private void named(LibraryScanner.Title t) {
        PlayLedger.Entry e = PlayTime.of(activity, t.titleId);
        HomeDock.nameBar(layer(), t.name, e != null && e.ms > 0
                ? String.join("", HomeViews.playLine(e.ms, e.lastRun)) : HomeViews.playShort(0), state(t));
    }

    private static ScrollView scrollOf(View v) {
        for (android.view.ViewParent p = v.getParent(); p != null; p = p.getParent())
            if (p instanceof ScrollView) return (ScrollView) p;
        return null;
    }

    private static int indexOf(List<LibraryScanner.Title> list, String titleId) {
        for (int i = 0; i < list.size(); i++) if (list.get(i).titleId.equals(titleId)) return i;
        return -1;
    }

    /** One game: its cover (or initial), name and state. {@code iconDp} 0 fills the width. */
    private View tile(LibraryScanner.Title t, int iconDp) {
        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(iconDp == 0 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        v.setGravity(iconDp == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        int p = PUi.dp(activity, 8);
        v.setPadding(p, p, p, p);
        v.setBackground(PUi.ripple(activity, PUi.round(PUi.col(activity, R.color.bn_card), 20, 0, 0)));
        TextView cover = PUi.tile(activity, t.name, iconDp == 0 ? 96 : iconDp);
        PUi.tileIcon(cover, iconNow(t.titleId));
        v.addView(cover);
        covers.put(t.titleId, cover);
        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView name = PUi.text(activity, t.name, 14, R.color.bn_text, 700);
        name.setMaxLines(2);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        words.addView(name);
        words.addView(PUi.small(activity, state(t)));
        LinearLayout.LayoutParams wp = iconDp == 0 ? PUi.fill() : PUi.weight();
        if (iconDp == 0) wp.topMargin = PUi.dp(activity, 6);
        else wp.leftMargin = PUi.dp(activity, 12);
        v.addView(words, wp);
        v.setClickable(true);
        v.setFocusable(true);
        v.setContentDescription(t.name + ", " + state(t));
        v.setOnTouchListener((view, e) -> {
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN)
                LaunchLift.arm(activity, cover, t.titleId, t.name);
            return false;
        });
        v.setOnFocusChangeListener((view, has) -> { if (has) focus(t); });
        v.setOnClickListener(Feel.launch(view -> openPage(t)));
        tiles.put(t.titleId, v);
        return v;
    }

    private String state(LibraryScanner.Title t) {
        if (building(t.titleId)) {
            Build b = buildNow();
            return "Building" + (b == null ? "" : " " + b.percent + "%");
        }
        if (queued(t.titleId) != null) return "Waiting to build";
        switch (t.status) {
            case READY: return "Ready to play";
            case NO_PROFILE: return activity.getString(R.string.not_supported_yet);
            default: return t.base == null ? "Only updates or DLC found" : "Ready to build";
        }
    }

    /** The game page of a title: its Play, settings and build areas. */
    private void openPage(LibraryScanner.Title t) {
        chosen = t.titleId;
        Rect from = FlipCovers.inWindow(covers.get(t.titleId));
        PagePlace.cover(scrollOf(holder));
        GamePagePort.open(activity, t.titleId, null);
        FlipCovers.toPage(layer(), from, iconNow(t.titleId), PUi.dp(activity, 16));
    }

    /** Tells the bottom screen which game is chosen. */
    private void focus(LibraryScanner.Title t) {
        if (t == null) return;
        chosen = t.titleId;
        BottomScreen.Card c = new BottomScreen.Card();
        c.titleId = t.titleId;
        c.name = t.name;
        c.kind = building(t.titleId) ? BottomScreen.Card.K_BUILDING
                : t.status == LibraryScanner.Status.READY ? BottomScreen.Card.K_READY
                : t.status == LibraryScanner.Status.NO_PROFILE ? BottomScreen.Card.K_NO_PROFILE
                : BottomScreen.Card.K_BUILD;
        c.state = state(t);
        c.queued = queued(t.titleId) != null;
        c.icon = iconNow(t.titleId);
        c.play = PlayTime.of(activity, t.titleId);
        c.primary = () -> openPage(t);
        c.primaryLabel = "Game page";
        if (c.kind == BottomScreen.Card.K_BUILDING || c.queued) {
            c.second = () -> BuildsPage.open(activity, null);
            c.secondLabel = "Builds";
        } else if (c.kind == BottomScreen.Card.K_BUILD && t.base != null) {
            c.second = () -> GameSheet.open(activity, t.titleId);
            c.secondLabel = "Build";
        }
        BottomScreen.focus(c, building(t.titleId) ? buildInfo() : null);
        Ctl.screen();
    }

    private BottomScreen.BuildInfo buildInfo() {
        Build b = buildNow();
        if (b == null) return null;
        BottomScreen.BuildInfo i = new BottomScreen.BuildInfo();
        i.titleId = b.titleId;
        i.name = b.name;
        i.percent = b.percent;
        i.failed = b.failed;
        i.step = b.step;
        i.icon = iconNow(b.titleId);
        i.open = () -> BuildsPage.open(activity, null);
        return i;
    }

    /** A build moved on: the building tile and the bottom screen follow. */
    private void buildMoved() {
        UI.post(() -> {
            if (current != this || activity.isFinishing()) return;
            BottomScreen.build(buildInfo());
            Build b = buildNow();
            View tile = b == null ? null : tiles.get(b.titleId.toUpperCase(Locale.ROOT));
            LibraryScanner.Title t = b == null ? null : title(b.titleId);
            if (tile instanceof ViewGroup && t != null && ((ViewGroup) tile).getChildCount() > 1) {
                View words = ((ViewGroup) tile).getChildAt(1);
                if (words instanceof ViewGroup && ((ViewGroup) words).getChildCount() > 1)
                    ((TextView) ((ViewGroup) words).getChildAt(1)).setText(state(t));
            }
        });
    }

    // ---- after a scan ----

    /** New titles get the time they were first seen, for the Recently added order. */
    private static void firstSeen(Activity a, List<LibraryScanner.Title> found) {
        Map<String, Long> seen = new HashMap<>();
        long now = System.currentTimeMillis();
        for (LibraryScanner.Title t : found) {
            if (PeanutsPrefs.firstSeen(a, t.titleId) != 0) continue;
            long modified = t.base == null ? 0 : t.base.file.lastModified();
            seen.put(t.titleId, LibrarySort.firstSeen(modified, now));
        }
        if (!seen.isEmpty()) PeanutsPrefs.firstSeen(a, seen);
    }

    /** The companion catalog, read once in the background. */
    private static void catalog(Activity a) {
        if (catalogAsked) return;
        catalogAsked = true;
        new Thread(() -> catalog = Collections.unmodifiableList(CompanionPort.fetch()),
                "peanuts-catalog").start();
    }

    /** The icons of the titles, read in the background; the home redraws when one is new. */
    private static void icons(Activity a, List<LibraryScanner.Title> found) {
        new Thread(() -> {
            GamePictures.sync(a, found, Upstream.games(a));
            boolean any = false;
            for (LibraryScanner.Title t : found) {
                if (ICONS.containsKey(t.titleId) || !ICON_TRIED.add(t.titleId)) continue;
                File f = LibraryScanner.icon(a, t);
                Bitmap b = f == null ? null : BitmapFactory.decodeFile(f.getPath());
                if (b != null) {
                    ICONS.put(t.titleId, b);
                    any = true;
                }
            }
            if (any) UI.post(() -> changed(a));
        }, "peanuts-icons").start();
    }
}
