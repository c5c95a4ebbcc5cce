/*
 * Builds the whole Amiibo tab into a holder view: a status row for the stand with a take-off
 * action, a search field, a radio group for what happens when a game looks for an amiibo, and a
 * results area filled with tile grids. fill wires everything together. Search edits rebuild only
 * the results through list, and stand changes from AmiiboWatch rebuild only the status row through
 * status while it is attached. Static fields carry state between calls: a one-shot request to open
 * this tab, the search text kept across rebuilds, and the take-off hook that padKey reads. Tapping
 * a tile runs pick, which places that amiibo or gets it ready.
 */
package dev.peanuts.amiibo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.ingame.Look;
import dev.peanuts.mods.ModsTab;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.MenuFeel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/*
 * The Amiibo tab: the one screen where amiibo is looked for, chosen, or cleared.
 *
 * The live stand at the top (what is on it or ready, with take-off as the key,
 * and whether a game is looking), the search below it, the choice of what happens
 * when a game looks, then the rows: yours for this game, what else fits, or the
 * start of the whole library. Picking a tile places that amiibo or has it ready.
 */
public final class AmiiboTab {

    public static final String NAME = "amiibo";

    /** The Amiibo tab appears only where the switch is on and what it does can happen. */
    public static boolean wanted(Activity a, String titleId) {
        // The tab is shown only when the switch is on for this title and either the game uses
        // amiibo or the current stand status has its lib flag set.
        return AmiiboSwitch.on(a, titleId) && (AmiiboStand.usesAmiibo(a, titleId)
            || AmiiboWatch.status().lib);
    }

    /** Arrange for the panel to open on this tab, once. */
    public static void openOnNext() {
        // Stored in a static field and consumed by the next openOn call.
        forced = NAME;
    }

    /** The startup target: a one-shot request to show the Amiibo tab, else {@code own}. */
    public static String openOn(String own) {
        // Read and then clear, so the request works once. For example, after openOnNext(),
        // openOn("mods") returns "amiibo" and the next openOn("mods") returns "mods".
        String asked = forced;
        forced = null;
        return asked != null ? asked : own;
    }

    /** A raw controller button while the status row is shown: {@code cur} runs take-off
     *  when it is X, or Y when {@code keyCode} is B. Consumes only that button. */
    public static boolean padKey(int cur, int keyCode) {
        // Copies the static hook into locals. It returns false, letting the key pass on, when
        // there is no take-off, the status row was garbage-collected, or the row is not on screen.
        Runnable off = takeOff;
        View shown = takeOffOn.get();
        if (off == null || shown == null || !shown.isShown()) return false;
        // Traced: keyCode B with cur Y gives true, keyCode B with cur X gives false, and any other
        // keyCode with cur X gives true.
        boolean x = cur == (keyCode == KeyEvent.KEYCODE_BUTTON_B
                ? KeyEvent.KEYCODE_BUTTON_Y : KeyEvent.KEYCODE_BUTTON_X);
        if (!x) return false;
        off.run();
        return true;
    }

    private AmiiboTab() {}

    /**
     * Null means no pending request to open this tab.
     */
    private static String forced;

    /**
     * Static, so the search text survives a rebuild of the tab. fill puts it back into the field
     * before the text watcher is attached, so restoring it does not trigger a second rebuild.
     */
    private static String query = "";

    /** Held so the pad can drive what the on-screen buttons do. */
    private static Runnable takeOff;
    /**
     * Held weakly so the static field does not keep the status row, and through it the activity,
     * alive.
     */
    private static WeakReference<View> takeOffOn = new WeakReference<>(null);

    /** Fill the space under the tabs with the whole screen of this tab. */
    public static void fill(Activity a, LinearLayout holder, ModsTab.Host host) {
        // The title id comes from the watcher when it has one, else from the launching intent's
        // extra. It may still be null.
        String titleId = AmiiboWatch.titleId() != null ? AmiiboWatch.titleId()
                : a.getIntent().getStringExtra("title_id");

        // The stand's status row on top, the search below it.
        LinearLayout searchRow = new LinearLayout(a);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        int sp = Look.dp(a, 12);
        searchRow.setPadding(sp, Look.dp(a, 10), sp, Look.dp(a, 10));
        // The layout values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, here and below.
        holder.addView(searchRow, new LinearLayout.LayoutParams(-1, -2));
        EditText search = new EditText(a);
        search.setSingleLine(true);
        search.setHint("Search all amiibo");
        search.setText(query);
        search.setTextSize(15);
        search.setTextColor(-1512723);
        search.setHintTextColor(-7433834);
        search.setBackground(Look.round(-13816271, Look.dp(a, 12)));
        search.setPadding(Look.dp(a, 12), Look.dp(a, 9), Look.dp(a, 12), Look.dp(a, 9));
        Drawable glass = Icons.get(a, "search", Icons.Ink.QUIET);
        // Without the search icon, the field simply has no leading drawable.
        if (glass != null) {
            glass.setBounds(0, 0, Look.dp(a, 18), Look.dp(a, 18));
            search.setCompoundDrawablesRelative(glass, null, null, null);
            search.setCompoundDrawablePadding(Look.dp(a, 8));
        }
        search.setDefaultFocusHighlightEnabled(false);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Both the IME search action and a hardware Enter key-down only hide the keyboard and
        // consume the event. The results already update on every text change through the watcher
        // below.
        search.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            InputMethodManager ime = a.getSystemService(InputMethodManager.class);
            if (ime != null) ime.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        });
        LinearLayout.LayoutParams seg = new LinearLayout.LayoutParams(-1, -2);
        seg.topMargin = Look.dp(a, 10);
        holder.addView(search, seg);

        // The first focus from a pad skips past the search field, once.
        final boolean[] flown = {false};
        search.setOnFocusChangeListener((v, has) -> {
            // Touch focus and any focus after the first are left alone. Otherwise focus moves to
            // the first focusable in the holder that is not the search field, and if there is none
            // the field keeps focus.
            if (!has || v.isInTouchMode() || flown[0]) return;
            flown[0] = true;
            for (View w : holder.getFocusables(View.FOCUS_DOWN)) {
                if (w == search) continue;
                w.requestFocus();
                return;
            }
        });
        // The results container sits between the search field and the setting. list clears and
        // refills only this container.
        LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        holder.addView(results, new LinearLayout.LayoutParams(-1, -2));

        // The setting the tab owns: what happens when a game looks for an amiibo.
        holder.addView(head(a, "When a game looks for an amiibo"));
        RadioGroup when = new RadioGroup(a);
        String[] whenNames = {
            "Suggest one of mine", "Only light up this tab", "Place my last one at once" };
        // The stored mode is an index into whenNames, 0 to 2. If the stored value is outside that
        // range, no button starts checked.
        int current = PeanutsPrefs.amiiboWhen(a);
        for (int i = 0; i < whenNames.length; i++) {
            RadioButton r = new RadioButton(a);
            r.setId(View.generateViewId());
            r.setText(whenNames[i]);
            r.setTextColor(-1512723); r.setTextSize(15);
            final int mode = i;
            // Each click writes the preference at once. There is no save step.
            r.setOnClickListener(c -> PeanutsPrefs.amiiboWhen(a, mode));
            when.addView(r);
            if (i == current) when.check(r.getId());
        }
        holder.addView(when);
        TextView whenNote = note(a,
            "Suggest shows a small card over the game after it has looked for a moment. The game keeps looking until you place one or it stops.");
        holder.addView(whenNote);

        host.style(when);
        host.style(whenNote);

        Runnable refreshStatus = () -> status(a, searchRow, host);
        final String titleIdFinal = titleId;
        Runnable refreshList = () -> list(a, results, titleIdFinal, host);
        // Each rebuild uses the trimmed text, so the compare below ignores edits that only add or
        // remove outer spaces. For example, "mario" becoming "mario " does not rebuild.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int n, int c) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable text) {
                String now = text.toString().trim();
                if (now.equals(query)) return;
                query = now;
                refreshList.run();
            }
        });

        // The stand listener can fire after the tab has left the screen. This guard keeps it from
        // rebuilding a detached row.
        Runnable onStand = () -> { if (searchRow.isAttachedToWindow()) refreshStatus.run(); };
        AmiiboWatch.listen(onStand);
        // Attaching refreshes the status. Detaching removes the stand listener registered above
        // and drops the pad hook.
        holder.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { refreshStatus.run(); }
            @Override public void onViewDetachedFromWindow(View v) {
                AmiiboWatch.unlisten(onStand);
                // The hook is cleared only if it still points at this row, so a hook set by a
                // newer fill is kept.
                if (takeOffOn.get() == searchRow) {
                    takeOff = null;
                    takeOffOn = new WeakReference<>(null);
                }
            }
        });
        refreshStatus.run();
        refreshList.run();
    }

    // ---------------------------------------------------------------- status

    /** What is happening with the stand, as one sentence and the amiibo on it. */
    private static void status(Activity a, LinearLayout row, ModsTab.Host host) {
        row.removeAllViews();

        AmiiboStand.Status st = AmiiboWatch.status();
        AmiiboDb db = AmiiboStand.db(a);
        AmiiboStore.Own on = null;
        // The id on the stand takes priority over the ready one. An empty string means neither is
        // set, and both strings must be non-null for isEmpty.
        String id = st.onStand() ? st.on : st.ready;
        if (!id.isEmpty()) on = AmiiboStore.find(a.getFilesDir(), id);

        boolean searching = st.searching();
        String line;
        String detail;
        // The order of these checks matters: searching wins, then an owned amiibo on the stand,
        // then a ready one. For example, with the game searching and an amiibo ready, the row says
        // the game is looking and shows the plain icon.
        if (searching) {
            line = "The game is looking for an amiibo";
            detail = "Pick one to place it";
        } else if (on != null && st.onStand()) {
            line = db.get(on.id).title() + " is on the stand";
            detail = "The game is reading it";
        } else {
            detail = "The game gets it the next time it looks";
            if (on != null) {
                line = db.get(on.id).title() + " is ready";
            } else if (st.lib) {
                line = "Pick one to have it ready";
            } else {
                line = "The game has not asked for an amiibo yet";
                detail = "Pick one to have it ready";
            }
        }

        row.setBackground(Look.round(searching ? -13752553 : -13816271,
            Look.dp(a, 14)));
        View art;
        // The row shows the known amiibo's own 40dp tile only when not searching. Otherwise it
        // shows a 30dp generic icon, and the size expression below repeats the same test.
        if (on != null && !searching) {
            art = tile(a, on.id, 40, false);
        } else {
            ImageView icon = new ImageView(a);
            art = icon;
            Drawable d = Look.icon(a, "amiibo",
                searching ? Look.Ink.SELECTED : Look.Ink.REST);
            if (d != null) icon.setImageDrawable(d);
        }
        row.addView(art, new LinearLayout.LayoutParams(
            Look.dp(a, on != null && !searching ? 40 : 30),
            Look.dp(a, on != null && !searching ? 40 : 30)));
        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text take the space left beside the art.
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
        tlp.setMarginStart(Look.dp(a, 10));
        row.addView(text, tlp);
        TextView ln = text(a, line, 14.5f, -1512723, true);
        ln.setSingleLine(false);
        ln.setMaxLines(2);
        text.addView(ln);
        text.addView(text(a, detail, 12.5f, -5196872, false));

        // This checks the stand status itself, not whether the amiibo was found in the store, so
        // take-off is offered even if find returned null.
        boolean willTake = st.onStand() || !st.ready.isEmpty();
        Runnable off = willTake ? () -> {
            AmiiboWatch.takeOff();
            // The row is re-run 200 ms after take-off so it shows the stand's new state.
            row.postDelayed(() -> status(a, row, host), 200);
        } : null;
        // When there is nothing to take off, both the label and the action are null. The same
        // runnable is stored for padKey, and each status call points the hook at this row.
        host.action("X", willTake ? "Take off" : null, off);
        takeOff = off;
        takeOffOn = new WeakReference<>(row);
    }

    // ------------------------------------------------------------------ list

    private static void list(Activity a, LinearLayout holder, String titleId,
                             ModsTab.Host host) {
        holder.removeAllViews();
        AmiiboDb db = AmiiboStand.db(a);
        // The amiibo that fit this title, and the set of their ids, are used to pick which owned
        // ones count as yours.
        List<AmiiboDb.Amiibo> fitting = db.fitting(titleId);
        Set<String> fits = AmiiboPage.ids(fitting);
        List<AmiiboStore.Own> owned = AmiiboStore.list(a.getFilesDir());

        // Search mode replaces the sections. Owned matches come first, and the had set keeps an
        // owned amiibo from showing again as a library entry.
        if (!query.isEmpty()) {
            String needle = query.toLowerCase(Locale.ROOT);
            // Owned hits come before the library's, and an owned amiibo is listed only as yours.
            List<Object> hits = new ArrayList<>();
            Set<String> had = new HashSet<>();
            for (AmiiboStore.Own o : owned) {
                if (AmiiboPage.matches(db, db.get(o.id), needle)) {
                    hits.add(o);
                    had.add(o.id);
                }
            }
            for (AmiiboDb.Amiibo m : db.all()) {
                if (!had.contains(m.id) && AmiiboPage.matches(db, m, needle)) hits.add(m);
            }
            // The heading counts every hit, but the grid shows at most 48. For example, 60 hits
            // give the heading "60 amiibo" over 48 tiles.
            holder.addView(head(a, hits.isEmpty() ? "No amiibo found"
                : hits.size() == 1 ? "1 amiibo" : hits.size() + " amiibo"));
            grid(a, holder, hits.subList(0, Math.min(hits.size(), 48)), db);
            return;
        }

        // Yours: the ones this game will accept.
        List<AmiiboStore.Own> yours = AmiiboStore.forGame(owned, titleId, fits);
        holder.addView(head(a, "Yours"));
        if (yours.isEmpty()) {
            holder.addView(note(a, owned.isEmpty()
                ? "None yet. Pick one below: it becomes yours, with its data for each game."
                : "None of yours fits this game. Pick one below or search."));
        } else {
            grid(a, holder, new ArrayList<>(yours), db);
        }

        // What else the game takes, minus the ones you own.
        Set<String> mine = new HashSet<>();
        // Only amiibo owned for this game are subtracted, so the next section lists what fits but
        // is not among yours.
        for (AmiiboStore.Own o : yours) mine.add(o.id);
        List<Object> unowned = new ArrayList<>();
        for (AmiiboDb.Amiibo m : fitting) if (!mine.contains(m.id)) unowned.add(m);
        // There are three outcomes. Unowned fitting amiibo get a section. With no fitting amiibo
        // at all, the first 24 of the library are shown with a hint. When every fitting amiibo is
        // already yours, nothing more is added.
        if (!unowned.isEmpty()) {
            holder.addView(head(a, "Fit this game"));
            grid(a, holder, unowned, db);
        } else if (fitting.isEmpty()) {
            holder.addView(head(a, "All amiibo"));
            List<Object> all = new ArrayList<>();
            for (AmiiboDb.Amiibo m : db.all()) {
                all.add(m);
                if (all.size() == 24) break;
            }
            grid(a, holder, all, db);
            holder.addView(note(a, "Search for the one you want."));
        }
        host.style(holder);
    }

    /** The tiles, 4 to a row, each a square with the name below. */
    private static void grid(Activity a, LinearLayout holder, List<Object> items,
                             AmiiboDb db) {
        LinearLayout row = null;
        int per = 4;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts every fourth item, with a 4dp top margin for the first row and 10dp
            // for the rest.
            if (i % per == 0) {
                row = new LinearLayout(a);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = Look.dp(a, i == 0 ? 4 : 10);
                holder.addView(row, rp);
            }
            Object o = items.get(i);
            AmiiboStore.Own own = o instanceof AmiiboStore.Own ? (AmiiboStore.Own) o : null;
            // Items must be either Own or Amiibo. An Own is resolved to its model through the
            // database, and anything else is cast straight to Amiibo.
            AmiiboDb.Amiibo m = own != null ? db.get(own.id) : (AmiiboDb.Amiibo) o;

            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout tile = tile(a, m.id, 0, true);
            tile.setFocusable(true);
            tile.setClickable(true);
            tile.setContentDescription(m.title() + (own != null ? ", yours" : ""));
            final AmiiboStore.Own pick = own;
            final AmiiboDb.Amiibo mine = m;
            // pick gets null for an amiibo not yet owned, plus its model.
            tile.setOnClickListener(v -> pick(a, pick, mine));
            cell.addView(tile, new LinearLayout.LayoutParams(-1, -2));
            TextView name = text(a, m.title(), 11.5f, -5196872, false);
            name.setGravity(Gravity.CENTER);
            // The name is hidden from accessibility because the tile's description already carries
            // the title.
            name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
            np.topMargin = Look.dp(a, 4);
            cell.addView(name, np);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
            // Every cell after the first in a row gets an 8dp gap before it.
            if (i % per != 0) cp.setMarginStart(Look.dp(a, 8));
            row.addView(cell, cp);
        }
        if (row != null) {
            // Pads a short last row with empty weighted views so its cells keep a quarter width.
            // For example, 6 items leave 6 % 4 = 2, so 2 spacers are added. A full row gives 0 and
            // adds none.
            for (int i = items.size() % per; i != 0 && i < per; i++) {
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, 1, 1);
                sp.setMarginStart(Look.dp(a, 8));
                row.addView(new View(a), sp);
            }
        }
    }

    /** Place the chosen amiibo, recording it in the library on the way if it was new. */
    private static void pick(Activity a, AmiiboStore.Own own, AmiiboDb.Amiibo model) {
        // An amiibo that is not owned yet gets an owned copy made first. If that copy fails, the
        // pick does nothing.
        if (own == null) own = AmiiboWatch.ownCopy(model.id);
        if (own == null) return;
        MenuFeel.select(a.getWindow().getDecorView().findFocus());
        // While the game is searching, the amiibo is placed at once. Otherwise it is set ahead,
        // and the toast shows only when placeAhead returns false.
        if (AmiiboWatch.status().searching()) AmiiboWatch.place(own);
        else if (!AmiiboWatch.placeAhead(own)) {
            Toast.makeText(a, "This game's build has no amiibo stand yet.", Toast.LENGTH_LONG).show();
        }
    }

    // ----------------------------------------------------------------- style

    private static FrameLayout tile(Activity a, String id, int sizeHint, boolean square) {
        // A grid tile uses Square so its height equals its width. The status-row tile is a plain
        // frame sized by its layout params.
        FrameLayout tile = square ? new Square(a) : new FrameLayout(a);
        tile.setBackground(Look.round(-13816271, Look.dp(a, 12)));
        int pad = Look.dp(a, 6);
        tile.setPadding(pad, pad, pad, pad);
        // The outline plus clipping rounds the corners of the picture as well as the background.
        tile.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Look.dp(a, 12));
            }
        });
        tile.setClipToOutline(true);
        tile.setDefaultFocusHighlightEnabled(false);

        ImageView img = new ImageView(a);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Drawable fallback = Look.icon(a, "amiibo", Look.Ink.REST);
        if (fallback != null) {
            // Small size hints from 1 to 49 get a 4dp inset, and anything else gets 12dp. For
            // example, the status tile with 40 gets 4, and a grid tile with 0 gets 12.
            img.setImageDrawable(new InsetDrawable(
                fallback, Look.dp(a, sizeHint > 0 && sizeHint < 50 ? 4 : 12)));
        }
        tile.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // The id is tagged on the image so the async callback sets the bitmap only if the view
        // still shows that same id. A null bitmap keeps the fallback icon.
        img.setTag(id);
        AmiiboPictures.load(a, id, Look.dp(a, 120), bm -> {
            if (bm != null && id.equals(img.getTag())) img.setImageBitmap(bm);
        });
        return tile;
    }

    private static TextView head(Activity a, String s) {
        TextView t = text(a, s, 12, -3296116, true);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        t.setSingleLine(false);
        t.setPadding(0, Look.dp(a, 16), 0, Look.dp(a, 6));
        // Marked as a heading so accessibility services can jump between sections.
        t.setAccessibilityHeading(true);
        return t;
    }

    private static TextView note(Activity a, String s) {
        TextView t = text(a, s, 12.5f, -7697782, false);
        t.setSingleLine(false);
        t.setPadding(0, Look.dp(a, 6), 0, 0);
        return t;
    }

    private static TextView text(Activity a, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // Uses the weight-based Typeface.create: 600 for bold text, 400 otherwise.
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF,
            bold ? 600 : 400, false));
        // Text defaults to one ellipsized line, and head and note turn single-line off again.
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** A square that takes its width from the cell. */
    static final class Square extends FrameLayout {
        Square(Context c) { super(c); }

        @Override
        protected void onMeasure(int w, int h) {
            // The height spec is replaced by an exact one equal to the given width, which makes
            // the view square.
            int width = MeasureSpec.getSize(w);
            super.onMeasure(w, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }
    }
}
