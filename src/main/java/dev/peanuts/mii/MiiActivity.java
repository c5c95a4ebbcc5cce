/*
 * Shows the stored Miis as a grid of focusable cards, with an action panel for the focused one,
 * and handles creating, editing, duplicating, deleting and importing them. onStart reloads the
 * list from the files directory through build(), which rebuilds the whole grid, re-picks the
 * focused id and hands the panel builder to bottom; pick() only restyles the existing cards and
 * refreshes bottom. Every change goes through save(), which writes the in-memory list and, on
 * failure, reloads it from the files. After a successful change, focused is set to the affected
 * Mii and the page is rebuilt. Imports read the picked document on a worker thread and return to
 * the UI thread to show a dialog, while editor results arrive in onActivityResult by request code.
 */
package dev.peanuts.mii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.ui.Cracked;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;
import dev.peanuts.users.Bottom;
import dev.peanuts.users.UserImages;
import dev.peanuts.users.UserPictures;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The miis list is the working copy: duplicate, delete and import change it in place before
 * calling save(), and it is replaced whenever it is reloaded.
 */
public final class MiiActivity extends Activity {

    /** Names of the twelve favourite colours, by index. */
    private static final String[] COLORS = {
            "Red", "Orange", "Yellow", "Light green", "Green", "Blue",
            "Light blue", "Pink", "Purple", "Brown", "White", "Black"};

    /**
     * Set once in onCreate from a screen width of at least 600dp; it picks side-by-side or stacked
     * layout and a card width of 136 or 100 dp.
     */
    private boolean wide;
    private FrameLayout frame;
    private Bottom bottom;
    /**
     * Reloaded by build(), offer() and a failed save(), so it can be a different list object from
     * one action to the next.
     */
    private List<MiiStore.Mii> miis;
    /** Hex create id of the focused Mii's card, kept across rebuilds and restarts. */
    private String focused;
    /**
     * Maps each hex create id to its card in the current grid; build() clears and refills it, so
     * pick() restyles only the views now shown.
     */
    private final Map<String, View> cards = new HashMap<>();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        wide = getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        frame = new FrameLayout(this);
        // The frame takes all remaining space through weight 1: the width on wide screens, the
        // height otherwise.
        root.addView(frame, wide ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        FrameLayout bar = new FrameLayout(this);
        // The bar is a fixed 380dp column beside the frame on wide screens, and a full-width strip
        // of its own height below it otherwise.
        root.addView(bar, wide ? new LinearLayout.LayoutParams(PUi.dp(this, 380), ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        bottom = new Bottom(this, bar);
        // Only the id is restored; build() checks that it still names a stored Mii.
        if (saved != null) focused = saved.getString("focused");
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("focused", focused);
    }

    /**
     * build() runs on every start, after bottom.start(), so coming back from the editor shows what
     * is in the files now and bottom already has a panel builder.
     */
    @Override protected void onStart() { super.onStart(); bottom.start(); build(); }
    @Override protected void onStop() { bottom.stop(); super.onStop(); }

    /**
     * Linear search by hex create id; null when the id is absent, for example after a delete or a
     * reload.
     */
    private MiiStore.Mii find(String id) {
        for (MiiStore.Mii m : miis) if (MiiStore.hex(m.createId).equals(id)) return m;
        return null;
    }

    private void build() {
        miis = MiiStore.load(getFilesDir());
        // A stale or missing focus falls back to the first Mii, or to null for an empty list,
        // which makes actions() show the empty-state panel.
        if (focused == null || find(focused) == null)
            focused = miis.isEmpty() ? null : MiiStore.hex(miis.get(0).createId);
        // The old views and the card map are dropped before refilling, so pick() never restyles a
        // detached card.
        frame.removeAllViews();
        cards.clear();
        LinearLayout c = PUi.page(this, frame, 760);
        // The chip shows the count against the limit, for example "7 of 100".
        c.addView(PUi.header(this, PUi.back(this, v -> finish()), "Miis",
                PUi.chip(this, miis.size() + " of 100")));
        PUi.add(c, PUi.small(this, "Games that ask for a Mii show yours first, "
                + "then the six default Miis. A game started after a change sees it."), 0);
        if (!MiiGl.available(this)) {
            PUi.add(c, PUi.card(this), 12)
                    .addView(PUi.body(this, "Your firmware's Mii parts are missing, "
                            + "so the Miis show as letters. Add your firmware under Console "
                            + "in Settings to see their faces."));
        }
        GridLayout grid = new GridLayout(this);
        // Passes the same cell width and 5dp margin that cell() uses, so the column count matches
        // the cells.
        grid.setColumnCount(Bottom.columns(this, wide ? 136 : 100, 5, 380, 5));
        // The New and Import tiles appear only below 100 Miis. At 100, the grid holds only the
        // existing cards.
        if (miis.size() < 100) {
            grid.addView(newMii(), cell());
            grid.addView(importCard(), cell());
        }
        View keep = null;
        for (MiiStore.Mii mii : miis) {
            View card = card(mii);
            grid.addView(card, cell());
            if (MiiStore.hex(mii.createId).equals(focused)) keep = card;
        }
        PUi.add(c, grid, 12);
        if (keep != null) {
            final View focus = keep;
            // Posted so focus is asked for after the grid is laid out; the attached check skips a
            // card that a later rebuild has already removed.
            keep.post(() -> { if (focus.isAttachedToWindow()) focus.requestFocus(); });
        }
        // actions reads focused each time it runs, so a later bottom.refresh() shows the newly
        // picked Mii.
        bottom.set(this::actions);
        Feel.page(c, 1);
    }

    private GridLayout.LayoutParams cell() {
        // Undefined row and column specs let GridLayout place the cells in order across
        // columnCount.
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED));
        p.width = PUi.dp(this, wide ? 136 : 100);
        int m = PUi.dp(this, 5); p.setMargins(m, m, m, m);
        return p;
    }

    private static GradientDrawable cardBg(Context ctx, boolean on) {
        // A new drawable on each call: the focused card gets a 2dp banana stroke, and the others a
        // 1dp card stroke.
        return PUi.round(PUi.col(ctx, R.color.bn_card), PUi.dp(ctx, 18),
                PUi.col(ctx, on ? R.color.bn_banana : R.color.bn_card_stroke),
                PUi.dp(ctx, on ? 2 : 1));
    }

    private View card(MiiStore.Mii mii) {
        String id = MiiStore.hex(mii.createId);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int p = PUi.dp(this, 6);
        card.setPadding(p, p, p, PUi.dp(this, 8));
        card.setBackground(cardBg(this, id.equals(focused)));
        card.setFocusable(true); card.setClickable(true);
        card.setContentDescription(mii.name);
        card.addView(face(this, mii, 118, 14, true));
        TextView name = PUi.text(this, mii.name, 14, R.color.bn_text, 600);
        name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER);
        name.setPadding(0, PUi.dp(this, 6), 0, 0);
        card.addView(name);
        cards.put(id, card);
        // Gaining focus, for example through key navigation, picks the Mii. A click picks it and
        // then requests focus, and the listener then returns early in pick() because the id
        // already matches.
        card.setOnFocusChangeListener((v, on) -> { if (on) pick(id); });
        card.setOnClickListener(Feel.row(v -> { pick(id); v.requestFocus(); }));
        return card;
    }

    /** The Mii's face on its favourite colour's tone: the rendered picture when the Mii
     *  parts are there, else the name's first letter. {@code fill} stretches to the cell
     *  (grid) or holds a fixed square (summary). */
    static View face(Context ctx, MiiStore.Mii mii, int dp, int corner, boolean fill) {
        FrameLayout place = new FrameLayout(ctx);
        // The favourite colour goes through tone() to index BACKGROUNDS, and the OR with
        // 0xFF000000 makes the colour fully opaque.
        place.setBackground(PUi.round(0xFF000000 | UserPictures.BACKGROUNDS[tone(mii.get("favorite_color"))],
                PUi.dp(ctx, corner), 0, 0));
        // Clipping to the rounded outline keeps the picture inside the rounded corners.
        place.setClipToOutline(true);
        // With fill, the view is as wide as its parent and dp tall; without it, it is a dp by dp
        // square.
        place.setLayoutParams(new ViewGroup.LayoutParams(
                fill ? ViewGroup.LayoutParams.MATCH_PARENT : PUi.dp(ctx, dp), PUi.dp(ctx, dp)));
        ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        place.addView(image, new FrameLayout.LayoutParams(-1, -1));

        if (MiiGl.available(ctx)) {
            // Asks for a picture dp converted to pixels. A null bitmap leaves only the tone
            // background showing.
            MiiGl.get(ctx).picture(mii, PUi.dp(ctx, dp), 0, bm -> {
                if (bm != null) { image.setImageBitmap(bm); Feel.appeared(image); }
            });
        } else {
            // Takes the first code point rather than the first char, so a character made of a
            // surrogate pair stays whole. An empty name shows "?". The text size is 40% of dp, for
            // example 118 gives 47.2.
            TextView initials = PUi.text(ctx, mii.name.isEmpty() ? "?"
                    : mii.name.substring(0, mii.name.offsetByCodePoints(0, 1)),
                    dp * 0.4f, R.color.bn_text, 800);
            initials.setTextColor(0xE6FFF1D2);
            initials.setGravity(Gravity.CENTER);
            place.addView(initials, new FrameLayout.LayoutParams(-1, -1));
        }
        return place;
    }

    /** A Mii's colour index folded onto the user picture backgrounds' tones. */
    static int tone(int color) {
        // Clamps to 0..11 before indexing. For example, 9 gives 7, 20 clamps to 11 and gives 5,
        // and -3 clamps to 0 and gives 2.
        return new int[]{2, 3, 3, 1, 1, 0, 6, 2, 4, 7, 5, 5}[Math.max(0, Math.min(11, color))];
    }

    private View newMii() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setMinimumHeight(PUi.dp(this, 158));
        // A transparent fill, with a 1.5dp stroke drawn as 6dp dashes and 4dp gaps.
        GradientDrawable bg = PUi.round(0, PUi.dp(this, 18), 0, 0);
        bg.setStroke(PUi.dp(this, 1.5f), PUi.col(this, R.color.bn_text_2), PUi.dp(this, 6), PUi.dp(this, 4));
        card.setBackground(PUi.ripple(this, bg));
        card.setFocusable(true); card.setClickable(true);
        ImageView plus = new ImageView(this);
        plus.setImageDrawable(PUi.icon(this, R.drawable.ic_add, R.color.bn_text_2));
        card.addView(plus, new LinearLayout.LayoutParams(PUi.dp(this, 26), PUi.dp(this, 26)));
        TextView label = PUi.text(this, "New Mii", 13, R.color.bn_text_2, 600);
        label.setPadding(0, PUi.dp(this, 6), 0, 0);
        card.addView(label, PUi.wrap());
        // A null id asks the editor for a new Mii; its result comes back to onActivityResult under
        // EDIT.
        card.setOnClickListener(Feel.button(v -> MiiEditor.edit(this, EDIT, null)));
        return card;
    }

    /** The import card: the same dashed tile, opening the document picker. */
    private View importCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setMinimumHeight(PUi.dp(this, 158));
        GradientDrawable bg = PUi.round(0, PUi.dp(this, 18), 0, 0);
        bg.setStroke(PUi.dp(this, 1.5f), PUi.col(this, R.color.bn_text_2), PUi.dp(this, 6), PUi.dp(this, 4));
        card.setBackground(PUi.ripple(this, bg));
        card.setFocusable(true); card.setClickable(true);
        ImageView arrow = new ImageView(this);
        // Falls back to the add icon when Icons.get returns null.
        Drawable glyph = Icons.get(this, "download", Icons.Ink.QUIET);
        arrow.setImageDrawable(glyph != null ? glyph
                : PUi.icon(this, R.drawable.ic_add, R.color.bn_text_2));
        card.addView(arrow, new LinearLayout.LayoutParams(PUi.dp(this, 26), PUi.dp(this, 26)));
        TextView label = PUi.text(this, "Import Miis", 13, R.color.bn_text_2, 600);
        label.setPadding(0, PUi.dp(this, 6), 0, 0);
        card.addView(label, PUi.wrap());
        TextView hint = PUi.text(this, "From Eden, yuzu or Ryujinx", 11, R.color.bn_text_2, 400);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(PUi.dp(this, 6), PUi.dp(this, 2), PUi.dp(this, 6), 0);
        card.addView(hint, PUi.wrap());
        card.setOnClickListener(Feel.button(v -> {
            // Any openable document of any type is accepted; MiiImport.read decides whether it
            // holds Miis.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            // Without an activity that handles the picker intent, a toast replaces it.
            try { startActivityForResult(pick, IMPORT); }
            catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No file picker on this device.", Toast.LENGTH_LONG).show();
            }
        }));
        return card;
    }

    private void importFrom(Uri uri) {
        // The display name is looked up on the UI thread before the worker starts.
        String name = displayName(uri);
        new Thread(() -> {
            MiiImport.Found found = null;
            // A null stream, an IOException or any RuntimeException from the read all leave found
            // null.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in != null) found = MiiImport.read(in);
            } catch (IOException | RuntimeException ignored) {
                // found stays null: the dialog reports that no Miis were found.
            }
            // An effectively final copy, because the lambda cannot capture found itself after it
            // is reassigned.
            MiiImport.Found result = found;
            // Back on the UI thread; a finishing activity shows no dialog.
            runOnUiThread(() -> { if (!isFinishing()) offer(result, name); });
        }, "mii-import").start();
    }

    private String displayName(Uri uri) {
        // Asks only for DISPLAY_NAME. A null cursor, no row, a null value or a RuntimeException
        // all fall through to "the file".
        try (Cursor cursor = getContentResolver()
                .query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                        null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        return "the file";
    }

    /** Tells what the file holds and, when some Miis are new and fit, offers to import them. */
    private void offer(MiiImport.Found found, String name) {
        // Reloads first, so the duplicate and capacity checks use the files as they are now, not a
        // list held since the last build.
        miis = MiiStore.load(getFilesDir());
        int offered = found == null ? 0 : found.miis.size();
        // With nothing offered, the empty list skips MiiImport.newOnes, which decides which found
        // Miis are new and fit.
        List<MiiStore.Mii> fresh = offered == 0
                ? new ArrayList<>() : MiiImport.newOnes(miis, found.miis);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Three outcomes: nothing found, nothing new, or some Miis to import.
        if (offered == 0) {
            dialog.setTitle("No Miis found")
                    .setMessage(name + " holds no Miis. Pick the Mii database of Eden, "
                            + "yuzu or Ryujinx: MiiDatabase.dat, in "
                            + "nand/system/save/8000000000000030 (Eden shows its files in "
                            + "the picker under its own name). A zip of the emulator's "
                            + "exported user data or a .charinfo file works too.")
                    .setPositiveButton("OK", null);
        } else if (fresh.isEmpty()) {
            // A full store gets the limit message; otherwise every found Mii is already stored.
            dialog.setTitle("Nothing new")
                    .setMessage(miis.size() >= 100 ? "There are already 100 Miis. Delete some first."
                            : (offered == 1 ? "This Mii is" : "All " + offered + " Miis in "
                                    + name + " are") + " among your Miis already.")
                    .setPositiveButton("OK", null);
        } else {
            // Collects the stored ids to count how many found Miis are already present.
            Set<String> kept = new HashSet<>();
            for (MiiStore.Mii m : miis) kept.add(MiiStore.hex(m.createId));
            int duplicates = 0;
            for (MiiStore.Mii m : found.miis) if (kept.contains(MiiStore.hex(m.createId))) duplicates++;
            StringBuilder body = new StringBuilder(name + " holds "
                    + (offered == 1 ? "1 Mii" : offered + " Miis") + ".");
            if (duplicates > 0)
                body.append(" ").append(duplicates == 1 ? "1 is" : duplicates + " are")
                        .append(" among your Miis already.");
            // The Miis that are neither duplicates nor fresh. For example, 10 offered, 3
            // duplicates and 5 fresh give 2, so the message adds "2 more do not fit".
            int capped = offered - duplicates - fresh.size();
            if (capped > 0) body.append(" ").append(capped)
                    .append(" more do not fit: a console keeps 100.");
            dialog.setTitle(fresh.size() == 1 ? "Import 1 Mii?" : "Import " + fresh.size() + " Miis?")
                    .setMessage(body)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Import", (d, which) -> {
                        // Appends to the list that was just reloaded; if save fails, save()
                        // reloads the list again and this handler stops before refocusing.
                        miis.addAll(fresh);
                        if (!save()) return;
                        Cracked.mii(this);
                        // The first imported Mii becomes the focus of the rebuilt grid.
                        focused = MiiStore.hex(fresh.get(0).createId);
                        build();
                    });
        }
        // Created first so Feel.dialog gets the dialog before it is shown.
        AlertDialog shown = dialog.create();
        Feel.dialog(shown);
        shown.show();
    }

    private void pick(String id) {
        // Returns early for the current id, so repeated focus events restyle nothing.
        if (id.equals(focused)) return;
        focused = id;
        // Every card gets a fresh background, and only the one for id is highlighted.
        for (Map.Entry<String, View> c : cards.entrySet())
            c.getValue().setBackground(cardBg(this, c.getKey().equals(id)));
        bottom.refresh();
    }

    private View actions(Context ctx) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        int p = PUi.dp(ctx, 16);
        column.setPadding(p, p, p, p);
        // A null focus or an id no longer in the list gives the empty-state panel with a New Mii
        // button.
        MiiStore.Mii mii = focused == null ? null : find(focused);
        if (mii == null) {
            column.addView(PUi.body(ctx, "No Miis yet. Make one with New Mii, or "
                    + "bring yours from another emulator with Import Miis; games that "
                    + "ask for a Mii show them first."));
            PUi.add(column, PUi.button(ctx, "New Mii", PUi.Kind.PRIMARY,
                    Feel.button(v -> MiiEditor.edit(this, EDIT, null))), 12);
            return column;
        }

        LinearLayout summary = PUi.card(ctx);
        summary.setOrientation(LinearLayout.HORIZONTAL);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setPadding(PUi.dp(ctx, 14), PUi.dp(ctx, 14),
                PUi.dp(ctx, 14), PUi.dp(ctx, 14));
        summary.addView(face(ctx, mii, 132, 16, false));
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(PUi.dp(ctx, 14), 0, 0, 0);
        TextView name = PUi.text(ctx, mii.name, 26, R.color.bn_text, 800);
        name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(name);
        LinearLayout chips = new LinearLayout(ctx);
        chips.setPadding(0, PUi.dp(ctx, 8), 0, 0);
        // The favourite colour is clamped to 0..11 as in tone() before its name is looked up in
        // COLORS.
        chips.addView(PUi.chip(ctx, COLORS[Math.max(0, Math.min(11, mii.get("favorite_color")))]));
        info.addView(chips);
        summary.addView(info, PUi.weight());
        column.addView(summary, PUi.fill());

        PUi.add(column, PUi.button(ctx, "Edit " + mii.name, PUi.Kind.PRIMARY,
                Feel.button(v -> MiiEditor.edit(this, EDIT, focused))), 12);
        PUi.add(column, PUi.pair(ctx,
                PUi.button(ctx, "Duplicate", PUi.Kind.TONAL,
                        Feel.button(v -> duplicate(mii))),
                PUi.button(ctx, "Delete", PUi.Kind.DANGER,
                        Feel.button(v -> delete(mii)))), 8);
        return column;
    }

    private void duplicate(MiiStore.Mii mii) {
        // The New tile disappears at 100, but the panel still offers Duplicate, so the limit is
        // checked here too.
        if (miis.size() >= 100) {
            Toast.makeText(this, "There are already 100 Miis. Delete one first.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The copy gets its name from MiiStore.copyName, and its create id becomes the focus after
        // saving.
        MiiStore.Mii copy = mii.copy(MiiStore.copyName(mii.name));
        miis.add(copy);
        if (!save()) return;
        focused = MiiStore.hex(copy.createId);
        build();
    }

    private void delete(MiiStore.Mii mii) {
        PUi.confirmDanger(this, "Delete " + mii.name + "?",
                "Games no longer list this Mii. A game that saved it keeps its own copy. A "
                        + "user whose picture it was keeps their background.",
                "Delete", () -> {
                    // Removes the captured object from the list; a failed save reloads the list
                    // and the rest is skipped.
                    miis.remove(mii);
                    if (!save()) return;
                    // Only after a successful save are the user images and pictures told that the
                    // id is gone. An IOException from forgetMii is ignored and the deletion
                    // stands.
                    UserImages.miiGone(this, MiiStore.hex(mii.createId));
                    try { UserPictures.forgetMii(getFilesDir(), MiiStore.hex(mii.createId)); }
                    catch (IOException ignored) { }
                    // A null focus makes build() fall back to the first remaining Mii.
                    focused = null;
                    build();
                });
    }

    private boolean save() {
        // Returns false after telling the user and reloading the saved Miis; callers then stop
        // before rebuilding.
        try { MiiStore.save(getFilesDir(), miis); return true; }
        catch (IOException e) {
            // Replaces the working list with what the files hold. The grid is not rebuilt, but
            // bottom is refreshed.
            miis = MiiStore.load(getFilesDir());
            bottom.refresh();
            Toast.makeText(this, "The Miis were not saved: the app could not write their "
                    + "files. Try again.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A picker result needs RESULT_OK and a non-null Uri; a cancelled pick falls through to
        // the editor check below, which acts only for EDIT.
        if (request == IMPORT && result == RESULT_OK && data != null && data.getData() != null) {
            importFrom(data.getData()); return;
        }
        // MiiEditor.result gives the id of the edited or created Mii, or null. Only an EDIT result
        // with an id refocuses and rebuilds.
        String id = MiiEditor.result(result, data);
        if (request == EDIT && id != null) { focused = id; build(); }
    }

    /**
     * The request codes tell editor results from picker results in onActivityResult.
     */
    static final int EDIT = 1, IMPORT = 2;
}
