package dev.peanuts.ctl;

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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class CtlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static java.io.PrintStream OUT;
    static { try { OUT = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/g-explore.txt"), true); } catch (Exception e) { throw new RuntimeException(e); } }
    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    private JSONObject result(String id) throws Exception {
        File f = new File(app.getExternalFilesDir(null), "ctl/status.json");
        if (!f.isFile()) return null;
        JSONObject s = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        JSONArray r = s.getJSONArray("results");
        for (int i = 0; i < r.length(); i++)
            if (id.equals(r.getJSONObject(i).optString("id"))) return r.getJSONObject(i);
        return null;
    }

    private Activity send(String id, String... kv) {
        Intent i = new Intent(app, Command.class).putExtra("id", id);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return Robolectric.buildActivity(Command.class, i).setup().get();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = OUT;
        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        File games = tmp.newFolder("Games");
        PeanutsPrefs.gameDirs(app, Collections.singletonList(games.getPath()));
        PeanutsPrefs.setupDone(app, true);
        String[][] cmds = {
            {"status"}, {"rooms", "secs", "1", "title_id", "0100000000010000"}, {"companion", "do", "list"},
        };
        int n = 0;
        for (String[] c : cmds) {
            String[] kv = new String[c.length + 1];
            kv[0] = "cmd"; kv[1] = c[0];
            System.arraycopy(c, 1, kv, 2, c.length - 1);
            send("h" + n, kv);
            settle(60);
            OUT.println("CMD " + String.join(" ", c) + " -> " + result("h" + n));
            n++;
        }
        send("s0", "cmd", "nav", "to", "settings");
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        OUT.println("STARTED " + started);
        ActivityController<? extends Activity> mc = Robolectric.buildActivity(Class.forName("dev.daltavik.android.MainActivity")
                .asSubclass(Activity.class), started).setup();
        settle(40);
        OUT.println("CMD nav settings -> " + result("s0"));
        String[][] scr = {
            {"nav", "to", "home"}, {"nav", "to", "builds"}, {"nav", "to", "game", "title_id", "0100000000010000"},
            {"scan"}, {"build", "title_id", "0100000000010000"}, {"reimport", "title_id", "0100000000010000"},
            {"import_pack", "title_id", "0100000000010000", "path", "/nope"},
            {"prepare", "title_id", "0100000000010000"}, {"play", "title_id", "0100000000010000"},
            {"job", "do", "resume"}, {"screens_off", "on", "true"},
        };
        for (String[] c : scr) {
            String[] kv = new String[c.length + 1];
            kv[0] = "cmd"; kv[1] = c[0];
            System.arraycopy(c, 1, kv, 2, c.length - 1);
            mc.pause();
            send("s" + n, kv);
            mc.resume();
            settle(40);
            OUT.println("CMD " + String.join(" ", c) + " -> " + result("s" + n));
            n++;
        }
    }
}
