package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The 3D scene presets a profile offers: the 3D picture as a share of the window. A preset is
 * either a RomFS overlay that the pack holds (made when the game is prepared; pack.tsv rows
 * scene_res &lt;name&gt; &lt;folder&gt;) or a game argument that needs no pack files.
 */
final class SceneRes {
    static final String DEFAULT_LABEL = "Game default";

    static final class Preset {
        final String name;
        final String label;
        final String mode;    // "floor" (dynamic, at least) or "fixed"
        final double scale;   // share of the output height
        final String args;    // the game argument; empty for an overlay preset

        Preset(String name, String label, String mode, double scale, String args) {
            this.name = name;
            this.label = label;
            this.mode = mode;
            this.scale = scale;
            this.args = args;
        }

        /** Set through the game's own argument, not through a pack overlay. */
        boolean arg() {
            return !args.isEmpty();
        }
    }

    private SceneRes() {}

    /** Rows name|label|mode|scale[|argument] separated by ';'. A malformed row drops only
     *  itself; the mode is floor or fixed and the scale lies in (0, 1]. */
    static List<Preset> parse(String s) {
        if (s == null || s.trim().isEmpty()) return Collections.emptyList();
        List<Preset> out = new ArrayList<>();
        for (String row : s.split(";")) {
            String[] t = row.trim().split("\\|", -1);
            if (t.length < 4 || !t[0].trim().matches("[A-Za-z0-9_.-]+")) continue;
            String mode = t[2].trim();
            if (!mode.equals("floor") && !mode.equals("fixed")) continue;
            double scale;
            try {
                scale = Double.parseDouble(t[3].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (!(scale > 0 && scale <= 1)) continue;
            String name = t[0].trim();
            out.add(new Preset(name, t[1].trim().isEmpty() ? name : t[1].trim(), mode, scale,
                    t.length > 4 ? t[4].trim() : ""));
        }
        return Collections.unmodifiableList(out);
    }

    static List<Preset> presets(Profile p) {
        return p == null ? Collections.emptyList() : parse(p.scenes);
    }

    static Preset of(List<Preset> list, String name) {
        if (list == null || name == null) return null;
        for (Preset p : list)
            if (p.name.equals(name)) return p;
        return null;
    }

    /** The preset's label; the game's default for no or an unknown choice. */
    static String label(List<Preset> list, String name) {
        Preset p = of(list, name);
        return p == null ? DEFAULT_LABEL : p.label;
    }

    /** The pack's overlay folder for a scene or resolution preset, or null when the pack has
     *  none (or it is gone): the game must be prepared again. */
    static File overlay(Map<String, String> scenes, File pack, String name) {
        if (scenes == null || pack == null || name == null) return null;
        String rel = scenes.get(name);
        if (rel == null || rel.trim().isEmpty()) return null;
        File dir = new File(rel.trim());
        if (!dir.isAbsolute()) dir = new File(pack, rel.trim());
        return dir.isDirectory() ? dir : null;
    }

    /** The overlay of a chosen scene preset; null for an argument preset or no preset. */
    static File overlay(List<Preset> list, Map<String, String> scenes, File pack, String name) {
        Preset p = of(list, name);
        return p == null || p.arg() ? null : overlay(scenes, pack, p.name);
    }

    static String envLine(File overlay) {
        return "DM_ROMFS_OVERLAY=" + overlay.getPath();
    }

    /** The game-argument line of a chosen argument preset, else null. */
    static String argLine(List<Preset> list, String name) {
        Preset p = of(list, name);
        return p != null && p.arg() ? "DM_GAME_ARGS_ADD=" + p.args : null;
    }

    /** The log note of a resolution preset. */
    static String note(String id, String label, File overlay) {
        return "[nxlaunch] 3D scene: " + id + " (" + label + ")" + (overlay != null
                ? ", overlay " + overlay.getPath()
                : ", its overlay is not in the pack: prepare the game again");
    }

    /** The log note of a scene preset choice. */
    static String note(List<Preset> list, String name, File overlay) {
        Preset p = of(list, name);
        if (p == null) return "[nxlaunch] 3D scene: " + DEFAULT_LABEL;
        if (p.arg()) return "[nxlaunch] 3D scene: " + p.label + ", game argument " + p.args;
        return note(p.name, p.label, overlay);
    }
}
