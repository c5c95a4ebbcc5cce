package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import dev.peanuts.ui.BottomScreen;
import dev.peanuts.ui.GamePage;
import dev.peanuts.ui.GameSheet;
import dev.peanuts.ui.Library;
import dev.peanuts.ui.SettingsPage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * Links MainActivity's game list and settings to the dev.peanuts.ui game page. Calls from any
 * other Activity are ignored.
 */
public final class GamePagePort {

    private GamePagePort() {}

    public static void openBuild(Activity host, String titleId) {
        open(host, titleId, "build");
    }

    /** Opens a game's page at {@code area}, or at its hub when null. */
    public static void open(Activity host, String titleId, String area) {
        if (!(host instanceof MainActivity) || titleId == null) return;
        MainActivity a = (MainActivity) host;
        Game g = byTitle(a, titleId);
        if (g == null) {
            // Not in the game list: build one from the scanned library entry
            String[] s = Library.scannedGame(titleId);
            if (s == null) return;
            // Locale.ROOT keeps the upper-casing independent of the device locale.
            g = new Game(titleId.toUpperCase(Locale.ROOT), s[0], s[1], "");
        }
        // The area is chosen before gameSettings builds the page, so the page opens on it.
        GamePage.openAt(area);
        BottomScreen.page(a);
        a.gameSettings(g);
    }

    public static void showHome(Activity host) {
        if (!(host instanceof MainActivity) || host.isFinishing() || host.isDestroyed()) return;
        try {
            // Private MainActivity members are reached by reflection. If any is missing or throws,
            // the failure is only logged and the screen stays as it was.
            java.lang.reflect.Method page = MainActivity.class.getDeclaredMethod("page", boolean.class);
            page.setAccessible(true);
            page.invoke(host, false);
            java.lang.reflect.Method build = MainActivity.class.getDeclaredMethod("build");
            build.setAccessible(true);
            build.invoke(host);
            java.lang.reflect.Field resumed = MainActivity.class.getDeclaredField("resumed");
            resumed.setAccessible(true);
            // onResumeViews runs only when MainActivity's resumed flag is set.
            if (resumed.getBoolean(host)) {
                java.lang.reflect.Method onResume = MainActivity.class.getDeclaredMethod("onResumeViews");
                onResume.setAccessible(true);
                onResume.invoke(host);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "builds: Home's place was not drawn again: " + e);
        }
    }

    public static void showSettings(Activity host, String sub) {
        if (!(host instanceof MainActivity)) return;
        try {
            java.lang.reflect.Method page = MainActivity.class.getDeclaredMethod("page", boolean.class);
            page.setAccessible(true);
            page.invoke(host, true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "builds: Settings did not open: " + e);
            // Returning here stops the sub page from being posted when Settings did not open.
            return;
        }
        if (sub != null) {
            // The post runs on a later pass of the main loop, after page(true) has returned.
            host.getWindow().getDecorView().post(
                    () -> dev.peanuts.ui.SettingsPage.go(host, sub));
        }
    }

    private static Game byTitle(Context ctx, String titleId) {
        for (Game g : Game.load(ctx)) {
            if (g.titleId.equalsIgnoreCase(titleId)) return g;
        }
        return null;
    }

    /**
     * While this is set, build() returns false at once, so a nested call made during pane building
     * gets no game page.
     */
    private static boolean harvesting;

    static boolean harvesting() {
        return harvesting;
    }

    static boolean build(MainActivity a, LinearLayout page, Game g,
                         Runnable again, Runnable close) {
        if (harvesting || !GamePage.used(a)) return false;
        // Not listed by its folder and pack: open the listed game of the same title if
        // there is one, else the page of the scanned title
        if (!listed(a, g)) {
            Game real = byTitle(a, g.titleId);
            if (real != null) {
                // Posted so gameSettings runs after this build call has returned.
                page.post(() -> a.gameSettings(real));
                return true;
            }
            scanned(a, page, g, again, close);
            return true;
        }
        GamePage.Facts f = new GamePage.Facts();
        f.titleId = g.titleId;
        f.name = g.name;
        f.gameDir = g.gameDir;
        f.packDir = g.packDir;
        f.missing = Profile.missing(g.titleId, g.name);
        f.again = again;
        f.close = close;
        f.top = a::gameSettingsTop;
        // Play is offered only when nothing is missing.
        if (f.missing == null) f.play = () -> a.launch(g);
        f.edition = Edition.offered(g) && Edition.on(a, g.titleId);
        f.built = g.packDir != null && new File(g.packDir, "pack.tsv").isFile();
        // Recommended only when there is a recommendation and no step was changed
        if (f.missing == null) {
            List steps =
                    Prefs.recStates(a, g.titleId);
            CharSequence line = Recommend.line(steps, (cfg, idx) ->
                    Prefs.recCardName(a, g.titleId, cfg, idx));
            if (line != null) {
                // With no recommendation line, recommended keeps its default.
                f.recommended = Recommend.changedCount(steps) == 0;
            }
        }
        // The saves line only when several users share the title's saves
        f.savesLine = UserSaves.several(a, g)
                ? UserSaves.saveOf(a, g, "save").replace(" of " + g.name, "") : null;
        // Icon, version and publisher from the edition's control folder, if any
        f.meta = m -> GameMeta.loadControl(new File(g.gameDir),
                Edition.control(a, g),
                gm -> m.meta(gm.icon, gm.version, gm.publisher));
        f.sheet = dev.peanuts.ui.GameSheet.forPage(a, g.titleId, g.name);
        String want = GamePage.area(g.titleId);
        // Only the panes the page wants are built, with GameSettings' own tab
        // builders; its tab is restored afterwards.
        String keep = tab();
        harvesting = true;
        try {
            if (f.missing == null)
                f.performance = off(a, g, "performance", again, close);
            if ("saves".equals(want))
                a.gameTab(f.saves = col(a), g, true);
            if (GamePage.storageWanted(want))
                a.gameTab(f.storage = col(a), g, false);
        } finally {
            harvesting = false;
            tab(keep);
        }
        GamePage.lay(a, page, f);
        return true;
    }

    /** The page of a title that is only scanned, not in the game list. */
    private static void scanned(MainActivity a, LinearLayout page, Game g,
                                Runnable again, Runnable close) {
        GamePage.Facts f = new GamePage.Facts();
        f.titleId = g.titleId;
        f.name = g.name;
        f.gameDir = g.gameDir;
        f.packDir = g.packDir;
        f.missing = Profile.missing(g.titleId, g.name);
        f.again = again;
        f.close = close;
        f.top = a::gameSettingsTop;
        f.scanned = true;
        f.built = false;
        f.sheet = dev.peanuts.ui.GameSheet.forPage(a, g.titleId, g.name);
        GamePage.lay(a, page, f);
    }

    /** Whether the game's folder is in the game list with this pack. */
    private static boolean listed(MainActivity a, Game g) {
        for (Game u : Game.load(a)) {
            if (u.gameDir.equals(g.gameDir) && u.packDir.equals(g.packDir)) return true;
        }
        return false;
    }

    static void at(String id) {
        // "storage" maps to the "files" area. Any other id clears the area with null.
        GamePage.openAt("saves".equals(id) ? "saves"
                : "storage".equals(id) ? "files" : null);
    }

    /** The page's step for the title in the given direction. */
    static Boolean step(Game g, int dir) {
        return GamePage.step(g.titleId, dir);
    }

    // GameSettings' tab is read and set by reflection.

    private static LinearLayout off(MainActivity a, Game g, String which,
                                    Runnable again, Runnable close) {
        tab(which);
        LinearLayout p = col(a);
        dev.daltavik.android.GameSettings.build(a, p, g, again, close);
        return p;
    }

    private static LinearLayout col(MainActivity a) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        return c;
    }

    private static String tab() {
        try {
            Field f = dev.daltavik.android.GameSettings.class.getDeclaredField("tab");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be read, "performance" is returned.
            return "performance";
        }
    }

    private static void tab(String which) {
        try {
            Field f = dev.daltavik.android.GameSettings.class.getDeclaredField("tab");
            f.setAccessible(true);
            // If the field cannot be set, the tab stays unchanged.
            f.set(null, which);
        } catch (ReflectiveOperationException ignored) {}
    }
}
