package dev.peanuts.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.ui.BottomPanel;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;
import dev.peanuts.ui.Pads;

/**
 * A full-screen local page.
 *
 * <p>On a window wide enough for two columns, the side content sits in a card beside the main column;
 * otherwise everything stacks in one column.</p>
 */
final class LocalPage {
  final Activity activity;
  final Dialog dialog;

  /** Is there room for two columns? Decided once, when the page is built. */
  final boolean wide;

  /** Whether a gamepad was connected when the page was built. */
  final boolean pad;

  /** The column holding the progress bar and the page's action buttons. */
  final LinearLayout keys;

  private final LinearLayout root;
  final LinearLayout main;
  private final ScrollView mainScroll;
  private final ProgressBar wait;

  /** Each on-screen glyph's button, by the keycode that presses it. */
  private final SparseArray<View> faces = new SparseArray<>();

  /** Every action on the page, so a long request can freeze them all. */
  private final java.util.List<View> buttons = new java.util.ArrayList<>();

  /** Run when the page is cancelled. */
  private Runnable back;

  /** Where an item's own detail goes — off to the side when wide, the main column otherwise. */
  final LinearLayout side;

  LocalPage(Activity activity, CharSequence title, CharSequence subtitle, boolean geometry) {
    this.activity = activity;
    Resources res = activity.getResources();
    Configuration cfg = res.getConfiguration();
    // Wide needs the geometry flag, at least 600dp of width, and width at least 1.25 times the
    // height. A 960×600dp window is wide (960 ≥ 750); an 800×720dp one is not (800 < 900). This is
    // fixed at construction and is not re-evaluated on resize.
    wide = geometry && cfg.screenWidthDp >= 600 && cfg.screenWidthDp >= cfg.screenHeightDp * 1.25f;
    pad = Pads.connected(activity);

    dialog = new Dialog(activity, R.style.Theme_Banana);
    root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(PUi.col(activity, R.color.bn_bg));
    root.addView(PUi.header(activity, PUi.back(activity, Feel.button(v -> dialog.cancel())), title, subtitle, null),
                 PUi.fill());

    main = column(activity);
    mainScroll = scroll(activity, main);
    keys = column(activity);
    // Shown while an action waits.
    wait = PUi.progress(activity);
    wait.setIndeterminate(true);
    wait.setVisibility(View.GONE);
    keys.addView(wait, PUi.fill());

    if (wide) {
      // Top-aligned: two columns whose heights the layout cannot and should not equalise.
      LinearLayout row = PUi.row(activity);
      row.setGravity(Gravity.TOP);
      row.setBaselineAligned(false);
      row.addView(mainScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      // The side column and the keys share one card.
      LinearLayout sideCard = PUi.card(activity);
      side = column(activity);
      sideCard.addView(side, PUi.fill());
      // When the window is wide, the action column sits inside the side card and scrolls with it.
      PUi.add(sideCard, keys, 14);
      ScrollView sideScroll = scroll(activity, sideCard);
      LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
      sp.leftMargin = PUi.dp(activity, 18);
      row.addView(sideScroll, sp);
      root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    } else {
      // When the window is narrow, side is the same view as main, so side content is appended
      // below the main content.
      side = main;
      root.addView(mainScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      root.addView(keys, PUi.fill());
    }

    // Centre content on wide windows instead of hugging the edge; safe area first, then IME.
    final int dp = PUi.dp(activity, wide ? 1100 : 640);
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
      // Before the first layout the width is 0, so the display width stands in.
      int view = v.getWidth() > 0 ? v.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
      // A narrower gutter on windows under 360dp.
      int pad = Math.max(PUi.dp(activity, cfg.screenWidthDp < 360 ? 16 : 20), (view - bars.left - bars.right - dp) / 2);
      v.setPadding(bars.left + pad, bars.top + PUi.dp(activity, 8),
                   pad + bars.right, Math.max(bars.bottom, ime) + PUi.dp(activity, 16));
      // Consumed here so no child applies the same insets a second time.
      return WindowInsets.CONSUMED;
    });

    dialog.setContentView(root);
    Window win = dialog.getWindow();
    if (win != null) {
      // Draw edge to edge; the insets listener pads the content.
      win.setDecorFitsSystemWindows(false);
      win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    dialog.setOnKeyListener((d, k, e) -> key(k, e));
    // Only cancel paths reach back: the header arrow, the Back button and the B key. close()
    // dismisses without cancelling, so back does not run.
    dialog.setOnCancelListener(d -> { if (back != null) back.run(); });
  }

  /** Sets what runs when the page is cancelled. */
  LocalPage onBack(Runnable run) {
    back = run;
    return this;
  }

  void show(View opening) {
    dialog.show();
    Window win = dialog.getWindow();
    // Handed over after show() so the helper receives the window that is actually on screen.
    if (win != null) padFocus(win);
    // With no opening view, focus is left to the dialog's default.
    if (opening != null) opening.requestFocus();
    Feel.page(root, 0);
  }

  void close() { dialog.dismiss(); }

  /** Adds an action button to the footer; an X or Y face also presses it from the pad. */
  PUi.Action button(LinearLayout footer, String gameFace, CharSequence label, PUi.Kind kind, View.OnClickListener click) {
    PUi.Action button = PUi.action(activity, 0, label, kind, click);
    button.setMinimumHeight(PUi.dp(activity, 50));
    face(button, gameFace);
    PUi.add(footer, button, 10);
    buttons.add(button);
    // Only X and Y become key shortcuts. B is handled in key(), and other faces get a glyph only.
    if ("X".equals(gameFace)) faces.put(KeyEvent.KEYCODE_BUTTON_X, button);
    if ("Y".equals(gameFace)) faces.put(KeyEvent.KEYCODE_BUTTON_Y, button);
    return button;
  }

  /** The back row's button. */
  PUi.Action backButton(LinearLayout footer) {
    return button(footer, "B", "Back", PUi.Kind.TONAL, Feel.button(v -> dialog.cancel()));
  }

  /** Draws the pad glyph beside a button's words, only when a gamepad is connected. */
  private void face(PUi.Action button, String gameFace) {
    if (gameFace == null || !pad) return;
    boolean banana = button.kind == PUi.Kind.PRIMARY;
    button.icon.setImageDrawable(new BottomPanel.KeyGlyph(activity, gameFace,
        PUi.col(activity, banana ? R.color.bn_on_banana : R.color.bn_text),
        PUi.col(activity, banana ? R.color.bn_banana : R.color.bn_tint)));
    button.icon.setVisibility(View.VISIBLE);
  }

  private boolean key(int k, KeyEvent e) {
    if (k == KeyEvent.KEYCODE_BUTTON_B) {
      // Both halves of B are consumed so nothing else handles the key. Only a completed press
      // cancels: the up event, not cancelled.
      if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) dialog.cancel();
      return true;
    }
    View target = faces.get(k);
    // A hidden face button does not swallow its key; the key falls through, and false is returned.
    if (target != null && target.isShown()) {
      // One click per physical press. Repeats and disabled (busy) buttons are consumed but do
      // nothing.
      if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && target.isEnabled()) {
        target.performClick();
      }
      return true;
    }
    return false;
  }

  /** Freeze the page while a request is out, so two taps cannot become two runs. */
  void busy(boolean on) {
    wait.setVisibility(on ? View.VISIBLE : View.GONE);
    // This also freezes the Back button. The header arrow and the B key still cancel. busy(false)
    // re-enables every registered button, whatever its state was before.
    for (View view : buttons) view.setEnabled(!on);
  }

  void reveal(View row) {
    // Posted so the row has been laid out before the scroll view brings it into view.
    mainScroll.post(() -> row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true));
  }

  /**
   * Lets the game pad reach an alert dialog: B cancels, and the positive and negative buttons show
   * A and B glyphs when a pad is connected.
   */
  static void keys(AlertDialog dialog) {
    Context c = dialog.getContext();
    final boolean pad = Pads.connected(c);
    dialog.setOnKeyListener((d, k, e) -> {
      // Only B is taken. Every other key keeps the alert dialog's own handling.
      if (k != KeyEvent.KEYCODE_BUTTON_B) return false;
      if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) d.cancel();
      return true;
    });
    dialog.setOnShowListener(d -> {
      Window win = dialog.getWindow();
      if (win != null) padFocus(win);
      // Indices pair up: A with the positive button, B with the negative one.
      String[] faces = {"A", "B"};
      int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
      for (int i = 0; i < which.length; i++) {
        Button button = dialog.getButton(which[i]);
        if (button == null || button.getVisibility() != View.VISIBLE) continue;
        if (pad) {
          button.setCompoundDrawablesRelativeWithIntrinsicBounds(
              new BottomPanel.KeyGlyph(c, faces[i], button.getCurrentTextColor(), PUi.col(c, R.color.bn_card), 20),
              null, null, null);
          button.setCompoundDrawablePadding(PUi.dp(c, 8));
        }
        // The positive button takes focus unless a text field already has it.
        if (i == 0 && !(dialog.getCurrentFocus() instanceof EditText)) button.requestFocus();
      }
    });
  }

  /** Explains why something is unavailable, with a "Try again" button when it may be retried. */
  static void explain(Activity host, LocalText.Why why, Runnable again) {
    if (why == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(host)
        .setTitle(why.title)
        .setMessage(why.text)
        .setNegativeButton("Back", null);
    // The retry button appears only when the reason allows a retry and a runnable was given.
    // Otherwise only Back is shown.
    if (why.again && again != null) {
      builder.setPositiveButton("Try again", Feel.confirm((d, w) -> again.run()));
    }
    AlertDialog dialog = builder.create();
    Feel.dialog(dialog);
    keys(dialog);
    dialog.show();
  }

  /** Hands the window to the native PadFocus helper, if the build has it. */
  private static void padFocus(Window window) {
    // Any reflective failure is ignored: a missing class or method, no access, or an exception
    // thrown inside watch (which arrives wrapped as InvocationTargetException).
    try {
      Class<?> kit = Class.forName("dev.daltavik.android.PadFocus");
      java.lang.reflect.Method watch = kit.getDeclaredMethod("watch", Window.class);
      watch.setAccessible(true);
      watch.invoke(null, window);
    } catch (ReflectiveOperationException ignore) {
      // Without it, the page still works.
    }
  }

  static LinearLayout column(Context c) {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  private static ScrollView scroll(Context c, View content) {
    ScrollView scroll = new ScrollView(c);
    // Fill the viewport so short content still spans the height. Padding is not clipped, so
    // content scrolls under the inset padding.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
    return scroll;
  }

  /** A key/value row — a label, and a value pushed to the end, with an optional control on the right. */
  static LinearLayout value(Context c, CharSequence key, CharSequence value, View control) {
    LinearLayout row = PUi.row(c);
    row.setMinimumHeight(PUi.dp(c, 52));
    // The end padding shrinks to 6dp when a control follows, since the control adds its own 6dp
    // margin.
    row.setPadding(PUi.dp(c, 16), 0, PUi.dp(c, control != null ? 6 : 16), 0);
    row.setBackground(PUi.round(PUi.col(c, R.color.bn_tint), PUi.dp(c, 18), 0, 0));
    row.addView(PUi.text(c, key, 15, R.color.bn_text, 600), PUi.weight());
    TextView v = PUi.text(c, value, 14, R.color.bn_text_2, 400);
    // The key takes the spare width. A long value is cut to one line with an ellipsis rather than
    // wrapping.
    v.setSingleLine(true);
    v.setEllipsize(TextUtils.TruncateAt.END);
    row.addView(v, PUi.wrap());
    if (control != null) {
      LinearLayout.LayoutParams cp = PUi.wrap();
      cp.leftMargin = PUi.dp(c, 6);
      row.addView(control, cp);
    }
    return row;
  }

  /** A checked row — the check disc, then the text, with an optional note at the end. */
  static LinearLayout check(Context c, CharSequence text, CharSequence now) {
    LinearLayout row = PUi.row(c);
    row.setMinimumHeight(PUi.dp(c, 30));
    row.addView(disc(c, null, 26), new LinearLayout.LayoutParams(PUi.dp(c, 26), PUi.dp(c, 26)));
    TextView label = PUi.text(c, text, 14.5f, R.color.bn_text, 400);
    label.setPadding(PUi.dp(c, 12), 0, PUi.dp(c, 8), 0);
    row.addView(label, PUi.weight());
    if (now != null) {
      row.addView(PUi.text(c, now, 13, R.color.bn_text_2, 400), PUi.wrap());
    }
    return row;
  }

  /** One numbered step, beside its optional title and its words. */
  static LinearLayout step(Context c, int n, CharSequence name, CharSequence text, boolean file) {
    LinearLayout row = PUi.row(c);
    row.setGravity(Gravity.TOP);
    row.setPadding(PUi.dp(c, 14), PUi.dp(c, 14), PUi.dp(c, 14), PUi.dp(c, 14));
    // The highlighted step stands forward — a raised card, hairline-edged — so the eye finds it first.
    row.setBackground(file
        ? PUi.round(PUi.col(c, R.color.bn_card), PUi.dp(c, 20), PUi.col(c, R.color.bn_card_stroke), PUi.dp(c, 1))
        : PUi.round(PUi.col(c, R.color.bn_tint), PUi.dp(c, 18), 0, 0));
    // The highlighted step gets the larger 32dp disc; other steps use 26dp.
    row.addView(disc(c, String.valueOf(n), file ? 32 : 26),
        new LinearLayout.LayoutParams(PUi.dp(c, file ? 32 : 26), PUi.dp(c, file ? 32 : 26)));
    LinearLayout col = column(c);
    col.setPadding(PUi.dp(c, 14), 0, 0, 0);
    if (name != null) {
      col.addView(PUi.text(c, name, 15.5f, R.color.bn_text, 700));
    }
    TextView v = PUi.text(c, text, 13.5f, name != null ? R.color.bn_text_2 : R.color.bn_text, 400);
    if (name != null) v.setPadding(0, PUi.dp(c, 4), 0, 0);
    col.addView(v);
    row.addView(col, PUi.weight());
    return row;
  }

  /** A note row with an icon; with a listener it becomes tappable and shows a chevron. */
  static LinearLayout note(Context c, String ic, CharSequence text, View.OnClickListener more) {
    LinearLayout row = PUi.row(c);
    row.setGravity(Gravity.TOP);
    row.setPadding(PUi.dp(c, 14), PUi.dp(c, 14), PUi.dp(c, 14), PUi.dp(c, 14));
    row.setBackground(PUi.ripple(c, PUi.round(PUi.col(c, R.color.bn_tint), PUi.dp(c, 18), 0, 0)));
    ImageView icon = new ImageView(c);
    icon.setImageDrawable(Icons.get(c, ic, Icons.Ink.NORMAL));
    // The words say it; the icon is hidden from screen readers.
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(icon, new LinearLayout.LayoutParams(PUi.dp(c, 22), PUi.dp(c, 22)));
    TextView label = PUi.text(c, text, 13.5f, R.color.bn_text_2, 400);
    label.setPadding(PUi.dp(c, 12), 0, 0, 0);
    row.addView(label, PUi.weight());
    if (more != null) {
      row.setFocusable(true);
      row.setClickable(true);
      row.setOnClickListener(Feel.row(more));
      ImageView go = new ImageView(c);
      go.setImageDrawable(PUi.icon(c, R.drawable.ic_chevron, R.color.bn_text_2));
      go.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      row.addView(go, new LinearLayout.LayoutParams(PUi.dp(c, 20), PUi.dp(c, 20)));
    }
    return row;
  }

  /** A glyph in a banana circle, or a check mark when there is no glyph. */
  static View disc(Context c, String glyph, int dp) {
    if (glyph == null) {
      ImageView mark = new ImageView(c);
      mark.setImageDrawable(Icons.get(c, "check", Icons.Ink.ON_BANANA));
      mark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      // For a 26dp disc, the padding is 26/6 ≈ 4.3dp and the corner radius is 13dp, so the
      // background is a full circle.
      int p = PUi.dp(c, dp / 6f);
      mark.setPadding(p, p, p, p);
      mark.setBackground(PUi.round(PUi.col(c, R.color.bn_banana), PUi.dp(c, dp / 2f), 0, 0));
      // The words say it; this only says it faster — do not hand a screen reader the name of a glyph.
      mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      return mark;
    }
    // The 32dp disc uses 15sp text; the 26dp disc uses 13sp.
    TextView v = PUi.text(c, glyph, dp > 28 ? 15 : 13, R.color.bn_on_banana, 800);
    v.setGravity(Gravity.CENTER);
    v.setIncludeFontPadding(false);
    v.setBackground(PUi.round(PUi.col(c, R.color.bn_banana), PUi.dp(c, dp / 2f), 0, 0));
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;
  }

  static TextView label(Context c, CharSequence text) {
    TextView label = PUi.section(c, text);
    // The accent colour marks the section head.
    label.setTextColor(PUi.col(c, R.color.bn_accent));
    // Drops the section's default padding so the head lines up with the rows.
    label.setPadding(0, 0, 0, 0);
    return label;
  }
}
