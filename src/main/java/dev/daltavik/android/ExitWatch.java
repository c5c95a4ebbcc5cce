/*
 * Records how a game run ends in a small line-based key=value file in the app's files directory,
 * and explains unexpected exits to the player. The game process calls game, which installs a crash
 * handler and, as owner, writes a fresh record; log, stopped and the crash handler then append
 * lines to that record. The launcher side polls through resume and check on the main looper: it
 * reads the record, tests whether the recorded pid still runs, and asks the system's exit history
 * through end. When a cause is found, show digests the run log on a worker thread and builds the
 * dialogs back on the main thread. pause cancels polling.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import dev.peanuts.ui.BuildLogUi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Records how the game process ended and reports unexpected exits to the player. */
final class ExitWatch {
  /**
   * Everything posted here runs on the main thread, so poll, showing, waits and digesting are only
   * read and written from that thread.
   */
  private static final Handler UI = new Handler(Looper.getMainLooper());

  private static Runnable poll;
  /**
   * The last dialog put up; check stays quiet while it is visible.
   */
  private static AlertDialog showing;

  /**
   * Counts checks made after the game pid disappeared; resume resets it to zero.
   */
  private static int waits;
  /**
   * The volatile fields are set by game and log and read by the crash handler, which runs on
   * whichever thread threw.
   */
  private static volatile File recordFile;
  private static volatile File logDir;
  private static volatile String runId;
  private static volatile String runName;
  private static volatile File runLog;
  /**
   * True once this process wrote the record header; log and stopped append only when it is set.
   */
  private static volatile boolean owned;
  /**
   * Set while a digest thread runs, so check does not start a second report.
   */
  private static boolean digesting;
  /**
   * Loaded lazily under the class lock in digest and then shared by every later digest.
   */
  private static List<LogDigest.Row> rules;
  private static List<LogDigest.Row> noise;
  private static List<Errors.Row> errors;

  private ExitWatch() {}

  static File record(Context context) {
    return new File(context.getFilesDir(), "last-exit.txt");
  }

  /** Best effort: write failures are ignored. */
  private static void append(File file, String text) {
    // Opened in append mode, so a key such as state or log can appear more than once, after the
    // header that begin wrote.
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException failed) {
      // Ignored: the run continues without the record.
    }
  }

  /**
   * A missing or unreadable file reaches ExitNotice.parse as null.
   */
  static Map<String, String> read(Context context) {
    File file = record(context);
    String text = null;
    try {
      if (file.isFile()) text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException failed) {
      // An unreadable record is treated as no record.
    }
    return ExitNotice.parse(text);
  }

  /** Installs the crash handler in the game process and, as owner, starts a new record. */
  static void game(Context context, String runId, String runName, boolean owner) {
    // The fields are set before the handler is installed, so a crash right after installation
    // already finds them.
    recordFile = record(context);
    logDir = LogProvider.dir(context);
    ExitWatch.runId = runId;
    ExitWatch.runName = runName;
    Thread.UncaughtExceptionHandler previous =
        Thread.getDefaultUncaughtExceptionHandler();
    // Calling game again does not wrap an existing OnCrash a second time.
    if (!(previous instanceof OnCrash)) {
      Thread.setDefaultUncaughtExceptionHandler(new OnCrash(previous));
    }
    if (owner && !owned) begin();
  }

  /**
   * Synchronized because game and the crash handler can both call it. Files.write truncates the
   * file, so any record from an earlier run is replaced.
   */
  private static synchronized void begin() {
    owned = true;
    try {
      String record =
          "v=1\n"
              + "title=" + runId + "\n"
              + "name=" + oneLine(runName) + "\n"
              + "pid=" + android.os.Process.myPid() + "\n"
              + "start=" + System.currentTimeMillis() + "\n"
              + "state=running\n";
      Files.write(recordFile.toPath(), record.getBytes(StandardCharsets.UTF_8));
    } catch (IOException failed) {
      // Ignored: the run continues without the record.
    }
  }

  private static String oneLine(String text) {
    // String.valueOf turns a null name into "null", and newlines are replaced so the value cannot
    // add extra lines to the record.
    return String.valueOf(text).replace('\n', ' ');
  }

  static void log(File log) {
    // The log is kept even when this process does not own the record, so the crash handler can
    // still write into it.
    runLog = log;
    if (!owned) return;
    append(recordFile, "log=" + log.getName() + "\n");
  }

  static void stopped() {
    // A null recordFile means game was never called in this process.
    if (!owned || recordFile == null) return;
    append(recordFile, "state=stopped\n");
  }

  /** Marks the record as already reported. */
  static void shown(Context context) {
    // Builds the path from the context rather than using recordFile, so it also works in a process
    // where game never ran.
    append(record(context), "shown=1\n");
  }

  /** Throws an uncaught exception on the handler's thread after ten seconds. */
  static void testCrash(Handler ui) {
    // The exception is thrown on the handler's looper thread and reaches the default uncaught
    // handler, which is OnCrash once game has run.
    ui.postDelayed(
        () -> {
          throw new IllegalStateException("DM_TEST_CRASH=java: a test crash on purpose");
        },
        10_000);
  }

  static boolean alive(Context context, int pid) {
    ActivityManager am = context.getSystemService(ActivityManager.class);
    List<ActivityManager.RunningAppProcessInfo> processes =
        am == null ? null : am.getRunningAppProcesses();
    if (processes != null) {
      for (ActivityManager.RunningAppProcessInfo info : processes) {
        // Both the pid and a process name ending in ":game" must match, so a process of another
        // name that now holds the pid does not count. A null process list gives false.
        if (info.pid == pid && info.processName != null && info.processName.endsWith(":game")) {
          return true;
        }
      }
    }
    return false;
  }

  /** The system's exit record for the named process and pid since the given time, or null. */
  static ApplicationExitInfo exitInfo(Context context, String name, int pid, long since) {
    ActivityManager am = context.getSystemService(ActivityManager.class);
    // A pid of zero or below, or a start time of zero or below (such as a missing start key),
    // gives no lookup.
    if (am == null || pid <= 0 || since <= 0) return null;
    try {
      List<ApplicationExitInfo> reasons =
          am.getHistoricalProcessExitReasons(context.getPackageName(), pid, 0);
      ApplicationExitInfo found = null;
      for (ApplicationExitInfo reason : reasons) {
        if (reason.getTimestamp() < since) break; // Newest first: the rest is not this run.
        // Matches keep overwriting found, so the result is the oldest matching entry that is not
        // older than since.
        if (name.equals(reason.getProcessName())) found = reason;
      }
      return found;
    } catch (RuntimeException history) {
      return null;
    }
  }

  static File logOf(Context context, Map<String, String> notice) {
    String name = notice.get("log");
    // A name containing "/" is rejected, so the record can only name a file directly inside the
    // log directory.
    if (name == null || name.contains("/")) return null;
    File file = new File(LogProvider.dir(context), name);
    return file.isFile() ? file : null;
  }

  /** Reads at most the last {@code bytes} bytes of the log. */
  static String tail(File log, int bytes) {
    if (log == null) return "";
    try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
      long length = file.length();
      // Example: a 100000-byte log with bytes 32768 starts at 67232 and reads 32768 bytes; a
      // shorter log is read whole.
      long start = Math.max(0, length - bytes);
      byte[] buffer = new byte[(int) (length - start)];
      file.seek(start);
      file.readFully(buffer);
      return new String(buffer, StandardCharsets.UTF_8);
    } catch (IOException failed) {
      return "";
    }
  }

  /**
   * A missing or non-numeric value gives -1, which the pid > 0 checks and the since <= 0 guard
   * reject.
   */
  private static long num(String value) {
    try {
      return Long.parseLong(value);
    } catch (RuntimeException failed) {
      return -1;
    }
  }

  /**
   * Carries the chosen cause together with the system exit fields; with no exit info, reason is
   * -1, status 0 and desc null.
   */
  static final class End {
    final String why;
    final int reason;
    final int status;
    final String desc;
    final boolean background;

    End(String why, int reason, int status, String desc, boolean background) {
      this.why = why;
      this.reason = reason;
      this.status = status;
      this.desc = desc;
      this.background = background;
    }
  }

  /**
   * How a pending run ended, or null while the game looks alive or no cause is known.
   * With `waited`, an exit without system exit info that the record does not explain is
   * left for a later check.
   */
  static End end(Context context, Map<String, String> notice, boolean waited) {
    if (!ExitNotice.pending(notice)) return null;
    int pid = (int) num(notice.get("pid"));
    // A record naming this very process, or a pid still alive as the game process, has not ended
    // yet.
    if (pid == android.os.Process.myPid() || (pid > 0 && alive(context, pid))) return null;
    ApplicationExitInfo exit =
        exitInfo(context, context.getPackageName() + ":game", pid, num(notice.get("start")) - 1000);
    if (exit == null && waited && !ExitNotice.selfExplained(notice)) return null;
    // A larger importance value means less important, so this is true when the process was no
    // longer visible when it exited.
    boolean background = exit != null && exit.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    int reason = exit == null ? -1 : exit.getReason();
    int status = exit == null ? 0 : exit.getStatus();
    String desc = exit == null ? null : exit.getDescription();
    String why =
        ExitNotice.cause(
            notice, reason, status, desc, background, tail(logOf(context, notice), 32 * 1024));
    if (why == null) return null;
    return new End(why, reason, status, desc, background);
  }

  static String cause(Context context, Map<String, String> notice, boolean waited) {
    End end = end(context, notice, waited);
    return end == null ? null : end.why;
  }

  private static String asset(Context context, String path) throws IOException {
    try (InputStream in = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
      // The whole asset is buffered in memory and decoded as UTF-8.
      return out.toString("UTF-8");
    }
  }

  static LogDigest.Verdict digest(
      Context context, File log, Map<String, String> notice, End end) {
    // end is dereferenced below and must be non-null.
    if (log == null) return null;
    try {
      // The lock keeps two digest threads from loading the tables at the same time; rules and
      // noise load together, errors separately.
      synchronized (ExitWatch.class) {
        if (rules == null) {
          rules = LogDigest.rules(asset(context, "digest/log_rules.tsv"));
          noise = LogDigest.noise(asset(context, "digest/log_noise.tsv"));
        }
        if (errors == null) errors = Errors.table(asset(context, "digest/errors.tsv"));
      }
      LogDigest digest = new LogDigest(rules, noise);
      digest.errors = errors;
      // Reads at most the last 2 MiB of the log into the digest.
      digest.readTail(log, 2L * 1024 * 1024);
      LogDigest.Verdict verdict =
          digest.verdict(notice, end.reason, end.status, end.desc, end.background);
      // The rendered digest is written next to the log so that it can be shared with it.
      Files.write(digestOf(log).toPath(), digest.render(verdict).getBytes(StandardCharsets.UTF_8));
      return verdict;
    } catch (IOException | RuntimeException failed) {
      return null;
    }
  }

  static File digestOf(File log) {
    // Example: "abc.log" gives "abc.digest.txt"; "abc" with no .log suffix also gives
    // "abc.digest.txt".
    return new File(log.getParentFile(), log.getName().replaceFirst("\\.log$", "") + ".digest.txt");
  }

  static void resume(MainActivity activity) {
    // Cancelling first keeps only one poll runnable in the queue.
    pause();
    waits = 0;
    poll = new Runnable() {
      @Override
      public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // The runnable reposts itself every 2000 ms only while check returns true; a false return
        // ends polling until the next resume.
        if (check(activity)) UI.postDelayed(this, 2000);
      }
    };
    UI.post(poll);
  }

  static void pause() {
    if (poll != null) UI.removeCallbacks(poll);
    poll = null;
  }

  /** Returns true while there is something still to wait for. */
  private static boolean check(MainActivity activity) {
    // While a dialog is showing or a digest is running, polling stops.
    if ((showing != null && showing.isShowing()) || digesting) return false;
    Map<String, String> notice = read(activity);
    if (!ExitNotice.pending(notice)) return false;
    int pid = (int) num(notice.get("pid"));
    // A running game keeps the poll alive without using up the waits.
    if (pid > 0 && alive(activity, pid)) return true;
    // Checks made while waits is 0, 1 and 2 pass waiting as true; from the fourth on, end reports
    // even without system exit info. At 2000 ms per poll, that is roughly six seconds.
    boolean waiting = waits++ < 3;
    End end = end(activity, notice, waiting);
    if (end != null) {
      show(activity, notice, end);
      return false;
    }
    if (waiting) return true;
    // No cause was found even after waiting, so the record is marked shown without a dialog.
    shown(activity);
    return false;
  }

  private static void show(MainActivity activity, Map<String, String> notice, End end) {
    File log = logOf(activity, notice);
    // Set before the thread starts, so a poll that runs before the dialog appears returns at once.
    digesting = true;
    new Thread(
            () -> {
              LogDigest.Verdict verdict = digest(activity, log, notice, end);
              UI.post(
                  () -> {
                    // Cleared even when the activity is gone, before the early return.
                    digesting = false;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // If the activity is gone, the return above leaves the record unmarked, so it
                    // stays pending for a later check.
                    shown(activity);
                    File digestFile = log == null ? null : digestOf(log);
                    // A fallback error id is treated as no match.
                    Errors.Error e =
                        verdict == null ? null : verdict.error;
                    if (e != null && Errors.fallback(e.id)) e = null;
                    // A known error with a doc path gets a link built from that path; otherwise
                    // the verdict's own link is used, if any.
                    String more =
                        e != null && !e.doc.isEmpty()
                            ? "https://code.example/maker/launcher/src/branch/android/" + e.doc
                            : verdict == null ? null : verdict.docUrl();
                    String body =
                        LogDigest.likely(verdict, end.why);
                    FixFinder.Fix fix = FixOffer.find(activity, verdict, notice);
                    String message =
                        e != null
                            ? ExitNotice.errorMessage(
                                notice.get("name"), e.player, e.todo, e.id)
                            : ExitNotice.message(notice.get("name"), end.why, body);
                    AlertDialog.Builder shown =
                        new PadFocus.Builder(activity)
                          .setTitle("The game stopped unexpectedly")
                          .setMessage(message)
                          .setPositiveButton("OK", null);
                    FixOffer.add(activity, shown, fix, notice);
                    if (log != null) {
                      // The digest file is passed only when it exists on disk.
                      shown.setNeutralButton(
                          "Share log",
                          (d, which) ->
                              BuildLogUi.shareLog(
                                  activity,
                                  notice.get("title"),
                                  notice.get("name"),
                                  log,
                                  () ->
                                      activity.shareLog(
                                          log,
                                          digestFile == null || !digestFile.isFile()
                                              ? null
                                              : digestFile)));
                    }
                    // Only a matched rule or a known error gets an explanation.
                    if (verdict != null && (verdict.rule != null || e != null)) {
                      // A known error's cause and technical text take the place of the rule's
                      // meaning and cause.
                      String meaning =
                          e != null ? e.cause : verdict.meaning;
                      String tech =
                          e != null ? e.tech : verdict.cause;
                      final String url = more;
                      shown.setNegativeButton(
                          "What it means",
                          (d, which) -> {
                            CharSequence said =
                                ExitNotice.meaningMessage(meaning, tech);
                            // Shrinks the technical part that follows the meaning.
                            if (tech != null && !tech.isEmpty()
                                && meaning != null && !meaning.isEmpty()) {
                              SpannableString sized = new SpannableString(said);
                              // The shrunk span starts two characters past the meaning: a
                              // 13-character meaning starts it at 15. The length check skips the
                              // span when nothing follows.
                              int from = meaning.length() + 2;
                              if (from < sized.length()) {
                                sized.setSpan(
                                    new RelativeSizeSpan(0.85f),
                                    from,
                                    sized.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                said = sized;
                              }
                            }
                            AlertDialog.Builder meant =
                                new PadFocus.Builder(activity)
                                    .setTitle("What it means")
                                    .setMessage(said)
                                    .setPositiveButton("OK", null);
                            FixOffer.add(activity, meant, fix, notice);
                            if (url != null) {
                              meant.setNegativeButton(
                                  "More details", (dialog, button) -> activity.openLink(url));
                            }
                            // The inner dialog replaces showing, so check stays quiet while it is
                            // open.
                            showing = meant.show();
                          });
                    }
                    showing = shown.show();
                  });
            },
            "exit-digest")
        .start();
  }

  /** The cause of a pending exit for a restored screen; marks the record as shown when found. */
  static String restoredCause(Activity activity) {
    Map<String, String> notice = read(activity);
    // waited is false here, so a cause can be reported even without system exit info.
    String why = cause(activity, notice, false);
    // Only a record with a found cause is marked, so a run still alive keeps its record for a later
    // report.
    if (why != null) shown(activity);
    return why;
  }

  private static final class OnCrash implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler prev;
    /**
     * Only the first uncaught exception writes the record; later ones go straight to the finally
     * block.
     */
    private final AtomicBoolean once = new AtomicBoolean();

    OnCrash(Thread.UncaughtExceptionHandler prev) {
      this.prev = prev;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      try {
        // A null recordFile means game never ran in this process.
        if (!once.compareAndSet(false, true) || recordFile == null) return;
        // A crash in a process that did not own the record writes a fresh header first, which
        // replaces the existing file.
        if (!owned) begin();
        StringWriter text = new StringWriter();
        ex.printStackTrace(new PrintWriter(text));
        File log = runLog;
        // No run log yet: start one so the crash is written somewhere.
        if (log == null) {
          // Locale.ROOT keeps the timestamp in the file name in plain ASCII digits.
          log =
              new File(
                  logDir,
                  runId
                      + "-"
                      + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                          .format(new Date())
                      + ".log");
          append(log, "[nxlaunch] build 0.1.11 (663e598b3c93): the game process crashed before its log started\n");
          append(recordFile, "log=" + log.getName() + "\n");
        }
        append(log, ExitNotice.crashBlock(thread.getName(), text.toString(), 60));
        // The crash state is appended after any log line, together with the exception summary and
        // the thread name.
        append(
            recordFile,
            "state=java\n"
                + "exception="
                + ExitNotice.exceptionLine(ex.getClass().getName(), ex.getMessage())
                + "\n"
                + "thread="
                + oneLine(thread.getName())
                + "\n");
      } catch (Throwable failed) {
        // Ignored: the process still has to go down below.
      } finally {
        // This runs on every path, including the early return above, so the process always either
        // passes the exception to the previous handler or kills itself.
        if (prev != null) prev.uncaughtException(thread, ex);
        else {
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(10);
        }
      }
    }
  }
}
