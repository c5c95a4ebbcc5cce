/*
 * Builds the in-game quick menu: a scrim plus a right-anchored sheet whose scrolling column is
 * emptied and refilled for each tab. show picks the tab list, slides the sheet in, and select
 * hands the tab name to fill, whose builders add rows through head, note, check and choice; those
 * rows' callbacks write prefs or push changes to the running game through Native. Controller input
 * arrives through padKey and padMotion, which move focus inside the sheet, run the tab's action
 * chip, switch tabs or go back. The calls share open, tab, keys, the tab's action and the last
 * render setting sent.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.amiibo.AmiiboTab;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.ingame.Look;
import dev.peanuts.ingame.PlayersTab;
import dev.peanuts.mods.ModsTab;
import dev.peanuts.smooth.DevView;
import dev.peanuts.ui.GameControls;

import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The quick menu over the game: a dim and a sheet at the right holding the tab rail and the
 * chosen tab's rows. InGamePanel gives it its rail, its slides and its layouts; the same class
 * serves as the one menu at the right and on the bottom screen.
 */
final class SidePanel extends FrameLayout {

    /** The rows the game's touch layer adds to the Controls and Display tabs. */
    interface Rows {
        /**
         * Called when the Controls tab fills, before the rumble and Player 1 rows are added.
         */
        void controls(LinearLayout rows);
        /**
         * Called first when the Display tab fills, ahead of the picture rows and the overlay
         * switch.
         */
        void position(LinearLayout rows);
    }

    /**
     * Order here is the rail's order and what tab indexes into; the amiibo name must stay last for
     * WITHOUT_AMIIBO to drop it.
     */
    private static final String[] WITH_AMIIBO = {"General", "Controls", "Display", "Performance",
            "Players", "Cheats", "Mods", AmiiboTab.NAME};
    /**
     * Copying all but the last entry gives the seven tabs without amiibo.
     */
    private static final String[] WITHOUT_AMIIBO =
            java.util.Arrays.copyOf(WITH_AMIIBO, WITH_AMIIBO.length - 1);

    /** The tabs shown now: the amiibo tab only where AmiiboTab.wanted allows it. */
    static String[] TAB_NAMES = WITHOUT_AMIIBO;

    /** Runs before the panel opens. */
    Runnable onOpen;

    private final Activity a;
    private final Rows rows;
    private final LinearLayout host;
    private final LinearLayout column;
    private final ScrollView scroll;
    private boolean open;
    private int tab;
    /**
     * Index 0 is the confirm key and index 1 the back key, as padKey reads them; padButtons
     * replaces the pair.
     */
    private int[] keys = PadPanel.confirmBack(null, 0);
    /**
     * The last stick or hat direction, 0 when centred; padMotion moves only when it changes, so a
     * held stick gives one step.
     */
    private int stickDir;
    /** The tab's own action and the pad mark that runs it. */
    private String actionPad;
    /**
     * Set only through tabHost.action and cleared by select, so each tab starts without one.
     */
    private Runnable action;
    /** The render setting the running game has, once the Display tab changed it. */
    private Profile.Render rendered;

    /**
     * Lets ModsTab and AmiiboTab style rows as this panel does and register the header action,
     * keeping a copy here so padKey can run it from X or Y.
     */
    private final ModsTab.Host tabHost = new ModsTab.Host() {
        @Override public void style(View row) {
            SidePanel.this.style(row);
        }

        @Override public void action(String pad, String label, Runnable run) {
            // A null label clears both the mark and the runnable, so X and Y stop running
            // anything.
            actionPad = label == null ? null : pad;
            action = label == null ? null : run;
            InGamePanel.action(SidePanel.this, pad, label, run);
        }
    };

    /**
     * Builds the scrim, the sheet and its scrolling column; the panel stays hidden until show.
     */
    SidePanel(Activity a, Rows rows) {
        super(a);
        this.a = a;
        this.rows = rows;
        View dim = new View(a);
        dim.setBackgroundColor(Look.SCRIM);
        // A tap on the scrim outside the sheet goes back the same way the back key does.
        dim.setOnClickListener(v -> InGamePanel.panelBack(this));
        addView(dim, new LayoutParams(-1, -1));

        // The smaller of 440dp and 62% of the screen width; at density 3 on a 1080px-wide screen,
        // 440dp is 1320px and 62% is 669.6, so the sheet is 670px wide.
        int width = Math.round(Math.min(Look.dp(a, 440),
                a.getResources().getDisplayMetrics().widthPixels * 0.62f));
        host = new LinearLayout(a);
        // A clickable sheet consumes its own touches, so taps on it never reach the scrim beneath.
        host.setClickable(true);
        addView(host, new LayoutParams(width, -1, Gravity.END));
        column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = Look.dp(a, 14);
        column.setPadding(pad, Look.dp(a, 6), pad, pad);
        scroll = new ScrollView(a);
        // The column wraps its content height so the scroll view can scroll it.
        scroll.addView(column, new LayoutParams(-1, -2));
        InGamePanel.frame(this, host, new LinearLayout(a), scroll);

        // The focus ring follows a controller's or a key-driven bottom menu's cursor.
        Look.focusListener(this, (from, to) -> {
            // Clears the ring from a view inside the sheet that loses focus.
            if (from != null && within(from)) from.setForeground(null);
            // The ring is drawn only while open and inside the sheet, and in touch mode only when
            // InGamePanel says the menu is key-driven.
            if (to != null && open && within(to) && (!isInTouchMode() || InGamePanel.keyDriven(this)))
                to.setForeground(Look.focus(a, 10));
        });
        // Hidden until the first show.
        setVisibility(GONE);
    }

    Rows rows() {
        return rows;
    }

    boolean isOpen() {
        return open;
    }

    void open() {
        show(false);
    }

    /** A controller's open or close: it opens with the cursor on the first row. */
    void padToggle() {
        // Closing goes through panelBack rather than close, the same path as the back key.
        if (open) InGamePanel.panelBack(this);
        else show(true);
    }

    void padButtons(int[] keys) {
        this.keys = keys;
    }

    /**
     * With pad true, the first row gets focus once the tab is laid out.
     */
    private void show(boolean pad) {
        // Nothing happens when already open or when InGamePanel.instead takes the request.
        if (open || InGamePanel.instead(this)) return;
        open = true;
        // Recomputed on each open, so changes to amiibo and Mods prefs since the last open apply.
        TAB_NAMES = AmiiboTab.wanted(a, titleId()) ? WITH_AMIIBO : WITHOUT_AMIIBO;
        // Settings' Mods tab row and the game's Show in the game switch hide Cheats and Mods.
        if (!PeanutsPrefs.modsTabAll(a) || !PeanutsPrefs.modsTab(a, titleId()))
            TAB_NAMES = Arrays.stream(TAB_NAMES).filter(n -> !n.equals("Cheats") && !n.equals("Mods"))
                    .toArray(String[]::new);
        // Runs before the panel becomes visible.
        if (onOpen != null) onOpen.run();
        setVisibility(VISIBLE);
        InGamePanel.slideIn(this, host);
        // The remembered tab may lie past a now shorter list; tab 7 with Cheats, Mods and amiibo
        // removed (five tabs) becomes 4.
        tab = Math.min(tab, TAB_NAMES.length - 1);
        // AmiiboTab.openOn may name a different tab; the loop switches to it only if that name is
        // in the list.
        String want = AmiiboTab.openOn(TAB_NAMES[tab]);
        for (int i = 0; i < TAB_NAMES.length; i++) if (TAB_NAMES[i].equals(want)) tab = i;
        select(tab);
        // Posted so focus is sought after the new rows are attached.
        if (pad) post(this::focusFirst);
    }

    void close() {
        if (!open) return;
        open = false;
        // Drops the ring and the focus so the closed panel holds no focused view.
        View held = findFocus();
        if (held != null) {
            held.setForeground(null);
            held.clearFocus();
        }
        InGamePanel.slideOut(this, host, () -> {
            // open is checked again because show may run during the slide-out; hiding then would
            // hide an open panel.
            if (!open) setVisibility(GONE);
        });
    }

    /** Shows tab t: its rows, the rail's choice, and InGamePanel's trims. */
    private void select(int t) {
        // Clamps t into range, whether it comes from a rail tap or PadPanel.tab.
        tab = Math.max(0, Math.min(TAB_NAMES.length - 1, t));
        // Cleared before fill so only the new tab's rows can register an action.
        actionPad = null;
        action = null;
        // The rail shows the choice and calls select again when a tab is tapped.
        InGamePanel.rail(this, tab, this::select);
        column.removeAllViews();
        fill(TAB_NAMES[tab]);
        // Called after the rows exist so InGamePanel can adjust them.
        InGamePanel.laid(this, column, tab);
        // Each tab opens scrolled to its top.
        scroll.scrollTo(0, 0);
    }

    private String titleId() {
        // String.valueOf turns a missing extra into the text "null", so the id is never null.
        return String.valueOf(a.getIntent().getStringExtra("title_id"));
    }

    private GameActivity game() {
        // Null outside GameActivity; fill then skips the rows that need a running game.
        return a instanceof GameActivity ? (GameActivity) a : null;
    }

    private void fill(String name) {
        GameActivity g = game();
        // Any name not matched below, which in practice is AmiiboTab.NAME, fills the amiibo tab.
        switch (name) {
            case "General": general(); break;
            case "Controls":
                rows.controls(column);
                players(g);
                break;
            case "Display":
                rows.position(column);
                if (g != null) picture(g);
                check("Performance overlay", Prefs.overlay(a), on -> Prefs.overlay(a, on));
                break;
            case "Performance": performance(); break;
            case "Players": PlayersTab.fill(a, column, this::style); break;
            case "Cheats": {
                // LinkedHashMap keeps the game's cheat order; the map stays empty without a game.
                java.util.Map<String, Boolean> installed = new java.util.LinkedHashMap<>();
                if (g != null) for (Cheats.Entry e : g.cheats()) installed.put(e.name, e.on);
                ModsTab.cheats(a, column, tabHost, installed);
                break;
            }
            case "Mods": ModsTab.mods(a, column, tabHost); break;
            default: AmiiboTab.fill(a, column, tabHost);
        }
    }

    private void general() {
        column.addView(head("Panel"));
        choice("Size", new String[] {"Small", "Normal", "Large"}, Prefs.panelSize(a),
                i -> Prefs.panelSize(a, i));
        choice("Text", new String[] {"Small", "Normal", "Large"}, Prefs.panelText(a),
                i -> Prefs.panelText(a, i));
        // The stored value goes through PadPanel.open to become the selected index.
        choice("A controller opens it with", new String[] {"Home, or − and + held",
                "Home only", "− and + held only", "Neither"}, PadPanel.open(Prefs.panelPad(a)),
                i -> Prefs.panelPad(a, i));
        String tid = titleId();
        check("Pause when the game comes back", Prefs.pauseOnReturn(a, tid),
                on -> Prefs.pauseOnReturn(a, tid, on));
    }

    private void players(GameActivity g) {
        // With a game, g.rumble takes the change; without one the pref is stored directly.
        check("Rumble", Prefs.rumble(a, titleId()), on -> {
            if (g != null) g.rumble(on);
            else Prefs.rumble(a, titleId(), on);
        });
        if (g == null) return;
        List<PadOrder.Pad> pads = g.gamepads();
        PadOrder.Pad first = g.playerOne();
        String chosen = Prefs.padFirst(a);
        // Index 0 is Automatic and each connected pad follows; two pads give three labels.
        String[] labels = new String[pads.size() + 1];
        // Names the current player one only while no pad has been chosen.
        labels[0] = "Automatic" + (first != null && chosen.isEmpty() ? " (" + first.name + ")" : "");
        int at = 0;
        for (int i = 0; i < pads.size(); i++) {
            labels[i + 1] = pads.get(i).name;
            // at stays 0, Automatic, when the stored descriptor matches no connected pad.
            if (!chosen.isEmpty() && chosen.equals(pads.get(i).descriptor)) at = i + 1;
        }
        choice("Player 1", labels, at,
                i -> g.choosePlayerOne(i == 0 ? "" : pads.get(i - 1).descriptor));
    }

    private void performance() {
        GameControls.Host h = GameControls.host();
        // Without a game host no frame-rate rows can be built, so only a note is shown.
        if (h == null) {
            column.addView(note("The frame rate can be set once the game runs."));
            return;
        }
        int[] caps = h.caps();
        String[] labels = new String[caps.length];
        // Stays -1 when the current cap is not offered in caps, leaving no button checked.
        int at = -1;
        for (int i = 0; i < caps.length; i++) {
            labels[i] = h.capLabel(caps[i]);
            if (caps[i] == h.cap()) at = i;
        }
        RadioGroup group = choice("Frame rate", labels, at, i -> h.cap(caps[i]));
        // Child i is the button for caps[i], since choice adds one button per label in order; caps
        // not offered are disabled.
        for (int i = 0; i < caps.length; i++) group.getChildAt(i).setEnabled(h.capOffered(caps[i]));
        String capNote = h.capNote();
        if (capNote != null && !capNote.isEmpty()) column.addView(note(capNote));
        if (h.heldForHeat()) column.addView(note(Prefs.HEAT_TEXT));
        speed();
        int mode = h.consoleMode();
        // A negative mode means the game has one console mode, so no choice is shown.
        if (mode < 0) {
            column.addView(note("This game runs in one console mode only."));
            return;
        }
        // Starts empty and shows a note when consoleMode(i) reports the change waits for the next
        // start.
        TextView said = note("");
        choice("Console mode", ScreenMode.SHORT, mode, i -> said.setText(h.consoleMode(i)
                ? "" : "The game takes the new mode at the next start."));
        column.addView(said);
    }

    /** The picture rows the host takes while the game runs: the window, the render size, the CRT filter. */
    private void picture(GameActivity g) {
        String tid = titleId();
        Profile p = Profile.of(tid);
        // The window choice appears only when the profile can resize live.
        if (p != null && p.resolutionLive()) {
            String[] names = new String[Prefs.WINDOWS.length];
            for (int i = 0; i < names.length; i++) names[i] = p.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i]);
            // indexOf gives -1 for a stored window not in WINDOWS, leaving no button checked.
            choice("Window", names, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.gameWindow(a, tid)), i -> {
                Prefs.gameWindow(a, tid, Prefs.WINDOWS[i]);
                Native.graphicsSet(p.resolutionLive(Prefs.WINDOWS[i]));
            });
        }
        // Render rows need a profile with render settings and a start render from the game.
        if (p != null && p.renderCfg() && g.startRender() != null) {
            RenderLabels labels = new RenderLabels(a);
            Profile.Render now = Prefs.render(a, p, tid);
            String[] outs = p.renderOutputs();
            String[] outNames = new String[outs.length];
            for (int i = 0; i < outs.length; i++) outNames[i] = labels.out(p, outs[i]);
            String[] pctNames = new String[Profile.RENDER_PCTS.length];
            for (int i = 0; i < pctNames.length; i++) pctNames[i] = labels.pct(Profile.RENDER_PCTS[i]);
            choice(labels.resTitle, outNames, Arrays.asList(outs).indexOf(now.out),
                    i -> render(g, p, r -> new Profile.Render(outs[i], r.pct, r.quality)));
            // A stored percentage not in RENDER_PCTS preselects the first one, as on the game page.
            choice(labels.upscaleTitle, pctNames, Math.max(0, GameSettings.indexOfPct(now.pct)),
                    i -> render(g, p, r -> new Profile.Render(r.out, Profile.RENDER_PCTS[i], r.quality)));
            // Index 0 means quality on, index 1 off.
            choice(labels.gfxTitle, labels.gfx, now.quality ? 0 : 1,
                    i -> render(g, p, r -> new Profile.Render(r.out, r.pct, i == 0)));
        }
        // The CRT filter rows are added whether or not the game has a profile.
        column.addView(head("CRT filter"));
        CrtFilter.rows(a, column, tid);
    }

    /** Stores a render change and sends the running game what differs from what it has. */
    private void render(GameActivity g, Profile p, UnaryOperator<Profile.Render> change) {
        // The change is applied to the stored setting, not to what the game last received.
        Profile.Render next = change.apply(Prefs.render(a, p, titleId()));
        Prefs.render(a, titleId(), next);
        // Diffs against what the game last accepted, or its start setting; rendered only moves on
        // when renderSet succeeds, so a refused change stays in the next diff.
        int[] live = p.renderLive(rendered != null ? rendered : g.startRender(), next);
        // The host takes renderLive's three values as they are: output height, percentage, quality.
        if (live != null && Native.renderSet(live[0], live[1], live[2])) rendered = next;
    }

    /** The speed rows the host takes while the game runs, and what frame generation does now. */
    private void speed() {
        String tid = titleId();
        // Each speed row appears only for titles that Prefs marks as supporting it, and writes the
        // pref before telling the host.
        if (Prefs.steps(tid)) check("Hold 60 fps", Prefs.hold60(a, tid), on -> {
            Prefs.hold60(a, tid, on);
            Native.hold60Set(on);
        });
        if (Prefs.paced(tid)) check("Full game speed", Prefs.decouple(a, tid), on -> {
            Prefs.decouple(a, tid, on);
            Native.decoupleSet(on);
        });
        if (Prefs.drsGame(tid)) choice("Dynamic resolution", Prefs.DRS_NAMES, Prefs.drs(a, tid), i -> {
            Prefs.drs(a, tid, i);
            Native.drsSet(Prefs.DRS[i][0], Prefs.DRS[i][1]);
        });
        String now = Native.frameGenStatus();
        TextView said = note(DevView.frameGen(a, now, now));
        // The switch shows the host's current state, and the status note is read again after each
        // change.
        check("Frame generation", Native.frameGenEnabled() != 0, on -> {
            RunningDisplayMode.beforeFrameGeneration(a, on);
            // No setting of the app picks a mode or rates: the host keeps its own.
            Native.frameGenSet(on, 0, 0, 0);
            String then = Native.frameGenStatus();
            said.setText(DevView.frameGen(a, then, then));
        });
        column.addView(said);
    }

    private TextView head(String text) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setTextSize(15);
        v.setTextColor(Look.TEXT);
        v.setPadding(0, Look.dp(a, 14), 0, Look.dp(a, 4));
        return v;
    }

    private TextView note(String text) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(13);
        v.setTextColor(Look.QUIET);
        return v;
    }

    /**
     * The listener is attached after setChecked, so the initial state never calls set.
     */
    private void check(String text, boolean on, java.util.function.Consumer<Boolean> set) {
        CheckBox box = new CheckBox(a);
        box.setText(text);
        box.setChecked(on);
        box.setOnCheckedChangeListener((b, now) -> set.accept(now));
        style(box);
        column.addView(box);
    }

    /**
     * An at outside the labels leaves no button checked; set fires only for the button becoming
     * checked, never for the one unchecked, and not for the initial pick.
     */
    private RadioGroup choice(String title, String[] labels, int at, java.util.function.IntConsumer set) {
        column.addView(head(title));
        RadioGroup group = new RadioGroup(a);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(a);
            // RadioGroup keeps buttons exclusive by id, so each needs a distinct one.
            r.setId(View.generateViewId());
            r.setText(labels[i]);
            style(r);
            group.addView(r);
            if (i == at) r.setChecked(true);
            final int pick = i;
            r.setOnCheckedChangeListener((b, now) -> { if (now) set.accept(pick); });
        }
        column.addView(group);
        return group;
    }

    /** The panel's look for a row a tab adds. */
    private void style(View row) {
        // EditText is excluded so input fields keep their own text colour.
        if (row instanceof CompoundButton) ModsPanel.style(a, (CompoundButton) row);
        else if (row instanceof TextView && !(row instanceof android.widget.EditText))
            ((TextView) row).setTextColor(Look.TEXT);
    }

    private boolean within(View v) {
        // Walks up the parents; true only for views inside the sheet, so the scrim and the rest of
        // the window never count.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) if (p == host) return true;
        return false;
    }

    private void focusFirst() {
        View f = findFocus();
        // A controller already focused inside the sheet keeps its place.
        if (f != null && within(f) && !isInTouchMode()) return;
        // The tab's rows, or on a one menu's Game page whatever the sheet shows.
        for (View v : (scroll.isShown() ? scroll : host).getFocusables(FOCUS_FORWARD))
            if (v.isShown()) {
                // requestFocusFromTouch lets focus take even in touch mode.
                v.requestFocusFromTouch();
                return;
            }
    }

    /** The pad key for a mark on the header's action chip, by the same rule as AmiiboTab.padKey. */
    private int markKey(String mark) {
        // When back is B the X and Y marks swap too: with keys[1] set to B, mark "X" maps to
        // BUTTON_Y.
        boolean swapped = keys[1] == KeyEvent.KEYCODE_BUTTON_B;
        if ("X".equals(mark)) return swapped ? KeyEvent.KEYCODE_BUTTON_Y : KeyEvent.KEYCODE_BUTTON_X;
        if ("Y".equals(mark)) return swapped ? KeyEvent.KEYCODE_BUTTON_X : KeyEvent.KEYCODE_BUTTON_Y;
        // Any other mark, null included, matches no key.
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /** A controller key while the panel is open; true when the panel took it. */
    boolean padKey(KeyEvent e) {
        if (!open) return false;
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Actions run only on the first down; repeats and releases are swallowed where the key
        // belongs to the panel.
        boolean first = down && e.getRepeatCount() == 0;
        if (code == KeyEvent.KEYCODE_BUTTON_X || code == KeyEvent.KEYCODE_BUTTON_Y) {
            // Repeats and releases of X or Y are consumed only where a press would have been
            // handled.
            if (!first) return action != null || AmiiboTab.NAME.equals(TAB_NAMES[tab]);
            if (AmiiboTab.NAME.equals(TAB_NAMES[tab])) return AmiiboTab.padKey(code, keys[1]);
            if (action != null && code == markKey(actionPad)) {
                action.run();
                return true;
            }
            return false;
        }
        // The configured back key and the system back key both go back, on the first down only.
        if (code == keys[1] || code == KeyEvent.KEYCODE_BACK) {
            if (first) InGamePanel.panelBack(this);
            return true;
        }
        if (code == keys[0] || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (!first) return true;
            View f = findFocus();
            // Confirm with nothing focused in the sheet focuses the first row; on the rail it
            // steps right into the rows; otherwise it clicks the focused row.
            if (f == null || !within(f) || isInTouchMode()) focusFirst();
            else if (InGamePanel.railFocused()) step(FOCUS_RIGHT);
            else f.performClick();
            return true;
        }
        if (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1) {
            if (first) {
                // L1 steps one tab back and R1 one forward through PadPanel.tab; focus moves to
                // the new rows after layout.
                select(PadPanel.tab(tab, code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1, TAB_NAMES.length));
                post(this::focusFirst);
            }
            return true;
        }
        int dir = PadPanel.ofKey(code);
        // Keys that are no direction fall through to the game.
        if (dir == 0) return false;
        View f = findFocus();
        // A slider or a text field uses its own keys first.
        if (f != null && within(f) && !isInTouchMode() && f.dispatchKeyEvent(e)) return true;
        // Only the down event moves; the up is still consumed.
        if (down) move(dir);
        return true;
    }

    /** A stick or hat while the panel is open: one step per push. */
    boolean padMotion(MotionEvent e) {
        if (!open) return false;
        // Other motion actions are consumed without moving.
        if (e.getAction() != MotionEvent.ACTION_MOVE) return true;
        // The hat is read first and the stick only when the hat is centred.
        int dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y), stickDir);
        if (dir == 0) dir = PadPanel.stick(e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y), stickDir);
        if (dir != stickDir) {
            stickDir = dir;
            if (dir != 0) move(dir);
        }
        return true;
    }

    private void move(int dir) {
        // 1 is up, 2 down, 3 left and any other value right.
        step(dir == 1 ? FOCUS_UP : dir == 2 ? FOCUS_DOWN : dir == 3 ? FOCUS_LEFT : FOCUS_RIGHT);
    }

    private void step(int focusDir) {
        View f = findFocus();
        // With no focus in the sheet, or in touch mode, the first row takes focus instead of a
        // step.
        if (f == null || !within(f) || isInTouchMode()) {
            focusFirst();
            return;
        }
        View next = f.focusSearch(focusDir);
        // A search result outside the sheet is ignored, so focus never leaves it by stepping.
        if (next != null && within(next)) next.requestFocus();
    }
}
