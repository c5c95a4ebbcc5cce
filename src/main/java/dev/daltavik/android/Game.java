package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Home entry. All fields are final; a change is made by building a new Game and saving the
 * whole list.
 */
final class Game implements GameList.View {
    /** Implemented so the matching rule in GameList can read a Game. */
    public String titleId() { return titleId; }
    public String gameDir() { return gameDir; }
    public long used() { return used; }
    final String titleId;
    final String name;
    final String gameDir;
    final String packDir;
    /** 0 when the game has not been used; stored only when above 0 and read
     *  with optLong(). */
    final long used;

    Game(String titleId, String name, String gameDir, String packDir) {
        this(titleId, name, gameDir, packDir, 0L);
    }

    Game(String titleId, String name, String gameDir, String packDir, long used) {
        this.titleId = titleId;
        this.name = name;
        this.gameDir = gameDir;
        this.packDir = packDir;
        this.used = used;
    }

    JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject()
                .put("title_id", titleId)
                .put("name", name)
                .put("game", gameDir)
                .put("pack", packDir);
        // A used value of 0 is not written; optLong's default of 0 reads it back unchanged.
        if (used > 0) out.put("used", used);
        return out;
    }

    static Game fromJson(JSONObject o) throws JSONException {
        // getString throws when a required field is missing, so such an entry is not loaded.
        return new Game(o.getString("title_id"), o.getString("name"),
                o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context context) {
        return Prefs.open(context, "games");
    }

    /** The added games, empty on a fresh install or if the list cannot be read. */
    static List<Game> load(Context context) {
        List<Game> games = new ArrayList<>();
        // save() takes the same lock. put() and touch() hold it across load and save, which works
        // because Java monitors are reentrant.
        synchronized (Game.class) {
            try {
                JSONArray list = new JSONArray(prefs(context).getString("list", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    try {
                        games.add(fromJson(list.getJSONObject(i)));
                    } catch (JSONException ignored) { /* an unreadable entry is skipped */ }
                }
            } catch (JSONException ignored) { /* an unreadable list shows as no games */ }
        }
        return games;
    }

    static void save(Context context, List<Game> games) {
        JSONArray list = new JSONArray();
        try {
            for (Game g : games) list.put(g.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Written under the same lock load() reads under, with commit() so the
        // write is done before the lock is released.
        synchronized (Game.class) {
            // The same prefs file and key that load() reads.
            prefs(context).edit().putString("list", list.toString()).commit();
        }
    }

    /** Tokens already computed, keyed by path, title, size and date. */
    private static final java.util.Map<String, String> keys = new java.util.HashMap<>();

    /** What a copy is, from its file: two entries naming the one game get the
     *  same token. Cached by path, title ID, size and modification time. */
    static String key(String gameDir, String titleId) {
        File f = new File(gameDir);
        // For example, canonical path P, title T, 100 bytes, modified at 5 gives "P|T|100|5". A
        // rewritten file changes size or time and gets a fresh token.
        String ckey = GameList.canon(gameDir) + "|" + titleId + "|" + f.length() + "|" + f.lastModified();
        synchronized (keys) {
            if (keys.containsKey(ckey)) return keys.get(ckey);
        }
        // Computed without the lock: reading the game's file is slow.
        String k = BuildCheck.gameKey(f, titleId);
        synchronized (keys) {
            keys.put(ckey, k);
        }
        return k;
    }

    static String key(Game g) {
        return key(g.gameDir, g.titleId);
    }

    /** Adds or replaces this game's entry, in place: the replacing entry takes
     *  the place of the first one it displaces.
     *  @param also game paths of entries to take out in the same write, or null. */
    static Game put(Context context, Game game, List<String> also) {
        String key = key(game);
        // Warm the token cache before the lock, so matching under it does not
        // read every file of this title.
        for (Game g : load(context)) if (g.titleId.equalsIgnoreCase(game.titleId)) key(g);
        synchronized (Game.class) {
            // The list is loaded again under the lock because it may have changed since the
            // warm-up above.
            List<Game> games = load(context);
            List<Integer> mine = GameList.matches(
                    games, game.titleId, game.gameDir, key, Game::key);
            // The latest use of all replaced entries is kept.
            long keptUse = game.used;
            for (int i : mine) keptUse = Math.max(keptUse, games.get(i).used);
            List<Game> out = new ArrayList<>();
            int first = -1;
            for (int i = 0; i < games.size(); i++) {
                Game g = games.get(i);
                // Entries whose game path is in also are removed as well, and they too mark a
                // place the new entry can take.
                if (!mine.contains(i) && (also == null || !also.contains(g.gameDir))) {
                    out.add(g);
                    continue;
                }
                // This is the index in the new list. For example, with [A, B, C] and B replaced,
                // out is [A, C], first is 1 and the result is [A, new, C].
                if (first < 0) first = out.size();
            }
            game = new Game(game.titleId, game.name, game.gameDir, game.packDir, keptUse);
            // With nothing replaced, the new entry goes at the end.
            if (first < 0) out.add(game); else out.add(first, game);
            save(context, out);
            return game;
        }
    }

    static Game put(Context context, Game game) {
        return put(context, game, null);
    }

    /** Marks every entry with this game's file and pack as used now. */
    static void touch(Context context, Game game) {
        synchronized (Game.class) {
            List<Game> games = load(context);
            for (int i = 0; i < games.size(); i++) {
                Game g = games.get(i);
                if (g.gameDir.equals(game.gameDir) && g.packDir.equals(game.packDir)) {
                    // Every matching entry gets the same timestamp, whatever its title or name.
                    games.set(i, new Game(g.titleId, g.name, g.gameDir, g.packDir,
                            System.currentTimeMillis()));
                }
            }
            save(context, games);
        }
    }

    /** Merges entries that name the same game. Returns whether anything was
     *  combined; nothing is deleted from storage. */
    static boolean collapse(Context context) {
        List<Game> games = load(context);
        List<Game> kept;
        // The merge runs without the lock because it may read game files and packs.
        try { kept = GameList.collapse(games, Game::key, Game::ready); }
        catch (OutOfMemoryError e) {
            // Skipping the merge this time is better than taking the app down.
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: " + e.getMessage());
            return false;
        }
        if (kept.size() == games.size()) return false;
        synchronized (Game.class) {
            // The list may have changed while the merge ran without the lock;
            // a write computed from the old list would undo that change.
            if (!sameList(load(context), games)) return false;
            save(context, kept);
        }
        for (Game g : games) if (!kept.contains(g))
            Log.i("daltavik", "Home: duplicate entry merged: " + g.titleId + " " + g.gameDir
                    + " (pack " + g.packDir + "); nothing deleted");
        return true;
    }

    /** Same entries in the same order, by game path, pack path, title ID, name and use time. */
    private static boolean sameList(List<Game> a, List<Game> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            // name and used are compared too, so a rename or a fresh use counts as a change.
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                    || !x.titleId.equals(y.titleId) || !x.name.equals(y.name)
                    || x.used != y.used) return false;
        }
        return true;
    }

    /** Whether the game's pack opens, belongs to this title, has no unfinished
     *  module, builds against the game's file and has a usable library. Never
     *  throws: anything that cannot be judged is not ready. */
    static boolean ready(Game g) {
        try {
            Pack pack = Pack.read(new java.io.File(g.packDir));
            if (!pack.titleId.equalsIgnoreCase(g.titleId) || pack.unfinishedModule() != null) return false;
            if (!BuildCheck.build(pack, new java.io.File(g.gameDir)).ok()) return false;
            File packFile = new java.io.File(g.packDir);
            // Any one of the three library checks is enough for the game to be ready.
            return Pack.libraryProblem(packFile, g.titleId) == null
                    || Pack.playableLibrary(packFile, g.titleId) != null
                    || Pack.legacyLibrary(packFile, g.titleId) != null;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return false;
        }
    }
}
