package dev.daltavik.android;

import android.content.Context;
import android.view.InputDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Docked or handheld: which picture size the game draws at, as a global
 * choice and per game. The game learns its mode through DM_OPMODE.
 */
final class ScreenMode {

    private ScreenMode() {}

    static final String KEY = "console_mode";

    // 1 = handheld, 0 = docked: what the game runs at without DM_OPMODE.
    static int profile(String titleId) {
        // Only HANDHELD counts here, not PREFER_HANDHELD. env() compares against this value to
        // decide whether DM_OPMODE is needed.
        return HANDHELD.contains(titleId) ? 1 : 0;
    }

    // The game's own answer: 1 = handheld for HANDHELD and PREFER_HANDHELD,
    // 0 = docked for the rest.
    static int own(String titleId) {
        return HANDHELD.contains(titleId) || PREFER_HANDHELD.contains(titleId) ? 1 : 0;
    }

    // The default when no global choice is stored: the game's own answer,
    // or handheld for the low-RAM list on a low-RAM device without a
    // built-in pad.
    private static int ownMode(Context c, String titleId) {
        if (own(titleId) == 1) {
            return 1;
        }
        if (PREFER_HANDHELD_LOW_RAM.contains(titleId) && Prefs.lowRam(c) && !builtInPad()) {
            return 1;
        }
        return 0;
    }

    // A gamepad that is part of the device itself.
    static boolean builtInPad() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Every bit of SOURCE_GAMEPAD must be set, not just one of them.
            if (d != null && !d.isExternal()
                    && (d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                return true;
            }
        }
        return false;
    }

    // A game whose mode is not the user's to choose: "" for no row at all,
    // a label for a fixed row, null where the user chooses.
    static String fixed(String titleId) {
        Profile p = Profile.of(titleId);
        // A profile with a "scale:" resolution or a render config hides the row entirely.
        if (p != null && (p.resolution.startsWith("scale:") || p.renderCfg())) {
            return "";
        }
        // Members of FREE keep a normal row even though they are handheld by default.
        if (HANDHELD.contains(titleId) && !FREE.contains(titleId)) {
            return "Handheld: this game needs it (touch or pointer)";
        }
        return null;
    }

    // The global choice. -1 = nothing stored: each game its own answer.
    static int global(Context c) {
        int g = Prefs.of(c).getInt(KEY, -1);
        // Any stored value other than 0 or 1 reads as nothing stored.
        return g == 0 || g == 1 ? g : -1;
    }

    // A negative value drops the global choice.
    static void global(Context c, int v) {
        if (v < 0) {
            // commit() writes at once, so mode() right after sees the change.
            Prefs.of(c).edit().remove(KEY).commit();
        } else {
            Prefs.of(c).edit().putInt(KEY, v).commit();
        }
    }

    // Whether this game has its own choice stored.
    static boolean own(Context c, String titleId) {
        return Prefs.of(c).contains(Prefs.gameKey(KEY, titleId));
    }

    static int mode(Context c, String titleId) {
        int g = global(c);
        // The game's stored choice wins, then the global choice, then ownMode. Any stored value
        // other than 1 gives docked.
        return Prefs.of(c).getInt(Prefs.gameKey(KEY, titleId),
                g >= 0 ? g : ownMode(c, titleId)) == 1 ? 1 : 0;
    }

    // null = drop it.
    static void set(Context c, String titleId, Integer mode) {
        if (mode == null) {
            Prefs.of(c).edit().remove(Prefs.gameKey(KEY, titleId)).commit();
        } else {
            Prefs.of(c).edit().putInt(Prefs.gameKey(KEY, titleId), mode).commit();
        }
    }

    // Fixed titles get no override; the others get DM_OPMODE only where the
    // mode differs from the game's profile.
    static void env(Context c, String titleId, List<String> env) {
        if (fixed(titleId) != null) {
            return;
        }
        int m = mode(c, titleId);
        if (m != profile(titleId)) {
            // For example, a docked-profile game set to handheld gets m = 1 and so "DM_OPMODE=0".
            env.add("DM_OPMODE=" + (1 - m)); // DM_OPMODE: 0 = handheld, 1 = docked
        }
    }

    // --- the settings rows ---------------------------------------------------

    static final String[] NAMES = {
            "Docked: the TV picture, up to 1080p",
            "Handheld: up to 720p, lighter on the GPU",
    };

    /**
     * NAMES and SHORT are indexed by mode: 0 docked, 1 handheld. Their order must stay this way.
     */
    static final String[] SHORT = {"Docked", "Handheld"};

    // Games that run handheld by default.
    private static final Set<String> HANDHELD = new HashSet<>(Arrays.asList(
            "010055D009F78000 01009BF0072D4000 010003F003A34000 0100187003A36000"
            .split(" ")));

    // HANDHELD games whose mode the user may still change.
    private static final Set<String> FREE = Set.of("010055D009F78000");

    // Per-game notes shown on the game's row.
    private static final Map<String, String> NOTES = Map.of(
            "0100000000010000", "Handheld turns off this game's motion moves.",
            "010055D009F78000", "Docked is 1080p and runs below 60 fps on some devices.",
            "01006BB00C6F0000", "Docked is 1080p and dips below 60 fps on some devices.");

    // Games whose own answer is handheld, though the user may change it.
    private static final Set<String> PREFER_HANDHELD = Set.of(
            "01006BB00C6F0000");

    // Handheld by default only on low-RAM devices without a built-in pad.
    private static final Set<String> PREFER_HANDHELD_LOW_RAM = Set.of("0100F7E00C70E000");

    static String globalLabel(Context c) {
        int g = global(c);
        return g < 0 ? "Each game's own (most: Docked)" : SHORT[g];
    }

    // The game's page row: this game's choice.
    static Ui.Setting row(MainActivity a, Game g, Runnable onChanged) {
        String titleId = g.titleId;

        String fixed = fixed(titleId);
        if (fixed != null && fixed.isEmpty()) {
            return null; // no choice in either direction: no row
        }

        if (fixed != null) {
            return new Ui.Setting(a, "\uD83D\uDCFA", "Console mode", null).value(fixed);
        }

        Ui.Setting s = new Ui.Setting(a, "\uD83D\uDCFA", "Console mode", v -> {
            // The default names what it gives: the global choice or, with
            // none, this game's own answer
            String base;
            if (global(a) < 0) {
                base = "this game: " + SHORT[ownMode(a, titleId)];
            } else {
                base = "Settings: " + SHORT[global(a)];
            }

            String[] choices = {"Default (" + base + ")", NAMES[0], NAMES[1]};

            new PadFocus.Builder(a)
                    .setTitle("Console mode · " + g.name)
                    .setSingleChoiceItems(choices, own(a, titleId) ? mode(a, titleId) + 1 : 0,
                            (d, which) -> {
                        set(a, titleId, which == 0 ? null : which - 1);
                        d.dismiss();
                        onChanged.run();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }).value(SHORT[mode(a, titleId)] + (own(a, titleId) ? "" : " (default)")).chevron(a);

        String known = NOTES.get(titleId);
        return s.note((known != null ? known + " "
                : "The picture size the game draws at, as on a Switch. Handheld also turns on the game's touch screen. ")
                + "From the next start; while the game runs, its in-game panel changes it at once.");
    }

    // Settings row: the global choice (row() is the per-game page)
    static Ui.Setting defaultRow(MainActivity a) {
        // A one-element array lets the click handler refresh the row it belongs to.
        Ui.Setting[] cell = new Ui.Setting[1];

        cell[0] = new Ui.Setting(a, "\uD83D\uDCFA", "Console mode", v -> {
            new PadFocus.Builder(a)
                    .setTitle("Console mode")
                    .setSingleChoiceItems(
                            new String[]{"Each game's own", NAMES[0], NAMES[1]},
                            global(a) + 1, (d, which) -> {
                        global(a, which - 1);
                        cell[0].value(globalLabel(a));
                        d.dismiss();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }).chevron(a);

        return cell[0].value(globalLabel(a));
    }
}
