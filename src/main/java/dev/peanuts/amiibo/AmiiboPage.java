/*
 * Builds and rebuilds the amiibo area of a game screen from static state: area() records the
 * activity, container, game and layout width, and build() clears the container and draws either
 * one amiibo's card or the list view (search row, per-game switch, your fitting amiibo, then the
 * other listed ones). Each action (typing, tapping a cell, toggling, resetting, removing,
 * importing) changes query or detail and calls build() again, so the static fields are the page's
 * only memory between rebuilds. back() steps out of a card, then out of a search, and leave()
 * drops the references so later rebuilds do nothing. Imports go out through the system picker and
 * come back through result(), which reads the files on a worker thread and rebuilds on the UI
 * thread.
 */
package dev.peanuts.amiibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;
import dev.peanuts.ui.Strip;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The game page's amiibo area: the per-game switch, your own amiibo that fit the game, the rest
 * AmiiboAPI lists for it, a search over all amiibo, and a detail card for each one.
 */
public final class AmiiboPage {

    /**
     * Request codes for the system picker; result() answers only these two, and only while a pick
     * started by pick() is pending.
     */
    public static final int REQ_FILES = 94;
    public static final int REQ_FOLDER = 95;

    /**
     * Shared state for the one page shown at a time; owner and body are null before area() and
     * after leave(), and build() then does nothing.
     */
    private static Activity owner;
    private static LinearLayout body;
    private static String titleId;
    private static String game;
    /**
     * The trimmed search text; empty means the normal list view, anything else means search
     * results.
     */
    private static String query = "";
    private static String detail;        // null, "id:<amiibo id>" for a listed amiibo, or "own:<key>" for one of yours
    /**
     * Set by area(); it chooses 6 grid columns instead of 3 and a wider picture on the card.
     */
    private static boolean wide;
    /**
     * True from the picker's start until result() sees its answer, so a result with the same
     * request code that this page did not ask for is left alone.
     */
    private static boolean waiting;

    private AmiiboPage() {}

    /**
     * The game tile's second line: whether amiibo is off for this game, else how many of yours and
     * how many in all fit it.
     */
    public static CharSequence tileLine(Context c, String titleId) {
        // When the switch is off, nothing is counted.
        if (!AmiiboSwitch.on(c, titleId)) return "Off for this game";
        List<AmiiboDb.Amiibo> fit = AmiiboStand.db(c).fitting(titleId);
        int catalogue = fit.size();
        // Your stored amiibo narrowed to this game, given the ids AmiiboAPI lists for it; with 2
        // of yours and 10 listed the line reads "2 of yours fit, 10 in all".
        int ours = AmiiboStore.forGame(
                AmiiboStore.list(c.getFilesDir()), titleId, ids(fit)).size();
        // With nothing listed for the game, 3 of yours reads "3 of yours" and none reads the
        // import prompt.
        if (catalogue == 0) return ours > 0 ? count(ours, "of yours", "of yours")
                : "Import your amiibo";
        return (ours > 0 ? ours + " of yours fit, " : "") + catalogue + " in all";
    }

    /** Shows the page for this game inside {@code body}. */
    public static void area(Activity a, LinearLayout b, String titleId, String game,
                            boolean wide) {
        // Showing the same game again keeps its search and open card; a different game starts with
        // neither.
        if (!titleId.equals(AmiiboPage.titleId)) {
            query = "";
            detail = null;
        }
        owner = a;
        body = b;
        AmiiboPage.titleId = titleId;
        AmiiboPage.game = game;
        AmiiboPage.wide = wide;
        build();
    }

    /**
     * Steps back one level — a shown amiibo's card, then the search — consuming the press. False once
     * there is nothing left to step out of, so the game screen's own back applies.
     */
    public static boolean back() {
        // A detached body means the page is no longer on screen, so the press is left to the
        // screen.
        if (body == null || !body.isAttachedToWindow()) return false;
        if (detail != null) { detail = null; build(); return true; }
        if (!query.isEmpty()) { query = ""; build(); return true; }
        return false;
    }

    /** Drops the page's references once its screen is gone. */
    public static void leave() {
        owner = null; body = null; detail = null; query = "";
    }

    private static void build() {
        // Guards calls that arrive after leave(), such as a rebuild posted by the switch or an
        // import finishing.
        if (owner == null || body == null) return;
        // Everything is redrawn from the static state each time; no view is updated in place.
        body.removeAllViews();
        // A card replaces the whole area, search row included.
        if (detail != null) { detailPage(owner, detail); return; }

        AmiiboDb db = AmiiboStand.db(owner);
        List<AmiiboDb.Amiibo> fit = db.fitting(titleId);
        Set<String> fitIds = ids(fit);
        List<AmiiboStore.Own> files = AmiiboStore.list(owner.getFilesDir());
        // files holds every stored amiibo and ours only those for this game; both are reused
        // below.
        List<AmiiboStore.Own> ours = AmiiboStore.forGame(files, titleId, fitIds);

        // Search over all amiibo, and importing your own.
        LinearLayout searchRow = PUi.row(owner);
        searchRow.addView(searchField(owner), PUi.weight());
        Button importButton = PUi.button(owner, "Import", PUi.Kind.PRIMARY,
                Feel.button(v -> importSheet(owner)));
        LinearLayout.LayoutParams ip = PUi.wrap();
        ip.setMarginStart(PUi.dp(owner, 10));
        searchRow.addView(importButton, ip);
        // The search row stays body's first child with the field first inside it, since refocus()
        // finds the field by that position.
        PUi.add(body, searchRow, 2);

        // While searching, the switch and the game sections are left out and only the results
        // follow the search row.
        if (!query.isEmpty()) { results(owner, db, files); return; }

        // The per-game amiibo switch.
        PUi.add(body, switchRow(owner), 14);

        // Your own amiibo that fit this game.
        PUi.add(body, PUi.section(owner, "Yours"), 18);
        if (ours.isEmpty()) {
            PUi.add(body, PUi.small(owner, files.isEmpty()
                    ? "None of yours yet. Import .bin files, a folder or a ZIP pack of your own "
                            + "amiibo, or pick one in the game."
                    : "None of yours fits this game yet."), 8)
                    .setPadding(PUi.dp(owner, 4), 0, PUi.dp(owner, 4), 0);
        } else {
            List<Item> cells = new ArrayList<>();
            // Each stored copy is looked up by its id, so the cell shows the listed name and
            // picture.
            for (AmiiboStore.Own o : ours) cells.add(new Item(db.get(o.id), o));
            grid(owner, body, cells);
            int rest = files.size() - ours.size();     // yours that do not fit this game
            // With 5 stored and 2 fitting, the note reads "3 more of yours do not fit this game."
            if (rest > 0) PUi.add(body, PUi.small(owner, rest == 1
                    ? "1 more of yours does not fit this game." : rest + " more of yours do not fit this game."), 8)
                    .setPadding(PUi.dp(owner, 4), 0, PUi.dp(owner, 4), 0);
        }

        // Listed amiibo that are already yours are left out of the second section, so in the list
        // view each shows once.
        Set<String> ownedIds = new HashSet<>();
        for (AmiiboStore.Own o : ours) ownedIds.add(o.id);
        List<Item> fit2 = new ArrayList<>();
        for (AmiiboDb.Amiibo a : fit) if (!ownedIds.contains(a.id)) fit2.add(new Item(a, null));

        if (!fit2.isEmpty()) {
            PUi.add(body, PUi.section(owner, "Fit " + game), 22);
            grid(owner, body, fit2);
        } else if (fit.isEmpty()) {
            // This note appears only when nothing is listed at all; when everything listed is
            // already yours, neither section nor note is added.
            PUi.add(body, PUi.small(owner,
                    "AmiiboAPI lists no amiibo for this game. It looked for one, so any of yours can "
                            + "be placed."), 14)
                    .setPadding(PUi.dp(owner, 4), 0, PUi.dp(owner, 4), 0);
        }
        // The footer's wording follows whether pictures are turned on.
        PUi.add(body, PUi.small(owner, (AmiiboSwitch.picturesOn(owner)
                ? "Pictures and names come from AmiiboAPI."
                : "Names come from AmiiboAPI's list in the app. Its pictures show once you turn them "
                        + "on in Settings › Users › amiibo pictures.")
                + " Each game keeps its own data on an amiibo; nothing is written to a figure."), 18)
                .setPadding(PUi.dp(owner, 4), 0, PUi.dp(owner, 4), 0);
    }

    /** The per-game amiibo switch, as a Setting row. */
    private static View switchRow(Activity a) {
        boolean on = AmiiboSwitch.on(a, titleId);
        LinearLayout card = PUi.listCard(a);
        PUi.Setting s = new PUi.Setting(a, "", "amiibo in " + game, null)
                .value(on ? "Your amiibo on Peanuts' stand, from the next start."
                        : "Off: " + game + " finds no amiibo. Turn it on to place yours, from its "
                                + "next start.")
                .toggle(a, on, (b, checked) -> { Feel.toggled(b, checked); AmiiboSwitch.game(a, titleId, checked); b.post(AmiiboPage::build); });
        // Tapping anywhere on the row flips the toggle, which runs the same listener.
        s.view.setOnClickListener(v -> s.toggle.toggle());
        Icons.tile((TextView) s.view.getChildAt(0), "amiibo");
        card.addView(s.view);
        return card;
    }

    /** Search across your own amiibo and all listed ones; yours show first. */
    private static void results(Activity a, AmiiboDb db, List<AmiiboStore.Own> files) {
        // Lower-cased with Locale.ROOT so matching does not depend on the device language;
        // matches() lowers each field the same way.
        String q = query.toLowerCase(Locale.ROOT);
        List<Item> cells = new ArrayList<>();
        // Yours come first, in store order, each carrying its own copy so a tap opens its "own:"
        // card.
        for (AmiiboStore.Own o : files) {
            AmiiboDb.Amiibo amiibo = db.get(o.id);
            if (matches(db, amiibo, q)) cells.add(new Item(amiibo, o));
        }
        // Then every listed amiibo in list order, as listed entries; these are not checked against
        // yours.
        for (AmiiboDb.Amiibo amiibo : db.all()) if (matches(db, amiibo, q)) cells.add(new Item(amiibo, null));
        // The header counts every match, before the cap below.
        String h = cells.isEmpty() ? "No amiibo found" : cells.size() == 1 ? "1 amiibo"
                : cells.size() + " amiibo";
        PUi.add(body, PUi.section(a, h), 18);
        // Only the first 120 cells are drawn; with 300 matches the header still reads "300
        // amiibo".
        grid(a, body, cells.subList(0, Math.min(cells.size(), 120)));
    }

    /** Matches the name, then the amiibo series, then the game series. */
    static boolean matches(AmiiboDb db, AmiiboDb.Amiibo amiibo, String q) {
        // Any field containing q matches; a missing series or game series is skipped rather than
        // failing.
        if (amiibo.title().toLowerCase(Locale.ROOT).contains(q)) return true;
        String specific = db.series(amiibo), umbrella = db.gameSeries(amiibo);
        return specific != null && specific.toLowerCase(Locale.ROOT).contains(q)
                || umbrella != null && umbrella.toLowerCase(Locale.ROOT).contains(q);
    }

    private static EditText searchField(Activity a) {
        EditText e = new EditText(a);
        // One line, so Enter does not add a line break, and the keyboard offers a search action.
        e.setSingleLine(true);
        e.setHint("Search all amiibo");
        // A new field is created on each rebuild, so the current query is put back into it here.
        e.setText(query);
        e.setTextSize(15);
        e.setTextColor(PUi.col(a, R.color.bn_text));
        e.setHintTextColor(PUi.col(a, R.color.bn_text_2));
        e.setBackground(PUi.round(PUi.col(a, R.color.bn_card), PUi.dp(a, 14),
                PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1)));
        e.setPadding(PUi.dp(a, 14), PUi.dp(a, 10), PUi.dp(a, 14), PUi.dp(a, 10));
        Drawable d = Icons.get(a, "search", Icons.Ink.QUIET);
        if (d != null) {
            d.setBounds(0, 0, PUi.dp(a, 20), PUi.dp(a, 20));
            e.setCompoundDrawablesRelative(d, null, null, null);
            e.setCompoundDrawablePadding(PUi.dp(a, 10));
        }
        e.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int n, int d2) {}
            public void onTextChanged(CharSequence s, int st, int b, int n) {}
            public void afterTextChanged(Editable s) {
                // Trimmed, so spaces alone do not start a search and a trailing space causes no
                // rebuild.
                String q = s.toString().trim();
                // Rebuilds unless the query stays empty; the caret is restored in the new field.
                if (q.equals(query)) return;
                boolean wasEmpty = query.isEmpty();
                query = q;
                if (wasEmpty == query.isEmpty() && query.isEmpty()) return;
                // The caret is read before build() throws this field away.
                int cursor = e.getSelectionEnd();
                build();
                // Focus and caret move to the new field so typing carries on without a break.
                refocus(cursor);
            }
        });
        return e;
    }

    /** Puts the caret back where typing left it after a rebuild replaced the field on screen. */
    private static void refocus(int cursor) {
        if (body == null || body.getChildCount() == 0) return;
        View row = body.getChildAt(0);
        // With a card shown, body's first child is its head row, whose first child is a Square, so
        // nothing is focused.
        if (!(row instanceof LinearLayout)) return;
        View f = ((LinearLayout) row).getChildAt(0);
        if (f instanceof EditText) {
            f.requestFocus();
            EditText fe = (EditText) f;
            // Clamped to the new field's length in case the text is shorter than the old caret
            // position.
            fe.setSelection(Math.min(cursor, fe.length()));
        }
    }

    private static void grid(Activity a, LinearLayout into, List<Item> list) {
        // Each row holds this many cells, splitting the width evenly by weight 1.
        int columns = wide ? 6 : 3;
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts every columns items; the first sits 8dp below what precedes it,
            // later ones 10dp.
            if (i % columns == 0) {
                row = PUi.row(a);
                row.setGravity(Gravity.TOP);
                PUi.add(into, row, i == 0 ? 8 : 10);
            }
            Item item = list.get(i);
            View cell = cell(a, item.amiibo, item.own == null ? null : item.own.key,
                    () -> { detail = item.own != null ? "own:" + item.own.key : "id:" + item.amiibo.id; build(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            // The gap goes between cells only, not before a row's first cell.
            if (i % columns != 0) p.setMarginStart(PUi.dp(a, 10));
            row.addView(cell, p);
        }
        // Pads a short last row with blank weight-1 views so its cells keep the width of full
        // rows: 7 items in 3 columns gives 7 % 3 = 1, so blanks are added for i = 1 and 2; a full
        // last row gives 0 and adds none.
        if (row != null) for (int i = list.size() % columns; i != 0 && i < columns; i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 1, 1);
            p.setMarginStart(PUi.dp(a, 10));
            row.addView(new View(a), p);
        }
    }

    /** One grid card: a square picture, then the name under it. */
    static View cell(Activity a, AmiiboDb.Amiibo amiibo, String ownKey, Runnable open) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);

        Square square = new Square(a);
        square.setBackground(PUi.round(PUi.col(a, R.color.bn_card), PUi.dp(a, 18),
                PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1)));
        square.setFocusable(true);
        square.setClickable(true);
        // Screen readers hear the name, with ", yours" added for your own copy.
        square.setContentDescription(amiibo.title() + (ownKey != null ? ", yours" : ""));
        square.setOnClickListener(Feel.row(v -> open.run()));
        // Pictures for grid cells are asked for at 150dp.
        picture(a, square, amiibo.id, PUi.dp(a, 150));
        c.addView(square, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView name = PUi.text(a, amiibo.title(), 13, R.color.bn_text_2, 500);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER);
        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);  // the cell is the label
        PUi.add(c, name, 6);
        return c;
    }

    /** A square card, its height taken from its width so columns stay square at any width. */
    static final class Square extends FrameLayout {
        Square(Context c) {
            super(c);
            // Clips to the same 18dp radius as the background, so the picture's corners follow the
            // card.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            PUi.dp(view.getContext(), 18));
                }
            });
            setClipToOutline(true);
        }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height spec is the width's size, EXACTLY, so the box is square whatever height
            // the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
        }
    }

    /** Fills one square: the amiibo silhouette first, replaced by its picture once that loads. */
    static void picture(Context c, FrameLayout square, String id, int targetPx) {
        ImageView art = new ImageView(c);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = PUi.dp(c, 10);
        art.setPadding(pad, pad, pad, pad);
        Drawable silhouette = Icons.get(c, "amiibo", Icons.Ink.QUIET);
        // The 18dp inset keeps the silhouette smaller than a loaded picture would be.
        if (silhouette != null) art.setImageDrawable(
                new InsetDrawable(silhouette, PUi.dp(c, 18)));
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // -1 is MATCH_PARENT, so the image fills the square.
        square.addView(art, new FrameLayout.LayoutParams(-1, -1));
        art.setTag(id);                                   // the picture is only set if the tag still matches
        AmiiboPictures.load(c, id, targetPx, bmp -> {
            // A null bitmap keeps the silhouette; a changed tag means the view now shows another
            // id.
            if (bmp == null || !id.equals(art.getTag())) return;
            art.setImageBitmap(bmp);
            // The loaded picture fades in over 160ms instead of appearing at once.
            art.setAlpha(0f);
            art.animate().alpha(1f).setDuration(160).start();
        });
    }

    /**
     * One amiibo's detail, for either a listed amiibo or one of your own. It replaces the area's
     * content, so back leaves it. One of yours can have its game data reset or be removed here.
     */
    private static void detailPage(Activity a, String which) {
        AmiiboDb db = AmiiboStand.db(a);
        // "own:" is four characters and "id:" three, so each substring yields the key or the id.
        AmiiboStore.Own own = which.startsWith("own:")
                ? AmiiboStore.find(a.getFilesDir(), which.substring(4)) : null;
        String id = own != null ? own.id : which.substring(3);
        // If the stored copy no longer exists, the card closes and the list is drawn instead.
        if (own == null && which.startsWith("own:")) { detail = null; build(); return; }  // taken away meanwhile
        AmiiboDb.Amiibo amiibo = db.get(id);
        LinearLayout head = PUi.row(a);
        head.setGravity(Gravity.TOP);

        Square square = new Square(a);
        square.setBackground(PUi.round(PUi.col(a, R.color.bn_card), PUi.dp(a, 22),
                PUi.col(a, R.color.bn_card_stroke), PUi.dp(a, 1)));
        picture(a, square, id, PUi.dp(a, 320));
        // Only the width is fixed; Square makes the height match it.
        head.addView(square, new LinearLayout.LayoutParams(wide ? PUi.dp(a, 180) : PUi.dp(a, 130),
                LayoutParams.WRAP_CONTENT));

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ip = PUi.weight();
        ip.setMarginStart(PUi.dp(a, 18));
        head.addView(info, ip);

        TextView title = PUi.text(a, amiibo.title(), 22, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        info.addView(title);
        LinearLayout chips = PUi.row(a);
        // Series first, then type; a null one is skipped, and the 8dp gap goes only before the
        // second chip.
        for (String chip : new String[]{db.series(amiibo), db.type(amiibo)}) if (chip != null) {
            TextView tv = PUi.chip(a, chip);
            LinearLayout.LayoutParams cp = PUi.wrap();
            if (chips.getChildCount() > 0) cp.setMarginStart(PUi.dp(a, 8));
            chips.addView(tv, cp);
        }
        if (chips.getChildCount() > 0) PUi.add(info, chips, 8);

        // What AmiiboAPI lists for it in this game.
        LinearLayout usesCard = PUi.add(info, PUi.card(a), 14);
        usesCard.addView(PUi.section(a, "In " + game));
        List<String> uses = db.usesIn(titleId, id);
        // An empty listing does not mean the game rejects the amiibo, and the text says so.
        if (uses.isEmpty()) PUi.add(usesCard, PUi.body(a, "AmiiboAPI lists no use of it "
                + "in this game. The game may still take it."), 6);
        for (String use : uses) PUi.add(usesCard,
                PUi.body(a, use.endsWith(".") ? use : use + "."), 6);

        // The game data this game keeps on it.
        LinearLayout dataCard = PUi.add(info, PUi.card(a), 12);
        dataCard.addView(PUi.section(a, "Game data on it"));
        // kept is only ever true for one of yours that holds data for this title; keeps says
        // whether the game keeps data on an amiibo at all.
        boolean kept = own != null && AmiiboStore.hasData(own, titleId);
        boolean keeps = db.keepsData(titleId, id);
        // Three cases: yours with data; a listed one, worded by keeps; yours without data.
        String said = kept ? game + " keeps its data on this amiibo."
                : own == null ? (keeps ? game + " keeps data on an amiibo. It starts once you place "
                                + "this one."
                        : game + " keeps no data on an amiibo.")
                : game + " keeps no data on this amiibo.";
        PUi.add(dataCard, PUi.body(a, said), 6);
        if (own != null) {
            AmiiboStore.Own o = own;
            Button reset = PUi.button(a, "Reset game data", PUi.Kind.TONAL,
                    Feel.button(v -> resetData(a, o)));
            // Disabled and dimmed when there is nothing to reset.
            reset.setEnabled(kept);
            reset.setAlpha(kept ? 1f : 0.45f);
            PUi.add(dataCard, reset, 12, PUi.wrap());
        }

        if (own != null) {
            // usage[0] is the number of placements in this game and usage[1] the last one's time
            // in milliseconds, as Date takes it.
            long[] usage = AmiiboStore.placedIn(own, titleId);
            // With 3 placements this reads "Placed 3 times in this game, last on" and the date in
            // the device's medium format.
            PUi.add(info, PUi.small(a, (own.imported()
                    ? "Yours, imported from " + (own.file.isEmpty() ? "a file" : own.file) + "."
                    : "Yours, picked from the list.")
                    + (usage[0] == 0 ? " Not placed in this game yet."
                    : " Placed " + (usage[0] == 1 ? "once" : usage[0] + " times")
                    + " in this game, last on "
                    + DateFormat.getDateInstance(DateFormat.MEDIUM)
                            .format(new Date(usage[1])) + ".")), 12);
        }
        // The head row joins body only after its picture and info are filled.
        PUi.add(body, head, 8);

        List<String> others = new ArrayList<>();
        // Other titles using this id, by game name: the current title is skipped
        // case-insensitively, titles without a name are skipped, and a name shared by two titles
        // shows once.
        for (String t : db.titles(id)) if (!t.equalsIgnoreCase(titleId) && db.gameName(t) != null
                && !others.contains(db.gameName(t))) others.add(db.gameName(t));
        if (!others.isEmpty()) {
            PUi.add(body, PUi.section(a, "Also used by"), 22);
            LinearLayout ot = new LinearLayout(a);
            ot.setOrientation(LinearLayout.VERTICAL);
            PUi.add(body, ot, 8);
            TextView tv = PUi.body(a, String.join(", ", others) + ".");
            tv.setTextColor(PUi.col(a, R.color.bn_text_2));
            ot.addView(tv);
        }
        if (own != null) {
            AmiiboStore.Own o = own;
            Button remove = PUi.button(a, "Remove from yours", PUi.Kind.QUIET,
                    Feel.button(v -> removeOwn(a, o, amiibo)));
            PUi.add(body, remove, 22, PUi.wrap());
        }
        // Focuses the picture when nothing else holds focus.
        body.post(() -> { if (body.findFocus() == null) square.requestFocus(); });
    }

    private static void resetData(Activity a, AmiiboStore.Own own) {
        // A confirmation sheet; Cancel changes nothing.
        AlertDialog d = PUi.sheet(a, "Reset game data?",
                PUi.body(a, game + " starts over with this amiibo, as the first time it is "
                        + "placed. Other games keep their data on it."))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", Feel.confirm((x, y) -> {
                    try {
                        // Only this title's data on the copy is reset.
                        AmiiboStore.reset(own, titleId);
                        Toast.makeText(a, "Game data reset.", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(a, "The game data was not reset: the app's storage refused. "
                                + "Try again.", Toast.LENGTH_LONG).show();
                    }
                    // Rebuilt either way, so the card and its reset button show whether data is
                    // still kept.
                    build();
                })).create();
        Feel.dialog(d);
        d.show();
    }

    private static void removeOwn(Activity a, AmiiboStore.Own own, AmiiboDb.Amiibo amiibo) {
        AlertDialog d = PUi.sheet(a, "Remove " + amiibo.title() + "?",
                PUi.body(a, "It leaves yours with every game's data on it. The file you "
                        + "imported it from stays where it is."))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", Feel.confirm((x, y) -> {
                    try {
                        AmiiboStore.remove(own);
                        // detail is cleared only when removal succeeds, so the rebuild returns to
                        // the list.
                        detail = null;
                    } catch (IOException e) {
                        // It is not gone: the detail stays shown.
                        Toast.makeText(a, "It was not removed: the app's storage refused. Try again.",
                                Toast.LENGTH_LONG).show();
                    }
                    build();
                })).create();
        Feel.dialog(d);
        d.show();
    }

    private static void importSheet(Activity a) {
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the row listeners, made before the dialog exists, dismiss it;
        // holder[0] is set before show(), so any tap finds it.
        final AlertDialog[] holder = new AlertDialog[1];
        PUi.add(content, PUi.body(a, "Your own amiibo, from this device. Peanuts reads "
                + "which amiibo each file is; it needs no keys and never downloads any."), 0);
        PUi.Setting files = new PUi.Setting(a, "", "Files",
                Feel.row(v -> { holder[0].dismiss(); pick(a, false); }))
                .value(".bin files, or ZIP packs of them").chevron(a);
        Icons.tile((TextView) files.view.getChildAt(0), "list");
        PUi.add(content, files.view, 12);
        PUi.Setting folder = new PUi.Setting(a, "", "A folder",
                Feel.row(v -> { holder[0].dismiss(); pick(a, true); }))
                .value("Every .bin in it and its folders").chevron(a);
        Icons.tile((TextView) folder.view.getChildAt(0), "folder");
        PUi.add(content, folder.view, 4);
        holder[0] = PUi.sheet(a, "Import amiibo", content)
                .setNegativeButton("Cancel", null).create();
        Feel.dialog(holder[0]);
        holder[0].show();
    }

    /** Asks the system picker: files (several .bin, or ZIP packs) or one folder tree. */
    private static void pick(Activity a, boolean folder) {
        // Files take any type, since .bin files and ZIP packs are both accepted, with several
        // allowed; a folder is one document tree.
        Intent i = folder ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The initial URI is only a starting-place hint to the picker.
        i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3A"));
        try {
            waiting = true;                 // only a pick this page started is answered below
            // The answer comes back through the activity's onActivityResult, which has to hand it
            // to result().
            a.startActivityForResult(i, folder ? REQ_FOLDER : REQ_FILES);
        } catch (ActivityNotFoundException e) {
            waiting = false;
            Toast.makeText(a, "This device has no file picker.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picker's answer, if this page asked for it; false for any other result.
     *
     * The picked files are read on a worker thread behind a progress sheet, then the page is
     * rebuilt.
     */
    public static boolean result(Activity a, int req, int code, Intent data) {
        // && binds before ||, so this is false for any other request code and when no pick is
        // pending.
        if (req != REQ_FILES && req != REQ_FOLDER || !waiting) return false;
        // Cleared before anything else, so a cancelled pick also ends the wait.
        waiting = false;
        // A cancelled or empty answer is still this page's, so it is consumed with nothing done.
        if (code != Activity.RESULT_OK || data == null) return true;
        List<Uri> picked = new ArrayList<>();
        // A multiple selection arrives as ClipData; a single file or a folder tree arrives as
        // getData().
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) picked.add(data.getData());
        if (picked.isEmpty()) return true;

        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        PUi.add(content, PUi.body(a, "Reading the amiibo you picked."), 0);
        ProgressBar bar = Strip.card(a);
        bar.setIndeterminate(true);
        PUi.add(content, bar, 14);
        AlertDialog dialog = PUi.sheet(a, "Import", content).create();
        dialog.show();
        new Thread(() -> {
            // For a folder only the first URI, the chosen tree, is read.
            AmiiboImport.Result r = req == REQ_FOLDER ? AmiiboFiles.folder(a, picked.get(0))
                    : AmiiboFiles.files(a, picked);
            a.runOnUiThread(() -> {
                // Dismissal is skipped if the sheet is already gone or the activity was destroyed
                // meanwhile.
                if (dialog.isShowing() && !a.isDestroyed()) dialog.dismiss();
                Toast.makeText(a, r.words(), Toast.LENGTH_LONG).show();
                // Cleared so the rebuild shows the list with the new imports; build() does nothing
                // if the page was left meanwhile.
                query = ""; detail = null;
                build();
            });
        }, "peanuts-amiibo-import").start();
        return true;
    }

    /** One shown amiibo: its list entry, and your own copy when it is one of yours. */
    static final class Item {
        final AmiiboDb.Amiibo amiibo;
        final AmiiboStore.Own own;
        Item(AmiiboDb.Amiibo amiibo, AmiiboStore.Own own) { this.amiibo = amiibo; this.own = own; }
    }

    /**
     * Collects the listed ids so fit checks are set lookups.
     */
    static Set<String> ids(List<AmiiboDb.Amiibo> list) {
        Set<String> ids = new HashSet<>();
        for (AmiiboDb.Amiibo a : list) ids.add(a.id);
        return ids;
    }

    static String count(int n, String one, String many) {
        // count(1, "file", "files") gives "1 file", count(4, ...) gives "4 files".
        return n + " " + (n == 1 ? one : many);
    }
}
