package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import dev.peanuts.GameReturn;
import dev.peanuts.Screens;
import dev.peanuts.launch.FrontendFolder;
import dev.peanuts.ui.FontGate;
import dev.peanuts.settings.ModsSection;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A frontend's way into the game: the intent names a game by title ID, by
 * path or by URI. The game is checked and started, or shown in Home for
 * adding, or the reason it cannot start is shown.
 */
public final class FrontendLaunch extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            finish(); // a recreated screen starts nothing
            return;
        }
        Intent intent = getIntent();
        // A title ID in the "title_id" extra wins; otherwise FrontendFolder may derive one from
        // the intent. A URI or file name is matched against saved games only when neither gives a
        // title ID.
        String titleId = Frontend.titleId(intent.getStringExtra("title_id"));
        if (titleId == null) titleId = FrontendFolder.titleIdOf(this, intent);
        Game picked = titleId == null ? pickedGame(intent) : null;
        if (picked != null) { byGame(picked); return; }
        // A game copied into the app's own storage can be read without All files access, so only
        // other games stop here. With no title ID, copiedGame is false and the permission is
        // always needed.
        if (!Environment.isExternalStorageManager() && !copiedGame(titleId)) {
            // Without All files access the game's file cannot be read: say so
            // and open Home instead.
            Toast.makeText(this, "Turn on All files access for "
                    + getString(R.string.app_name) + ", then start the game again.",
                    Toast.LENGTH_LONG).show();
            home(null);
            return;
        }

        // A title ID starts the first Home entry with that ID and never falls through to the path
        // checks below.
        if (titleId != null) {
            byTitleId(titleId);
            return;
        }
        String path = pathOf(intent);
        if (path == null) {
            fail(intent.getData() != null
                    ? "The frontend sent " + intent.getData() + ", which is not a file on this phone's storage by a path the app can read. "
                    + "Set the frontend to send the file's path, or its storage (SAF) URI from the phone's own storage."
                    : "The frontend sent no game: send the .nup (or the game folder) as the intent's data, or the extra \"game\" with its path.");
            return;
        }
        // The path is normalised before any check, so the messages below name the normalised file
        // and, where it differs, the path as sent.
        File file = new File(Frontend.normal(path));
        if (Nup.wrongCase(file)) {
            // An upper-case extension is not read by the game or the tools.
            fail(file.getName() + ": rename it so that its name ends in \".nup\" or \".nsp\" (lower case); the game and the tools read only that name.");
            return;
        }
        if (!file.exists()) {
            fail(file + " is not there (the frontend sent " + path + ").");
            return;
        }
        if (!file.canRead()) {
            fail(file + " cannot be read. Check that All files access is on.");
            return;
        }
        new Thread(() -> {
            // Reading the game's file is slow, so it runs off the screen's thread.
            String read;
            String unread;
            try { read = Pack.playableIdOf(file); unread = null; }
            catch (IOException e) { read = null; unread = e.getMessage(); }
            // A file that cannot be read is reported instead of being looked up.
            Game ready = unread == null ? ready(file, read) : null;
            // read and unread are each assigned in two places, so they are not effectively final
            // and the UI lambda cannot capture them. Final copies are taken instead.
            String error = unread;
            runOnUiThread(() -> {
                // The activity may have finished while the file was read. No dialog or launch is
                // started from a finished activity.
                if (isFinishing()) return;
                if (error != null) fail(error);
                else if (ready != null) play(ready);
                else home(file);
            });
        }, "nx-frontend").start();
    }

    /** The saved game a content:// URI or a file name points at, matched
     *  against the URI stored for each game. */
    private Game pickedGame(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            for (Game g : Game.load(this)) {
                // The whole URI string must equal the one stored for the game. A URI for the same
                // file that differs in any character does not match.
                if (uri.toString().equals(PickedNup.uriOf(this, new File(g.gameDir)))) return g;
            }
        }
        String path = pathOf(intent);
        // When no path can be resolved, the URI's last segment is used only as a file name to look
        // up.
        if (path == null && uri != null) path = uri.getLastPathSegment();
        if (path == null) return null;
        // A file that can be read directly needs no stored URI; otherwise the
        // file's name is what finds the game.
        File asked = new File(Frontend.normal(path));
        // Returning null leaves a directly readable file to the path route, which reads it fresh
        // rather than using a saved entry.
        if (Environment.isExternalStorageManager() && asked.canRead()) return null;
        return PickedNup.byName(this, asked.getName());
    }

    /** Whether a game with this title ID was copied into the app's own storage. */
    private boolean copiedGame(String titleId) {
        if (titleId == null) return false;
        for (Game g : Game.load(this)) {
            if (g.titleId.equalsIgnoreCase(titleId)
                    && CopyPlan.inApp(AppStorage.root(this), g.gameDir)) return true;
        }
        return false;
    }

    /**
     * The path a frontend entry names: from a file:// URI, from a content://
     * URI by asking for its document path or from a path embedded in it, or
     * from the extra "game".
     */
    private String pathOf(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            if ("file".equalsIgnoreCase(data.getScheme())) return Frontend.fileUri(data.toString());
            if (!"content".equalsIgnoreCase(data.getScheme())) return null;
            String resolved = PathUtil.documentToPath(data);
            if (resolved != null) return resolved;
            String embedded = Frontend.embeddedPath(data.getPath());
            // An embedded path is accepted only if that file exists, so a URI that merely contains
            // something path-like is rejected.
            if (embedded != null && new File(Frontend.normal(embedded)).exists()) return embedded;
            return null;
        }
        String extra = intent.getStringExtra("game");
        // Only absolute paths are taken from the extra; a relative one counts as no game.
        return extra != null && extra.startsWith("/") ? extra : null;
    }

    /** The saved game for this exact file, or a newly added one, when its pack
     *  is ready to play; null when it is not, so that Home shows it instead. */
    private Game ready(File file, String titleId) {
        // Any of the early nulls sends the file to Home, where the problem is shown; nothing here
        // reports why.
        if (Profile.missing(titleId, "This game") != null) return null;
        List<Game> games = Game.load(this);
        List<Integer> mine = GameList.matches(games, titleId, file.getPath(), Game.key(file.getPath(), titleId), Game::key);
        // Of several entries matching the file, only the first in Home's order is used.
        Game game = mine.isEmpty() ? null : games.get(mine.get(0));
        File pack = game != null ? new File(game.packDir) : Folders.packFor(this, file, titleId);
        if (pack == null || SaveUi.busy(titleId)) return null;
        // The pack must belong to this title and find the game's romfs.
        Pack read;
        try {
            read = Pack.read(pack);
            if (!read.titleId.equalsIgnoreCase(titleId)) return null;
            // .nup files and direct dumps need a romfs path; other layouts need romfs() itself.
            if (Nup.isNup(file) || DumpLayout.Direct.is(file)) {
                if (read.romfsPath(file) == null) return null;
            } else if (read.romfs(file) == null) return null;
        } catch (IOException e) { return null; }
        if (PackCheck.blocking(this, read, file) != null
                || Pack.libraryProblem(pack, titleId) != null) return null;
        // An empty pack name falls back to the title ID, so a new entry never has a blank name.
        return game != null ? game : Game.put(this, new Game(titleId,
                read.name.isEmpty() ? titleId : read.name, file.getPath(), pack.getPath()));
    }

    /** Starts the first game on Home with this title ID. */
    private void byTitleId(String titleId) {
        for (Game g : Game.load(this)) {
            // Title IDs are compared ignoring case, so "0a" and "0A" find the same entry.
            if (!g.titleId.equalsIgnoreCase(titleId)) continue;
            byGame(g);
            return;
        }
        fail("No game with title ID " + titleId + " is on Home. Add it in "
                + getString(R.string.app_name) + " first, or send the game's file instead.");
    }

    /**
     * The copy behind a Home entry: checking it reads the game, so that is off
     * the screen's thread, and a finished activity is not used.
     */
    private void byGame(Game game) {
        File gameFile = new File(game.gameDir);
        new Thread(() -> {
            // A picked file with a problem goes to Home, which says what is wrong.
            Game ready = PickedNup.is(this, game.gameDir)
                    && PickedNup.problem(this, gameFile) != null ? null : ready(gameFile, game.titleId);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (ready != null) play(ready);
                else home(gameFile);
            });
        }, "nx-frontend").start();
    }

    private void play(Game game) {
        // The fonts, the Miis and the users' pictures go into the game's env first; a game that
        // stops without the firmware's fonts is shown in Home, whose Play says so.
        if (FontGate.refusal(this, game.titleId, game.name) != null
                || GpuDriver.launchesSystem(this, game.titleId)) {
            home(new File(game.gameDir));
            return;
        }
        // The pack chosen to play may differ from the one the entry was saved
        // with; it is used only for this launch.
        String pack = game.packDir;
        // A one-element array lets the packToPlay callback set the flag from inside a lambda.
        boolean[] stop = {false};
        String chosen = ModsSection.packToPlay(this, game.titleId, game.gameDir, game.packDir, () -> stop[0] = true);
        // The chosen pack is checked again here because it is not the pack ready() checked.
        if (chosen != null && !chosen.equals(game.packDir)) {
            try {
                File packFile = new File(chosen);
                // The chosen pack must open, fit the game and have no library problem.
                if (PackCheck.blocking(this, Pack.read(packFile), new File(game.gameDir)) != null
                        || Pack.libraryProblem(packFile, game.titleId) != null) {
                    stop[0] = true;
                } else {
                    pack = chosen;
                }
            } catch (IOException e) {
                stop[0] = true;
            }
        }
        if (stop[0]) {
            home(new File(game.gameDir));
            return;
        }
        // The extras carry the pack actually chosen, not necessarily the entry's own packDir.
        Screens.startGame(this, new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", game.titleId)
                .putExtra("name", game.name)
                .putExtra("game", game.gameDir)
                .putExtra("pack", pack)
                .putExtra("frontend", true));
        // This runs after the game is started and records the same pack as the launch.
        GameReturn.remember(this, game.titleId, game.name, game.gameDir, pack);
        finish();
    }

    /** @param folder the folder to show in Home for adding, or null for Home
     *               exactly as it is. */
    private void home(File folder) {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (folder != null) {
            intent.putExtra("frontend_game", folder.getPath());
        }
        startActivity(intent);
        finish();
    }

    private void fail(String reason) {
        // OK has no listener of its own, so any dismissal, by OK or back, ends up in finish()
        // through the dismiss listener.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Cannot start the game")
                .setMessage(reason)
                .setPositiveButton("OK", null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
