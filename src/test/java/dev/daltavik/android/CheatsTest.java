/*
 * Tests how cheats travel and merge. The first test exports a source and its enabled names to a
 * zip, reads the zip back into another folder for the same title, and checks that another title is
 * refused and a different build gets nothing. The second test combines a pack's cheat file, a user
 * source and a mod's cheats into the one per-build file the host reads. It then checks the panel
 * order, the enabled flags, the removal of another build's file, the fingerprint count, the host
 * environment and the mod's own card.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.peanuts.local.ModsFingerprint;
import dev.peanuts.mods.CheatSources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheatsTest {
    /**
     * Both ids are 16 hex digits; every file and set here is keyed by BUILD.
     */
    static final String TITLE = "0100ABCD00000000";
    static final String BUILD = "0123456789ABCDEF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders and overwrites any earlier file.
     */
    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void exportedZipComesBackOnAnotherDevice() throws Exception {
        File here = tmp.newFolder("here");
        CheatSources.add(here, "Mine", CheatSources.FROM_FILE,
                Collections.singletonMap(BUILD, "[Inf HP]\n04000000 00123456 00000063\n"), 1);
        // Gold is removed only after the encode/decode round trip, so the export carries Inf HP as
        // the only enabled cheat.
        Set<String> on = Cheats.decodeOn(Cheats.encodeOn(new LinkedHashSet<>(Arrays.asList("Inf HP", "Gold"))));
        on.remove("Gold");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // One item is written, the single source added above.
        assertEquals(1, CheatSources.exportZip(zip, TITLE, BUILD, here, true, on));

        File there = tmp.newFolder("there");
        // The lowercase, over-long first id comes back as BUILD, upper case and cut to 16 digits,
        // and the input order is kept.
        Set<String> builds = Cheats.builds16("0123456789abcdef0000, FEDCBA9876543210");
        assertEquals(Arrays.asList(BUILD, "FEDCBA9876543210"), new ArrayList<>(builds));
        Cheats.ZipContent content = Cheats.readZip(new ByteArrayInputStream(zip.toByteArray()), TITLE, builds);
        // The zip records the master switch as on, from the true passed to exportZip.
        assertEquals(Boolean.TRUE, content.master);
        assertEquals(Collections.singleton("Inf HP"), content.on);
        assertEquals(1, Cheats.takeZip(there, content, builds));
        // Migrating the target folder lists what takeZip placed, so the text check below proves
        // the codes survived intact.
        List<CheatSources.Source> sources = CheatSources.migrate(there, 5);
        assertEquals(1, sources.size());
        assertTrue(sources.get(0).text(BUILD).contains("[Inf HP]\n04000000 00123456 00000063"));

        try {
            Cheats.readZip(new ByteArrayInputStream(zip.toByteArray()), "0100FFFF00000000", builds);
            fail("took another game's zip");
        } catch (IOException expected) {
            // The refusal names the zip's own title, so the user can see which game it belongs to.
            assertTrue(expected.getMessage().contains(TITLE));
        }
        // A zip of another build places nothing.
        assertEquals(0, Cheats.takeZip(there, content, Collections.singleton("FEDCBA9876543210")));
    }

    @Test
    public void startMergesPackSourcesAndModsForTheHost() throws Exception {
        File pack = tmp.newFolder("pack");
        // The pack contributes a {Master} block and one named cheat, neither of which is in the
        // enabled set.
        write(new File(pack, "cheats/" + BUILD + ".txt"), "{Master}\n580F0000 00001000\n[Pack cheat]\n04000000 00000010 00000001\n");
        File cheatDir = tmp.newFolder("cheats", TITLE);
        CheatSources.add(cheatDir, "Mine", CheatSources.FROM_FILE,
                Collections.singletonMap(BUILD, "[Inf HP]\n04100000 00000020 00000063\n"), 1);
        File modCheats = new File(tmp.getRoot(), "mods/" + TITLE + "/Fast/cheats");
        write(new File(modCheats, BUILD + ".txt"), "[Speed]\n04100000 00000030 00000002\n");
        // A leftover file for another build, which the install is expected to delete.
        write(new File(cheatDir, "FEDCBA9876543210.txt"), "[Stale]\n04000000 00000000 00000000\n");

        File bundled = Cheats.packFile(pack, BUILD);
        Set<String> on = new LinkedHashSet<>(Arrays.asList("Inf HP", "Speed"));
        List<String> notes = new ArrayList<>();
        List<Cheats.Entry> installed = ModCheats.install(bundled, cheatDir, BUILD, on,
                Collections.singletonList(modCheats), notes);

        List<String> names = new ArrayList<>();
        for (Cheats.Entry e : Cheats.panel(true, true, installed)) names.add(e.name + (e.on ? " on" : ""));
        // Pack cheats come first, then the user's, then the mods'; only names in the enabled set
        // carry "on".
        assertEquals(Arrays.asList("Pack cheat", "Inf HP on", "Speed on"), names);
        String text = new String(Files.readAllBytes(new File(cheatDir, BUILD + ".txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("{Master}\n580F0000 00001000\n"));
        assertTrue(text, text.contains("[Speed]\n04100000 00000030 00000002\n"));
        // Only the current build's file remains.
        assertTrue(!new File(cheatDir, "FEDCBA9876543210.txt").exists());
        // The start's fingerprint reads the same files the host gets.
        assertEquals(2, ModsFingerprint.cheatsOn(cheatDir));
        // With both flags true, the host receives one variable pointing at the merged folder.
        assertEquals(Collections.singletonList("DM_CHEATS=" + cheatDir.getPath()), Cheats.env(true, true, cheatDir));

        // The mods' cheats get a card of their own on the page.
        List<CheatSources.Block> blocks = ModCheats.blocks("", cheatDir, BUILD,
                ModCheats.of(Collections.singletonList(modCheats), BUILD, null), -1);
        // The mod's card is last and is named after its folder, Fast, under mods/TITLE.
        assertEquals("mod:Fast", blocks.get(blocks.size() - 1).id);

        // Nothing for a build no file names.
        assertEquals(null, ModCheats.install(null, tmp.newFolder("none"), "1111111111111111", on,
                Collections.<File>emptyList(), notes));
    }
}
