package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Nintendo Switch 2 Edition of a game: program 1 of the dump, which the
 * player can choose to launch instead of the game's own program.
 */
final class Edition {
   /** Program ids by npdm path, size and date; empty when none was read. */
   private static final Map<String,String> cache = new HashMap<>();

   private Edition() {
   }

   /**
    * The program id of program 1 when the dump holds one, otherwise null.
    * The result is cached on the npdm's path, size and date.
    */
   static String program1(File gameDir) {
      File dir = DumpLayout.programDir(gameDir, 1);

      if (dir == null) {
         return null;
      }

      File npdm = new File(dir, "exefs/main.npdm");
      // Length and date are in the key, so a replaced npdm is read again rather than served from
      // the cache.
      String key = npdm.getAbsolutePath() + ':' + npdm.length() + ':'
         + npdm.lastModified();
      String id;

      // The lock is not held during the read, so two threads may both read the same npdm; both
      // then store the same id.
      synchronized (cache) {
         if (cache.containsKey(key)) {
            id = cache.get(key);
            return id.isEmpty() ? null : id;
         }

         // An empty id marks a failed read. Caching it stops the read from being retried until the
         // file changes.
         id = "";
      }

      try {
         id = Pack.programId(npdm);
      }
      catch (IOException ignored) {
      }

      synchronized (cache) {
         cache.put(key, id);
      }

      return id.isEmpty() ? null : id;
   }

   /**
    * Whether the game offers a Switch 2 edition: its program 1 has a profile
    * and differs from the game's own title id.
    */
   static boolean offered(Game game) {
      String p1 = program1(new File(game.gameDir));
      // Program 1 counts as a second edition only when it has a profile and is not the game's own
      // program.
      return p1 != null && Profile.of(p1) != null && !p1.equals(game.titleId);
   }

   /** Whether the game is the Switch 2 edition itself. */
   static boolean isProgram1(Game game) {
      return game.titleId.equals(program1(new File(game.gameDir)));
   }

   /**
    * The control directory of program 1, holding the Switch 2 edition's name
    * and icon, when that edition is in use and the directory has a
    * control.nacp; otherwise null.
    */
   static File control(Context context, Game game) {
      // Program 1 itself always gets its own control. Any other game gets it only when the edition
      // is switched on and offered.
      if (!isProgram1(game) && !(on(context, game.titleId) && offered(game))) {
         return null;
      }

      File dir = DumpLayout.programDir(new File(game.gameDir), 1);
      File control = dir == null ? null : new File(dir, "control");

      return control != null && new File(control, "control.nacp").isFile() ?
         control : null;
   }

   static boolean on(Context context, String titleId) {
      return Prefs.of(context).getBoolean(Prefs.gameKey("edition_program1",
         titleId), false);
   }

   static void set(Context context, String titleId, boolean on) {
      Prefs.of(context).edit()
         .putBoolean(Prefs.gameKey("edition_program1", titleId), on).apply();
   }

   /**
    * The game as Play launches it. Off, or on a game that offers no second
    * edition, this is the game itself. On, it is program 1 with the first
    * pack found for it, or null when no pack exists.
    */
   static Game forPlay(Context context, Game game) {
      if (!on(context, game.titleId) || !offered(game)) {
         return game;
      }

      String p1 = program1(new File(game.gameDir));
      File source = new File(game.gameDir).getAbsoluteFile();
      File dir = null;
      // App storage is checked first. The work folder beside the game files is the fallback.
      File[] candidates = {AppStorage.pack(context, p1),
         new File(source.getParentFile(), p1 + "-work/android-pack")
      };

      for (File candidate : candidates) {
         // A folder counts as a pack only when it holds pack.tsv.
         if (new File(candidate, "pack.tsv").isFile()) {
            dir = candidate;
            break;
         }
      }

      if (dir == null) {
         // The edition is on but has no pack, so there is nothing to launch.
         return null;
      }

      return new Game(p1, name(game), game.gameDir, dir.getPath());
   }

   /** The display name of the Switch 2 Edition. */
   static String name(Game game) {
      return game.name + " - Nintendo Switch 2 Edition";
   }
}
