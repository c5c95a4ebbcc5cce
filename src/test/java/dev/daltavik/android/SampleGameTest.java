package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ui.GamePage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * J19, J24: Sample Game, built from its dump, plays from its game page, and the rows its profile
 * turns on store what is picked and hand it to the host stand-in's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class SampleGameTest {
    static final String ID = "0100ABCD00000000", EDITION = "0100ABCD00000001";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Sample Game's dump, holding its Switch 2 Edition as program 1, built on the packer stand-in. */
    static Game built(TemporaryFolder tmp, Context app) throws Exception {
        File dump = tmp.newFolder("Sample Game");
        GameFiles.dump(dump, Profile.of(ID));
        File edition = new File(dump, "switch2/base");
        GameFiles.write(new File(edition, "exefs/main"),
                GameFiles.nso(Profile.of(EDITION).buildMap().values().iterator().next().get("main")));
        GameFiles.write(new File(edition, "exefs/main.npdm"), GameFiles.npdm(Long.parseUnsignedLong(EDITION, 16)));
        GameFiles.write(new File(edition, "romfs/data.txt"), "one\n".getBytes(StandardCharsets.UTF_8));
        GameFiles.kit(app, ID, "build\t0\n");
        File pack = new File(tmp.getRoot(), "pack");
        assertEquals("done", PackServiceTest.build(app, tmp.getRoot(), dump, pack).state());
        return Game.put(app, new Game(ID, "Sample Game", dump.getPath(), pack.getPath()));
    }

    /** The launcher, started as the phone starts it, on the game's page at {@code area}. */
    static MainActivity page(Game g, String area) {
        PeanutsPrefs.bottomScreen(RuntimeEnvironment.getApplication(), false);
        MainActivity a = MainActivityTest.start().get();
        open(a, g, area);
        return a;
    }

    static void open(MainActivity a, Game g, String area) {
        GamePage.openAt(area);
        a.gameSettings(g);
        MainActivityTest.settle(() -> true);
    }

    /** Play on the game's page, and the game it starts run on the host stand-in: its start log. */
    static String play(MainActivity a, String started) throws Exception {
        return log(run(a, started), started);
    }

    /** Play on the game's page, and the game it starts, running on the host stand-in. */
    static GameActivity run(MainActivity a, String started) throws Exception {
        // Back from an area: the game page's hub, with Play.
        a.onBackPressed();
        MainActivityTest.settle(() -> true);
        MainActivityTest.press(a.getWindow().getDecorView(), "Play");
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(started, game.getStringExtra("title_id"));
        GameActivity run = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        for (int i = 0; i < 100 && log(run, started) == null; i++) GameActivityTest.settle();
        assertNotNull("the game was not started", log(run, started));
        return run;
    }

    /** What the host stand-in has written to the started game's log so far, null before it starts. */
    static String log(Context c, String started) throws java.io.IOException {
        File[] logs = LogProvider.dir(c).listFiles((d, n) -> n.startsWith(started) && n.endsWith(".log"));
        return logs == null || logs.length == 0 ? null
                : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    }

    private static DialogInterface dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The switch of the shown row titled {@code title}. */
    static Switch toggle(View root, String title) {
        for (View p = GameActivityTest.find(root, title); p.getParent() instanceof ViewGroup; p = (View) p.getParent()) {
            ViewGroup row = (ViewGroup) p.getParent();
            for (int i = 0; i < row.getChildCount(); i++)
                if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        }
        throw new AssertionError("no switch beside " + title);
    }

    @Test
    public void itsRowsStoreWhatIsPickedAndItsPlayHandsThatToTheHost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Game g = built(tmp, app);
        // The player once chose their own upscaler: the Recommended card takes it back.
        GameUpscaler.mode(app, ID, 0);
        MainActivity a = page(g, "graphics");
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "You changed 1 recommended setting."));
        MainActivityTest.press(a.getWindow().getDecorView(), "Recommended");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> true);

        open(a, g, "options");
        for (String row : new String[] {"Switch 2 Edition", "Link Play", "Time of day", "Sample switch"})
            assertTrue(row + " in\n" + MainActivityTest.texts(a), MainActivityTest.shows(a, row));
        toggle(a.getWindow().getDecorView(), "Sample switch").performClick();
        // Link Play joins a PC host; an address that is none is refused and keeps the sheet open.
        MainActivityTest.press(a.getWindow().getDecorView(), "Link Play");
        shadowOf((AlertDialog) dialog()).clickOnItem(1);
        MainActivityTest.settle(() -> true);
        AlertDialog sheet = (AlertDialog) dialog();
        EditText address = (EditText) GameActivityTest.find(sheet.getWindow().getDecorView(), "Host IPv4");
        address.setText("192.168.1");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(address.getError());
        assertTrue(sheet.isShowing());
        address.setText("192.168.1.5");
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!sheet.isShowing());
        // Time of day: a date, then a time.
        MainActivityTest.press(a.getWindow().getDecorView(), "Time of day");
        shadowOf((AlertDialog) dialog()).clickOnItem(0);
        ((DatePickerDialog) dialog()).updateDate(2026, 2, 1);
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> dialog() instanceof TimePickerDialog);
        ((TimePickerDialog) dialog()).updateTime(7, 30);
        ((TimePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.settle(() -> true);
        assertTrue(MainActivityTest.texts(a), MainActivityTest.shows(a, "2026-03-01 07:30")
                && MainActivityTest.shows(a, "Join PC host - same Wi-Fi"));

        String log = play(a, ID);
        for (String line : new String[] {"DM_COOP=join:192.168.1.5", "DM_TIME=2026-03-01T07:30",
                "DM_SAMPLE_SWITCH=1", "DM_VK_FSR=1", "DM_PROFILE_PATH="})
            assertTrue(line + " in\n" + log, log.contains("[nxhost] env: " + line));
        assertTrue(log, log.contains(ID + ".profile.bin\n"));
    }
}
