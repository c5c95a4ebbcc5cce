/*
 * Starts a game through GameActivityTest.played, taps its on-screen controls once at the left
 * stick's spot, and checks that the host's log reports the touch as fractions of the controls'
 * size.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J22: a finger on the on-screen controls of a running game reaches the host. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TouchInputTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aTouchOnTheControlsReachesTheGame() throws Exception {
        GameActivity a = GameActivityTest.played(tmp);
        ViewGroup root = a.rootView();
        TouchControls controls = null;
        // If several TouchControls children exist, the last one is used; if there are none,
        // controls stays null and the next line throws.
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof TouchControls) controls = (TouchControls) root.getChildAt(i);
        // The left stick sits at 13 % of the width, half the height.
        float x = controls.getWidth() * 0.13f, y = controls.getHeight() * 0.5f;
        // A down at time 0 and an up 10 ms later at the same point make a single tap.
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        controls.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        String log = GameActivityTest.hostLog(a);
        // 0.130 and 0.500 are x and y divided by the controls' width and height, printed to three
        // decimals.
        assertTrue(log, log.contains("[nxhost] controls: 0 at 0.130,0.500"));
    }
}
