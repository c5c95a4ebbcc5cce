package dev.peanuts.amiibo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import dev.peanuts.Bridge;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ingame.Look;
import dev.peanuts.ui.AmiiboShow;
import dev.peanuts.ui.MenuFeel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The session's amiibo watch, held for the activity's lifetime: whether
 * the game is listening, whether an amiibo is on the stand, whether an
 * opening movie is playing. It lights the host while the game searches
 * and shows the card when a search has run long enough.
 *
 * <p>Everything here is gated by the title's own saved switch. A waiter
 * thread follows the library's listener state, and while it is open a
 * poller runs on the UI thread.
 */
public final class AmiiboWatch {

  /** Log tag. */
  static final String TAG = "peanuts";
  /** Poll period, ms. */
  static final long TICK_MS = 150L;
  /** How long a search must run before the card shows, ms. */
  static final long CARD_AFTER_MS = 400L;
  /** How long each library wait blocks, ms. */
  static final int WAIT_MS = 30_000;
  /** Keys the card understands; 0 means none of them. */
  static final int K_A = 1, K_B = 2, K_LEFT = 3, K_RIGHT = 4;

  /** What the card asks of its host. */
  public interface Host {
    /** The host's keys; index 0 acts as A, index 1 as B. */
    int[] keys();
    boolean menuOpen();
    void lit(boolean on);
    void openTab();
    void closeMenus();
  }

  private static final Handler UI = new Handler(Looper.getMainLooper());
  /** Decodes opening pictures off the UI thread. */
  private static final ExecutorService SHOW_IO =
      Executors.newSingleThreadExecutor();

  private static Activity act;
  private static FrameLayout root;
  private static Host host;
  private static String titleId;
  private static volatile Thread waiter;
  private static boolean open;
  private static boolean resumed;
  private static boolean seen;
  private static boolean lit;
  /** The search generation last answered, so one search shows one card. */
  private static int handled = -1;
  private static AmiiboCard card;
  private static AmiiboShow show;
  /** Key of a picked amiibo whose movie waits until it is on the stand. */
  private static String readyKey;
  /** The last observed state; listeners keyed to it refresh. */
  private static AmiiboStand.Status last = AmiiboStand.parse("");
  private static final List<Runnable> listeners = new ArrayList<>();

  /** Keys whose DOWN this class took, so their UP goes too. */
  private static final Set<Integer> taken = new HashSet<>();

  private AmiiboWatch() {}

  /**
   * Hook this session, or leave it alone - the switch is read here.
   */
  public static void attach(Activity activity, FrameLayout frame, Host h) {
    String title = activity.getIntent().getStringExtra("title_id");
    if (!AmiiboSwitch.on(activity, title)) {
      Log.i(TAG, "amiibo: off for this game; the stand is not watched");
      return;
    }
    act = activity;
    root = frame;
    host = h;
    titleId = title;
    // The fields are static and outlive an earlier activity, so each session starts from idle.
    handled = -1;
    seen = false;
    lit = false;
    open = false;
    card = null;
    show = null;
    readyKey = null;
    last = AmiiboStand.parse("");
    activity.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityResumed(Activity a) {
            // The act checks ignore callbacks for an activity that a newer attach has replaced.
            if (a == act) {
              resumed = true;
              follow();
            }
          }

          @Override public void onActivityPaused(Activity a) {
            if (a == act) {
              resumed = false;
              UI.removeCallbacks(tick);
            }
          }

          @Override public void onActivityDestroyed(Activity a) {
            if (a != act) {
              return;
            }
            if (lit && host != null) {
              host.lit(false);
            }
            lit = false;
            resumed = false;
            open = false;
            UI.removeCallbacks(tick);
            act = null;
            root = null;
            host = null;
            listeners.clear();
            // Nulling the waiter lets its loop end after the current wait.
            waiter = null;
          }

          @Override public void onActivityCreated(Activity a, Bundle s) {}

          @Override public void onActivityStarted(Activity a) {}

          @Override public void onActivityStopped(Activity a) {}

          @Override public void onActivitySaveInstanceState(Activity a,
                                                            Bundle s) {}
        });
    Thread t = new Thread(AmiiboWatch::waitForTheGame, "peanuts-amiibo-wait");
    t.setDaemon(true);
    waiter = t;
    t.start();
  }

  /** Waits on the library's listener state; answers on the UI thread. */
  private static void waitForTheGame() {
    int prot = 0;
    // The loop runs only while this thread is still the session's waiter. Destroy nulls the field
    // and attach replaces it, so an old waiter ends once its current wait returns, up to WAIT_MS
    // later.
    while (Thread.currentThread() == waiter) {
      int next = Bridge.amiiboWaitLibSafe(prot, WAIT_MS);
      if (next == -1) {
        Log.i(TAG, "amiibo: the host has it off for this game");
        return;
      }
      // -2 retries after a second; an interrupt ends the thread.
      if (next == -2) {
        try {
          Thread.sleep(1_000);
        } catch (InterruptedException stop) {
          return;
        }
        continue;
      }
      // An unchanged state just waits again; only a change is posted.
      if (next == prot) {
        continue;
      }
      prot = next;
      // State 1 means the game is listening; every other value counts as closed.
      final boolean now = prot == 1;
      // open and act belong to the UI thread. The session may be gone by the time this runs, hence
      // the act check.
      UI.post(() -> {
        if (act == null) {
          return;
        }
        open = now;
        follow();
      });
    }
  }

  /** Start or stop the tick to match whether anything is worth polling. */
  private static void follow() {
    // Cleared first so at most one tick chain is ever posted.
    UI.removeCallbacks(tick);
    if (open && resumed) {
      UI.post(tick);
      return;
    }
    // With the listener closed, one last step still runs, so a card left up is hidden and the
    // light goes off.
    if (!open && act != null) {  // a stale card still deserves an answer
      try {
        step();
      } catch (RuntimeException e) {
        Log.w(TAG, "amiibo watch", e);
      }
    }
  }

  private static final Runnable tick = new Runnable() {
    @Override public void run() {
      // The tick stops itself when paused or closed; follow() restarts it.
      if (!resumed || !open) {
        return;
      }
      try {
        step();
      } catch (RuntimeException e) {
        Log.w(TAG, "amiibo watch", e);
      }
      UI.postDelayed(this, TICK_MS);
    }
  };

  /** The last observed state; {@code parse("")} is idle. */
  public static AmiiboStand.Status status() {
    return last;
  }
  /** The game this session is for. */
  public static String titleId() {
    return titleId;
  }

  /** A state listener, dropped with the session. Re-adds are once. */
  public static void listen(Runnable r) {
    if (!listeners.contains(r)) {
      listeners.add(r);
    }
  }

  public static void unlisten(Runnable r) {
    listeners.remove(r);
  }

  private static void step() {
    Activity a = act;
    if (a == null) {
      return;
    }
    AmiiboStand.Status st = AmiiboStand.now();
    // Listeners run only when state, search generation, the amiibo on the stand or the ready key
    // differ.
    boolean changed = st.state != last.state || st.search != last.search
        || !st.on.equals(last.on) || !st.ready.equals(last.ready);
    AmiiboStand.Status prev = last;
    last = st;
    // The library being seen is recorded once per session.
    if (st.lib && !seen) {
      seen = true;
      AmiiboStand.seen(a.getFilesDir(), titleId);
    }
    boolean now = st.searching();
    if (now != lit && host != null) {
      lit = now;
      host.lit(now);
    }
    if (changed) {
      for (Runnable r : new ArrayList<>(listeners)) {
        r.run();
      }
    }
    // a pick placed ahead shows once it is actually up
    if (readyKey != null && st.onStand() && st.on.equals(readyKey)
        && !prev.on.equals(readyKey)) {
      String key = readyKey;
      readyKey = null;
      showFor(AmiiboStore.find(a.getFilesDir(), key), null);
    }
    if (card != null && !card.leaving()) {
      if (now) {
        if (host != null && host.menuOpen()) {
          hideCard();  // the host owns the screen now
        }
      } else {
        hideCard();  // the search is over
      }
    }
    // A card needs all of these: a search is on, it is a new search generation, it has run at
    // least CARD_AFTER_MS, and no movie is playing.
    if (!now || st.search == handled || st.searchingMs < CARD_AFTER_MS
        || show != null) {
      return;
    }
    // The generation is marked before the menu and preference checks. A search the menu took, or
    // one the preference silenced, never brings a card later.
    handled = st.search;
    if (host != null && host.menuOpen()) {
      return;  // the host's menu is in charge of this search
    }
    int when = PeanutsPrefs.amiiboWhen(a);
    // 1 never shows a card. 2 presses the first match at once when it was placed in this game
    // before.
    if (when == 1) {
      return;
    }
    AmiiboDb db = AmiiboStand.db(a);
    Set<String> figs = AmiiboPage.ids(db.fitting(titleId));
    List<AmiiboStore.Own> matches =
        AmiiboStore.forGame(AmiiboStore.list(a.getFilesDir()), titleId, figs);
    if (when == 2 && !matches.isEmpty()) {
      // A positive first slot means it was placed in this game before.
      long[] slot = AmiiboStore.placedIn(matches.get(0), titleId);
      if (slot[0] > 0) {  // placed in this game before - press it at once
        place(matches.get(0));
        return;
      }
    }
    showCard(matches, db, figs.size());
  }

  /** Show the card; every path that wants it goes through here. */
  private static void showCard(List<AmiiboStore.Own> matches, AmiiboDb db,
                               int total) {
    Activity a = act;
    if (a == null || root == null) {
      return;
    }
    // Only one card exists at a time.
    if (card != null) {
      hideCard();  // a stale one yields, quietly
    }
    AmiiboCard c = new AmiiboCard(a, matches, db, titleId, total, padAttached(),
        new AmiiboCard.Act() {
          @Override public void place(AmiiboStore.Own own) {
            AmiiboWatch.place(own);
          }

          @Override public void choose() {
            hideCard();
            if (host != null) {
              host.openTab();
            }
          }

          @Override public void notNow() {
            hideCard();
          }
        });
    card = c;
    // -1 by -1 fills the frame.
    root.addView(c, new FrameLayout.LayoutParams(-1, -1));
    c.show();
    MenuFeel.open(c);
  }

  private static void hideCard() {
    // card is cleared before hide, so anything hide triggers sees no card.
    final AmiiboCard c = card;
    card = null;
    if (c != null) {
      c.hide(null);
    }
  }

  /** Press {@code own} now, behind its movie when pictures are on. */
  public static void place(AmiiboStore.Own own) {
    Activity a = act;
    if (a == null || own == null) {
      return;
    }
    // The picture is taken before hideCard, which drops the card reference.
    Bitmap pic = card != null ? card.pictures.get(own.id) : null;
    hideCard();
    if (host != null) {
      host.closeMenus();
    }
    // The press is handed to showFor. With pictures off it runs at once; otherwise it goes to the
    // movie.
    showFor(own, () -> AmiiboStand.place(a, own, titleId), pic);
  }

  /**
   * Put {@code own} on the stand straight away. When the stand answers
   * that it will be ready later, its movie waits until it is up; when it
   * is placed at once, the movie plays now.
   *
   * @return whether the stand took it
   */
  public static boolean placeAhead(AmiiboStore.Own own) {
    Activity a = act;
    if (a == null || own == null) {
      return false;
    }
    int result = AmiiboStand.place(a, own, titleId);
    // 2 means the stand takes it later, so its movie waits on readyKey; 1 means it is up now. Any
    // positive result counts as taken.
    if (result == 2) {
      readyKey = own.key;
    }
    if (result == 1) {
      if (host != null) {
        host.closeMenus();
      }
      showFor(own, null);
    }
    return result > 0;
  }

  /** The listed copy for an id, or one made from the list; null when
   *  neither can be had. */
  public static AmiiboStore.Own ownCopy(String id) {
    Activity a = act;
    if (a == null) {
      return null;
    }
    try {
      AmiiboStore.Own own = AmiiboStore.listed(a.getFilesDir(), id);
      return own != null ? own : AmiiboStore.fromList(a.getFilesDir(), id);
    } catch (IOException e) {
      Log.w(TAG, "amiibo: cannot keep " + id, e);
      return null;
    }
  }

  /** Take the amiibo off the stand. */
  public static void takeOff() {
    // Dropping the pending pick keeps a removed amiibo from playing its movie later.
    readyKey = null;
    AmiiboStand.remove();
  }

  private static void showFor(AmiiboStore.Own own, Runnable save) {
    showFor(own, save, null);
  }

  /**
   * The movie for {@code own} when the pictures switch allows it, its
   * picture reused from the card where it has one; otherwise
   * {@code save} just runs.
   */
  private static void showFor(AmiiboStore.Own own, Runnable save, Bitmap pic) {
    Activity a = act;
    if (a == null || root == null || own == null
        || !AmiiboSwitch.picturesOn(a)) {
      if (save != null) {
        save.run();
      }
      return;
    }
    String name = AmiiboStand.db(a).get(own.id).title();
    // Whichever arrives first, the decoded picture or the 500 ms fallback, starts the movie; the
    // later one finds done set and does nothing. Both run on the UI thread, so a plain array is
    // enough.
    boolean[] done = new boolean[] {false};
    Consumer<Bitmap> begin = bmp -> {
      if (done[0] || act == null || root == null) {
        return;
      }
      done[0] = true;
      if (show != null) {
        show.skip();
      }
      show = AmiiboShow.play(root, bmp, name,
          () -> {
            if (save != null) {
              save.run();
            }
          },
          () -> show = null);
    };
    if (pic != null) {
      begin.accept(pic);  // the card's decode - nothing to wait for
      return;
    }
    Context app = a.getApplicationContext();
    // Pictures are decoded 380 dp wide.
    int w = Look.dp(a, 380f);
    SHOW_IO.execute(() -> {
      Bitmap decoded;
      try {
        decoded = AmiiboPictures.decode(AmiiboPictures.file(app, own.id), w);
      } catch (RuntimeException e) {
        Log.w(TAG, "amiibo picture " + own.id, e);
        decoded = null;
      }
      // Copied so the lambda captures an effectively final value.
      Bitmap result = decoded;
      UI.post(() -> begin.accept(result));
    });
    // past the moment, waiting is worse than playing without a picture
    UI.postDelayed(() -> begin.accept(null), 500);
  }

  /** Route a physical key to the movie or the open card. */
  public static boolean key(KeyEvent e) {
    int code = e.getKeyCode();
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      if (show != null) {  // a key skips the movie
        // Recording the code means the matching UP is consumed too.
        taken.add(code);
        // Only the first press skips; repeats are swallowed.
        if (e.getRepeatCount() == 0) {
          show.skip();
        }
        return true;
      }
      AmiiboCard c = card;
      if (c == null || c.leaving() || host == null) {
        return false;
      }
      int[] keys = host.keys();
      // host.keys() must have at least two entries. DPAD_CENTER also acts as A, and BACK also acts
      // as B.
      int which = (code == keys[0] || code == KeyEvent.KEYCODE_DPAD_CENTER)
          ? K_A
          : (code == keys[1] || code == KeyEvent.KEYCODE_BACK) ? K_B
          : code == KeyEvent.KEYCODE_DPAD_LEFT ? K_LEFT
          : code == KeyEvent.KEYCODE_DPAD_RIGHT ? K_RIGHT : 0;
      // other pad buttons and up/down are swallowed while the card is up;
      // a held left or right repeats like a held key
      if (which == 0 && !KeyEvent.isGamepadButton(code)
          && code != KeyEvent.KEYCODE_DPAD_UP
          && code != KeyEvent.KEYCODE_DPAD_DOWN) {
        return false;
      }
      taken.add(code);
      // A and B act once per press, while left and right act on every repeat.
      if (which != 0 && (e.getRepeatCount() == 0 || which == K_LEFT
          || which == K_RIGHT)) {
        c.key(which);
      }
      return true;
    }
    // An UP is consumed only when this class took its DOWN.
    return taken.remove(code);
  }

  /** Is a real gamepad attached, right now. */
  private static boolean padAttached() {
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice dev = InputDevice.getDevice(id);
      // Virtual devices do not count as a pad.
      if (dev != null && !dev.isVirtual()
          && dev.supportsSource(InputDevice.SOURCE_GAMEPAD)) {
        return true;
      }
    }
    return false;
  }
}
