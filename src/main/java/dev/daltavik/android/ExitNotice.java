/*
 * Turns what is known about the game's last exit into a notice for the player. parse reads the
 * run's state file of key=value lines into a map. pending and cause then use that map, together
 * with the exit reason, status and detail and the live log, to pick one of the fixed texts below,
 * or null when nothing should be shown. message and errorMessage put the game's name before that
 * text. crashBlock and exceptionLine format an uncaught exception for the log, and
 * reducePackWorkers reads the exit as a memory kill.
 */
package dev.daltavik.android;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ExitNotice {
   /**
    * Reason codes as cause receives them; the switch in cause and reducePackWorkers compare
    * against these numbers, and NONE (-1) lies outside the 0 to 16 range.
    */
   static final int UNKNOWN = 0;
   static final int EXIT_SELF = 1;
   static final int SIGNALED = 2;
   static final int LOW_MEMORY = 3;
   static final int CRASH = 4;
   static final int CRASH_NATIVE = 5;
   static final int ANR = 6;
   static final int INITIALIZATION_FAILURE = 7;
   static final int PERMISSION_CHANGE = 8;
   static final int EXCESSIVE_RESOURCE_USAGE = 9;
   static final int USER_REQUESTED = 10;
   static final int USER_STOPPED = 11;
   static final int DEPENDENCY_DIED = 12;
   static final int OTHER = 13;
   static final int FREEZER = 14;
   static final int PACKAGE_STATE_CHANGE = 15;
   static final int PACKAGE_UPDATED = 16;
   static final int NONE = -1;

   static final String TITLE = "The game stopped unexpectedly";
   static final String MEANING_TITLE = "What it means";
   static final String KILLED = "Android closed it without saying why. This is often for memory: closing other apps before playing can help.";
   static final String ANR_TEXT = "Android closed it because it stopped responding.";
   static final String RESOURCES = "Android closed it for using too much of the phone's resources.";
   static final String PERMISSION = "Android closed it because one of the app's permissions changed.";
   static final String MEMORY = "Android closed it: the phone ran out of memory. Closing other apps before playing can help.";
   static final String MEMORY_BG = "Android closed it while it was in the background: the phone ran out of memory. Unsaved progress is lost.";
   static final String JAVA = "The app ran into an error and had to close the game.";
   static final String NATIVE = "The game ran into an error and crashed.";
   static final String GPU = "The GPU driver stopped responding, so the game had to close.";
   static final String FATAL = "The game reached something the app cannot handle yet, so it was stopped.";
   static final String UNKNOWN_TEXT = "It closed without saying why.";
   static final String HOST_ERROR = "The game ended with an error.";

   private ExitNotice() {
   }

   static Map<String,String> parse(String text) {
      Map<String,String> m = new HashMap<>();

      if (text != null) {
         // Each line is split at its first '=', so "a=b=c" maps a to "b=c". A line starting with
         // '=' or holding none is skipped, and a repeated key keeps its last value. trim also
         // drops a trailing carriage return. Null text gives an empty map.
         for (String line : text.split("\n")) {
            int eq = line.indexOf('=');

            if (eq > 0) {
               m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
         }
      }

      return m;
   }

   static boolean pending(Map<String,String> f) {
      String st = f.get("state");
      // A notice is due only when a state is recorded, the run did not end as "stopped", and the
      // notice has not been marked shown with "1".
      return st != null && !st.equals("stopped") && !"1".equals(f.get("shown"));
   }

   static boolean selfExplained(Map<String,String> f) {
      String st = f.get("state");
      return "java".equals(st) || "native".equals(st) || "host_exit".equals(st);
   }

   static boolean memoryKill(int reason, String detail) {
      if (reason == LOW_MEMORY) {
         return true;
      }

      String d = detail == null ? "" : detail.toLowerCase(Locale.ROOT);

      // Matching is on lower case, so "LMK" or "Low Memory" in the detail also counts.
      return d.contains("lmk") || d.contains("low memory")
         || d.contains("lowmemory") || d.contains("oom");
   }

   /** The text for the last exit, from the run's state file, Android's exit
    * reason and status, and the live log; null when nothing needs saying. */
   static String cause(Map<String,String> f, int reason,
         int status, String detail, boolean background, String live) {
      if (!pending(f)) {
         return null;
      }

      String state = f.get("state");
      String log = live == null ? "" : live;

      // The log markers are read once up front; the checks below use them in a fixed order, so the
      // first one that fits decides the text.
      boolean gpu = log.contains("GPU hang")
         || log.contains("VK_ERROR_DEVICE_LOST")
         || log.contains("device lost");
      boolean host = log.contains("CRASH sig=");
      boolean fatal = log.contains("FATAL ");
      boolean memory = log.toLowerCase(Locale.ROOT).contains("out of memory");

      /* A stop by the user or by a package change is not reported. */
      if (reason == USER_REQUESTED || reason == USER_STOPPED
            || reason == PACKAGE_UPDATED || reason == PACKAGE_STATE_CHANGE) {
         return null;
      }

      // A GPU marker outranks every crash state, but the user and package stops above still return
      // null before it is looked at.
      if (gpu) {
         return GPU;
      }

      if ("java".equals(state) || reason == CRASH) {
         return JAVA;
      }

      // A recorded native crash, a native crash reason or a host "CRASH sig=" log line lands here.
      // An out of memory log line outranks a FATAL line.
      if ("native".equals(state) || reason == CRASH_NATIVE || host) {
         if (memory) {
            return MEMORY;
         }

         return fatal ? FATAL : NATIVE;
      }

      if ("host_exit".equals(state)) {
         String rc = f.get("rc");
         // A host exit with rc missing or "0" is a normal end and gets no notice.
         return rc != null && !rc.equals("0") ? HOST_ERROR : null;
      }

      // Checked before the switch, so LOW_MEMORY or a detail naming a memory kill never reaches
      // the reason cases below.
      if (memoryKill(reason, detail)) {
         return background ? MEMORY_BG : MEMORY;
      }

      switch (reason) {
         case ANR:
            return ANR_TEXT;
         case EXCESSIVE_RESOURCE_USAGE:
            return RESOURCES;
         case PERMISSION_CHANGE:
            return PERMISSION;
         case EXIT_SELF:
            /* A status of 129 to 159 is 128 plus a signal number. */
            if (status >= 129 && status < 160) {
               // For example status 139 gives NATIVE even when the log has a FATAL line, because
               // this test comes first.
               return NATIVE;
            }

            if (fatal) {
               return FATAL;
            }

            if (status != 0) {
               return HOST_ERROR;
            }

            // Status 0 is silent only when the log shows a graceful exit.
            return log.contains("graceful exit") ? null : UNKNOWN_TEXT;
         case SIGNALED:
            // Here status is the signal number, and 9 is SIGKILL.
            if (status == 9) {
               return background ? MEMORY_BG : KILLED;
            }

            return NATIVE;
         default:
            return fatal ? FATAL : UNKNOWN_TEXT;
      }
   }

   /** The notice for the player.
    *
    * @param game the game's name, "The game" when it has none */
   static String message(String game, String cause) {
      return message(game, cause, null);
   }

   static String message(String game, String cause, String log) {
      // The literal text "null", as made by joining a null name into a string, also counts as no
      // name.
      String title = game == null || game.isEmpty()
         || game.equals("null") ? "The game" : game;

      return title + ": " + cause + (log != null && !log.isEmpty()
            ? "\n\nLikely cause: " + log : "")
         + "\n\nShare log sends the log of that run, which says more.";
   }

   /** The notice for the player when an error row matched, with its code. */
   static String errorMessage(String game, String cause, String detail,
         String code) {
      String title = game == null || game.isEmpty()
         || game.equals("null") ? "The game" : game;

      return title + ": " + cause + (detail != null && !detail.isEmpty()
            ? "\n\n" + detail : "")
         + "\n\nCode: " + code
         + ". Share log sends the log of that run, which says more.";
   }

   /** The cause followed by its meaning, leaving out an empty or repeated
    * part. */
   static String meaningMessage(String cause, String meaning) {
      if (cause == null || cause.isEmpty()) {
         return meaning == null ? "" : meaning;
      }

      // For example ("Out of memory", "Close apps") gives both joined by a blank line, while ("X",
      // "X") or ("X", "") gives just "X", and (null, null) gives "".
      return meaning == null || meaning.isEmpty() || meaning.equals(cause)
         ? cause : cause + "\n\n" + meaning;
   }

   static String meaningMessage(String cause) {
      return meaningMessage(cause, null);
   }

   static String meaning(String headline, String meaning) {
      return meaningMessage(headline, meaning);
   }

   /** Log lines for an uncaught exception, at most max non-empty lines of
    * the trace. */
   static String crashBlock(String thread, String trace, int max) {
      StringBuilder b = new StringBuilder()
         .append("[RED] crash: uncaught exception on thread ").append(thread)
         .append(", the game process ends\n");
      int n = 0;
      String[] all = trace == null ? new String[0]
         : trace.replace("\r", "").split("\n");

      for (String line : all) {
         if (line.trim().isEmpty()) {
            continue;
         }

         // n counts only non-empty lines. With max 2 and a three-line trace with no blank lines,
         // two lines are written, then "... 1 more lines". With max 0, the first non-empty line
         // writes only the summary.
         if (n++ == max) {
            b.append("[RED] crash: ... ").append(all.length - max)
               .append(" more lines\n");
            break;
         }

         b.append("[RED] crash: ").append(line).append('\n');
      }

      return b.toString();
   }

   /** The exception type and message on one line. */
   static String exceptionLine(String type, String detail) {
      String line = detail == null ? type : type + ": " + detail;
      // Newlines become spaces so the exception stays on a single log line.
      return line.replace('\n', ' ').replace('\r', ' ');
   }

   /** Whether the last exit looks like a memory kill: a low memory exit, or
    * a SIGKILL while in the foreground. */
   static boolean reducePackWorkers(int reason, int status,
         boolean background) {
      // && binds tighter than ||, so a SIGKILL counts only in the foreground, while LOW_MEMORY
      // counts regardless of background.
      return reason == LOW_MEMORY
         || reason == SIGNALED && status == 9 && !background;
   }
}
