package dev.daltavik.android;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * The controllers applet screen over the game: one card per player, refreshed from the native
 * state every 100 ms. Cancel, OK and the on-screen join go back through Native.ctrlButton.
 */
final class CtrlScreen {
  /** Index of a player record's last column, the card's bottom line. */
  private static final int COLS = 4;

  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Written by changed(), which passes the view work to the main thread through UI.
   */
  private static volatile boolean open;
  private static GameActivity screen;
  private static View view;
  private static LinearLayout cards;
  private static TextView hint;
  private static Button ok;
  private static Button touchJoin;
  private static float dp;

  private static final Runnable TICK = new Runnable() {
    @Override public void run() {
      if (view == null) return;
      // A null native state reads as "closed", so this keeps polling instead of drawing.
      String[] rec = state().split("\n");
      if (rec.length == 0 || !rec[0].startsWith("open")) {
        UI.postDelayed(this, 100);  // not open: look again on the next tick
        return;
      }
      // rec[0]: columns 1 and 2 are the player range, 4 allows OK, 5 allows the on-screen join;
      // every further line is one player's card
      String[] head = rec[0].split("\t", -1);
      int min = num(head, 1), max = num(head, 2);
      boolean confirmable = num(head, 4) != 0;
      int selectable = num(head, 5);
      // For example: max 1 gives "1 player", min 1 and max 4 give "4 players", min 2 and max 4
      // give "2–4 players".
      String n = max == 1 ? "1 player"
          : ((min > 1 && min != max ? min + "–" + max : String.valueOf(max)) + " players");
      hint.setText(n + ". Press L + R on each controller in turn: the first is player 1. "
          + "A on a joined controller when everyone is in; B on player 1 cancels.");
      ok.setEnabled(confirmable);
      ok.setAlpha(confirmable ? 1f : 0.4f);
      // the on-screen join only when allowed and no gamepad is connected
      touchJoin.setVisibility(selectable != 0 && screen != null && !screen.gamepadConnected()
          ? View.VISIBLE : View.GONE);
      // the player count can change while the applet is up: rebuild the cards when it no longer
      // matches
      if (screen != null && cards.getChildCount() != rec.length - 1) {
        cards.removeAllViews();
        for (int i = 1; i < rec.length; i++) cards.addView(card(screen));
      }
      // Bounded by the child count too, since the cards are not rebuilt while screen is null.
      for (int i = 1; i < rec.length && i - 1 < cards.getChildCount(); i++)
        fill((LinearLayout) cards.getChildAt(i - 1), rec[i].split("\t", -1));
      // The tick reposts itself. Only hide() stops it, by removing the callback and clearing view.
      UI.postDelayed(this, 100);
    }
  };

  private CtrlScreen() {}

  /** The native side reports the applet opening or closing. */
  static void changed(boolean isOpen) {
    open = isOpen;
    UI.post(CtrlScreen::sync);
  }

  /** The game's screen taking over: draw if an applet is already open. */
  static void screen(GameActivity a) {
    screen = a;
    // Reads the state directly, because changed() may have fired before any screen existed.
    open = state().startsWith("open");
    sync();
  }

  /** The game's screen leaving: drop ours, and when it finishes while the applet is up, the
   *  applet gets a cancel. */
  static void gone(GameActivity a) {
    // An older screen leaving after a newer one took over must not tear down the newer one's
    // overlay.
    if (screen != a) return;
    hide();
    screen = null;
    // Only a finishing screen sends the cancel, the same code 0 as B. A screen that merely leaves
    // for a while keeps the applet open.
    if (open && a.isFinishing()) {
      Native.note("[RED] controller applet: the game's screen closed while it was up: the game gets a cancel");
      Native.ctrlButton(0);
    }
  }

  /** B on the applet: true when it consumed the press. */
  static boolean back() {
    if (!open) return false;
    Native.ctrlButton(0);
    return true;
  }

  private static String state() {
    byte[] s = Native.ctrlState();
    return s == null ? "closed" : new String(s, StandardCharsets.UTF_8);
  }

  private static void sync() {
    boolean showing = open && screen != null && !screen.isFinishing() && !screen.isDestroyed();
    // A view is built only when none exists, so repeated syncs never stack overlays.
    if (showing) { if (view == null) show(screen); }
    else hide();
  }

  private static void hide() {
    if (view == null) return;
    // The tick is removed before view is cleared, though a stray tick would stop on the null view
    // anyway.
    UI.removeCallbacks(TICK);
    if (view.getParent() instanceof FrameLayout) ((FrameLayout) view.getParent()).removeView(view);
    view = null;
  }

  private static void show(final GameActivity a) {
    // dp is kept in a static field for card(), button() and lp(), which must run after this.
    dp = a.getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(a);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setBackgroundColor(0xE0101418);
    root.setClickable(true);  // swallow the game's surface touches
    root.setFocusable(false);
    int pad = Math.round(24 * dp);
    root.setPadding(pad, pad, pad, pad);

    TextView title = text(a, "Controllers", 24, 0xFFFFFFFF);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    root.addView(title);
    hint = text(a, "", 15, 0xFFB8C4CC);
    root.addView(hint, lp(LinearLayout.LayoutParams.WRAP_CONTENT, 8));

    cards = new LinearLayout(a);
    cards.setOrientation(LinearLayout.HORIZONTAL);
    cards.setGravity(Gravity.CENTER);
    root.addView(cards, lp(LinearLayout.LayoutParams.MATCH_PARENT, 20));

    // Cancel, the on-screen join, and OK
    LinearLayout buttons = new LinearLayout(a);
    buttons.setGravity(Gravity.CENTER);
    Button cancel = button(a, "Cancel (B)", v -> Native.ctrlButton(0));
    touchJoin = button(a, "Join with on-screen controls", v -> Native.ctrlButton(2));
    ok = button(a, "OK (A)", v -> Native.ctrlButton(1));
    buttons.addView(cancel); buttons.addView(touchJoin); buttons.addView(ok);
    root.addView(buttons, lp(LinearLayout.LayoutParams.WRAP_CONTENT, 20));

    FrameLayout fl = a.rootView();
    int idx = fl.indexOfChild(a.panelView());
    // Inserted below the panel view so the panel still draws above. If there is no panel, it goes
    // on top.
    fl.addView(root, idx < 0 ? fl.getChildCount() : idx,
        new FrameLayout.LayoutParams(-1, -1));
    view = root;
    // The first tick runs at once, so the cards are filled before the first 100 ms pass.
    TICK.run();
  }

  private static LinearLayout card(GameActivity a) {
    LinearLayout c = new LinearLayout(a);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setGravity(Gravity.CENTER_HORIZONTAL);
    int p = Math.round(12 * dp);
    c.setPadding(p, p, p, p);
    c.addView(text(a, "", 18, 0xFFFFFFFF));   // title: Player <n>
    c.addView(text(a, "", 14, 0xFFFFFFFF));   // the controller, or "Press L + R"
    c.addView(text(a, "", 12, 0xFFB8C4CC));   // the record's last column
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(Math.round(150 * dp), Math.round(130 * dp));
    lp.setMargins(Math.round(6 * dp), 0, Math.round(6 * dp), 0);
    c.setLayoutParams(lp);
    return c;
  }

  private static void fill(LinearLayout c, String[] f) {
    if (f.length < COLS + 1) return;  // too short a record: leave the card as it was
    // f[1] is "-1" while no controller has joined this slot
    boolean unassigned = "-1".equals(f[1]);
    int colour = 0xFF2E3A44;  // the fallback when the record carries no usable colour
    if (!"-".equals(f[3]) && f[3].length() == 8) {
      // eight hex digits: the low byte is dropped and the colour drawn opaque
      try { colour = (int) (Long.parseLong(f[3], 16) >>> 8 | 0xFF000000L); }
      catch (NumberFormatException ignored) {}
    }
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(10 * dp);
    // An empty slot has a transparent fill and a grey outline.
    bg.setColor(unassigned ? 0 : colour);
    bg.setStroke(Math.round(2 * dp), unassigned ? 0xFF55626C : colour);
    c.setBackground(bg);
    ((TextView) c.getChildAt(0)).setText("Player " + f[0]);
    ((TextView) c.getChildAt(1)).setText(unassigned ? "Press L + R" : f[2]);
    ((TextView) c.getChildAt(1)).setAlpha(unassigned ? 0.6f : 1f);
    ((TextView) c.getChildAt(2)).setText(f[COLS]);
  }

  private static int num(String[] f, int i) {
    // A missing or unparsable column reads as 0, so OK stays disabled and the on-screen join stays
    // hidden.
    try { return i < f.length ? Integer.parseInt(f[i].trim()) : 0; }
    catch (NumberFormatException e) { return 0; }
  }

  private static TextView text(GameActivity a, String s, float size, int argb) {
    TextView t = new TextView(a);
    t.setText(s);
    t.setTextSize(size);
    t.setTextColor(argb);
    t.setGravity(Gravity.CENTER);
    return t;
  }

  private static Button button(GameActivity a, String s, View.OnClickListener l) {
    Button b = new Button(a);
    b.setText(s);
    b.setAllCaps(false);
    b.setFocusable(false);
    b.setOnClickListener(l);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
    lp.setMargins(Math.round(8 * dp), 0, Math.round(8 * dp), 0);
    b.setLayoutParams(lp);
    return b;
  }

  private static LinearLayout.LayoutParams lp(int w, int topDp) {
    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
    l.topMargin = Math.round(topDp * dp);
    return l;
  }
}
