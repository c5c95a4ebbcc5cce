/*
 * Builds the About screen as plain views: a segmented control switches between an overview, a game
 * catalog, credits and licenses, all drawn into one body container that is rebuilt on each switch.
 * The selected tab and the Games filter live in static fields, so a rebuilt page reopens where the
 * user left it. The overview shows a live count of cracked peanuts. The Games tab parses a bundled
 * JSON resource into Game records and lays them out in a column grid. Credits and licenses are
 * cards of rows that open links, and the Flow layout wraps chips and buttons across lines.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.daltavik.android.Streams;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The About screen: a segmented control over four tabs (overview, games, credits, licenses).
 * Links open in the browser.
 */
final class AboutPage {

    /**
     * The index order matters: render maps 1 to games, 2 to credits and 3 to licenses, and any
     * other value falls through to the overview.
     */
    static final String[] TABS = {"Overview", "Games", "Credits", "Licenses"};

    /** The selected tab, kept across page rebuilds. */
    private static int tab = 0;
    /** The selected filter chip on the Games tab. */
    private static int filter = 0;
    /** The version read from the game catalog; it labels "New in …". */
    private static String appVersion = "";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AboutPage() {
    }

    /**
     * Adds the segmented control and an empty body to pane, then fills the body with the tab held
     * in the static field; wide chooses the side-by-side layouts used throughout.
     */
    static void fill(final Activity a, final LinearLayout pane, final boolean wide,
            final CharSequence banner, final Runnable onCheck, final Runnable onShortcuts) {
        // The body is its own container, so switching tabs swaps and animates that subtree alone.
        final LinearLayout pageBody = new LinearLayout(a);
        pageBody.setOrientation(LinearLayout.VERTICAL);

        // Only pageBody is rebuilt on a tab change; the control itself stays in place, so it keeps
        // its focus and selection while the content below is replaced and animated in.
        final PUi.Segmented seg = new PUi.Segmented(a, TABS, tab, index -> {
            tab = index;
            Haptics.play(pane, Haptics.Word.CLICK);
            render(a, pageBody, wide, banner, onCheck, onShortcuts);
            Motion.enterPage(pageBody, 0);
        });
        // On a wide pane the control is a fixed 380dp and sits at the end of the row; otherwise it
        // fills the width.
        final LinearLayout.LayoutParams segLp = wide
                ? new LinearLayout.LayoutParams(PUi.dp(a, 380), ViewGroup.LayoutParams.WRAP_CONTENT)
                : PUi.fill();
        if (wide) segLp.gravity = Gravity.END;
        PUi.add(pane, seg, wide ? 4 : 12, segLp);
        PUi.add(pane, pageBody, 14);

        // The first render uses the stored tab, so rebuilding the page returns to the tab picked
        // before.
        render(a, pageBody, wide, banner, onCheck, onShortcuts);
    }

    /** Build the selected tab into its container, then aim d-pad focus at it. */
    private static void render(final Activity a, final LinearLayout into, final boolean wide,
            final CharSequence banner, final Runnable onCheck, final Runnable onShortcuts) {
        // Clearing first lets render be called again on the same container without stacking a
        // second copy of the content.
        into.removeAllViews();
        switch (tab) {
            case 1: games(a, into, wide); break;
            case 2: credits(a, into, wide); break;
            case 3: licenses(a, into, wide); break;
            default: overview(a, into, wide, banner, onCheck, onShortcuts);
        }
        // Give default focus to the first control of the content, and point every segment
        // button's NextFocusDown at it, so D-pad Down leads into the content.
        View firstControl = SettingsPage.firstClickable(into);
        // A tab can have no clickable view, for example the Games message shown when the catalog
        // is empty; then focus is left as it is.
        if (firstControl != null) {
            firstControl.setFocusedByDefault(true);
            // setNextFocusDownId needs a real id, so a view without one gets a generated id here.
            if (firstControl.getId() == View.NO_ID) firstControl.setId(View.generateViewId());
            // The segmented control is a sibling of the body inside pane, so the search runs over
            // the body's parent rather than the body.
            final ViewGroup scopeForIds = (into.getParent() instanceof ViewGroup
                    ? (ViewGroup) into.getParent() : null);
            if (scopeForIds != null) {
                for (int i = 0; i < scopeForIds.getChildCount(); i++) {
                    if (!(scopeForIds.getChildAt(i) instanceof PUi.Segmented)) continue;
                    final ViewGroup s = (ViewGroup) scopeForIds.getChildAt(i);
                    for (int j = 0; j < s.getChildCount(); j++) {
                        s.getChildAt(j).setNextFocusDownId(firstControl.getId());
                    }
                }
            }
        }
    }

    // --- Overview ---------------------------------------------------------------------------

    private static void overview(final Activity a, final LinearLayout pane, final boolean wide,
            final CharSequence banner, final Runnable onCheck, final Runnable onShortcuts) {
        final LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);

        // The mark, the name, and the build's version.
        final LinearLayout mark = PUi.row(a);
        mark.addView(Themes.badge(a, 68));
        final LinearLayout nameBox = new LinearLayout(a);
        nameBox.setOrientation(LinearLayout.VERTICAL);
        nameBox.setPadding(PUi.dp(a, 14), 0, 0, 0);
        nameBox.addView(PUi.text(a, "Peanuts Native", 24, R.color.bn_text, 800));
        if (!"peanuts-native-0.1.11".isEmpty()) {
            PUi.add(nameBox,
                    PUi.text(a, "peanuts-native-0.1.11", 15, R.color.bn_text_2, 600), 2);
        }
        mark.addView(nameBox, PUi.weight());
        info.addView(mark);

        // The banner is shown only when it carries text that differs from the version line above
        // it, so the same string never appears twice; it is selectable so it can be copied.
        if (banner != null && banner.length() > 0 && !banner.toString().equals("peanuts-native-0.1.11")) {
            final TextView chip = PUi.chip(a, banner);
            chip.setTextIsSelectable(true);
            PUi.add(info, chip, 10, PUi.wrap());
        }

        final TextView blurb = PUi.body(a, "Plays your own Switch games natively on this device.");
        blurb.setLineSpacing(0, 1.3f);
        PUi.add(info, blurb, 12);

        final Flow buttons = new Flow(a, PUi.dp(a, 8));
        // onCheck and onShortcuts are only run on click, so the callers' Runnables must be
        // non-null by the time a button is pressed.
        buttons.addView(PUi.button(a, "Check for updates",
                PUi.Kind.PRIMARY, v -> onCheck.run()));
        buttons.addView(PUi.button(a, "GitHub", PUi.Kind.TONAL,
                v -> open(a, "https://github.com/example-dev/peanuts-native")));
        buttons.addView(PUi.button(a, "Questions and answers", PUi.Kind.TONAL,
                v -> onShortcuts.run()));
        PUi.add(info, buttons, 14);

        final View cracked = crackedCard(a, wide);

        // Wide: the info column takes the leftover width beside a 200dp counter card; narrow: the
        // card goes below the info.
        if (wide) {
            final LinearLayout side = PUi.row(a);
            side.setGravity(Gravity.TOP);
            side.addView(info, PUi.weight());
            final LinearLayout.LayoutParams cardLp =
                    new LinearLayout.LayoutParams(PUi.dp(a, 200), ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.setMarginStart(PUi.dp(a, 14));
            side.addView(cracked, cardLp);
            pane.addView(side, PUi.fill());
        } else {
            pane.addView(info, PUi.fill());
            PUi.add(pane, cracked, 16);
        }
    }

    /** The cracked peanuts card: the drawing and the count from {@link Cracked}. */
    private static View crackedCard(final Activity a, final boolean wide) {
        // The count is read once while building and then kept current by the attach listener
        // below.
        final LinearLayout card = PUi.card(a);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        final int p = PUi.dp(a, 16);
        card.setPadding(p, p, p, p);

        // A round tint disc sits under the drawing.
        final FrameLayout mark = new FrameLayout(a);
        final GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(PUi.col(a, R.color.bn_tint));
        mark.setBackground(ring);
        final CrackedPeanut peanut = new CrackedPeanut(a);
        mark.addView(peanut, new FrameLayout.LayoutParams(PUi.dp(a, 112), PUi.dp(a, 112), Gravity.CENTER));
        card.addView(mark, new LinearLayout.LayoutParams(PUi.dp(a, 120), PUi.dp(a, 120)));

        // The count, in tabular figures.
        final TextView number = PUi.text(a, number(Cracked.total(a)), 30, R.color.bn_text, 800);
        // Tabular figures give every digit the same width, so the number does not shift sideways
        // as it ticks up.
        number.setFontFeatureSettings("tnum");
        number.setGravity(Gravity.CENTER);
        PUi.add(card, number, 6, PUi.wrap());

        final TextView label = PUi.text(a, "Peanuts cracked", 15, R.color.bn_text, 700);
        label.setGravity(Gravity.CENTER);
        PUi.add(card, label, 0, PUi.wrap());

        // Spoken text matches the shown digits, for example 1,204 peanuts cracked in an English
        // locale.
        card.setContentDescription(number(Cracked.total(a)) + " peanuts cracked");

        // Keeps the count current while the card is attached.
        final Runnable tick = () -> {
            final long t = Cracked.total(a);
            number.setText(number(t));
            card.setContentDescription(number(t) + " peanuts cracked");
        };
        // Registration is tied to attachment: the tick is handed to Cracked.listen on attach and
        // taken back with unlisten on detach, one call for each.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                Cracked.listen(a, tick);
                // Runs at once on attach because the count may have changed while the card was
                // detached and not listening.
                tick.run();
                Cracked.settle(a);
            }
            @Override public void onViewDetachedFromWindow(View v) {
                Cracked.unlisten(tick);
            }
        });
        return card;
    }

    /** Formats with digit grouping for the default locale. */
    static String number(final long n) {
        // For example 1234567 becomes 1,234,567 in a US English locale; the separator follows the
        // device locale.
        return java.text.NumberFormat.getIntegerInstance().format(n);
    }

    // --- Games ------------------------------------------------------------------------------

    private static final class Game {
        /**
         * Empty defaults let gameCard test isEmpty without null checks when an entry lacks these
         * fields.
         */
        String name = "";
        String version = "";
        boolean isNew;
        boolean companion;
    }

    /**
     * The bundled list of games from the raw "peanuts_games" resource. Empty when the build
     * carries no list or it cannot be read.
     */
    private static List<Game> catalog(final Context c) {
        final List<Game> out = new ArrayList<>();
        // getIdentifier returns 0 when the build has no such raw resource, which leads to the
        // empty list.
        final int res = c.getResources().getIdentifier("peanuts_games", "raw", c.getPackageName());
        if (res == 0) return out;
        try (final InputStream in = c.getResources().openRawResource(res)) {
            final JSONObject root = new JSONObject(new String(Streams.readAll(in), StandardCharsets.UTF_8));
            // This write to the static field is why labels and game cards can show the version
            // only after catalog has run.
            appVersion = root.optString("app_version", "");
            // A missing "games" array throws here, before any entry is added, and the catch below
            // turns that into an empty list.
            final JSONArray games = root.getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                final JSONObject g = games.getJSONObject(i);
                final Game game = new Game();
                // With neither "name" nor "title_id", the name becomes the empty string returned
                // by optString.
                game.name = g.optString("name", g.optString("title_id"));
                final JSONArray builds = g.optJSONArray("builds");
                if (builds != null && builds.length() > 0) {
                    // Prefer the display label, falling back to the raw version.
                    game.version = builds.getJSONObject(0).optString("display",
                            builds.getJSONObject(0).optString("version", ""));
                }
                // New only when the entry's "since" matches the catalog's app version.
                game.isNew = !appVersion.isEmpty() && appVersion.equals(g.optString("since", ""));
                // A failure on a later entry still leaves the earlier entries in out, so a bad
                // file can yield a partial list.
                game.companion = g.optBoolean("companion", false);
                out.add(game);
            }
        } catch (Exception e) {
            android.util.Log.w("peanuts", "about: the game catalog is not readable: " + e);
        }
        return out;
    }

    /**
     * The catalog is parsed again on each visit to the tab, which also refreshes appVersion before
     * the labels below use it.
     */
    private static void games(final Activity a, final LinearLayout pane, final boolean wide) {
        final List<Game> all = catalog(a);
        // With an empty list no chips or grid are made, and the stored filter is left unchanged.
        if (all.isEmpty()) {
            pane.addView(PUi.small(a, "The list of games is not in this build."));
            return;
        }
        // A game can land in both fresh and companions; the two lists are filters over all, not a
        // partition.
        final List<Game> fresh = new ArrayList<>();
        final List<Game> companions = new ArrayList<>();
        for (final Game g : all) {
            if (g.isNew) fresh.add(g);
            if (g.companion) companions.add(g);
        }

        // Filter chips above the grid, each with its count; an empty category gets no chip.
        final String[] labels = {"All", "New in " + appVersion, "With a dual-screen companion"};
        // counts runs in step with labels: index 0 is All, 1 is new and 2 is companions, matching
        // the values the filter field takes.
        final int[] counts = {all.size(), fresh.size(), companions.size()};
        final LinearLayout gridHost = new LinearLayout(a);
        gridHost.setOrientation(LinearLayout.VERTICAL);

        final Flow chips = new Flow(a, PUi.dp(a, 8));
        final List<TextView> chipViews = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            // The i > 0 test keeps the All chip even at a count of zero, so at least one chip
            // always exists.
            if (i > 0 && counts[i] == 0) continue;
            final TextView chip = filterChip(a, labels[i], counts[i]);
            final int mine = i;
            // Each chip remembers its own index in mine; a click on the chip already chosen does
            // nothing, otherwise every chip is restyled and only the grid is rebuilt.
            chip.setOnClickListener(v -> {
                if (filter == mine) return;
                filter = mine;
                Haptics.play(v, Haptics.Word.CLICK);
                for (final TextView cv : chipViews) {
                    styleChip(a, cv, ((Integer) cv.getTag()) == filter);
                }
                final List<Game> shown = filter == 1 ? fresh : filter == 2 ? companions : all;
                grid(a, gridHost, wide, shown);
                Motion.enterPage(gridHost, 0);
            });
            // The tag holds the chip's filter index, which the styling loops compare against
            // filter.
            chip.setTag(i);
            chipViews.add(chip);
            chips.addView(chip);
        }
        // The filter may point at a category that is now empty; fall back to "All".
        if ((filter == 1 && fresh.isEmpty()) || (filter == 2 && companions.isEmpty())) filter = 0;
        // Styling runs after the fallback, so the highlighted chip always matches the list shown
        // below.
        for (final TextView cv : chipViews) {
            styleChip(a, cv, ((Integer) cv.getTag()) == filter);
        }
        pane.addView(chips, PUi.fill());
        PUi.add(pane, gridHost, 12);

        // For filter 0 or any other value the full list is shown.
        final List<Game> shown = filter == 1 ? fresh : filter == 2 ? companions : all;
        grid(a, gridHost, wide, shown);
    }

    private static TextView filterChip(final Activity a, final String label, final int count) {
        // Label and count are separated by two spaces, for example All  12; the spoken form is
        // All, 12 games.
        final TextView chip = PUi.text(a, label + "  " + count, 14, R.color.bn_text, 700);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        chip.setMinHeight(PUi.dp(a, 40));
        chip.setPadding(PUi.dp(a, 14), 0, PUi.dp(a, 14), 0);
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setContentDescription(label + ", " + count + " games");
        return chip;
    }

    /**
     * The selected chip gets a solid banana fill with no ripple; an unselected chip gets the tint
     * fill inside a ripple, so only those give touch feedback.
     */
    private static void styleChip(final Activity a, final TextView chip, final boolean on) {
        final android.graphics.drawable.Drawable bg = on
                ? PUi.round(PUi.col(a, R.color.bn_banana), PUi.dp(a, 14), 0, 0)
                : PUi.ripple(a, PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, 14), 0, 0));
        chip.setBackground(bg);
        chip.setTextColor(PUi.col(a, on ? R.color.bn_on_banana : R.color.bn_text));
        // setSelected lets selection state reach accessibility services and state-based drawables
        // as well as the colors set here.
        chip.setSelected(on);
    }

    /** Lay the games out in rows of equal cells, one to three columns by pane width. */
    private static void grid(final Activity a, final LinearLayout host, final boolean wide,
            final List<Game> shown) {
        host.removeAllViews();
        // One column per 220dp of pane, clamped to 1 through 3: 500dp gives 2, 700dp gives 3,
        // 150dp gives 0 and so 1.
        final int columns = Math.max(1, Math.min(3, SettingsPage.paneDp(a) / 220));
        LinearLayout row = null;
        for (int i = 0; i < shown.size(); i++) {
            // A new row starts at every multiple of columns; only rows after the first get spacing
            // above.
            if (i % columns == 0) {
                row = PUi.row(a);
                row.setGravity(Gravity.TOP);
                PUi.add(host, row, i == 0 ? 0 : 8);
            }
            final LinearLayout.LayoutParams lp = PUi.weight();
            // Only the cells after the first in a row get a start margin, so the first cell lines
            // up with the pane edge.
            if (i % columns > 0) lp.setMarginStart(PUi.dp(a, 8));
            row.addView(gameCard(a, shown.get(i)), lp);
        }
        // Pad the last row so the cells keep their width when the count is not a multiple.
        if (row != null) {
            // Starting at the remainder and counting up to columns adds columns minus remainder
            // spacers: 5 games in 3 columns adds one spacer, 4 games adds two, and a full last row
            // adds none.
            for (int pad = shown.size() % columns; pad > 0 && pad < columns; pad++) {
                final LinearLayout.LayoutParams lp = PUi.weight();
                lp.setMarginStart(PUi.dp(a, 8));
                row.addView(new View(a), lp);
            }
        }
    }

    /**
     * A horizontal card: a 44dp tile, then the name on one ellipsized line, then an optional line
     * with version and tag.
     */
    private static View gameCard(final Activity a, final Game g) {
        final LinearLayout card = PUi.card(a);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        final int p = PUi.dp(a, 8);
        card.setPadding(p, p, p, p);

        card.addView(PUi.tile(a, g.name, 44));
        final LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(PUi.dp(a, 10), 0, 0, 0);
        final TextView name = PUi.text(a, g.name, 14, R.color.bn_text, 600);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        final LinearLayout sub = PUi.row(a);
        if (!g.version.isEmpty()) {
            final TextView v = PUi.text(a, g.version, 12, R.color.bn_text_2, 400);
            v.setFontFeatureSettings("tnum");
            sub.addView(v, PUi.wrap());
        }
        // A new game shows the New in tag even when it is also a companion; only one tag is shown.
        final String tag = g.isNew ? "New in " + appVersion : g.companion ? "Companion" : null;
        if (tag != null) {
            final TextView chip = PUi.text(a, tag, 11, R.color.bn_text_2, 600);
            chip.setSingleLine(true);
            chip.setBackground(PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, 999), 0, 0));
            chip.setPadding(PUi.dp(a, 8), PUi.dp(a, 2), PUi.dp(a, 8), PUi.dp(a, 2));
            final LinearLayout.LayoutParams clp = PUi.wrap();
            // The tag gets a start margin only when a version precedes it in the same line.
            if (sub.getChildCount() > 0) clp.setMarginStart(PUi.dp(a, 6));
            sub.addView(chip, clp);
        }
        // The second line is added only when it holds a version or a tag, so an entry with neither
        // has no empty line.
        if (sub.getChildCount() > 0) PUi.add(text, sub, 3);

        card.addView(text, PUi.weight());
        return card;
    }

    // --- Credits ----------------------------------------------------------------------------

    private static void credits(final Activity a, final LinearLayout pane, final boolean wide) {
        // Each MADE_BY row is read as handle, role, URL, and the handle's first letter is shown as
        // a 36dp rounded square.
        final LinearLayout madeBy = section(a, "Made by");
        for (final String[] row : AboutData.MADE_BY) {
            final String handle = row[0];
            final String role = row[1];
            final String url = row[2];
            final TextView letter = initial(a, handle, 36, 11);
            madeBy.addView(linkRow(a, handle, role, null, url, letter));
        }

        final LinearLayout contributed = section(a, "Contributors");
        // One chip per contributor, in the order of the list.
        final Flow people = new Flow(a, PUi.dp(a, 8));
        // Each contributor handle becomes a pill chip; Flow wraps the chips onto as many lines as
        // the width needs.
        for (final String who : AboutData.CONTRIBUTED) people.addView(person(a, who));
        final LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        final int p = PUi.dp(a, 8);
        body.setPadding(p, PUi.dp(a, 4), p, p);
        body.addView(people, PUi.fill());
        // The trailing external icon shows that this button leaves the app.
        final TextView rollcall = PUi.button(a, "Everyone on GitHub", PUi.Kind.QUIET,
                v -> open(a, "https://github.com/example-dev/peanuts-native/graphs/contributors"));
        rollcall.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, Icons.get(a, "external", Icons.Ink.NORMAL), null);
        rollcall.setCompoundDrawablePadding(PUi.dp(a, 6));
        PUi.add(body, rollcall, 8, PUi.wrap());
        PUi.add(body, PUi.small(a,
                "Thanks to everyone who tested a game on their device and wrote what they saw."), 6);
        contributed.addView(body);

        pair(a, pane, wide, madeBy, contributed);
    }

    /** One contributor: an initial, the handle, the GitHub link. */
    private static View person(final Activity a, final String handle) {
        // The chip is a pill: the large radius rounds the ends fully, and the ripple sits over the
        // tint fill.
        final LinearLayout row = PUi.row(a);
        row.setPadding(PUi.dp(a, 4), PUi.dp(a, 4), PUi.dp(a, 12), PUi.dp(a, 4));
        row.setBackground(PUi.ripple(a,
                PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, 999), 0, 0)));

        // A radius of 999dp makes the initial a circle; the card color set next replaces the tint
        // background that initial gave it.
        final TextView initial = initial(a, handle, 28, 999);
        initial.setBackground(PUi.round(
                PUi.col(a, R.color.bn_card), PUi.dp(a, 999), 0, 0));
        row.addView(initial);

        final TextView name = PUi.text(a, handle, 13, R.color.bn_text, 600);
        final LinearLayout.LayoutParams nlp = PUi.wrap();
        nlp.setMarginStart(PUi.dp(a, 8));
        row.addView(name, nlp);

        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(handle + ", GitHub");
        row.setOnClickListener(v -> {
            Haptics.play(v, Haptics.Word.TICK);
            // The handle goes straight into the profile URL path, so it must be the exact account
            // name.
            open(a, "https://github.com/" + handle);
        });
        return row;
    }

    /** An initial standing in for an avatar. */
    private static TextView initial(final Activity a, final String name, final int dp, final int radius) {
        // The name must be non-empty, since substring(0, 1) throws on an empty string; the letter
        // is upper-cased with Locale.ROOT so the device locale cannot change the casing.
        final TextView t = PUi.text(a, name.substring(0, 1).toUpperCase(java.util.Locale.ROOT),
                dp * 0.44f, R.color.bn_accent, 800);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setBackground(PUi.round(PUi.col(a, R.color.bn_tint), PUi.dp(a, radius), 0, 0));
        // Hidden from accessibility because the enclosing row already speaks the full name.
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        t.setLayoutParams(new LinearLayout.LayoutParams(PUi.dp(a, dp), PUi.dp(a, dp)));
        return t;
    }

    // --- Licenses ---------------------------------------------------------------------------

    private static void licenses(final Activity a, final LinearLayout pane, final boolean wide) {
        // Rows in BUILT_ON and THIRD_PARTY are read as title, subtitle, badge, URL, and are drawn
        // without a leading view.
        final LinearLayout stack = section(a, "Built on");
        for (final String[] row : AboutData.BUILT_ON) {
            stack.addView(linkRow(a, row[0], row[1], row[2], row[3], null));
        }
        final LinearLayout third = section(a, "In this app");
        for (final String[] row : AboutData.THIRD_PARTY) {
            third.addView(linkRow(a, row[0], row[1], row[2], row[3], null));
        }
        pair(a, pane, wide, stack, third);
    }

    /** A headed card whose rows are links. */
    private static LinearLayout section(final Activity a, final String head) {
        // Returns the card with only its heading, so callers append their rows after it.
        final LinearLayout card = PUi.listCard(a);
        final TextView h = PUi.section(a, head);
        h.setPadding(PUi.dp(a, 10), PUi.dp(a, 6), 0, PUi.dp(a, 4));
        card.addView(h);
        return card;
    }

    /** Two cards side by side on a wide pane, stacked otherwise. */
    private static void pair(final Activity a, final LinearLayout pane, final boolean wide,
            final View left, final View right) {
        // Narrow: left then right in a column with a gap; wide: two equal-weight columns 10dp
        // apart, aligned at the top.
        if (!wide) {
            pane.addView(left, PUi.fill());
            PUi.add(pane, right, 12);
            return;
        }
        final LinearLayout row = PUi.row(a);
        row.setGravity(Gravity.TOP);
        row.addView(left, PUi.weight());
        final LinearLayout.LayoutParams rlp = PUi.weight();
        rlp.setMarginStart(PUi.dp(a, 10));
        row.addView(right, rlp);
        pane.addView(row, PUi.fill());
    }

    /**
     * One credit row: a primary line, a secondary line, an optional small badge, and the
     * external-link icon; the whole row opens the URL.
     */
    private static View linkRow(final Activity a, final String title, final String sub,
            final String badge, final String url, final View leading) {
        // The 48dp minimum height keeps each row large enough to tap.
        final LinearLayout row = PUi.row(a);
        row.setMinimumHeight(PUi.dp(a, 48));
        row.setPadding(PUi.dp(a, 10), PUi.dp(a, 6), PUi.dp(a, 10), PUi.dp(a, 6));
        row.setBackground(PUi.ripple(a, PUi.round(0, PUi.dp(a, 12), 0, 0)));

        if (leading != null) row.addView(leading);
        final LinearLayout texts = new LinearLayout(a);
        texts.setOrientation(LinearLayout.VERTICAL);
        // The text indent is 4dp with no leading view and 12dp after one, so titles sit clear of
        // an avatar.
        texts.setPadding(PUi.dp(a, leading == null ? 4 : 12), 0, PUi.dp(a, 8), 0);
        texts.addView(PUi.text(a, title, 15, R.color.bn_text, 600));
        if (sub != null && !sub.isEmpty()) texts.addView(PUi.small(a, sub));
        row.addView(texts, PUi.weight());

        // A null badge draws no chip; an empty string would still draw an empty outlined chip.
        if (badge != null) {
            final TextView chip = PUi.text(a, badge, 11, R.color.bn_accent, 600);
            chip.setSingleLine(true);
            chip.setBackground(PUi.round(0, PUi.dp(a, 999),
                    PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1)));
            chip.setPadding(PUi.dp(a, 8), PUi.dp(a, 3), PUi.dp(a, 8), PUi.dp(a, 3));
            final LinearLayout.LayoutParams clp = PUi.wrap();
            clp.setMarginEnd(PUi.dp(a, 8));
            row.addView(chip, clp);
        }
        final ImageView out = new ImageView(a);
        out.setImageDrawable(Icons.get(a, "external", Icons.Ink.QUIET));
        out.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(out, new LinearLayout.LayoutParams(PUi.dp(a, 18), PUi.dp(a, 18)));

        row.setClickable(true);
        row.setFocusable(true);
        // With a null sub the description is just the title and the browser note, for example
        // Library, opens the browser.
        row.setContentDescription(title + (sub == null ? "" : ", " + sub) + ", opens the browser");
        row.setOnClickListener(v -> {
            Haptics.play(v, Haptics.Word.TICK);
            open(a, url);
        });
        return row;
    }

    /** Hand a URL to the browser; without one, a toast names the URL. */
    static void open(final Activity a, final String url) {
        try {
            // ACTION_VIEW leaves the choice of app to the system; ActivityNotFoundException is
            // thrown when no installed app handles the URL.
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught; any other failure propagates to the click
            // handler.
            Toast.makeText(a, "No browser to open " + url, Toast.LENGTH_LONG).show();
        }
    }

    /** A horizontal run of children that wraps to new lines. */
    static final class Flow extends android.view.ViewGroup {
        /**
         * The gap is used both between items in a line and between lines.
         */
        private final int gap;

        Flow(final Context c, final int gap) {
            super(c);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(final int wSpec, final int hSpec) {
            // The width comes from the parent's spec; the height ignores hSpec and is the sum of
            // the lines.
            final int width = MeasureSpec.getSize(wSpec);
            int x = 0, y = 0, line = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Children are measured at most as wide as the Flow, with a height spec of 0,
                // which is UNSPECIFIED mode, so each takes its natural height.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                // x already includes the gap after the previous child, so with width 300, gap 8
                // and 100px children, the third child tests 216 + 100 > 300 and wraps. The x > 0
                // test stops a child wider than the line from leaving an empty line above it.
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
            // The height is the top of the last line plus that line's tallest child; with no
            // visible children it is 0.
            setMeasuredDimension(width, y + line);
        }

        @Override
        protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
            // Layout repeats the measuring pass step for step, so both methods must wrap at the
            // same points or children would be placed off their measured lines.
            final int width = r - l;
            int x = 0, y = 0, line = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Uses the widths measured earlier, so a wrap here matches the wrap counted in
                // onMeasure when the width is unchanged.
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
        }
    }
}
