/*
 * Holds the help words for Settings rows, keyed by the exact row title, each with a one-line
 * description and the value the row starts on. The static block fills a local HashMap once, at
 * class load, and then publishes only a read-only view of it, so the table never changes
 * afterwards. Callers look a row up with of(), get every title from titles(), and build a
 * heading's place text with place(). SettingsSearch.text feeds each row's help text and start
 * value into that row's search haystack, so the words written here decide which queries find a row
 * as well as what the row explains.
 */
package dev.peanuts.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The help words for the rows of Settings, by row title: one line for
 * what the row does, and the value it starts on, if any. The search
 * reads them too.
 */
public final class SettingsHelp {

    /** one row's help: what it does, and the value it starts on. */
    public static final class Help {
        /**
         * The row's description. It is also searched: SettingsSearch.text appends it to the row's
         * haystack, so any word in it makes the row findable even when the title lacks that word.
         */
        public final String text;
        /** the value the row starts on; null when there is none to show. */
        public final String deflt;

        /**
         * Package-private, so only code in this package creates Help. Neither argument is checked;
         * put always passes literal text, and deflt may be null.
         */
        Help(String text, String deflt) {
            // Both fields are final and set only here, so a Help is fixed once built and can be
            // shared by every caller.
            this.text = text;
            this.deflt = deflt;
        }
    }

    /**
     * Keyed by the exact title string, so case, spacing and punctuation must match what the caller
     * passes to of(). For example, "Pop-up time" and "Pop-up Time" are different keys.
     */
    private static final Map<String, Help> ALL;

    static {
        // A plain HashMap with no defined iteration order, so titles() does not come back in the
        // order the entries are put below. Every title below is distinct, so no later put
        // overwrites an earlier one.
        Map<String, Help> m = new HashMap<>();
        // A null default marks a row that has no start value to show. SettingsSearch.text then
        // appends an empty string in its place, so such a row adds no default words to its
        // haystack.
        put(m, "Game folder", "A folder the app looks in for your games: NSP, "
                + "NSZ, XCI and XCZ files, .nup files and dump folders. "
                + "Everything inside shows on Home. Open it to remove it "
                + "from the list; its files stay where they are.", null);
        put(m, "Update and DLC folder", "A folder with game updates and DLC "
                + "as NSP or NSZ files, matched to their games by title ID. "
                + "Open it to remove it from the list; its files stay where "
                + "they are.", null);
        put(m, "Build folder", "Where new builds are written, on the phone "
                + "or on an SD card. The first folder is the default, and a "
                + "game page can pick another.", null);
        put(m, "Frontend pictures", "The folder where your frontend, such as "
                + "ES-DE or Cocoon, keeps the covers and pictures it scraped. "
                + "Each game takes its cover and banner from there, and Game "
                + "options \u203a Pictures can still choose others. The app "
                + "only reads the folder.", null);
        put(m, "Frontend folder", "A folder for frontends such as Cocoon. "
                + "Each game ready to play gets a small file here, named "
                + "after the game, that starts it. The app keeps the files "
                + "current and changes only its own. Open it to turn it off.", null);
        put(m, "Add folder", "Adds a folder with games, with updates and "
                + "DLC, for builds, with your frontend's pictures, or for a "
                + "frontend: it asks what is in it, then opens the folder "
                + "picker. Add several in a row, on the phone and on an SD "
                + "card.", null);
        put(m, "Folders", "One game's folders: where its game files, its "
                + "pack and its saves are. With more than one game, it asks "
                + "which game first.", null);
        put(m, "Rescan", "Reads the folders again, for games you added or "
                + "removed while the app was open.", null);

        // From here on, most rows carry a start value written for display, such as "Off". These
        // strings are words only; nothing in this class parses them or ties them to the setting's
        // real stored value.
        put(m, "Load NSP / XCI directly", "Builds and plays uncompressed NSP "
                + "and XCI files directly without creating a .nup copy. Saves "
                + "gigabytes of storage, but the original files must stay "
                + "where they are and your keys must stay in the app at every "
                + "start. NSZ and XCZ files still import to .nup.", "Off");
        // Help text states behaviour in plain words only. Whether a build really keeps playing
        // after the dump is deleted is decided elsewhere, not here.
        put(m, "Free up space", "Deletes the original dump of a game that is "
                + "built already. The game keeps playing from its build. "
                + "Keep the original while a later update may come: an "
                + "update needs it.", null);
        put(m, "Storage", "Finds leftovers and old files the app no longer "
                + "needs, and removes the ones you tick. Saves are never "
                + "listed.", null);
        put(m, "Played", "The time you played every game in this app, counted "
                + "only while a game runs. Each game's own time is on its "
                + "page and on the second screen's card.", null);

        // Conditions such as charging are described here, but nothing in this class checks or
        // enforces them.
        put(m, "Only while charging", "A new build starts only while the "
                + "phone charges. A build that runs goes on when the phone "
                + "is unplugged; the next one waits for the charger.", "Off");
        // The hours 23:00 and 7:00 are display text only. This map does not drive the schedule, so
        // changing the real hours means editing this text as well to keep it matching.
        put(m, "Overnight", "New builds start only from 23:00 to 7:00. A "
                + "build that runs at 7:00 goes on; the next one waits for "
                + "the night. On Android 14 and newer it asks once for "
                + "Alarms & reminders, so the builds start on time.", "Off");
        put(m, "Keys", "Your console's prod.keys. The app needs them to "
                + "read inside NSP and XCI files and to build a game. They "
                + "stay inside the app.", null);
        put(m, "Firmware", "Your console's firmware, from a folder or a "
                + ".zip. The app takes its fonts and Mii parts from it. Use "
                + "the same version as your keys.", null);
        // A default can be several words. All of them go into the search haystack, so a query of
        // "phone clock" finds this row through its default as well as its text.
        put(m, "Time of day", "The clock a game sees from its next start.",
                "The phone's clock");

        // Rows in this run use display defaults such as "System" and "1x". The search matches
        // these strings as lowercase substrings, so "1x" also matches any text that contains "1x"
        // anywhere.
        put(m, "GPU driver", "The Vulkan driver games run on: the phone's "
                + "own, or one you installed. A game can have its own.",
                "System");
        put(m, "Console mode", "Docked draws as on a TV, up to 1080p. "
                + "Handheld draws as on the Switch's own screen, up to 720p, "
                + "which is lighter. Unset, each game uses its own mode.",
                "Each game's own");
        // The default "Phone 1080p" makes this row appear for a query of "1080p", alongside
        // Console mode, whose text also contains "1080p".
        put(m, "Resolution", "The size games with a choice of their own "
                + "draw at.", "Phone 1080p");
        put(m, "Resolution scale", "Draws the game's picture at a multiple "
                + "of the size the game asks for. Above 1x is sharper and "
                + "needs more of the GPU, below 1x is lighter. From the next "
                + "start.", "1x");
        put(m, "Upscaler", "How the game's picture is scaled up to the "
                + "screen. FSR and SGSR also sharpen it, the plain filters "
                + "only scale.", "SGSR 1");
        put(m, "FSR sharpness", "How strongly FSR sharpens the picture. "
                + "Higher is crisper and can show hard edges.", "Default");
        put(m, "CRT filter", "Draws the picture as a CRT shows it: "
                + "scanlines, and for the CRT looks an aperture-grille mask "
                + "and a vignette, curved as well. A game can have its own, "
                + "and the quick menu changes it live.", "Off");
        put(m, "CRT filter on the bottom screen", "Draws the same CRT filter "
                + "look on a game's companion screen on the bottom screen "
                + "too, live. Android 13 and later; not on the companion "
                + "beside the game.", "Off");
        put(m, "Dynamic resolution", "Lets a game draw smaller while a scene "
                + "is heavy, so its frame rate holds.", "40%");
        // Worked search example: the query "fps" becomes the words ["fps"]. This row's haystack
        // holds "60 fps" from its default, so it matches. Its lowercase title "frame rate cap"
        // neither starts with "fps" nor contains it, so SettingsSearch.find ranks it in the last
        // group.
        put(m, "Frame rate cap", "The highest frame rate games run at. A "
                + "lower cap saves battery and keeps the device cooler.",
                "60 fps");
        put(m, "Frame generation", "Draws frames between the game's own, "
                + "for smoother motion with a little more input delay. Needs "
                + "Lossless.dll.", "Off");
        put(m, "Use fast cores", "Keeps the game's busiest threads off the "
                + "small cores of the processor. Faster, and a little "
                + "warmer.", "Off");
        put(m, "Overlay", "Shows the frame rate and other values over the "
                + "game. Tap the row to pick what it shows.", "On");

        // A null default here means the row shows no single start value, even though it has
        // settings of its own.
        put(m, "Button mapping", "Which button of your controller presses "
                + "which Switch button. A game can have its own.", null);
        put(m, "On-screen controls", "When the touch controls show over "
                + "the game.", "Auto");
        put(m, "Show / hide button", "The small button at the top centre "
                + "of the game that hides the on-screen controls.", "On");
        put(m, "Controller: in-game panel", "How a controller opens the "
                + "in-game menus: pressed, the game menu; held, the quick "
                + "menu. By touch, swipe in from the left edge for the game "
                + "menu or from the right edge for the quick menu.",
                "Home, or hold \u2212 and +");
        put(m, "Quick menu button", "A button of your own that opens the "
                + "quick menu in a game at once. Home (on the AYN Thor: "
                + "Back) still opens the game menu, and held the quick "
                + "menu.", "Not set");
        put(m, "Rumble", "Lets games rumble the controller, or the phone "
                + "when no controller is connected.", "On");

        // Screen rows. Their defaults are plain labels such as "On" or "Stats", matched as text by
        // the search like any other words.
        put(m, "Bottom screen", "On a device with a second screen: the game "
                + "you are on, with Play and its page, while you are in the "
                + "app. Off leaves that screen to Android.", "On");
        put(m, "Games without a companion", "What the second screen shows "
                + "while you play a game that has no companion: Android's "
                + "own screen, the game's live stats, or its cover. The "
                + "stats page's gear picks what it shows and its OLED "
                + "guards.", "Stats");
        put(m, "Swap screens", "Starts games on the other screen and the "
                + "companion on this one, for a clip-on top screen. From "
                + "the next game start.", "Off");
        put(m, "Dual-screen companions", "Dual-screen companions are pages "
                + "made for one game that show while you play, like its map, "
                + "items or stats: on a second screen, beside the game or "
                + "from the in-game menu. Install, update or remove them "
                + "here, also from a .dsmod.zip file without the internet.",
                null);
        put(m, "Companion beside the game", "On a device with one screen, "
                + "while a controller is connected, the game and its "
                + "companion share the screen: the game at the left or on "
                + "top, the companion beside it. Arrange screens in the "
                + "in-game menu moves and resizes them. Without a controller "
                + "the touch controls need the whole screen, so the game "
                + "keeps it.", "On");
        put(m, "Companion on a TV", "While you play on this device, a TV "
                + "or monitor connected by cable or wireless shows the "
                + "game's companion. With Play on the TV the game goes to "
                + "the TV, and its companion stays on this device.", "Off");
        put(m, "TV and monitors", "What a connected TV or monitor shows. "
                + "System leaves it to Android and the device, as for any "
                + "app. Play on the TV starts a game full screen there, and "
                + "the screen it left goes black.", "System");
        put(m, "Screen rotation", "Whether a game keeps the screen in "
                + "landscape, or turns with the phone.", "Landscape");
        put(m, "Keep the screen on while preparing", "Keeps the screen on "
                + "while Home shows a game being prepared. Some phones stop "
                + "a job once the screen goes off.", "On");

        // Users, Miis and the amiibo rows that follow all use the same put shape as the rest. Only
        // the title key ties an entry to a Settings row.
        put(m, "Users", "The console's users, each with saves of their "
                + "own, and the one games start with.", "Player");
        put(m, "Miis", "Make Miis of your own. Games that ask for a Mii "
                + "list them as the console's.", null);

        // The title starts with a lowercase letter. Lookup is case-sensitive, so the row's title
        // must be passed exactly as "amiibo".
        put(m, "amiibo", "Lets games find your amiibo on Peanuts' own "
                + "stand, no figure or keys needed. Off, a game finds no "
                + "amiibo, as before. A game's own amiibo switch in its "
                + "Game options comes first. From the next start.", "Off");
        put(m, "amiibo pictures", "Turning this on downloads each amiibo's "
                + "picture from AmiiboAPI on GitHub (raw.githubusercontent"
                + ".com) when a page shows it, while amiibo is on, and "
                + "keeps it on this device. Off, the app downloads nothing "
                + "for amiibo and shows its own card.", "Off");

        // Look-and-feel rows. Their defaults are display labels such as "Grid" and "Classic".
        put(m, "Home view", "How Home shows your games: Grid, Row, "
                + "Compact, Carousel or Covers. The View button on Home "
                + "switches it too; hold it to choose.", "Grid");
        put(m, "Haptics", "The app's touch feedback. System follows "
                + "Android's setting, Off turns the app's own feedback off.",
                "System");
        put(m, "Theme", "How the app looks: its background and its "
                + "colours, on both screens. Games never change.", "Classic");
        put(m, "Motion", "The app's animations and the moving backgrounds. "
                + "System follows Android's setting, Reduced keeps fades "
                + "and progress only.", "System");
        put(m, "Sounds", "Soft sounds for each step, choice and Play, in "
                + "the app and in the in-game menus. Silent when Android's "
                + "touch sounds are off or the phone is on silent.", "Off");

        // A block of related titles sharing the "Pop-up" start. A query of "pop-up" matches every
        // one of their titles, so they all land in the first ranked group of SettingsSearch.find,
        // in list order.
        put(m, "Pop-ups", "Short messages over the game, like when the "
                + "second screen hides or comes back. Off shows none.", "On");
        put(m, "Pop-up place", "Where pop-ups show. At the top they come "
                + "down from the top edge, at the bottom left and right "
                + "they slide in from that side. More stack away from the "
                + "edge, the newest nearest it.", "Top center");
        put(m, "Pop-up time", "How long a pop-up stays before it goes. With "
                + "TalkBack on, as long as Android's accessibility timeout "
                + "asks.", "3 seconds");
        put(m, "Pop-up size", "The size of a pop-up's text, and with it "
                + "the pop-up.", "Normal");
        put(m, "Pop-ups at once", "How many pop-ups show at the same time. "
                + "The others wait their turn.", "Up to four");
        put(m, "Pop-up sound", "The menus' soft open sound when a pop-up "
                + "comes. Only while Sounds is on.", "On");
        put(m, "Mods tab", "The quick menu's Cheats and Mods tabs: the "
                + "game's cheats and mods while it runs, each tab when the "
                + "game has some. A game's own Mods & Cheats page can hide "
                + "them for that game.", "On");

        // Download and update rows. Several have null defaults, so their haystacks end after the
        // description text.
        put(m, "App update", "A newer version of the app: what it brings, "
                + "the download and the installation. Games, builds, saves, "
                + "mods and settings stay.", null);
        put(m, "Check for updates", "Looks for a newer version of the app "
                + "on GitHub.", null);
        put(m, "Beta updates", "A new version is a pre-release on GitHub "
                + "for about a day before it becomes a full release. On, "
                + "the app offers it already then, marked as a beta. Off, "
                + "only full releases, and a beta on offer goes at once. A "
                + "beta you have installed stays until the next update.", null);
        put(m, "Changelog", "What the version of the app you have brought. "
                + "It comes from the app's releases on GitHub once and is "
                + "kept, so it shows without internet after that.", null);
        put(m, "Build kits", "A game's build kit holds its shader list and "
                + "fixes. The app downloads it from its releases on GitHub "
                + "to build the game, and keeps it. Ready ahead, a build "
                + "starts at once and works without internet.", "For my games");
        put(m, "Mod kits", "A mod kit converts a whole mod, such as CTGP "
                + "Deluxe, for your version of the game. The app brings "
                + "mod kits. With downloads on, it looks for newer ones in "
                + "its releases on GitHub, and an installed mod changes only "
                + "when you update it in the game's Mods & Cheats.", "Off");

        // Smooth Experience and the three rows after it describe a parent switch and its parts.
        // The map stores them as independent entries, and nothing here links them to one another.
        put(m, "Smooth Experience", "A game starts and plays without "
                + "technical details: a peanut and the game's cover "
                + "instead of log lines, and no notices about graphics "
                + "work over the game. The parts show under it while it "
                + "is on. The logs keep every detail.", "Off");
        put(m, "Start screen", "Part of Smooth Experience: the game's "
                + "cover and a peanut instead of log lines, until the "
                + "game shows.", "On");
        put(m, "Preparing graphics notice", "Part of Smooth Experience: "
                + "no notice while a game makes graphics in the "
                + "background. On a first run parts of the picture may "
                + "be missing for a moment.", "On");
        put(m, "Graphics driver notice", "Part of Smooth Experience: "
                + "no notice when the graphics driver left out parts of "
                + "the picture.", "On");
        put(m, "Play with other apps' sound", "Off, starting a game "
                + "pauses music or a video, as most games do. On, they "
                + "keep playing beside the game, a video in picture-in-"
                + "picture too, and a phone call still pauses the game's "
                + "sound. From the next game start.", "Off");
        put(m, "Readiness check", "Checks whether this device can run "
                + "your games: Android, memory, file access, the GPU and "
                + "its driver, and each game's needs.", null);
        put(m, "Graphics self-test", "Draws a test picture for a few "
                + "seconds, with no game, and says whether the GPU and "
                + "its driver passed.", null);
        put(m, "Questions and answers", "Answers to common questions, "
                + "and what to try when something fails. Opens the "
                + "browser.", null);
        put(m, "Share log", "Sends the newest log of a game run or of "
                + "a build, for a bug report.", null);
        put(m, "Advanced", "Every switch the app's host offers, by "
                + "area, with a search. Each starts at Auto, which "
                + "writes nothing.", "Auto");
        put(m, "Tester settings", "Shows the rows made for testing in a "
                + "game's settings: advanced resolution, Upscaler and "
                + "Dynamic resolution.", "Off");
        put(m, "ADB control (debug)", "Lets adb commands add games, "
                + "start Prepare and install GPU drivers. Turn it on "
                + "only while you use adb.", "Off");
        // The default is null even though the text explains the start state, because that state
        // depends on the install. The search therefore gains no default words for this row.
        put(m, "Developer view", "Shows the messages only testers "
                + "need, such as an unknown switch or an ignored adb "
                + "command, and the in-game menu's tool words. Off, "
                + "those messages go to the log only and the in-game "
                + "menu says it in plain words. On for an app installed "
                + "before this version, off for a new one.", null);

        // After this line no reference to m remains, and the wrapper rejects any change. The table
        // is therefore fixed for the life of the class, and the key set returned by titles() is
        // read-only too.
        ALL = Collections.unmodifiableMap(m);
    }

    /**
     * A private constructor: the class is only a static table and is never instantiated.
     */
    private SettingsHelp() {
    }

    /**
     * Keeps each entry to one call with the title, the text and the default, in that order.
     * Passing them in another order would silently swap the text and the default.
     */
    private static void put(Map<String, Help> m, String title, String text,
                            String deflt) {
        m.put(title, new Help(text, deflt));
    }

    /** the help for a row; null for a row with no words of its own. */
    public static Help of(String rowTitle) {
        // A null title returns null without a lookup. A title that is not in the table also
        // returns null, so every caller must handle null; SettingsSearch.text does so by skipping
        // the help.
        return rowTitle == null ? null : ALL.get(rowTitle);
    }

    /** every titled row. */
    static Set<String> titles() {
        // Package-private and read-only. Its order is the HashMap's, not the order of the put
        // calls, so a caller that needs a stable order must sort the titles itself.
        return ALL.keySet();
    }

    /**
     * the place a row's heading names: its section's label, with a note
     * for the graphics and controls sections that they apply to every game.
     */
    public static String place(SettingsSections.Section s) {
        // A missing section gives an empty string rather than null, so a heading can always
        // concatenate the result.
        if (s == null) return "";
        // Matches on the section's key, not its label, so a label can be reworded without losing
        // the note. For example, a section with key "graphics" and label "Graphics" yields
        // "Graphics, for every game".
        if (s.key.equals("graphics") || s.key.equals("controls")) {
            return s.label + ", for every game";
        }
        // Any other section's label is returned unchanged.
        return s.label;
    }
}
