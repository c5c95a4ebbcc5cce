/*
 * Checks how SceneRes reads preset rows (semicolon-separated rows of pipe-separated fields) and
 * what it derives from them: the pack's overlay folder, the environment line and the argument
 * line.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The 3D scene presets: parsing, the pack's overlays, and the start lines. */
public class SceneResTest {
    @Test
    public void presetsParseAndDropMalformedRows() {
        // Of these five rows the test expects only half and full to survive: bad has an unknown
        // mode, big a scale above 1, and n a scale that is not a number, while full's leading
        // space and empty label are tolerated.
        List<SceneRes.Preset> p = SceneRes.parse(
                "half|Half|floor|0.5; full||fixed|1|--scene 100;bad|X|wobbly|0.5;big|B|fixed|1.5;n|N|fixed|x");
        assertEquals(2, p.size());
        assertEquals("Half", SceneRes.label(p, "half"));
        // An empty label field falls back to the preset's id.
        assertEquals("full", SceneRes.of(p, "full").label);
        assertEquals(0.5, SceneRes.of(p, "half").scale, 0);
        assertFalse(SceneRes.of(p, "half").arg());
        // full's row has a fifth field and half's has only four, which is what makes arg() differ
        // between them.
        assertTrue(SceneRes.of(p, "full").arg());
        assertEquals(SceneRes.DEFAULT_LABEL, SceneRes.label(p, "gone"));
        assertTrue(SceneRes.parse(null).isEmpty());
    }

    @Test
    public void overlaysComeFromThePackAndArgumentsFromThePreset() throws Exception {
        File pack = Files.createTempDirectory("pack").toFile();
        new File(pack, "scenes/half").mkdirs();
        Map<String, String> scenes = new LinkedHashMap<>();
        scenes.put("half", "scenes/half");
        scenes.put("gone", "scenes/gone");
        List<SceneRes.Preset> p = SceneRes.parse("half|Half|floor|0.5;gone|Gone|fixed|0.7;full|Full|fixed|1|--scene 100");

        File half = SceneRes.overlay(p, scenes, pack, "half");
        assertEquals(new File(pack, "scenes/half"), half);
        assertEquals("DM_ROMFS_OVERLAY=" + half.getPath(), SceneRes.envLine(half));
        // prepared before this preset existed: prepare again
        assertNull(SceneRes.overlay(p, scenes, pack, "gone"));
        // With no pack folder there is no overlay, even for a preset whose folder exists.
        assertNull(SceneRes.overlay(p, scenes, null, "half"));
        // full has no entry in scenes, so it gets no overlay and an argument line instead.
        assertNull(SceneRes.overlay(p, scenes, pack, "full"));
        assertEquals("DM_GAME_ARGS_ADD=--scene 100", SceneRes.argLine(p, "full"));
        assertNull(SceneRes.argLine(p, "half"));
        assertTrue(SceneRes.note(p, "gone", null).contains("prepare the game again"));
    }
}
