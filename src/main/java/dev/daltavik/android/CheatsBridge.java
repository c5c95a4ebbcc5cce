/*
 * Links one game's cheats to the settings screen, its stored prefs and the running emulator. Build
 * IDs come from the prepared pack or the game's profile, and they pick which cheat text each
 * source gives. The settings row and sheet move old-style imported files into sources, list the
 * current sources and launch a system picker for import or export. The game being edited is kept
 * in static fields until MainActivity passes the picker result to result() by request code.
 * result() then writes the export, unpacks a zip, or lets taken() check a picked file before it is
 * kept as sources. Calls into the native library fall back to null or -2 when the library is not
 * loaded.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import dev.peanuts.mods.CheatFile;
import dev.peanuts.mods.CheatImport;
import dev.peanuts.mods.CheatPick;
import dev.peanuts.mods.CheatSources;
import dev.peanuts.ui.Icons;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Java side of a game's cheats: the settings rows that list, import and export a
 * game's cheat files, the merged view of every cheat source, the prefs that remember
 * which cheats are on, and the native calls into the running emulator.
 */
public final class CheatsBridge {

    /** This game's cheat folder. */
    public static File folder(android.content.Context context, String titleId) {
        return CheatsUi.folder(context, titleId);
    }

    /**
     * The game's build IDs: from the prepared pack when it names any, else from the
     * game's profile.
     */
    public static Set<String> builds(String titleId, String packDir) {
        // The pack is tried first; a read failure or a pack that yields no IDs falls back to the
        // profile.
        if (packDir != null && !packDir.isEmpty()) {
            try {
                // Joins the pack's build list with spaces so builds16 parses it the same way as
                // the profile's builds string.
                Set<String> found = Cheats.builds16(String.join(" ", Pack.read(new File(packDir)).builds));
                if (!found.isEmpty()) return found;
            } catch (IOException | RuntimeException ignored) {}
        }
        Profile profile = Profile.of(titleId);
        return Cheats.builds16(profile == null ? "" : profile.builds);
    }

    /** The display name of the version whose main module has this build ID, or null. */
    public static String version(String titleId, String build) {
        Profile profile = Profile.of(titleId);
        if (profile == null || build == null) return null;
        try {
            // The map's key is the version number that display() turns into a name, and its value
            // maps module names to build IDs.
            for (Map.Entry<Long, Map<String, String>> entry : profile.buildMap().entrySet()) {
                String main = entry.getValue().get("main");
                // Only the first 16 characters of the main module's ID are compared, ignoring
                // case. A main ID of "ABCDEF0123456789" plus more characters matches build
                // "abcdef0123456789". A build shorter or longer than 16 characters never matches.
                if (main != null && main.length() >= 16 && main.substring(0, 16).equalsIgnoreCase(build))
                    return profile.display(entry.getKey().longValue());
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /** The text of the pack's own cheat file for this build, or null. */
    public static String appText(String packDir, String build) {
        // No pack, or no pack file for this build, means there is no text to read.
        File f = packDir == null || packDir.isEmpty() ? null : Cheats.packFile(new File(packDir), build);
        if (f == null) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) { return null; }
    }

    /** Turns cheat files imported the old way into sources; best-effort. */
    static void migrate(File folder) {
        try {
            // The current time is passed to the sources created by the move.
            CheatSources.migrate(folder, System.currentTimeMillis());
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("peanuts", "cheats: imported files not moved: " + e);
        }
    }

    private static String first(Set<String> builds) {
        // The first ID in the set's iteration order, used wherever one build has to stand for the
        // game; null when no build is known.
        return builds.isEmpty() ? null : builds.iterator().next();
    }

    /**
     * The main module's text end, as a {@code TEXT_END} header line of
     * {@code main.fixups.tsv} declares it; {@code -1} when it is not known.
     */
    public static long textEnd(String packDir) {
        if (packDir == null || packDir.isEmpty()) return -1;
        File fixups = new File(packDir, "main.fixups.tsv");
        if (!fixups.isFile()) return -1;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(fixups), StandardCharsets.UTF_8))) {
            String line;
            // Only the leading run of '#' header lines is scanned; the first line without '#' ends
            // the search.
            while ((line = in.readLine()) != null && line.startsWith("#")) {
                // For "# TEXT_END 0x7a000", the text after '#' is trimmed and split on whitespace
                // into "TEXT_END" and "0x7a000".
                String[] tok = line.substring(1).trim().split("\\s+");
                if (tok.length >= 2 && tok[0].equals("TEXT_END"))
                    return Long.parseLong(tok[1].replaceFirst("^0[xX]", ""), 16);
            }
        } catch (IOException | NumberFormatException ignored) {}
        return -1;
    }

    /**
     * One merged view over every cheat source of this title: the app's own and those of
     * the mods' cheat folders.
     */
    public static CheatSources.Merged merged(android.content.Context context, String titleId,
            String nspPath, String packDir, String build, long textEnd) {
        // A missing pack cheat file becomes an empty string, so blocks always gets text for the
        // app's own source.
        String appText = appText(packDir, build);
        List<ModCheats.ModFile> mods = ModCheats.of(
                modDirs(nspPath, titleId, packDir), build, null);
        return CheatSources.merge(ModCheats.blocks(appText != null ? appText : "",
                folder(context, titleId), build, mods, textEnd));
    }

    /** The cheat folders of the game's mods. */
    static List<File> modDirs(String nspPath, String titleId, String packDir) {
        // Without a game file there is no game home to look in, so no mod cheat folders are
        // returned.
        if (nspPath == null || nspPath.isEmpty()) return java.util.Collections.emptyList();
        File nsp = new File(nspPath);
        try {
            File packRoot = packDir != null && !packDir.isEmpty() ? new File(packDir) : null;
            File home = dev.peanuts.build.NspDirect.gameHome(nsp);
            // Any runtime failure in finding the game home or its mod folders gives an empty list
            // instead of an exception.
            return dev.peanuts.mods.ModRuntime.cheatsDirs(home, titleId, packRoot);
        } catch (RuntimeException ignored) {
            return java.util.Collections.emptyList();
        }
    }

    /** The cheat IDs remembered as on. */
    public static Set<String> on(android.content.Context context, String titleId) {
        return Prefs.cheatsOn(context, titleId);
    }

    /**
     * Replaces the whole remembered set for this game.
     */
    public static void on(android.content.Context context, String titleId, Set<String> on) {
        Prefs.cheatsOn(context, titleId, on);
    }

    /** Remembers one cheat as on or off. */
    public static void on(android.content.Context context, String titleId, String id, boolean isOn) {
        Prefs.cheatOn(context, titleId, id, isOn);
    }

    /**
     * Whether cheats are wanted at this launch. The earlier state is moved into sources
     * first; then it is true when the app's own cheats are on or any enabled source has
     * files. When the move fails, the hand-off decides.
     */
    public static boolean wanted(android.content.Context context, String titleId, boolean handoff) {
        File cheats = folder(context, titleId);
        try {
            Profile profile = Profile.of(titleId);
            // The app's own enabled flag is seeded only when it was never recorded. It is then set
            // to the hand-off value, so a profile that offers cheats with no hand-off records the
            // app's cheats as off.
            if (!CheatSources.appKnown(cheats) && (handoff || (profile != null && profile.cheats)))
                CheatSources.appEnabled(cheats, handoff);
            List<CheatSources.Source> keptOutside =
                    CheatSources.migrate(cheats, System.currentTimeMillis());
            if (!keptOutside.isEmpty())
                android.util.Log.i("peanuts", "cheats: " + titleId + ": "
                        + keptOutside.size() + " imported file(s) are sources now");
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("peanuts", "cheats: " + titleId + ": the earlier state could not be moved: " + e);
            // Either step failing leaves the stored state unreliable, so the caller's hand-off is
            // used as the answer.
            return handoff;
        }
        // Boolean.TRUE.equals treats an unknown (null) flag as off.
        if (Boolean.TRUE.equals(CheatSources.appEnabled(cheats))) return true;
        for (CheatSources.Source source : CheatSources.list(cheats))
            if (source.enabled && !source.files().isEmpty()) return true;
        return false;
    }

    /** The running emulator's cheat status, or null when the native library is not there. */
    public static String status() {
        // UnsatisfiedLinkError means the native method is not bound, which happens when no
        // emulator library is loaded.
        try { return Native.cheatStatus(); } catch (UnsatisfiedLinkError e) { return null; }
    }

    /** Makes the running emulator reload its cheats; -2 when the native library is not there. */
    public static int reload() {
        // -2 is the value that marks a missing library for callers, apart from whatever the native
        // call returns.
        try { return Native.cheatsReload(); } catch (UnsatisfiedLinkError e) { return -2; }
    }

    /** Switches one cheat in the running emulator; -2 when the native library is not there. */
    public static int set(String id, boolean on) {
        try { return Native.cheatSet(id, on); } catch (UnsatisfiedLinkError e) { return -2; }
    }

    /** Restarts the way the Mods panel does. */
    public static void restart(android.app.Activity activity) { ModsPanel.restart(activity); }

    /** The game's cheats master switch, off by default. */
    public static boolean master(android.content.Context context, String titleId) {
        // The key is per game, so each title has its own master switch.
        return Prefs.of(context).getBoolean(Prefs.gameKey("cheats", titleId), false);
    }

    /** The settings row that opens the sheet of the game's cheat files. */
    static Ui.Setting filesRow(MainActivity activity, Game game, Runnable again) {
        File cheats = folder(activity, game.titleId);
        // Moving old files first makes them count in the number of imported sources shown on the
        // row.
        migrate(cheats);
        int imported = CheatSources.list(cheats).size();
        Profile profile = Profile.of(game.titleId);
        String value;
        // The row names the game's own cheats only when the profile offers them, with the imported
        // count added after them when there are any.
        if (profile != null && profile.cheats)
            value = imported == 0 ? "The game's own"
                    : "The game's own and " + imported + " imported";
        else
            value = imported == 0 ? "None imported yet" : imported + " imported";
        Ui.Setting setting = new Ui.Setting(activity, "", activity.getString(R.string.cheats_files_title),
                view -> sheet(activity, game, again))
                .value(value)
                .note("Atmosph\u00e8re, Eden or Ryujinx cheats for this game's build: a .txt, a .zip or a folder")
                .chevron(activity)
                .sub();
        Icons.tile(setting.tile, "folder");
        return setting;
    }

    /** The cheat files sheet: the game's own cheats, each imported source, import and export. */
    static void sheet(MainActivity activity, Game game, Runnable again) {
        File cheats = folder(activity, game.titleId);
        migrate(cheats);
        // Only the first known build is used to choose each source's text and the pack's cheat
        // file.
        String build = first(builds(game.titleId, game.packDir));
        Profile profile = Profile.of(game.titleId);
        File shipped = game.packDir == null || build == null ? null
                : Cheats.packFile(new File(game.packDir), build);
        List<CheatSources.Source> sources = CheatSources.list(cheats);
        List<String> names = new ArrayList<>();
        // Whether the first row is the game's own cheats. The index offset go below depends on
        // this.
        boolean offer = profile != null && profile.cheats;
        if (offer) names.add(shipped != null
                ? activity.getString(R.string.cheats_shipped, shipped.getName())
                : activity.getString(R.string.cheats_shipped_missing));
        for (CheatSources.Source source : sources)
            names.add(sourceLine(source, build));
        names.add(activity.getString(R.string.cheats_import_file));
        names.add("Import cheat folder\u2026");
        names.add(activity.getString(R.string.cheats_export));
        names.add(activity.getString(R.string.cheats_import_zip));
        // Rows are laid out as an optional own-cheats row, then one row per source, then four
        // fixed actions. With the own row and two sources, index 5 gives 5 - 1 - 2 = 2, which is
        // export.
        int go = offer ? 1 : 0;
        new PadFocus.Builder(activity)
                .setTitle(activity.getString(R.string.cheats_files_title))
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // The own-cheats row is for information only and does nothing when tapped.
                    if (which < go) return;
                    if (which < go + sources.size()) {
                        source(activity, cheats, sources.get(which - go), build, again);
                        return;
                    }
                    // The picker's answer arrives later in result(), so the game and refresh
                    // callback are saved before launching. A second pick before the first returns
                    // replaces them.
                    pendingFor = game;
                    pendingAgain = again;
                    switch (which - go - sources.size()) {
                        case 0 -> pick(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_FILE);
                        case 1 -> pick(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER);
                        case 2 -> pick(activity, new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE,
                                        Cheats.zipName(game.titleId, new java.text.SimpleDateFormat(
                                                "yyyyMMdd-HHmmss", Locale.ROOT).format(new java.util.Date()))),
                                REQ_EXPORT);
                        default -> pick(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT_ZIP);
                    }
                })
                .setNegativeButton("Close", null).show();
    }

    /** One source's row: its name, the cheats it adds to this game's build, and whether it is on. */
    static String sourceLine(CheatSources.Source source, String build) {
        String text = null;
        // An IOException is treated like no text for this build.
        try { text = source.text(build); } catch (IOException ignored) {}
        String part = text == null ? "for another version"
                : CheatFile.parse(text, -1).switchable() + " cheats";
        // For example "Mine (12 cheats, off)", or "Mine (for another version)" when the source has
        // nothing for this build.
        return source.name + " (" + part + (source.enabled ? "" : ", off") + ")";
    }

    /** One imported source: turn it on or off, or remove it. */
    private static void source(MainActivity activity, File cheats, CheatSources.Source source,
            String build, Runnable again) {
        String text = null;
        try { text = source.text(build); } catch (IOException ignored) {}
        // Counts the cheats that parse as switchable; with no text for this build the count is 0.
        int decodes = text == null ? 0 : CheatFile.parse(text, -1).switchable();
        String detail = (text == null
                ? "None of its cheats are for this game's build: they start to work when the game is that version."
                : decodes + " cheats for this game's build.")
                + (source.enabled ? " They are listed in the in-game panel from the next start."
                        : " It is off: its cheats are not in the in-game panel.");
        new PadFocus.Builder(activity)
                .setTitle(source.name)
                .setMessage(detail)
                .setPositiveButton(source.enabled ? "Turn off" : "Turn on", (dialog, which) -> {
                    // Flips the source's stored state to the opposite of what was shown.
                    try { CheatSources.enabled(cheats, source.id, !source.enabled); }
                    catch (IOException e) {
                        activity.error(activity.getString(R.string.cheats_refused,
                                "It could not be changed. Its files are as they were."));
                    }
                    // Runs even when the change failed, so the screen is rebuilt from what is
                    // actually stored.
                    again.run();
                })
                .setNeutralButton(activity.getString(R.string.cheats_remove),
                        (dialog, which) -> new PadFocus.Builder(activity)
                                .setTitle(activity.getString(R.string.cheats_remove) + " "
                                        + source.name + "?")
                                .setMessage("Its cheats leave the in-game panel from the next "
                                        + "start, and its files are deleted from this device. "
                                        + "The game and its saves are not changed.")
                                .setPositiveButton(activity.getString(R.string.cheats_remove),
                                        (d, w) -> {
                                            // Needs a second confirmation because the source's
                                            // files are deleted from the device.
                                            CheatSources.remove(cheats, source.id);
                                            again.run();
                                        })
                                .setNegativeButton("Cancel", null).show())
                .setNegativeButton("Cancel", null).show();
    }

    // Picker results come back to MainActivity, which hands them here by request code.
    private static Game pendingFor;
    /**
     * Holds the callback to run after the pending pick is handled; cleared in result().
     */
    private static Runnable pendingAgain;

    /**
     * The four codes are consecutive, so result() can tell a cheats request by a single range
     * check from REQ_FILE to REQ_IMPORT_ZIP.
     */
    public static final int REQ_FILE = 83, REQ_FOLDER = 84, REQ_EXPORT = 85, REQ_IMPORT_ZIP = 86;

    private static void pick(Activity activity, Intent intent, int code) {
        // A device with no app for the intent throws ActivityNotFoundException, which is shown as
        // a toast instead of crashing.
        try { activity.startActivityForResult(intent, code); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "This device has no file picker.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** True if {@code code} was a cheats pick (and its result handled). */
    public static boolean result(Activity activity, int code, int resultCode, Intent data) {
        // Codes outside the range belong to other features and are left to the caller.
        if (code < REQ_FILE || code > REQ_IMPORT_ZIP) return false;
        Game game = pendingFor;
        Runnable again = pendingAgain;
        pendingFor = null;
        // The saved game is cleared before any check, so a cancelled or failed pick cannot leak
        // into a later one.
        pendingAgain = null;
        // A cancelled picker, a missing URI or a lost game still counts as handled: the request
        // code was ours.
        if (resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null || game == null
                || !(activity instanceof MainActivity)) return true;
        MainActivity main = (MainActivity) activity;
        Uri uri = data.getData();
        File cheats = folder(main, game.titleId);
        Set<String> local = builds(game.titleId, game.packDir);
        // File and folder picks are read by CheatPick, which calls back with the result; the
        // screen is refreshed in that callback, so this path returns early.
        if (code == REQ_FILE || code == REQ_FOLDER) {
            CheatPick.read(main, uri, code == REQ_FOLDER, game.titleId, local,
                    main.getString(R.string.cheats_import_file).replace("\u2026", ""),
                    imported -> {
                        taken(main, game, cheats, local, imported);
                        main.gameSettingsTop();
                    });
            return true;
        }
        try {
            if (code == REQ_EXPORT) {
                try (OutputStream out = main.getContentResolver().openOutputStream(uri)) {
                    // openOutputStream may return null, which is turned into an IOException so it
                    // reaches the shared error message.
                    if (out == null) throw new IOException("the place picked cannot be written");
                    CheatSources.exportZip(out, game.titleId, first(local), cheats,
                            Prefs.cheats(main, game.titleId),
                            Prefs.cheatsOn(main, game.titleId));
                }
                Toast.makeText(main, main.getString(R.string.cheats_exported),
                        Toast.LENGTH_LONG).show();
            } else {
                Cheats.ZipContent zip;
                try (InputStream in = main.getContentResolver().openInputStream(uri)) {
                    if (in == null) throw new IOException("the zip cannot be opened");
                    // The zip is fully read into memory and the stream closed before anything in
                    // the cheat folder is changed.
                    zip = Cheats.readZip(in, game.titleId, local);
                }
                Cheats.takeZip(cheats, zip, local);
                // Old-named files that the zip brought become sources; duplicates of existing
                // sources are dropped.
                int duplicates = CheatSources.dropDuplicates(cheats,
                        CheatSources.migrate(cheats, System.currentTimeMillis()),
                        first(local));
                // A null master or on-set means the zip carried no such pref, and the current
                // setting is kept.
                if (zip.master != null)
                    Prefs.cheats(main, game.titleId, zip.master.booleanValue());
                if (zip.on != null)
                    Prefs.cheatsOn(main, game.titleId, zip.on);
                Toast.makeText(main, main.getString(R.string.cheats_zip_done, duplicates),
                        Toast.LENGTH_LONG).show();
            }
        } catch (IOException | RuntimeException e) {
            // The exception's message goes into the refusal text, so the IOException messages
            // above are what the player reads.
            main.error(main.getString(R.string.cheats_refused, e.getMessage()));
        }
        // The settings screen is rebuilt only when a refresh callback was saved with the pick.
        if (again != null) main.gameSettingsTop();
        return true;
    }

    /**
     * Keeps what a pick brought as sources for this game's build, or tells the player why
     * it was refused.
     */
    static void taken(MainActivity activity, Game game, File cheats, Set<String> local,
                      CheatPick.Result imported) {
        // Checks run in order: a read error, a mod, an unknown local build, and then nothing
        // matching this game. The first that applies is the reason shown.
        if (imported.error != null) {
            activity.error(activity.getString(R.string.cheats_refused, imported.error));
            return;
        }
        CheatImport.Found found = imported.found;
        String build = first(local);
        if (found.mod) {
            activity.error(activity.getString(R.string.cheats_refused,
                    "It is a mod (it has romfs or exefs folders). Install it with Install mod\u2026 in the Mods section below."));
            return;
        }
        if (local.isEmpty()) {
            activity.error(activity.getString(R.string.cheats_refused,
                    "This game's build ID is not known yet: Prepare the game first."));
            return;
        }
        if (found.forGame.isEmpty()) {
            String reason;
            // An exact build mismatch is reported ahead of another game or a missing build line.
            if (!found.otherVersion.isEmpty()) {
                List<String> builds = new ArrayList<>();
                for (CheatImport.Hit hit : found.otherVersion)
                    if (!builds.contains(hit.bid)) builds.add(hit.bid);
                reason = "It is for build " + String.join(", ", builds)
                        + "; this game is build " + String.join(", ", local)
                        + ". Cheats of another build write the wrong places, so it was not imported.";
            } else if (!found.otherGame.isEmpty())
                reason = "It is for another game (" + found.otherGame.get(0).tid
                        + "), not " + game.titleId + ".";
            else if (!found.noBuild.isEmpty())
                reason = "It does not say which build of the game it is for: name it <build ID>"
                        + ".txt (as Atmos" + "phère cheat files are named) or start it with a line \"build <build ID>\". This game is build "
                        + build + ".";
            else
                reason = "There is no cheat file in it ([Name] followed by code lines).";
            activity.error(activity.getString(R.string.cheats_refused, reason));
            return;
        }
        // Each build found becomes one source, unless a source with the same file is kept already.
        List<String> added = new ArrayList<>();
        List<String> again = new ArrayList<>();
        try {
            long when = System.currentTimeMillis();
            // The outer map's keys are build IDs; its values map file keys to their contents for
            // that build.
            for (Map.Entry<String, Map<String, String>> bid : found.sources().entrySet()) {
                CheatSources.Source duplicate = null;
                for (Map.Entry<String, String> file : bid.getValue().entrySet())
                    if (local.contains(file.getKey()))
                        duplicate = CheatSources.sameAs(cheats, file.getKey(), file.getValue());
                if (duplicate != null) {
                    again.add(duplicate.name);
                    continue;
                }
                // when++ gives each source of the same import its own time, so two builds get t
                // and t+1.
                added.add(CheatSources.add(cheats, bid.getKey(), imported.from,
                        bid.getValue(), when++).name);
            }
        } catch (IOException | RuntimeException e) {
            // Sources added before the failure are not removed here.
            android.util.Log.w("peanuts", "cheats: keeping a source: " + e);
            activity.error(activity.getString(R.string.cheats_refused,
                    "It could not be kept in the app's storage. Free some space and import it again."));
            return;
        }
        // Every found build matched an existing source, so the player is only told the names of
        // those sources.
        if (added.isEmpty()) {
            Toast.makeText(activity, "Imported already: " + String.join(", ", again) + ".",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.cheats_imported,
                String.join(", ", added)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private CheatsBridge() {}
}
