package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The presets a profile ships with a game: window resolution and 3D scene
 *  resolution, one row each. */
final class ResPresets {
    /** below this scale-factor distance a scene schedule reads as the
     *  preset */
    static final double MATCH = 0.1;
    /** the id of a choice no preset describes */
    static final String ADVANCED = "advanced";
    static final String NOTE = "Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.";

    static final class Preset {
        final String id;
        final String label;
        final String window;  // recommended window row
        final String mode;    // "default" = the game picks, see below
        final int height;     // 3D frame pixels
        final int outW;       // the window's output box the height applies to
        final int outH;
        final boolean measured; // the game under this setting was observed

        Preset(String id, String label, String window, String mode, int height, int outW, int outH,
               boolean measured) {
            this.id = id;
            this.label = label;
            this.window = window;
            this.mode = mode;
            this.height = height;
            this.outW = outW;
            this.outH = outH;
            this.measured = measured;
        }

        /** every preset other than the game's own also sets the 3D picture */
        boolean overlay() {
            return !mode.equals("default");
        }

        /** The preset's picture height as a fraction of the output height,
         *  or 0 for the default preset. */
        double scale() {
            // Example: height 720 in a 1920x1080 box gives 720 / 1080 = 0.667. The default preset
            // always gives 0, whatever its numbers.
            return overlay() && outH > 0 ? (double) height / outH : 0;
        }

        /** the 3D picture the preset draws at the output box's aspect */
        String sceneSize() {
            // Example: outW 1920 at scale 0.667 rounds to a width of 1280. That reads "1280x720",
            // or "about 1280x720" when the preset was not measured.
            return (measured ? "" : "about ") + Math.round(outW * scale())
                    + "x" + height;
        }

        /** one line for the preset list; the window leads, the 3D picture
         *  follows. */
        String detail() {
            String win = window.equals("original")
                    ? "the game's own" : window;
            String scene;
            if (!overlay()) {
                scene = "the game's own dynamic resolution";
            } else if (mode.equals("floor")) {
                scene = "dynamic, at least " + sceneSize();
            } else {
                scene = sceneSize();
            }
            return "window " + win + " \u00b7 3D " + scene;
        }

        @Override
        public String toString() { // the same row form parse reads
            return id + "|" + label + "|" + window + "|" + mode + "|" + height
                    + "|" + outW + "|" + outH + "|"
                    + (measured ? "measured" : "open");
        }
    }

    private ResPresets() {
    }

    /** Rows id|label|window|mode|height|out_w|out_h|measured separated by
     *  ';'. A malformed row drops only itself, and unknown modes are
     *  rejected. */
    static List<Preset> parse(String s) {
        if (s == null || s.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Preset> out = new ArrayList<>();
        for (String row : s.split(";")) {
            // The -1 limit keeps trailing empty fields, so a row whose last fields are blank still
            // counts 8 fields.
            String[] t = row.trim().split("\\|", -1);
            // The id may hold only letters, digits, '_' and '-'. That keeps '=' out, which
            // mapStored uses to split its pairs.
            if (t.length < 8 || !t[0].trim().matches("[A-Za-z0-9_-]+")
                    || t[2].trim().isEmpty()) {
                continue;
            }
            String m = t[3].trim();
            if (!m.equals("default") && !m.equals("floor")
                    && !m.equals("fixed")) {
                continue;
            }
            int h, w, hh;
            try {
                h = Integer.parseInt(t[4].trim());
                w = Integer.parseInt(t[5].trim());
                hh = Integer.parseInt(t[6].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            // A "default" row skips the size checks, so its numbers may be zero or anything;
            // scale() ignores them. Other rows need positive sizes and a height no taller than the
            // box.
            if (!m.equals("default")
                    && (h <= 0 || w <= 0 || hh <= 0 || h > hh)) {
                continue; // an upscaled "preset" is not one
            }
            out.add(new Preset(t[0].trim(),
                    t[1].trim().isEmpty() ? t[0].trim() : t[1].trim(),
                    t[2].trim(), m, h, w, hh,
                    "measured".equals(t[7].trim())));
        }
        return Collections.unmodifiableList(out);
    }

    static List<Preset> presets(Profile p) {
        if (p == null) {
            return Collections.emptyList();
        }
        return parse(p.presets);
    }

    /** One dialog line: label, the recommended or the game's own marker,
     *  then the detail. */
    static String itemText(Preset pr, boolean own, boolean recommended) {
        return pr.label + (recommended ? " (recommended)"
                : own ? " (the game's own)" : "") + "\n" + pr.detail();
    }

    /** A stored id the list no longer has is rewritten through pmap
     *  ("old=new" pairs separated by ';') when the new id is in the list. */
    static String mapStored(List<Preset> list, String pmap, String id) {
        // Only a stale id is mapped. Empty, null and "advanced" pass through, as do ids still in
        // the list or cases with no map at all.
        if (id == null || id.isEmpty() || ADVANCED.equals(id)
                || of(list, id) != null || pmap == null) {
            return id;
        }
        for (String pair : pmap.split(";")) {
            int s = pair.indexOf('=');
            // s > 0 skips pairs with an empty old side. A pair whose new id is also gone is passed
            // over, and a later pair for the same id may still apply.
            if (s > 0 && pair.substring(0, s).trim().equals(id)) {
                String mapped = pair.substring(s + 1).trim();
                if (of(list, mapped) != null) {
                    return mapped;
                }
            }
        }
        return id;
    }

    static Preset of(List<Preset> list, String id) {
        if (list == null || id == null) {
            return null;
        }
        for (Preset p : list) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The row the game answers to. A stored choice wins; without one and
     *  without matchByWindow the first preset. Otherwise "advanced" when the
     *  schedule matches no scene preset, else the preset whose window row
     *  equals the current window and whose scale is closest to the
     *  schedule's. A title without presets picks none. */
    static String current(List<Preset> list, Profile prof,
                          List<SceneRes.Preset> scenes, String stored,
                          boolean matchByWindow, String win, String sched) {
        // The empty string means no choice at all.
        if (list == null || list.isEmpty()) {
            return "";
        }
        if (ADVANCED.equals(stored)) {
            return ADVANCED;
        }
        // of() returns null for a null stored id, so "no stored choice" falls through to the
        // checks below.
        if (of(list, stored) != null) {
            return stored;
        }
        if (!matchByWindow) {
            return list.get(0).id;
        }
        // Both the current window and each preset's window go through the same windowRow before
        // being compared.
        String row = prof != null ? prof.windowRow(win) : win;
        SceneRes.Preset sp = sched != null && !sched.isEmpty()
                ? SceneRes.of(scenes, sched) : null;
        // A schedule that is present but unknown settles on "advanced" before any window is looked
        // at.
        if (sp == null && sched != null && !sched.isEmpty()) {
            return ADVANCED; // a schedule no scene preset describes
        }
        double best = Double.MAX_VALUE;
        Preset match = null;
        for (Preset pr : list) {
            String pw = prof != null ? prof.windowRow(pr.window) : pr.window;
            if (row == null || !row.equals(pw)) {
                continue;
            }
            // With no schedule, only the first default preset on the same window row can match.
            if (sp == null) {
                // no schedule at all: the game's own dynamic resolution
                if (!pr.overlay()) {
                    return pr.id;
                }
                continue;
            }
            // The mode must equal the schedule's mode, and a NaN scale never matches.
            if (!pr.overlay() || !pr.mode.equals(sp.mode)
                    || Double.isNaN(sp.scale)) {
                continue;
            }
            // among rows inside the tolerance the smallest distance wins
            double d = Math.abs(pr.scale() - sp.scale);
            // The 1e-9 slack lets a distance of exactly 0.1 survive floating-point error. The
            // strict < keeps the earlier row on a tie. Example: schedule 0.5 against 540/1080
            // gives d = 0.
            if (d <= MATCH + 1e-9 && d < best) {
                best = d;
                match = pr;
            }
        }
        // "advanced" also results when no preset shares the current window row.
        return match != null ? match.id : ADVANCED;
    }

    /** The window a row applies: the chosen preset's, or profileRow.
     *  ADVANCED has no window of its own. */
    static String window(List<Preset> list, String id, String profileRow) {
        Preset p = of(list, id);
        // "advanced" and unknown ids keep profileRow.
        return p != null ? p.window : profileRow;
    }

    /** Its scene row: the preset id for an overlay, empty for the game's
     *  own; for ADVANCED the given scene row. */
    static String scene(List<Preset> list, String id, String ownScene) {
        Preset p = of(list, id);
        if (p != null) {
            // An overlay preset's scene row is its own id.
            return p.overlay() ? p.id : "";
        }
        return ADVANCED.equals(id) && ownScene != null ? ownScene : "";
    }

    /** One-row label for a setting: the preset label plus its detail. */
    static String label(List<Preset> list, String id) {
        Preset p = of(list, id);
        return p != null ? p.label + " · " + p.detail() : "Advanced";
    }
}
