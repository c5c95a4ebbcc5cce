package dev.daltavik.android;

import static dev.daltavik.android.MainActivityTest.edit;
import static dev.daltavik.android.MainActivityTest.find;
import static dev.daltavik.android.MainActivityTest.settle;
import static dev.daltavik.android.MainActivityTest.shows;
import static dev.daltavik.android.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.GameSheet;
import dev.peanuts.ui.Library;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * J1: the home of games on two folders, with its dock, find, letters, pinch and cover flight, the
 * dock kept off a game's page and back after Back, and the second screen's card of a queued game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h480dp")
public class HomeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theHomeDocksFindsLettersPinchesAndFliesACoverToItsPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File one = tmp.newFolder("One"), two = tmp.newFolder("Two");
        GameFiles.dump(new File(one, "Test Game"));
        game(one, "Alpha Quest", 2);
        game(two, "Banana Run", 3);
        game(two, "Zeta Land", 4);
        PeanutsPrefs.gameDirs(app, Arrays.asList(one.getPath(), two.getPath()));
        PeanutsPrefs.setupDone(app, true);
        GameFiles.write(PeanutsPrefs.keysFile(app), "header_key = 00\n".getBytes());
        GameFiles.write(new File(PeanutsPrefs.fontsDir(app), "standard.ttf"), new byte[] {0});
        GameFiles.kit(app, GameFiles.TITLE, "build\t0\n");
        Profile other = Profile.all().stream().filter(o -> !o.titleId.equals(GameFiles.TITLE) && !Pack.guestVulkan(o.titleId)).findFirst().get();
        GameFiles.dump(new File(two, "Other"), other);
        GameFiles.kit(app, other.titleId, "build\t0\n");
        File icon = new File(PeanutsPrefs.iconsDir(app), GameFiles.TITLE + ".png");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // As on a phone: touch mode, where a tile takes no focus.
        new android.app.Instrumentation().setInTouchMode(true);
        MainActivity a = MainActivityTest.start().get();
        View screen = a.getWindow().getDecorView();
        View content = a.findViewById(android.R.id.content);
        settle(() -> shows(a, "Zeta Land") && shows(a, "Test Game") && content.findViewWithTag("peanuts.letters") != null
                && ((ViewGroup) find(screen, "Test Game, ")).getChildAt(0).getBackground() instanceof BitmapDrawable);

        // The letters sit below the header.
        assertTrue(texts(a), top(content.findViewWithTag("peanuts.letters")) >= bottom(GameActivityTest.find(screen, "Peanuts Native")));

        // Scrolling down hides the dock; scrolling up brings it back.
        ScrollView page = (ScrollView) GameActivityTest.find(screen, "Peanuts Native").getParent().getParent().getParent().getParent();
        View bar = ((ViewGroup) content.findViewWithTag("peanuts.home.dock")).getChildAt(0);
        page.scrollTo(0, 200);
        pass(400);
        assertTrue("the dock stays while scrolling down", page.getScrollY() > 0 && bar.getVisibility() != View.VISIBLE);
        page.scrollTo(0, 0);
        pass(400);
        assertTrue("the dock does not come back", bar.getVisibility() == View.VISIBLE && bar.getTranslationY() == 0);

        // Touching a letter of the rail brings its first game into view.
        View rail = content.findViewWithTag("peanuts.letters"), zeta = find(screen, "Zeta Land, ");
        assertTrue(texts(a), top(zeta) >= bottom(page));
        rail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, rail.getHeight() - 1, 0));
        pass(400);
        assertTrue(texts(a), top(zeta) >= top(page) && bottom(zeta) <= bottom(page));

        // Build on a game's page: the home's dock keeps off the page. Back to the home, scrolled
        // down as it was, brings the dock back with its room above the screen's edge.
        int room = content.findViewWithTag("peanuts.home.dock").getPaddingBottom();
        find(screen, "Test Game, ").performClick();
        pass(500);
        GameBuildTest.button(screen, "Build").performClick();
        pass(50);
        assertTrue(texts(a), find(screen, "Find a game") == null);
        a.onBackPressed();
        pass(400);
        assertTrue("no dock after Back", page.getScrollY() > 0 && find(screen, "Find a game") != null);
        assertEquals(room, content.findViewWithTag("peanuts.home.dock").getPaddingBottom());

        // Find filters inline, and says when nothing matches.
        find(screen, "Find a game").performClick();
        EditText field = edit(content.findViewWithTag("peanuts.home.dock"));
        field.setText("zeta");
        pass(50);
        assertTrue(texts(a), shows(a, "Zeta Land") && !shows(a, "Alpha Quest"));
        field.setText("nothing like it");
        pass(50);
        assertTrue(texts(a), shows(a, "No game matches"));
        field.setText("");
        a.onBackPressed();
        pass(50);

        // Spreading two fingers steps to the view before the grid.
        long t = SystemClock.uptimeMillis();
        touch(a, t, MotionEvent.ACTION_DOWN, 400);
        touch(a, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400);
        touch(a, t, MotionEvent.ACTION_MOVE, 440);
        touch(a, t, MotionEvent.ACTION_MOVE, 600);
        touch(a, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 600);
        touch(a, t, MotionEvent.ACTION_UP, 600);
        pass(50);
        assertEquals("covers", PeanutsPrefs.homeView(app));

        // Opening the game flies its cover to the page: it shows again once the flight lands,
        // before the page's own fallback would show it.
        find(screen, "Test Game, ").performClick();
        View cover = content.findViewWithTag("peanuts.gamecover");
        assertEquals(texts(a), 0f, cover.getAlpha(), 0f);
        pass(500);
        assertEquals(1f, cover.getAlpha(), 0f);

        // The second screen's card of a game waiting to build opens the Builds page. Animations
        // off, as SecondScreenTest has them: the panel's backdrop never lets the main loop idle.
        android.animation.ValueAnimator.setDurationScale(0);
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w360dp-h480dp", 1);
        GameSheet.open(a, other.titleId);
        pass(100);
        GameBuildTest.button(screen, "Add to queue").performClick();
        a.onBackPressed();
        a.onBackPressed();
        find(screen, Library.scannedGame(other.titleId)[0] + ", ").requestFocusFromTouch();
        pass(100);
        MainActivityTest.press(SecondScreenTest.bottom().getWindow().getDecorView(), "Builds");
        assertTrue(texts(a), shows(a, "History"));
    }

    /** A game this app has no profile for, named by its folder. */
    private static void game(File folder, String name, int n) throws Exception {
        GameFiles.write(new File(folder, name + "/base/exefs/main"), GameFiles.nso(n));
        GameFiles.write(new File(folder, name + "/base/exefs/main.npdm"), GameFiles.npdm(0x0100ABCD00000000L + n * 0x10000L));
    }

    /** One event of a two-finger gesture, the fingers {@code span} px apart. */
    private static void touch(MainActivity a, long down, int action, int span) {
        int n = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = 200;
            c[i].y = 300 + (i == 0 ? -span / 2f : span / 2f);
        }
        a.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        pass(20);
    }

    private static void pass(long ms) {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View v) {
        return top(v) + v.getHeight();
    }
}
