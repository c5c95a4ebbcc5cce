package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ingame.BottomScreen;
import dev.peanuts.ui.StartCover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A game run the way FrontendLaunch starts it, on the host stand-in (stubs/nxhost.c). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The intent FrontendLaunch sends for the test title, with a dump and its pack. */
    static Intent intent(TemporaryFolder tmp) throws Exception {
        // As on a device: an activity knows its display.
        System.setProperty("robolectric.createActivityContexts", "true");
        Context app = RuntimeEnvironment.getApplication();
        File game = GameFiles.dump(tmp.newFolder("game"));
        File pack = tmp.newFolder("pack");
        GameFiles.write(new File(pack, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t"
                + GameFiles.TITLE + "\nname\tTest Game\nversion\t0\nromfs\tbase/romfs\nmodules\tmain\n")
                .getBytes(StandardCharsets.UTF_8));
        GameFiles.write(new File(pack, "main.patched.bin"), new byte[16]);
        GameFiles.write(new File(pack, "shaders/v-67daf7a35f16/dmsh_vk.lib"), new byte[80]);
        return new Intent(app, GameActivity.class).putExtra("title_id", GameFiles.TITLE)
                .putExtra("name", "Test Game").putExtra("game", game.getPath())
                .putExtra("pack", pack.getPath()).putExtra("frontend", true);
    }

    /** The test game, built, started with its game page's Play and run until the host writes its log. */
    static GameActivity played(TemporaryFolder tmp) throws Exception {
        Intent built = intent(tmp);
        Context app = RuntimeEnvironment.getApplication();
        PeanutsPrefs.setupDone(app, true);
        Game g = Game.put(app, new Game(GameFiles.TITLE, "Test Game", built.getStringExtra("game"),
                built.getStringExtra("pack")));
        MainActivity home = MainActivityTest.start().get();
        home.gameSettings(g);
        MainActivityTest.press(home.getWindow().getDecorView(), "Play");
        Intent game = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull("Play started nothing", game);
        GameActivity a = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        for (int i = 0; i < 100 && newestLog(a) == null; i++) settle();
        assertNotNull("the game was not started", newestLog(a));
        settle();
        return a;
    }

    /** R1 on the open quick menu: its next tab. */
    static void nextTab(SidePanel panel) throws InterruptedException {
        panel.padKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0));
        panel.padKey(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1, 0));
        settle();
    }

    /** What the running game's host has written to its log so far. */
    static String hostLog(Context c) throws java.io.IOException {
        return new String(Files.readAllBytes(newestLog(c).toPath()), StandardCharsets.UTF_8);
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static File newestLog(Context c) {
        File newest = null;
        File[] logs = LogProvider.dir(c).listFiles((d, n) -> n.startsWith(GameFiles.TITLE) && n.endsWith(".log"));
        if (logs != null) for (File f : logs) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    @Test
    public void startsPausesResumesAndStopsOnTheStandIn() throws Exception {
        Intent start = intent(tmp);
        Context app = RuntimeEnvironment.getApplication();
        // A game whose application id differs from its title id, with the save folder the player
        // chose for the title, and a user env file that tries to move the RomFS.
        File pack = new File(start.getStringExtra("pack"), "pack.tsv");
        Files.write(pack.toPath(), "application\t0100000000011000\n".getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.APPEND);
        File chosen = tmp.newFolder("chosen-save");
        Prefs.folder(app, "save_" + GameFiles.TITLE, chosen.getPath());
        GameFiles.write(new File(app.getExternalFilesDir(null), "env.txt"),
                "# mine\r\nDM_ROMFS=/elsewhere\r\nDM_TEST_LINE=1\r\nnot a line\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<GameActivity> run = Robolectric.buildActivity(GameActivity.class, start).setup();
        GameActivity a = run.get();
        // The GPU check runs on its own thread before the start.
        File log = null;
        for (int i = 0; i < 100 && log == null; i++) {
            settle();
            log = newestLog(a);
        }
        assertNotNull("the game was not started", log);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("[nxhost] args: nxhost " + a.getIntent().getStringExtra("pack")));
        assertTrue(text, text.contains("[nxhost] env: DM_ROMFS=" + new File(a.getIntent().getStringExtra("game"), "base/romfs")));
        assertTrue(text, text.contains("[nxhost] env: DM_SAVE=" + chosen.getPath() + "\n"));
        assertTrue(text, text.contains("[nxhost] env: DM_TEST_LINE=1\n"));
        assertTrue("a protected name from env.txt is refused", !text.contains("/elsewhere"));
        assertTrue(text, !text.contains("not a line"));

        a.pause();
        View paused = find(a.rootView(), "Paused");
        assertNotNull(paused);
        assertEquals(View.VISIBLE, paused.getVisibility());
        paused.performClick();
        assertEquals(View.GONE, paused.getVisibility());

        run.pause().stop().destroy();
        assertTrue(a.isFinishing() || a.isDestroyed());
    }

    /**
     * A game screen brought back after Android ended its process: it builds every view and menu
     * but reports the loss instead of starting the host again (the stand-in starts once a process).
     */
    private GameActivity restored() throws Exception {
        GameActivity a = Robolectric.buildActivity(GameActivity.class, intent(tmp)).setup(new Bundle()).get();
        settle();
        return a;
    }

    @Test
    public void aFailedStartShowsItsCardOnItsOwnScreen() throws Exception {
        // A first game screen with its start cover (held still), then a capture-mode one, which gets no cover.
        PeanutsPrefs.smooth(RuntimeEnvironment.getApplication(), true);
        PeanutsPrefs.motionReduced(RuntimeEnvironment.getApplication(), true);
        GameActivity first = restored();
        StartCover.add(first, first.rootView(), 0, new View(first), null);
        GameActivity next = Robolectric.buildActivity(GameActivity.class, new Intent(first.getIntent()))
                .setup(new Bundle()).get();
        next.getIntent().putExtra("pn_capture_dir", tmp.newFolder("capture").getPath());
        StartCover.add(next, next.rootView(), 0, new View(next), null);
        // Its start fails: the recovery card shows on its own screen.
        StartCover.tail(next, new View(next), false, true, false);
        assertNotNull(find(next.rootView(), "The game stopped while starting"));
        StartCover.tail(next, new View(next), true, false, false);
        settle();
        assertTrue("a stop takes the card away", !StartCover.takesPad());
    }

    private static SidePanel panel(GameActivity a) {
        return (SidePanel) a.panelView();
    }

    @Test
    public void gameMenuLeadsToTheQuickMenuAndItsTabs() throws Exception {
        GameActivity a = restored();
        // A game known to use amiibo, with amiibo on: the panel has its tab.
        dev.peanuts.amiibo.AmiiboSwitch.all(a, true);
        dev.peanuts.amiibo.AmiiboStand.seen(a.getFilesDir(), GameFiles.TITLE);
        // A tap on the edge tab, without a swipe, opens the panel; Back closes it.
        java.util.ArrayList<View> tabs = new java.util.ArrayList<>();
        a.rootView().findViewsWithText(tabs, "Open the in-game panel", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        tabs.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tabs.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        settle();
        assertTrue("a tap on the edge tab opens the panel", panel(a).isOpen());
        panel(a).padKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        settle();
        // Back on the game opens the game menu with its rows.
        a.onBackPressed();
        settle();
        View quick = find(a.rootView(), "Quick menu");
        assertNotNull(quick);
        assertNotNull(find(a.rootView(), "Back up the save"));
        assertNotNull(find(a.rootView(), "Share log"));
        // Its Quick menu row opens the side panel on the General tab, trimmed by InGamePanel.
        ((View) quick.getParent()).performClick();
        settle();
        SidePanel panel = panel(a);
        assertTrue(panel.isOpen());
        assertNotNull(find(panel, "Menu"));
        assertNotNull(find(panel, "Vibrate on each step"));
        assertNotNull(find(panel, "This game"));
        assertNotNull(find(panel, "Two menus"));
        // R1 walks the tabs: each one fills its rows.
        String[] expect = {"On-screen controls", "Stretch the picture", "Frame rate", null,
                "The game has no cheats", "This game has no mods", "Search all amiibo"};
        for (String text : expect) {
            assertTrue(panel.padKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, 0)));
            panel.padKey(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1, 0));
            settle();
            if (text != null) assertNotNull(text, find(panel, text));
        }
        // Back returns to the game menu it came from.
        assertTrue(panel.padKey(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        settle();
        assertTrue(!panel.isOpen());
        assertTrue(find(a.rootView(), "Quick menu").isShown());

        // With the bottom-screen layout and a second display, Back opens one menu down there.
        InGamePanel.toggle(a, false);
        // The emulator's second screen, as the app recognises it.
        ShadowBuild.setHardware("ranchu");
        ShadowDisplayManager.addDisplay("w400dp-h300dp", "Emulator 2");
        PeanutsPrefs.menuLayout(a, PeanutsPrefs.LAYOUT_BOTTOM);
        InGamePanel.layoutChanged();
        assertTrue(InGamePanel.bottomMode(a));
        a.onBackPressed();
        settle();
        Dialog bottom = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(bottom), bottom instanceof BottomScreen && bottom.isShowing());
        assertNotNull(find(bottom.getWindow().getDecorView(), "Stop the game"));
        a.onBackPressed();
        settle();
        assertTrue("the bottom screen goes with its menu", !bottom.isShowing());
    }

    @Test
    public void performanceOverlayIsBuiltAndHandedToTheHost() throws Exception {
        GameActivity a = restored();
        Prefs.overlay(a, true);
        CharSequence shown = new Overlay(a).tick();
        assertNotNull(shown);
        // No frames from the stand-in: the rate shows as unknown.
        assertTrue(shown.toString(), shown.toString().contains("FPS") && shown.toString().contains("--"));
        TextView view = new TextView(a);
        Overlay.Block block = new Overlay.Block(1, view);
        block.inset(0, 12, 30);
        assertTrue("the host keeps the overlay", block.host(shown));
        assertTrue("a new reading is drawn again", block.host(shown + " "));
    }

    @Test
    public void touchControlsFollowThePadAndKeepAMovedLayout() throws Exception {
        GameActivity a = restored();
        TouchControls controls = new TouchControls(a, true);
        boolean[] touch = {false};
        controls.onSwitch = on -> touch[0] = on;
        controls.setMode(TouchControls.AUTO);
        assertTrue(touch[0]);
        controls.setGamepad(true);
        assertTrue("a pad hides the automatic controls", !touch[0]);
        controls.setMode(TouchControls.ON);
        assertTrue(touch[0]);
        assertEquals(TouchControls.ON, TouchControls.mode(a));

        // The picture of a 16:9 game on a 2000 x 1000 view, fitted at 50 %.
        controls.layout(0, 0, 2000, 1000);
        controls.setAspect(16f / 9f);
        controls.setPicture(false, 50);
        float[] p = controls.picture();
        assertEquals(888.9f, p[2], 0.1f);
        assertEquals(250f, p[1], 0.1f);
        // The show / hide button right of the settings button hides the controls, and shows them again.
        float hide = 1000 + 44 * a.getResources().getDisplayMetrics().density;
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hide, 10, 0));
        assertTrue("the button hides the controls", !touch[0]);
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, hide, 10, 0));
        assertTrue(touch[0]);

        // Moving a control in the editor keeps it for the next game.
        a.rootView().addView(controls);
        LinearLayout rows = new LinearLayout(a);
        controls.controlRows(a, rows);
        find(rows, "Move the controls").performClick();
        assertTrue(controls.editing());
        long t = 0;
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 260, 500, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400, 300, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 400, 300, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_DOWN, 1000, 10, 0));
        assertTrue(!controls.editing());
        assertTrue(Prefs.of(a).getString("touch_layout", ""), Prefs.of(a).getString("touch_layout", "").startsWith("0.2000,0.3000,"));
    }

    static View find(View v, String starts) {
        if (v instanceof TextView && (String.valueOf(((TextView) v).getText()).startsWith(starts)
                || String.valueOf(((TextView) v).getHint()).startsWith(starts))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), starts);
                if (f != null) return f;
            }
        return null;
    }
}
