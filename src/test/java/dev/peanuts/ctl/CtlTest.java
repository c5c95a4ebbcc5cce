package dev.peanuts.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import dev.peanuts.PeanutsPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** J39: commands sent over adb (am start … ctl.Command --es cmd …), answered in ctl/status.json. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class CtlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** What adb's am start does: the guarded Command activity with the arguments as extras. */
    static void send(String... kv) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(app, Command.class);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        Robolectric.buildActivity(Command.class, i).setup();
    }

    /** The answer to the command with this id, as status.json gives it once it is in. */
    static JSONObject answer(String id) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ctl/status.json");
        for (int i = 0; i < 100; i++) {
            // the app's own delays (status.json is rewritten 100 ms after a screen change) pass
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (f.isFile()) {
                JSONObject status = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                JSONArray results = status.getJSONArray("results");
                for (int r = 0; r < results.length(); r++) {
                    JSONObject one = results.getJSONObject(r);
                    if (id.equals(one.optString("id")) && !one.optBoolean("pending")) return one;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to " + id);
    }

    @Test
    public void aSettingIsStoredAndAScreenCommandRunsWhenTheLauncherComesInFront() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        PeanutsPrefs.gameDirs(app, Collections.singletonList(tmp.newFolder("Games").getPath()));
        PeanutsPrefs.setupDone(app, true);
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Class.forName("dev.daltavik.android.MainActivity").asSubclass(Activity.class),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();

        // a headless command: stored through the launcher's own setter, the screen stays as it is
        send("cmd", "set", "id", "a", "key", "fps_cap", "value", "30");
        JSONObject set = answer("a");
        assertTrue(set.toString(), set.getBoolean("ok"));
        assertEquals(30, set.getJSONObject("data").getInt("stored"));

        // a screen command while the launcher is behind: it waits, and runs once it is in front again
        launcher.pause();
        send("cmd", "nav", "id", "b", "to", "settings");
        launcher.resume();
        JSONObject nav = answer("b");
        assertTrue(nav.toString(), nav.getBoolean("ok"));
        assertEquals("settings", nav.getJSONObject("data").getString("page"));
    }
}
