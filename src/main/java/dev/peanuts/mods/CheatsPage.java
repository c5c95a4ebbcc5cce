/*
 * Shows, for one game, a Mods & Cheats page: a header with a back key, Cheats and Mods tabs with
 * an Add button, then either the mods section or each cheat source with a switch for every cheat.
 * Everything the page remembers is static: open() or area() records the game, tab, owning activity
 * and a redraw runnable, and the host's redraw calls build(), which draws through page() while
 * that game is still open. Each draw builds a fresh Model from CheatsBridge and CheatSources, so
 * changes on disk show at the next draw. Check data is prepared on a worker thread, once per key,
 * and its end redraws the page. close() redraws the host and gives the game list its scroll back.
 */
package dev.peanuts.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.CheatsBridge;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.settings.ModsSection;
import dev.peanuts.settings.SectionUi;
import dev.peanuts.ui.BottomScreen;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

/**
 * All state lives in static fields, so only one page can be open at a time in the process, and it
 * belongs to the activity kept in owner.
 */
public final class CheatsPage {

    /**
     * The four strings that name a game and where its files are; build() and area() make a new one
     * on each call, so every draw uses the latest paths.
     */
    static final class Game {
        final String titleId;
        final String name;
        final String gameDir;
        /**
         * May be null or empty; Model and modsCount then treat the game as having no pack.
         */
        final String packDir;

        Game(String titleId, String name, String gameDir, String packDir) {
            this.titleId = titleId;
            this.name = name;
            this.gameDir = gameDir;
            this.packDir = packDir;
        }
    }

    /**
     * Tab names; MODS is also passed as an icon name to Icons.tile and rowLook.
     */
    static final String CHEATS = "cheats";
    static final String MODS = "mods";

    // What the page shows for one game, read each time the page is drawn.
    static final class Model {
        /**
         * The game this model was read for; its titleId keys every bridge call below.
         */
        final Game g;
        final File folder;
        final Set<String> builds;
        final String build;
        final String version;
        final long textEnd;
        final CheatSources.Merged merged;
        final List<CheatSources.Source> sources;
        /**
         * Keys of the cheats switched on for the game; the switch listener in cheatRow changes
         * this set in place, so later counts on the same model see the flip.
         */
        final Set<String> on;
        final boolean appHas;
        final boolean appOn;
        final File pack;
        final boolean canCheck;

        /**
         * Reads everything at once. When builds is empty, build, version and merged stay null and
         * appHas and canCheck are false, and callers check build before they use the rest.
         */
        Model(Context context, Game game) {
            this.g = game;
            folder = CheatsBridge.folder(context, game.titleId);
            builds = CheatsBridge.builds(game.titleId, game.packDir);
            // The page works with the first build the set yields, in its own iteration order.
            build = builds.isEmpty() ? null : builds.iterator().next();
            version = build == null ? null : CheatsBridge.version(game.titleId, build);
            textEnd = CheatsBridge.textEnd(game.packDir);
            CheatsBridge.wanted(context, game.titleId, CheatsBridge.master(context, game.titleId));
            merged = build == null
                    ? null : CheatsBridge.merged(context, game.titleId, game.gameDir, game.packDir,
                                                 build, textEnd);
            // The added sources are listed even without a build, so the Cheats tab can still show
            // files made for other builds.
            sources = CheatSources.list(folder);
            on = CheatsBridge.on(context, game.titleId);
            // True only when there is a build and the bridge returns app text for it.
            appHas = build != null && CheatsBridge.appText(game.packDir, build) != null;
            Boolean appEnabled = CheatSources.appEnabled(folder);
            // A missing setting (null) counts as on; only an explicit false turns the app's cheats
            // off.
            appOn = appEnabled == null || appEnabled;
            pack = game.packDir == null || game.packDir.isEmpty() ? null : new File(game.packDir);
            // Check data needs a build, a pack that MncfMain.has accepts, and a main.android.key
            // file in that pack; without all three, toPrepare returns null and nothing is
            // prepared.
            canCheck = build != null && MncfMain.has(pack)
                    && new File(pack, "main.android.key").isFile();
        }

        // The blocks with cheats for this build, then those moved from another build.
        List<CheatSources.Block> blocks() {
            // Blocks are kept in the order they first appear in merged.rows, with repeats dropped
            // through contains, which goes by the Block's equals.
            List<CheatSources.Block> list = new ArrayList<>();
            if (merged != null) {
                for (CheatSources.Row row : merged.rows) {
                    if (!list.contains(row.block)) list.add(row.block);
                }
            }
            // A moved block that is still pending shows only while it is being looked up.
            if (merged != null) {
                for (CheatSources.Block block : merged.blocks) {
                    // Blocks already listed, and blocks not moved from another build, are skipped
                    // here, so this pass adds only moved blocks that have no rows.
                    if (list.contains(block) || block.movedFrom == null) continue;
                    if (block.pending && !looking(this)) continue;
                    list.add(block);
                }
            }
            return list;
        }

        // A key for what check data would be prepared for this page, or null when there is none.
        String toPrepare() {
            // Example: titleId T, build B, one source S that CheatSources.toRecord says needs
            // recording, and one pending block P give the key "T/B/S/P". The key changes whenever
            // that set changes, so a new attempt is made for it.
            if (!canCheck) return null;
            StringBuilder changed = new StringBuilder();
            for (CheatSources.Source source : sources) {
                if (CheatSources.toRecord(source, build)) changed.append('/').append(source.id);
            }
            if (merged != null) {
                for (CheatSources.Block block : merged.blocks) {
                    if (block.pending) changed.append('/').append(block.id);
                }
            }
            // Nothing needs recording and nothing is pending, so there is no key and looking() is
            // false.
            if (changed.length() == 0) return null;
            return g.titleId + "/" + build + changed;
        }

        // The version of a build, or its short build id when the version is not known.
        String versionOf(String build) {
            // Example: a build "0123456789ab" with no known version gives "build 01234567".
            String version = CheatsBridge.version(g.titleId, build);
            return version != null ? version : "build " + CheatsPage.shortBuild(build);
        }

        CheatSources.Block block(String id) {
            // Goes through blocks() again on every call, which also asks looking(); null when no
            // block has this id.
            for (CheatSources.Block block : blocks()) {
                if (block.id.equals(id)) return block;
            }
            return null;
        }

        int cheats() {
            // Counts the merged keys; 0 when there is no build and so no merge.
            return merged == null ? 0 : merged.keys().size();
        }

        int onCount() {
            // Counts only keys that are both in the merge and switched on; stored keys for cheats
            // no longer in the merge are not counted.
            int n = 0;
            if (merged != null) {
                for (String key : merged.keys()) {
                    if (on.contains(key)) n++;
                }
            }
            return n;
        }

        /**
         * Used inside sentences such as "3 cheats for your version" when the build's version is
         * not known.
         */
        String versionWords() {
            return version != null ? version : "your version";
        }
    }

    /**
     * No instances: the page is used only through its static methods.
     */
    private CheatsPage() {}

    /**
     * The activity that opened the page; build() and onBack() act only when called with this same
     * activity.
     */
    private static Activity owner;
    // The scroll of the game list behind the page, saved when it opens and given back when
    // Back leaves.
    private static int gameScroll;

    // The game the page is open for, and what draws the page again.
    private static Game openFor;
    /**
     * Runs the host screen's redraw; rebuild(), showMods() and close() use it, and page() reaches
     * it through rebuild().
     */
    private static Runnable again;
    /**
     * Survives closing the page, so the next page opened through build() without open() starts on
     * the last tab; open() sets it explicitly.
     */
    private static String tab = CHEATS;
    // A tab flip asks for the page from the top; a rebuild that is not a flip leaves the page
    // where it is.
    private static boolean toTop;
    // True while the page is drawn by area() inside another screen.
    private static boolean inArea;
    // The check data being prepared, and all that were tried, so each is prepared once.
    private static String preparing;
    /**
     * This file never clears it, so each key is tried at most once for the life of the process.
     */
    private static final Set<String> tried = new HashSet<>();

    /**
     * The row shown in the game's settings list. A tap records the list's scroll, then opens the
     * page on the Cheats tab through show.
     */
    public static View entry(final Activity activity, final String titleId, final String name,
            final String gameDir, final String packDir, final Runnable show) {
        final Game game = new Game(titleId, name, gameDir, packDir);
        // ModsSection.due is called with the game's details before the summary is read, as
        // tileLine also does.
        ModsSection.due(activity, titleId, name, gameDir, packDir);

        LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);

        SectionUi section = new SectionUi(activity);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams head = new LinearLayout.LayoutParams(-1, -2);
        head.topMargin = PUi.dp(activity, 12);
        holder.addView(section.section("Mods & Cheats"), head);

        View tile = section.setting("", "Mods & Cheats", summary(activity, game), Feel.row(v -> {
            // Read before open() redraws the screen, because afterwards the scroller found may be
            // the page's own.
            gameScroll = scrollY(activity);
            open(activity, game, CHEATS, show);
        }));
        // The row takes the same tile as the quick menu's Mods tab.
        if (tile instanceof LinearLayout) {
            // Relies on the setting row's first child being its icon TextView; if it is not, the
            // tile keeps its default look.
            View glyph = ((LinearLayout) tile).getChildAt(0);
            if (glyph instanceof TextView) Icons.tile((TextView) glyph, MODS);
        }
        holder.addView(tile);
        return holder;
    }

    // Draws the page when it is open for this game; false when it is not.
    public static boolean build(final Activity activity, final LinearLayout root, final String titleId,
            final String name, final String gameDir, final String packDir, final Runnable show,
            final Runnable leave) {
        // While area() draws the page inside another screen, the normal host does not draw it too.
        if (inArea) return false;
        // Needs the same title and the activity that opened it; anything else, such as another
        // game's screen or a recreated activity, clears openFor below, so the page is closed.
        if (openFor != null && openFor.titleId.equals(titleId) && activity == owner) {
            // Replaced with fresh strings, so paths changed by the host are used in this draw.
            openFor = new Game(titleId, name, gameDir, packDir);
            again = show;
            page(activity, root, openFor);
            if (toTop) {
                // Cleared before the scroll is posted, so a later rebuild that is not a tab flip
                // keeps its place. The two nested posts wait two turns of the main loop before
                // scrolling.
                toTop = false;
                // The top is asked for once the list has been laid out.
                root.post(() -> root.post(() -> {
                    ScrollView scroller = scroller(activity);
                    if (scroller != null) scroller.scrollTo(0, 0);
                }));
            }
            return true;
        }
        // Drawing for another game or activity forgets the open page, so later Back or stepTab
        // calls do nothing.
        openFor = null;
        return false;
    }

    // Back over the page: closes it.
    public static boolean onBack(Activity activity) {
        // Returns false in area mode or when nothing is open, so the caller handles Back as usual.
        if (inArea) return false;
        if (openFor != null && activity == owner) {
            close();
            return true;
        }
        return false;
    }

    // Flips between the Cheats and Mods tabs while this game's page is up.
    public static boolean stepTab(String titleId, int direction) {
        if (inArea) return false;
        // Acts only while this game's page is open outside area mode.
        if (openFor == null || !openFor.titleId.equals(titleId)) return false;
        // There are only two tabs, so a step in either direction lands on the other one. Only tab
        // and toTop change here; nothing is drawn.
        tab = tab.equals(CHEATS) ? MODS : CHEATS;
        toTop = true;
        return true;
    }

    // The game list is gone.
    public static void left() {
        // Also ends area mode, so build() and onBack() answer normally again.
        openFor = null;
        inArea = false;
        // Stops ModsSection from calling back into rebuild() once the list is gone.
        ModsSection.listChanged = null;
    }

    // Draws the page inside another screen: the tabs and Add, without the header.
    public static void area(final Activity activity, final LinearLayout root, final String titleId,
            final String name, final String gameDir, final String packDir, final Runnable again) {
        // Takes over the page's state. From here build(), onBack() and stepTab() return false
        // until leaveArea() or left().
        owner = activity;
        inArea = true;
        openFor = new Game(titleId, name, gameDir, packDir);
        CheatsPage.again = again;
        toTop = false;
        // Drawn with scrolls false: no header with a back key and no sticky top.
        page(activity, root, openFor, false);
    }

    // Ends what area() started.
    public static void leaveArea() {
        // Does nothing outside area mode, so it cannot close a page opened through open().
        if (!inArea) return;
        inArea = false;
        openFor = null;
        ModsSection.listChanged = null;
    }

    // The summary line for this game's tile.
    public static CharSequence tileLine(final Activity activity, final String titleId, final String name,
            final String gameDir, final String packDir) {
        // Same summary as the entry row, built without a view.
        final Game game = new Game(titleId, name, gameDir, packDir);
        ModsSection.due(activity, titleId, name, gameDir, packDir);
        return summary(activity, game);
    }

    // Opens the page for a game on the given tab.
    static void open(Activity activity, Game game, String page, Runnable show) {
        // The page is drawn only when show leads to build(), which checks openFor and owner set
        // here.
        owner = activity;
        openFor = game;
        tab = page;
        toTop = true;
        again = show;
        // toTop is set just above, so the first draw scrolls to the top.
        show.run();
    }

    private static void close() {
        // Cleared before again runs, so the redraw through build() shows the game list instead of
        // the page.
        openFor = null;
        ModsSection.listChanged = null;
        // Takes down any explanation left by a row of the page.
        BottomScreen.explain(owner, null);
        // Without a redraw runnable there is nothing to redraw and no scroll to restore.
        if (again == null) return;

        again.run();
        // Copied to locals before posting, since the static fields can change before the post
        // runs.
        final Activity activity = owner;
        final int y = gameScroll;
        // The game list gets its scroll back once it has been laid out again.
        activity.getWindow().getDecorView().post(() -> {
            // Finds the first ScrollView that is showing once the list has been drawn again.
            ScrollView s = scroller(activity);
            if (s != null) s.scrollTo(0, y);
        });
    }

    private static ScrollView scroller(Activity activity) {
        // Searches from the window's decor view, so it finds whichever scroller is visible at that
        // moment, not one tied to the page.
        if (activity == null) return null;
        return firstScroll(activity.getWindow().getDecorView());
    }

    // The first shown ScrollView in the tree; hidden ones are passed over.
    private static ScrollView firstScroll(View view) {
        // isShown is true only when the view and all its ancestors are visible and in a window, so
        // hidden scrollers further up the tree are skipped.
        if (view instanceof ScrollView && view.isShown()) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScrollView found = firstScroll(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int scrollY(Activity activity) {
        ScrollView s = scroller(activity);
        // 0 when no scroller is showing, so close() then scrolls to the top.
        return s == null ? 0 : s.getScrollY();
    }

    // Draws the page again, if it is open.
    static void rebuild() {
        // Does nothing when no page is open or there is no redraw runnable; callbacks from a
        // closed page are dropped here.
        if (openFor != null && again != null) again.run();
    }

    // The game this page is open for.
    static Game shown() {
        return openFor;
    }

    // Switches the open page to the Mods tab; false when no page is open.
    static boolean showMods() {
        // Returns true only after the redraw has run.
        if (openFor == null || again == null) return false;
        tab = MODS;
        again.run();
        return true;
    }

    // The first eight characters of a build id.
    static String shortBuild(String build) {
        // Example: "abc" stays "abc", and null gives "".
        return build == null ? "" : build.substring(0, Math.min(8, build.length()));
    }

    /**
     * Example: count(1, "cheat") gives "1 cheat", and count(0, "mod") gives "0 mods".
     */
    static String count(int n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    // One line for the game's row: how many cheats there are and are on, and how many mods.
    private static CharSequence summary(Activity activity, Game game) {
        // Builds a full Model only for this line, so it reads the same files the page does.
        try {
            CheatsPage.Model model = new CheatsPage.Model(activity, game);
            int mods = modsCount(activity, game);
            // Checked before the counts, so a game with no known build shows this line even when
            // it has mods.
            if (model.build == null) return "Build the game first: cheats are made for one build of it";

            int cheats = model.cheats();
            int on = model.onCount();
            // Example: 5 cheats with 2 on and 3 mods give "2 of 5 cheats on" joined to "3 mods";
            // with 0 cheats the cheats part is null and only the mods are shown.
            if (cheats == 0 && mods == 0) return "Add cheats or mods from this device";

            String cheatsText = cheats == 0 ? null
                    : on > 0 ? on + " of " + count(cheats, "cheat") + " on"
                    : count(cheats, "cheat");
            return PUi.joined(cheatsText, mods == 0 ? null : count(mods, "mod"));
        } catch (RuntimeException e) {
            // Any runtime failure while reading gives a neutral line, so the settings list still
            // draws.
            Log.w("peanuts", "cheats: the row: " + e);
            return "Cheats and mods from this device";
        }
    }

    // The mods of this game, counted by ModRuntime; 0 without a pack.
    private static int modsCount(Context context, Game game) {
        try {
            // An empty or null path counts as missing.
            File pack = game.packDir == null || game.packDir.isEmpty() ? null : new File(game.packDir);
            File dir = game.gameDir == null || game.gameDir.isEmpty() ? null : new File(game.gameDir);
            // A game counts as having mods only when its pack holds pack.tsv; otherwise the count
            // is 0 without asking ModRuntime.
            if (pack == null || !new File(pack, "pack.tsv").isFile()) return 0;
            // ModRuntime.home is given the pack's parent folder, not the pack itself.
            return ModRuntime.mods(ModRuntime.home(context, game.titleId, dir, pack.getParentFile()),
                    game.titleId).size();
        } catch (RuntimeException e) {
            // Failures count as no mods, so the tab label and summary still draw.
            return 0;
        }
    }

    // The whole page: a header with a back key, the tabs and Add, then the tab's content.
    private static void page(final Activity activity, final LinearLayout root, final Game game) {
        // The normal, full-screen form, with the header and the sticky top.
        page(activity, root, game, true);
    }

    // scrolls is false where the page is drawn inside another screen: the header is left out
    // and nothing sticks.
    private static void page(final Activity activity, final LinearLayout root, final Game game,
            boolean scrolls) {
        // A new model on each draw, so a redraw after an import or a switch shows what is now on
        // disk.
        final Model model = new Model(activity, game);
        // 600dp and wider count as wide and put the tabs and Add into the header's row.
        final boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 600;
        final int modCount = modsCount(activity, game);

        // The labels carry the counts, for example "Cheats 12" and "Mods 0"; index 0 is selected
        // on the Cheats tab.
        final PUi.Segmented seg = new PUi.Segmented(activity,
                new String[] { "Cheats " + model.cheats(), "Mods " + modCount },
                tab.equals(CHEATS) ? 0 : 1, which -> {
            // A tap on a segment sets the tab and asks for the top, then redraws through the host.
            tab = which == 0 ? CHEATS : MODS;
            toTop = true;
            Feel.picked(root);
            rebuild();
        });

        // Add always imports for this game, whatever tab is shown.
        Button add = PUi.button(activity, "Add", PUi.Kind.PRIMARY,
                Feel.button(v -> CheatImportUi.add(activity, game.titleId)));
        Drawable plus = Icons.get(activity, "add", Icons.Ink.ON_BANANA);
        // The icon is optional; the padding is changed only when there is an icon to make room
        // for.
        if (plus != null) {
            plus.setBounds(0, 0, PUi.dp(activity, 20), PUi.dp(activity, 20));
            add.setCompoundDrawables(plus, null, null, null);
            add.setCompoundDrawablePadding(PUi.dp(activity, 6));
            add.setPadding(PUi.dp(activity, 12), 0, PUi.dp(activity, 16), 0);
        }

        LinearLayout head = PUi.row(activity);
        head.setMinimumHeight(PUi.dp(activity, 56));
        // The back key calls the same close() as the system Back in onBack().
        head.addView(PUi.back(activity, v -> close()));

        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(PUi.dp(activity, 14), 0, PUi.dp(activity, 8), 0);
        TextView title = PUi.text(activity, "Mods & Cheats", 22, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        words.addView(title);
        // The game's name and version under the heading, on one line.
        TextView said = PUi.text(activity, PUi.joined(game.name, model.version), 13,
                R.color.bn_text_2, 400);
        said.setSingleLine(true);
        said.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(said);
        head.addView(words, PUi.weight());

        // Wide screens put the tabs and Add in the header's row; narrow ones in a row below it.
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.VERTICAL);
        // Three layouts: inside another screen only the tabs and Add, spread apart; wide, the tabs
        // and Add to the right of the title; narrow, the header and then a row below it.
        if (!scrolls) {
            LinearLayout.LayoutParams tabWidth = new LinearLayout.LayoutParams(PUi.dp(activity, 240), -2);
            LinearLayout tabs = PUi.row(activity);
            tabs.addView(seg, tabWidth);
            tabs.addView(PUi.spacer(activity));
            tabs.addView(add, PUi.wrap());
            top.addView(tabs);
        } else if (wide) {
            LinearLayout.LayoutParams tabWidth = new LinearLayout.LayoutParams(PUi.dp(activity, 240), -2);
            head.addView(seg, tabWidth);
            LinearLayout.LayoutParams addLP = PUi.wrap();
            addLP.leftMargin = PUi.dp(activity, 10);
            head.addView(add, addLP);
            top.addView(head);
        } else {
            top.addView(head);
            LinearLayout tabs = PUi.row(activity);
            tabs.addView(seg, PUi.weight());
            LinearLayout.LayoutParams addLP = PUi.wrap();
            addLP.leftMargin = PUi.dp(activity, 10);
            tabs.addView(add, addLP);
            PUi.add(top, tabs, 8);
        }
        root.addView(top);

        // Set only on the Mods tab, so a change to the mods list redraws the page; the Cheats tab
        // clears it.
        ModsSection.listChanged = MODS.equals(tab) ? CheatsPage::rebuild : null;

        // The Mods tab gets ModsSection's view in a card; the Cheats tab is drawn by cheats().
        if (MODS.equals(tab)) {
            PUi.add(root, PUi.listCard(activity), 12).addView(ModsSection.view(activity,
                    game.titleId, game.name, game.gameDir, game.packDir, false));
            // The Mods tab shows no explanation from an earlier row.
            BottomScreen.explain(activity, null);
        } else {
            cheats(activity, root, model);
        }
        // stick needs the views to be in place already, so it runs after the content is added.
        if (scrolls) {
            stick(root, top);
        }
    }

    // Keeps the top at the top of the scroller while the page scrolls, fading its background in,
    // and scrolls a focused view out from under it.
    private static void stick(LinearLayout root, LinearLayout top) {
        // Works only when root sits directly in a ScrollView; otherwise the top simply scrolls
        // with the page.
        if (!(root.getParent() instanceof ScrollView)) return;
        final ScrollView scroll = (ScrollView) root.getParent();
        Context context = root.getContext();
        // 8dp is both the bottom padding that holds the shadow and the scroll distance over which
        // the background fades in.
        final int shadow = PUi.dp(context, 8);
        top.setPadding(0, 0, 0, shadow);

        // The padding added to the top is taken from the next view's margin.
        View body = root.getChildAt(root.indexOfChild(top) + 1);
        // The next view's top margin loses the same 8dp, so the content does not move down; the
        // margin is kept at 0 or more.
        if (body != null && body.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) body.getLayoutParams();
            p.topMargin = Math.max(0, p.topMargin - shadow);
            body.setLayoutParams(p);
        }

        // The alpha bits are forced full so setAlpha alone sets how see-through the panel is.
        final ColorDrawable panel = new ColorDrawable(PUi.col(context, R.color.bn_bg) | 0xFF000000);
        panel.setAlpha(0);
        top.setBackground(panel);
        // No outline means the raised Z casts no shadow; the 1dp Z only draws the top above the
        // content it overlaps.
        top.setOutlineProvider(null);
        top.setTranslationZ(PUi.dp(context, 1));
        // Touches on the top do not reach the views under it.
        top.setOnTouchListener((v, event) -> true);

        // The part of the scroller's top padding that is not taken by system bars.
        final IntSupplier inset = () -> {
            // Insets are null until the view is attached, and then count as 0.
            WindowInsets insets = scroll.getRootWindowInsets();
            int bar = insets == null ? 0 : insets
                    .getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()).top;
            // Example: a top padding of 100px with a 60px bar gives 40px.
            return Math.max(0, scroll.getPaddingTop() - bar);
        };

        Runnable fade = () -> {
            // How far the scroll has gone past the padding. Moving the top down by that much keeps
            // it still on screen.
            float pull = Math.max(0, scroll.getScrollY() - inset.getAsInt());
            top.setTranslationY(pull);
            // Example: with an 8dp shadow of 20px and a pull of 10px the alpha is 128; from 20px
            // on it stays at 255.
            panel.setAlpha(Math.round(Math.min(1f, (float) pull / shadow) * 255));
        };
        // Takes the scroller's one scroll-change listener; a later setter replaces it.
        scroll.setOnScrollChangeListener(
                (v, x, y, ox, oy) -> fade.run());
        // Run once now, so a page redrawn mid-scroll starts in the right place.
        fade.run();

        // A view focused under the top is scrolled into sight.
        ViewTreeObserver.OnGlobalFocusChangeListener focus = (was, now) -> {
            // Only views inside the page's content count; focus on the top itself, or outside
            // root, does nothing.
            if (now == null || !inside(now, root) || inside(now, top)) return;
            Rect r = new Rect();
            now.getDrawingRect(r);
            root.offsetDescendantRectToMyCoords(now, r);
            // The scroll at which the view's top sits just under the top block. Example: r.top
            // 500, inset 40 and a top 120 high give 420.
            int y = r.top + inset.getAsInt() - top.getHeight();
            // Scrolls up only when the view is hidden under the top; views below are left to
            // ScrollView's own handling.
            if (y < scroll.getScrollY()) {
                scroll.smoothScrollTo(0, Math.max(0, y));
            }
        };
        // Added now when already attached, and again on every later attach; the listener below
        // removes it on detach, so it follows the window it is in.
        if (root.isAttachedToWindow()) {
            root.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
        }
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalFocusChangeListener(focus);
            }
            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalFocusChangeListener(focus);
            }
        });
    }

    private static boolean inside(View view, View root) {
        // Starts at the parent, so a view never counts as inside itself.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == root) return true;
        }
        return false;
    }

    // Whether check data for the model is being prepared or has not been tried yet.
    static boolean looking(Model model) {
        // False when the model has nothing to prepare.
        String file = model.toPrepare();
        // True while that key is being prepared, or before it has ever been tried; once its work
        // has ended and preparing is cleared, it is false.
        return file != null && (file.equals(preparing) || !tried.contains(file));
    }

    // Prepares check data for the model on its own thread, once for each key, then draws the
    // page again.
    private static void prepare(final Activity activity, final Model model) {
        final String file = model.toPrepare();
        // Only one key is prepared at a time across all pages; a key that waits is picked up by
        // the draw that follows the current one's end.
        if (file == null || preparing != null || tried.contains(file)) return;
        // Set before the thread starts, so draws in between already show this key as looked up.
        preparing = file;
        tried.add(file);
        // The thread reads only these values, not the model or the page's statics.
        final Game game = model.g;
        final File folder = model.folder;
        final File pack = model.pack;
        final String build = model.build;
        // Errors are caught as well, so a failure does not end the process.
        new Thread(() -> {
            boolean done;
            try {
                // True when check data was made; false is only logged.
                done = CheatSources.prepare(folder, game.titleId, build, pack);
            } catch (RuntimeException | OutOfMemoryError | StackOverflowError e) {
                Log.w("peanuts", "cheats: check data of " + game.titleId + " for " + build + ": " + e);
                done = false;
            }
            if (!done) Log.i("peanuts", "cheats: no check data made for " + game.titleId + " " + build);
            // The end is handled on the main looper, so preparing is cleared there and the redraw
            // happens on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                preparing = null;
                // Redraws only when some page is still open; the new draw may start the next key.
                if (openFor != null) rebuild();
            });
        }, "peanuts-cheats-check").start();
    }

    // The Cheats tab: the Show in the game switch, then each source of cheats.
    private static void cheats(final Activity activity, final LinearLayout panel,
            final Model model) {
        // The game whose files and switches this tab reads and writes.
        final Game game = model.g;

        // The Show switch comes first and is drawn even when the build is unknown.
        LinearLayout presence = PUi.add(panel, PUi.listCard(activity), 12);
        // The switch starts at the value stored for this title, and each flip is stored at once.
        PUi.Setting show = new PUi.Setting(activity, "", "Show in the game", null)
                .value("The Cheats and Mods tabs in the quick menu")
                .toggle(activity, PeanutsPrefs.modsTab(activity, game.titleId), (t, on) -> {
                    Feel.toggled(t, on);
                    PeanutsPrefs.modsTab(activity, game.titleId, on);
                    explainShow(activity, on, t);
                });
        // "controller" is the icon name for this row.
        rowLook(show.view, "controller");
        // A tap anywhere on the row flips the switch, which runs its listener above.
        show.view.setOnClickListener(v -> show.toggle.toggle());
        // The explanation reads the switch's state when it runs, not its state at draw time.
        explainOnFocus(show.view, () -> explainShow(activity, show.toggle.isChecked(), show.toggle));
        presence.addView(show.view);

        // With no build nothing can be merged, so only the Show switch and this note are drawn.
        if (model.build == null) {
            PUi.add(panel, note(activity, "Cheats are made for one build of the game, "
                    + "and this game's build is not known yet. Prepare the game, then add "
                    + "its cheats."), 12);
            return;
        }

        // The app's cheats first, then each added source, then each mod's.
        List<CheatSources.Block> blocks = model.blocks();
        // Stays false unless at least one source card is drawn; then the "No cheats yet" card is
        // left out.
        boolean shown = false;
        // The app's card is asked for only when there is app text for the build; without a block
        // the default name is used.
        if (model.appHas) {
            CheatSources.Block block = model.block(".app");
            shown |= source(activity, panel, model, block, null, block != null ? block.name : "Comes with the app");
        }
        // Added sources in their listed order, each with the block of the same id, which may be
        // null.
        for (CheatSources.Source source : model.sources) {
            CheatSources.Block block = model.block(source.id);
            shown |= source(activity, panel, model, block, source,
                    source.name);
        }
        // Mod blocks are found by the "mod:" prefix. Blocks whose id is not ".app", not a source
        // id and has no such prefix get no card.
        for (CheatSources.Block block : blocks) {
            if (!block.id.startsWith("mod:")) continue;
            shown |= source(activity, panel, model, block, null,
                    block.name);
        }

        // Runs after the cards are drawn, so this draw shows the pending state and the one after
        // the work shows the result.
        prepare(activity, model);

        // Nothing was drawn for any source: a card that opens import instead.
        if (!shown) {
            LinearLayout card = PUi.add(panel, PUi.listCard(activity), 12);
            PUi.Setting none = new PUi.Setting(activity, "", "No cheats yet",
                    Feel.row(v -> CheatImportUi.add(activity, game.titleId)))
                    .value("Add a zip, a text file or a folder with cheats for "
                            + model.versionWords() + " (build " + shortBuild(model.build)
                            + "). Peanuts never downloads any.");
            rowLook(none.view, "folder");
            explainOnFocus(none.view, () -> BottomScreen.explain(activity, null));
            card.addView(none.view);
        }
        PUi.add(panel, note(activity, "A cheat switches at once in a running game "
                + "and is kept for the next start. Cheated values are stored when the game saves."), 14);
    }

    // One source of cheats as a card, followed by its cheats; false when there is nothing to
    // show for it. from is null for the app's and the mods' cheats.
    private static boolean source(final Activity activity, final LinearLayout page,
            final Model model, final CheatSources.Block block,
            final CheatSources.Source from, String name) {
        // Only the ".app" block without a source counts as the app's.
        final boolean app = from == null && block != null && block.id.equals(".app");
        final boolean mod = block != null && block.id.startsWith("mod:");
        // An added source uses its enabled flag, the app uses appOn, and a mod's cheats always
        // count as on here.
        final boolean on = from != null ? from.enabled : app ? model.appOn : true;

        // The other builds this source has files for.
        Set<String> elsewhere = new LinkedHashSet<>();
        // Other builds this source has files for, in the order of the source's file map, without
        // the current build.
        if (from != null) {
            for (String build : from.files().keySet()) {
                if (!build.equals(model.build)) elsewhere.add(build);
            }
        }
        // No block for this build and no files for any other build: nothing to show, and the
        // caller's shown flag stays unchanged.
        if (block == null && elsewhere.isEmpty()) return false;

        // A pending block is still being looked up, so its parse is not shown yet.
        boolean looking = block != null && block.pending;
        CheatFile.Parsed parsed = block == null || looking ? null : block.parsed;
        // switchable counts only cheats that can be turned on or off, so the card's number can be
        // smaller than the cheats listed.
        int count = parsed == null ? 0 : parsed.switchable();

        // The card is added to the page before its content is known; later cards and group lists
        // follow it on the page itself.
        LinearLayout card = PUi.add(page, PUi.listCard(activity), 16);

        // Three lines: parsed cheats give "N cheats for <version>" joined to the short build; a
        // lookup in progress gives "Cheats for <version>"; otherwise the line names another
        // version by the first build in elsewhere.
        CharSequence line = parsed != null
                ? PUi.joined(count(count, "cheat") + " for " + model.versionWords(), shortBuild(model.build))
                : looking ? PUi.joined("Cheats for " + model.versionWords(), shortBuild(model.build))
                : PUi.joined("For another version", shortBuild(elsewhere.iterator().next()));

        // A tap opens the source's sheet; for a mod's cheats the sheet call switches to the Mods
        // tab instead.
        PUi.Setting row = new PUi.Setting(activity, "", name,
                Feel.row(v -> sourceSheet(activity, model, block, from, name, elsewhere)))
                .value(line);
        rowLook(row.view, mod ? MODS : "folder");
        // The chip shows where the cheats came from, or "Off" when the source is off.
        String word = from == null ? app ? "Comes with the app" : "From a mod" : fromWords(from.from);
        // Added to the row after its text, so the chip sits on the row's right side.
        row.view.addView(chip(activity, on ? word : "Off", false), chipLp(activity));
        explainOnFocus(row.view, () -> explainSource(activity, model, block, from, name, on, elsewhere));
        card.addView(row.view);

        // The progress bar and the line are indented 58dp, like cardLine, to line up with the
        // row's text.
        if (looking) {
            ProgressBar bar = PUi.progress(activity);
            bar.setIndeterminate(true);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.setMargins(PUi.dp(activity, 58), 0, PUi.dp(activity, 12), PUi.dp(activity, 6));
            card.addView(bar, p);
            card.addView(cardLine(activity, "Made for " + model.versionOf(block.movedFrom)
                    + ". Looking up each cheat's place in " + model.versionWords() + "."));
        } else {
            // A moved block that has finished its lookup explains how its cheats were placed.
            if (block != null && block.movedFrom != null) {
                card.addView(cardLine(activity, "Made for " + model.versionOf(block.movedFrom)
                        + ". Each was looked up in " + model.versionWords() + ": it runs at its"
                        + " new place only where the code there is the code it was made for."));
            } else if (from != null && CheatSources.toRecord(from, model.build) && looking(model)) {
                card.addView(cardLine(activity, "Getting ready for game updates."));
            }
            // Credits are only shown once the block is parsed.
            if (parsed != null && !parsed.credits.isEmpty())
                card.addView(cardLine(activity, "Credit: " + CheatFile.credit(parsed)));
            // Example: 1 unsupported cheat in a moved block gives "1 more is off here: listed with
            // the reason."
            if (parsed != null && parsed.unsupported() > 0)
                card.addView(cardLine(activity, parsed.unsupported() + " more "
                        + (parsed.unsupported() == 1 ? "is" : "are")
                        + (block.movedFrom != null ? " off here: listed with the reason."
                        : " not supported here: listed, and off.")));
            // Master cheats are named only while the source is on.
            if (parsed != null && !parsed.masters.isEmpty() && on) {
                List<String> names = new ArrayList<>();
                for (CheatFile.Cheat c : parsed.masters) names.add(c.name);
                card.addView(cardLine(activity, "Always on: " + String.join(", ", names)));
            }
            if (parsed != null && !parsed.restores.isEmpty())
                card.addView(cardLine(activity, "Restore Code is left out:"
                        + " Peanuts puts the original code back by itself."));
            // An off source shows no cheat rows, only how to turn it on.
            if (!on) {
                card.addView(cardLine(activity, "Off: its cheats are not in the game."
                        + " Tap to turn it on."));
            } else if (parsed != null) {
                // The cheats in their groups, in the file's order.
                Map<String, List<CheatFile.Cheat>> folders = new LinkedHashMap<>();
                // The groups come out in the order of their first cheat, and a group's cheats keep
                // the file's order.
                for (CheatFile.Cheat cheat : parsed.cheats) {
                    folders.computeIfAbsent(cheat.group, x -> new ArrayList<>()).add(cheat);
                }
                for (Map.Entry<String, List<CheatFile.Cheat>> group : folders.entrySet()) {
                    // The empty group gets no heading and a margin of 8 instead of 6.
                    if (!group.getKey().isEmpty()) PUi.add(page,
                            PUi.section(activity, group.getKey()), 14);
                    LinearLayout list = PUi.add(page, PUi.listCard(activity),
                            group.getKey().isEmpty() ? 8 : 6);
                    for (CheatFile.Cheat cheat : group.getValue()) {
                        list.addView(cheatRow(activity, model, block, cheat, name, word));
                    }
                }
                // The group lists have been added after the card, so the source counts as shown.
                return true;
            } else {
                // The source is on but has no parse for this build.
                card.addView(cardLine(activity, "None of its cheats are for "
                        + model.versionWords() + ". Tap to see its versions."));
            }
        }
        return true;
    }

    static String fromWords(String from) {
        // Any value other than the three named gives "From your file".
        switch (from) {
            case "zip": return "From your zip";
            case "folder": return "From your folder";
            case "earlier": return "Added earlier";
            default: return "From your file";
        }
    }

    // One cheat: its name, its chips and a switch. Y shows its details, X turns all cheats off.
    private static View cheatRow(Activity activity, Model model, CheatSources.Block block,
            final CheatFile.Cheat cheat, final String place, final String origin) {
        // The merged key links this cheat's switch to the stored set; a null key makes the row
        // read-only.
        String key = model.merged.key(block.id, cheat.key);
        // A cheat can be switched only when its kind allows it and the merge has a key for it.
        boolean toggles = cheat.switchable() && key != null;

        LinearLayout row = PUi.row(activity);
        row.setPadding(PUi.dp(activity, 12), PUi.dp(activity, 7), PUi.dp(activity, 10), PUi.dp(activity, 7));
        row.setMinimumHeight(PUi.dp(activity, 52));
        // The ripple is rounded with a 12dp radius.
        row.setBackground(PUi.ripple(activity,
                PUi.round(0, PUi.dp(activity, 12), 0, 0)));
        // The row, not the switch, takes D-pad focus, so the keys below reach it.
        row.setFocusable(true);

        LinearLayout words = new LinearLayout(activity);
        words.setOrientation(LinearLayout.VERTICAL);
        TextView name = PUi.text(activity, cheat.name, 15, R.color.bn_text, 600);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(name);
        LinearLayout facts = PUi.row(activity);
        facts.setPadding(0, PUi.dp(activity, 4), 0, 0);
        chips(activity, facts, block, cheat);
        words.addView(facts);
        row.addView(words, PUi.weight());

        final Switch toggle = new Switch(activity);
        // A read-only cheat always shows as off.
        toggle.setChecked(toggles && model.on.contains(key));
        toggle.setEnabled(toggles);
        // Not focusable, so focus stays on the row and its key handler.
        toggle.setFocusable(false);
        toggle.setContentDescription(cheat.name);
        row.addView(toggle);

        // Read-only rows are dimmed to 60%; a tap on them opens the details.
        if (!toggles) row.setAlpha(0.6f);
        // Example: origin "From your zip" and a block moved from a build with version 1.0.1 give
        // "From your zip, made for 1.0.1".
        final String from = block.movedFrom == null ? origin
                : origin + ", made for " + model.versionOf(block.movedFrom);
        // Reads the switch when it runs, so the explanation shows the state after a flip.
        final Runnable note = () -> explainCheat(activity, model, cheat, key, toggle.isChecked(), place, from);

        // Writes the new state through the bridge first, then the model's set, so onCount and
        // allOff see it without a redraw; the explanation is then refreshed.
        toggle.setOnCheckedChangeListener((t, on) -> {
            Feel.toggled(t, on);
            CheatsBridge.on(activity, model.g.titleId, key, on);
            if (on) model.on.add(key); else model.on.remove(key);
            note.run();
        });
        // Switchable rows flip on a tap; other rows open their details.
        row.setOnClickListener(v -> {
            if (toggles) {
                toggle.toggle();
            } else {
                details(activity, model, block, cheat, place, origin);
            }
        });
        row.setOnKeyListener((view, code, event) -> {
            // Only the first key down acts; releases and repeats of Y and X are still reported as
            // handled, so they do nothing else.
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
                // Repeats and releases of these keys are taken as well.
                return code == KeyEvent.KEYCODE_BUTTON_Y || code == KeyEvent.KEYCODE_BUTTON_X;
            }
            // Y opens the details even for a read-only cheat.
            if (code == KeyEvent.KEYCODE_BUTTON_Y) {
                details(activity, model, block, cheat, place, origin);
                return true;
            }
            if (code == KeyEvent.KEYCODE_BUTTON_X) {
                allOff(activity, model);
                return true;
            }
            return false;
        });
        // A long press opens the same details as Y.
        row.setOnLongClickListener(v -> {
            details(activity, model, block, cheat, place, origin);
            return true;
        });

        // Focus or a tap shows the cheat in the bottom screen.
        explainOnFocus(row, note);
        return row;
    }

    // Turns every cheat of the game off, without asking.
    private static void allOff(Activity activity, Model model) {
        // With nothing on, the request is refused and nothing is written.
        if (model.onCount() == 0) {
            Feel.refused(activity);
            return;
        }
        // An empty set replaces the stored one, so every cheat of the game is switched off, not
        // just this source's.
        CheatsBridge.on(activity, model.g.titleId, new LinkedHashSet<String>());
        Feel.accepted(activity);
        Toast.makeText(activity, "All cheats are off.", Toast.LENGTH_SHORT).show();
        // Redraws so every switch on the page shows off.
        rebuild();
    }

    // The chips of a cheat: its kind or why it cannot run here, its hold label, and whether it
    // was moved from another build.
    private static void chips(Context context, LinearLayout row, CheatSources.Block block,
            CheatFile.Cheat cheat) {
        // A reason of "own-only" comes first, then any other reason, then the cheat's kind label.
        row.addView(chip(context, "own-only".equals(cheat.reason) ? "Its own version only"
                : cheat.reason != null ? "Not possible here" : cheat.kind.label, false));
        if (cheat.holdLabel() != null) {
            LinearLayout.LayoutParams lp = PUi.wrap();
            lp.leftMargin = PUi.dp(context, 6);
            row.addView(chip(context, cheat.holdLabel(), true), lp);
        }
        // The Moved chip is left out for cheats that have a reason not to run.
        if (block != null && block.movedFrom != null && cheat.reason == null) {
            LinearLayout.LayoutParams lp = PUi.wrap();
            lp.leftMargin = PUi.dp(context, 6);
            row.addView(chip(context, "Moved", false), lp);
        }
    }

    // A sheet with a cheat's description, where it is from and its code.
    private static void details(final Activity activity, final Model model,
            final CheatSources.Block block, final CheatFile.Cheat cheat, final String place,
            final String origin) {
        // The sheet's content, built fresh for each opening.
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        LinearLayout facts = PUi.row(activity);
        chips(activity, facts, block, cheat);
        body.addView(facts);

        PUi.add(body, PUi.body(activity, CheatFile.describe(cheat)), 12);
        // Example: place "My cheats", origin "From your zip" and group "Speed" give "From My
        // cheats, your zip. In Speed." substring(5) drops the leading "From ".
        PUi.add(body, PUi.small(activity, "From " + place
                + (origin.startsWith("From ") ? ", " + origin.substring(5) : "")
                + "." + (cheat.group.isEmpty() ? "" : " In " + cheat.group + ".")), 8);
        // Moved means the block was made for another build.
        boolean moved = block != null && block.movedFrom != null;
        boolean reserved = "own-only".equals(cheat.reason);
        String movedFrom = moved ? model.versionOf(block.movedFrom) : null;
        // The note on how the place was found is shown only when the moved cheat can run here.
        if (moved && cheat.reason == null) {
            PUi.add(body, PUi.small(activity, "Made for " + movedFrom
                    + ". Its place was found again in " + model.versionWords() + " by the code"
                    + " around it, and the code there is the code it was made for."), 8);
        }
        // The cheat's code lines in monospace, joined by newlines.
        if (!cheat.lines.isEmpty()) {
            TextView code = PUi.text(activity, String.join("\n", cheat.lines),
                    13, R.color.bn_text_2, 400);
            code.setTypeface(Typeface.MONOSPACE);
            // Selectable, so the code can be copied from the sheet.
            code.setTextIsSelectable(true);
            PUi.add(body, code, 12);
        }

        // The sheet always has Close; the neutral button is added only for the case below.
        AlertDialog.Builder sheet = PUi.sheet(activity, cheat.name, body)
                .setPositiveButton("Close", null);
        // Only a moved cheat from an added source can be kept to its own version, or used here again.
        if (moved && !cheat.master && (cheat.reason == null || reserved)
                && !block.id.startsWith("mod:") && !block.id.equals(".app")) {
            // A cheat already kept to its own version offers to be used here too; any other offers
            // to be kept to the version it was made for.
            sheet.setNeutralButton(
                    reserved ? "Use here too" : "Only for " + movedFrom,
                    (d, w) -> {
                        try {
                            // Passes true to keep the cheat to its own version and false to use it
                            // here again.
                            CheatSources.ownOnly(model.folder, block.id, cheat.key, !reserved);
                            Feel.accepted(activity);
                        } catch (IOException e) {
                            Feel.refused(activity);
                            Log.w("peanuts", "cheats: keep a cheat to its version: " + e);
                        }
                        // Redraws whether or not the write worked.
                        CheatsPage.rebuild();
                    });
        }
        // Created before showing so Feel.dialog can act on the dialog.
        AlertDialog dialog = sheet.create();
        Feel.dialog(dialog);
        dialog.show();
    }

    // A sheet for one source: its cheats, its other versions, saving it as a ZIP, turning it on
    // or off and removing it.
    private static void sourceSheet(final Activity activity, final Model model,
            final CheatSources.Block block, final CheatSources.Source source, final String name,
            final Set<String> elsewhere) {
        // The app's cheats are the ".app" block without a source.
        final boolean app = source == null && block != null && block.id.equals(".app");
        // Anything that is neither an added source nor the app's cheats opens the Mods tab instead
        // of a sheet.
        if (source == null && !app) {
            // A mod's cheats: the mod is on the Mods tab.
            tab = CheatsPage.MODS;

            // The tab is set just above, so the redraw shows the Mods tab.
            rebuild();
            return;
        }
        // The state read here decides the positive button's words and what it writes.
        final boolean on = source != null ? source.enabled : model.appOn;
        // Pending blocks count as having no cheats for this build yet.
        CheatFile.Parsed parsed = block == null || block.pending ? null : block.parsed;

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);

        // Example: 4 switchable cheats for version 1.2 and build "0123456789" give "4 cheats for
        // 1.2, build 01234567".
        String lead = parsed == null
                ? "No cheats for " + model.versionWords()
                : count(parsed.switchable(), "cheat") + " for " + model.versionWords()
                        + ", build " + shortBuild(model.build);
        // source is non-null when not the app here, since other cases returned above.
        PUi.add(body, PUi.body(activity, lead + "."
                + (app ? " They come with the app for this game."
                : " " + fromWords(source.from) + ".")), 0);
        if (parsed != null && !parsed.credits.isEmpty()) {
            PUi.add(body, PUi.small(activity, "Credit: " + CheatFile.credit(parsed)), 8);
        }
        // Shown when the source has check data for updates.
        if (source != null && !source.checks().isEmpty()) {
            PUi.add(body, PUi.small(activity,
                    "Ready for game updates: Peanuts keeps the code around each cheat's place. "
                    + "After an update, each cheat runs "
                    + "at its new place only where the code there is the code it was made for."), 8);
        }
        // Lists each other build this source has files for, with its cheat count.
        if (!elsewhere.isEmpty()) {
            PUi.add(body, PUi.section(activity, "For another version"), 16);
            for (String build : elsewhere) {
                // null when the version of that build is not known; PUi.joined then gets a null
                // part.
                String version = CheatsBridge.version(model.g.titleId, build);
                int cheats = 0;
                // The text is parsed only to count switchable cheats; a read failure leaves the
                // count at 0.
                try {
                    String text = source.text(build);
                    // Read only to be counted.
                    cheats = text == null ? 0 : CheatFile.parse(text, -1).switchable();
                } catch (IOException ignored) {
                }
                // Example: 3 cheats for version 1.0 and build B give "3 cheats", "1.0" and "build
                // B" joined; the full build id is shown here.
                PUi.add(body, PUi.small(activity,
                        PUi.joined(count(cheats, "cheat"), version, "build " + build)), 6);
            }
            PUi.add(body, PUi.small(activity,
                    "They start to work when the game is that version."), 6);
        }

        // The row's tap runs after the dialog exists, so the dialog is reached through this
        // one-slot array filled below.
        AlertDialog[] holder = new AlertDialog[1];
        // Only added sources with files can be saved as a ZIP.
        if (source != null && !source.files().isEmpty()) {
            PUi.Setting zip = new PUi.Setting(activity, "", "Save as a ZIP",
                    Feel.row(v -> {
                        // The sheet is closed first, then the save starts.
                        holder[0].dismiss();
                        CheatImportUi.saveZip(activity, source);
                    }))
                    .value("Its files as you added them, in Atmosph\u00e8re's folders")
                    .chevron(activity);
            // Assumes the setting's first child is its icon TextView, as rowLook does.
            Icons.tile((TextView) zip.view.getChildAt(0), "folder");
            PUi.add(body, zip.view, 12);
        }

        // The app's cheats are switched with CheatSources.appEnabled, an added source's with
        // CheatSources.enabled.
        AlertDialog.Builder sheet = PUi.sheet(activity, name, body)
                .setNegativeButton("Close", null)
                .setPositiveButton(on ? "Turn off" : "Turn on", Feel.confirm((d, w) -> {
                    // Writes the opposite of the state read when the sheet opened.
                    try {
                        // A source means an added source; otherwise this sheet is the app's.
                        if (source != null) {
                            CheatSources.enabled(model.folder, source.id, !on);
                        } else {
                            CheatSources.appEnabled(model.folder, !on);
                        }
                    } catch (IOException e) {
                        Feel.refused(activity);
                        Toast.makeText(activity, "Could not turn " + name + (on ? " off" : " on")
                                + ". Its files are as they were.", Toast.LENGTH_LONG).show();
                        Log.w("peanuts", "cheats: switch a source: " + e);
                    }
                    // Redraws even after a failure, so the page shows what is really stored.
                    rebuild();
                }));
        // Only added sources can be removed; the app's cheats have no Remove button.
        if (source != null) {
            CheatFile.Parsed keeping = parsed;
            // Passes the switchable count, 0 when there is no parse, so the warning names only
            // cheats that could be on.
            sheet.setNeutralButton("Remove", (d, w) -> confirmRemove(activity, model,
                    source, keeping == null ? 0 : keeping.switchable()));
        }
        AlertDialog dialog = sheet.create();
        // Filled before showing, so the ZIP row's tap can close it.
        holder[0] = dialog;
        Feel.dialog(dialog);
        dialog.show();
    }

    // Asks before removing a source; once it is gone, the switches of the other cheats are kept.
    private static void confirmRemove(final Activity activity, final Model model,
            final CheatSources.Source source, final int cheats) {
        // The count sentence is left out when the source has no switchable cheats for this build.
        PUi.confirmDanger(activity, "Remove " + source.name + "?",
                (cheats > 0 ? "Its " + count(cheats, "cheat") + " leave the game from the next"
                        + " start. " : "")
                        + "Its files are deleted from this device. The game and its saves are not changed.",
                "Remove", () -> {
                    // Taken before the removal, so keepToggles can compare the old keys with the
                    // new merge.
                    CheatSources.Merged merged = model.merged;
                    // When removing fails, the switches are left as they were and the page is
                    // redrawn.
                    if (!CheatSources.remove(model.folder, source.id)) {
                        Feel.refused(activity);
                        Toast.makeText(activity, "Could not remove " + source.name + ".",
                                Toast.LENGTH_LONG).show();
                        rebuild();
                        return;
                    }
                    // Runs only after the source is gone, so the new merge no longer has it.
                    keepToggles(activity, model, merged, source.id);
                    Feel.accepted(activity);
                    rebuild();
                });
    }

    // After a source is removed: its cheats' switches go, and the switches of the other cheats
    // move to their keys in the new merge, where those changed.
    private static void keepToggles(Context context, Model model, CheatSources.Merged before,
            String fileID) {
        // Without an earlier merge or a build there are no keys to move.
        if (before == null || model.build == null) return;
        CheatSources.Merged after = CheatsBridge.merged(context, model.g.titleId, model.g.gameDir,
                model.g.packDir, model.build, model.textEnd);
        // The stored set is read fresh, not taken from the model, so switches flipped since the
        // draw are kept.
        Set<String> set = CheatsBridge.on(context, model.g.titleId);
        for (CheatSources.Row row : before.rows) {
            // The removed source's keys are dropped.
            if (row.block.id.equals(fileID)) { set.remove(row.key); continue; }
            // The same block and cheat are looked up in the new merge; null when they are no
            // longer there.
            String moved = after.key(row.block.id, row.cheat.key);
            // A key is moved only when it was on: for example, when K1 becomes K2, K1 is removed
            // and K2 added; keys that were off stay off.
            if (moved != null && !moved.equals(row.key) && set.remove(row.key)) set.add(moved);
        }
        // The whole adjusted set is written back at once.
        CheatsBridge.on(context, model.g.titleId, set);
    }

    // Styles a setting row with a filled icon tile and room for a long title and subtitle.
    private static void rowLook(LinearLayout row, String icon) {
        // Relies on the setting's layout: child 0 is the icon TextView and child 1 a LinearLayout
        // holding the title and the optional subtitle.
        Context context = row.getContext();
        View glyph = row.getChildAt(0);
        ViewGroup.LayoutParams p = glyph.getLayoutParams();
        // The icon becomes a 36dp square with an 11dp-rounded tinted background.
        p.width = p.height = PUi.dp(context, 36);
        glyph.setLayoutParams(p);
        glyph.setBackground(PUi.round(PUi.col(context, R.color.bn_tint),
                PUi.dp(context, 11), 0, 0));
        row.setPadding(PUi.dp(context, 10), PUi.dp(context, 7),
                PUi.dp(context, 10), PUi.dp(context, 7));
        row.setMinimumHeight(PUi.dp(context, 52));
        row.setFocusable(true);
        // The text column gets 12dp before it and 8dp after it.
        LinearLayout words = (LinearLayout) row.getChildAt(1);
        words.setPadding(PUi.dp(context, 12), 0, PUi.dp(context, 8), 0);
        ((TextView) words.getChildAt(0)).setTextSize(15);
        // A subtitle may run to four lines before it is cut.
        if (words.getChildCount() > 1)
            ((TextView) words.getChildAt(1)).setMaxLines(4);
        // The icon is set last, after its size and background.
        Icons.tile((TextView) glyph, icon);
    }

    // PUi.chip on one line, in banana when highlighted.
    static TextView chip(Context context, CharSequence text, boolean highlight) {
        // A single line, so long chips do not wrap in a row.
        TextView chip = PUi.chip(context, text);
        chip.setSingleLine(true);
        if (highlight) {
            // A 999dp radius rounds the chip into a pill at any height.
            chip.setBackground(PUi.round(PUi.col(context, R.color.bn_banana),
                    PUi.dp(context, 999), 0, 0));
            chip.setTextColor(PUi.col(context, R.color.bn_on_banana));
        }
        return chip;
    }

    private static LinearLayout.LayoutParams chipLp(Context context) {
        // 6dp before the chip and 4dp after it.
        LinearLayout.LayoutParams lp = PUi.wrap();
        lp.leftMargin = PUi.dp(context, 6);
        lp.rightMargin = PUi.dp(context, 4);
        return lp;
    }

    // A line inside a source's card, indented like the row's text.
    private static TextView cardLine(Context context, CharSequence text) {
        TextView view = PUi.small(context, text);
        // The 58dp indent matches the progress bar's margin in source().
        view.setPadding(PUi.dp(context, 58), 0, PUi.dp(context, 12), PUi.dp(context, 8));
        return view;
    }

    // A note on the page, outside the cards.
    private static TextView note(Context context, CharSequence text) {
        TextView view = PUi.small(context, text);
        // Only 4dp at each side, since notes sit on the page, outside any card.
        view.setPadding(PUi.dp(context, 4), 0, PUi.dp(context, 4), 0);
        return view;
    }

    // Runs explain when the view gains focus or is tapped.
    private static void explainOnFocus(View view, Runnable explain) {
        // Replaces the view's focus listener, so each view has just one explanation.
        view.setOnFocusChangeListener((v, has) -> {
            if (has) explain.run();
        });
        // Returning false lets the touch go on, so clicks and long presses still work; this
        // replaces any earlier touch listener.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) explain.run();
            return false;
        });
    }

    /**
     * The bottom screen's note for the Show switch.
     */
    private static void explainShow(Activity activity, boolean shown, CompoundButton toggle) {
        // Built fresh on each call from the state passed in.
        BottomScreen.Explain note = new BottomScreen.Explain();
        note.icon = "controller";
        note.title = "Show in the game";
        note.place = "Mods & Cheats";
        note.text = "The Cheats and Mods tabs of the quick menu, for this game."
                + " Off hides them; the cheats you turned on still run.";
        note.on = shown;
        // Flipping from the bottom screen toggles the switch itself, which runs its listener and
        // stores the new value.
        note.flip = toggle::toggle;
        // One fixed key for this switch, whatever its state.
        note.key = "mods-show";
        BottomScreen.explain(activity, note);
    }

    /**
     * The bottom screen's note for a source card, naming its cheats, its credit and whether it is
     * off.
     */
    private static void explainSource(Activity activity, Model model, CheatSources.Block block,
            CheatSources.Source source, String name, boolean on, Set<String> elsewhere) {
        BottomScreen.Explain note = new BottomScreen.Explain();
        // Mod blocks get the mods icon, all others the folder icon.
        note.icon = block != null && block.id.startsWith("mod:") ? "mods"
                : "folder";
        note.title = name;
        note.place = "Mods & Cheats";
        CheatFile.Parsed parsed = block == null || block.pending ? null : block.parsed;
        // Example: no parse and two other builds give "None of its cheats are for <version>: 2
        // files for another version."
        String text = parsed == null
                ? "None of its cheats are for " + model.versionWords()
                        + ": " + count(elsewhere.size(), "file") + " for another version."
                : count(parsed.switchable(), "cheat") + " for " + model.versionWords() + "."
                        + (parsed.credits.isEmpty() ? ""
                                : " Credit: " + CheatFile.credit(parsed) + ".");
        // The tap hint is added only for added sources.
        note.text = text + (on ? "" : " It is off: its cheats are not in the game.")
                + (source != null ? " A tap turns it on or off, or removes it." : "");
        // The key falls back from the block id to the source id, then the name.
        note.key = "mods-source:" + (block != null ? block.id : source != null ? source.id : name);
        BottomScreen.explain(activity, note);
    }

    /**
     * The bottom screen's note for one cheat, drawn by explainView.
     */
    private static void explainCheat(Activity activity, Model model, CheatFile.Cheat cheat,
            String key, boolean on, String place, String origin) {
        BottomScreen.Explain note = new BottomScreen.Explain();
        // The state is part of the key.
        note.key = "mods-cheat:" + key + ":" + on;
        // Example: place "My cheats" and origin "From your zip" give "From My cheats, your zip".
        String from = "From " + place
                + (origin.startsWith("From ") ? ", " + origin.substring(5) : "");
        // The view is built only when the bottom screen asks for it through this function.
        note.view = dock -> explainView(dock, cheat, on, from);
        BottomScreen.explain(activity, note);
    }

    // The bottom screen's view for one cheat: its name, chips, description, origin and keys.
    static View explainView(Context context, CheatFile.Cheat cheat, boolean on,
            String origin) {
        // The cheat's panel, 22dp and 20dp from its edges.
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(PUi.dp(context, 22), PUi.dp(context, 20),
                PUi.dp(context, 22), PUi.dp(context, 20));

        TextView head = PUi.text(context, cheat.name, 24, R.color.bn_text, 800);
        head.setMaxLines(2);
        head.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(head);
        LinearLayout facts = PUi.row(context);
        // Unlike chips(), this shows the kind label even when the cheat has a reason not to run.
        facts.addView(chip(context, cheat.kind.label, false));
        if (cheat.holdLabel() != null)
            facts.addView(chip(context, cheat.holdLabel(), true), chipLp(context));
        // Switchable cheats show "On" when on, and otherwise "Works at once".
        if (cheat.switchable())
            facts.addView(chip(context, on ? "On" : "Works at once", false), chipLp(context));
        PUi.add(body, facts, 12);
        TextView says = PUi.text(context, CheatFile.describe(cheat), 16, R.color.bn_text, 400);
        says.setLineSpacing(0, 1.2f);
        PUi.add(body, says, 12);
        PUi.add(body, PUi.text(context, origin + ".", 14, R.color.bn_text_2, 400), 10);

        LinearLayout keys = PUi.row(context);
        // The A hint appears only for cheats that can be switched.
        if (cheat.switchable()) keys.addView(key(context, "A", on ? "Turn off" : "Turn on"));
        // Y and X are always listed, matching the row's key handler.
        keys.addView(key(context, "Y", "Details"));
        keys.addView(key(context, "X", "All off"));
        PUi.add(body, keys, 22);
        return body;
    }

    /**
     * One key hint: a round glyph and the action's words.
     */
    private static View key(Context context, String key, String action) {
        // 18dp after each hint spaces the hints in their row.
        LinearLayout row = PUi.row(context);
        row.setPadding(0, 0, PUi.dp(context, 18), 0);
        TextView glyph = PUi.text(context, key, 12, R.color.bn_text, 700);
        glyph.setGravity(Gravity.CENTER);
        glyph.setIncludeFontPadding(false);
        glyph.setBackground(PUi.round(PUi.col(context, R.color.bn_tint),
                PUi.dp(context, 999), 0, 0));
        // The glyph is a fixed 22dp circle with its letter centred.
        row.addView(glyph, new LinearLayout.LayoutParams(PUi.dp(context, 22), PUi.dp(context, 22)));
        TextView word = PUi.text(context, action, 14, R.color.bn_text_2, 400);
        word.setPadding(PUi.dp(context, 6), 0, 0, 0);
        row.addView(word);
        return row;
    }
}
