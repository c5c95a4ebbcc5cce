package dev.peanuts.ingame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * The game menu: a sheet at the left over a dim, with the game's header and one row per item
 * (the rows are GameRows'). A controller moves a cursor over the rows through move, confirm and
 * back; touch uses the rows directly.
 */
public final class GameMenu extends FrameLayout {

    /** One row of the menu: its icon, title, an optional chevron, what it runs and its detail. */
    public static final class Item {
        private final String icon, title;
        private final boolean chevron;
        private final Runnable run;
        private final List<TextView> details = new ArrayList<>();
        private String value;
        private boolean bad;

        public Item(String icon, String title, boolean chevron, Runnable run) {
            this.icon = icon;
            this.title = title;
            this.chevron = chevron;
            this.run = run;
        }

        public String icon() { return icon; }
        public String title() { return title; }
        public boolean chevron() { return chevron; }

        public void run() {
            if (run != null) run.run();
        }

        /** Shows the item's detail in this view too, now and on every later value. */
        public void bind(TextView detail) {
            details.add(detail);
            paint(detail);
        }

        /** The detail text, marked when bad; null clears it. Every bound view follows. */
        public void value(String text, boolean bad) {
            this.value = text;
            this.bad = bad;
            for (TextView d : details) paint(d);
        }

        private void paint(TextView d) {
            d.setText(value == null ? "" : value);
            d.setTextColor(bad ? Look.BAD : Look.QUIET);
            d.setVisibility(value == null || value.isEmpty() ? GONE : VISIBLE);
        }
    }

    private final View dim;
    private final LinearLayout sheet;
    private final GameRows rows;
    private final TextView note;
    private final float textScale;
    private final List<Item> items = new ArrayList<>();
    private String name, version;
    private LongSupplier startedAt;
    private boolean open;
    private boolean pad;

    public GameMenu(Activity a, int width, int rowPx, float textScale) {
        super(a);
        this.textScale = textScale;
        dim = new View(a);
        dim.setBackgroundColor(Look.SCRIM);
        dim.setOnClickListener(v -> close(null));
        addView(dim, new LayoutParams(-1, -1));

        sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Look.SHEET);
        sheet.setPadding(Look.dp(a, 8), Look.dp(a, 16), Look.dp(a, 8), 0);
        sheet.setClickable(true);
        rows = new GameRows(a, rowPx);
        ScrollView scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(rows);
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        note = new TextView(a);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * textScale);
        note.setPadding(Look.dp(a, 14), Look.dp(a, 4), Look.dp(a, 14), Look.dp(a, 4));
        note.setVisibility(GONE);
        sheet.addView(note);
        sheet.addView(rows.footer());
        addView(sheet, new LayoutParams(width, -1, Gravity.START));

        // The cursor: the focused row gets the focus ring while a controller drives the menu.
        Look.focusListener(this, (from, to) -> {
            if (from != null && inside(from)) from.setForeground(null);
            if (to != null && open && pad && inside(to)) to.setForeground(Look.focus(a, 12));
        });
        setVisibility(GONE);
    }

    private boolean inside(View v) {
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == sheet) return true;
        return false;
    }

    /** The header: name, version and the clock the play time counts from. */
    public void game(String name, String version, LongSupplier startedAt) {
        this.name = name;
        this.version = version;
        this.startedAt = startedAt;
        rows.game(name, version, startedAt == null ? 0 : startedAt.getAsLong());
    }

    /** The rows, once, and the stop item placed apart at the bottom. */
    public void items(List<Item> items, Item stop) {
        this.items.addAll(items);
        rows.items(items, stop);
    }

    public void cover(Bitmap art) {
        rows.cover(art);
    }

    public void version(String value) {
        version = value;
        rows.version(value);
    }

    /** A line under the rows; null hides it. */
    public void note(String text, boolean bad) {
        note.setText(text == null ? "" : text);
        note.setTextColor(bad ? Look.BAD : Look.QUIET);
        note.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void width(int px) {
        LayoutParams lp = (LayoutParams) sheet.getLayoutParams();
        if (lp.width == px) return;
        lp.width = px;
        sheet.setLayoutParams(lp);
    }

    public boolean isOpen() {
        return open;
    }

    /** Slides the menu in; for a controller the cursor starts on the first row. */
    public void open(boolean pad) {
        this.pad = pad;
        if (open) return;
        open = true;
        rows.game(name, version, startedAt == null ? 0 : startedAt.getAsLong());
        rows.refresh();
        setVisibility(VISIBLE);
        dim.setAlpha(0f);
        dim.animate().alpha(1f).setDuration(Look.OPEN_MS).start();
        int w = sheet.getLayoutParams().width;
        sheet.setTranslationX(-Math.max(w, 1));
        sheet.animate().translationX(0f).setDuration(Look.OPEN_MS).setInterpolator(Look.OUT).start();
        if (pad) post(() -> {
            View first = firstRow();
            if (first != null) first.requestFocusFromTouch();
        });
    }

    /** Slides the menu out, then runs after (which may be null). */
    public void close(Runnable after) {
        if (!open) {
            if (after != null) after.run();
            return;
        }
        open = false;
        View held = findFocus();
        if (held != null) {
            held.setForeground(null);
            held.clearFocus();
        }
        dim.animate().alpha(0f).setDuration(Look.CLOSE_MS).start();
        sheet.animate().translationX(-Math.max(sheet.getWidth(), 1)).setDuration(Look.CLOSE_MS)
                .setInterpolator(Look.IN).withEndAction(() -> {
                    if (!open) setVisibility(GONE);
                    if (after != null) after.run();
                }).start();
    }

    private View firstRow() {
        ArrayList<View> f = sheet.getFocusables(FOCUS_FORWARD);
        return f.isEmpty() ? null : f.get(0);
    }

    /** Puts the cursor on the item's row. */
    public void at(Item item) {
        post(() -> {
            ArrayList<View> found = new ArrayList<>();
            rows.findViewsWithText(found, item.title(), FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!found.isEmpty()) found.get(0).requestFocusFromTouch();
        });
    }

    /** The controller's confirm: runs the row under the cursor. */
    public void confirm() {
        View f = findFocus();
        if (f != null && inside(f)) f.performClick();
        else {
            View first = firstRow();
            if (first != null) first.requestFocusFromTouch();
        }
    }

    public void back() {
        close(null);
    }

    /** Moves the cursor; left closes the menu, which sits at the left edge. */
    public void move(boolean up, boolean down, boolean left, boolean right) {
        if (!open) return;
        if (left) {
            back();
            return;
        }
        View f = findFocus();
        if (f == null || !inside(f)) {
            View first = firstRow();
            if (first != null) first.requestFocusFromTouch();
            return;
        }
        int dir = up ? FOCUS_UP : down ? FOCUS_DOWN : right ? FOCUS_RIGHT : 0;
        if (dir == 0) return;
        View next = f.focusSearch(dir);
        if (next != null && inside(next)) {
            next.requestFocus();
        }
    }
}
