/*
 * Draws the Builds page into a host container and keeps it current while it shows. open(),
 * fromIntent() and openTab() only set the static flags (open, tab, focusOn, expanded) and call
 * GamePagePort.showHome; lay() then builds the page, and only while open is true. render() clears
 * and rebuilds every row from BuildPipeline, the queue and the history, collecting focusable views
 * in keyed, rowOf and yOf. watch() registers an observer that re-renders when sig() changes and
 * otherwise calls live() to write percent, time left and step values onto the running card. KEYS,
 * attached to every keyed view, switches tabs on L/R and runs Y actions, while explain() feeds
 * focus and touch to BottomScreen.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.GamePagePort;
import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.build.BuildHistory;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.build.BuildRequest;
import dev.peanuts.build.BuildTime;
import dev.peanuts.build.ModBuildPipeline;
import dev.peanuts.ctl.Ctl;
import dev.peanuts.folders.FolderKinds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Builds page: what builds now (one live card with its steps), what waits after it, and the
 * builds that ended (History, grouped by day, with what helps for every cause). Rows explain
 * themselves on the bottom screen when they get focus or a touch (see
 * {@link BottomScreen#explain}).
 *
 * <p>Live wiring: the observer registered with {@link BuildPipeline#observe} re-renders the page
 * when the set of visible rows changes and otherwise updates the running card in place.
 */
public final class BuildsPage {

  // The tab ids that {@link #tabShown()} reports and {@link #openTab} accepts.
  static final String NOW = "now";
  static final String HISTORY = "history";

  /**
   * The activity and container from the last lay(). render(), sig(), live() and explainPage() read
   * them instead of taking parameters, and onBack() only acts for this same activity.
   */
  private static Activity owner;
  private static LinearLayout box;
  /**
   * Whether the page should draw. open(), fromIntent() and openTab() set it, close() clears it,
   * and lay() returns false while it is false.
   */
  private static boolean open;
  // The open tab: NOW shows the live build and the queue, HISTORY the ended ones.
  private static String tab = NOW;
  // The row to focus after the next render: a queue title, a history key, or NOW.
  private static String focusOn;
  // The one expanded history record ("id:ended"), cause text plus actions.
  private static String expanded;
  /**
   * Set when a history row is expanded by a click, and cleared by the first historyRow() that sees
   * it. The detail pane is scrolled into view once, and later re-renders of the same expanded row
   * do not scroll again.
   */
  private static boolean reveal;
  // Live wiring: the observer, the signature of what is on screen and the views that the
  // in-place refresh writes on the running card.
  private static Runnable observer;
  /**
   * The sig() value behind the current rows. The observer re-renders only when a fresh sig()
   * differs from it.
   */
  private static String shownSig;
  /**
   * These references are null whenever no running card is built. live() returns early on a null
   * nowBar, so they also act as the guard for in-place updates.
   */
  private static ProgressBar nowBar;
  private static TextView nowPct;
  private static TextView nowLeft;
  private static TextView nowWait;
  private static View nowGoOn;
  /**
   * One slot per step index 0 to 5, filled by stepRow() only for the steps this build runs. Slots
   * of skipped steps stay null and live() passes over them. render() empties all slots before each
   * rebuild.
   */
  private static final TextView[] stepRight = new TextView[6];
  /**
   * Every focusable control of the current render, in the order it was added. render() attaches
   * KEYS to each one and uses the first as the last-resort focus target, so the running card is
   * inserted at index 0.
   */
  private static final List<View> keyed = new ArrayList<>();
  /**
   * Row-to-explanation map, filled by explain() and cleared with the other row maps on every
   * render.
   */
  private static final Map<View, Runnable> explains = new HashMap<>();
  // The focusables by their history / queue key, and their Y actions (remove, stop).
  private static final Map<String, View> rowOf = new HashMap<>();
  /**
   * Keyed by view identity. Only views put here react to Y, through the KEYS listener.
   */
  private static final Map<View, Runnable> yOf = new HashMap<>();

  /**
   * Static-only holder; all page state lives in the static fields.
   */
  private BuildsPage() {}

  /**
   * Opens the page on Now. {@code focus} is a title ID whose row gets focus; a title that
   * neither waits nor builds but has a history record opens History instead.
   */
  public static void open(Activity a, String focus) {
    // Resets to Now first. History is chosen only when the title is not queued, does not build and
    // has a record. For example, a queued title stays on Now, while a title whose only trace is an
    // ended build opens History.
    open = true;
    focusOn = focus;
    tab = NOW;
    if (focus != null
        && BuildPipeline.queued(focus) == null
        && !runs(focus)
        && BuildPipeline.history(a).last(focus) != null) tab = HISTORY;
    // Dropped so no detail pane of an earlier visit shows expanded.
    expanded = null;
    GamePagePort.showHome(a);
  }

  /**
   * Opens the tab named by the intent's builds extra. The extra is removed, so a later call
   * does not reopen the page by itself.
   */
  public static void fromIntent(Activity a, Intent intent) {
    // A null intent or a missing extra returns here without touching any page state.
    String tab = intent == null ? null : intent.getStringExtra("dev.peanuts.builds");
    if (tab == null) return;
    // The extra is removed before anything else, so handling the same intent again returns at the
    // null check.
    intent.removeExtra("dev.peanuts.builds");
    BuildsPage.open = true;
    // Any value other than the History id falls back to Now.
    BuildsPage.tab = HISTORY.equals(tab) ? HISTORY : NOW;
    focusOn = null;
    expanded = null;
    // Posted, so the page shows after the current call returns.
    a.getWindow().getDecorView().post(() -> GamePagePort.showHome(a));
  }

  /** Back with the page open: the page closes. False goes on with the port's Back handling. */
  public static boolean onBack(Activity a) {
    // Returns false when the page is closed, when a different activity asks, or when the container
    // has left the window. In those cases Back falls through to the port.
    if (!open || a != owner || box == null || !box.isAttachedToWindow()) return false;
    close(a);
    return true;
  }

  private static void close(Activity a) {
    open = false;
    // Unregisters the observer so no further callbacks reach a closed page.
    if (observer != null) BuildPipeline.unobserve(observer);
    observer = null;
    GamePagePort.showHome(a);
  }

  /**
   * Builds the page into the container. Returns false when the page is closed, so the host can
   * lay out its own content.
   */
  public static boolean lay(Activity a, LinearLayout container) {
    // owner and box are stored before render() and watch(), because both read them. render() runs
    // before watch(), so shownSig matches the rows just built and the first unchanged callback
    // goes to live() instead of re-rendering.
    if (!open) return false;
    owner = a;
    box = container;
    BottomScreen.page(a);
    render();
    watch();
    Ctl.screen();
    return true;
  }

  /** True when the page draws at the moment. */
  static boolean showing() {
    // Needs the flag and an attached container. A detached container from an earlier screen counts
    // as not showing.
    return open && box != null && box.isAttachedToWindow();
  }

  /** The open tab ID, null when the page does not draw. */
  static String tabShown() {
    // Returns the tab only while showing() is true, so callers see null for a closed or detached
    // page.
    return showing() ? tab : null;
  }

  /** Opens the page's tab from outside, without refocusing. */
  static void openTab(Activity a, String tabId) {
    open = true;
    // Same fallback as fromIntent(): anything but History opens Now.
    tab = HISTORY.equals(tabId) ? HISTORY : NOW;
    focusOn = null;
    expanded = null;
    GamePagePort.showHome(a);
  }

  private static boolean runs(String titleId) {
    // && binds tighter than ||, so the test is (the library builds it) or (the mod pipeline's
    // running title equals it ignoring case and the mod pipeline reports a non-zero running
    // value). A null library only skips the first half.
    Library lib = Library.now();
    return lib != null && lib.building(titleId)
        || titleId.equalsIgnoreCase(ModBuildPipeline.runningTitle())
            && ModBuildPipeline.running() != 0;
  }

  private static void watch() {
    // Only one observer stays registered, because re-laying the page replaces the earlier one.
    if (observer != null) BuildPipeline.unobserve(observer);
    shownSig = sig();
    BuildPipeline.observe(observer = new Runnable() {
      @Override public void run() {
        // Once the page stops showing, the observer unregisters itself. It clears the field only
        // when it is still the current observer, so it never drops a newer one installed by a
        // later watch().
        if (!showing()) {
          BuildPipeline.unobserve(this);
          if (observer == this) observer = null;
          return;
        }
        // Any change to the set of rows rebuilds the page. Otherwise only the running card's
        // numbers change: for example, stage 2 becoming 3 alters the signature and re-renders the
        // step list, while percent 40 becoming 41 goes to live().
        String now = sig();
        if (!now.equals(shownSig)) {
          shownSig = now;
          render();
        } else {
          live();
        }
      }
    });
  }

  /** Which rows the current state shows: added or removed ones re-render the page. */
  private static String sig() {
    // Without an owner the signature is empty. Percent and time left are left out on purpose, so
    // their frequent changes update in place instead of rebuilding.
    Activity a = owner;
    if (a == null) return "";
    StringBuilder sig = new StringBuilder(tab);
    sig.append('|').append(BuildPipeline.running()).append('|').append(ModBuildPipeline.running())
        .append('|').append(BuildPipeline.stage());
    sig.append('|').append(BuildPipeline.held()).append('|').append(BuildPipeline.waitReason())
        .append('|').append(BuildPipeline.goOnOffered(currentTitle()));
    for (BuildQueue.Item item : BuildPipeline.queue(a).items())
      sig.append('|').append(item.id).append(item.state);
    BuildHistory history = BuildPipeline.history(a);
    // A missing history counts as zero records. The expanded key is included so that expanding or
    // collapsing a record also re-renders.
    sig.append('|').append(history == null ? 0 : history.list().size()).append('|').append(expanded);
    return sig.toString();
  }

  private static String currentTitle() {
    // Returns an empty id when there is no queue or nothing in it runs. goOnOffered() in sig()
    // receives that value.
    BuildQueue q = BuildPipeline.queueNow();
    BuildQueue.Item run = q == null ? null : q.running();
    return run == null ? "" : run.titleId();
  }

  // ---------------------------------------------------------------- render

  private static void render() {
    Activity a = owner;
    LinearLayout body = box;
    // Nothing is drawn before lay() has supplied both the activity and the container.
    if (a == null || body == null) return;
    // The row under D-pad focus survives the rebuild (a step finishing does not yank focus).
    View was = a.getCurrentFocus();
    // Finds the key of the focused view by identity in the previous rowOf, before it is cleared.
    // The running card sits under both NOW and its title key, and either key leads back to the
    // card after rebuilding.
    String current = null;
    for (Map.Entry<String, View> kept : rowOf.entrySet())
      if (kept.getValue() == was) current = kept.getKey();
    // Everything tied to the old views is dropped, including the running-card references. Without
    // this, live() would write to views that are no longer on screen, and KEYS or Y could act on
    // stale rows.
    body.removeAllViews();
    keyed.clear();
    explains.clear();
    rowOf.clear();
    yOf.clear();
    nowWait = null;
    nowLeft = nowPct = null;
    nowBar = null;
    nowGoOn = null;
    Arrays.fill(stepRight, null);
    header(a, body);
    tabs(a, body);
    if (NOW.equals(tab)) now(a, body);
    else history(a, body);
    Haptics.watch(body);
    // Attached only now, because keyed is complete only after the tab content has been built.
    for (View key : keyed) key.setOnKeyListener(KEYS);
    // The row that had focus wins over the requested focusOn. focusOn is consumed here, so it
    // applies to one render only.
    String focus = current != null ? current : focusOn;
    focusOn = null;
    final String target = focus;
    // Posted so that the new views are attached before requestFocus(). In touch mode no row takes
    // focus and the page explanation shows instead. Otherwise the fallback order is the target
    // key, then the NOW row, then the first keyed view, then the page explanation.
    body.post(() -> {
      if (body.isInTouchMode()) {
        explainPage();
        return;
      }
      View v = target == null ? null : rowOf.get(target);
      if (v == null) v = rowOf.get(NOW);
      if (v == null && !keyed.isEmpty()) v = keyed.get(0);
      if (v != null) v.requestFocus();
      else explainPage();
    });
  }

  // -------- header and tabs

  private static void header(Activity a, LinearLayout body) {
    LinearLayout head = PUi.row(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    // The back arrow closes the page, which also unregisters the observer.
    head.addView(
        PUi.back(a, v -> close(a)),
        new LinearLayout.LayoutParams(PUi.dp(a, 44), PUi.dp(a, 44)));

    TextView title = PUi.text(a, "Builds", 22, R.color.bn_text, 800);
    title.setAccessibilityHeading(true);
    LinearLayout.LayoutParams tp = PUi.weight();
    tp.setMarginStart(PUi.dp(a, 14));
    head.addView(title, tp);
    // The screens-off action, only while a build runs or is queued.
    if (BuildPipeline.queueing() || ModBuildPipeline.running() != 0) {
      View screens =
          Library.headerAction(
              a, R.drawable.ic_screens_off, "Screens off", "Screens off while a build runs",
              null, Haptics.on(Haptics.Word.CLICK, v -> ScreensOff.show(a)));
      LinearLayout.LayoutParams sp = PUi.wrap();
      // Leaves a gap before the settings action that always follows.
      sp.setMarginEnd(PUi.dp(a, 12));
      head.addView(screens, sp);
    }
    // The build settings: the build folder, Only while charging, Overnight.
    head.addView(
        Library.headerAction(
            a, R.drawable.ic_settings, "Settings",
            "Settings: the build folder, Only while charging, Overnight", null,
            Haptics.on(
                Haptics.Word.CLICK, v -> GamePagePort.showSettings(a, "Folders"))),
        PUi.wrap());
    PUi.add(body, head, 0);
  }

  private static void tabs(Activity a, LinearLayout body) {
    LinearLayout row = PUi.row(a);
    // Both arrays are read by the same index, so an entry in order and its label in title must
    // stay at the same position.
    String[] order = {NOW, HISTORY};
    String[] title = {"Now", "History"};
    for (int i = 0; i < order.length; i++) {
      final String id = order[i];
      boolean active = id.equals(tab);
      // Label with an accent underline on the active tab.
      LinearLayout cell = new LinearLayout(a);
      cell.setOrientation(LinearLayout.VERTICAL);
      TextView label =
          PUi.text(
              a, title[i], 15, active ? R.color.bn_accent : R.color.bn_text_2, active ? 700 : 600);
      label.setSingleLine(true);
      label.setGravity(Gravity.CENTER);
      label.setPadding(
          PUi.dp(a, 12), PUi.dp(a, 10), PUi.dp(a, 12), PUi.dp(a, 8));
      cell.addView(label);
      View line = new View(a);
      line.setBackground(
          PUi.round(PUi.col(a, R.color.bn_accent), PUi.dp(a, 2), 0, 0));
      // INVISIBLE, not GONE, keeps the underline's 3 dp on inactive tabs too, so both cells stay
      // the same height.
      line.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              PUi.dp(a, 3));
      lp.leftMargin = lp.rightMargin = PUi.dp(a, 8);
      cell.addView(line, lp);
      cell.setBackground(PUi.ripple(a, PUi.round(0, PUi.dp(a, 10), 0, 0)));
      cell.setClickable(true);
      cell.setFocusable(true);
      cell.setSelected(active);
      // The selected state and the spoken text both tell accessibility services which tab is
      // active.
      cell.setContentDescription(title[i] + (active ? ", tab, selected" : ", tab"));
      cell.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> {
        // Clicking the active tab does nothing. Switching tabs clears the expanded record and
        // rebuilds the page.
        if (!id.equals(tab)) {
          tab = id;
          expanded = null;
          render();
        }
      }));
      row.addView(cell, PUi.wrap());
      // Tab cells join keyed, so L, R and the focus fallback work from them as well.
      keyed.add(cell);
    }
    // The tab row sits in a horizontal scroller, so labels wider than the page scroll instead of
    // being cut.
    HorizontalScrollView scroll = new HorizontalScrollView(a);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    scroll.addView(row);
    PUi.add(body, scroll, 6);
  }

  // -------- now tab

  private static void now(Activity a, LinearLayout body) {
    BuildSteps.Now now = BuildSteps.now(a);
    BuildQueue queue = BuildPipeline.queue(a);
    List<BuildQueue.Item> waiting = queue.waiting();
    // At most one top card shows. The running card wins; otherwise the paused card shows when the
    // queue is held and something waits; otherwise the waiting card shows when a wait reason
    // exists and something waits. With nothing running and an empty queue, none of them shows.
    if (now != null) running(a, body, now, queue);
    else if (BuildPipeline.held() && !waiting.isEmpty()) paused(a, body, waiting.get(0));
    else if (BuildPipeline.waitReason() != null && !waiting.isEmpty())
      waits(a, body, waiting.get(0));
    // Up next shows whenever something waits, below whichever top card was chosen.
    if (!waiting.isEmpty()) upNext(a, body, now, queue, waiting);
    // The empty card shows only when nothing runs and nothing waits.
    if (now == null && waiting.isEmpty()) {
      LinearLayout empty = card(a);
      empty.addView(PUi.text(a, "Nothing builds now", 16, R.color.bn_text, 700));
      PUi.add(
          empty,
          PUi.small(
              a,
              "A game's page builds it, and Build all builds every game that needs it, one after the other. History shows the builds that ended."),
          4);
      Button build =
          PUi.button(
              a, "Build all\u2026", PUi.Kind.TONAL,
              Haptics.on(Haptics.Word.TICK, v -> Library.buildAll(a)));
      PUi.add(empty, build, 12, PUi.wrap());
      keyed.add(build);
      PUi.add(body, empty, 14);
      // Stored under NOW so the default focus lands on Build all.
      rowOf.put(NOW, build);
    }
  }

  /** The running card: name plus cover, the progress bar, the steps, Pause and Stop. */
  private static void running(Activity a, LinearLayout body, BuildSteps.Now now, BuildQueue q) {
    LinearLayout card = card(a);
    // Name plus cover; the card area opens the game page.
    LinearLayout head = PUi.row(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(cover(a, now.titleId, now.name, 60));
    LinearLayout texts = new LinearLayout(a);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.setPadding(PUi.dp(a, 14), 0, 0, 0);
    TextView title =
        PUi.text(a, now.mods ? now.name + " with mods" : now.name, 17, R.color.bn_text, 800);
    title.setMaxLines(2);
    texts.addView(title);
    // Mod builds have no queue item, so they get no place text and use their own subtitle.
    BuildQueue.Item item = now.mods ? null : q.get(now.id);
    String place = item == null ? "" : q.placeText(item);
    texts.addView(
        PUi.small(
            a,
            now.mods
                ? "Made in Mods & Cheats, apart from the game's own build"
                : (place.isEmpty() ? "Building" : place)
                    + (now.companion ? ", the companion installs after it" : "")));
    head.addView(texts, PUi.weight());
    card.addView(head);

    // The wait reason, shown only while it actually waits.
    nowWait = PUi.text(a, "", 14, R.color.bn_text, 600);
    nowWait.setVisibility(View.GONE);
    PUi.add(card, nowWait, 10);

    // The bar for the whole build, percent and time left below it (filled by the in-place
    // refresh).
    nowBar = Strip.card(a);
    // Max 100 matches the 0 to 100 clamp in live().
    nowBar.setMax(100);
    PUi.add(card, nowBar, 12);
    LinearLayout progress = PUi.row(a);
    nowPct = PUi.text(a, "", 14, R.color.bn_accent, 700);
    progress.addView(nowPct, PUi.weight());
    nowLeft = PUi.small(a, "");
    progress.addView(nowLeft, PUi.wrap());
    PUi.add(card, progress, 6);

    if (!now.mods) {
      // The steps this build runs; the others stay off the list.
      LinearLayout steps = new LinearLayout(a);
      steps.setOrientation(LinearLayout.VERTICAL);
      // Only steps that BuildSteps.runs() reports get a row. The other step indexes keep a null
      // slot in stepRight.
      for (int s = 0; s < 6; s++) if (BuildSteps.runs(now, s)) steps.addView(stepRow(a, now, s));
      PUi.add(card, steps, 10);
    } else {
      // Mod builds show their detail text instead of a step list.
      PUi.add(card, PUi.small(a, now.detail), 8);
    }

    // Pause (not for mod builds) and Stop with a confirmation.
    LinearLayout acts = PUi.row(a);
    acts.setGravity(Gravity.CENTER_VERTICAL);
    // hold stays null for mod builds. Stop then takes the TONAL kind itself, and the SOFT kind
    // only beside Pause.
    Button hold = null;
    if (!now.mods) {
      hold =
          PUi.button(
              a, "Pause", PUi.Kind.TONAL,
              Haptics.on(Haptics.Word.CLICK, v -> {
                BuildPipeline.pause(a);
                Toast.makeText(a, "The build stops now. Resume goes on where it stopped.",
                        Toast.LENGTH_LONG)
                    .show();
              }));
    }
    Button stop =
        PUi.button(a, "Stop", hold == null ? PUi.Kind.TONAL : PUi.Kind.SOFT,
            v -> stopAsk(a, now));
    if (hold != null) {
      acts.addView(hold, PUi.wrap());
      keyed.add(hold);
    }
    LinearLayout.LayoutParams stopLp = PUi.wrap();
    if (hold != null) stopLp.setMarginStart(PUi.dp(a, 10));
    acts.addView(stop, stopLp);
    keyed.add(stop);
    PUi.add(card, acts, 14);

    // Go on anyway, shown only while the pipeline offers it for the running game.
    Button goOn =
        PUi.button(a, "Go on anyway", PUi.Kind.TONAL, v -> {
          Haptics.play(v, Haptics.Word.HEAVY);
          BuildPipeline.goOnAnyway(a);
          // The button hides itself at once. live() sets its visibility again from goOnOffered()
          // on the next update.
          v.setVisibility(View.GONE);
        });
    // Hidden until live() finds the pipeline offering it for this title.
    goOn.setVisibility(View.GONE);
    nowGoOn = goOn;
    PUi.add(card, goOn, 10, PUi.wrap());
    keyed.add(goOn);

    // The card itself is focusable. A opens the game page, and Y, through yOf and KEYS, asks to
    // stop.
    card.setFocusable(true);
    card.setClickable(true);
    card.setOnClickListener(Haptics.on(Haptics.Word.CLICK, v -> GameSheet.open(a, now.titleId)));
    yOf.put(card, () -> stopAsk(a, now));
    // Inserted at index 0 so the running card is the first fallback focus.
    keyed.add(0, card);
    rowOf.put(NOW, card);
    // Also stored under the upper-cased title id, the same form menu() and historyRow() use. A
    // focus request for this title then lands on the card.
    rowOf.put(now.titleId.toUpperCase(Locale.ROOT), card);
    PUi.add(body, card, 14);
    explain(card, () -> explainRunning(a));

    // First values.
    live();
  }

  /** One step: mark, name, and its time (done) or percent (active). */
  private static View stepRow(Activity a, BuildSteps.Now now, int step) {
    LinearLayout row = PUi.row(a);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(PUi.dp(a, 30));
    // Example with stage 2: steps 0 and 1 are done and get a check, step 2 is active and gets the
    // spinner, and steps 3 to 5 get an empty view of the same 18 dp size, so all names stay
    // aligned.
    boolean done = now.stage > step;
    boolean active = now.stage == step;
    // The finished step as a check, the active one with a small spinner.
    View symbol;
    if (done) {
      symbol = readyMark(a, 18);
    } else if (active) {
      ProgressBar spin = new ProgressBar(a, null, android.R.attr.progressBarStyleSmall);
      spin.setIndeterminate(true);
      spin.setIndeterminateTintList(
          ColorStateList.valueOf(PUi.col(a, R.color.bn_banana)));
      // The spinner is hidden from accessibility.
      spin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      symbol = spin;
    } else {
      symbol = new View(a);
    }
    row.addView(symbol, new LinearLayout.LayoutParams(PUi.dp(a, 18), PUi.dp(a, 18)));
    TextView name =
        PUi.text(
            a, BuildSteps.NAMES[step], 14, done || active ? R.color.bn_text : R.color.bn_text_2,
            active ? 700 : 500);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams nlp = PUi.weight();
    nlp.setMarginStart(PUi.dp(a, 10));
    row.addView(name, nlp);
    TextView right =
        PUi.text(
            a, "", 13, active ? R.color.bn_accent : R.color.bn_text_2, active ? 700 : 400);
    row.addView(right, PUi.wrap());
    // Stored so that live() can write the time or percent without rebuilding the row.
    stepRight[step] = right;
    return row;
  }

  /** The "ready" signal: a green circle with a check. */
  private static View readyMark(Activity a, int dp) {
    // The check scales with the mark but never goes below 9: size 18 gives 11, size 16 gives 10.
    TextView v = PUi.text(a, "\u2713", Math.max(9, dp / 2 + 2), R.color.bn_on_leaf, 700);
    v.setGravity(Gravity.CENTER);
    v.setIncludeFontPadding(false);
    v.setBackground(
        PUi.round(PUi.col(a, R.color.bn_leaf), PUi.dp(a, 999), 0, 0));
    // Decorative. The row's own text carries the meaning.
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;
  }

  /** The live values of the visible rows, written without re-rendering. */
  private static void live() {
    Activity a = owner;
    // Returns when no running card exists. When the build has just ended, now is null and nothing
    // is written; the changed signature re-renders the page instead.
    if (a == null || nowBar == null) return;
    BuildSteps.Now now = BuildSteps.now(a);
    if (now != null) {
      nowPct.setText(now.percent + " %");
      // Only the bar is clamped to 0 to 100. The text shows the raw percent.
      Motion.progress(nowBar, Math.max(0, Math.min(100, now.percent)), false);
      // Mod builds show no time left.
      nowLeft.setText(now.mods ? "" : BuildTime.leftWords(now.left));
      // The per-step percent on the active row and the times of the finished ones.
      for (int s = 0; s < 6; s++) {
        TextView right = stepRight[s];
        if (right == null) continue;
        // Finished steps show how long they took. The active step shows its percent, or stays
        // empty when stagePercent is negative: for example, -1 gives "" and 37 gives "37 %". Later
        // steps are blanked.
        if (s < now.stage) right.setText(BuildSteps.took(now.times[s]));
        else if (s == now.stage) right.setText(now.stagePercent >= 0 ? now.stagePercent + " %" : "");
        else right.setText("");
      }
      // The heat hold: the text and Go on anyway show while the pipeline offers it.
      boolean offered = BuildPipeline.goOnOffered(now.titleId);
      String wait =
          offered
              ? "Waiting: the phone is hot. It goes on from where it stopped when it has"
                  + " cooled down. If it does not feel hot, tap Go on anyway."
              : null;
      if (nowWait != null) {
        // When nothing is offered, the text is null and the view is GONE, so it takes no space.
        nowWait.setText(wait);
        nowWait.setVisibility(wait == null ? View.GONE : View.VISIBLE);
      }
      if (nowGoOn != null) nowGoOn.setVisibility(offered ? View.VISIBLE : View.GONE);
    }
  }

  /** Y on the running card: stop asks first, with the plain consequence. */
  private static void stopAsk(Activity a, BuildSteps.Now now) {
    // The build passed in is the one from when the card was built, so its mods flag decides which
    // pipeline gets the cancel.
    PUi.confirmDanger(
        a,
        "Stop the build?",
        "The build of "
            + now.name
            + " stops. What it made so far is kept, and the next build goes on from there.",
        "Stop",
        () -> {
          // The haptic plays on the decor view, because the dialog has closed and its button is
          // gone.
          Haptics.play(a.getWindow().getDecorView(), Haptics.Word.CLICK);
          if (now.mods) ModBuildPipeline.cancel(a);
          else BuildPipeline.cancel(a);
        });
  }

  private static void paused(Activity a, LinearLayout body, BuildQueue.Item next) {
    LinearLayout card = card(a);
    card.addView(PUi.text(a, "The build queue is paused", 16, R.color.bn_text, 700));
    PUi.add(
        card,
        PUi.small(
            a, "Resume goes on with " + next.name() + ", where it stopped."),
        4);
    LinearLayout acts = PUi.row(a);
    Button resume =
        PUi.button(a, "Resume", PUi.Kind.TONAL, v -> {
          Haptics.play(v, Haptics.Word.HEAVY);
          // Releasing the hold is what lets the next build start.
          BuildPipeline.release(a);
        });
    acts.addView(resume, PUi.wrap());
    // Stop all asks first in stopAllAsk().
    Button stop = PUi.button(a, "Stop all", PUi.Kind.SOFT, v -> stopAllAsk(a));
    LinearLayout.LayoutParams sp = PUi.wrap();
    sp.setMarginStart(PUi.dp(a, 10));
    acts.addView(stop, sp);
    PUi.add(card, acts, 12);
    keyed.add(resume);
    keyed.add(stop);
    // Resume is the default focus target for this card.
    rowOf.put(NOW, resume);
    PUi.add(body, card, 14);
    explain(
        card,
        () ->
            show(
                a,
                start("paused", "pause", "The build queue is paused",
                    "Nothing starts until Resume. " + next.name() + " goes on first,"
                        + " where it stopped.",
                    null),
                keys(new String[] {"A", "Resume"}, new String[] {"B", "Home"})));
  }

  private static void waits(Activity a, LinearLayout body, BuildQueue.Item next) {
    String reason = BuildPipeline.waitReason();
    LinearLayout card = card(a);
    // Maps each known reason code to a title. Any other reason, including null, reads "Waiting".
    String title =
        "heat".equals(reason)
            ? "Waiting: the phone is hot"
            : "battery".equals(reason)
                ? "Waiting: the battery is low"
                : "game".equals(reason)
                    ? "Waiting: a game is running"
                    : "charger".equals(reason)
                        ? "Waiting for the charger"
                        : "night".equals(reason)
                            ? "Waiting for the night" : "Waiting";
    card.addView(PUi.text(a, title, 16, R.color.bn_text, 700));
    PUi.add(card, PUi.small(a, BuildQueue.waitText(reason)), 4);
    PUi.add(card, PUi.small(a, next.name() + " builds next."), 4);
    View snooze;
    // The action depends on the reason. Heat offers Go on anyway. Charger and night offer the
    // "Builds" settings, where these conditions are set. Every other reason gets no button.
    if ("heat".equals(reason)) {
      Button goOn =
          PUi.button(a, "Go on anyway", PUi.Kind.TONAL, v -> {
            Haptics.play(v, Haptics.Word.HEAVY);
            BuildPipeline.goOnAnyway(a);
          });
      PUi.add(card, goOn, 12, PUi.wrap());
      keyed.add(goOn);
      snooze = goOn;
    } else if ("charger".equals(reason)
        || "night".equals(reason)) {
      Button settings =
          PUi.button(
              a, "Settings", PUi.Kind.TONAL,
              Haptics.on(Haptics.Word.CLICK, v -> GamePagePort.showSettings(a, "Builds")));
      PUi.add(card, settings, 12, PUi.wrap());
      keyed.add(settings);
      snooze = settings;
    } else {
      // The other reasons need no action: the card itself stays focusable so D-pad
      // focus does not die in an empty page.
      snooze = card;
      card.setFocusable(true);
      keyed.add(card);
    }
    // Whichever view was chosen becomes the NOW focus target.
    rowOf.put(NOW, snooze);
    PUi.add(body, card, 14);
    explain(
        card,
        () ->
            show(
                a,
                start("wait", "hourglass", "Waiting", BuildQueue.waitText(reason), null),
                keys(new String[] {"B", "Home"})));
  }

  // -------- up next (same tab)

  private static void upNext(
      Activity a, LinearLayout body, BuildSteps.Now now, BuildQueue queue,
      List<BuildQueue.Item> waiting) {
    LinearLayout card = card(a);
    LinearLayout head = PUi.row(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(PUi.text(a, "Up next", 16, R.color.bn_text, 700), PUi.weight());
    // The total duration: what is left of the running build, the wait before the next start
    // and the estimate of every waiting build.
    long wait = BuildQueue.startsIn(BuildPipeline.waitReason(), Calendar.getInstance());
    long total = now != null && now.left >= 0 ? now.left : 0;
    // A negative wait adds nothing here, and further down it also hides the "All done" line.
    total += Math.max(0, wait);
    // Estimates are kept per item, so the rows below reuse them instead of estimating again.
    List<Long> each = new ArrayList<>();
    for (BuildQueue.Item item : waiting) {
      BuildTime.Estimate est = estimate(a, item);
      each.add(est.total);
      total += est.total;
    }
    if (wait >= 0) {
      head.addView(
          PUi.small(
              a,
              "All done at about "
                  + DateFormat.getTimeFormat(a).format(new Date(System.currentTimeMillis() + total))),
          PUi.wrap());
    }
    card.addView(head);
    for (int i = 0; i < waiting.size(); i++) {
      BuildQueue.Item item = waiting.get(i);
      LinearLayout line = PUi.row(a);
      line.setGravity(Gravity.CENTER_VERTICAL);
      line.setMinimumHeight(PUi.dp(a, 56));
      line.setPadding(
          PUi.dp(a, 6), PUi.dp(a, 6), PUi.dp(a, 6), PUi.dp(a, 6));
      line.setBackground(PUi.ripple(a, PUi.round(0, PUi.dp(a, 14), 0, 0)));
      line.addView(cover(a, item.titleId(), item.name(), 44));
      LinearLayout texts = new LinearLayout(a);
      texts.setOrientation(LinearLayout.VERTICAL);
      texts.setPadding(PUi.dp(a, 12), 0, PUi.dp(a, 8), 0);
      TextView name = PUi.text(a, item.name(), 15, R.color.bn_text, 600);
      name.setSingleLine(true);
      name.setEllipsize(TextUtils.TruncateAt.END);
      texts.addView(name);
      // The row subtitle is the place text, or "Waits" when there is none, followed by the
      // estimate. Example: "Waits, about 20 min".
      String place = queue.placeText(item);
      texts.addView(
          PUi.small(
              a, (place.isEmpty() ? "Waits" : place) + ", " + aboutShort(each.get(i))));
      line.addView(texts, PUi.weight());
      // A opens the menu, Y removes directly.
      moreMark(a, line);
      line.setFocusable(true);
      line.setClickable(true);
      line.setContentDescription(
          item.name()
              + ", "
              + (place.isEmpty() ? "waits" : place)
              + ". Build next, move or remove");
      // A click and a long press both open the same menu. Y, through yOf, goes straight to the
      // remove confirmation.
      line.setOnClickListener(Haptics.on(Haptics.Word.CLICK, v -> menu(a, queue, item)));
      // A long press opens the menu too.
      line.setOnLongClickListener(v -> {
        menu(a, queue, item);
        return true;
      });
      yOf.put(line, () -> removeAsk(a, item));
      keyed.add(line);
      // Keyed by upper-cased title id, the value menu() stores in focusOn, so focus returns to
      // this row after the queue changes.
      rowOf.put(item.titleId().toUpperCase(Locale.ROOT), line);
      PUi.add(card, line, i == 0 ? 8 : 2);

      // The first waiting row follows the running build, or builds first when nothing runs. Every
      // later row follows the row before it.
      final String prev = i == 0 ? (now == null ? null : now.name) : waiting.get(i - 1).name();
      final long took = each.get(i);
      explain(
          line,
          () ->
              show(
                  a,
                  start(
                      "queue:" + item.id,
                      "hourglass",
                      item.name(),
                      (prev == null ? "It builds first." : "It builds after " + prev + ".")
                          + " It takes "
                          + BuildTime.about(took).toLowerCase(Locale.ROOT)
                          + ". Build next puts it right after the game that builds now.",
                      place.isEmpty() ? null : "Queued, " + place),
                  keys(
                      new String[] {"A", "Build next, move or remove"},
                      new String[] {"Y", "Remove from queue"},
                      new String[] {"B", "Home"},
                      new String[] {"L", ""},
                      new String[] {"R", "Tabs"})));
    }
    LinearLayout foot = PUi.row(a);
    Button all =
        PUi.button(
            a, "Build all\u2026", PUi.Kind.QUIET,
            Haptics.on(Haptics.Word.TICK, v -> Library.buildAll(a)));
    foot.addView(all, PUi.wrap());
    Button stopAll = PUi.button(a, "Stop all", PUi.Kind.QUIET, v -> stopAllAsk(a));
    LinearLayout.LayoutParams slp = PUi.wrap();
    slp.setMarginStart(PUi.dp(a, 12));
    foot.addView(stopAll, slp);
    // Both footer buttons join keyed so D-pad focus can reach them.
    keyed.add(all);
    keyed.add(stopAll);
    PUi.add(card, foot, 8);
    PUi.add(body, card, 14);
  }

  /** Rounded minutes in short words below an hour, otherwise {@link BuildTime#about}. */
  private static String aboutShort(long millis) {
    // Example: 90,000 ms is 1.5 minutes, which rounds to 2 and gives "about 2 min". 10,000 ms
    // rounds to 0 and is raised to "about 1 min". From 60 minutes on, BuildTime.about() is used,
    // with its leading "About " lowercased.
    long minutes = Math.max(1, Math.round(millis / 60000.0));
    if (minutes < 60) return "about " + minutes + " min";
    return BuildTime.about(millis).replace("About ", "about ");
  }

  /** The per-build menu of the queue: move, remove, game page. */
  private static void menu(Activity a, BuildQueue queue, BuildQueue.Item item) {
    List<BuildQueue.Item> waiting = queue.waiting();
    int pos = -1;
    // The item's current position among waiting builds, matched by id. It stays -1 when the item
    // no longer waits.
    for (int i = 0; i < waiting.size(); i++) if (waiting.get(i).id == item.id) pos = i;
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    // The menu depends on the position. Build next is offered from position 1. Move up is offered
    // only from position 2, because at position 1 it would equal Build next. Move down is offered
    // unless the item is last. For example, the middle of three waiting builds gets Build next,
    // Move down, Remove and Game page, while an item that no longer waits gets only the last two.
    if (pos > 0) {
      labels.add("Build next");
      actions.add(() -> BuildPipeline.first(a, item.id));
    }
    if (pos > 1) {
      labels.add("Move up");
      actions.add(() -> BuildPipeline.move(a, item.id, -1));
    }
    if (pos >= 0 && pos < waiting.size() - 1) {
      labels.add("Move down");
      actions.add(() -> BuildPipeline.move(a, item.id, 1));
    }
    labels.add("Remove from queue");
    actions.add(() -> removeAsk(a, item));
    labels.add("Game page");
    actions.add(() -> GameSheet.open(a, item.titleId()));
    // Set before the dialog opens, so the re-render that follows any action puts focus back on
    // this row if it still exists.
    focusOn = item.titleId().toUpperCase(Locale.ROOT);
    AlertDialog dialog =
        new AlertDialog.Builder(a)
            .setTitle(item.name())
            .setItems(
                labels.toArray(new String[0]),
                (d, which) -> {
                  Haptics.play(a.getWindow().getDecorView(), Haptics.Word.TICK);
                  // which indexes actions because labels and actions were filled in the same
                  // order.
                  actions.get(which).run();
                })
            .setNegativeButton("Close", null)
            .create();
    Feel.dialog(dialog);
    dialog.show();
  }

  /** Y on the queue row: removes with a confirmation. */
  private static void removeAsk(Activity a, BuildQueue.Item item) {
    PUi.confirmDanger(
        a,
        "Remove from the queue?",
        item.name()
            + " leaves the build queue and is not built. Its files do not change,"
            + " and Build adds it again.",
        "Remove",
        () -> {
          // remove() returns false when the item is already being built. That case gets the reject
          // haptic and a toast instead of silence.
          boolean removed = BuildPipeline.remove(a, item.id);
          Haptics.play(a.getWindow().getDecorView(),
              removed ? Haptics.Word.CLICK : Haptics.Word.REJECT);
          if (!removed)
            Toast.makeText(a, item.name() + " is being built now.", Toast.LENGTH_LONG).show();
        });
  }

  private static void stopAllAsk(Activity a) {
    BuildQueue queue = BuildPipeline.queue(a);
    BuildQueue.Item run = queue.running();
    List<BuildQueue.Item> waiting = queue.waiting();
    // Example with "A" running and three waiting builds: "The build of A stops, and 3 waiting
    // games leave the queue." With exactly one waiting build, its name is used instead of a count.
    String line =
        (run == null ? "" : "The build of " + run.name() + " stops, and ")
            + (waiting.size() == 1 ? waiting.get(0).name() + " leaves the queue."
                : waiting.size() + " waiting games leave the queue.")
            + " What is built so far is kept, and Build adds a game again.";
    PUi.confirmDanger(
        a,
        "Stop the build queue?",
        line,
        "Stop all",
        () -> {
          Haptics.play(a.getWindow().getDecorView(), Haptics.Word.CLICK);
          BuildPipeline.cancelAll(a);
        });
  }

  private static BuildTime.Estimate estimate(Activity a, BuildQueue.Item item) {
    BuildRequest req = item.request;
    // Import size counts only when the request needs an import. Otherwise 0 bytes go into the
    // estimate.
    long bytes = req.needsImport() ? BuildPipeline.importBytes(req) : 0;
    return BuildSteps.estimate(a, item.titleId(), bytes, req.companionPackage != null);
  }

  // -------- history tab

  private static void history(Activity a, LinearLayout body) {
    BuildHistory h = BuildPipeline.history(a);
    // A missing history is treated like an empty one.
    List<BuildHistory.Record> records = h == null ? new ArrayList<>() : h.list();
    if (records.isEmpty()) {
      LinearLayout empty = card(a);
      empty.addView(PUi.text(a, "No builds yet", 16, R.color.bn_text, 700));
      PUi.add(
          empty,
          PUi.small(
              a,
              "The builds that end on this device show here: how long each one took,"
                  + " and why one stopped and what helps."),
          4);
      // The empty card is made focusable, so D-pad focus has a target on this tab.
      empty.setFocusable(true);
      keyed.add(empty);
      PUi.add(body, empty, 14);
      return;
    }
    // Grouped by calendar day, one container per group: each group reads "Today",
    // "Yesterday", a weekday for this week, otherwise a date.
    String group = null;
    LinearLayout list = null;
    for (int i = 0; i < records.size(); i++) {
      BuildHistory.Record r = records.get(i);
      // A new day header starts whenever a record's day words differ from the previous record's.
      String day = dayWords(a, r.ended);
      if (!day.equals(group)) {
        int total = 0;
        int ready = 0;
        // The counts scan every record with the same day words. Companion-only records count as
        // ready. Example: three records today, two ready, reads "2 of 3 ready". A single record
        // reads "Ready" or "Stopped".
        for (BuildHistory.Record same : records) {
          if (!dayWords(a, same.ended).equals(day)) continue;
          total++;
          if (same.ready() || same.companionOnly()) ready++;
        }
        LinearLayout dayRow = PUi.row(a);
        dayRow.setGravity(Gravity.BOTTOM);
        dayRow.addView(PUi.section(a, day), PUi.weight());
        dayRow.addView(
            PUi.small(
                a, total == 1 ? (ready == 1 ? "Ready" : "Stopped") : ready + " of " + total + " ready"),
            PUi.wrap());
        PUi.add(body, dayRow, i == 0 ? 14 : 18);
        // The rows that follow go into this list card until the day changes.
        list = PUi.add(body, PUi.listCard(a), 6);
        group = day;
      }
      list.addView(historyRow(a, r));
    }
  }

  /** "Today", "Yesterday", a weekday within the last week, otherwise the date. */
  private static String dayWords(Activity a, long millis) {
    Calendar now = Calendar.getInstance();
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(millis);
    // Compares local midnights and rounds the day count, so a 23- or 25-hour day around a clock
    // change still counts as one day. Example: ended yesterday at 23:00 and read today at 01:00
    // gives 1, "Yesterday". Times from the future give 0 or less and read "Today".
    long days = Math.round((startOfDay(now) - startOfDay(then)) / 86_400_000D);
    if (days <= 0) return "Today";
    if (days == 1) return "Yesterday";
    // Two to six days back show the weekday name in the default locale. Seven or more show the
    // medium date.
    if (days < 7) return then.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    return DateFormat.getMediumDateFormat(a).format(new Date(millis));
  }

  private static long startOfDay(Calendar c) {
    // Works on a clone, so the caller's Calendar keeps its time.
    Calendar d = (Calendar) c.clone();
    d.set(Calendar.HOUR_OF_DAY, 0);
    d.set(Calendar.MINUTE, 0);
    d.set(Calendar.SECOND, 0);
    d.set(Calendar.MILLISECOND, 0);
    return d.getTimeInMillis();
  }

  /**
   * One history record: title, outcome and end time. Ready opens the game page, other
   * records expand on A into cause and actions.
   */
  private static View historyRow(Activity a, BuildHistory.Record r) {
    // The same "id:ended" form that expanded holds, so key.equals(expanded) marks the one open
    // record.
    String key = r.id + ":" + r.ended;
    boolean open = key.equals(expanded);
    LinearLayout group = new LinearLayout(a);
    group.setOrientation(LinearLayout.VERTICAL);

    LinearLayout line = PUi.row(a);
    line.setGravity(Gravity.CENTER_VERTICAL);
    line.setMinimumHeight(PUi.dp(a, 60));
    line.setPadding(
        PUi.dp(a, 10), PUi.dp(a, 8), PUi.dp(a, 12), PUi.dp(a, 8));
    line.setBackground(
        PUi.ripple(a, PUi.round(open ? PUi.col(a, R.color.bn_tint) : 0,
            PUi.dp(a, 14), 0, 0)));
    line.addView(cover(a, r.titleId, r.name(), 42));

    LinearLayout texts = new LinearLayout(a);
    texts.setOrientation(LinearLayout.VERTICAL);
    texts.setPadding(PUi.dp(a, 12), 0, PUi.dp(a, 8), 0);
    TextView name =
        PUi.text(a, r.mods ? r.name() + " with mods" : r.name(), 15, R.color.bn_text, 600);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    texts.addView(name);
    // Without a start time only the outcome shows.
    long took = r.ended - r.started;
    String status;
    // A ready record with a known start and a positive duration reads, for example, "Ready, in
    // about 12 min". Companion-only records have their own text, and everything else uses the
    // short cause for the stop code.
    if (r.ready()) status = took > 0 && r.started > 0 ? "Ready, in " + BuildTime.about(took).replace("About ", "about ") : "Ready";
    else if (r.companionOnly()) status = "Ready, without its companion";
    else status = BuildSteps.shortCause(r.code);
    LinearLayout statusLine = PUi.row(a);
    statusLine.setGravity(Gravity.CENTER_VERTICAL);
    if (r.ready() || r.companionOnly()) {
      statusLine.addView(readyMark(a, 16), new LinearLayout.LayoutParams(PUi.dp(a, 16), PUi.dp(a, 16)));
      TextView label = PUi.text(a, status, 13, r.ready() ? R.color.bn_leaf : R.color.bn_text_2, 600);
      LinearLayout.LayoutParams llp = PUi.wrap();
      llp.setMarginStart(PUi.dp(a, 6));
      statusLine.addView(label, llp);
    } else {
      // Cancelled builds are shown in the muted colour. Every other stop is shown in the danger
      // colour.
      TextView label = PUi.text(a, status, 13, r.cancelled() ? R.color.bn_text_2 : R.color.bn_danger, 600);
      statusLine.addView(label);
    }
    texts.addView(statusLine);
    line.addView(texts, PUi.weight());
    line.addView(
        PUi.small(a, DateFormat.getTimeFormat(a).format(new Date(r.ended))),
        PUi.wrap());
    line.setFocusable(true);
    line.setClickable(true);
    line.setContentDescription(r.name() + ", " + status);
    // May be null. stopActions() then offers only the second row of actions.
    LibraryScanner.Title title = GameSheet.titleOf(r.titleId);
    line.setOnClickListener(Haptics.on(Haptics.Word.TICK, v -> {
      // A ready record opens the game page. Any other record toggles its detail pane: reveal is
      // set only when opening, and focusOn brings focus back to this row after the rebuild.
      if (r.ready()) GameSheet.open(a, r.titleId);
      else {
        expanded = open ? null : key;
        reveal = !open;
        focusOn = key;
        render();
      }
    }));
    keyed.add(line);
    rowOf.put(key, line);
    // When focus was asked for this title (ignoring case) and no row holds its upper-cased key
    // yet, the first matching record in list order takes that key. Opening History for a title
    // then lands on its latest listed record.
    if (focusOn != null && focusOn.equalsIgnoreCase(r.titleId) && !rowOf.containsKey(r.titleId.toUpperCase(Locale.ROOT)))
      rowOf.put(r.titleId.toUpperCase(Locale.ROOT), line);
    group.addView(line);
    final String statusText = status;
    // The explanation shows the full cause for stopped records. The A hint follows the same
    // three-way choice as the click handler above.
    explain(line, () -> show(a, start("history:" + key, r.ready() ? "check" : "warning", r.name(),
                r.ready() ? statusText + "." : BuildSteps.cause(r.code, r.message), null),
            keys(new String[] {"A", r.ready() ? "Game page" : (open ? "Close" : "What helps")},
                new String[] {"B", "Home"}, new String[] {"L", ""}, new String[] {"R", "Tabs"})));
    if (open) {
      // The detail pane: cause text plus actions.
      LinearLayout detail = new LinearLayout(a);
      detail.setOrientation(LinearLayout.VERTICAL);
      detail.setPadding(PUi.dp(a, 14), PUi.dp(a, 2), PUi.dp(a, 14), PUi.dp(a, 12));
      detail.addView(PUi.body(a, BuildSteps.cause(r.code, r.message)));
      LinearLayout actions = new LinearLayout(a);
      actions.setOrientation(LinearLayout.VERTICAL);
      // playPage false: the detail pane gets the game-page and Dismiss actions, and its buttons
      // join keyed.
      stopActions(a, actions, r, title, false);
      PUi.add(detail, actions, 10);
      group.addView(detail);
      // Posted so the pane has its laid-out size. requestRectangleOnScreen() then asks the
      // scrolling ancestors to bring the whole pane into view.
      if (reveal) {
        reveal = false;
        detail.post(() -> detail.requestRectangleOnScreen(new Rect(0, 0, detail.getWidth(), detail.getHeight()), false));
      }
    }
    return group;
  }

  /** The history record's actions by stop code. */
  static void stopActions(
      Activity a, LinearLayout body, BuildHistory.Record stop, LibraryScanner.Title title,
      boolean playPage) {
    Library lib = Library.now();
    List<View> row = new ArrayList<>();
    // A null code becomes "", which falls to the default case and gets a Retry button.
    String code = stop.code == null ? "" : stop.code;
    boolean nup = title != null && title.base != null && title.base.isNup();
    // First-row actions need a known title, a library and a non-mod record. Otherwise only the
    // second row is built.
    if (title != null && lib != null && !stop.mods) {
      switch (code) {
        // Stalled and cancelled builds get Resume, which continues the build.
        case "stalled":
        case "cancelled":
          row.add(PUi.button(a, "Resume", PUi.Kind.TONAL,
              v -> lib.resumeBuild(title)));
          break;
        case "no_kit":
          // Kit buttons come from Library. Their callback resumes this title's build.
          for (View v : Library.kitButtons(a, () -> lib.resumeBuild(title),
              title.titleId))
            row.add(v);
          break;
        case "out_of_space":
          row.add(PUi.button(a, "Free up space", PUi.Kind.TONAL, v -> {
            Haptics.play(v, Haptics.Word.CLICK);
            try {
              a.startActivity(
                  new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
            } catch (RuntimeException e) {
              Toast.makeText(a, "Open Settings \u203a Library \u203a Storage to"
                      + " free some space.", Toast.LENGTH_LONG).show();
            }
          }));
          row.add(PUi.button(a, "Retry", PUi.Kind.TONAL,
              v -> lib.resumeBuild(title)));
          break;
        case "addon_missing":
          // Point to a DLC folder first, or import again with the DLC that was found.
          if (nup
              && PeanutsPrefs.addonDirs(a).isEmpty()
              && !GameSheet.dlcFound(title))
            row.add(
                PUi.button(
                    a, "Add a DLC folder", PUi.Kind.TONAL,
                    Haptics.on(Haptics.Word.TICK,
                        v -> LibraryFolders.pick(
                            a, FolderKinds.ADDONS, false))));
          else if (nup && GameSheet.dlcFound(title))
            row.add(
                PUi.button(
                    a, "Import again with DLC", PUi.Kind.TONAL,
                    Haptics.on(
                        Haptics.Word.TICK,
                        v -> GameSheet.importAgain(
                                a, lib, title,
                                CompanionPort.forTitle(Library.catalogNow(),
                                    title.titleId),
                                null))));
          else if (!playPage)
            row.add(
                PUi.button(
                    a, "Open the game page", PUi.Kind.TONAL,
                    Haptics.on(
                        Haptics.Word.CLICK,
                        v -> GameSheet.open(a, title.titleId))));
          row.add(
              PUi.button(
                  a, "Try anyway", PUi.Kind.SOFT,
                  v -> PUi.confirmDanger(
                      a, "Try anyway?",
                      "This builds " + title.name
                          + " without the shaders that come with its DLC."
                          + " The base game runs, and what the DLC adds is"
                          + " drawn without them. Import again with DLC"
                          + " makes them later. Your game files and saves"
                          + " do not change.",
                      "Try anyway",
                      () -> lib.tryAnyway(title))));
          break;
        case "file_missing":
        case "file_damaged":
        case "wrong_version":
        case "invalid_dump":
          // No retry here: the game page is where the file gets fixed.
          if (!playPage)
            row.add(
                PUi.button(
                    a, "Open the game page", PUi.Kind.TONAL,
                    Haptics.on(
                        Haptics.Word.CLICK,
                        v -> GameSheet.open(a, title.titleId))));
          break;
        default:
          row.add(PUi.button(
              a, "Retry",
              PUi.Kind.TONAL,
              Haptics.on(Haptics.Word.CLICK, v -> lib.resumeBuild(title))));
          break;
      }
    }
    if (!row.isEmpty()) {
      LinearLayout one = PUi.row(a);
      one.setGravity(Gravity.CENTER_VERTICAL);
      for (int i = 0; i < row.size(); i++) {
        LinearLayout.LayoutParams act = PUi.wrap();
        // Buttons after the first get a 10 dp start margin.
        if (i > 0) act.setMarginStart(PUi.dp(a, 10));
        one.addView(row.get(i), act);
        // With playPage true, the buttons are not added to keyed, so this page's KEYS is not
        // attached to views it does not render.
        if (!playPage) keyed.add(row.get(i));
      }
      body.addView(one);
    }
    // Share build log leads the second row, the game page follows unless a button above
    // already opens it, and Dismiss closes the row.
    LinearLayout more = PUi.row(a);
    more.setGravity(Gravity.CENTER_VERTICAL);
    List<View> extra = new ArrayList<>();
    extra.add(
        PUi.button(
            a, "Share build log", PUi.Kind.QUIET,
            Haptics.on(
                Haptics.Word.TICK,
                v -> BuildLogUi.shareLog(
                        a, stop.titleId, stop.name(), null, null))));
    // Finds an existing game-page button by its exact label, so the second row does not offer a
    // duplicate. Renaming that label above would break this match.
    boolean hasPlay = false;
    for (View v : row)
      if (v instanceof TextView
          && "Open the game page".contentEquals(((TextView) v).getText())) hasPlay = true;
    if (!playPage && title != null && !hasPlay)
      extra.add(
          PUi.button(
              a, "Game page", PUi.Kind.QUIET,
              Haptics.on(
                  Haptics.Word.CLICK,
                  v -> GameSheet.open(a, stop.titleId))));
    if (!playPage)
      extra.add(
          PUi.button(
              a, "Dismiss", PUi.Kind.QUIET,
              Haptics.on(
                  Haptics.Word.TICK,
                  v -> {
                    // Cleared before dismissing, so the re-render that follows shows no expanded
                    // pane for the removed record.
                    expanded = null;
                    BuildPipeline.dismiss(a, stop);
                  })));
    for (int i = 0; i < extra.size(); i++) {
      LinearLayout.LayoutParams act = PUi.wrap();
      if (i > 0) act.setMarginStart(PUi.dp(a, 12));
      more.addView(extra.get(i), act);
      if (!playPage) keyed.add(extra.get(i));
    }
    // The gap above the second row applies only when a first row exists.
    PUi.add(body, more, !row.isEmpty() ? 6 : 0);
  }

  // ---------------------------------------------------------------- view bricks

  private static LinearLayout card(Activity a) {
    LinearLayout card = PUi.card(a);
    int p = PUi.dp(a, 16);
    card.setPadding(p, p, p, p);
    return card;
  }

  /** Tile of the title, with its icon when one is loaded. */
  private static View cover(Activity a, String titleId, String name, int dp) {
    // A name tile, with the title's icon when Library has one loaded. It is hidden from
    // accessibility because the row text already names the game.
    TextView tile = PUi.tile(a, name, dp);
    Bitmap bitmap = Library.iconNow(titleId);
    if (bitmap != null) PUi.tileIcon(tile, bitmap);
    tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return tile;
  }

  private static void moreMark(Activity a, LinearLayout line) {
    android.widget.ImageView more = new android.widget.ImageView(a);
    more.setImageDrawable(PUi.icon(a, R.drawable.ic_more, R.color.bn_text_2));
    // Decorative hint that the row opens a menu. The row's content description already says so.
    more.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    line.addView(more, new LinearLayout.LayoutParams(PUi.dp(a, 22), PUi.dp(a, 22)));
  }

  // ---------------------------------------------------------------- explain pane

  private static void explain(View row, Runnable run) {
    explains.put(row, run);
    // Any focus listener already set on the row is kept and called first, then this row's
    // explanation runs when it gains focus.
    View.OnFocusChangeListener old = row.getOnFocusChangeListener();
    row.setOnFocusChangeListener(
        (v, hasFocus) -> {
          if (old != null) old.onFocusChange(v, hasFocus);
          if (hasFocus) run.run();
        });
    row.setOnTouchListener(
        (v, e) -> {
          // Runs on finger lift and returns false, so clicks and long presses still reach the row.
          if (e.getActionMasked() == MotionEvent.ACTION_UP) run.run();
          return false;
        });
  }

  /** The page itself: what builds now and how many games wait. */
  private static void explainPage() {
    Activity a = owner;
    if (a == null) return;
    BuildSteps.Now now = BuildSteps.now(a);
    int waiting = BuildPipeline.queue(a).waiting().size();
    // Example: one build running and two waiting reads "<name> builds now, and 2 games wait." With
    // nothing running and one waiting, it reads "1 game waits."
    show(
        a,
        start(
            "page",
            "build",
            "Builds",
            now != null
                ? now.name
                    + " builds now"
                    + (waiting == 0 ? "." : waiting == 1 ? ", and 1 game waits." : ", and " + waiting + " games wait.")
                : waiting > 0
                    ? waiting + (waiting == 1 ? " game waits." : " games wait.")
                    : "Nothing builds now. History shows the builds that ended.",
            null),
        keys(
            new String[] {"B", "Home"},
            new String[] {"L", ""},
            new String[] {"R", "Tabs"}));
  }

  /** The running card: current step, time left, when the queue waits, and the game page. */
  private static void explainRunning(Activity a) {
    BuildSteps.Now now = BuildSteps.now(a);
    // When the build has just ended, the page explanation shows instead.
    if (now == null) {
      explainPage();
      return;
    }
    // A negative stage reads "Starting". Otherwise the step name is looked up by index.
    String stage = now.stage >= 0 ? BuildSteps.NAMES[now.stage] : "Starting";
    String left = BuildTime.leftWords(now.left);
    show(
        a,
        start(
            "running",
            "build",
            now.mods ? now.name + " with mods" : now.name,
            now.mods
                ? now.detail
                : stage
                    + (now.stagePercent >= 0 ? ", " + now.stagePercent + " % of this step" : "")
                    + ". "
                    + (left.isEmpty() ? "" : left + ". ")
                    + "Before each game the queue waits while the phone is hot, the battery"
                    + " is low or a game runs. It goes on with the screens off.",
            now.percent + " %"),
        keys(
            new String[] {"A", "Game page"},
            new String[] {"Y", "Stop"},
            new String[] {"B", "Home"},
            new String[] {"L", ""},
            new String[] {"R", "Tabs"}));
  }

  private static BottomScreen.Explain start(
      Object key, String icon, String title, String text, CharSequence value) {
    BottomScreen.Explain x = new BottomScreen.Explain();
    // The "builds:" prefix separates this page's explanation keys. The place text follows the open
    // tab.
    x.key = "builds:" + key;
    x.icon = icon;
    x.title = title;
    x.place = NOW.equals(tab) ? "Builds, now" : "Builds, history";
    // A null text becomes "".
    x.text = text == null ? "" : text;
    x.value = value;
    return x;
  }

  private static List<String[]> keys(String[]... rows) {
    List<String[]> out = new ArrayList<>();
    // Null rows are skipped.
    for (String[] r : rows) if (r != null) out.add(r);
    return out;
  }

  private static void show(Activity a, BottomScreen.Explain x, List<String[]> keys) {
    // The key hints are attached before the explanation goes to the bottom screen.
    x.keys = keys;
    BottomScreen.explain(a, x);
  }

  // ---------------------------------------------------------------- keys and clicks

  // L and R switch the tab, Y runs the focused row's Y action.
  private static final View.OnKeyListener KEYS =
      (v, code, e) -> {
        // Only the first key-down counts. Held-key repeats are ignored, so holding L flips the tab
        // once, not over and over.
        if (e.getAction() != KeyEvent.ACTION_DOWN || e.getRepeatCount() != 0)
          return false;
        // With two tabs, L and R both toggle. The tab change clears the expanded record and
        // rebuilds the page.
        if (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1) {
          Haptics.play(v, Haptics.Word.TICK);
          tab = NOW.equals(tab) ? HISTORY : NOW;
          expanded = null;
          render();
          return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_Y) {
          // Views without a Y action return false, so the key goes on to the default handling.
          Runnable run = yOf.get(v);
          if (run != null) {
            Haptics.play(v, Haptics.Word.HEAVY);
            run.run();
            return true;
          }
        }
        return false;
      };
}
