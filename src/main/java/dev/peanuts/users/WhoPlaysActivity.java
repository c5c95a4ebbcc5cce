/*
 * Decides whether a game start or an app open must stop to ask which user plays, and if so shows a
 * chooser. The static ask and appOpened feed device users and saved preferences to WhoPlays; ask
 * either stamps the user straight into the game intent or launches this activity with the game
 * intent nested under EXTRA_GAME. onCreate builds a card per user beside or above a panel held by
 * Bottom, with focus or clicks routed through pick, which restyles cards and refreshes the panel.
 * play then records the choice and either starts the game carrying the uid or sets the default
 * user, and startUser reads the uid back.
 */
package dev.peanuts.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.daltavik.android.UserSaves;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.Screens;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.PUi;
import dev.peanuts.ui.Themes;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who is playing?
 *
 * <p>Asks which user a game, or the app itself, starts as, and carries the answer in the intent.
 */
public final class WhoPlaysActivity extends Activity {

    /**
     * Holds the nested game intent; when it is absent the activity is choosing a user for the
     * whole app instead of one game.
     */
    static final String EXTRA_GAME = "dev.peanuts.game";

    /**
     * Null in app-open mode; tid and name come from its extras and stay null with it.
     */
    private Intent game;
    private String tid, name;

    private List<UsersPort.User> users;
    /**
     * The uid whose card is selected; survives recreation through onSaveInstanceState.
     */
    private String picked;
    /**
     * State of the panel's Always toggle, cleared by pick so it always refers to the user
     * currently shown.
     */
    private boolean always;

    private Bottom bottom;
    private BananaBackgroundView bananas;
    /**
     * Filled by card(), keyed by uid, so pick can restyle every card.
     */
    private final Map<String, View> cards = new HashMap<>();

    /**
     * Interrupt a game start with the question, if it needs asking.
     *
     * @return true if the question was asked and the caller should not start anything.
     */
    public static boolean ask(Activity from, Intent game) {
        // Already carries a user.
        if (game.hasExtra(WhoPlays.EXTRA)) return false;

        // The game's title id also keys the per-game always and last preferences.
        String tid = game.getStringExtra("title_id");
        if (tid == null) return false; // anything but a game start

        List<UsersPort.User> users = UsersPort.list(from);
        // With one user or none the decision never asks; with several, a still-existing per-game
        // choice wins, then non-frontend starts and DONT_ASK use the fallback.
        WhoPlays.Decision d = WhoPlays.decide(
                ids(users),
                UsersPort.defaultUid(from),
                UsersPrefs.whoMode(from),
                UsersPrefs.always(from, tid),
                UsersPrefs.last(from, tid),
                game.getBooleanExtra("frontend", false));

        // Nothing is shown; with a single user the intent is left without the extra.
        if (!d.ask) {
            // Only stored and forwarded when there is more than one user.
            if (users.size() > 1) {
                game.putExtra(WhoPlays.EXTRA, d.uid);
                // Remembered as last so a later asked start preselects this user.
                UsersPrefs.last(from, tid, d.uid);
            }
            return false;
        }

        // The original intent rides along unchanged; the uid only preselects a card.
        Intent i = new Intent(from, WhoPlaysActivity.class)
                .putExtra(EXTRA_GAME, game)
                .putExtra(WhoPlays.EXTRA, d.uid);
        // A start in a new task keeps that flag.
        if ((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The caller must not start the game itself, since play() does once a user is chosen.
        from.startActivity(i);
        return true;
    }

    /**
     * Interrupt opening Peanuts from the launcher with the question.
     */
    public static void appOpened(Activity from, Intent intent) {
        // Only a launcher open qualifies, so relaunches from shortcuts or other intents never ask
        // here.
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())
                || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return;

        // Not before setup is done.
        if (!PeanutsPrefs.setupDone(from)) return;

        List<UsersPort.User> users = UsersPort.list(from);
        // Asks only with two or more users and mode ASK; d.uid is the default user or, if that one
        // is gone, the first.
        WhoPlays.Decision d = WhoPlays.atAppStart(ids(users), UsersPort.defaultUid(from), UsersPrefs.whoMode(from));
        if (d.ask) {
            // The calling activity keeps running underneath; this only adds the chooser on top.
            from.startActivity(new android.content.Intent(from, WhoPlaysActivity.class)
                    .putExtra(WhoPlays.EXTRA, d.uid));
                }
    }

    /**
     * Keeps UsersPort order, so decide's fallback of get(0) is the first listed user.
     */
    private static java.util.List<String> ids(java.util.List<UsersPort.User> users) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (UsersPort.User u : users) out.add(u.uid);
        return out;
    }

    /**
     * Who an activity was started as.
     *
     * <p>The uid has to be one this device has; if it is not, the fallback is used.
     */
    public static String startUser(android.content.Context c, Intent intent, String fallback) {
        // A missing or malformed extra already yields fallback here; the loop below also rejects a
        // well-formed uid no longer on the device.
        String u = WhoPlays.uid(intent != null ? intent.getStringExtra(WhoPlays.EXTRA) : null, fallback);
        for (UsersPort.User x : UsersPort.list(c)) if (x.uid.equals(u)) return u;
        return fallback;
    }

    /**
     * Pre-33 path for the untyped, deprecated getParcelableExtra.
     */
    @SuppressWarnings("deprecation")
    private Intent untypedGame() {
        return getIntent().getParcelableExtra(EXTRA_GAME);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        // API 33 added the typed overload; older versions only have the untyped call.
        game = Build.VERSION.SDK_INT >= 33
                ? getIntent().getParcelableExtra(EXTRA_GAME, Intent.class)
                : untypedGame();
        if (game != null) {
            tid = game.getStringExtra("title_id");
            name = game.getStringExtra("name");
        }

        // Saved state takes precedence so a recreated activity keeps the user picked before, not
        // the preselection from the intent.
        picked = inState != null ? inState.getString("picked") : getIntent().getStringExtra(WhoPlays.EXTRA);
        users = UsersPort.list(this);

        // Nothing to ask with fewer than two users.
        if (users.size() < 2) {
            // Users may have been removed since the intent was sent, leaving nothing to choose
            // between.
            finish();
            return;
        }
        // A preselected uid that no longer exists falls back to the first user.
        if (picked == null || find(picked) == null) picked = users.get(0).uid;

        // At 600dp or wider the panel sits beside the cards, otherwise below them.
        boolean side = getResources().getConfiguration().screenWidthDp >= 600;

        // Ornament with the cards on one side, the panel with the action on the other.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(side ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(PUi.col(this, R.color.bn_bg));

        FrameLayout hero = new FrameLayout(this);
        bananas = new BananaBackgroundView(this);
        hero.addView(bananas, new FrameLayout.LayoutParams(-1, -1));
        // Weight 1 lets the hero take whatever space the panel leaves.
        root.addView(hero, new LinearLayout.LayoutParams(side ? 0 : -1, side ? -1 : 0, 1));

        FrameLayout aside = new FrameLayout(this);
        // Fixed 380dp column when beside; full width and its own height when below.
        root.addView(aside, new LinearLayout.LayoutParams(side ? PUi.dp(this, 380) : -1, -2));
        setContentView(root);
        // Created before top() because card focus listeners call pick, which refreshes bottom.
        bottom = new Bottom(this, aside);
        hero.addView(top(), new FrameLayout.LayoutParams(-1, -1));
        // panel is passed as a builder taking a Context rather than as a finished view.
        bottom.set(this::panel);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("picked", picked);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background animation and bottom run only while the activity is visible.
        bottom.start();
        if (bananas != null) bananas.setRunning(true);
    }

    @Override
    protected void onStop() {
        if (bananas != null) bananas.setRunning(false);
        bottom.stop();
        super.onStop();
    }

    private View top() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = PUi.dp(this, 26);
        page.setPadding(pad, PUi.dp(this, 20), pad, pad);

        page.addView(Themes.badge(this, 52));

        TextView heading = PUi.text(this, "Who's playing?", 26, R.color.bn_text, 800);
        heading.setGravity(Gravity.CENTER);
        heading.setAccessibilityHeading(true);
        PUi.add(page, heading, 10, PUi.wrap());

        // App mode explains the choice lasts beyond this start; game mode names the game.
        String sub = game == null
                ? "Every game you start here plays as this user."
                        + " Switch with the picture at the top right of Home."
                : (name != null ? name : "This game") + " keeps a save for each user.";
        TextView s = PUi.text(this, sub, 14, R.color.bn_text_2, 400);
        s.setGravity(Gravity.CENTER);
        PUi.add(page, s, 4, PUi.wrap());

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // Clipping to its own bounds cuts the focus ring off above and below the cards.
        scroll.setClipChildren(false);
        page.setClipChildren(false);
        LinearLayout cards = new LinearLayout(this);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        cards.setClipChildren(false);
        cards.setClipToPadding(false);
        cards.setPadding(PUi.dp(this, 12), PUi.dp(this, 12), PUi.dp(this, 12), PUi.dp(this, 12));
        scroll.addView(cards);

        // The card matching picked gets focus once laid out, via post, so D-pad input starts
        // there.
        View initial = null;
        for (int i = 0; i < users.size(); i++) {
            UsersPort.User u = users.get(i);
            View c = card(u, i);
            LinearLayout.LayoutParams lp = PUi.wrap();
            // Spacing only between cards, none before the first.
            if (i > 0) lp.leftMargin = PUi.dp(this, 18);
            cards.addView(c, lp);
            if (u.uid.equals(picked)) initial = c;
        }
        LinearLayout.LayoutParams lp = PUi.wrap();
        lp.topMargin = PUi.dp(this, 20);
        page.addView(scroll, lp);

        if (initial != null) {
            View focus = initial;
            initial.post(() -> focus.requestFocus());
        }
        Feel.page(page, 0);
        return page;
    }

    /**
     * The selected card gets the banana colour with a 2dp stroke instead of 1dp.
     */
    private static GradientDrawable cardBg(Context c, boolean picked) {
        return PUi.round(PUi.col(c, R.color.bn_card), PUi.dp(c, 18),
                PUi.col(c, picked ? R.color.bn_banana : R.color.bn_card_stroke),
                PUi.dp(c, picked ? 2 : 1));
    }

    private View card(UsersPort.User u, int index) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        int pad = PUi.dp(this, 10);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(cardBg(this, u.uid.equals(picked)));
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(u.name);

        // The card's list position is passed with the uid; appPanel passes the same index via
        // indexOf.
        card.addView(UserFace.box(this, u.name, UserPictures.of(getFilesDir(), u.uid, index),
                150, 14, false));

        TextView name = PUi.text(this, u.name, 18, R.color.bn_text, 700);
        name.setPadding(0, PUi.dp(this, 6), 0, 0);
        card.addView(name, PUi.wrap());

        // App mode summarises the user's saves in general; game mode only whether this game has
        // one.
        TextView sub = PUi.small(this, game == null
                ? UsersPage.savesText(UsersPage.saves(this, u.uid))
                : hasSave(u.uid) ? "Has a save" : "No save yet");
        card.addView(sub, PUi.wrap());
        cards.put(u.uid, card);

        // The picked card is drawn slightly larger.
        if (u.uid.equals(picked)) {
            card.setScaleX(1.035f);
            card.setScaleY(1.035f);
        }
        // Moving focus with a D-pad selects without starting; a click selects and plays at once.
        card.setOnFocusChangeListener((v, focused) -> {
            if (focused) pick(u.uid);
        });
        card.setOnClickListener(Feel.launch(v -> {
            pick(u.uid);
            play();
        }));
        return card;
    }

    private void pick(String uid) {
        // Refocusing the current card must not clear the Always toggle or rebuild the panel.
        if (uid.equals(picked)) return;
        picked = uid;
        for (Map.Entry<String, View> e : cards.entrySet()) {
            boolean on = e.getKey().equals(uid);
            View card = e.getValue();
            card.setBackground(cardBg(this, on));
            card.animate().scaleX(on ? 1.035f : 1f).scaleY(on ? 1.035f : 1f).setDuration(180).start();
        }
        // The toggle names a specific user, so switching users resets it.
        always = false;
        bottom.refresh();
    }

    private UsersPort.User find(String uid) {
        for (UsersPort.User u : users) if (u.uid.equals(uid)) return u;
        return null;
    }

    /** Never null once onCreate has passed: falls back to the first user. */
    private UsersPort.User user(String uid) {
        UsersPort.User u = find(uid);
        return u != null ? u : users.get(0);
    }

    /** Whether this user has a save for this game. */
    private boolean hasSave(String uid) {
        // Without a title id there is no game to have a save for.
        return tid != null && UserSaves.has(this, tid, uid);
    }

    private View panel(Context c) {
        // Without a game, the app itself is being opened.
        if (game == null) return appPanel(c);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = PUi.dp(c, 16);
        col.setPadding(pad, pad, pad, pad);

        UsersPort.User u = user(picked);

        LinearLayout hdr = PUi.card(c);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        int p = PUi.dp(c, 12);
        hdr.setPadding(p, p, p, p);

        TextView icon = PUi.tile(c, name, 84);
        // decodeFile returns null for a missing icon, leaving the tile showing the game name.
        Bitmap bmp = tid != null ? BitmapFactory.decodeFile(
                new File(PeanutsPrefs.iconsDir(c), tid + ".png").getPath()) : null;
        if (bmp != null) PUi.tileIcon(icon, bmp);
        hdr.addView(icon);

        LinearLayout text = new LinearLayout(c);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(PUi.dp(c, 12), 0, 0, 0);
        TextView ti = PUi.text(c, name != null ? name : "", 20, R.color.bn_text, 800);
        ti.setMaxLines(2);
        text.addView(ti);

        LinearLayout chip = new LinearLayout(c);
        chip.setPadding(0, PUi.dp(c, 6), 0, 0);
        chip.addView(PUi.chip(c, hasSave(u.uid)
                ? u.name + " has a save" : "A new save for " + u.name));
        text.addView(chip);
        hdr.addView(text, PUi.weight());
        col.addView(hdr, PUi.fill());

        View play = PUi.action(c, R.drawable.ic_play, "Play as " + u.name,
                PUi.Kind.PRIMARY, Feel.launch(v -> play()));
        PUi.add(col, play, 12);

        // Stored only once the game is started.
        LinearLayout list = PUi.add(col, PUi.listCard(c), 12);
        // The toggle only sets the field; play() writes the preference.
        PUi.Setting always = new PUi.Setting(c, "", "Always " + u.name + " for this game", null)
                .value("Skips this question for this game")
                .toggle(c, this.always, (b, on) -> { Feel.toggled(b, on); this.always = on; });
        // Tapping anywhere on the row flips the switch, not just the switch itself.
        always.view.setOnClickListener(v -> always.toggle.toggle());
        list.addView(always.view);
        UserFace.rowIcon(c, always.view, "user");
        return col;
    }

    private View appPanel(Context c) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = PUi.dp(c, 16);
        col.setPadding(pad, pad, pad, pad);

        UsersPort.User u = user(picked);

        LinearLayout hdr = PUi.card(c);
        hdr.setOrientation(LinearLayout.HORIZONTAL);
        hdr.setGravity(Gravity.CENTER_VERTICAL);
        int p = PUi.dp(c, 12);
        hdr.setPadding(p, p, p, p);

        hdr.addView(UserFace.box(c, u.name, UserPictures.of(getFilesDir(), u.uid, users.indexOf(u)),
                96, 16, false));

        LinearLayout text = new LinearLayout(c);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(PUi.dp(c, 14), 0, 0, 0);
        TextView name = PUi.text(c, u.name, 24, R.color.bn_text, 800);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);

        LinearLayout chip = new LinearLayout(c);
        chip.setPadding(0, PUi.dp(c, 8), 0, 0);
        chip.addView(PUi.chip(c, UsersPage.savesText(UsersPage.saves(c, u.uid))));
        text.addView(chip);
        hdr.addView(text, PUi.weight());
        col.addView(hdr, PUi.fill());

        // This is about the whole app, not one game.
        PUi.add(col, PUi.button(c, "Continue as " + u.name, PUi.Kind.PRIMARY,
                Feel.launch(v -> play())), 12);

        LinearLayout list = PUi.add(col, PUi.listCard(c), 12);
        // Setting this makes play() switch the mode to DONT_ASK, which stops launcher opens and
        // frontend game starts from asking.
        PUi.Setting always = new PUi.Setting(c, "", "Always " + u.name, null)
                .value("Skips this question and the one before games from shortcuts or frontends")
                .toggle(c, this.always, (b, on) -> { Feel.toggled(b, on); this.always = on; });
        always.view.setOnClickListener(v -> always.toggle.toggle());
        list.addView(always.view);
        UserFace.rowIcon(c, always.view, "user");
        return col;
    }

    private void play() {
        if (game == null) {
            // Sets the user every later start falls back to.
            UsersPort.setDefault(this, picked);
            if (always) UsersPrefs.whoMode(this, WhoPlays.DONT_ASK);
            finish();
            return;
        }

        if (tid != null) {
            // Stored even when Always is off, so the next asked start of this game preselects this
            // user.
            UsersPrefs.last(this, tid, picked);
            // A per-game always makes decide skip asking for this game while that user exists.
            if (always) UsersPrefs.always(this, tid, picked);
        }
        // A copy is sent carrying the uid extra, which makes ask return false at once for it.
        Screens.startGame(this, new Intent(game).putExtra(WhoPlays.EXTRA, picked));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A with nothing focused plays as the picked user.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A && getCurrentFocus() == null) {
            // Plays as whichever user is picked, in either mode.
            play();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
