/*
 * Creates three enabled mods, each with a romfs file, orders two of them by name and toggles one
 * off and on. It then checks the listed order numbers and the romfs overlay variable built from
 * the enabled mods.
 */
package dev.peanuts.mods;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mods' order: a new order holds on disk, a switch keeps it, and the start overlays by it. */
public class ModStoreTest {
    static final String TITLE = "0100ABCD00000000";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theOrderHoldsAndTheStartOverlaysByIt() throws Exception {
        // The mods live under modsRoot of the home folder.
        File home = tmp.getRoot(), root = ModRuntime.modsRoot(home);
        for (String name : new String[] {"A", "B", "C"}) {
            File dir = new File(root, name);
            Files.createDirectories(new File(dir, "romfs").toPath());
            Files.write(new File(dir, "romfs/x").toPath(), new byte[] {1});
            ModStore.Mod m = new ModStore.Mod(dir);
            m.name = name;
            m.enabled = true;
            ModStore.save(m);
        }
        // Not named: after the named ones, in their order.
        ModStore.setOrder(root, TITLE, Arrays.asList("C", "A"));
        // Switching A off and back on must not move it from its place.
        ModStore.setEnabled(root, TITLE, "A", false);
        ModStore.setEnabled(root, TITLE, "A", true);
        List<String> names = new ArrayList<>();
        for (ModStore.Mod m : ModStore.list(root, TITLE)) names.add(m.name + m.order);
        // B was not named, so it follows C and A with order 2.
        assertEquals(Arrays.asList("C0", "A1", "B2"), names);

        // With B off, the overlay lists C then A by order, colon-separated, with the bundled
        // folder last.
        ModStore.setEnabled(root, TITLE, "B", false);
        File bundled = tmp.newFolder("scene");
        assertEquals("DM_ROMFS_OVERLAY=" + new File(root, "C/romfs") + ":" + new File(root, "A/romfs")
                + ":" + bundled, ModRuntime.romfsOverlayEnv(null, home, TITLE, bundled, null));
    }
}
