/*
 * Builds a small pack folder and adds a cheat source for its build. It renders the cheats area
 * into a plain layout and checks that turning the cheat's switch on records the cheat as on for
 * the title.
 */
package dev.peanuts.mods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import dev.daltavik.android.CheatsBridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Mods & Cheats page: a source's cheat is switched on from its card. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
public class CheatsPageTest {
    static final String TITLE = "0100ABCD00000000";
    /**
     * BUILD is both the pack's build line and the key of the source's cheat text, which ties the
     * cheat to this pack.
     */
    static final String BUILD = "0123456789ABCDEF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search for a Switch whose content description equals name; gives null when there
     * is none.
     */
    private static Switch find(View view, String name) {
        if (view instanceof Switch && name.equals(String.valueOf(view.getContentDescription()))) return (Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void switchesACheatOfAnAddedSource() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pack = tmp.newFolder("pack");
        Files.write(new File(pack, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t" + TITLE
                + "\nname\tTest\nversion\t1.0.0\nromfs\tromfs\nmodules\tmain\nbuild\t" + BUILD + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // A zero-filled main image of 0x3000 bytes.
        Files.write(new File(pack, "main.patched.bin").toPath(), new byte[0x3000]);
        // The cheat text holds one section, [Inf HP], with one code line; that header is the
        // description searched for below.
        CheatSources.add(CheatsBridge.folder(activity, TITLE), "Found online", CheatSources.FROM_ZIP,
                Collections.singletonMap(BUILD, "[Inf HP]\n04000000 00123456 00000063\n"), 1);

        LinearLayout root = new LinearLayout(activity);
        CheatsPage.area(activity, root, TITLE, "Test", tmp.newFolder("game").getPath(), pack.getPath(), () -> { });
        // Drains the main looper so work queued by the area has run before the search.
        ShadowLooper.idleMainLooper();
        Switch toggle = find(root, "Inf HP");
        assertNotNull(toggle);
        toggle.setChecked(true);
        assertEquals(Collections.singleton("Inf HP"), CheatsBridge.on(activity, TITLE));
        // Pairs with the area call above.
        CheatsPage.leaveArea();
    }
}
