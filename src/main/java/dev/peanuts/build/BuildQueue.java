package dev.peanuts.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The games waiting to be built.
 * <p>
 * Each game is added separately, starts when its turn comes, one at a time, and
 * can be moved up or down the list. The queue is saved to a file so that it
 * survives the app being closed.
 * <p>
 * This class only holds the list.
 */
public final class BuildQueue {
  /** The name of the queue file. */
  static final String FILE = "build-queue.tsv";

  /** What every queue file starts with, so we know what we are reading. */
  private static final String MAGIC = "peanuts-build-queue";

  /** The version of the format, so a file in another format is not read. */
  private static final int FORMAT = 1;

  /** The states a game can be in, written in the file. */
  public static final String WAITING = "waiting";

  public static final String RUNNING = "running";

  public static final String STOPPED = "stopped";

  public static final String READY = "ready";

  /** Why Overnight did not start a game whose turn has come. */
  public static final String WAIT_GAME = "game";

  public static final String WAIT_HEAT = "heat";

  public static final String WAIT_PACK = "pack";

  /** Only while charging is on, and the phone has no charger on it. */
  public static final String WAIT_CHARGER = "charger";

  /** Overnight is on and it is not night yet. */
  public static final String WAIT_NIGHT = "night";

  /** A build with mods is running. */
  public static final String WAIT_MODS = "mods";

  /** The battery is too low to start anything. */
  public static final String WAIT_BATTERY = "battery";

  /**
   * NIGHT_FROM and NIGHT_TO are hours of the day, from 0 to 23. Night runs across midnight from
   * NIGHT_FROM up to, but not including, NIGHT_TO.
   */
  public static final int NIGHT_FROM = 23;

  public static final int NIGHT_TO = 7;

  /**
   * The most often one build is started after the app is closed without saying.
   * After this it is called stopped.
   */
  public static final int MAX_TRIES = 3;

  /**
   * One game's place in the queue.
   */
  public static final class Item {
    /**
     * A number that does not change when the game moves.
     */
    public final int id;

    /** The run of the queue the game was added in. */
    public final int batch;

    public final BuildRequest request;

    public final boolean buildAnyway;

    /**
     * WAITING, RUNNING, STOPPED or READY.
     */
    public String state = WAITING;

    /**
     * Why the game stopped, such as cancelled or other. Empty when it is ready.
     */
    public String code = "";

    /** The message the game stopped with. */
    public String message = "";

    /** The step the game has got to. */
    public String step = "";
    public long added;
    public long started;
    public long ended;

    /**
     * How often the build has been started.
     */
    public int tries;

    /**
     * Set when a build was cut off by the app ending.
     */
    public boolean cut;

    Item(int id, int batch, BuildRequest request, boolean buildAnyway) {
      this.id = id;
      this.batch = batch;
      this.request = request;
      this.buildAnyway = buildAnyway;
    }

    public String titleId() {
      // A null title reads as "", so comparing titles never throws.
      return request.titleId == null ? "" : request.titleId;
    }

    public String name() {
      return request.name == null || request.name.isEmpty() ? titleId() : request.name;
    }

    public boolean waiting() {
      return WAITING.equals(state);
    }

    public boolean running() {
      return RUNNING.equals(state);
    }

    public boolean stopped() {
      return STOPPED.equals(state);
    }

    public boolean ready() {
      return READY.equals(state);
    }
  }

  private final File file;

  /** The games, in the order they are started. */
  private final List<Item> items = new ArrayList<>();

  private int nextId = 1;

  /**
   * The current run of the queue. Games added after the last one has finished
   * start a new run.
   */
  private int batch = 1;

  /**
   * Whether the file was broken when it was opened.
   */
  private boolean damaged;

  /**
   * The games will not be started when they are due, because the user has paused them.
   */
  private boolean held;

  /** When the queue was put on hold. */
  private long heldAt;

  /**
   * Why the file could not be saved last time, or null. When this is set the
   * changes are kept only in memory.
   */
  public volatile String saveFailed;

  /** How often the queue has been written during this session. */
  int saves;

  public BuildQueue(File file) {
    this.file = file;
    load();
  }

  public synchronized List<Item> items() {
    // Only the list is copied. Its items are the same objects the queue goes on changing.
    return new ArrayList<>(items);
  }

  public Item running() {
    synchronized (this) {
      for (Item item : items) if (item.running()) return item;
    }
    return null;
  }

  /** The game that is due: the first game that is waiting. */
  public Item next() {
    synchronized (this) {
      for (Item item : items) if (item.waiting()) return item;
    }
    return null;
  }

  public synchronized List<Item> waiting() {
    List<Item> result = new ArrayList<>();
    for (Item item : items) if (item.waiting()) result.add(item);
    return result;
  }

  public synchronized List<Item> stopped() {
    List<Item> result = new ArrayList<>();
    for (Item item : items) if (item.stopped()) result.add(item);
    return result;
  }

  public Item get(int id) {
    synchronized (this) {
      for (Item item : items) if (item.id == id) return item;
    }
    return null;
  }

  /** The last game for a title that is not ready. */
  public synchronized Item of(String titleId) {
    Item result = null;
    for (Item item : items) {
      // The scan keeps going, so the last matching game in list order wins.
      if (!item.ready() && item.titleId().equalsIgnoreCase(titleId)) result = item;
    }
    return result;
  }

  /**
   * Whether anything is still being built or is still to be started.
   */
  public synchronized boolean active() {
    // running() and next() take the same lock again, which Java allows.
    return running() != null || next() != null;
  }

  /** Whether the games are on hold, so they will not be started when they are due. */
  public synchronized boolean held() {
    return held;
  }

  /** When the queue was put on hold, or 0 if it is not. */
  public synchronized long heldAt() {
    return held ? heldAt : 0;
  }

  /** Puts the games on hold. */
  public synchronized void hold() {
    // A queue that is already held keeps its first hold time and skips the save.
    if (held) return;
    held = true;
    heldAt = System.currentTimeMillis();
    save();
  }

  public synchronized void release() {
    if (!held) return;
    held = false;
    save();
  }

  /** Whether the queue file could not be fully read. */
  public synchronized boolean damaged() {
    return damaged;
  }

  /** The place of a game in the games that will be built, counting from 1. */
  public synchronized int place(Item item) {
    // This counts every game of the current run in list order, finished ones included. Example:
    // for the run [A ready, B running, C waiting], C is 3 of 3. It returns 0 for null or for a
    // game of an earlier run.
    if (item == null || item.batch != batch) return 0;
    int position = 0;
    for (Item other : items) {
      if (other.batch != batch) continue;
      position++;
      // Matching the id lets an item that put has since replaced still find its place.
      if (other == item || other.id == item.id) return position;
    }
    return 0;
  }

  /** How many games there will be in this run of the queue. */
  public synchronized int total() {
    int result = 0;
    for (Item item : items) {
      if (item.batch == batch) result++;
    }
    return result;
  }

  /**
   * The place of a game, when the place is worth showing. Empty when the game is
   * not in this run of the queue or it is the only game.
   */
  public synchronized String placeText(Item item) {
    // A single game gives "", so "1 of 1" is never shown.
    int place = place(item);
    int total = total();
    return place == 0 || total <= 1 ? "" : place + " of " + total;
  }

  /**
   * What happened in this run of the queue, as sentences.
   * Empty when there is nothing in the queue.
   */
  public synchronized String summary() {
    // A game that is built again takes the place of its failed game, so what
    // counts is what happened to the newest game on each title.
    List<Item> stopped = new ArrayList<>();
    // games also counts running and waiting games. Example: with 3 games, 1 ready and 1 stopped,
    // the text reads "1 of 3 games are ready to play. X stopped: ...".
    int ready = 0, games = 0;
    for (Item item : items) {
      if (item.batch != batch) continue;
      games++;
      if (item.ready()) ready++;
      else if (item.stopped()) stopped.add(item);
    }
    if (games == 0) return "";
    StringBuilder text = new StringBuilder();
    if (ready == games) {
      text.append(games == 1
          ? "The game is ready to play." : games == 2
          ? "Both games are ready to play." : "All " + games + " games are ready to play.");
    } else {
      text.append(ready == 0
          ? (games == 1 ? "The game is not ready." : "None of the " + games + " games is ready.")
          : ready + " of " + games + " games are ready to play.");
    }
    for (Item item : stopped) {
      String first = firstLine(item.message);
      // A cancelled game is given no reason. Others show only the first line of their message,
      // ended with a dot.
      text.append(' ').append(item.name()).append(CANCELLED.equals(item.code)
          ? " was stopped." : " stopped" + (first.isEmpty() ? "." : ": " + withStop(first)));
    }
    return text.toString();
  }

  /** How many games in this run of the queue are ready. */
  public synchronized int readyCount() {
    int result = 0;
    for (Item item : items) {
      if (item.batch == batch && item.ready()) result++;
    }
    return result;
  }

  /**
   * Adds a game to the end of the queue. A game that is already in the queue is
   * replaced, but never while it is being built.
   */
  public synchronized Item add(BuildRequest request, boolean buildAnyway, long now) {
    Item result = put(request, buildAnyway, now);
    if (result != null) save();
    return result;
  }

  /**
   * Adds several games, saving the queue once.
   */
  public synchronized List<Item> addAll(List<BuildRequest> requests, List<Boolean> buildAnyway, long now) {
    // requests and buildAnyway are read by the same index. The result holds null wherever put
    // refused a title that is being built.
    List<Item> result = new ArrayList<>(requests.size());
    boolean changed = false;
    for (int i = 0; i < requests.size(); i++) {
      Item item = put(requests.get(i), buildAnyway.get(i), now);
      result.add(item);
      changed |= item != null;
    }
    if (changed) save();
    return result;
  }

  /**
   * Adds or replaces one game without saving, so addAll can save once. It returns null and changes
   * nothing when a game with the same title, compared without case, is being built.
   */
  private Item put(BuildRequest request, boolean buildAnyway, long now) {
    String titleId = request.titleId == null ? "" : request.titleId;
    for (Item item : items) {
      if (item.running() && item.titleId().equalsIgnoreCase(titleId)) return null;
    }
    // Adding any game lifts a hold, even when it only replaces a waiting game. An empty queue then
    // starts a new run before anything is added.
    held = false;
    // A game that is added after the last game has been built starts a new run,
    // and the games that are already built leave the list.
    if (running() == null && next() == null) newBatch();
    // A game that is already waiting is given the new choices, but keeps its
    // place.
    for (int i = 0; i < items.size(); i++) {
      Item item = items.get(i);
      if (item.waiting() && item.titleId().equalsIgnoreCase(titleId)) {
        // The new item keeps the old id, batch and added time, but it starts with no tries, code,
        // message or step.
        Item result = new Item(item.id, item.batch, request, buildAnyway);
        result.added = item.added;
        items.set(i, result);
        return result;
      }
    }
    // A game that has been built, or that has failed, makes way for the newer game.
    items.removeIf(item -> !item.running() && !item.waiting()
        && item.titleId().equalsIgnoreCase(titleId));
    // nextId only ever grows, so an id is not handed out twice within one file.
    Item item = new Item(nextId++, batch, request, buildAnyway);
    item.added = now;
    items.add(item);
    return item;
  }

  /**
   * Marks a game as being built.
   */
  public synchronized void start(int id, long now) {
    Item item = get(id);
    if (item == null) return;
    item.state = RUNNING;
    item.started = now;
    // The try is counted and saved before the build runs, so a crash during the build is still
    // counted on the next load.
    item.tries++;
    save();
  }

  /** Marks how far a game has got. Written to the file. */
  public synchronized void step(int id, String step) {
    Item item = get(id);
    if (item == null || step == null || step.equals(item.step)) return;
    item.step = step;
    save();
  }

  /**
   * Marks a game as ready or stopped, with a readable message. When it is ready,
   * the stopped games for the same title are removed.
   */
  public synchronized void finish(int id, boolean ready, String code, String message, long now) {
    Item item = get(id);
    if (item == null) return;
    item.state = ready ? READY : STOPPED;
    // A stopped game with no code gets OTHER. A ready game always has an empty code.
    item.code = ready ? "" : code == null ? OTHER : code;
    item.message = message == null ? "" : message;
    item.ended = now;
    // A game that is ready has made every other build of it out of date.
    if (ready) items.removeIf(other -> other != item
        && other.stopped() && other.titleId().equalsIgnoreCase(item.titleId()));
    save();
  }

  /** Puts a running game back in the queue, as if it had not been started. */
  public synchronized void requeue(int id) {
    Item item = get(id);
    if (item == null || !item.running()) return;
    item.state = WAITING;
    // This takes back the try that start counted, so a requeue does not count toward MAX_TRIES.
    item.tries = Math.max(0, item.tries - 1);
    items.remove(item);
    // The item was removed first, so firstOpen finds the first waiting game and the item goes
    // ahead of it.
    items.add(firstOpen(), item);
    save();
  }

  /** Removes a game that is not being built. */
  public boolean remove(int id) {
    synchronized (this) {
      Item item = get(id);
      if (item == null || item.running()) return false;
      items.remove(item);
      save();
    }
    return true;
  }

  public synchronized int removeAll(List<Integer> ids) {
    int removed = 0;
    for (Integer id : ids) {
      Item item = get(id);
      // Unknown and running ids are skipped without a report. The count says how many games were
      // removed.
      if (item == null || item.running()) continue;
      items.remove(item);
      removed++;
    }
    if (removed > 0) save();
    return removed;
  }

  /**
   * Moves a game up or down the list. This only moves a game that is waiting. It
   * swaps places with the nearest waiting game in that direction.
   */
  public boolean move(int id, int directions) {
    synchronized (this) {
      Item item = get(id);
      if (item == null || !item.waiting() || directions == 0) return false;
      int index = items.indexOf(item);
      // Only the sign of directions counts, so 3 moves one step, just like 1. Example: moving C up
      // in [A waiting, B running, C waiting] skips B and swaps with A, giving [C, B, A]. B keeps
      // its index.
      int target = index + Integer.signum(directions);
      while (target >= 0 && target < items.size() && !items.get(target).waiting()) {
        target += Integer.signum(directions);
      }
      // When no waiting game lies in that direction, nothing changes and nothing is saved.
      if (target < 0 || target >= items.size()) return false;
      items.set(index, items.get(target));
      items.set(target, item);
      save();
      return true;
    }
  }

  /**
   * Moves a waiting game in front of the game that is due next.
   */
  public boolean first(int id) {
    synchronized (this) {
      Item item = get(id);
      if (item == null || !item.waiting() || next() == item) return false;
      items.remove(item);
      // After the remove, next() is still another waiting game, because the item was waiting but
      // not first. Inserting at its index puts the item just ahead of it.
      items.add(items.indexOf(next()), item);
      save();
    }
    return true;
  }

  /**
   * Removes the games that have not been started yet. The game that is being
   * built and the finished games stay.
   */
  public synchronized int removeWaiting() {
    int before = items.size();
    items.removeIf(Item::waiting);
    int removed = before - items.size();
    if (removed > 0) save();
    return removed;
  }

  /** Starts a new run when the current one has games, and drops the ready games. */
  private void newBatch() {
    // Only a run that has games moves on, so an empty run keeps its number. Stopped games of the
    // old run stay in the list but drop out of place, total and summary.
    for (Item item : items) if (item.batch == batch) {
      batch++;
      break;
    }
    items.removeIf(Item::ready);
  }

  /**
   * The index of the first game that is waiting or building, so a game put there
   * stands ahead of them and behind every game that is ready or failed.
   */
  private int firstOpen() {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).waiting() || items.get(i).running()) return i;
    }
    return items.size();
  }

  /**
   * Handles the games found running after the app was started. They go back to
   * waiting, or are stopped once they have been tried MAX_TRIES times.
   */
  private void recover() {
    // Only load calls this, so a game found running was cut off by the app ending. start has
    // already counted the try, so with MAX_TRIES 3 the third cut-off build is stopped instead of
    // tried a fourth time.
    List<Item> killed = new ArrayList<>();
    for (Item item : items) if (item.running()) killed.add(item);
    if (killed.isEmpty()) return;
    for (Item item : killed) {
      items.remove(item);
      if (item.tries >= MAX_TRIES) {
        // Called stopped, not to be built again.
        item.state = STOPPED;
        item.code = OTHER;
        item.message = "The app ended " + item.tries + " times while building "
            + item.name() + ", so the queue went on without it. Its build log "
            + "says how far it got. Tap Retry to build it again.";
        items.add(firstOpen(), item);
        continue;
      }
      // cut is not written to the file, so it lasts only for this session.
      item.state = WAITING;
      item.cut = true;
      // Put back in front of the other open games.
      items.add(firstOpen(), item);
    }
    save();
  }

  /** Loads the games from the file. A file that cannot be read marks the queue as damaged. */
  private void load() {
    items.clear();
    if (file == null || !file.isFile()) return;
    List<String> lines;
    try {
      lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException ignored) {
      // The queue stays empty, and the next save replaces the file.
      damaged = true;
      return;
    }
    if (lines.isEmpty()) {
      damaged = true;
      return;
    }
    // The header is magic, format, nextId, batch, and a fifth field that is empty, "held" or
    // "held:" followed by the hold time in milliseconds. The -1 limit keeps trailing empty fields.
    String[] head = lines.get(0).split("\t", -1);
    if (head.length < 4 || !MAGIC.equals(head[0]) || !String.valueOf(FORMAT).equals(head[1])) {
      damaged = true;
      return;
    }
    // A plain "held" with no time gives a heldAt of 0.
    held = head.length > 4 && head[4].startsWith("held");
    if (held && head[4].startsWith("held:")) try {
      heldAt = Long.parseLong(head[4].substring(5));
    } catch (NumberFormatException ignored) {
      heldAt = 0;
    }
    try {
      nextId = Math.max(1, Integer.parseInt(head[2]));
      batch = Math.max(1, Integer.parseInt(head[3]));
    } catch (NumberFormatException ignored) {
      damaged = true;
      return;
    }
    // A bad or repeated line is skipped and marks the file damaged, but the other lines still
    // load.
    for (int i = 1; i < lines.size(); i++) {
      if (lines.get(i).isEmpty()) continue;
      Item item = parse(lines.get(i));
      // When two lines share an id, the first one wins.
      if (item == null || get(item.id) != null) {
        damaged = true;
        continue;
      }
      items.add(item);
      // New games never reuse an id read from the file, even when the nextId in the header is
      // lower.
      nextId = Math.max(nextId, item.id + 1);
    }
    // recover saves, so a load that found a running game rewrites the file straight away.
    recover();
  }

  /** Reads one game. Null when the line cannot be read. */
  private static Item parse(String line) {
    // Fields: 0 id, 1 batch, 2 state, 3 added, 4 started, 5 ended, 6 tries, 7 buildAnyway, 8 mods,
    // 9 to 16 the request, 17 code, 18 message, 19 step, then one field for each DLC. A line with
    // fewer than 20 fields is rejected.
    String[] field = line.split("\t", -1);
    if (field.length < 20) return null;
    try {
      BuildRequest request = new BuildRequest();
      request.titleId = text(field[9]);
      request.name = text(field[10]);
      request.base = file(field[11]);
      request.update = file(field[12]);
      request.gameDir = file(field[13]);
      request.buildDestination = textOrNull(field[14]);
      request.companionPackage = textOrNull(field[15]);
      request.replaceNup = file(field[16]);
      // Whether old files are deleted first, and after a space the chosen files.
      String[] mods = field[8].split(" ", 2);
      request.deleteOldFirst = "1".equals(mods[0]);
      if (mods.length > 1) request.take = FileChoice.parse(mods[1]);
      for (int i = 20; i < field.length; i++) {
        if (!field[i].isEmpty()) request.dlcs.add(new File(text(field[i])));
      }
      // A game with no title is rejected, because the queue matches games by title.
      if (request.titleId.isEmpty()) return null;
      Item item = new Item(Integer.parseInt(field[0]), Integer.parseInt(field[1]), request, "1".equals(field[7]));
      String state = field[2];
      // An unknown state rejects the line, so no game is left that no list would pick up.
      if (!(state.equals(WAITING) || state.equals(RUNNING) || state.equals(READY) || state.equals(STOPPED))) return null;
      item.state = state;
      item.added = Long.parseLong(field[3]);
      item.started = Long.parseLong(field[4]);
      item.ended = Long.parseLong(field[5]);
      item.tries = Integer.parseInt(field[6]);
      item.code = text(field[17]);
      item.message = text(field[18]);
      item.step = text(field[19]);
      return item;
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /** One game as a line of the file. */
  private static String line(Item item) {
    BuildRequest request = item.request;
    // This must write the fields in exactly the order parse reads them.
    StringBuilder line = new StringBuilder().append(item.id).append('\t').append(item.batch).append('\t')
        .append(item.state).append('\t').append(item.added).append('\t').append(item.started).append('\t')
        .append(item.ended).append('\t').append(item.tries).append('\t').append(item.buildAnyway ? 1 : 0)
        // The first part is whether the old files are deleted before building,
        // and the second is the files that are decrypted, separated by a space.
        // Left out when all of them are chosen.
        .append('\t').append(request.deleteOldFirst ? 1 : 0)
        .append(request.take.all() ? "" : " " + request.take);
    for (String text : new String[]{request.titleId, request.name, path(request.base), path(request.update),
        path(request.gameDir), request.buildDestination, request.companionPackage,
        path(request.replaceNup), item.code, item.message, item.step}) {
      line.append('\t').append(esc(text));
    }
    // The DLC files come after the other fields, so the lines keep the same
    // number of parts and the file does not have to say how many there are.
    for (File dlc : request.dlcs) if (dlc != null) line.append('\t').append(esc(dlc.getPath()));
    return line.toString();
  }

  /**
   * Writes the queue to a .part file and moves it over the old file, so a crash
   * while writing leaves the old file whole.
   */
  private void save() {
    if (file == null) return;
    // This counts every attempt, including the ones that fail.
    saves++;
    StringBuilder text = new StringBuilder().append(MAGIC).append('\t').append(FORMAT)
        .append('\t').append(nextId).append('\t').append(batch).append('\t')
        .append(held ? "held:" + heldAt : "").append('\n');
    for (Item item : items) text.append(line(item)).append('\n');
    // The .part file sits in the same folder as the queue file, so the move stays on one file
    // system.
    File part = new File(file.getPath() + ".part");
    try {
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("cannot create " + parent);
      }
      try (FileOutputStream stream = new FileOutputStream(part)) {
        stream.write(text.toString().getBytes(StandardCharsets.UTF_8));
      }
      try {
        Files.move(part.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException | UnsupportedOperationException ignored) {
        // Not every file system can move atomically.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      // A successful save clears the earlier failure.
      saveFailed = null;
    } catch (IOException | RuntimeException failure) {
      // A queue action must still change the queue in memory and report
      // persistence separately.
      saveFailed = String.valueOf(failure);
    }
  }

  private static String path(File file) {
    return file == null ? null : file.getPath();
  }

  private static File file(String value) {
    String text = textOrNull(value);
    return text == null ? null : new File(text);
  }

  private static String text(String value) {
    String text = textOrNull(value);
    return text == null ? "" : text;
  }

  private static final String OTHER = "other";

  private static final String CANCELLED = "cancelled";

  /** Escapes backslashes, tabs and line breaks. A null text is written as \0. */
  private static String esc(String value) {
    // "\0" can only mean null. A real backslash is doubled, so the text backslash-zero is written
    // as backslash, backslash, zero and reads back unchanged.
    if (value == null) return "\\0";
    StringBuilder text = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\') text.append("\\\\");
      else if (c == '\t') text.append("\\t");
      else if (c == '\n') text.append("\\n");
      else if (c == '\r') text.append("\\r");
      else text.append(c);
    }
    return text.toString();
  }

  private static String textOrNull(String value) {
    // This matches the whole field only. Elsewhere a backslash keeps the next character as it is,
    // except for t, n and r.
    if (value.equals("\\0")) return null;
    StringBuilder text = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c != '\\') {
        text.append(c);
        continue;
      }
      // A field that ends in a lone backslash throws, and parse turns that into an unreadable
      // line.
      if (++i >= value.length()) {
        throw new IllegalArgumentException("an escape cut off");
      }
      char next = value.charAt(i);
      text.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
    }
    return text.toString();
  }

  /**
   * Why Overnight is not starting the next game yet, as one sentence to show.
   * Empty when there is nothing in the way, so nothing is shown.
   */
  public static String waitText(String reason) {
    if (WAIT_HEAT.equals(reason)) {
      return "The phone is hot. The next build starts when it has cooled down.";
    }
    if (WAIT_BATTERY.equals(reason)) {
      return "The battery is low. The next build starts when the phone charges.";
    }
    if (WAIT_GAME.equals(reason)) {
      return "A game is running. The next build starts when you close it.";
    }
    if (WAIT_MODS.equals(reason)) {
      return "A build with mods is running. The next build starts when it has finished.";
    }
    if (WAIT_PACK.equals(reason)) {
      return "Import pack is working on the next game. Its build starts when the "
          + "import has finished.";
    }
    if (WAIT_CHARGER.equals(reason)) {
      return "Only while charging is on. The next build starts when the phone charges.";
    }
    if (WAIT_NIGHT.equals(reason)) {
      return "Overnight is on. The next build starts at " + NIGHT_FROM + ":00.";
    }
    return "";
  }

  /** The hours, written the way they are shown to the user. */
  public static String nightHours() {
    return NIGHT_FROM + ":00 to " + NIGHT_TO + ":00";
  }

  /**
   * How long it is until the night hours start. 0 during the night.
   */
  public static long untilNight(java.util.Calendar now) {
    if (night(now.get(java.util.Calendar.HOUR_OF_DAY))) return 0;
    // It is not night, so NIGHT_FROM is still ahead on the same day.
    java.util.Calendar start = (java.util.Calendar) now.clone();
    start.set(java.util.Calendar.HOUR_OF_DAY, NIGHT_FROM);
    start.set(java.util.Calendar.MINUTE, 0);
    start.set(java.util.Calendar.SECOND, 0);
    start.set(java.util.Calendar.MILLISECOND, 0);
    return Math.max(0, start.getTimeInMillis() - now.getTimeInMillis());
  }

  /**
   * How long, in milliseconds, until Overnight starts again. -1 when there is no
   * promise, only that a charger has to be plugged in first. 0 when there is
   * nothing to count down to.
   */
  public static long startsIn(String reason, java.util.Calendar now) {
    if (WAIT_CHARGER.equals(reason) || WAIT_BATTERY.equals(reason)) return -1;
    if (WAIT_NIGHT.equals(reason)) return untilNight(now);
    return 0;
  }

  /** The first line, cleaned up, so an end can be put after it. */
  private static String firstLine(String message) {
    if (message == null) return "";
    // A "\r\n" line end leaves a "\r" that trim removes. An empty message gives "", and the game
    // then reads "stopped.".
    return message.split("\n", -1)[0].trim();
  }

  /** A sentence ends with something, so no second dot comes after a question mark. */
  private static String withStop(String sentence) {
    // Example: "Disk full" becomes "Disk full.".
    return sentence.endsWith(".") || sentence.endsWith("?") ? sentence : sentence + ".";
  }

  @Override
  public synchronized String toString() {
    List<String> parts = new ArrayList<>();
    for (Item item : items) parts.add(item.id + ":" + item.titleId() + ":" + item.state);
    // Locale.ROOT keeps the batch number in ASCII digits whatever the device locale is.
    return String.join(" ", parts) + String.format(Locale.ROOT, " (batch %d)", batch);
  }

  /** Whether a time of the day is night. */
  public static boolean night(int hour) {
    // Night wraps past midnight. With 23 and 7, hours 23 and 0 to 6 are night, and 7 to 22 are
    // not.
    return hour >= NIGHT_FROM || hour < NIGHT_TO;
  }
}
