package dev.peanuts.launch;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The play-time ledger: total milliseconds per title. Pure logic on a parsed table; the
 * plumbing that feeds it lives in {@link PlayTime}.
 *
 * <p>File format (written to {@code files/peanuts-playtime.tsv}):
 * <pre>
 * # peanuts play time v1
 * &lt;TITLE_ID&gt;\t&lt;accumulated_ms&gt;\t&lt;last_played_epoch_ms&gt;\t&lt;last_run_ms&gt;
 * </pre>
 * A three-field line (no last-run) reads as a last run of 0.
 */
public final class PlayLedger {

  static final String HEADER = "# peanuts play time v1";

  /** One title's record. */
  public static final class Entry {
    /** Total foreground time in milliseconds. */
    public final long ms;
    /** Wall-clock time of the last play, epoch ms (0 = never recorded). */
    public final long last;
    /** Foreground time of the last run alone (0 = unknown). */
    public final long lastRun;

    Entry(long ms, long last, long lastRun) {
      this.ms = ms;
      this.last = last;
      this.lastRun = lastRun;
    }
  }

  private PlayLedger() {}

  /** Parse the TSV into an ordered table (insertion order), dropping malformed lines. */
  public static Map<String, Entry> parse(String text) {
    Map<String, Entry> out = new LinkedHashMap<>();
    if (text == null) return out;
    for (String line : text.split("\n")) {
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] f = line.split("\t");
      // Lines with fewer than three fields or an empty id are skipped without error.
      if (f.length < 3 || f[0].isEmpty()) continue;
      try {
        long ms = Long.parseLong(f[1].trim());
        long last = Long.parseLong(f[2].trim());
        // Four-field lines carry the last run; three-field lines have none.
        long lastRun = f.length > 3 ? Long.parseLong(f[3].trim()) : 0;
        // Negative totals drop the line, and a negative last run is clamped to 0. Keys are
        // uppercased, so a repeated id in any case overwrites the earlier value but keeps the
        // first line's position.
        if (ms >= 0) out.put(f[0].toUpperCase(Locale.ROOT), new Entry(ms, last, Math.max(0, lastRun)));
      } catch (NumberFormatException ignored) {
        // A bad line never takes the rest of the ledger down with it.
      }
    }
    return out;
  }

  /** Serialize back to the TSV form, header first. */
  public static String format(Map<String, Entry> entries) {
    // Always writes four fields, so a three-field line read by parse comes back as four.
    StringBuilder out = new StringBuilder(HEADER).append('\n');
    for (Map.Entry<String, Entry> e : entries.entrySet()) {
      out.append(e.getKey()).append('\t').append(e.getValue().ms)
          .append('\t').append(e.getValue().last).append('\t').append(e.getValue().lastRun)
          .append('\n');
    }
    return out.toString();
  }

  /**
   * Add {@code deltaMs} of foreground time for {@code titleId}, stamping {@code nowMs} as the
   * last play. Non-positive deltas and blank ids are ignored.
   */
  public static void add(Map<String, Entry> entries, String titleId, long deltaMs, long nowMs) {
    if (titleId == null || titleId.isEmpty() || deltaMs <= 0) return;
    String key = titleId.toUpperCase(Locale.ROOT);
    Entry old = entries.get(key);
    // The last run survives a plain add.
    entries.put(key, new Entry((old == null ? 0 : old.ms) + deltaMs, nowMs, old == null ? 0 : old.lastRun));
  }

  /**
   * Stamp just {@code lastRunMs} for {@code titleId}. Updates an existing entry only; a title
   * with no entry is left out.
   */
  public static void lastRun(Map<String, Entry> entries, String titleId, long lastRunMs) {
    if (titleId == null || titleId.isEmpty() || lastRunMs <= 0) return;
    String key = titleId.toUpperCase(Locale.ROOT);
    Entry old = entries.get(key);
    // A title with only a run and no accrued time never gets a row.
    if (old != null) entries.put(key, new Entry(old.ms, old.last, lastRunMs));
  }

  /**
   * Compact duration for cramped list rows: "<1m" under a minute, "45m" under an hour,
   * "2h05m" after, "120h" from 100 hours on. Truncates to whole minutes.
   */
  public static String compact(long ms) {
    // Negative input also yields "<1m". For example, 125 min gives "2h05m", and 6000 min (100 h)
    // gives "100h".
    long mins = ms / 60_000;
    if (mins < 1) return "<1m";
    if (mins < 60) return mins + "m";
    long h = mins / 60;
    long m = mins % 60;
    return h >= 100 ? h + "h" : String.format(Locale.ROOT, "%dh%02dm", h, m);
  }

  /**
   * The foreground slice credited between two ticks (elapsedRealtime ms): 0 for the first
   * tick after a stop (no delta yet), else the real delta clamped to {@code cap}.
   */
  public static long step(long prevTickMs, long nowMs, long cap) {
    // prevTickMs of 0 marks no streak. A clock that has not advanced also credits nothing. With a
    // cap of 5000, ticks 12 s apart credit 5000.
    if (prevTickMs <= 0 || nowMs <= prevTickMs) return 0;
    return Math.min(nowMs - prevTickMs, cap);
  }

  /** Sum of every title's time. */
  public static long total(Map<String, Entry> entries) {
    long sum = 0;
    for (Entry e : entries.values()) sum += e.ms;
    return sum;
  }

  /** Human duration: "Less than a minute" / "45 min" / "2 h 5 min" / "120 h". */
  public static String text(long ms) {
    long mins = ms / 60_000;
    if (mins < 1) return "Less than a minute";
    if (mins < 60) return mins + " min";
    long h = mins / 60;
    long m = mins % 60;
    // 120 min gives "2 h", and 125 min gives "2 h 5 min". From 100 h on, minutes are dropped.
    return h >= 100 || m == 0 ? h + " h" : h + " h " + m + " min";
  }
}
