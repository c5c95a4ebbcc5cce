package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: a driver zip made here is installed, chosen for one game, and handed to its start. */
@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    private static final String GAME = "0100AAAABBBB0000";

    private static File zip(Application c, String name, String meta, String... files)
            throws IOException {
        File zip = new File(c.getCacheDir(), name);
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

    @Test
    public void anInstalledDriverChosenForOneGameReachesItsStartOnly() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        GpuDriver.Info d = GpuDriver.install(c, zip(c, "turnip.zip",
                "{\"name\":\"Turnip test\",\"driverVersion\":\"25.1\","
                        + "\"libraryName\":\"libvulkan_freedreno.so\"}",
                "libvulkan_freedreno.so"));
        assertEquals("Turnip test (25.1)", d.label());
        assertEquals(1, GpuDriver.installed(c).size());

        GpuDriver.choice(c, GAME, d.dir.getName());
        List<String> env = new ArrayList<>();
        GpuDriver.env(c, GAME, env);
        assertEquals(Collections.singletonList("DM_VK_DRIVER=" + d.dir.getPath()), env);
        assertFalse(GpuDriver.launchesSystem(c, GAME));
        assertEquals(d.dir.getName(), Prefs.driverChoice(c, GAME));

        // another game follows the global pick, the system driver
        env.clear();
        assertEquals("GPU driver: system", GpuDriver.env(c, "0100CCCCDDDD0000", env));
        assertTrue(env.isEmpty());

        GpuDriver.choice(c, GAME, GpuDriver.SYSTEM);
        assertNull(GpuDriver.selected(c, GAME));
        assertTrue(GpuDriver.launchesSystem(c, GAME));
    }

    @Test
    public void aZipWithoutItsLibraryInstallsNothing() throws Exception {
        Application c = RuntimeEnvironment.getApplication();
        try {
            GpuDriver.install(c, zip(c, "broken.zip",
                    "{\"name\":\"Broken\",\"libraryName\":\"libvulkan_x.so\"}"));
            throw new AssertionError("installed a driver without its library");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("libvulkan_x.so"));
        }
        assertTrue(GpuDriver.installed(c).isEmpty());
    }
}
