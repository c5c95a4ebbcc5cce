package dev.peanuts.ingame;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

/**
 * The in-game menu's rail: an icon strip on the left and the selected tab's
 * page on the right, with an optional "Game" item at the top.
 */
public final class Rail {

    private final Context c;
    private final LinearLayout tabs;
    private final View content;
    /** The scrolling column holding the game rows; null when there are none. */
    private final ScrollView body;
    /** Footer shown together with the game rows. */
    private final View gameFoot;
    private final LinearLayout head;
    private final TextView title;
    private final View block;
    private final FrameLayout box;
    private final View gameItem;

    private final List<View> items = new ArrayList<>();
    private String[] names = new String[0];
    private int selected = -1;
    private IntConsumer show;
    private View action;
    private boolean onGame;
    /** Whether the block has been placed since the tabs were last built. */
    private boolean placed;

    /**
     * Builds a rail without game rows: no Game item and no Game page.
     */
    public Rail(Context c, LinearLayout rail, LinearLayout tabs, View content, Runnable back) {
        this(c, rail, tabs, content, back, null);
    }

    public Rail(Context c, LinearLayout rail, LinearLayout tabs, View content,
            Runnable back, GameRows games) {
        live.add(this);
        this.c = c;
        this.tabs = tabs;
        this.content = content;

        rail.removeAllViews();
        rail.setOrientation(LinearLayout.HORIZONTAL);
        rail.setBackgroundColor(0xF5202124);

        box = new FrameLayout(c) {
            @Override public View focusSearch(View from, int dir) {
                // Right off the rail goes to the first row of the visible page.
                if (dir == View.FOCUS_RIGHT) {
                    View row = firstRow();
                    if (row != null) return row;
                }
                return super.focusSearch(from, dir);
            }
        };
        box.setBackgroundColor(0xFF151618);
        // The ring pulse runs only while the rail is in a window.
        box.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { paintIcons(); }
            @Override public void onViewDetachedFromWindow(View v) { breathe(false); }
        });
        block = new View(c);
        block.setBackgroundColor(0xFF4A3920);
        block.setVisibility(View.INVISIBLE);
        // The game item is not assigned yet and no tabs exist, so this is always the 50dp height.
        // moveBlock later resizes the block to the tile it covers.
        box.addView(block, new FrameLayout.LayoutParams(-1, itemH()));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, Look.dp(c, games != null ? 14 : 8), 0, Look.dp(c, 8));

        // The game item, with a divider between it and the tabs.
        int pad = Look.dp(c, 12);
        if (games != null) {
            gameItem = item("game", "Game");
            gameItem.setOnClickListener(v -> game());
            col.addView(gameItem, new LinearLayout.LayoutParams(-1, itemH()));
            View band = new View(c);
            band.setBackgroundColor(0xFF2D2E31);
            // At least one pixel, in case 1dp rounds to zero on a low-density screen.
            LinearLayout.LayoutParams bar =
                    new LinearLayout.LayoutParams(-1, Math.max(1, Look.dp(c, 1)));
            bar.leftMargin = bar.rightMargin = pad;
            bar.topMargin = bar.bottomMargin = Look.dp(c, 4);
            col.addView(band, bar);
        } else gameItem = null;

        tabs.setOrientation(LinearLayout.VERTICAL);
        tabs.setBackground(null);
        tabs.setPadding(0, 0, 0, 0);
        col.addView(tabs, new LinearLayout.LayoutParams(-1, 0, 1f));
        box.addView(col, new FrameLayout.LayoutParams(-1, -1));
        rail.addView(box, new LinearLayout.LayoutParams(Look.dp(c, games != null ? 56 : 60), -1));

        // Divider between the rail and the page.
        View rule = new View(c);
        rule.setBackgroundColor(0xFF2A2B2E);
        rail.addView(rule, new LinearLayout.LayoutParams(Math.max(1, Look.dp(c, 1)), -1));

        LinearLayout holder = new LinearLayout(c) {
            // Left out of the page goes back to the current rail item.
            @Override public View focusSearch(View from, int dir) {
                // Left from the header is excluded so the back button and chip keep default left
                // movement.
                if (dir == View.FOCUS_LEFT && from != null && !inside(from, head)) {
                    if (onGame && gameItem != null) return gameItem;
                    if (selected >= 0 && selected < items.size())
                        return items.get(selected);
                }
                return super.focusSearch(from, dir);
            }
        };
        holder.setOrientation(LinearLayout.VERTICAL);

        // Header: back button and title.
        head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Look.dp(c, 12), Look.dp(c, games != null ? 14 : 10), Look.dp(c, 12), Look.dp(c, 2));
        android.widget.ImageView back2 = new android.widget.ImageView(c);
        android.graphics.drawable.Drawable arrow = Look.icon(c, "back", Look.Ink.MENU);
        if (arrow != null) back2.setImageDrawable(arrow);
        back2.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        int ap = Look.dp(c, 7); back2.setPadding(ap, ap, ap, ap);
        back2.setBackground(Look.round(0xFF2D2E31, Look.dp(c, 8)));
        back2.setFocusable(true); back2.setClickable(true);
        back2.setDefaultFocusHighlightEnabled(false);
        back2.setContentDescription("Back");
        back2.setOnClickListener(v -> back.run());
        head.addView(back2, new LinearLayout.LayoutParams(Look.dp(c, 36), Look.dp(c, 32)));
        title = new TextView(c);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(0xFFE8EAED);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setPadding(Look.dp(c, 12), 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        holder.addView(head);
        holder.addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        if (games != null) {
            body = new ScrollView(c);
            body.setVerticalScrollBarEnabled(false);
            body.setVerticalFadingEdgeEnabled(true);
            body.setFadingEdgeLength(Look.dp(c, 28));
            // Top breathing room before row 1, separating it from the header.
            body.setPadding(Look.dp(c, 10), Look.dp(c, 16), Look.dp(c, 10), 0);
            body.setClipToPadding(false);
            body.addView(games);
            body.setVisibility(View.GONE);
            holder.addView(body, new LinearLayout.LayoutParams(-1, 0, 1f));
            gameFoot = games.footer();
            gameFoot.setVisibility(View.GONE);
            holder.addView(gameFoot, new LinearLayout.LayoutParams(-1, -2));
        } else {
            body = null;
            gameFoot = null;
        }
        rail.addView(holder, new LinearLayout.LayoutParams(0, -1, 1f));

        // Focus landing on the game item or a tab shows that page; focus
        // anywhere else inside leaves only the current rail item focusable.
        Look.focusListener(rail, (from, to) -> {
            if (to == null) return;
            // Focus entering the rail widens it so every item is reachable again.
            if (gameItem != null && to == gameItem) {
                focusable(true);
                if (!onGame) game();
                return;
            }
            int i = items.indexOf(to);
            if (i >= 0) {
                focusable(true);
                // Re-entering the page that is already shown does nothing.
                if (i != selected || onGame) pick(i);
            } else if (to != null && inside(to, rail)) {
                // Any other view inside the rail, including the page, narrows the rail to the
                // current item.
                focusable(false);
            }
        });
    }

    private static boolean inside(View v, View ancestor) {
        // Stops at the first parent that is not a View, which is the top of the view tree.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == ancestor) return true;
        return false;
    }

    /**
     * 46dp when a game item or more than six tabs share the column, 50dp otherwise.
     */
    private int itemH() { return Look.dp(c, gameItem != null || names.length > 6 ? 46 : 50); }

    private View item(String icon, String label) {
        FrameLayout root = new FrameLayout(c);
        android.widget.ImageView iv = new android.widget.ImageView(c);
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        android.graphics.drawable.Drawable d = Look.icon(c, icon, Look.Ink.REST);
        if (d != null) iv.setImageDrawable(d);
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        root.setFocusable(true);
        root.setClickable(true);
        root.setDefaultFocusHighlightEnabled(false);
        root.setContentDescription(label);
        root.setId(View.generateViewId());
        return root;
    }

    /**
     * With on false, only the current rail item stays focusable: the game item while on Game,
     * otherwise the selected tab. Focus coming back from the page can then land only on that item.
     */
    private void focusable(boolean on) {
        for (int i = 0; i < items.size(); i++)
            items.get(i).setFocusable(on || (!onGame && i == selected));
        if (gameItem != null) gameItem.setFocusable(on || onGame);
    }

    /**
     * Shows an action chip (a pad mark and a label) at the end of the header,
     * or clears it when {@code label} is null.
     */
    public void action(String pad, String label, Runnable done) {
        // Any earlier chip is removed first, so the header holds at most one.
        if (action != null) { head.removeView(action); action = null; }
        if (label == null) return;
        LinearLayout chip = new LinearLayout(c);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setPadding(Look.dp(c, 5), Look.dp(c, 4), Look.dp(c, 14), Look.dp(c, 4));
        // A radius far beyond half the chip's height rounds its ends fully.
        chip.setBackground(Look.round(0xFF2D2E31, Look.dp(c, 999)));

        TextView mark = new TextView(c);
        mark.setText(pad);
        mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setTextColor(0xFF202124);
        mark.setGravity(Gravity.CENTER);
        mark.setIncludeFontPadding(false);
        // Round light disc behind the pad mark.
        android.graphics.drawable.GradientDrawable disc =
                new android.graphics.drawable.GradientDrawable();
        disc.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        disc.setColor(0xFFE8EAED);
        mark.setBackground(disc);
        chip.addView(mark, new LinearLayout.LayoutParams(Look.dp(c, 24), Look.dp(c, 24)));

        TextView word = new TextView(c);
        word.setText(label);
        word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        word.setTextColor(0xFFE8EAED);
        word.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        word.setSingleLine(true);
        word.setPadding(Look.dp(c, 8), 0, 0, 0);
        chip.addView(word);
        // Reachable by touch only, never by focus.
        chip.setFocusable(false);
        chip.setClickable(true);
        chip.setContentDescription(label);
        chip.setOnClickListener(v -> done.run());
        head.addView(chip, new LinearLayout.LayoutParams(-2, -2));
        action = chip;
    }

    /** Whether the game item or one of the tabs holds focus. */
    public boolean focused() {
        if (gameItem != null && gameItem.isFocused()) return true;
        for (View v : items) if (v.isFocused()) return true;
        return false;
    }

    /** Whether Game is the current page. */
    public boolean onGame() { return onGame; }

    private void pick(int i) {
        boolean wasGame = onGame;
        // Game is torn down first so the tab page is visible again before anything else happens.
        if (wasGame) leaveGame();
        // A different tab is handed to the show callback, which performs the page switch. Nothing
        // is selected here in that case.
        if (i != selected && show != null) { show.accept(i); return; }
        // For the same tab, or with no callback, returning from Game restores the current tab's
        // title, icons and block.
        if (wasGame) select(selected);
    }

    public void game() {
        // Without game rows there is no Game page, so this does nothing.
        if (body == null) return;
        onGame = true;
        content.setVisibility(View.GONE);
        // Keep focus out of the hidden page.
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0)
            ((ViewGroup) ((ViewGroup) content).getChildAt(0))
                    .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        body.setVisibility(View.VISIBLE);
        gameFoot.setVisibility(View.VISIBLE);
        body.scrollTo(0, 0);
        head.setVisibility(View.GONE);
        title.setText("Game");
        paintIcons();
        // Narrows the rail only while it does not hold focus, so walking up and down among the
        // items keeps working.
        if (!focused()) focusable(false);
        // The block glides only if it was already placed; the first showing jumps.
        moveBlock(gameItem, placed);
        // The column fades in while settling upward.
        body.setAlpha(0f);
        body.setTranslationY(Look.dp(c, 8));
        body.animate().alpha(1f).translationY(0f)
                .setStartDelay(60).setDuration(100).setInterpolator(Look.OUT)
                .withLayer().start();
    }

    private void leaveGame() {
        onGame = false;
        body.setVisibility(View.GONE);
        gameFoot.setVisibility(View.GONE);
        head.setVisibility(View.VISIBLE);
        // Undoes the focus block that game() put on the page's first child.
        if (content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0)
            ((ViewGroup) ((ViewGroup) content).getChildAt(0))
                    .setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        content.setVisibility(View.VISIBLE);
    }

    /** Game's first focusable row. */
    public View firstGameRow() {
        if (body == null || body.getChildCount() == 0) return null;
        java.util.ArrayList<View> f =
                body.getChildAt(0).getFocusables(View.FOCUS_FORWARD);
        return f.isEmpty() ? null : f.get(0);
    }

    /**
     * Moves the selection by {@code delta}. With game rows the Game page sits
     * before the first tab and the walk wraps; if focus was in the page, it
     * follows to the new page's first row.
     */
    public void step(int delta) {
        int n = names.length;
        if (n == 0) return;
        if (body == null) {
            // Without game rows the walk wraps over the tabs only. With n = 5, selected 0 and
            // delta -1, floorMod(-1, 5) gives 4.
            if (show != null) show.accept(Math.floorMod(selected + delta, n));
            return;
        }
        // Index -1 stands for the Game page, so the walk covers -1..n-1. With n = 4, stepping -1
        // from Game wraps to tab 3, and stepping +1 from tab 3 wraps back to Game.
        int next = (onGame ? -1 : selected) + delta;
        if (next < -1) next = n - 1;
        if (next >= n) next = -1;
        View focus = tabs.getRootView().findFocus();
        // Focus counts as in the page when it is outside both the rail and the header.
        boolean inPage = focus != null && !inside(focus, box) && !inside(focus, head);
        if (next == -1) game();
        else pick(next);
        if (inPage) {
            // Posted so the newly shown page has been laid out before its first row is looked up
            // and focused.
            tabs.post(() -> {
                View row = firstRow();
                if (row != null) row.requestFocus();
            });
        }
    }

    /**
     * First focusable worth waking in whatever a tab mounts: one that is at
     * least half visible, otherwise any shown one.
     */
    static View firstIn(View page) {
        if (page == null || page.getVisibility() != View.VISIBLE) return null;
        java.util.ArrayList<View> f = new java.util.ArrayList<>();
        page.addFocusables(f, View.FOCUS_DOWN);
        android.graphics.Rect r = new android.graphics.Rect();
        // A 40-pixel row with 21 pixels on screen qualifies, but one with 20 does not.
        // getGlobalVisibleRect is false for a fully clipped view.
        for (View v : f)
            if (v.isShown() && v.getGlobalVisibleRect(r) && r.height() * 2 > v.getHeight())
                return dev.peanuts.ui.PanelPolish.landing(v);
        // Falls back to the first shown focusable when none is half visible.
        for (View v : f) if (v.isShown()) return dev.peanuts.ui.PanelPolish.landing(v);
        return null;
    }

    /** The first row of the current page. */
    public View firstRow() {
        if (onGame && body != null) return firstGameRow();
        return firstIn(content);
    }

    /**
     * Moves the block onto a tile, measured from the tile's position inside
     * the rail box. It glides only when asked to and already placed;
     * otherwise it jumps there.
     */
    private void moveBlock(View item, boolean live) {
        blockAt = item;
        // Reads blockAt when it runs, not when it is queued, so if several moves are posted before
        // layout, the last target wins.
        final Runnable lay = () -> {
            View at = blockAt;
            // A tile that has not been laid out yet has height 0. Skipping it avoids placing the
            // block at a wrong offset.
            if (at == null || at.getHeight() == 0) return;
            int y = 0;
            // Sums each ancestor's top up to the box, because the block sits at the box's top
            // edge. A tile at top 40 inside a column at top 14 gives y = 54. The walk also stops
            // if the parent chain leaves the view tree.
            for (View n = at; n != null && n != box;
                    n = n.getParent() instanceof View ? (View) n.getParent() : null)
                y += n.getTop();
            block.setVisibility(View.VISIBLE);
            // Cancels any glide still running so two animations never fight over translationY.
            block.animate().cancel();
            // Match the block's height to the tile's.
            if (block.getLayoutParams().height != at.getHeight()) {
                block.getLayoutParams().height = at.getHeight();
                block.requestLayout();
            }
            if (live && placed)
                block.animate().translationY(y).setDuration(160).setInterpolator(Look.OUT).start();
            else block.setTranslationY(y);
            placed = true;
        };
        // Before its first layout the tile has no height, so placement waits for the box's next
        // pass.
        if (item.getHeight() > 0) lay.run();
        else box.post(lay);
    }


    /**
     * Weakly keyed, so a rail that nothing else references drops out of this set once collected,
     * and lit() repaints only the rails still held.
     */
    private static final Set<Rail> live = Collections.newSetFromMap(new WeakHashMap<>());

    /** Name of the tab currently lit on every rail, or null. */
    private static String litTab;

    /** Lights the tab with this name on every live rail. */
    public static void lit(String key) {
        // An unchanged key skips repainting every rail.
        if (Objects.equals(key, litTab)) return;
        litTab = key;
        for (Rail r : live) if (r.names != null) r.paintIcons();
    }

    /** The ring around a lit tab, built once. */
    private Drawable ring;

    /**
     * Repaints the tab icons: lit and selected tabs use the selected ink, a
     * lit tab also gets the breathing ring.
     */
    private void paintIcons() {
        boolean any = false;
        for (int i = 0; i < items.size(); i++) {
            android.widget.ImageView icon =
                    (android.widget.ImageView) ((FrameLayout) items.get(i)).getChildAt(0);
            // Being lit depends only on the name, so one name lights the matching tab on every
            // rail that has it.
            boolean on = names[i].equals(litTab);
            any |= on;
            android.graphics.drawable.Drawable d = Look.icon(c, iconOf(names[i]),
                    on ? Look.Ink.SELECTED : (onGame || i != selected ? Look.Ink.REST : Look.Ink.SELECTED));
            if (d != null) icon.setImageDrawable(d);
            // Every lit tab shares the single ring drawable, so the breathing alpha changes them
            // together.
            items.get(i).setBackground(on ? ring() : null);
        }
        breathe(any);
        if (gameItem != null) {
            android.graphics.drawable.Drawable d = Look.icon(c, "game",
                    onGame ? Look.Ink.SELECTED : Look.Ink.REST);
            if (d != null) ((android.widget.ImageView)
                    ((FrameLayout) gameItem).getChildAt(0)).setImageDrawable(d);
        }
    }

    /** The tile the block sits on. */
    private View blockAt;
    private ValueAnimator breath;

    /** Pulses the ring's alpha while any tab is lit. */
    private void breathe(boolean any) {
        if (!any) {
            if (breath != null) { breath.cancel(); breath = null; }
            return;
        }
        // Does nothing when a pulse is already running, the rail is not in a window, or animators
        // are disabled system-wide; in the latter case the ring is left unanimated.
        if (breath != null || !box.isAttachedToWindow() || !ValueAnimator.areAnimatorsEnabled()) return;
        // Alpha swings from 110 to 255 over 1.6 s, then back the same way, without end.
        breath = ValueAnimator.ofInt(110, 255);
        breath.setDuration(1600);
        breath.setRepeatMode(ValueAnimator.REVERSE);
        breath.setRepeatCount(ValueAnimator.INFINITE);
        breath.addUpdateListener(a -> {
            if (ring != null) ring.setAlpha((int) a.getAnimatedValue());
        });
        breath.start();
    }

    private Drawable ring() {
        if (ring == null) {
            // A rounded stroke with a faint fill, inset from the tile's edges.
            android.graphics.drawable.GradientDrawable r =
                    new android.graphics.drawable.GradientDrawable();
            r.setStroke(Look.dp(c, 2), 0xFFFFD54F);
            r.setColor(0x14FFD54F);
            r.setCornerRadius(Look.dp(c, 12));
            ring = new android.graphics.drawable.InsetDrawable(r,
                    Look.dp(c, 9), Look.dp(c, 5), Look.dp(c, 9), Look.dp(c, 5));
        }
        return ring;
    }

    /**
     * Sets the tab names and selects active. show receives a tab index whenever the user moves to
     * a different tab.
     */
    public void tabs(String[] names, int active, IntConsumer show) {
        this.show = show;
        // Compares contents, so passing an equal array again keeps the existing tiles and only
        // re-selects.
        if (!java.util.Arrays.equals(names, this.names)) {
            this.names = names.clone();
            items.clear();
            tabs.removeAllViews();
            // Reset so the block jumps onto the first selected tile instead of gliding from a
            // stale position.
            selected = -1;
            placed = false;
            int h = itemH();
            for (int i = 0; i < names.length; i++) {
                String icon = iconOf(names[i]);
                String label = titleOf(names[i]);
                final int idx = i;
                // The description reads like "Mods tab, 2 of 5".
                View t = item(icon, label + " tab, " + (i + 1) + " of " + names.length);
                t.setOnClickListener(v -> {
                    if (this.show == null) return;
                    // Tapping the page that is already shown does nothing.
                    if (idx != this.selected || onGame) pick(idx);
                });
                items.add(t);
                // The last tile is pinned to the bottom of the remaining space.
                if (i == names.length - 1) {
                    FrameLayout dock = new FrameLayout(c);
                    dock.addView(t, new FrameLayout.LayoutParams(-1, h, Gravity.BOTTOM));
                    // Weight 1 with zero height makes this frame take the column's leftover space.
                    tabs.addView(dock, new LinearLayout.LayoutParams(-1, 0, 1f));
                } else {
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(-1, h);
                    lp.bottomMargin = Look.dp(c, 2);
                    tabs.addView(t, lp);
                }
            }
            // Explicit up/down focus order: Game first if present, then the
            // tabs; the ends point at themselves.
            final java.util.List<View> rungs = new java.util.ArrayList<>();
            if (gameItem != null) rungs.add(gameItem);
            rungs.addAll(items);
            for (int i = 0; i < rungs.size(); i++) {
                // The first item's up and the last item's down point at themselves, so vertical
                // keys never leave the rail.
                rungs.get(i).setNextFocusUpId(rungs.get(Math.max(0, i - 1)).getId());
                rungs.get(i).setNextFocusDownId(
                        rungs.get(Math.min(rungs.size() - 1, i + 1)).getId());
            }
        }
        select(active);
    }

    /** Marks a tab as selected, updating icons, title and block. */
    private void select(int index) {
        selected = index;
        // The index is stored even while Game is shown, so leaving Game returns to it. Only the
        // icons are repainted; title and block stay on Game.
        if (onGame) { paintIcons(); return; }
        paintIcons();
        for (int i = 0; i < items.size(); i++) items.get(i).setSelected(i == index);
        // Same rule as in game(): the rail narrows only while focus is elsewhere.
        if (!focused()) focusable(false);
        // An index outside the names gives an empty title.
        title.setText(titleOf(index >= 0 && index < names.length ? names[index] : ""));
        // The block glides only once it has been placed since the tabs were built; otherwise it
        // jumps.
        if (index >= 0 && index < items.size()) moveBlock(items.get(index), placed);
    }

    /**
     * Unknown keys get the settings icon. A null key throws NullPointerException from the string
     * switch.
     */
    public static String iconOf(String key) {
        switch (key) {
            case "Mods": return "mods";
            case "Players": return "players";
            case "Controls": return "controller";
            case "amiibo": return "amiibo";
            case "Display": return "display";
            case "Performance": return "bolt";
            case "Cheats": return "cheats";
            default: return "settings"; //General Settings
        }
    }

    public static String titleOf(String key) {
        // Only "General" is renamed; every other key is its own title.
        return "General".equals(key) ? "Menu settings" : key;
    }
}
