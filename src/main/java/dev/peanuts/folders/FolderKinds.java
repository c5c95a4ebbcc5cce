/*
 * Defines the five folder kinds the app asks for as constants. Each one binds its texts, a picker
 * request code, a limit, a default-first flag, a Store and optional hooks. Four Stores keep a list
 * through PeanutsPrefs, while the frontend kind keeps a single path and writes through
 * FrontendFolder. ALL fixes the order, and the lookups of and ofRequest scan it. ALL must stay
 * declared after every constant, because static fields initialise in text order and an earlier ALL
 * would hold nulls.
 */
package dev.peanuts.folders;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.launch.FrontendFolder;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The folder kinds the app asks for, in the order of {@link #ALL}.
 */
public final class FolderKinds {

    /** Where the app looks for games. */
    public static final FolderKind GAMES = new FolderKind("games", "Game folder", "Games",
            "folder-games", "NSP, NSZ, XCI, XCZ, .nup files and dump folders",
            "The app shows every game inside on Home.", "Pick a folder with your games",
            61, 0, false, new FolderKind.Store() {
        @Override
        public List<String> read(Context c) {
            // Games, addons, builds and media all follow this pattern: read and write pass
            // straight through to the matching PeanutsPrefs getter and setter.
            return PeanutsPrefs.gameDirs(c);
        }

        @Override
        public void write(Context c, List<String> dirs) {
            PeanutsPrefs.gameDirs(c, dirs);
        }
    }, null);

    /** Updates and DLC, matched to games by title ID. */
    public static final FolderKind ADDONS = new FolderKind("addons", "Update and DLC folder",
            "Updates and DLC", "addons", "Matched to their games by title ID",
            "Updates and DLC inside are matched to their games by title ID.", "Pick a folder with updates or DLC",
            62, 0, false, new FolderKind.Store() {
        @Override
        public List<String> read(Context c) {
            return PeanutsPrefs.addonDirs(c);
        }

        @Override
        public void write(Context c, List<String> dirs) {
            PeanutsPrefs.addonDirs(c, dirs);
        }
    }, null);

    /** Where new builds go, one folder for each game. */
    public static final FolderKind BUILDS = new FolderKind("builds", "Build folder", "Builds",
            "folder-build", "Where new builds go, one folder for each game",
            "New builds go to the default folder. A game page can pick another one.", "Pick a build folder",
            68, 0, true, new FolderKind.Store() {
        @Override
        public List<String> read(Context c) {
            return PeanutsPrefs.buildDirs(c);
        }

        @Override
        public void write(Context c, List<String> dirs) {
            PeanutsPrefs.buildDirs(c, dirs);
        }
    }, null);

    /** A frontend's scraped pictures, read for covers and banners. */
    public static final FolderKind MEDIA = new FolderKind("media", "Frontend pictures",
            "Frontend pictures", "picture", "Covers and banners from ES-DE, Cocoon and the like",
            "Each game takes its cover and banner from the pictures your frontend scraped into this folder. " +
                    "The app copies them and changes nothing here.", "Pick your frontend's downloaded_media folder",
            75, 0, false, new FolderKind.Store() {
        @Override
        public List<String> read(Context c) {
            return PeanutsPrefs.mediaDirs(c);
        }

        @Override
        public void write(Context c, List<String> dirs) {
            PeanutsPrefs.mediaDirs(c, dirs);
        }
    }, new FolderKind.Hooks() {
        @Override
        public CharSequence state(Context c, String dir) {
            // systemDir tries downloaded_media/switch under the chosen folder first, then switch,
            // then the folder itself, and layout names the frontend or gives null. For example,
            // picking the parent of downloaded_media, with an icon folder under
            // downloaded_media/switch, yields "Cocoon".
            String frontend = FrontendMedia.layout(FrontendMedia.systemDir(new File(dir)));
            if (frontend != null) return frontend;
            // When no layout is found, the text depends on All files access: with access the
            // folder has no known pictures, and without it the user is asked to allow access.
            return Environment.isExternalStorageManager() ? "No ES-DE or Cocoon pictures for the Switch in it"
                    : "Allow all files access to read it";
        }
    });

    /** The one folder the app writes a small file into for each game ready to play. */
    public static final FolderKind FRONTEND = new FolderKind("frontend", "Frontend folder",
            "Frontend", "external", "Each game ready to play gets a small file here that " +
            "frontends such as Cocoon list and start.", "Each game ready to play has a small file here, named " +
            "after the game. Frontends such as Cocoon list these files as games and start them in this app. The " +
            "app keeps the files current and changes only the ones it wrote.",
            "Pick a folder your frontend lists games from", 74, 1, false,
            new FolderKind.Store() {
        @Override
        public List<String> read(Context c) {
            // The frontend kind holds at most one path, so read wraps it in a list of zero or one
            // entries, matching the limit of 1.
            String dir = PeanutsPrefs.frontendDir(c);
            List<String> out = new ArrayList<>();
            if (dir != null) out.add(dir);
            return out;
        }

        @Override
        public void write(Context c, List<String> dirs) {
            // An empty list clears the folder by passing null; otherwise only the first entry is
            // used and any others are ignored.
            FrontendFolder.set(c, dirs.isEmpty() ? null : dirs.get(0), null);
        }
    }, new FolderKind.Hooks() {
        @Override
        public void removing(Activity a, String dir, Runnable go) {
            // Unlike the default hook, go is not run here but handed to the confirmation dialog
            // together with the Turn off label.
            PUi.confirmDanger(a, "Turn off the frontend folder?",
                    "The app removes the files it wrote in " + dir + ", so frontends no longer list these " +
                            "games after their next rescan. Your games, builds and saves stay.", "Turn off", go);
        }

        @Override
        public CharSequence state(Context c, String dir) {
            return FrontendFolder.state(c);
        }

        @Override
        public String removeLabel() {
            return "Turn off";
        }

        @Override
        public CharSequence removeNote() {
            return "Turn off takes the files the app wrote out of this folder. Your games, builds and saves stay.";
        }

        @Override
        public CharSequence sheetLine(Context c, String dir) {
            // Reads the kind's own about text each time it is called, so the sheet repeats the
            // longer description given to the constructor.
            return FolderKinds.FRONTEND.about;
        }

        @Override
        public void rows(Activity a, Runnable applyHint) {
            // Unlike the default, which adds no rows, this passes the page's applyHint runnable on
            // to FrontendFolder.onRun.
            FrontendFolder.onRun(applyHint);
        }

        @Override
        public void resumed(Activity a) {
            FrontendFolder.resumed(a);
        }

        @Override
        public CharSequence accessNeed(String dir) {
            return "The app needs All files access to write the games' files into " + dir + ". Allow it, then come back.";
        }
    });

    /** Every folder kind, in the order the settings page shows them. */
    public static final List<FolderKind> ALL = Collections.unmodifiableList(Arrays.asList(GAMES, ADDONS, BUILDS,
            MEDIA, FRONTEND));

    private FolderKinds() {}

    /**
     * A linear scan of ALL with an exact, case-sensitive key comparison. It returns null when no
     * kind matches, including for a null key, because equals(null) is false.
     */
    public static FolderKind of(String key) {
        for (FolderKind k : ALL) {
            if (k.key.equals(key)) return k;
        }
        return null;
    }

    /** The kind a picker request code belongs to, or null. */
    public static FolderKind ofRequest(int request) {
        // The request codes 61, 62, 68, 75 and 74 are all distinct, so at most one kind matches
        // and the result does not depend on scan order.
        for (FolderKind k : ALL) {
            if (k.request == request) return k;
        }
        return null;
    }
}
