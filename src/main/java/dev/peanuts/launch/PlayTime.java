package dev.peanuts.launch;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import dev.peanuts.build.ShaderCapture;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Accrues play time against the {@link PlayLedger}: deltas between ticks are credited to the
 * current title, each clamped to {@link #MAX_STEP_MS}. Ledger writes run on a single background
 * thread, flushed every {@link #FLUSH_MS} of accrued time, on a title change and when ticking
 * stops.
 */
public final class PlayTime {

  /**
   * Counted in credited play time, not wall time. At most about this much accrued time is
   * unwritten between periodic flushes.
   */
  private static final long FLUSH_MS = 15_000;
  /**
   * A long gap between ticks, such as a stall or sleep, credits at most 5 s.
   */
  private static final long MAX_STEP_MS = 5_000;

  /** Background writer: disk never runs on the caller's thread. */
  private static final ExecutorService IO =
      Executors.newSingleThreadExecutor(r -> new Thread(r, "peanuts-playtime"));

  /** Gate-side state, main thread only. */
  private static long prevTick; // 0 = no foreground streak
  private static String pendingId; // last tick's key
  private static long pendingMs;
  private static long sinceFlush;
  /** This session's own time, filed as the run summary by a session-closing flush. */
  private static String sessionId;
  private static String sessionName;
  private static long sessionMs;

  /** Serializes the ledger's read-modify-write. */
  private static final Object LOCK = new Object();

  private PlayTime() {}

  /**
   * Tick from the activity. Time accrues only while {@code emulating}, with a known title and
   * no shader capture running; otherwise the streak ends and pending time is flushed. A title
   * change flushes what accrued under the previous title first.
   */
  public static void tick(Activity activity, String fallbackTitleId, boolean emulating) {
    String id = key(activity, fallbackTitleId);
    long now = SystemClock.elapsedRealtime();
    // Resetting prevTick ends the streak, so the first tick back credits 0 rather than the whole
    // gap.
    if (!emulating || id == null || ShaderCapture.active(activity)) {
      prevTick = 0;
      if (pendingMs > 0) flushAsync(activity);
      return;
    }
    // Flushed before pendingId is overwritten, so the time is credited to the previous title.
    if (pendingId != null && !pendingId.equals(id)) flushAsync(activity); // title changed
    pendingId = id;
    // Always 0 on the first tick of a streak.
    long dt = PlayLedger.step(prevTick, now, MAX_STEP_MS);
    pendingMs += dt;
    // This session's own time, restarted when the title changes.
    if (!id.equals(sessionId)) {
      sessionId = id;
      sessionMs = 0;
    }
    sessionMs += dt;
    // The name is read once and kept until a summary is filed.
    if (sessionName == null && activity.getIntent() != null) {
      sessionName = activity.getIntent().getStringExtra("name");
    }
    prevTick = now;
    sinceFlush += dt;
    if (sinceFlush >= FLUSH_MS) flushAsync(activity);
  }

  /** Write pending time and close the streak; files the session summary only when the activity
   * is finishing for good. */
  public static void flush(Activity activity) {
    // A rotation or other configuration change does not file a summary. Only a real finish does.
    flush(activity, activity.isFinishing()
        && !activity.isChangingConfigurations());
  }

  /** Write pending time and file this session's run summary. */
  public static void stopped(Activity activity) {
    flush(activity, true);
  }

  private static void flush(Activity activity, boolean session) {
    // Time between this flush and the next tick is never credited.
    prevTick = 0;
    final String id = pendingId;
    final long ms = pendingMs;
    pendingMs = 0;
    sinceFlush = 0;
    final Context app = activity.getApplicationContext();
    // File the run summary only when a tracked session has accrued time; the in-memory reset
    // means a later plain flush cannot refile it.
    final boolean summary = session && sessionId != null && sessionMs > 0;
    final String sid = sessionId;
    final long sms = sessionMs;
    // Wait a bounded moment for the write instead of merely queueing it.
    try {
      // Blocks the caller for up to 2 s. A timeout only stops the wait; the queued write still
      // runs later.
      IO.submit(() -> write(app, id, ms, sid, sms)).get(2, TimeUnit.SECONDS);
    } catch (Exception e) {
      Log.w("peanuts", "PlayTime: flush: " + e);
    }
    if (summary) {
      String line = sessionId + "\t" + sessionMs + "\t" + System.currentTimeMillis() + "\t"
          + (sessionName == null ? "" : sessionName.replace('\t', ' ').replace('\n', ' '));
      File out = sessionFile(app);
      File tmp = new File(out.getPath() + ".tmp");
      try {
        // Written to a temp file and atomically renamed, so a reader sees either the old summary
        // or the whole new one.
        Files.write(tmp.toPath(), line.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), out.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception e) {
        Log.w("peanuts", "PlayTime: session: " + e);
      }
      sessionId = null;
      sessionName = null;
      sessionMs = 0;
    }
  }

  /**
   * The filed session summary as a note, CONSUMED on read. Null when absent, malformed, stale,
   * or under a minute.
   */
  public static String sessionNote(Context ctx) {
    File f = sessionFile(ctx);
    String line = read(f);
    if (line == null) return null;
    // Deleted before parsing, so even a malformed, stale or short summary is shown at most once.
    f.delete();
    // A limit of 4 keeps everything after the third tab in the name field. A line with fewer
    // fields throws an index exception, which is caught below.
    String[] fv = line.split("\t", 4);
    try {
      long ms = Long.parseLong(fv[1]);
      long endedAt = Long.parseLong(fv[2]);
      // abs() also rejects a timestamp in the future. A 30 s run, or one filed 3 min ago, gives
      // null.
      if (ms < 60_000 || Math.abs(System.currentTimeMillis() - endedAt) > 120_000) {
        return null; // under the threshold, or not filed within the last two minutes
      }
      Map<String, PlayLedger.Entry> table = PlayLedger.parse(read(file(ctx)));
      PlayLedger.Entry e = table.get(fv[0].toUpperCase(Locale.ROOT));
      String name = fv.length > 3 && !fv[3].trim().isEmpty() ? fv[3].trim() : "Played";
      return name + ": " + PlayLedger.text(ms) + " this time"
          + (e != null && e.ms > ms ? ", " + PlayLedger.text(e.ms) + " in all" : "");
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** One summary line over the whole ledger, or null when nothing has run. */
  public static String totalLine(Context ctx) {
    Map<String, PlayLedger.Entry> all = all(ctx);
    long ms = PlayLedger.total(all);
    if (ms <= 0) return null;
    int games = 0;
    // Counts only titles with time, so rows stamped with only a last run are not counted.
    for (PlayLedger.Entry e : all.values()) if (e.ms > 0) games++;
    return PlayLedger.text(ms) + " across " + games + (games == 1 ? " game" : " games");
  }

  /** Snapshot the gate-side accruals and write them off the caller's thread. */
  private static void flushAsync(Context ctx) {
    final String id = pendingId;
    final String sid = sessionId;
    final long ms = pendingMs, sms = sessionMs;
    pendingMs = 0;
    sinceFlush = 0;
    // The counters are cleared even when nothing is queued, so time without a title id is dropped.
    if (id == null || ms <= 0) return;
    final Context app = ctx.getApplicationContext();
    IO.execute(() -> write(app, id, ms, sid, sms));
  }

  /** Read-modify-write under {@link #LOCK} via tmp+ATOMIC_MOVE. */
  private static void write(Context app, String id, long ms, String sessionId, long sessionMs) {
    if ((id == null || ms <= 0) && sessionId == null) return;
    synchronized (LOCK) {
      File out = file(app);
      File tmp = new File(out.getPath() + ".tmp");
      try {
        Map<String, PlayLedger.Entry> table = PlayLedger.parse(read(out));
        if (id != null && ms > 0) PlayLedger.add(table, id, ms, System.currentTimeMillis());
        // Does nothing when sessionId is null or sessionMs is 0.
        PlayLedger.lastRun(table, sessionId, sessionMs);
        Files.write(tmp.toPath(),
            PlayLedger.format(table).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), out.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (Exception e) {
        Log.w("peanuts", "PlayTime: write " + out + ": " + e);
      }
    }
  }

  /** One title's play record, or null when nothing has accrued. */
  public static PlayLedger.Entry of(Context ctx, String titleId) {
    if (titleId == null) return null;
    PlayLedger.Entry e = PlayLedger.parse(read(file(ctx))).get(titleId.toUpperCase(Locale.ROOT));
    return e != null && e.ms > 0 ? e : null;
  }

  /** The whole ledger, keyed by uppercase title id. */
  public static Map<String, PlayLedger.Entry> all(Context ctx) {
    return PlayLedger.parse(read(file(ctx)));
  }

  /** Total time plus the last play date, or null when nothing has accrued. */
  public static CharSequence line(Context ctx, String titleId) {
    PlayLedger.Entry e = of(ctx, titleId);
    if (e == null) return null;
    String last = e.last > 0
        ? "last " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(
            new Date(e.last))
        : null;
    return PUi.joined(PlayLedger.text(e.ms), last);
  }

  /** The ledger's title-id key: the {@code peanuts_list_id} extra when present, else the
   * fallback id; null when neither is usable. */
  private static String key(Activity activity, String fallbackTitleId) {
    String listId = activity.getIntent() == null
        ? null : activity.getIntent().getStringExtra("peanuts_list_id");
    String id = listId != null && !listId.isEmpty() ? listId : fallbackTitleId;
    // The literal string "null" is treated as no id, like an empty one.
    return id == null || id.isEmpty() || "null".equals(id) ? null : id.toUpperCase(Locale.ROOT);
  }

  private static String read(File file) {
    try {
      // Only a regular file under 1 MiB (1 << 20 bytes) is read; anything else returns null.
      if (file.isFile() && file.length() < (1 << 20)) {
        return new String(Files.readAllBytes(file.toPath()),
            StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      // Unreadable ledger reads as empty; the next write replaces it.
    }
    return null;
  }

  private static File file(Context ctx) {
    return new File(ctx.getFilesDir(), "peanuts-playtime.tsv");
  }

  private static File sessionFile(Context ctx) {
    return new File(ctx.getFilesDir(), "peanuts-playtime-session.txt");
  }
}
