package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J20: a change in the quick menu's Display and Performance tabs reaches the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveSettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void displayAndPerformanceChangesReachTheRunningGame() throws Exception {
        // Sample Game draws at a render size of its own, steps its frames, runs apart from the
        // display's pace and scales its resolution while it runs.
        Game g = SampleGameTest.built(tmp, RuntimeEnvironment.getApplication());
        GameActivity a = SampleGameTest.run(SampleGameTest.page(g, "graphics"), SampleGameTest.ID);
        SidePanel panel = (SidePanel) a.panelView();
        panel.open();
        GameActivityTest.settle();
        GameActivityTest.nextTab(panel);
        GameActivityTest.nextTab(panel);
        GameActivityTest.find(panel, "Stretch the picture").performClick();
        GameActivityTest.find(panel, "720p").performClick();
        GameActivityTest.nextTab(panel);
        TextView cap = (TextView) GameActivityTest.find(panel, "30 fps");
        // The labels read light on the dark panel.
        assertTrue(Color.luminance(cap.getCurrentTextColor()) > 0.5f);
        cap.performClick();
        GameActivityTest.find(panel, "Hold 60 fps").performClick();
        GameActivityTest.find(panel, "Full game speed").performClick();
        GameActivityTest.find(panel, "60%").performClick();
        GameActivityTest.find(panel, "Frame generation").performClick();
        GameActivityTest.settle();
        String log = SampleGameTest.log(a, SampleGameTest.ID);
        assertTrue(log, log.contains("picture: stretched"));
        // Only the output height changed: the percentage and the quality stay (-1).
        assertTrue(log, log.contains("[nxhost] set render 720 -1 -1"));
        // Running apart from the display's pace, the game takes its cap through the frame-pace limiter.
        assertTrue(log, log.contains("[nxhost] set fps limit 30"));
        assertTrue(log, log.contains("[nxhost] set hold60 1"));
        assertTrue(log, log.contains("[nxhost] set decouple 0"));
        assertTrue(log, log.contains("[nxhost] set drs 60 100"));
        assertTrue(log, log.contains("[nxhost] set frame generation 1"));
    }
}
