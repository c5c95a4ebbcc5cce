/*
 * Builds a floating card that offers the player's owned amiibo for the current game: one large
 * tile with its name when there is one or none, or a row of up to five small tiles with a shared
 * name line when there are more. The selected index is held in at. Taps, the two buttons and key()
 * all resolve against own.get(at) and report through the Act callbacks rather than acting
 * themselves. show() and hide() slide the inner card in and out, and hide() removes the whole
 * frame from its parent once the animation ends.
 */
package dev.peanuts.amiibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.peanuts.ingame.Look;
import dev.peanuts.ui.MenuFeel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A card at the bottom of the screen that offers the owned amiibo to place, or a
// way to choose one when there are none.
final class AmiiboCard extends FrameLayout {
  /**
   * Callbacks the host supplies: place with the chosen owned amiibo, choose when none are owned,
   * and notNow to dismiss.
   */
  interface Act {
    void place(AmiiboStore.Own o);
    void choose();
    void notNow();
  }

  private final Activity activity;
  private final List<AmiiboStore.Own> own;
  private final AmiiboDb db;
  private final String titleId;
  private final int fits;
  private final boolean keys;
  private final Act act;
  /**
   * The visible panel; the outer frame only positions it at the bottom, and the show and hide
   * animations move this view, not the frame.
   */
  private final LinearLayout card = new LinearLayout(getContext());
  private final ArrayList<View> tiles = new ArrayList<>();
  // Pictures loaded for the tiles, by amiibo id.
  final Map<String, Bitmap> pictures = new HashMap<>();
  /**
   * Index into own of the selected amiibo; it stays 0 in the single or empty layout, where no
   * tiles are registered.
   */
  private int at;
  private TextView name, sub;
  private boolean leaving;

  AmiiboCard(Activity activity, List<AmiiboStore.Own> own, AmiiboDb db, String titleId, int fits, boolean keys, Act act) {
    super(activity);
    this.activity = activity; this.own = own; this.db = db; this.titleId = titleId;
    this.fits = fits; this.keys = keys; this.act = act;
    setClipChildren(false);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(Look.round(0xF5202124, Look.dp(activity, 20)));
    card.setElevation(Look.dp(activity, 12));
    int pad = Look.dp(activity, 14);
    card.setPadding(pad, pad, pad, pad);
    // Clickable so taps on the card's background are taken by the card, but not focusable, because
    // key navigation comes through key() rather than through view focus.
    card.setClickable(true);
    card.setFocusable(false);
    // The content is built before the card is added, so the card joins the frame already filled.
    build();
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    lp.bottomMargin = Look.dp(activity, 22);
    addView(card, lp);
  }

  private void build() {
    int shown = Math.min(own.size(), 5);
    // A row widens the card to fit its tiles, at least 340dp; a single amiibo, or
    // none, gets a fixed 372dp.
    int widthDp = own.size() > 1
        ? Math.max(340, 28 + shown * 66 + (shown - 1) * 6 + (own.size() > shown ? 30 : 0))
        : 372;
    int width = Look.dp(activity, widthDp);
    card.setMinimumWidth(width);

    // Two or more owned use the row layout and skip the single-tile layout below.
    if (own.size() > 1) {
      row(width);
      return;
    }

    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    // A null entry gives a tile with only the placeholder icon and no picture load.
    head.addView(tile(own.isEmpty() ? null : own.get(0), 104, false));

    LinearLayout words = new LinearLayout(activity);
    words.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(
        Look.dp(activity, width / activity.getResources().getDisplayMetrics().density - 104 - 28 - 14), -2);
    wl.setMarginStart(Look.dp(activity, 14));
    head.addView(words, wl);

    words.addView(eyebrow(null));
    name = text(own.isEmpty() ? "Choose an amiibo" : db.get(own.get(0).id).title(), 20, 0xFFE8EAED, true);
    LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-1, -2);
    nl.topMargin = Look.dp(activity, 4);
    words.addView(name, nl);
    // With none owned, the subtitle gives the count of fitting amiibo when fits is positive, and
    // otherwise a general hint.
    sub = text(own.isEmpty()
            ? (fits > 0 ? fits + " fit this game" : "Any of the app's list")
            : why(own.get(0)), 13, 0xFFB0B3B8, false);
    words.addView(sub);
    // The primary button says "Choose" with nothing owned; its handler in buttons() checks own the
    // same way.
    words.addView(buttons(own.isEmpty() ? "Choose" : "Place"));

    card.addView(head);
  }

  // Up to five owned amiibo in a row, the rest counted after them, with the
  // selected one's name and buttons below.
  private void row(int width) {
    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(eyebrow(null), new LinearLayout.LayoutParams(0, -2, 1));
    head.addView(text(own.size() + " of yours fit", 12, 0xFFB0B3B8, false));
    card.addView(head);

    LinearLayout line = new LinearLayout(activity);
    line.setGravity(Gravity.CENTER_VERTICAL);
    int shown = Math.min(own.size(), 5);
    for (int i = 0; i < shown; i++) {
      final int pos = i;
      FrameLayout t = tile(own.get(i), 62, true);
      // pos is copied to a final local so each listener keeps its own tile index; it is compared
      // with at when the tap happens.
      t.setOnClickListener(v -> { if (pos == at) act.place(own.get(at)); else select(pos); });
      // One tap selects, the next places it.
      t.setFocusable(false);
      LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(Look.dp(activity, 66), Look.dp(activity, 66));
      if (i > 0) tlp.setMarginStart(Look.dp(activity, 6));
      line.addView(t, tlp);
      tiles.add(t);
    }
    if (own.size() > shown) {
      // Seven owned shows five tiles followed by "+2".
      TextView more = text("+" + (own.size() - shown), 13, 0xFFB0B3B8, false);
      more.setGravity(Gravity.CENTER);
      line.addView(more, new LinearLayout.LayoutParams(Look.dp(activity, 30), -2));
    }
    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2, -2);
    ll.topMargin = Look.dp(activity, 10);
    card.addView(line, ll);

    name = text("", 18, 0xFFE8EAED, true);
    LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
        Look.dp(activity, width / (float) activity.getResources().getDisplayMetrics().density - 28), -2);
    nl.topMargin = Look.dp(activity, 8);
    card.addView(name, nl);
    sub = text("", 13, 0xFFB0B3B8, false);
    card.addView(sub);
    card.addView(buttons("Place"));

    // This must run after name and sub exist, since select() writes into both.
    select(0);
  }

  /**
   * Marks tile i with a focus foreground at full size and opacity, dims and shrinks the rest, then
   * shows that amiibo's title and reason; i must be a valid index in own and tiles.
   */
  private void select(int i) {
    at = i;
    for (int n = 0; n < tiles.size(); n++) {
      View t = tiles.get(n);
      boolean on = n == i;
      t.setForeground(on ? Look.focus(activity, 14) : null);
      t.animate().alpha(on ? 1f : 0.62f).scaleX(on ? 1f : 0.9f).scaleY(on ? 1f : 0.9f)
          .setDuration(140).setInterpolator(Look.OUT).start();
    }
    AmiiboStore.Own o = own.get(i);
    name.setText(db.get(o.id).title());
    sub.setText(why(o));
  }

  private String why(AmiiboStore.Own o) {
    // A nonzero first field means this amiibo was placed in this title before.
    return AmiiboStore.placedIn(o, titleId)[0] > 0
        ? "Last placed in this game" : "Fits this game";
  }

  /**
   * A null caption falls back to the default heading, and every call here passes null.
   */
  private View eyebrow(String caption) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    ImageView glyph = new ImageView(activity);
    Drawable d = Look.icon(activity, "amiibo", Look.Ink.MENU);
    if (d != null) glyph.setImageDrawable(d);
    row.addView(glyph, new LinearLayout.LayoutParams(Look.dp(activity, 16), Look.dp(activity, 16)));
    TextView t = text(caption != null ? caption : "Looking for an amiibo", 11.5f, 0xFFCDB48C, true);
    t.setAllCaps(true);
    t.setLetterSpacing(0.06f);
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-2, -2);
    tl.setMarginStart(Look.dp(activity, 6));
    row.addView(t, tl);
    return row;
  }

  private LinearLayout buttons(String go) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    // The handler reads own and at when pressed, so it follows the selection at that moment; with
    // nothing owned it asks to choose instead.
    row.addView(button("A", go, true, v -> {
      if (own.isEmpty()) act.choose();
      else act.place(own.get(at));
    }));
    LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(-2, -2);
    g.setMarginStart(Look.dp(activity, 8));
    row.addView(button("B", "Not now", false, v -> act.notNow()), g);
    LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-2, -2);
    rl.topMargin = Look.dp(activity, 12);
    row.setLayoutParams(rl);
    return row;
  }

  // With keys, a round glyph naming the key goes before the label.
  private View button(String glyphText, String label, boolean primary, View.OnClickListener go) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBackground(Look.round(primary ? 0xFFFFD54F : 0xFF2D2E31, Look.dp(activity, 19)));
    row.setMinimumHeight(Look.dp(activity, 38));
    // With key glyphs the left padding shrinks to 6dp so the round glyph sits near the pill's
    // edge; without them both sides get 16dp.
    int ins = keys ? 6 : 16;
    row.setPadding(Look.dp(activity, ins), 0, Look.dp(activity, 16), 0);
    if (keys) {
      TextView g = text(glyphText, 13, primary ? 0xFFFFD54F : 0xFFE8EAED, true);
      g.setGravity(Gravity.CENTER);
      g.setBackground(Look.round(primary ? 0xFF2A1D0C : 0xFF46474B, Look.dp(activity, 13)));
      row.addView(g, new LinearLayout.LayoutParams(Look.dp(activity, 26), Look.dp(activity, 26)));
    }
    TextView l = text(label, 14.5f, primary ? 0xFF2A1D0C : 0xFFE8EAED, true);
    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-2, -2);
    if (keys) ll.setMarginStart(Look.dp(activity, 8));
    row.addView(l, ll);
    row.setOnClickListener(go);
    row.setFocusable(false);
    row.setContentDescription(label);
    return row;
  }

  /**
   * Compact tiles get their size from the row's layout params, while large tiles set their own
   * square params here.
   */
  private FrameLayout tile(AmiiboStore.Own o, int dp, boolean compact) {
    FrameLayout tile = new FrameLayout(activity);
    tile.setBackground(Look.round(0xFF2D2E31, Look.dp(activity, compact ? 12 : 14)));
    tile.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline out) {
        out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Look.dp(activity, compact ? 12 : 14));
      }
    });
    // The rounded outline plus clipping keeps a loaded picture inside the tile's rounded corners,
    // not just the background.
    tile.setClipToOutline(true);
    ImageView art = new ImageView(activity);
    art.setScaleType(ImageView.ScaleType.FIT_CENTER);
    int ins = Look.dp(activity, compact ? 5 : 8);
    art.setPadding(ins, ins, ins, ins);
    Drawable base = Look.icon(activity, "amiibo", Look.Ink.REST);
    // The placeholder icon is inset 18dp on a large tile and 10dp on a compact one.
    if (base != null) art.setImageDrawable(new InsetDrawable(base, Look.dp(activity, compact ? 10 : 18)));
    tile.addView(art, new FrameLayout.LayoutParams(-1, -1));
    if (!compact) tile.setLayoutParams(
        new LinearLayout.LayoutParams(Look.dp(activity, dp), Look.dp(activity, dp)));
    if (o != null) {
      final String id = o.id;
      // The tag records which id the image view is for, and the load callback only applies a
      // bitmap whose id still matches the tag.
      art.setTag(id);
      AmiiboPictures.load(activity, id, Look.dp(activity, 200), bm -> {
        if (bm != null && id.equals(art.getTag())) {
          // Only pictures that reached a tile are stored, keyed by amiibo id.
          pictures.put(id, bm);
          art.setImageBitmap(bm);
        }
      });
    }
    return tile;
  }

  private TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(color);
    t.setTypeface(Typeface.create(Typeface.SANS_SERIF, bold ? 600 : 400, false));
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    return t;
  }

  /**
   * The card starts fully transparent and 40dp low, then fades and slides up over 240ms.
   */
  void show() {
    card.setAlpha(0f);
    card.setTranslationY(Look.dp(activity, 40));
    card.animate().alpha(1f).translationY(0f).setDuration(240).setInterpolator(Look.OUT).start();
  }

  void hide(Runnable done) {
    // The leaving flag makes repeat calls no-ops, so the removal and done run at most once even if
    // hide is called again mid-animation.
    if (leaving) return;
    leaving = true;
    card.animate().alpha(0f).translationY(Look.dp(activity, 40)).setDuration(180).setInterpolator(Look.IN)
        .withEndAction(() -> {
          // The frame removes itself from its parent only after the slide-out ends, then runs done
          // if one was given.
          if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(AmiiboCard.this);
          if (done != null) done.run();
        }).start();
  }

  boolean leaving() { return leaving; }

  // Key 1 places or chooses, 2 declines, 3 and 4 step back and forward through the row.
  boolean key(int keyCode) {
    // Codes 1 to 4 always return true, even when no move is possible, so the caller treats them as
    // handled; with one or no amiibo, tiles is empty and codes 3 and 4 do nothing.
    switch (keyCode) {
      case 1:
        if (own.isEmpty()) act.choose();
        else act.place(own.get(at));
        return true;
      case 2:
        act.notNow();
        return true;
      case 3:
        if (tiles.size() > 1 && at > 0) { select(at - 1); MenuFeel.move(this); }
        return true;
      case 4:
        if (tiles.size() > 1 && at < tiles.size() - 1) { select(at + 1); MenuFeel.move(this); }
        return true;
      default:
        return false;
    }
  }

  /**
   * Null when nothing is owned; otherwise the amiibo the card currently points at.
   */
  AmiiboStore.Own current() { return own.isEmpty() ? null : own.get(at); }
}
