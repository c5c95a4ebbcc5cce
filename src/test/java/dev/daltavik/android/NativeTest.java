package dev.daltavik.android;

import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The readiness check and the graphics self-test load the host stand-in and ask it. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void readinessShowsTheFactsTheHostAnswers() throws Exception {
        // As on a device: shared storage exists.
        ShadowEnvironment.addExternalDir("storage");
        ReadinessActivity a = Robolectric.buildActivity(ReadinessActivity.class).setup().get();
        View root = a.findViewById(android.R.id.content);
        // The check runs on its own thread and posts its result.
        for (int i = 0; i < 100 && !shows(root, "GPU and driver"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The host names no GPU: its row and each game's GPU features say so, with the host's reason.
        assertTrue(shows(root, "GPU not reported ("));
        assertTrue(shows(root, "Not checked ("));
    }

    @Test
    public void selftestRunsOnTheHostAndReportsItsResult() throws Exception {
        SelftestActivity a = Robolectric.buildActivity(SelftestActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(1);
        assertTrue(status.getText().toString().startsWith("Graphics self-test: waiting"));

        a.surfaceCreated(((SurfaceView) root.getChildAt(0)).getHolder());
        File[] logs = LogProvider.dir(a).listFiles((d, n) -> n.startsWith("selftest-"));
        assertTrue(logs != null && logs.length == 1);
        // The test runs on its own thread and posts its return code: PASS for 0, else FAIL.
        String done = "(PASS \\(return code 0|FAIL \\(return code -?[1-9]\\d*)\\)\nBack to return; Share log sends this run's log.";
        for (int i = 0; i < 100 && !status.getText().toString().matches(done); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(status.getText().toString(), status.getText().toString().matches(done));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("graphics selftest: daltavik"));
        assertTrue(log, log.contains("graphics selftest: GPU driver: system"));
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
