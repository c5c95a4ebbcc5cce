package dev.peanuts.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.ctl.Ctl;
import dev.peanuts.mods.CheatsPage;
import dev.peanuts.users.UsersPage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Settings screen: the rows the settings list laid out, sorted into one page
 * per section. A tablet gets a hub of section tiles, a wide screen a sidebar and
 * a phone a drawer of sections. Every row can be explained on the bottom screen
 * and found by search.
 */
public final class SettingsPage {
    private SettingsPage() {}

    private static Activity owner;
    private static LinearLayout pane;
    /**
     * smallest width of 600dp or more.
     */
    private static boolean tablet;
    /**
     * 600dp or more across, and not a tablet.
     */
    private static boolean wide;
    private static DeviceScreens.Kind kind = DeviceScreens.Kind.PHONE;
    private static Dialog drawer;
    private static AlertDialog search;
    /** the icon each row shows now, so it is only redrawn when it changes. */
    private static final Map<View, String> rowIcons = new HashMap<>();
    /**
     * the activity whose window has the focus listener.
     */
    private static Activity focusWatched;

    static final int SIDEBAR_DP = 196;
    static final int PAGE_DP = 900;
    static final int WIDE_DP = 600;

    /** whether the tablet layout is showing the section list or a section page. */
    private static boolean atHub = true;

    /** every section's page, kept between taps. */
    private static final Map<String, LinearLayout> pages = new HashMap<>();

    /** one row of the wide sidebar. */
    private static final List<View> entries = new ArrayList<>();
    private static LinearLayout hubPage;

    private static String current = "library";

    /** the text of About's card, handed to the About page. */
    private static CharSequence buildTag;

    /** the groups the Users page shows as its own rows. */
    private static final List<String> USERS_OWN = Arrays.asList("Users", "Miis");

    /** the view each section had focused last. */
    private static final Map<String, View> lastFocus = new HashMap<>();

    /** a row's own words, kept so search can speak them without parsing labels. */
    private static final class Explained {
        final String title;
        final SettingsSections.Place place;

        Explained(String title, SettingsSections.Place place) {
            this.title = title;
            this.place = place;
        }
    }

    /**
     * every row the page explains and searches, with its words and place.
     */
    private static final Map<View, Explained> places = new HashMap<>();

    private static final Handler UI = new Handler(Looper.getMainLooper());

    public static void lay(Activity a, LinearLayout content) {
        // A lifecycle watcher is added only when the activity changes, so one activity does not
        // get more than one.
        if (owner != a) {
            a.registerActivityLifecycleCallbacks(new Gone());
        }
        CheatsPage.left();
        GamePage.left();
        owner = a;
        pane = content;
        int dp = a.getResources().getConfiguration().smallestScreenWidthDp;
        // a tablet gets the hub; a wide screen that is not a tablet gets the sidebar
        tablet = dp >= WIDE_DP;
        wide = !tablet
                && a.getResources().getConfiguration().screenWidthDp >= WIDE_DP;
        kind = ScreensCard.kind(a);
        rowIcons.clear();
        if (drawer != null) {
            drawer.dismiss();
            drawer = null;
        }
        places.clear();
        lastFocus.clear();
        explained = null;
        buildTag = null;

        // titled rows are filed by section and group; cards without a title go by
        // the section of their heading, and About's card only lends its text
        Map<String, Map<String, List<Item>>> bucket = new LinkedHashMap<>();
        Map<String, List<Item>> stray = new HashMap<>();
        // Rows are collected before the content is emptied. collect detaches the rows from their
        // old cards, and emptying the content detaches the whole cards, and both are needed before
        // either can be added to a new page.
        for (Item it : collect(content)) {
            if (it.title == null) {
                String s = SettingsSections.ofHeading(it.heading).key;
                if (s.equals("about")) {
                    // buildTag has to be set here, before the pages are built below, because
                    // About's page reads it when it is made.
                    buildTag = firstText(it.view);
                    continue;
                }
                stray.computeIfAbsent(s, k -> new ArrayList<>()).add(it);
                continue;
            }
            SettingsSections.Place at = SettingsSections.place(it.title, it.heading);
            bucket.computeIfAbsent(at.section.key, k -> new LinkedHashMap<>())
                    .computeIfAbsent(at.group, k -> new ArrayList<>()).add(it);
            // Each row is restyled and placed before rowIcon runs, since rowIcon does nothing for
            // a view that is not yet in places.
            likeUpstream(it.view);
            places.put(it.view, new Explained(it.title, at));
            rowIcon(it.view);
        }

        // one page per section
        content.removeAllViews();
        pages.clear();
        for (SettingsSections.Section s : SettingsSections.ALL) {
            pages.put(s.key, column(a, s,
                    bucket.getOrDefault(s.key, new HashMap<>()),
                    stray.getOrDefault(s.key, new ArrayList<>())));
        }

        entries.clear();
        if (wide) {
            sidebar(a, content);
        }
        // A section key left over from an earlier layout may no longer exist, and then Library is
        // shown.
        if (SettingsSections.section(current) == null) {
            current = "library";
        }
        hubPage = tablet ? hub(a) : null;
        if (tablet && atHub) {
            showHub(false);
        } else {
            show(current, false);
        }

        // The focus is posted so the sidebar is laid out first, and it is dropped if the screen
        // has been laid out again over another pane.
        if (wide && !content.isInTouchMode()) {
            // land on the section the sidebar marks
            content.post(() -> {
                if (pane != content) return;
                for (View v : entries) {
                    if (v.isSelected()) {
                        v.requestFocus();
                        break;
                    }
                }
            });
        }

        bottom(a, content);
    }

    /**
     * Called as the activity is destroyed, so the drawer and search never outlive
     * the page they were opened over.
     */
    static void forget(Activity a) {
        // Only the activity that owns the screen clears it, so destroying an older activity leaves
        // a newer screen alone.
        if (a != owner) return;
        if (drawer != null) {
            // A dismiss that throws while the window goes away is ignored, so the rest is still
            // cleared.
            try { drawer.dismiss(); } catch (RuntimeException ignored) {}
        }
        if (search != null) {
            try { search.dismiss(); } catch (RuntimeException ignored) {}
        }
        drawer = null;
        search = null;
        owner = null;
        focusWatched = null;
        pane = null;
        hubPage = null;
        explained = null;
        buildTag = null;
        pages.clear();
        entries.clear();
        rowIcons.clear();
        places.clear();
        lastFocus.clear();
        ScreensCard.forget(a);
    }

    /** the width a page's content gets, in dp: the page less its margins, and the sidebar with its gap when wide. */
    static int paneDp(Context c) {
        int screen = Math.min(c.getResources().getConfiguration().screenWidthDp, PAGE_DP);
        int compact = screen - 40;
        // Content width example: at screenWidthDp 1000 the page is capped to 900, so a phone or
        // tablet gets 860 (20dp margins each side) and a wide screen gets 646 (it also loses the
        // 196dp sidebar and its 18dp gap).
        return wide ? screen - 254 : compact;
    }

    static void homeBuilt() {
        atHub = true;
    }

    public static String current() {
        // On a tablet's hub, "hub" is reported in place of the last section.
        if (tablet && atHub) return "hub";
        return current;
    }

    /** @return whether back was handled here */
    public static boolean onBack(Activity a) {
        // the pages pushed over a section come off before the section underneath
        if (SetupPage.onBack(a)) return true;
        if (CheatsPage.onBack(a)) return true;
        if (GamePage.onBack(a)) return true;
        if (BuildsPage.onBack(a)) return true;
        // Back only returns to the hub from a section on a tablet, and only while this activity's
        // page is in the window.
        if (tablet && !atHub && a == owner && pane != null && pane.isAttachedToWindow()) {
            toHub();
            return true;
        }
        return false;
    }

    /** back from a section to the list of sections, on a tablet. */
    private static void toHub() {
        showHub(true);
    }

    private static void showHub(boolean animate) {
        if (hubPage == null || pane == null) return;
        atHub = true;
        // A page can only be added once it has no parent, so it is taken out of wherever it was
        // before it goes into the pane.
        if (hubPage.getParent() != pane) {
            pane.removeAllViews();
            if (hubPage.getParent() instanceof ViewGroup)
                ((ViewGroup) hubPage.getParent()).removeView(hubPage);
            pane.addView(hubPage, PUi.fill());
        }
        if (pane.getParent() instanceof ScrollView)
            ((ScrollView) pane.getParent()).scrollTo(0, 0);
        if (animate) Motion.enterPage(hubPage, 1);
        explained = null;
        if (owner != null) BottomScreen.explain(owner, null);
        // focus goes back to the tile of the section just left
        if (animate && !pane.isInTouchMode()) {
            pane.post(() -> {
                // Only when animating, that is when coming back from a section, and not in touch
                // mode.
                for (int i = 0; i < hubPage.getChildCount(); i++) {
                    View t = tileOf(hubPage.getChildAt(i), current);
                    if (t != null) { t.requestFocus(); break; }
                }
            });
        }
        Ctl.screen();
    }

    /** whether a view is the given view or inside it. */
    private static boolean isIn(View focused, View page) {
        for (View p = focused; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p == page) return true;
        return false;
    }

    private static View tileOf(View v, String key) {
        if (v.getTag() instanceof Entry && key.equals(((Entry) v.getTag()).key)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = tileOf(((ViewGroup) v).getChildAt(i), key);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** the tablet's list of sections, as rows of tiles. */
    private static LinearLayout hub(Activity a) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = PUi.row(a);
        top.setMinimumHeight(PUi.dp(a, 56));
        top.addView(PUi.back(a, v -> back(a)));
        TextView title = PUi.title(a, "Settings");
        title.setAccessibilityHeading(true);
        title.setPadding(PUi.dp(a, 14), 0, PUi.dp(a, 8), 0);
        top.addView(title, PUi.weight());
        top.addView(iconButton(a, "search", R.drawable.ic_search, "Search settings",
                v -> openSearch(a)));
        root.addView(top);

        // three to five tiles a row, about 160dp each
        int perRow = Math.max(3, Math.min(5,
                (Math.min(a.getResources().getConfiguration().screenWidthDp, PAGE_DP)
                        - 40) / 160));
        int i = 0;
        LinearLayout line = null;
        for (SettingsSections.Section s : SettingsSections.ALL) {
            if (i % perRow == 0) {
                line = PUi.row(a);
                line.setBaselineAligned(false);
                PUi.add(root, line, i == 0 ? 14 : 12);
            }
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, -1, 1);
            if (i % perRow > 0) lp.setMarginStart(PUi.dp(a, 12));
            line.addView(tile(a, s), lp);
            i++;
        }
        // the last row is filled with space so its tiles keep their width
        while (i % perRow != 0 && i % perRow > 0 && i % perRow < perRow) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, -1, 1);
            lp.setMarginStart(PUi.dp(a, 12));
            line.addView(new Space(a), lp);
            i++;
        }
        return root;
    }

    private static View tile(Activity a, SettingsSections.Section s) {
        LinearLayout t = new LinearLayout(a);
        t.setOrientation(LinearLayout.VERTICAL);
        // The Entry tag lets tileOf find the tile, and lets focus on it explain its section.
        t.setTag(new Entry(s.key, true));
        t.setMinimumHeight(PUi.dp(a, 148));
        int pad = PUi.dp(a, 16);
        t.setPadding(pad, pad, pad, pad);
        t.setBackground(PUi.ripple(a, PUi.round(
                PUi.col(a, R.color.bn_card), PUi.dp(a, 20),
                PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1))));

        // decorative: screen readers skip it
        ImageView slot = new ImageView(a);
        slot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        slot.setImageDrawable(Icons.get(a, icon(s), Icons.Ink.NORMAL));
        t.addView(slot, new LinearLayout.LayoutParams(PUi.dp(a, 30), PUi.dp(a, 30)));
        PUi.add(t, PUi.text(a, s.label, 17, R.color.bn_text, 700), 12);
        TextView summary = PUi.text(a, SettingsSections.summary(s, kind),
                14, R.color.bn_text_2, 400);
        summary.setMaxLines(4);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        PUi.add(t, summary, 4);

        t.setClickable(true);
        t.setFocusable(true);
        t.setContentDescription(s.label + ". " + SettingsSections.summary(s, kind));
        t.setOnClickListener(v -> {
            Haptics.play(v, Haptics.Word.CLICK);
            show(s.key, true);
            LinearLayout page = pages.get(s.key);
            if (page != null && !page.isInTouchMode()) {
                page.post(() -> {
                    // the first focusable below the page's top bar
                    for (View x : page.getFocusables(View.FOCUS_FORWARD))
                        if (!isIn(x, page.getChildAt(0))) { x.requestFocus(); break; }
                });
            }
        });
        return t;
    }

    /**
     * Opens the section a key names, and scrolls to its group when it names one.
     *
     * @return whether the page was showing and could be moved there
     */
    public static boolean go(Activity a, String key) {
        SettingsSections.Place at = SettingsSections.find(key);
        if (at == null || a != owner || pane == null || !pane.isAttachedToWindow()) {
            return false;
        }
        atHub = false;
        show(at.section.key, false);
        if (at.group != null) scrollToGroup(at.group);
        return true;
    }

    /**
     * A row as collected: its view, its title (null for a card kept whole), the heading above it
     * and the secondary lines that follow it.
     */
    private static final class Item {
        final View view;
        final String title;
        final String heading;
        final List<View> after = new ArrayList<>();

        Item(View v, String t, String h) {
            view = v;
            title = t;
            heading = h;
        }
    }

    /**
     * The rows in reading order, each with the heading above it. A vertical card
     * that holds titled rows is taken apart into them; one that holds none is
     * kept whole.
     */
    private static List<Item> collect(LinearLayout root) {
        List<Item> rows = new ArrayList<>();
        String heading = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView && v.isAccessibilityHeading()) {
                heading = String.valueOf(((TextView) v).getText()).trim();
                continue;
            }
            if (!(v instanceof LinearLayout)) continue;
            LinearLayout card = (LinearLayout) v;
            if (card.getOrientation() != LinearLayout.VERTICAL) continue;

            List<View> children = new ArrayList<>();
            for (int j = 0; j < card.getChildCount(); j++) children.add(card.getChildAt(j));
            boolean hasRows = false;
            for (View c : children) if (title(c) != null) { hasRows = true; break; }

            if (!hasRows) {
                rows.add(new Item(card, null, heading));
                continue;
            }
            // The card itself is dropped and its children are set free, so they can be added to
            // the section's own cards. A secondary line that comes before the card's first row has
            // no row to follow and is dropped.
            card.removeAllViews();
            Item current = null;
            for (View c : children) {
                String t = title(c);
                if (t != null) {
                    current = new Item(c, t, heading);
                    rows.add(current);
                } else if (current != null) {
                    // a secondary line belongs to the row above it, so it follows
                    // the row when the page is sorted
                    current.after.add(c);
                }
            }
        }
        return rows;
    }

    /** the name of a row, or null when it is not a row (a card, a secondary line). */
    static String title(View v) {
        // A row is a horizontal layout with its icon TextView first and, second, a vertical layout
        // whose first child is the title TextView. Anything else is not a row. An empty title
        // still counts, as "".
        if (!(v instanceof LinearLayout)) return null;
        LinearLayout row = (LinearLayout) v;
        if (row.getOrientation() != LinearLayout.HORIZONTAL || row.getChildCount() < 2) return null;
        if (!(row.getChildAt(0) instanceof TextView)
                || !(row.getChildAt(1) instanceof LinearLayout)) return null;
        LinearLayout left = (LinearLayout) row.getChildAt(1);
        if (left.getOrientation() != LinearLayout.VERTICAL || left.getChildCount() == 0
                || !(left.getChildAt(0) instanceof TextView)) return null;
        return String.valueOf(((TextView) left.getChildAt(0)).getText()).trim();
    }

    /**
     * Restyles a row: a smaller rounded icon tile, tighter padding, and a
     * description under the name that may run to eight lines.
     */
    private static void likeUpstream(View v) {
        LinearLayout row = (LinearLayout) v;
        Context a = row.getContext();
        View icon = row.getChildAt(0);
        ViewGroup.LayoutParams lp = icon.getLayoutParams();
        int dp36 = PUi.dp(a, 36);
        // A row whose icon is already 36dp or less is left alone, so restyling twice changes
        // nothing. A row whose icon has no layout params is also left alone.
        if (lp == null || lp.width <= dp36) return; // already restyled
        lp.width = lp.height = dp36;
        icon.setLayoutParams(lp);
        icon.setBackground(PUi.round(PUi.col(a, R.color.bn_tint),
                PUi.dp(a, 11), 0, 0));
        ((TextView) icon).setTextSize(17);
        row.setPadding(PUi.dp(a, 10), PUi.dp(a, 7),
                PUi.dp(a, 10), PUi.dp(a, 7));
        row.setMinimumHeight(PUi.dp(a, 52));
        row.setBackground(PUi.ripple(a, PUi.round(0, PUi.dp(a, 12), 0, 0)));
        LinearLayout left = (LinearLayout) row.getChildAt(1);
        left.setPadding(PUi.dp(a, 12), 0, PUi.dp(a, 8), 0);
        ((TextView) left.getChildAt(0)).setTextSize(15);
        if (left.getChildCount() > 1 && left.getChildAt(1) instanceof TextView)
            ((TextView) left.getChildAt(1)).setMaxLines(8);
    }

    private static String icon(SettingsSections.Section s) {
        return SettingsSections.icon(s, kind);
    }

    /** the row's current icon, from its current value; a row with none of its own gets its section's. */
    private static String iconNow(View row) {
        Explained e = places.get(row);
        if (e == null) return null;
        TextView value = value(row);
        Switch tgl = toggle(row);
        String it = SettingsSections.icon(e.place, e.title,
                value != null ? value.getText() : null,
                tgl != null ? tgl.isChecked() : null);
        return it != null ? it : icon(e.place.section);
    }

    private static void rowIcon(View row) {
        Explained e = places.get(row);
        // A row whose place names no icon keeps the glyph it was built with.
        if (e == null || e.place.icon == null) return; // a row that never had one keeps its own
        String it = iconNow(row);
        // The icon is only redrawn when its key changes from the one drawn last.
        if (!it.equals(rowIcons.get(row))) {
            rowIcons.put(row, it);
            tileIcon(row, it);
        }
    }

    private static void tileIcon(View row, String key) {
        View icon = ((LinearLayout) row).getChildAt(0);
        if (icon instanceof TextView) Icons.tile((TextView) icon, key);
    }

    private static CharSequence firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CharSequence t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        return null;
    }

    /** clicks the row with this title, wherever it lives. */
    private static void press(String title) {
        for (Map.Entry<View, Explained> e : places.entrySet())
            if (e.getValue().title.equals(title)) {
                e.getKey().performClick();
                return;
            }
    }

    private static LinearLayout column(Activity a, SettingsSections.Section s,
            Map<String, List<Item>> bucket, List<Item> stray) {
        LinearLayout c = new Page(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(top(a, s));
        // Off wide screens the section's line sits under the top bar, because the bar itself says
        // "Settings".
        if (!wide) PUi.add(c, line(a, s.line, 13), 4);

        if (s.key.equals("about")) {
            AboutPage.fill(a, c, wide || tablet, buildTag,
                    () -> press("Check for updates"),
                    () -> press("Questions and answers"));
            return c;
        }

        if (s.key.equals("users")) {
            // the Users page's own groups go into a column it places itself
            final LinearLayout added = new LinearLayout(a);
            added.setOrientation(LinearLayout.VERTICAL);
            cards(a, s, bucket, added, false, USERS_OWN);
            // null is passed when none of the Users page's own groups has rows.
            UsersPage.fill(a, c, wide || tablet, added.getChildCount() != 0 ? added : null);
            return c;
        }

        boolean screens = s.key.equals("screens");
        if (screens) PUi.add(c, ScreensCard.card(a, kind, paneDp(a) >= 520), 14);
        // standalone is false on Screens because its card already sits above the first group.
        boolean first = cards(a, s, bucket, c, !screens, Collections.emptyList());

        // Cards with no titled rows come after every group, with a smaller gap when no group was
        // laid out.
        for (Item it : stray) PUi.add(c, it.view, first ? 14 : 18);
        View missing = screens ? ScreensCard.missing(a, kind) : null;
        if (missing != null) PUi.add(c, missing, 18);
        return c;
    }

    /**
     * Lays a section's groups out in the section's order, each under its own
     * label and inside a card, its rows sorted by the section's order.
     *
     * @param standalone whether nothing is above the first group, so its label sits closer
     * @param skip groups not laid out here
     * @return whether nothing was laid out and standalone was set
     */
    private static boolean cards(Activity a, SettingsSections.Section s,
            Map<String, List<Item>> bucket, LinearLayout c, boolean standalone,
            Collection<String> skip) {
        boolean start = standalone;
        for (String group : SettingsSections.groupOrder(s)) {
            List<Item> rows = bucket.get(group);
            if (rows == null || rows.isEmpty() || skip.contains(group)) continue;
            // List.sort is stable, so rows the section's order ranks the same keep the order they
            // were collected in.
            rows.sort((x, y) -> Integer.compare(
                    SettingsSections.order(s, group, x.title),
                    SettingsSections.order(s, group, y.title)));

            PUi.add(c, PUi.section(a, group), start ? 14 : 18);
            LinearLayout card = PUi.add(c, PUi.listCard(a), 6);
            for (Item it : rows) {
                card.addView(it.view);
                // A row's secondary lines are added straight after it, so they stay with it.
                for (View more : it.after) card.addView(more);
            }
            start = false;
        }
        return start;
    }

    private static View top(Activity a, SettingsSections.Section s) {
        LinearLayout row = PUi.row(a);
        row.setMinimumHeight(PUi.dp(a, wide ? 48 : 56));
        // on a wide screen the sidebar is the way around, so there is no button here
        if (!wide) {
            // a tablet goes back to the list; a phone opens the drawer of sections
            row.addView(tablet ? PUi.back(a, v -> toHub())
                    : iconButton(a, "menu", R.drawable.ic_more, "Sections of Settings", v -> openDrawer(a)));
        }
        LinearLayout heading = new LinearLayout(a);
        heading.setOrientation(LinearLayout.VERTICAL);
        heading.setPadding(PUi.dp(a, wide ? 4 : 14), 0, PUi.dp(a, 8), 0);
        TextView name = wide ? PUi.heading(a, s.label)
                : PUi.text(a, s.label, 22, R.color.bn_text, 800);
        name.setAccessibilityHeading(true);
        heading.addView(name);
        // wide pages show the section's line under the name; the others say "Settings"
        heading.addView(line(a, wide ? s.line : "Settings", wide ? 13 : 12));
        row.addView(heading, PUi.weight());
        row.addView(iconButton(a, "search", R.drawable.ic_search, "Search settings", v -> openSearch(a)));
        return row;
    }

    private static TextView line(Activity a, String s, float sp) {
        TextView t = PUi.text(a, s, sp, R.color.bn_text_2, 400);
        t.setPadding(PUi.dp(a, 2), PUi.dp(a, 1), 0, 0);
        return t;
    }

    /** a tonal icon button, with the running icon set's icon when it has one. */
    private static ImageView iconButton(Activity a, String key, int fallback, String use,
            View.OnClickListener act) {
        ImageView b = PUi.iconButton(a, fallback, use, PUi.Kind.TONAL, act);
        Drawable it = Icons.get(a, key, Icons.Ink.NORMAL);
        if (it != null) b.setImageDrawable(it);
        return b;
    }

    /** shows a section's page; forward slides it in. */
    private static void show(String key, boolean forward) {
        LinearLayout page = pages.get(key);
        if (page == null || pane == null) return;
        // showing the page already shown is not opening it: no scroll to the top
        // and no new explanation
        boolean opened = !key.equals(current) || (tablet && atHub);
        current = key;
        atHub = false;
        // The page is moved the same way as the hub: out of its old parent first, because it
        // cannot be added while it still has one.
        if (page.getParent() != pane) {
            pane.removeAllViews();
            if (page.getParent() instanceof ViewGroup)
                ((ViewGroup) page.getParent()).removeView(page);
            pane.addView(page, PUi.fill());
        }
        for (View e : entries) style(e, e.getTag() instanceof Entry && key.equals(((Entry) e.getTag()).key));
        if (opened && pane.getParent() instanceof ScrollView) {
            ((ScrollView) pane.getParent()).scrollTo(0, 0);
        }
        if (forward) Motion.enterPage(page, 1);
        if (opened) explainSection(key);

        Ctl.screen();
    }

    private static void picked(View v, String key) {
        if (key.equals(current)) return;
        Haptics.play(v, Haptics.Word.CLICK);
        show(key, true);
    }

    /** scrolls the current page to a group's heading; returns the view after it, or null. */
    private static View scrollToGroup(String title) {
        LinearLayout page = pages.get(current);
        if (page == null || pane == null || !(pane.getParent() instanceof ScrollView)) return null;
        ScrollView scroll = (ScrollView) pane.getParent();
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            if (!(v instanceof TextView) || !v.isAccessibilityHeading()) continue;
            if (!title.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) continue;
            final View at = v;
            // The scroll is posted so the heading has its laid-out position. It stops 8dp above
            // the heading.
            scroll.post(() -> {
                Rect r = new Rect(0, 0, at.getWidth(), at.getHeight());
                scroll.offsetDescendantRectToMyCoords(at, r);
                scroll.scrollTo(0, Math.max(0, r.top - PUi.dp(scroll.getContext(), 8)));
            });
            // The view after a group's heading is that group's card.
            return i + 1 < page.getChildCount() ? page.getChildAt(i + 1) : null;
        }
        return null;
    }

    /** scrolls to a group, lights it and focuses its first clickable view. */
    static void toGroup(String title) {
        View first = scrollToGroup(title);
        if (first == null) return;
        flash(first);
        // In touch mode there is no focus to move, so the group is only lit.
        if (first.isInTouchMode()) return;
        first.post(() -> {
            View target = firstClickable(first);
            if (target != null) target.requestFocus();
        });
    }

    private static View entry(Activity a, SettingsSections.Section s, boolean drawer, View.OnClickListener open) {
        LinearLayout e = PUi.row(a);
        e.setTag(new Entry(s.key, drawer));
        // Drawer entries are 48dp tall, for touch, and sidebar entries are a compact 34dp.
        e.setMinimumHeight(PUi.dp(a, drawer ? 48 : 34));
        int pad = PUi.dp(a, drawer ? 14 : 10);
        e.setPadding(pad, 0, pad, 0);
        // decorative: screen readers skip it
        ImageView ic = new ImageView(a);
        ic.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int size = PUi.dp(a, drawer ? 22 : 20);
        e.addView(ic, new LinearLayout.LayoutParams(size, size));
        TextView l = PUi.text(a, s.label, drawer ? 15 : 14, R.color.bn_text, 600);
        l.setSingleLine(true);
        l.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = PUi.weight();
        lp.setMarginStart(PUi.dp(a, drawer ? 14 : 10));
        e.addView(l, lp);
        e.setFocusable(true);
        e.setClickable(true);
        e.setContentDescription(s.label);
        e.setOnClickListener(open);
        style(e, s.key.equals(current));
        return e;
    }

    /** the banana pill for the section shown, a plain ripple for the rest. */
    private static void style(View v, boolean on) {
        // Colours are read from owner, so nothing is styled once the page is forgotten or for a
        // view that is not an entry.
        if (owner == null || !(v instanceof LinearLayout) || !(((LinearLayout) v).getTag() instanceof Entry)) return;
        LinearLayout e = (LinearLayout) v;
        Entry en = (Entry) e.getTag();
        float r = PUi.dp(owner, en.big ? 14 : 11);
        e.setBackground(on ? PUi.round(PUi.col(owner, R.color.bn_banana), r, 0, 0)
                : PUi.ripple(owner, PUi.round(0, r, 0, 0)));
        // The selected flag is what selectedEntry and the first focus after layout look for.
        e.setSelected(on);

        SettingsSections.Section s = SettingsSections.section(en.key);
        ((ImageView) e.getChildAt(0)).setImageDrawable(s == null ? null
                : Icons.get(owner, icon(s), on ? Icons.Ink.ON_BANANA : en.big ? Icons.Ink.NORMAL : Icons.Ink.QUIET));
        TextView l = (TextView) e.getChildAt(1);
        l.setTextColor(PUi.col(owner, on ? R.color.bn_on_banana : en.big ? R.color.bn_text : R.color.bn_text_2));
        l.setTypeface(PUi.face(on ? 700 : 600));
    }

    private static void sidebar(Activity a, LinearLayout content) {
        // the sidebar goes into the frame beside the pane's scroll view
        if (!(content.getParent() instanceof ScrollView)
                || !(content.getParent().getParent() instanceof FrameLayout)) return;
        ScrollView parentScroll = (ScrollView) content.getParent();
        FrameLayout overlay = (FrameLayout) parentScroll.getParent();
        // The sidebar goes in just after the pane's scroll view, so it draws above the page but
        // below whatever view followed the pane.
        int i = overlay.indexOfChild(parentScroll) + 1;

        View scrim = i < overlay.getChildCount() ? overlay.getChildAt(i) : null;
        ScrollView scroll = new Side(a);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout side = new LinearLayout(a);
        side.setOrientation(LinearLayout.VERTICAL);

        LinearLayout heading = PUi.row(a);
        heading.setMinimumHeight(PUi.dp(a, 48));
        heading.addView(PUi.back(a, v -> back(a)));
        TextView title = PUi.title(a, "Settings");
        title.setAccessibilityHeading(true);
        title.setPadding(PUi.dp(a, 12), 0, 0, 0);
        heading.addView(title, PUi.weight());
        side.addView(heading);

        LinearLayout nav = PUi.listCard(a);
        int inset = PUi.dp(a, 5);
        nav.setPadding(inset, inset, inset, inset);
        for (SettingsSections.Section s : SettingsSections.ALL) {
            View row = entry(a, s, false, v -> picked(v, s.key));
            entries.add(row);
            PUi.add(nav, row, 1);
        }
        PUi.add(side, nav, 6);

        scroll.addView(side, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                PUi.dp(a, SIDEBAR_DP), -1);
        overlay.addView(scroll, i, lp);

        // the view that followed the pane is sized to the status bar
        View top = scrim;
        parentScroll.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            // the page and the sidebar together are centred, at most PAGE_DP wide
            int screen = a.getResources().getDisplayMetrics().widthPixels;
            int m = a.getResources().getConfiguration().screenWidthDp < 360 ? 16 : 20;
            // The frame is half of what is left once the bars and the 900dp page are taken off,
            // and never less than 16dp (below 360dp) or 20dp. For example, 2400px at density 2
            // gives (2400 - 1800) / 2 = 300px on each side.
            int frame = Math.max(PUi.dp(a, m),
                    (screen - bars.left - bars.right - PUi.dp(a, PAGE_DP)) / 2);
            // The page starts past the frame, the 196dp sidebar and an 18dp gap, which is the
            // 214dp (254 with both 20dp margins) that paneDp takes off for a wide screen.
            v.setPadding(bars.left + frame + PUi.dp(a, SIDEBAR_DP + 18),
                    bars.top + PUi.dp(a, 8),
                    bars.right + frame,
                    bars.bottom + PUi.dp(a, 24));
            scroll.setPadding(0, bars.top + PUi.dp(a, 8),
                    0, bars.bottom + PUi.dp(a, 16));
            // Layout params are only set again when the margin changes, because setting them asks
            // for a new layout, and that can start another insets pass.
            if (lp.leftMargin != bars.left + frame) {
                lp.leftMargin = frame + bars.left;
                scroll.setLayoutParams(lp);
            }
            if (top != null && top.getLayoutParams() != null
                    && top.getLayoutParams().height != bars.top) {
                // The view after the pane is given the status bar's height, and its layout is only
                // asked for again when that height changes.
                top.getLayoutParams().height = bars.top;
                top.requestLayout();
            }
            return insets;
        });
        // Insets are asked for at once so the listener pads the page and places the sidebar before
        // the first frame.
        overlay.requestApplyInsets();
    }

    private static View selectedEntry() {
        for (View v : entries) if (v.isSelected() && v.isShown()) return v;
        return null;
    }

    /** where focus goes from the sidebar into the page: its last focus, its default, or its first clickable view. */
    private static View pageTarget() {
        LinearLayout p = pages.get(current);
        if (p == null || !p.isShown()) return null;
        View last = lastFocus.get(current);
        if (last != null && last.isShown() && last.isFocusable() && isIn(last, p))
            return last;
        View def = byDefault(p);
        if (def != null) return def;
        // Child 0 is the top bar, so the search for a clickable view starts at index 1.
        for (int i = 1; i < p.getChildCount(); i++) {
            View first = firstClickable(p.getChildAt(i));
            if (first != null) return first;
        }
        return null;
    }

    /** the first visible view that is focusable and focused by default. */
    static View byDefault(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.isFocusedByDefault() && v.isFocusable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View d = byDefault(((ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        return null;
    }

    /** the first visible view that is focusable and clickable. */
    static View firstClickable(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.isFocusable() && v.isClickable()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = firstClickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    private static boolean inTabs(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p instanceof PUi.Segmented) return true;
        return false;
    }

    private static void back(Activity a) {
        a.onBackPressed();
    }

    /**
     * Ties the bottom screen to the page: focus and touch explain the row they
     * are on, and leaving the page clears the explanation.
     */
    private static void bottom(Activity a, LinearLayout content) {
        // one focus listener per window
        if (focusWatched != a) {
            focusWatched = a;
            a.getWindow().getDecorView().getViewTreeObserver()
                    .addOnGlobalFocusChangeListener((from, to) -> focused(to));
        }

        for (View row : places.keySet()) watch(row);
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {}

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The listener removes itself, so it runs once per layout of the page.
                content.removeOnAttachStateChangeListener(this);
                // posted, so a page that is only moved and attached again keeps its explanation
                UI.post(() -> {
                    // The check is skipped if the screen has been laid out again over a different
                    // pane, or if this one is back in the window.
                    if (pane != content || content.isAttachedToWindow()) return;
                    explained = null;
                    BottomScreen.explain(a, null);
                });
            }
        });

        // explain the focused row if there is one, else the section
        content.post(() -> {
            // A focused row has already explained itself, so the section is explained only when no
            // row has focus.
            if (pane != content || focusedRow(a.getCurrentFocus())) return;
            explainSection(current);
        });
    }

    /** the switch state last explained, so a change is noticed. */
    private static boolean explainedOn;

    private static void watch(View row) {
        TextView value = value(row);
        if (value != null) value.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                rowIcon(row);
                if (explained == row) explainRow(row);
            }
        });
        Switch tgl = toggle(row);
        // the icon of a row that follows its switch changes with it
        if (tgl != null && SettingsSections.followsValue(places.get(row).title)) {
            // The foreground has to report itself as stateful (see Watch) for the view to pass its
            // checked state to it. That is how a row hears about its switch flipping without a
            // listener on the switch.
            tgl.setForeground(new Watch(() -> rowIcon(row)));
        }
        row.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) explainRow(row);
            // Returning false lets the touch go on to the row's own click handling.
            return false;
        });
    }

    /**
     * A row added after this screen was built, made to look, explain and be
     * found like the rows the page had.
     */
    static void adopt(View row, String title) {
        // Only rows built for the activity that owns this screen are taken in.
        if (pane == null || owner == null || owner != row.getContext()) return;
        // An added row is placed as if it stood under the Library heading.
        SettingsSections.Place at = SettingsSections.place(title, "Library");
        likeUpstream(row);
        places.put(row, new Explained(title, at));
        rowIcon(row);
        watch(row);
    }

    /** a row that has gone: it no longer answers a search or explains itself. */
    static void drop(View row) {
        places.remove(row);
        rowIcons.remove(row);
        // When the dropped row was the one explained, its section is explained in its place.
        if (explained == row) {
            explained = null;
            if (owner != null) explainSection(current);
        }
    }

    private static void focused(View v) {
        if (v == null || pane == null || !pane.isAttachedToWindow()) return;
        LinearLayout shown = pages.get(current);
        // Last focus is only kept on wide screens, where pageTarget reads it when focus comes back
        // from the sidebar.
        if (wide && shown != null && isIn(v, shown)) lastFocus.put(current, v);
        focusedRow(v);
    }

    /** explains the row or section entry a view is in; returns whether there was one. */
    private static boolean focusedRow(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (places.containsKey(p)) { explainRow(p); return true; }
            if (p.getTag() instanceof Entry) {
                explained = null;
                explainSection(((Entry) p.getTag()).key);
                return true;
            }
        }
        return false;
    }

    /**
     * the row now on the bottom screen, or null when a section or nothing is explained.
     */
    private static View explained;

    /** a row's value, the second line under its title. */
    private static TextView value(View row) {
        if (!(row instanceof LinearLayout)) return null;
        LinearLayout parent = (LinearLayout) row;
        if (parent.getChildCount() < 2 || !(parent.getChildAt(1) instanceof LinearLayout)) return null;
        LinearLayout left = (LinearLayout) parent.getChildAt(1);
        return left.getChildCount() > 1 && left.getChildAt(1) instanceof TextView
                ? (TextView) left.getChildAt(1) : null;
    }

    /** the row's switch, when its last child is one. */
    private static Switch toggle(View row) {
        if (!(row instanceof LinearLayout)) return null;
        LinearLayout parent = (LinearLayout) row;
        // On a row with no children getChildAt is given -1 and returns null, so the row is treated
        // as having no switch.
        View last = parent.getChildAt(parent.getChildCount() - 1);
        return last instanceof Switch ? (Switch) last : null;
    }

    /** puts a row's explanation on the bottom screen. */
    private static void explainRow(View row) {
        Activity a = owner;
        Explained e = places.get(row);
        if (a == null || e == null) return;
        BottomScreen.Explain explain = new BottomScreen.Explain();
        explain.key = row;
        explain.icon = iconNow(row);
        explain.title = e.title;
        explain.place = SettingsHelp.place(e.place.section);
        SettingsHelp.Help help = SettingsHelp.of(e.title);
        explain.text = help != null ? help.text : "";
        explain.deflt = help != null ? help.deflt : null;
        TextView value = value(row);
        // A hidden value line is not shown as the row's value.
        explain.value = value != null && value.getVisibility() == View.VISIBLE ? value.getText() : null;
        Switch tgl = toggle(row);
        if (tgl != null) {
            explain.on = tgl.isChecked();
            explain.flip = () -> {
                // A disabled switch is not flipped from the bottom screen.
                if (tgl.isEnabled()) {
                    tgl.toggle();
                    explainRow(row);
                }
            };
            explainedOn = tgl.isChecked();
        }
        // The poll is only started when a row is newly explained. Explaining the same row again
        // does not start a second loop.
        boolean fresh = explained != row;
        explained = row;
        BottomScreen.explain(a, explain);
        if (tgl != null && fresh) {
            // while the row stays explained, its switch is polled so a change is shown
            UI.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (explained == row && row.isAttachedToWindow()) {
                        if (tgl.isChecked() != explainedOn) explainRow(row);
                        UI.postDelayed(this, 250);
                    }
                }
            }, 250);
        }
    }

    /** puts a section's explanation, with the values of its rows, on the bottom screen. */
    private static void explainSection(String key) {
        Activity a = owner;
        SettingsSections.Section s = SettingsSections.section(key);
        if (a == null || s == null) return;
        BottomScreen.Explain explain = new BottomScreen.Explain();
        explain.key = s.key;
        explain.icon = icon(s);
        explain.title = s.label;
        if (s.key.equals("about")) explain.cracked = Cracked.total(a);
        explain.place = "Settings";
        explain.text = s.line;
        explain.rows = new ArrayList<>();
        LinearLayout page = pages.get(key);
        if (page != null) {
            // Rows are only looked for one level down, in the page's cards.
            for (int i = 0; i < page.getChildCount(); i++) {
                if (!(page.getChildAt(i) instanceof LinearLayout)) continue;
                LinearLayout card = (LinearLayout) page.getChildAt(i);
                for (int j = 0; j < card.getChildCount(); j++) {
                    View row = card.getChildAt(j);
                    Explained e = places.get(row);
                    if (e == null || row.getVisibility() != View.VISIBLE) continue;
                    Switch tgl = toggle(row);
                    TextView value = value(row);
                    // A switch speaks as On or Off and wins over the value text. A row with
                    // neither says nothing.
                    CharSequence said = tgl != null ? (tgl.isChecked() ? "On" : "Off")
                            : value != null && value.getVisibility() == View.VISIBLE ? value.getText() : "";
                    explain.rows.add(new CharSequence[] { e.title, said });
                }
            }
        }
        // Clearing explained also ends the switch poll of any row that was explained before.
        explained = null;
        BottomScreen.explain(a, explain);
    }

    /** a foreground that draws nothing and reports when its switch is checked or unchecked. */
    private static final class Watch extends android.graphics.drawable.Drawable {
        private final Runnable changed;
        private boolean checked, known;

        Watch(Runnable changed) {
            this.changed = changed;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean now = false;
            for (int s : states) if (s == android.R.attr.state_checked) now = true;
            // the first state only records where the switch starts
            if (known && now != checked) {
                // The change is posted so the icon is redrawn after the state has been handed out,
                // not in the middle of it.
                UI.post(changed);
            }
            checked = now;
            known = true;
            // Returning false asks for no redraw, since this drawable draws nothing.
            return false;
        }

        @Override public void draw(Canvas c) {}
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSPARENT; }
        @Override public boolean isStateful() { return true; }
    }

    /** the sidebar: right goes into the page, and up and down stay in the sidebar. */
    private static final class Side extends ScrollView {
        Side(Context c) {
            super(c);
        }

        @Override
        public View focusSearch(View from, int dir) {
            View f = super.focusSearch(from, dir);
            // Only moves that start inside the sidebar are changed.
            if (from == null || !isIn(from, this)) return f;
            // Right from a sidebar entry goes to the page's last focus, its default view or its
            // first clickable view, in that order (see pageTarget).
            if (dir == View.FOCUS_RIGHT && from.getTag() instanceof Entry) {
                View target = pageTarget();
                if (target != null) return target;
            }
            if ((dir == View.FOCUS_UP || dir == View.FOCUS_DOWN)
                    && f != null && !isIn(f, this)) return from;
            return f;
        }
    }

    /** a section's page that, when wide, keeps up and down within itself and goes left to the sidebar. */
    private static final class Page extends LinearLayout {
        Page(Context c) {
            super(c);
        }

        @Override
        public View focusSearch(View from, int dir) {
            View f = super.focusSearch(from, dir);
            // Only on a wide screen, and only for moves that start inside this page.
            if (!wide || from == null || !isIn(from, this)) return f;

            // down from tabs goes to the page's default view
            if (dir == View.FOCUS_DOWN && inTabs(from)) {
                View first = byDefault(this);
                if (first != null && first != from) return first;
            }
            if (f != null && isIn(f, this)) return f;
            // left out of the page goes to the selected sidebar entry
            if (dir == View.FOCUS_LEFT) {
                View on = selectedEntry();
                if (on != null) return on;
            } else if (dir == View.FOCUS_UP || dir == View.FOCUS_DOWN) {
                // Up and down are searched again within this page alone, and focus stays put at
                // the page's ends.
                View next = FocusFinder.getInstance().findNextFocus(this, from, dir);
                return next != null ? next : from;
            }
            return f;
        }
    }

    /**
     * Clears the screen's state when an activity is destroyed.
     */
    private static final class Gone implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity a, Bundle b) {}

        @Override
        public void onActivityStarted(Activity a) {}

        @Override
        public void onActivityResumed(Activity a) {}

        @Override
        public void onActivityPaused(Activity a) {}

        @Override
        public void onActivityStopped(Activity a) {}

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}

        @Override
        public void onActivityDestroyed(Activity a) {
            SettingsPage.forget(a);
        }
    }

    /**
     * A tag for a section's tile or entry. big is set for hub tiles and drawer entries and clear
     * for sidebar entries, and it picks sizes and colours in style.
     */
    private static final class Entry {
        final String key;
        final boolean big;

        Entry(String key, boolean big) {
            this.key = key;
            this.big = big;
        }
    }

    private static void openSearch(Activity a) {
        // Only one search sheet is open at a time.
        if (search != null && search.isShowing()) return;
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);

        EditText field = new EditText(a);
        field.setHint("Search every setting");
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // search or a hardware Enter hides the keyboard; the results are already there
        field.setOnEditorActionListener((v, action, key) -> {
            // Only the key press counts, so a hardware Enter does not act twice on its release.
            boolean enter = key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && key.getAction() == KeyEvent.ACTION_DOWN;
            if (action != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
            InputMethodManager im = a.getSystemService(InputMethodManager.class);
            if (im != null) im.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        });
        content.addView(field, PUi.fill());

        LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        PUi.add(content, results, 4);

        AlertDialog sheet = PUi.sheet(a, "Search settings", content)
                .setNegativeButton("Close", null)
                .create();

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}

            @Override
            public void onTextChanged(CharSequence s, int st, int b, int c) {}

            @Override
            public void afterTextChanged(Editable s) {
                results(a, sheet, results, s.toString());
            }
        });
        results(a, sheet, results, "");

        // a pad's B closes it
        sheet.setOnKeyListener((d, key, e) -> {
            if (key != KeyEvent.KEYCODE_BUTTON_B) return false;
            // Both the press and the release of B are consumed, and the sheet is closed on the
            // release, so the release does not reach whatever is shown under it.
            if (e.getAction() == KeyEvent.ACTION_UP) d.cancel();
            return true;
        });
        // The field is only cleared if it still holds this sheet, so dismissing an older sheet
        // does not forget a newer one.
        sheet.setOnDismissListener(d -> { if (search == sheet) search = null; });
        Window w = sheet.getWindow();
        if (w != null) {
            // the keyboard shows and the sheet resizes above it
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            Motion.sheet(sheet);
        }
        // search is set before the sheet is shown, so openSearch refuses a second sheet from this
        // point on.
        search = sheet;
        sheet.show();
        // The pad helper is given the window after show, once the dialog's window is in use.
        if (w != null) watchFocus(w);

        field.requestFocus();
    }

    private static void results(Activity a, AlertDialog sheet, LinearLayout out, String query) {
        out.removeAllViews();
        // A query with no words shows the hint instead of every row.
        if (SettingsSearch.words(query).length == 0) {
            PUi.add(out, PUi.small(a,
                    "A row's name, a word of what it does or its value. Advanced's switches are found too."), 8);
            return;
        }

        List<View> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>(), text = new ArrayList<>();
        for (SettingsSections.Section s : SettingsSections.ALL) {
            LinearLayout page = pages.get(s.key);
            if (page == null) continue;
            for (int i = 0; i < page.getChildCount(); i++) {
                if (!(page.getChildAt(i) instanceof LinearLayout)) continue;
                LinearLayout card = (LinearLayout) page.getChildAt(i);
                for (int j = 0; j < card.getChildCount(); j++) {
                    // As in explainSection, rows are only taken from the page's direct cards, and
                    // hidden rows are neither found nor listed.
                    View row = card.getChildAt(j);
                    Explained e = places.get(row);
                    if (e == null || row.getVisibility() != View.VISIBLE) continue;
                    // a row is found by its name, section, group and value
                    TextView value = value(row);
                    rows.add(row);
                    labels.add(e.title);
                    text.add(SettingsSearch.text(e.title, s.label,
                            "More".equals(e.place.group) ? null : e.place.group,
                            value == null ? null : value.getText()));
                }
            }
        }

        // The indices found point into rows, labels and text, which were filled in step and in the
        // same order.
        List<Integer> found = SettingsSearch.find(labels, text, query);
        if (!found.isEmpty()) {
            PUi.add(out, PUi.section(a, "Settings"), 12);
            LinearLayout card = PUi.add(out, PUi.listCard(a), 6);
            for (int i : found) {
                View r = rows.get(i);
                Explained e = places.get(r);
                String where = "More".equals(e.place.group)
                        ? e.place.section.label
                        : e.place.section.label + ", " + e.place.group;
                // The result is a new row. Tapping it closes the sheet and jumps to the original
                // row it was found from.
                PUi.Setting row = new PUi.Setting(a, "", e.title, v -> { sheet.dismiss(); jump(r); })
                        .value(where).chevron(a);
                likeUpstream(row.view);
                // Each result shows the icon its original row shows now.
                tileIcon(row.view, iconNow(r));
                card.addView(row.view);
            }
        }

        List<AdvancedPort.Hit> adv = AdvancedPort.find(a, query);
        if (!adv.isEmpty()) {
            PUi.add(out, PUi.section(a, "Advanced"), 16);
            LinearLayout card = PUi.add(out, PUi.listCard(a), 6);
            // Advanced shows at most five hits. More than that adds one row for the rest, so
            // twelve hits give five rows and "All 12 in Advanced".
            int shown = Math.min(adv.size(), 5);
            for (int i = 0; i < shown; i++) {
                AdvancedPort.Hit h = adv.get(i);
                PUi.Setting row = new PUi.Setting(a, "", h.title,
                        v -> { sheet.dismiss(); AdvancedPort.open(a, query); })
                        .value(h.tryIf.isEmpty() ? null : "Try this if " + h.tryIf + ".").chevron(a);
                likeUpstream(row.view);
                tileIcon(row.view, "settings");
                card.addView(row.view);
            }
            // the rest are one row that opens Advanced with the same search
            if (adv.size() > shown) {
                PUi.Setting row = new PUi.Setting(a, "",
                        "All " + adv.size() + " in Advanced",
                        v -> { sheet.dismiss(); AdvancedPort.open(a, query); }).chevron(a);
                likeUpstream(row.view);
                tileIcon(row.view, "search");
                card.addView(row.view);
            }
        }

        if (found.isEmpty() && adv.isEmpty()) {
            PUi.add(out, PUi.small(a, "Nothing matches. Try another word, or a word of what the setting does."), 8);
        }
    }

    /** opens the page a row lives on and scrolls the row into view. */
    private static void jump(View row) {
        Explained e = places.get(row);
        if (e == null || pane == null) return;

        show(e.place.section.key, false);
        // posted, so the page is laid out before its coordinates are read
        pane.post(() -> {
            if (!row.isAttachedToWindow()) return;
            if (pane.getParent() instanceof ScrollView) {
                ScrollView s = (ScrollView) pane.getParent();
                Rect r = new Rect(0, 0, row.getWidth(), row.getHeight());
                s.offsetDescendantRectToMyCoords(row, r);
                // The row is scrolled to 48dp below the top, and the scroll never goes above 0.
                s.smoothScrollTo(0, Math.max(0, r.top - PUi.dp(row.getContext(), 48)));

                // With a pad the row gets focus. With touch there is no focus to show, so the row
                // is lit instead. Either way it is explained.
                if (!row.isInTouchMode()) {
                    row.requestFocus();
                } else {
                    flash(row);
                }
                explainRow(row);
            }
        });
    }

    /** the row is briefly lit so the eye finds it. */
    private static void flash(View row) {
        Context a = row.getContext();
        // The banana colour keeps its red, green and blue but its alpha is set to 0x40, so the
        // highlight is about a quarter opaque (64 of 255) whatever alpha the colour had.
        GradientDrawable g = PUi.round(PUi.col(a, R.color.bn_banana) & 0xFFFFFF | 0x40000000, PUi.dp(a, 12), 0, 0);
        row.setForeground(g);
        if (!Motion.on()) {
            // without motion the highlight is held for a while, then removed
            row.postDelayed(() -> { if (row.getForeground() == g) row.setForeground(null); }, 1200);
            return;
        }
        // The drawable's alpha scales the quarter-opaque colour down from full to nothing, so the
        // light fades out and never grows brighter than 0x40.
        ObjectAnimator fade = ObjectAnimator.ofInt(g, "alpha", 0xFF, 0);
        // The light holds for 320 ms and then fades over 640 ms, about a second in all, the same
        // order as the 1200 ms hold used without motion.
        fade.setStartDelay(320);
        fade.setDuration(640);
        fade.setInterpolator(Motion.IN);
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                // The same check as in the no-motion case keeps a later highlight on this row.
                if (row.getForeground() == g) row.setForeground(null);
            }
        });
        fade.start();
    }

    /** lets the app's pad focus helper watch a dialog's window, when it is there. */
    private static void watchFocus(Window w) {
        try {
            // The helper is found by name. If the class or its method is not there, the exception
            // is swallowed and nothing is watched.
            Class<?> pad = Class.forName("dev.daltavik.android.PadFocus");
            Method watch = pad.getDeclaredMethod("watch", Window.class);
            watch.setAccessible(true);
            watch.invoke(null, w);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /** the phone's list of sections, as a drawer from the start edge. */
    private static void openDrawer(Activity a) {
        // Only one drawer is open at a time.
        if (drawer != null && drawer.isShowing()) return;
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        int dp24 = PUi.dp(a, 24);
        // rounded only on the side away from the screen's edge
        GradientDrawable face = new GradientDrawable();
        face.setColor(PUi.col(a, R.color.bn_card));
        // The radii run in pairs from top-left clockwise, so the two right-hand corners are 24dp
        // and the left ones are square.
        face.setCornerRadii(new float[] { 0, 0, dp24, dp24, dp24, dp24, 0, 0 });
        face.setStroke(PUi.dp(a, 1), PUi.col(a, R.color.bn_card_stroke));
        panel.setBackground(face);
        panel.setPadding(PUi.dp(a, 12), PUi.dp(a, 18), PUi.dp(a, 12), PUi.dp(a, 18));

        LinearLayout mark = PUi.row(a);
        mark.setPadding(PUi.dp(a, 6), 0, 0, PUi.dp(a, 14));
        mark.addView(Themes.badge(a, 44));
        LinearLayout word = new LinearLayout(a);
        word.setOrientation(LinearLayout.VERTICAL);
        word.setPadding(PUi.dp(a, 12), 0, PUi.dp(a, 8), 0);
        word.addView(PUi.text(a, "Settings", 22, R.color.bn_text, 800));
        word.addView(PUi.text(a, "peanuts-native-0.1.11".isEmpty()
                ? "" : "peanuts-native-0.1.11", 12, R.color.bn_text_2, 400));
        mark.addView(word, PUi.weight());
        ImageView x = iconButton(a, "close", R.drawable.ic_back, "Close", v -> d.cancel());
        x.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(a, 40), PUi.dp(a, 40)));
        mark.addView(x);
        panel.addView(mark);

        for (SettingsSections.Section s : SettingsSections.ALL)
            PUi.add(panel, entry(a, s, true, v -> { picked(v, s.key); d.dismiss(); }), 4);

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        d.setContentView(scroll);

        Window window = d.getWindow();
        if (window != null) {
            // A transparent window background lets the panel's rounded corners show.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.START | Gravity.TOP);
            // The drawer is 300dp wide and as tall as the window.
            window.setLayout(PUi.dp(a, 300), WindowManager.LayoutParams.MATCH_PARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.65f);
            window.getDecorView().setPadding(0, 0, 0, 0);
            Motion.drawer(d);
            watchFocus(window);
        }
        // a pad's B closes it
        d.setOnKeyListener((dd, key, e) -> {
            if (key != KeyEvent.KEYCODE_BUTTON_B) return false;
            // As with search, B is consumed on both press and release, and the drawer closes on
            // the release.
            if (e.getAction() == KeyEvent.ACTION_UP) dd.cancel();
            return true;
        });
        // The drawer is only forgotten if it is still the current one.
        d.setOnDismissListener(dd -> { if (drawer == d) drawer = null; });
        drawer = d;
        d.show();
    }
}
