package dev.peanuts.ctl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * J39: prepare reaches Home's Prepare card, whose job runs on the packer stand-in. A class of its
 * own, as Ctl arms itself once per process (a fresh JVM per test class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class CtlPrepareTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A package-private helper of dev.daltavik.android (main code or its tests), by name and arity. */
    private static Object up(String cls, String method, Object... args) throws Exception {
        for (Method m : Class.forName("dev.daltavik.android." + cls).getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    @Test
    public void prepareOfABuiltDumpRunsItsJobThroughHomesPrepareCard() throws Exception {
        // a library game built once on the packer stand-in, and listed on Home
        Object profile = up("GameFiles", "profile");
        String titleId = (String) Up.get(profile, "titleId");
        File dump = new File((File) up("GameBuildTest", "library", tmp, app, profile), "Game");
        File pack = new File(tmp.getRoot(), "pack");
        Object built = up("PackServiceTest", "build", app, tmp.getRoot(), dump, pack);
        assertEquals("done", Up.jobText(built, "state"));
        Constructor<?> game = Up.k("Game").getDeclaredConstructor(String.class, String.class, String.class, String.class);
        game.setAccessible(true);
        up("Game", "put", app, game.newInstance(titleId, "Game", dump.getPath(), pack.getPath()));
        Service packer = (Service) up("GameBuildTest", "packer", app);

        ShadowEnvironment.addExternalDir("storage");
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                Up.k("MainActivity").asSubclass(Activity.class),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Activity home = launcher.get();
        long asked = System.currentTimeMillis();
        // a screen command: it runs once the launcher is in front again
        launcher.pause();
        CtlTest.send("cmd", "prepare", "id", "p", "title_id", titleId);
        launcher.resume();
        JSONObject prepare = CtlTest.answer("p");
        assertTrue(prepare.toString(), prepare.getBoolean("ok"));

        // the card started the packer, which makes the shaders and the pack again
        Object card = Up.panel(home);
        Intent start;
        do start = shadowOf(app).getNextStartedService();
        while (start != null && !"dev.daltavik.android.pack.START".equals(start.getAction()));
        assertTrue("the packer was not started", start != null);
        packer.onStartCommand(start, 0, 1);
        for (int i = 0; i < 200 && !"done".equals(Up.jobText(Up.panelJob(card), "state")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Object job = Up.panelJob(card);
        assertEquals("done", Up.jobText(job, "state"));
        assertTrue(((Number) Up.call(job, "updated")).longValue() >= asked);
        assertEquals("", Up.panelButton(card));
        assertEquals("Ready to play", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
