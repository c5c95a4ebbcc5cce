/*
 * Builds the Users page inside a column the caller owns: a grid of user cards with an add card
 * when there is room, a settings list shared by all users, then an action panel for the focused
 * user and an optional trailing view. Every rebuild goes through refresh, which rereads the store
 * through UsersPort, settles on a focused user and redraws everything it added earlier. Picking a
 * card updates the shared focused field and hands a panel builder to the Sink, which either puts
 * it inline or sends it to a second screen. Dialogs for naming, removing and switching users call
 * back into the store and then refresh again.
 */
package dev.peanuts.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.daltavik.android.UserSaves;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.ui.BottomScreen;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.PUi;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The Users page: a grid of user cards plus a card that adds one, the shared
 * settings under it, and a panel with the actions for the focused user.
 *
 * Two columns, four when the page is wide.
 */
public final class UsersPage {

    /**
     * Receives the panel for the focused user as a key ("users:" plus the uid) and a builder, so
     * the receiver decides where and when the panel is built.
     */
    public interface Sink {
        void show(String key, Bottom.Builder build);
    }

    /**
     * Used for resources, dialogs and store calls, and as the context for every view on the page.
     */
    private final Activity activity;
    private final LinearLayout col;
    private final boolean wide;
    /**
     * Number of children the column held before this page added anything; refresh removes only the
     * views from this index on.
     */
    private final int start;
    private final Sink sink;
    /**
     * Cards by uid, filled by card during each refresh, so pick can restyle the card borders
     * without rebuilding the page.
     */
    private final Map<String, View> cards = new HashMap<>();
    /**
     * Inline panel holder; it stays null when the caller supplies its own Sink.
     */
    private LinearLayout below;
    private View tail;
    private List<UsersPort.User> users;
    /**
     * Uid of the user whose panel is shown; refresh replaces it when that user is missing from the
     * store.
     */
    private String focused;


    /**
     * With a caller's Sink, below and tail stay null, so refresh adds neither an inline panel nor
     * a tail, and no window-focus listener refreshes the page.
     */
    public static UsersPage fill(Activity a, LinearLayout col, boolean wide, Sink sink) {
        UsersPage page = new UsersPage(a, col, wide, sink);
        page.refresh();
        return page;
    }

    /** The page with its own action panel and nothing after it. */
    public static UsersPage fill(Activity a, LinearLayout col, boolean wide) {
        // The View cast picks the tail overload; a bare null would match both the Sink and the
        // View overloads.
        return fill(a, col, wide, (View) null);
    }

    /**
     * The page with its own action panel below the cards, or on the second
     * screen when there is one, followed by {@code tail}.
     */
    public static UsersPage fill(Activity a, LinearLayout col, boolean wide, View tail) {
        LinearLayout below = new LinearLayout(a);
        below.setOrientation(LinearLayout.VERTICAL);
        // On a second screen the inline holder is emptied and only the builder is passed on, so
        // BottomScreen builds the panel itself. Otherwise the panel is built at once with this
        // activity and its padding cleared to fit under the cards.
        Sink sink = (key, build) -> {
            if (Bottom.onSecondScreen(a)) {
                below.removeAllViews();
                BottomScreen.Explain e = new BottomScreen.Explain();
                e.key = key;
                e.view = build::build;
                BottomScreen.explain(a, e);
                return;
            }
            below.removeAllViews();
            View v = build.build(a);
            v.setPadding(0, 0, 0, 0);
            below.addView(v);
        };
        UsersPage page = new UsersPage(a, col, wide, sink);
        page.below = below;
        page.tail = tail;
        page.refresh();
        // Regaining window focus, for example after returning from the picture or Mii screens,
        // rereads the store so changes made there show here. The attachment check keeps a detached
        // column from being rebuilt.
        ViewTreeObserver.OnWindowFocusChangeListener focus = hasFocus -> {
            if (hasFocus && col.isAttachedToWindow()) page.refresh();
        };
        // The listener follows the column's attach state: it is added to the view tree on attach
        // and removed on detach, so a detached page stops listening.
        col.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
            }
            @Override public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
            }
        });
        // Attached already: the attach callback above never fires for us.
        if (col.isAttachedToWindow()) {
            col.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        }
        return page;
    }

    private UsersPage(Activity a, LinearLayout col, boolean wide, Sink sink) {
        this.activity = a;
        this.col = col;
        this.wide = wide;
        this.sink = sink;
        // Views already in the column before the page (a header, say) are left alone on every
        // refresh.
        this.start = col.getChildCount();
    }

    /** The user the panel is showing, or the default until somebody is picked. */
    public String focused() {
        return focused;
    }

    /** Sets the focused user; the next refresh keeps it while that user exists. */
    public void focus(String uid) {
        this.focused = uid;
    }

    /** Rereads the store, so edits made elsewhere show up here too. */
    public void refresh() {
        // UsersPort.list never returns an empty list, because it falls back to a single Player, so
        // users.get(0) below always has a user to return.
        users = UsersPort.list(activity);
        // Keep the focused user while it still exists, else fall back to the
        // default user, else the first one.
        if (focused == null || find(focused) == null) focused = UsersPort.defaultUid(activity);
        // If the default uid is not among the listed users either, the first listed user is
        // focused.
        if (find(focused) == null) focused = users.get(0).uid;
        while (col.getChildCount() > start) col.removeViewAt(start);
        // Emptied here because the removed cards are dropped; card refills it for the new cards.
        cards.clear();
        // Cards per row: four when wide, two otherwise.
        int p = wide ? 4 : 2;
        int n = users.size();
        // One extra cell for the add card while below UsersPort.MAX. With 3 users that gives 4
        // cells, two rows of two or one row of four; with 8 users it gives 8 cells and no add
        // card.
        int cells = n + (n < UsersPort.MAX ? 1 : 0);
        LinearLayout row = null;
        View fc = null;
        for (int i = 0; i < cells; ++i) {
            int k = i % p;
            if (k == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A new row starts at every multiple of p. The first row gets a spacing value of
                // 12 and later rows 8.
                PUi.add(col, row, i == 0 ? 12 : 8);
            }
            // The cell after the last user is the add card.
            View c = i < n ? card(users.get(i), i) : addCard();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Equal weights with zero width make all cells the same width; only cells after the
            // first in a row get the 8 dp gap.
            lp.leftMargin = k == 0 ? 0 : PUi.dp(activity, 8f);
            row.addView(c, lp);
            // The focused user's card takes focus once laid out.
            if (i < n && users.get(i).uid.equals(focused)) fc = c;
        }
        // Pads the last row with invisible, zero-height cells so its cards keep the width of a
        // full row. With 4 users on a wide page, cells is 5, so three fillers are added and cells
        // ends at 8.
        while (cells % p != 0) {
            View filler = new View(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1f);
            lp.leftMargin = PUi.dp(activity, 8f);
            row.addView(filler, lp);
            ++cells;
        }

        // The shared settings follow the grid: who plays, then Miis. The rowIcon calls below
        // depend on that child order (index 0 and index 1).
        LinearLayout shared = PUi.add(col, PUi.listCard(activity), 12);
        shared.addView(new PUi.Setting(activity, "",
                "Who's playing?", Feel.row(v -> whoPlays())).value(whoLabel())
                .chevron(activity).view);
        UserFace.rowIcon(activity, shared.getChildAt(0), "user");
        // Miis are shared by every user.
        int miis = MiiStore.load(activity.getFilesDir()).size();
        shared.addView(new PUi.Setting(activity, "",
                "Miis", Feel.row(v -> activity.startActivity(new Intent()
                        .setClassName(activity.getPackageName(), "dev.peanuts.mii.MiiActivity")))
        ).value(miis == 0 ? "No Miis yet, shared by every user"
                : miis == 1 ? "1 Mii, shared by every user"
                : miis + " Miis, shared by every user").chevron(activity).view);
        UserFace.rowIcon(activity, ((LinearLayout) shared).getChildAt(1), "mii");
        // The same panel and tail views are reused on every refresh. Each is detached from its
        // current parent first, since a view can have only one parent.
        if (below != null) {
            if (below.getParent() instanceof ViewGroup) ((ViewGroup) below.getParent()).removeView(below);
            // A panel caught mid-animation is reset to fully visible and in place before it is
            // added again.
            below.animate().cancel();
            below.setAlpha(1f);
            below.setTranslationY(0f);
            PUi.add(col, below, 16);
        }
        if (tail != null) {
            if (tail.getParent() instanceof ViewGroup) ((ViewGroup) tail.getParent()).removeView(tail);
            PUi.add(col, tail, 0);
        }
        // Posted so the card asks for focus after layout. The focus listener then calls pick with
        // the same uid, which only reshows the panel.
        if (fc != null) fc.post(fc::requestFocus);
        // Always reshows the panel, so it reflects the reread store even when the focused user is
        // unchanged.
        sink.show("users:" + focused, this::actions);
    }

    /**
     * Linear search of the last list read by refresh; null when the uid is not listed.
     */
    private UsersPort.User find(String uid) {
        for (UsersPort.User u : users) if (u.uid.equals(uid)) return u;
        return null;
    }

    /**
     * The focused card gets a 2 dp banana stroke; the others get a 1 dp card stroke.
     */
    private static GradientDrawable cardBg(Context ctx, boolean focused) {
        return PUi.round(PUi.col(ctx, R.color.bn_card), PUi.dp(ctx, 18f),
                PUi.col(ctx, focused ? R.color.bn_banana : R.color.bn_card_stroke),
                PUi.dp(ctx, focused ? 2f : 1f));
    }

    /**
     * The list index is passed to UserPictures, and the uid keys the card in the cards map.
     */
    private View card(UsersPort.User user, int index) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        int pad = PUi.dp(activity, 6f);
        c.setPadding(pad, pad, pad, PUi.dp(activity, 10f));
        c.setBackground(cardBg(activity, user.uid.equals(focused)));
        c.setFocusable(true);
        c.setClickable(true);
        c.setContentDescription(user.name);

        View art = UserFace.box(activity, user.name, UserPictures.of(activity.getFilesDir(), user.uid, index), 84, 14, true);
        c.addView(art);
        TextView nm = PUi.text(activity, user.name, 15, R.color.bn_text, 600);
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        nm.setPadding(PUi.dp(activity, 4f), PUi.dp(activity, 6f),
                PUi.dp(activity, 4f), 0);
        c.addView(nm);
        TextView meta = PUi.small(activity, meta(user));
        meta.setPadding(PUi.dp(activity, 4f), 0, PUi.dp(activity, 4f), 0);
        c.addView(meta);
        cards.put(user.uid, c);
        // Focusing or tapping a card picks that user.
        c.setOnFocusChangeListener((v, has) -> {
            // Gaining focus picks the user, so keyboard or remote navigation changes the panel
            // just as a tap does.
            if (has) pick(user.uid);
        });
        c.setOnClickListener(Feel.row(v -> {
            // A tap picks the user first and then takes focus, which runs the focus listener with
            // the uid already current.
            pick(user.uid);
            v.requestFocus();
        }));
        return c;
    }

    /** The dashed card that adds a user. */
    private View addCard() {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setMinimumHeight(PUi.dp(activity, 136f));
        // Transparent fill with a dashed outline: a 1.5 dp stroke, 6 dp dashes and 4 dp gaps,
        // wrapped in a ripple for touch feedback.
        GradientDrawable bg = PUi.round(Color.TRANSPARENT, PUi.dp(activity, 18f), 0, 0);
        bg.setStroke(PUi.dp(activity, 1.5f), PUi.col(activity, R.color.bn_text_2),
                PUi.dp(activity, 6f), PUi.dp(activity, 4f));
        c.setBackground(PUi.ripple(activity, bg));
        c.setFocusable(true);
        c.setClickable(true);
        ImageView plus = new ImageView(activity);
        plus.setImageDrawable(PUi.icon(activity, R.drawable.ic_add, R.color.bn_text_2));
        c.addView(plus, new LinearLayout.LayoutParams(PUi.dp(activity, 26f),
                PUi.dp(activity, 26f)));
        TextView lab = PUi.text(activity, "Add a user", 13, R.color.bn_text_2, 600);
        lab.setPadding(0, PUi.dp(activity, 6f), 0, 0);
        c.addView(lab, PUi.wrap());
        // UsersPort.add returns null both when the store refuses the user and when the call fails;
        // both cases show the same toast.
        c.setOnClickListener(Feel.button(v -> name("Add a user", "", nm -> {
            UsersPort.User made = UsersPort.add(activity, nm);
            if (made == null) {
                Toast.makeText(activity, "There are already 8 users", Toast.LENGTH_SHORT).show();
                return;
            }
            // Focus the new user.
            focused = made.uid;
            // Rebuilt with the new user focused, so the grid, the add card's presence and the
            // panel all update.
            refresh();
        })));
        return c;
    }

    /**
     * Borders are redrawn only when the focused user changes, but the panel is reshown every time.
     */
    private void pick(String uid) {
        if (!uid.equals(focused)) {
            focused = uid;
            for (Map.Entry<String, View> card : cards.entrySet()) {
                card.getValue().setBackground(cardBg(activity, card.getKey().equals(uid)));
            }
        }
        sink.show("users:" + uid, this::actions);
    }

    /** The line under a card's name: who plays now, else the save count. */
    private String meta(UsersPort.User user) {
        // A card says "Playing now" only for the default user and only when there is more than one
        // user; every other card shows its save count.
        if (user.uid.equals(UsersPort.defaultUid(activity))
                && users.size() > 1) return "Playing now";
        return savesText(saves(activity, user.uid));
    }

    static String savesText(int saves) {
        // 0 gives "No saves yet", 1 gives "1 save", and 5 gives "5 saves".
        return saves == 0 ? "No saves yet" : saves == 1 ? "1 save" : saves + " saves";
    }

    static int saves(Context a, String uid) {
        return UserSaves.of(a, uid).size();
    }

    /**
     * Called by the Sink, possibly later and with a context from the other screen. Sizes use ctx,
     * while pictures, saves and dialogs use the activity.
     */
    private View actions(Context ctx) {
        UsersPort.User user = find(focused);
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        int pad = PUi.dp(ctx, 16f);
        l.setPadding(pad, pad, pad, pad);
        // The focused user may be gone from the list, and then the panel is left empty.
        if (user == null) return l;
        // The list position goes both to UserPictures and to PictureActivity.
        int index = users.indexOf(user);

        // The profile strip: picture, name and chips about this user.
        LinearLayout strip = PUi.card(ctx);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setPadding(PUi.dp(ctx, 14f), PUi.dp(ctx, 14f),
                PUi.dp(ctx, 14f), PUi.dp(ctx, 14f));
        strip.addView(UserFace.box(ctx, user.name,
                UserPictures.of(activity.getFilesDir(), user.uid, index), 120, 16, false));
        LinearLayout mid = new LinearLayout(ctx);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(PUi.dp(ctx, 14f), 0, 0, 0);
        TextView big = PUi.text(ctx, user.name, 24, R.color.bn_text, 800);
        big.setSingleLine(true);
        big.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(big);
        LinearLayout chips = new LinearLayout(ctx);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, PUi.dp(ctx, 8f), 0, 0);
        boolean playing = user.uid.equals(UsersPort.defaultUid(activity));
        // Same rule as the card's meta line: the chip appears only when more than one user exists.
        if (playing && users.size() > 1) chips.addView(PUi.chip(ctx, "Playing now"), chipLp(ctx));
        // Read once and shared by the count chip and the Show saves button, so both agree.
        List<UserSaves.Saved> saved = UserSaves.of(activity, user.uid);
        chips.addView(PUi.chip(ctx, savesText(saved.size())), chipLp(ctx));
        mid.addView(chips);
        strip.addView(mid, PUi.weight());
        l.addView(strip, PUi.fill());

        // PictureActivity receives the uid and list index as extras.
        PUi.add(l, PUi.button(ctx, "Change picture", PUi.Kind.PRIMARY,
                Feel.button(v -> activity.startActivity(new Intent(activity, PictureActivity.class)
                        .putExtra("dev.peanuts.user.uid", user.uid)
                        .putExtra("dev.peanuts.user.index", index)))), 12);
        Button rename = PUi.button(ctx, "Rename", PUi.Kind.TONAL,
                Feel.button(v -> name("Rename", user.name, nm -> {
                    // The name reaching here has already been cleaned and checked as non-blank by
                    // nameDialog.
                    UsersPort.rename(activity, user.uid, nm);
                    refresh();
                })));
        // The first user cannot be removed.
        if (user.first()) {
            // The first user gets Rename alone; everyone else also gets a Remove user button
            // beside it.
            PUi.add(l, rename, 8);
        } else {
            PUi.add(l, PUi.pair(ctx, rename, PUi.button(ctx, "Remove user",
                    PUi.Kind.DANGER, Feel.button(v -> remove(user)))), 8);
        }
        // Only offered when there is somebody else to switch from.
        if (!playing && users.size() > 1) PUi.add(l, PUi.button(ctx,
                "Switch to " + user.name, PUi.Kind.SOFT,
                Feel.button(v -> {
                    // Making this user the default changes who the cards and chips mark as
                    // "Playing now", so the page is rebuilt.
                    UsersPort.setDefault(activity, user.uid);
                    refresh();
                })), 8);
        // Hidden when the user has no saves, so showSaves never gets an empty list from here.
        if (!saved.isEmpty()) PUi.add(l, PUi.button(ctx, "Show saves",
                PUi.Kind.TONAL, Feel.button(v -> showSaves(user, saved))), 8);
        return l;
    }

    /**
     * Lists the user's saves with their sizes, read off the UI thread; picking
     * one opens its game for this user.
     */
    private void showSaves(UsersPort.User user, List<UserSaves.Saved> saved) {
        // Sizing each save reads from storage, so labels are built on a named worker thread and
        // only the dialog goes back to the UI thread.
        new Thread(() -> {
            String[] labels = new String[saved.size()];
            for (int i = 0; i < labels.length; ++i) {
                labels[i] = saved.get(i).name + "\n"
                        + UserSaves.size(UserSaves.bytes(saved.get(i).dir));
            }
            activity.runOnUiThread(() -> {
                // The activity may have closed while sizes were read, so no dialog is shown then.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(user.name + "'s saves").setItems(labels,
                                (d, w) -> {
                                    Feel.picked(d);
                                    // The picked row's position w indexes the same saved list the
                                    // labels came from. A false result from open means the game
                                    // could not be opened, which is reported as missing from the
                                    // library.
                                    if (!UserSaves.open(activity, saved.get(w).titleId, user.uid)) {
                                        Toast.makeText(activity,
                                                saved.get(w).name + " is not in the library",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }).setNegativeButton("Cancel", null).create();
                Feel.dialog(dialog);
                dialog.show();
            });
        }, "pn-user-saves").start();
    }

    /**
     * Wrap-size chip layout with a 6 dp gap after each chip.
     */
    private static LinearLayout.LayoutParams chipLp(Context ctx) {
        LinearLayout.LayoutParams lp = PUi.wrap();
        lp.rightMargin = PUi.dp(ctx, 6f);
        return lp;
    }

    /**
     * Nothing happens until the danger confirmation is accepted.
     */
    private void remove(UsersPort.User user) {
        PUi.confirmDanger(activity, "Remove " + user.name + "?",
                "Games no longer offer this user. Their saves stay on the phone: each game's Saves tab shows them as a removed user's, to back up, copy to another user or delete.",
                "Remove", () -> {
                    // The store entry goes first, then the pictures and images kept for that uid.
                    UsersPort.remove(activity, user.uid);
                    try {
                        UserPictures.remove(activity.getFilesDir(), user.uid);
                    } catch (IOException e) {
                    }
                    UserImages.removed(activity, user.uid);
                    // Cleared so refresh falls back to the default user, or the first one.
                    focused = null;
                    refresh();
                });
    }

    /** Asks for a name and hands the cleaned one to {@code done}. */
    private void name(String title, String current, Consumer<String> done) {
        // The caller passes the current name for Rename, or an empty one when adding.
        nameDialog(activity, title, current, done).show();
    }

    /**
     * The name sheet with the game-name caption and its counter. Created, not
     * shown: the caller shows it.
     */
    public static AlertDialog nameDialog(Activity a, String title, String current,
                                         Consumer<String> done) {
        return nameDialog(a, title, current, null, "OK", done);
    }

    /**
     * The fuller form: a null hint shows the game-name caption and its counter,
     * any other hint is shown as it is; {@code accept} labels the confirm
     * button. A blank name is refused.
     */
    public static AlertDialog nameDialog(Activity a, String title, String current,
                                         String hint, String accept,
                                         Consumer<String> done) {
        // A caps-words single line with the cursor placed at the end of the current text.
        EditText field = new EditText(a);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setText(current);
        field.setSelection(field.getText().length());
        field.setHint("Name");
        field.setContentDescription("Name");

        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView label = PUi.section(a, "Name");
        label.setTextColor(PUi.col(a, R.color.bn_accent));
        label.setPadding(0, 0, 0, 0);
        // The field already carries the same label for screen readers.
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.addView(label);
        PUi.add(body, field, 6);
        // Only the null hint gets the live counter and the two explanations about game names.
        if (hint == null) {
            // The counter turns to the danger color once the name is too long.
            TextView count = PUi.small(a, NameHint.count(current));
            count.setGravity(Gravity.END);
            Runnable tint = () -> count.setTextColor(PUi.col(a,
                    NameHint.over(field.getText().toString())
                            ? R.color.bn_danger : R.color.bn_text_2));
            // Run once so an over-long starting name shows in the danger color before any typing.
            tint.run();
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a2) { }
                // Each edit recounts and recolors the counter.
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {
                    count.setText(NameHint.count(s.toString()));
                    tint.run();
                }
                @Override public void afterTextChanged(Editable s) { }
            });
            PUi.add(body, count, 4);
            PUi.add(body, PUi.small(a,
                    "Games show this name. Others see it when you play together."), 8);
            PUi.add(body, PUi.small(a,
                    "Switch games show up to 10 characters. A longer name is kept, but a game may cut it."), 6);
        } else {
            PUi.add(body, PUi.small(a, hint), 8);
        }

        // Before done runs, the typed text goes through UsersPort.clean. A name that is empty
        // after cleaning is refused with haptic feedback and a toast, and done is not called.
        AlertDialog dialog = PUi.sheet(a, title, body)
                .setPositiveButton(accept, Feel.confirm((d, w) -> {
                    String nm = UsersPort.clean(field.getText().toString());
                    if (nm.isEmpty()) {
                        Feel.refused(a);
                        Toast.makeText(a, "A user needs a name", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    done.accept(nm);
                }))
                .setNegativeButton("Cancel", null).create();
        Feel.dialog(dialog);
        return dialog;
    }

    private String whoLabel() {
        // With one user the mode doesn't matter, so that is what the label says.
        if (users.size() < 2) return "Asks when there are two or more users";
        if (UsersPrefs.whoMode(activity) == 0) {
            return "Asks when the app opens and before games from shortcuts";
        }
        Context c = activity;
        // Names the default user, or the first one if the default uid is not listed.
        UsersPort.User d = find(UsersPort.defaultUid(c));
        return "Don't ask, " + (d != null ? d.name : users.get(0).name) + " plays";
    }

    private void whoPlays() {
        String[] choices = {
                "Ask when the app opens and before games from shortcuts or frontends",
                "Don't ask",
        };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Who's playing?")
                .setSingleChoiceItems(choices, UsersPrefs.whoMode(activity), (d, w) -> {
                    UsersPrefs.whoMode(activity, w);
                    Feel.picked(d);
                    d.dismiss();
                    refresh();
                })
                .setNegativeButton("Cancel", null).create();
        Feel.dialog(dialog);
        dialog.show();
    }

}
