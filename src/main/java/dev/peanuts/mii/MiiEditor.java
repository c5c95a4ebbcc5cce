/*
 * An Android activity that edits one Mii. onCreate loads the stored list, finds the entry whose
 * hex create id matches the intent extra, and works on a copy of it, or on a new default Mii when
 * nothing matches. It keeps the copy's char info bytes as the baseline for change checks. The
 * screen has a header, a preview (or a note when parts are missing), a tab strip with grids of
 * option tiles, and a bottom panel that tools builds for colour, place and size. Edits push a
 * snapshot of the field map onto the undo stack, set the field and call refresh. done writes the
 * whole list back and returns the hex id; onSaveInstanceState and restore carry the edit state
 * across recreation.
 */
package dev.peanuts.mii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.ui.Cracked;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;
import dev.peanuts.ui.UiPort;
import dev.peanuts.users.Bottom;
import dev.peanuts.users.UserFace;
import dev.peanuts.users.UserImages;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The Mii maker. It edits a copy of the Mii and keeps an undo history.
 * Saving is the only thing that touches the stored list. */
public final class MiiEditor extends Activity {
  /**
   * The same key carries the id of the Mii to open in the request and the id of the saved Mii in
   * the result.
   */
  public static final String EXTRA_MII = "dev.peanuts.mii";

  /**
   * Palette kinds: palette uses them to lay out the swatches (preset row and full grid, 10 skin
   * values or 12 favourite values), while grid picks the colour table itself from the tab and
   * field.
   */
  static final int COMMON = 0;
  static final int SKIN = 1;
  static final int FAVORITE = 2;

  // One picker list of a tab. zoom is the scale used for this list's tile pictures.
  static final class Group {
    /**
     * field is the Mii field the tiles set, offered as values 0 to count-1. A null label makes the
     * tile descriptions and the count line use the tab name instead.
     */
    final String field; final int count; final String label; final float zoom;
    Group(String f, int c, String l, float z) { field = f; count = c; label = l; zoom = z; }
  }

  static final class Tab {
    final String name; final Group[] groups; final String color; final int palette;
    /**
     * color names the palette field (null hides it), across and down are the fields the drag pad
     * moves (null removes that axis), and each steps row becomes one stepper.
     */
    final String across, down; final String[][] steps;  // {field, label, minus, plus}
    Tab(String n, Group[] g, String cl, int p, String x, String y, String[][] s) {
      name = n; groups = g; color = cl; palette = p; across = x; down = y; steps = s;
    }
  }

  /**
   * Array order is the tab strip order and the order L1 and R1 cycle through. Body has no groups,
   * so tabContent shows favourite colour swatches for it, and count checks groups.length before it
   * asks for a group.
   */
  static final Tab[] TABS = {
    new Tab("Hair", new Group[] {new Group("hair_type", 132, null, 0.95f)},
        "hair_color", COMMON, null, null, new String[][] {}),
    new Tab("Eyes", new Group[] {new Group("eye_type", 60, null, 2.1f)},
        "eye_color", COMMON, "eye_x", "eye_y", new String[][] {
      {"eye_scale", "Size", "Smaller", "Bigger"},
      {"eye_aspect", "Shape", "Rounder", "Taller"},
      {"eye_rotate", "Turn", "Less", "More"}}),
    new Tab("Mouth", new Group[] {new Group("mouth_type", 36, null, 2.1f)},
        "mouth_color", COMMON, null, "mouth_y", new String[][] {
      {"mouth_scale", "Size", "Smaller", "Bigger"},
      {"mouth_aspect", "Shape", "Flatter", "Taller"}}),
    new Tab("Brows", new Group[] {new Group("eyebrow_type", 24, null, 2.1f)},
        "eyebrow_color", COMMON, "eyebrow_x", "eyebrow_y", new String[][] {
      {"eyebrow_scale", "Size", "Smaller", "Bigger"},
      {"eyebrow_aspect", "Shape", "Flatter", "Taller"},
      {"eyebrow_rotate", "Turn", "Less", "More"}}),
    new Tab("Nose", new Group[] {new Group("nose_type", 18, null, 2.1f)}, null,
        COMMON, null, "nose_y", new String[][] {
      {"nose_scale", "Size", "Smaller", "Bigger"}}),
    new Tab("Face", new Group[] {new Group("faceline_type", 12, "Shape", 1.35f),
        new Group("faceline_wrinkle", 12, "Wrinkles", 1.6f),
        new Group("faceline_make", 12, "Make-up", 1.6f)},
        "faceline_color", SKIN, null, null, new String[][] {}),
    // Extras take their colour, place and size from EXTRA_FIELDS by the selected group.
    new Tab("Extras", new Group[] {new Group("glass_type", 20, "Glasses", 1.6f),
        new Group("beard_type", 6, "Beard", 1.4f),
        new Group("mustache_type", 6, "Mustache", 1.8f),
        new Group("mole_type", 2, "Mole", 1.8f)}, null,
        COMMON, null, null, new String[][] {}),
    new Tab("Body", new Group[] {}, "favorite_color", FAVORITE, null, null, new String[][] {})
  };

  // Per Extras group: colour field, across field, down field, size field.
  private static final Map<String, String[]> EXTRA_FIELDS = new LinkedHashMap<>();
  static {
    // tools reads index 0 as the colour field, 1 as across, 2 as down and 3 as size. A null entry
    // drops that tool. Mustache shares beard_color, beard gets only a colour and the mole gets no
    // colour.
    EXTRA_FIELDS.put("glass_type",
        new String[] {"glass_color", null, "glass_y", "glass_scale"});
    EXTRA_FIELDS.put("beard_type",
        new String[] {"beard_color", null, null, null});
    EXTRA_FIELDS.put("mustache_type",
        new String[] {"beard_color", null, "mustache_y", "mustache_scale"});
    EXTRA_FIELDS.put("mole_type",
        new String[] {null, "mole_x", "mole_y", "mole_scale"});
  }

  /**
   * Stays null when parts is false; refresh and onGenericMotionEvent check for that before use.
   */
  private MiiView preview;
  /**
   * The working copy that every edit changes; the stored list gets it only in done.
   */
  private MiiStore.Mii m;
  /**
   * The char info bytes of m when editing began, compared in changed(); restore accepts only an 88
   * byte replacement.
   */
  private byte[] original;
  private List<MiiStore.Mii> all;
  /**
   * Position of the edited Mii in all, or -1 for a new Mii.
   */
  private int index = -1;

  /**
   * Used as a stack: push and pop work at the head, so undo restores the most recent snapshot
   * first.
   */
  private final ArrayDeque<Map<String, Integer>> undo = new ArrayDeque<>();
  private final Random rng = new Random();

  private int tab;
  /**
   * The field of the group the user last tapped on this tab; null means the tab's first group.
   */
  private String group;
  private boolean wide;
  /**
   * True when the preview sits beside the tab pane rather than above it.
   */
  private boolean sideBySide;
  private boolean parts;
  private FrameLayout frame;
  private TextView countLine;
  /**
   * Whether the full 100 colour grid is open; picking a tab on the strip closes it again.
   */
  private boolean more;
  private View undoButton;
  /**
   * Child 0 is the tab strip, child 1 the scrolling grids and child 2 the count line; retile
   * relies on child 1.
   */
  private LinearLayout tabPane;
  private Bottom bottom;
  // Rendered tile pictures, keyed by field, value and the Mii's data.
  private final LruCache<String, Bitmap> tiles = new LruCache<String, Bitmap>(48 * 1024 * 1024) {
    // Measuring each entry by its byte count makes the 48 * 1024 * 1024 limit a limit in bytes of
    // pixel data, so the least recently used tiles are dropped once it is passed.
    @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
  };

  /**
   * Pairs with result: the caller passes the hex create id, or an id that matches no Mii to start
   * a new one.
   */
  public static void edit(Activity from, int requestCode, String id) {
    from.startActivityForResult(new Intent(from, MiiEditor.class)
        .putExtra(EXTRA_MII, id), requestCode);
  }

  /**
   * Yields the hex id of the saved Mii only for RESULT_OK with data; a cancel or a missing intent
   * gives null.
   */
  public static String result(int resultCode, Intent data) {
    return resultCode == RESULT_OK && data != null ? data.getStringExtra(EXTRA_MII) : null;
  }

  @Override protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Example: screenWidthDp 1000 on one screen gives 1000 - 380 = 620, under 640, so the preview
    // stacks; at 1100 it gives 720 and sits beside. A 400 dp phone is not wide and stacks.
    wide = getResources().getConfiguration().screenWidthDp >= 600;
    // The side panel takes 380 dp unless it is on a second screen.
    sideBySide = getResources().getConfiguration().screenWidthDp
        - (wide && !Bottom.onSecondScreen(this) ? 380 : 0) >= 640;
    parts = MiiGl.available(this);

    all = MiiStore.load(getFilesDir());
    String want = getIntent().getStringExtra(EXTRA_MII);
    // With duplicate ids the last match wins; a null extra skips the loop and leaves index at -1.
    for (int i = 0; want != null && i < all.size(); i++) {
      if (MiiStore.hex(all.get(i).createId).equals(want)) index = i;
    }
    // A new Mii is named from the list size: with 3 stored it becomes "Mii 4".
    m = index >= 0 ? all.get(index).copy(all.get(index).name)
        : MiiStore.fromDefault(0, "Mii " + (all.size() + 1));
    // The edited copy keeps the stored Mii's create id.
    if (index >= 0) keepId(m, all.get(index));
    // Taken after keepId so the copy's bytes include the stored create id; restore below may
    // replace both m and this baseline.
    original = MiiStore.charInfo(m);
    // Runs before build so the widgets show the restored Mii, tab and group.
    restore(icicle);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    root.setBackgroundColor(PUi.col(this, R.color.bn_bg));
    // The frame takes weight 1, so it fills whatever the side panel leaves: the width beside a 380
    // dp panel when wide, else the height above it.
    root.addView(frame = new FrameLayout(this),
        new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
            wide ? LinearLayout.LayoutParams.MATCH_PARENT : 0, 1));
    FrameLayout side = new FrameLayout(this);
    root.addView(side, new LinearLayout.LayoutParams(
        wide ? PUi.dp(this, 380) : LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    setContentView(root);
    // Bottom is handed the side container here; tabContent later gives it tools through
    // bottom.set, so build has to come after this line.
    bottom = new Bottom(this, side);

    build();
  }

  private static void keepId(MiiStore.Mii dst, MiiStore.Mii src) {
    // Copies exactly 16 bytes, so both create id arrays must hold at least 16.
    System.arraycopy(src.createId, 0, dst.createId, 0, 16);
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // index is not saved; onCreate works it out again from the intent extra before restore runs.
    out.putByteArray("mii", MiiEditState.mii(m));
    out.putByteArray("original", original);
    out.putByteArray("undo", MiiEditState.undo(undo));
    out.putInt("tab", tab);
    out.putString("group", group);
    out.putBoolean("more", more);
  }

  private void restore(Bundle in) {
    // Returns without changing anything when there is no bundle or its mii bytes do not decode;
    // the onCreate copy then stays.
    MiiStore.Mii saved = in == null ? null : MiiEditState.mii(in.getByteArray("mii"));
    if (saved == null) return;
    m = saved;
    byte[] base = in.getByteArray("original");
    if (base != null && base.length == 88) original = base;
    undo.clear();
    undo.addAll(MiiEditState.undo(in.getByteArray("undo")));
    // Clamps a saved tab to the range of TABS: with 8 tabs a stored 9 becomes 7 and -1 becomes 0.
    tab = Math.max(0, Math.min(TABS.length - 1, in.getInt("tab")));
    group = in.getString("group");
    more = in.getBoolean("more");
  }

  @Override protected void onStart() { super.onStart(); bottom.start(); }

  @Override protected void onStop() { bottom.stop(); super.onStop(); }

  private void build() {
    // Rebuilds the whole left or top area; called from onCreate and for shoulder button tab
    // changes.
    frame.removeAllViews();

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = PUi.dp(this, 16);
    col.setPadding(pad, PUi.dp(this, 12), pad, PUi.dp(this, 8));
    frame.addView(col, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    LinearLayout header = PUi.header(this,
        PUi.back(this, v -> leave()), index >= 0 ? "Edit " + m.name : "New Mii", null);
    header.addView(headIcon("random", "Random", PUi.Kind.TONAL,
        Feel.button(v -> random())), square(8));
    // undoButton is set before undoState runs, which does nothing while the field is null.
    undoButton = headIcon("undo", "Undo", PUi.Kind.TONAL, Feel.button(v -> undo()));
    undoState();
    header.addView(undoButton, square(8));
    header.addView(headIcon("check", "Done", PUi.Kind.PRIMARY,
        Feel.heavy(v -> done())), square(8));
    col.addView(header);

    LinearLayout splitter = new LinearLayout(this);
    splitter.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    col.addView(splitter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        0, 1));

    FrameLayout box = new FrameLayout(this);
    box.setBackground(PUi.round(PUi.col(this, R.color.bn_tint),
        PUi.dp(this, 18), 0, 0));
    box.setClipToOutline(true);
    if (parts) {
      box.addView(preview = new MiiView(this), new FrameLayout.LayoutParams(-1, -1));
      preview.show(m);
    } else {
      TextView why = PUi.small(this, "Your firmware's Mii parts are missing, "
          + "so there is no picture. Add your firmware under Console in Settings "
          + "to see your Mii here.");
      why.setGravity(Gravity.CENTER);
      int p = PUi.dp(this, 16);
      why.setPadding(p, p, p, p);
      box.addView(why, new FrameLayout.LayoutParams(-1, -1));
    }
    // The preview box is 250 dp wide beside the tab pane, or full width and 240 dp tall above it.
    splitter.addView(box, sideBySide
        ? new LinearLayout.LayoutParams(PUi.dp(this, 250),
            LinearLayout.LayoutParams.MATCH_PARENT)
        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            PUi.dp(this, 240)));

    tabPane = new LinearLayout(this);
    tabPane.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams tp = sideBySide
        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
    if (sideBySide) tp.leftMargin = PUi.dp(this, 12);
    else tp.topMargin = PUi.dp(this, 8);
    splitter.addView(tabPane, tp);
    // The tab strip goes in at index 0; tabContent clears and adds only from index 1.
    tabPane.addView(tabs());
    tabContent();

    Feel.page(col, 1);
  }
  private View tabs() {
    String[] names = new String[TABS.length];
    for (int i = 0; i < names.length; i++) names[i] = TABS[i].name;
    // Picking a tab clears group and more, replaces the strip at index 0 so it shows the new
    // selection, then rebuilds the content.
    return UiPort.tabs(this, names, tab, i -> {
      tab = i; group = null; more = false;
      tabPane.removeViewAt(0);
      tabPane.addView(tabs(), 0);
      tabContent();
    });
  }

  /** A header icon button; the label is its description and tooltip. */
  private View headIcon(String name, String label, PUi.Kind kind, View.OnClickListener click) {
    // Starts with the ic_more drawable and swaps in the named icon whenever Icons.get returns one.
    ImageView b = PUi.iconButton(this, R.drawable.ic_more, label, kind, click);
    Drawable d = Icons.get(this, name,
        kind == PUi.Kind.PRIMARY ? Icons.Ink.ON_BANANA : Icons.Ink.NORMAL);
    if (d != null) b.setImageDrawable(d);
    b.setTooltipText(label);
    return b;
  }

  private void undoState() {
    if (undoButton == null) return;
    // With an empty stack the button is disabled and drawn at 40% opacity.
    undoButton.setEnabled(!undo.isEmpty());
    undoButton.setAlpha(undo.isEmpty() ? 0.4f : 1f);
  }

  /**
   * A 44 dp square header slot with the given left margin.
   */
  private LinearLayout.LayoutParams square(int leftDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        PUi.dp(this, 44), PUi.dp(this, 44));
    lp.leftMargin = PUi.dp(this, leftDp);
    return lp;
  }

  private void tabContent() {
    while (tabPane.getChildCount() > 1) tabPane.removeViewAt(1);
    Tab t = TABS[tab];

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(0, PUi.dp(this, 8), 0, PUi.dp(this, 8));
    scroll.addView(col);

    View want = null;
    if (t.groups.length == 0) {
      col.addView(PUi.section(this, "Favourite colour"));
      // Body: 12 favourite colour swatches in 6 columns.
      GridLayout grid = grid(6);
      for (int v = 0; v < 12; v++) {
        final int value = v;
        View swatch = swatch(this, 0xff000000 | MiiLook.favorite(v),
            m.get("favorite_color") == v, 44,
            s -> { change("favorite_color", value, true); tabContent(); });
        GridLayout.LayoutParams lp = cell(grid.getColumnCount());
        lp.height = PUi.dp(this, 44);
        grid.addView(swatch, lp);
        // The first swatch is taken unless the selected one turns up: with colour 3 selected, want
        // goes from swatch 0 to swatch 3 and stays there.
        if (want == null || m.get("favorite_color") == v) want = swatch;
      }
      col.addView(grid);
    }

    for (Group g : t.groups) {
      if (g.label != null) col.addView(PUi.section(this, g.label), sectionLp());
      GridLayout grid = grid(4);
      for (int v = 0; v < g.count; v++) {
        View tile = tile(g, v);
        grid.addView(tile, cell(4));
        // Focus goes to the tile holding the current value of the active group, which is the
        // tapped group or else the first one.
        if (m.get(g.field) == v && (group == null ? g == t.groups[0] : g.field.equals(group))) {
          want = tile;
        }
      }
      col.addView(grid);
    }
    tabPane.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    countLine = PUi.small(this, "");
    tabPane.addView(countLine);
    // Called after countLine is set so the text belongs to the new tab.
    count();

    // Start focus on the selected option.
    if (want != null) {
      View start = want;
      // Posted so that focus and scrolling happen once the new views are laid out.
      start.post(() -> {
        start.requestFocus();
        scroll.requestChildFocus(start, start);
      });
    }
    // The bottom panel gets a builder for this tab's tools.
    bottom.set(this::tools);
  }

  private LinearLayout.LayoutParams sectionLp() {
    LinearLayout.LayoutParams lp = PUi.fill();
    lp.topMargin = PUi.dp(this, 8);
    return lp;
  }

  private GridLayout grid(int columns) {
    GridLayout g = new GridLayout(this);
    g.setColumnCount(columns);
    g.setUseDefaultMargins(false);
    return g;
  }

  /**
   * Width 0 with a weighted column spec shares the row equally among the columns; the local m here
   * is a margin, not the Mii.
   */
  private GridLayout.LayoutParams cell(int columns) {
    GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED),
        GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    int m = PUi.dp(this, 4);
    lp.setMargins(m, m, m, m);
    return lp;
  }

  /** Shows which option of the current group is selected; empty for a tab with no grid. */
  private void count() {
    Tab t = TABS[tab];
    if (countLine == null) return;
    // Body has no groups, so the line is cleared before currentGroup would be asked for one.
    if (t.groups.length == 0) { countLine.setText(""); return; }
    Group g = currentGroup();
    String name = g.label != null ? g.label : t.name;
    // Shows the value counted from 1: eye_type 5 of 60 reads "Eyes 6 of 60".
    countLine.setText(name + " " + (m.get(g.field) + 1) + " of " + g.count);
  }

  /** The group the user tapped, or the first. */
  private Group currentGroup() {
    Tab t = TABS[tab];
    if (group != null) {
      for (Group g : t.groups) if (g.field.equals(group)) return g;
    }
    return t.groups[0];
  }

  private static void markTile(FrameLayout tile, boolean sel) {
    Context c = tile.getContext();
    tile.setBackground(PUi.round(PUi.col(c, R.color.bn_card),
        PUi.dp(c, 14), PUi.col(c, R.color.bn_card_stroke),
        PUi.dp(c, 1)));
    // Selection is a 2 dp banana outline drawn as foreground, over the same card background every
    // tile has.
    tile.setForeground(sel
        ? PUi.round(0, PUi.dp(c, 14),
            PUi.col(c, R.color.bn_banana), PUi.dp(c, 2))
        : null);
  }

  /**
   * Each tile is tagged "field:value" so mark can update it later. A tap records its group and
   * then changes the field. Without parts the tile shows its number; with them it shows a picture
   * of a copy of m with this value set.
   */
  private View tile(Group g, int v) {
    FrameLayout cell = new FrameLayout(this);
    cell.setMinimumHeight(PUi.dp(this, 62));
    markTile(cell, m.get(g.field) == v);
    cell.setClipToOutline(true);
    cell.setFocusable(true);
    cell.setClickable(true);
    cell.setContentDescription((g.label != null ? g.label : TABS[tab].name) + " " + (v + 1));
    cell.setOnClickListener(Feel.row(s -> { group = g.field; change(g.field, v, true); }));
    cell.setTag(g.field + ":" + v);

    if (!parts) {
      TextView t = PUi.text(this, String.valueOf(v + 1), 15, R.color.bn_text_2, 600);
      t.setGravity(Gravity.CENTER);
      cell.addView(t, new FrameLayout.LayoutParams(-1, PUi.dp(this, 62)));
      return cell;
    }
    ImageView img = new ImageView(this);
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    cell.addView(img, new FrameLayout.LayoutParams(-1, PUi.dp(this, 62)));

    MiiStore.Mii shown = m.copy(m.name);
    shown.set(g.field, v);
    // Draw the mole at a scale of at least 4 in its tile.
    if (g.field.equals("mole_type") && v == 1) {
      shown.set("mole_scale", Math.max(4, shown.get("mole_scale")));
    }
    // The key includes a hash of the whole shown Mii, so changing any other field gives new keys
    // and the tiles are drawn again.
    String key = g.field + ":" + v + ":" + Arrays.hashCode(MiiStore.charInfo(shown));
    Bitmap cached = tiles.get(key);
    if (cached != null) { img.setImageBitmap(cached); return cell; }
    // Drawn asynchronously at 96 dp; a null bitmap leaves the tile blank and uncached.
    MiiGl.get(this).picture(shown, PUi.dp(this, 96), 0f, g.zoom, bmp -> {
      if (bmp == null) return;
      tiles.put(key, bmp);
      img.setImageBitmap(bmp);
      Feel.appeared(img);
    });
    return cell;
  }

  // Updates the selection marks on the tiles without rebuilding them.
  private void retile() {
    // Skips when child 1 is not the scroll tabContent adds.
    View scroll = tabPane.getChildAt(1);
    if (!(scroll instanceof ScrollView)) return;
    mark((ViewGroup) ((ScrollView) scroll).getChildAt(0));
  }

  /**
   * Tagged children are tiles and get re-marked from the current value. The walk goes into other
   * groups but not into FrameLayouts, so it never enters a tile; the local parts here is the split
   * tag.
   */
  private void mark(ViewGroup parent) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      Object tag = child.getTag();
      if (tag instanceof String && ((String) tag).contains(":")) {
        String[] parts = ((String) tag).split(":");
        markTile((FrameLayout) child, m.get(parts[0]) == Integer.parseInt(parts[1]));
      } else if (child instanceof ViewGroup && !(child instanceof FrameLayout)) {
        mark((ViewGroup) child);
      }
    }
  }

  private Map<String, Integer> snapshot() {
    // A new map, so later sets on m do not alter the snapshot; the name is not part of it, so undo
    // leaves the name as it is.
    return new LinkedHashMap<>(m.v);
  }

  private void change(String field, int value, boolean remember) {
    // Setting the value already held adds no undo entry; with remember true it still refreshes,
    // but leaves the bottom panel alone.
    if (m.get(field) == value) { if (remember) refresh(false); return; }
    if (remember) undo.push(snapshot());
    m.set(field, value);
    // true here rebuilds the bottom panel so its swatches, steppers and toggles show the new
    // value.
    refresh(true);
  }

  /**
   * Drags and seek bars pass false, so bottom.refresh is not called while the pad or bar is in
   * use.
   */
  private void refresh(boolean widget) {
    if (preview != null) preview.show(m);
    undoState();
    retile();
    count();
    if (widget) bottom.refresh();
  }

  private void undo() {
    if (undo.isEmpty()) return;
    // Fields are replaced in place so m keeps its name and create id.
    m.v.clear();
    m.v.putAll(undo.pop());
    // The tab content is rebuilt because tile pictures depend on every field, not only on the
    // selections.
    tabContent();
    refresh(true);
  }

  private void random() {
    undo.push(snapshot());
    // Only the random Mii's fields are copied over, so m keeps its name and create id.
    MiiStore.Mii r = MiiStore.random(m.name, rng);
    m.v.clear();
    m.v.putAll(r.v);
    tabContent();
    refresh(true);
  }

  /**
   * A new Mii counts as changed even before any edit.
   */
  private boolean changed() { return !Arrays.equals(original, MiiStore.charInfo(m)) || index < 0; }

  private void done() {
    // The 100 limit is checked only when a Mii would be added.
    if (index < 0 && all.size() >= 100) {
      Toast.makeText(this, "There are already 100 Miis. Delete one first.",
          Toast.LENGTH_LONG).show();
      return;
    }
    // The edited copy m itself becomes the list entry at index.
    if (index >= 0) all.set(index, m); else all.add(m);
    try {
      MiiStore.save(getFilesDir(), all);
    } catch (IOException e) {
      // Take the new Mii back out so that trying again does not add it twice.
      if (index < 0) all.remove(all.size() - 1);
      Toast.makeText(this, "The Mii was not saved: the app could not write its files."
          + " Try again.", Toast.LENGTH_LONG).show();
      return;
    }
    Feel.done(this);
    // New Miis go to Cracked.mii, edited ones to UserImages.miiChanged with their hex id.
    if (index < 0) Cracked.mii(this);
    if (index >= 0) UserImages.miiChanged(this, MiiStore.hex(m.createId));
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_MII, MiiStore.hex(m.createId)));
    finish();
  }

  private void leave() {
    // A new Mii that nobody has touched has an empty undo stack and leaves without the question.
    if (!changed() || (index < 0 && undo.isEmpty())) { setResult(RESULT_CANCELED); finish(); return; }
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Leave without saving?")
        .setMessage("The changes to this Mii are not kept.")
        .setPositiveButton("Leave", (d, w) -> { setResult(RESULT_CANCELED); finish(); })
        .setNegativeButton("Keep editing", null).create();
    Feel.dialog(dialog);
    dialog.show();
  }

  @Override public void onBackPressed() { leave(); }

  // L1 and R1 step through the tabs, Y randomises and X undoes.
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
      // Adding TABS.length - 1 steps back by one: with 8 tabs, L1 on tab 0 gives (0 + 7) % 8 = 7.
      // Unlike the tab strip, this keeps more as it was.
      tab = (tab + (keyCode == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : TABS.length - 1)) % TABS.length;
      group = null;
      build();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) { random(); return true; }
    if (keyCode == KeyEvent.KEYCODE_BUTTON_X) { undo(); return true; }
    return super.onKeyDown(keyCode, event);
  }

  // The stick turns the preview.
  @Override public boolean onGenericMotionEvent(MotionEvent e) {
    // The preview gets the motion event first and keeps it when stick returns true.
    if (preview != null && preview.stick(e)) return true;
    return super.onGenericMotionEvent(e);
  }

  // The bottom panel body
  private View tools(Context ctx) {
    // Builds the bottom panel for the current tab; it is rebuilt each time bottom.refresh runs.
    ScrollView scroll = new ScrollView(ctx);
    LinearLayout col = new LinearLayout(ctx);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = PUi.dp(ctx, 16);
    col.setPadding(pad, pad, pad, pad);
    scroll.addView(col);

    Tab t = TABS[tab];
    String colour = t.color;
    String x = t.across, y = t.down;
    String[][] steps = t.steps;
    String title = t.name;
    // Extras take their tools from the selected group.
    if (t.name.equals("Extras")) {
      Group g = currentGroup();
      String[] drop = EXTRA_FIELDS.get(g.field);
      colour = drop[0]; x = drop[1]; y = drop[2];
      // Extras get one size stepper only when the group has a size field: Beard gets none, so it
      // also has no Reset and no Place pad.
      steps = drop[3] != null ? new String[][] {{drop[3], "Size", "Smaller", "Bigger"}}
          : new String[][] {};
      title = g.label;
    }
    LinearLayout head = PUi.row(ctx);
    head.addView(PUi.text(ctx, title, 18, R.color.bn_text, 700),
        PUi.weight());
    // The fields Reset restores; for Eyes: eye_x, eye_y, eye_scale, eye_aspect and eye_rotate.
    String[] every = fields(x, y, steps);
    if (every.length > 0) {
      head.addView(PUi.button(ctx, "Reset", PUi.Kind.QUIET,
          Feel.button(v -> reset(every))));
    }
    col.addView(head);
    // Body shows name, gender, height and build; its colour is left to the swatches in the tab
    // grid.
    if (t.name.equals("Body")) body(ctx, col);

    if (colour != null && !t.name.equals("Body")) {
      PUi.add(col, PUi.section(ctx, "Colour"), 10);
      col.addView(palette(ctx, colour, t.palette));
    }

    if (t.name.equals("Hair")) {
      LinearLayout card = PUi.listCard(ctx);
      PUi.add(col, card, 12);
      PUi.Setting flip = new PUi.Setting(ctx, "",
          "Part on the other side", null)
          .toggle(ctx, m.get("hair_flip") != 0, (s, on) -> {
            Feel.toggled(s, on); change("hair_flip", on ? 1 : 0, true);
          });
      // Tapping the row flips the switch, whose listener then makes the change.
      flip.view.setOnClickListener(v -> flip.toggle.toggle());
      UserFace.rowIcon(ctx, flip.view, "flip");
      card.addView(flip.view);
    }

    if (x != null || y != null) {
      PUi.add(col, PUi.section(ctx, "Place"), 12);
      col.addView(pad(ctx, x, y), new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, PUi.dp(ctx, 150)));
    }
    for (String[] s : steps) col.addView(stepper(ctx, s[0], s[1], s[2], s[3]));

    if (parts && (x != null || y != null)) {
      PUi.add(col, PUi.small(ctx,
          "Pick the style above with the D-pad. Place it here by touch."), 12);
    }
    return scroll;
  }


  private static String[] fields(String x, String y, String[][] steps) {
    ArrayList<String> out = new ArrayList<>();
    if (x != null) out.add(x);
    if (y != null) out.add(y);
    for (String[] s : steps) out.add(s[0]);
    return out.toArray(new String[0]);
  }

  // Puts the given fields back to their default values and keeps the rest.
  private void reset(String[] fields) {
    // Defaults come from a fresh default Mii; all the fields are reset under one undo entry, which
    // is pushed even when nothing differs.
    MiiStore.Mii d = MiiStore.fromDefault(0, "x");
    undo.push(snapshot());
    for (String f : fields) m.set(f, d.get(f));
    refresh(true);
  }

  /** The colours shown first for a field, before the full 100. */
  static int[] classic(String field) {
    switch (field) {
      case "eye_color": return new int[] { 8, 9, 10, 11, 12, 13 };
      case "glass_color": return new int[] { 8, 14, 15, 16, 17, 18 };
      case "mouth_color": return new int[] { 19, 20, 21, 22, 23 };
      default: return new int[] { 8, 1, 2, 3, 4, 5, 6, 7 };
    }
  }

  /** A preset or the full 100 behind a button. */
  private View palette(Context ctx, String field, int who) {
    if (who == COMMON) {
      int[] core = classic(field);
      boolean hidden = false;
      // hidden ends true only when the current value is one of the preset colours.
      for (int v : core) hidden |= m.get(field) == v;
      LinearLayout col = new LinearLayout(ctx);
      col.setOrientation(LinearLayout.VERTICAL);
      col.addView(grid(ctx, field, core, 8, 40));
      if (more || !hidden) {
        int[] palette = new int[100];
        for (int i = 0; i < 100; i++) palette[i] = i;
        PUi.add(col, grid(ctx, field, palette, 10, 28), 8);
      } else {
        col.addView(PUi.button(ctx, "More colours", PUi.Kind.QUIET,
            Feel.button(v -> { more = true; bottom.refresh(); })), PUi.wrap());
      }
      return col;
    }
    int range = who == SKIN ? 10 : 12;
    int[] values = new int[range];
    for (int i = 0; i < range; i++) values[i] = i;
    return grid(ctx, field, values, who == SKIN ? 5 : 6, 40);
  }

  private View grid(Context ctx, String field, int[] values, int columns, int tileDp) {
    // The colour table is taken from the tab and field: Body uses favourite colours,
    // faceline_color skin, and every other field the common table.
    int palette = TABS[tab].name.equals("Body") ? FAVORITE
        : field.equals("faceline_color") ? SKIN : COMMON;
    GridLayout grid = new GridLayout(ctx);
    grid.setColumnCount(columns);
    for (int v : values) {
      int rgb = palette == COMMON ? MiiLook.common(v)
          : palette == SKIN ? MiiLook.skin(v) : MiiLook.favorite(v);
      View swatch = swatch(ctx, 0xff000000 | rgb, m.get(field) == v, tileDp,
          s -> change(field, v, true));
      GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
          GridLayout.spec(GridLayout.UNDEFINED),
          GridLayout.spec(GridLayout.UNDEFINED, 1f));
      lp.width = 0; lp.height = PUi.dp(ctx, tileDp);
      int g = PUi.dp(ctx, 3); lp.setMargins(g, g, g, g);
      grid.addView(swatch, lp);
    }
    return grid;
  }

  private static View swatch(Context ctx, int rgb, boolean sel, int heightDp, View.OnClickListener c) {
    View v = new View(ctx);
    v.setMinimumHeight(PUi.dp(ctx, heightDp));
    // A selected swatch has a 3 dp banana border, others a 1 dp card stroke.
    v.setBackground(PUi.ripple(ctx, PUi.round(rgb, PUi.dp(ctx, 11),
        PUi.col(ctx, sel ? R.color.bn_banana : R.color.bn_card_stroke),
        PUi.dp(ctx, sel ? 3 : 1))));
    v.setFocusable(true);
    v.setClickable(true);
    v.setOnClickListener(Feel.row(c));
    return v;
  }

  /**
   * Shows the value counted from the field's minimum: with min 0 and max 7, a value of 3 reads "4
   * of 8". The buttons stop at either end and update the label directly.
   */
  private View stepper(Context ctx, String field, String label, String minus, String plus) {
    MiiStore.Field spec = MiiStore.field(field);
    LinearLayout row = PUi.row(ctx);
    row.setPadding(0, PUi.dp(ctx, 8), 0, 0);
    row.addView(PUi.text(ctx, label, 14, R.color.bn_text, 600),
        new LinearLayout.LayoutParams(PUi.dp(ctx, 64),
            LinearLayout.LayoutParams.WRAP_CONTENT));
    TextView value = PUi.text(ctx, (m.get(field) - spec.min + 1) + " of "
        + (spec.max - spec.min + 1), 14, R.color.bn_text_2, 700);
    value.setGravity(Gravity.CENTER);
    row.addView(PUi.button(ctx, minus, PUi.Kind.TONAL,
        Feel.button(v -> {
          // At the minimum the value does not move and no undo entry is added.
          if (m.get(field) > spec.min) change(field, m.get(field) - 1, true);
          value.setText((m.get(field) - spec.min + 1) + " of " + (spec.max - spec.min + 1));
        })),
        PUi.weight());
    row.addView(value, new LinearLayout.LayoutParams(PUi.dp(ctx, 64),
        LinearLayout.LayoutParams.WRAP_CONTENT));
    row.addView(PUi.button(ctx, plus, PUi.Kind.TONAL,
        Feel.button(v -> {
          // At the maximum the value stays and no undo entry is added.
          if (m.get(field) < spec.max) change(field, m.get(field) + 1, true);
          value.setText((m.get(field) - spec.min + 1) + " of " + (spec.max - spec.min + 1));
        })),
        PUi.weight());
    return row;
  }

  /** A drag pad that moves a part. The value is worked out from the grab point,
   * one step per 10 dp of travel. */
  private View pad(Context ctx, String x, String y) {
    FrameLayout pad = new FrameLayout(ctx);
    pad.setBackground(PUi.round(PUi.col(ctx, R.color.bn_tint),
        PUi.dp(ctx, 16), PUi.col(ctx, R.color.bn_card_stroke),
        PUi.dp(ctx, 1)));
    TextView hint = PUi.small(ctx, x != null && y != null
        ? "Drag up and down to move it, sideways to space it"
        : "Drag up and down to move it");
    hint.setGravity(Gravity.CENTER);
    pad.addView(hint, new FrameLayout.LayoutParams(-1, -1));

    // Example: at 3 px per dp one step is 30 px; a 45 px drag from a start value of 3 gives
    // round(3 + 1.5) = 5.
    float cell = PUi.dp(ctx, 10);
    float[] base = new float[4];  // touch x, y, and the values at touch
    pad.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          base[0] = e.getX(); base[1] = e.getY();
          base[2] = x != null ? m.get(x) : 0; base[3] = y != null ? m.get(y) : 0;
          // One undo entry per drag, pushed at touch down.
          undo.push(snapshot());
          // Keeps the enclosing ScrollView from taking vertical drags as a scroll.
          v.getParent().requestDisallowInterceptTouchEvent(true);
          return true;
        case MotionEvent.ACTION_MOVE:
          if (x != null) {
            int want = Math.round(base[2] + (e.getX() - base[0]) / cell);
            if (want != m.get(x)) { m.set(x, want); refresh(false); }
          }
          if (y != null) {
            int want = Math.round(base[3] + (e.getY() - base[1]) / cell);
            if (want != m.get(y)) { m.set(y, want); refresh(false); }
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
          // A drag that ended where it started is not a change.
          if (!undo.isEmpty() && undo.peek().equals(m.v)) undo.pop();
          refresh(false);
          return true;
      }
      // Other actions, such as extra pointers, are not consumed.
      return false;
    });
    return pad;
  }

  // Name, gender, height and build for the Body tab.
  private void body(Context ctx, LinearLayout col) {
    LinearLayout card = PUi.listCard(ctx);
    PUi.add(col, card, 10);
    LinearLayout name = new PUi.Setting(ctx, "", "Name",
        Feel.row(v -> rename()))
        .value(m.name).chevron(ctx).view;
    UserFace.rowIcon(ctx, name, "mii");
    card.addView(name);

    PUi.add(col, UiPort.segmented(ctx, new String[] { "Male", "Female" },
        m.get("gender"), i -> change("gender", i, true)), 10);
    String[][] sliders = { {"height", "Height"}, {"build", "Build"} };
    for (String[] s : sliders) {
      PUi.add(col, PUi.section(ctx, s[1]), 10);
      SeekBar bar = new SeekBar(ctx);
      // Both fields take values 0 to 127 from the bar.
      bar.setMax(127);
      bar.setProgress(m.get(s[0]));
      bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
          // Only user drags write the field; setting the progress in code does not.
          if (user) { m.set(s[0], p); refresh(false); }
        }
        @Override public void onStartTrackingTouch(SeekBar b) {
          undo.push(snapshot());  // one undo per drag
        }
        @Override public void onStopTrackingTouch(SeekBar b) { refresh(false); }
      });
      col.addView(bar);
    }
  }

  private void rename() {
    EditText edit = new EditText(this);
    edit.setText(m.name);
    edit.setSingleLine(true);
    // The filter stops typing after 10 characters; cleanName then gets the text before it becomes
    // the name.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
    AlertDialog d = PUi.sheet(this, "Name (up to 10 characters)", edit)
        .setPositiveButton("OK", Feel.confirm((di, w) -> {
          // The rename adds no undo entry; bottom.refresh redraws the panel so the Name row shows
          // the new name.
          m.name = MiiStore.cleanName(edit.getText().toString());
          bottom.refresh();
        }))
        .setNegativeButton("Cancel", null).create();
    Feel.dialog(d);
    d.show();
  }
}
