/*
 * Looks up the help line shown for each game option, keyed by the option's visible title, and says
 * which titles are buttons rather than settings. Both tables are filled once when the class loads
 * and are only read afterwards. The callers pass a title as the page shows it: action() and of()
 * trim it, then match it exactly and case-sensitively against the keys written here. So a title
 * changed on the page also has to change here, or its help silently disappears. The two lookups
 * also accept null.
 */
package dev.peanuts.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What every option is for, keyed by its visible title.
 */
public final class GameHelp {

    /**
     * Title to help text. It is read-only once the static block ends, because the only reference
     * kept is the unmodifiable view.
     */
    private static final Map<String, String> ALL;

    static {
        // A plain map that is filled and then wrapped. The order of the puts does not matter, but
        // putting a title twice would silently replace its earlier text.
        Map<String, String> help = new HashMap<>();
        help.put("GPU driver",
                "The Vulkan driver this game runs on. A driver picked here is for this game only; Default follows Settings.");
        help.put("Resolution",
                "The size the game draws at. Higher is sharper and needs more of the GPU. From the next start.");
        help.put("Window",
                "The size of the game's window, set apart from its 3D scene. For testers.");
        help.put("3D scene",
                "The size of the game's 3D scene inside its window. Menus and text stay sharp. From the next start.");
        help.put("Upscaling quality",
                "How much of the picture the game draws before it is scaled up. Higher is sharper and slower.");
        help.put("Graphics quality", "The game's own quality for its effects and detail.");
        help.put("Console mode",
                "Docked draws as on a TV, up to 1080p. Handheld draws as on the Switch's own screen, which is lighter, and turns on its touch screen.");
        help.put("Resolution scale",
                "Draws the game's picture at a multiple of the size it asks for. Above 1x is sharper and heavier, below 1x is lighter. From the next start.");
        help.put("Upscaler",
                "How the game's picture is scaled up to the screen. FSR and SGSR also sharpen it. It changes at once in a running game.");
        help.put("Motion clarity",
                "How much of the frames before the upscaler keeps. Steady hides shimmer, Clear shows less ghosting.");
        // "Sharpness" and "Temporal sharpness" carry the same text under separate keys, so
        // whichever title the page shows still finds its help.
        help.put("Sharpness",
                "How strongly the upscaler sharpens the picture. Higher is crisper and can show hard edges.");
        help.put("Temporal sharpness",
                "How strongly the upscaler sharpens the picture. Higher is crisper and can show hard edges.");
        // This one names FSR in its text, unlike the two general sharpness titles above it.
        help.put("FSR sharpness",
                "How strongly FSR sharpens the picture. Higher is crisper and can show hard edges.");
        help.put("Display",
                "Fit keeps the game's shape with bars at its sides, Stretch fills the screen, and Fill lets a game that can draw for this screen's shape fill it.");
        help.put("Aspect ratio",
                "A wider picture where the game can draw one. From the next start.");
        help.put("Frame rate cap",
                "The highest frame rate this game runs at. A lower cap saves battery and keeps the device cooler. It changes at once in a running game.");
        help.put("Hold 60 fps",
                "Keeps the game at 60 when a frame is late, instead of dropping to 30.");
        help.put("Full game speed",
                "Keeps the game at its normal speed when the frame rate drops. Off, it slows down with the frame rate, as on the console.");
        help.put("Dynamic resolution",
                "Lets the game draw smaller while a scene is heavy, so its frame rate holds.");
        help.put("Switch 2 Edition",
                "Which game Play starts: the Switch game or its Switch 2 Edition. Both use one save.");
        help.put("Full vegetation",
                "All grass and foliage, or less of it for less work on the GPU.");
        help.put("Hidden layers off",
                "Skips layers the picture covers anyway. Faster; turn it off if something is missing from the picture.");
        help.put("Link Play",
                "Plays together with a PC that hosts the game.");
        help.put("Game language",
                "The language the game starts in. Default follows the phone's language where the game has it.");
        help.put("Time of day",
                "The clock the game sees, for its day and night. From the next start.");
        help.put("Rumble",
                "Lets this game rumble the controller, or the phone when no controller is connected.");
        help.put("Button mapping",
                "Which button of your controller presses which Switch button, for this game. Default follows Settings.");
        help.put("Motion sensitivity",
                "How far the phone's gyro turns the aim. From the next start.");
        // The key is lowercase "amiibo". Since of() does no case folding, a lookup for "Amiibo"
        // returns null.
        help.put("amiibo",
                "Lets this game find your amiibo on Peanuts' own stand. Off, it finds none, as before. Default follows Settings › Users › amiibo. From the next start.");
        help.put("Dual-screen companion",
                "The second screen's page made for this game: install it, update it or remove it.");
        help.put("Install from file",
                "Installs a companion for this game from a .dsmod.zip on this device.");
        help.put("Second screen",
                "Whether the companion shows on the second screen while the game runs.");
        help.put("Back up saves",
                "Copies the save into a backup you can bring back. The game and its save stay as they are.");
        help.put("Restore saves",
                "Brings back a backup. The save you have now is backed up first.");
        help.put("Import save",
                "Takes a save from a .zip or a folder. The save you have now is backed up first.");
        help.put("Copy to another user",
                "Gives this save to another user of this device. Their save is backed up first.");
        help.put("Delete save data",
                "Backs the save up, then deletes it, so the game starts from the beginning.");
        help.put("Prepare again",
                "Makes the game's pack again from its dump, for what no longer fits.");
        help.put("Preparing",
                "The preparation of this game that runs now: forget it, or delete its files.");
        help.put("Export pack…",
                "Saves the game's pack as one .zip, in a folder you pick.");
        help.put("Import pack…",
                "Takes a pack from a .zip or a folder. It is checked before it replaces anything.");
        help.put("Folders",
                "Where the game's files, its pack and its saves are.");
        help.put("Add to home screen",
                "A shortcut on the phone's home screen that starts this game.");
        help.put("Played",
                "The time you played this game in this app, counted only while it runs.");
        // "Share log…" ends in a single ellipsis character and is a different key from "Share log"
        // below. A lookup has to use that exact character, not three dots.
        help.put("Share log…",
                "Sends the newest log of a run or a build of this game, for a bug report.");
        help.put("Share log",
                "Sends the newest log of a run of this game, for a bug report.");
        help.put("Share build log",
                "Sends the logs of this game's build in one .zip, for a bug report.");
        help.put("GPU timing",
                "What the game's GPU timestamps measure. Per segment lets its dynamic resolution see the real GPU time.");
        help.put("Instanced draws",
                "Draws repeated meshes as one: less work for the GPU. For testing.");
        help.put("Classic render passes",
                "Render passes as before dynamic rendering: less work on the CPU with Qualcomm's driver. For testing.");
        help.put("Background pipelines",
                "Makes the game's pipelines in the background: a short pop-in instead of a stutter.");
        help.put("RAM saver",
                "Keeps texture data in a file instead of compressed memory. Needs gigabytes free.");
        help.put("Use fast cores",
                "Keeps the game's busiest threads off the small cores. Faster, and a little warmer.");
        help.put("Pause on return",
                "When you come back to the game from another app, it waits paused until a tap.");
        // The text promises that each switch starts at Auto; the Advanced area's card line in
        // GameAreas makes the same promise.
        help.put("Advanced switches",
                "Every switch the app's host has for this game, by area, with a search. Each starts at Auto.");
        help.put("Extra environment",
                "Lines for the game's environment, for testers.");
        // Wrapping the map keeps the shared table read-only for every caller, including titles(),
        // which hands out its key set.
        ALL = Collections.unmodifiableMap(help);
    }

    /** Titles that are buttons. */
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
            "Back up saves", "Restore saves", "Import save", "Copy to another user",
            "Delete save data",
            "Prepare again", "Preparing",
            "Export pack…", "Import pack…",
            "Install from file",
            "Folders", "Add to home screen",
            "Share log…", "Share log", "Share build log"));

    /**
     * A private constructor: the class holds only static tables and lookups, so it is never
     * instantiated.
     */
    private GameHelp() {
    }

    /** Whether a title is a button. */
    public static boolean action(String title) {
        // A null title answers false instead of throwing, and trimming lets " Folders " match.
        // Each of the fifteen button titles in ACTIONS also has help text in ALL, so a button is
        // never left without a line.
        return title != null && ACTIONS.contains(title.trim());
    }

    /** The help for a title, trimmed, or null when none is written. */
    public static String of(String title) {
        // Without this guard, the trim() below would throw on null. Answering null instead makes a
        // missing title look the same as a title with no help.
        if (title == null) {
            return null;
        }
        // An unknown title gives null from the map. The help string comes back exactly as written
        // above; only the argument is trimmed.
        return ALL.get(title.trim());
    }

    /** Every titled option. */
    static Set<String> titles() {
        // The key set is a view of the unmodifiable map, so removing from it throws
        // UnsupportedOperationException rather than changing the table.
        return ALL.keySet();
    }
}
