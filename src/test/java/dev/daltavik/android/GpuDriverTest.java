/*
 * Builds driver zips in the app's cache and checks GpuDriver's install and per-game choice. The
 * first test moves a zip into GpuDriver's zip folder and opens DriverActivity for one title. It
 * presses Install on that zip's row and polls until the title has a chosen driver. Then it checks
 * the driver's label, the title's choice and its start-environment line, and that another title
 * still gets the system driver. The second test calls install directly on a zip whose meta names a
 * library the zip lacks. It expects an IOException naming that library and an empty driver list.
 * The button helper threads a one-element flag through its recursion to tie a button to the row
 * after a label.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dev.peanuts.ui.DriverActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J25: a driver zip made here is installed from a game's driver page, chosen for that game, and
 *  handed to its start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class GpuDriverTest {
    private static final String GAME = "0100AAAABBBB0000";

    /**
     * Writes driver/meta.json with the given meta, plus one entry under driver/ per name. Each
     * entry holds only the four ELF magic bytes. With no names, the zip's meta names a library the
     * zip does not hold.
     */
    private static File zip(Application c, String name, String meta, String... files)
            throws IOException {
        File zip = new File(c.getCacheDir(), name);
        // try-with-resources closes the stream, which writes the zip's central directory before
        // anyone reads the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("driver/meta.json"));
            out.write(meta.getBytes(StandardCharsets.UTF_8));
            for (String f : files) {
                out.putNextEntry(new ZipEntry("driver/" + f));
                out.write(new byte[]{0x7f, 'E', 'L', 'F'});
            }
        }
        return zip;
    }

    /** The clickable view whose text reads {@code text}, in the row after the one naming {@code row}. */
    private static View button(View v, String row, String text, boolean[] inRow) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The flag is an array so that once set deep in one branch it stays set for the rest of
        // the depth-first walk. From then on, any visible Button with the text matches, in this
        // row or a later one.
        if (v instanceof TextView && row.contentEquals(((TextView) v).getText())) inRow[0] = true;
        if (inRow[0] && v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = button(((ViewGroup) v).getChildAt(i), row, text, inRow);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void aZipInstalledFromTheGamesDriverPageIsChosenForThatGameOnly() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        File folder = GpuDriver.zipFolder(c);
        folder.mkdirs();
        // The zip is made under the cache and then renamed into the zip folder. renameTo returns
        // false if the move fails, which the assert catches.
        File made = zip(c, "turnip.zip", "{\"name\":\"Turnip test\",\"driverVersion\":\"25.1\","
                + "\"libraryName\":\"libvulkan_freedreno.so\"}", "libvulkan_freedreno.so");
        assertTrue(made.renameTo(new File(folder, "turnip.zip")));

        // the game page's GPU driver row opens this page for the game
        DriverActivity page = Robolectric.buildActivity(DriverActivity.class, new Intent()
                .putExtra("title_id", GAME).putExtra("game_name", "Test Game")).setup().get();
        // each download source offered says what it holds
        assertTrue(MainActivityTest.shows(page, "Turnip builds, and Qualcomm's own drivers taken from other devices."));
        // A fresh flag per search, since a flag left set would let an earlier row's button match.
        View install = button(page.getWindow().getDecorView(), "turnip.zip", "Install", new boolean[1]);
        assertNotNull(install);
        install.performClick();
        // Install finishes off the main thread. The loop idles the looper and sleeps 50 ms, up to
        // 100 times (about five seconds), until the title's choice is stored.
        for (int i = 0; i < 100 && GpuDriver.choice(c, GAME) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();

        // get(0) takes the one driver this fresh application has installed.
        GpuDriver.Info d = GpuDriver.installed(c).get(0);
        // The label joins the meta's name and driverVersion as "name (version)".
        assertEquals("Turnip test (25.1)", d.label());
        // The title's stored choice is the installed driver's folder name, and env hands that
        // folder's full path to the start.
        assertEquals(d.dir.getName(), GpuDriver.choice(c, GAME));
        List<String> env = new ArrayList<>();
        GpuDriver.env(c, GAME, env);
        assertEquals(Collections.singletonList("DM_VK_DRIVER=" + d.dir.getPath()), env);
        assertFalse(GpuDriver.launchesSystem(c, GAME));

        // another game follows the app's default, the system driver
        env.clear();
        // env returns a summary line besides filling the list; for the system driver it adds no
        // entry.
        assertEquals("GPU driver: system", GpuDriver.env(c, "0100CCCCDDDD0000", env));
        assertTrue(env.isEmpty());
    }

    @Test
    public void aZipWithoutItsLibraryInstallsNothing() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        try {
            GpuDriver.install(c, zip(c, "broken.zip",
                    "{\"name\":\"Broken\",\"libraryName\":\"libvulkan_x.so\"}"));
            // Thrown only if install returns normally; an AssertionError is not an IOException, so
            // the catch below does not swallow it.
            throw new AssertionError("installed a driver without its library");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("libvulkan_x.so"));
        }
        // The failed install leaves no driver behind.
        assertTrue(GpuDriver.installed(c).isEmpty());
    }
}
