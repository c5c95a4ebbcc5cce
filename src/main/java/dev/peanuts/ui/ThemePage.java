/*
 * Builds the theme screen: a grid of preview cards, one per theme, and, when Custom is in use,
 * that theme's own settings. Any change is saved through Themes or CustomTheme, and then again()
 * restarts the page in the new look with FLAG_ACTIVITY_FORWARD_RESULT and the CHANGED extra.
 * Because of that extra, the caller of open() gets RESULT_OK after any number of restarts. File
 * picking goes through pick() and comes back in onActivityResult, which reads or writes on a
 * worker thread and then applies the result on the UI thread the same way a tap does. Preview
 * draws each card's picture from a copy of the page's theme that has the previewed colours laid
 * over it.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Colours and the background.
 */
public final class ThemePage extends Activity {

    /**
     * Request code used by open(); a caller matches it in its own onActivityResult to learn
     * whether the theme changed.
     */
    public static final int REQUEST = 87;
    /**
     * Codes for the three document requests; onActivityResult ignores any other code.
     */
    private static final int REQ_PICTURE = 90, REQ_IMPORT = 91, REQ_EXPORT = 92;
    /**
     * Intent extra that again() sets on the restarted page so it still reports a change to the
     * first caller.
     */
    private static final String CHANGED = "changed";
    private static final String TAG = "PeanutsThemes";

    public static void open(Activity from) {
        from.startActivityForResult(new Intent(from, ThemePage.class), REQUEST);
    }

    static void recreate(Activity activity) { activity.recreate(); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A page restarted by again() carries this extra, so it sets RESULT_OK before anything
        // else; with the forwarded result, the first opener sees the change even if the user then
        // leaves with back.
        if (getIntent().getBooleanExtra(CHANGED, false)) setResult(RESULT_OK);

        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        stage.addView(new BananaBackgroundView(this), new FrameLayout.LayoutParams(-1, -1));
        setContentView(stage);
        LinearLayout page = PUi.page(this, stage, 900);
        // The page is not itself something to stop on; focus goes to the cards.
        ((View) page.getParent()).setFocusable(false);

        String current = Themes.current(this);
        boolean custom = "custom".equals(current);
        page.addView(PUi.header(this, PUi.back(this, v -> finish()), "Theme",
                "The background and the colours. Games never change.", files(custom)));
        // 600dp is the width split used here and in swatches() between phone and wide layouts.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 600;

        // Four columns on a wide screen; on a phone one wide card per row.
        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(wide ? 4 : 1);
        View chosen = null;
        for (String key : Themes.shown(this)) {
            // The card's third parameter is named wide but receives !wide, so on a phone it is
            // true and the card lays its preview and text side by side across one full-width
            // column.
            View card = card(key, key.equals(current), !wide);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Width 0 together with the column weight of 1 makes the columns share the grid's
            // width evenly, whatever each card's content asks for.
            lp.width = 0;
            int gap = PUi.dp(this, 6);
            lp.setMargins(gap, gap, gap, gap);
            grid.addView(card, lp);
            // Remembers the card of the theme in use, so it can take default focus after the grid
            // is built.
            if (key.equals(current)) chosen = card;
        }
        PUi.add(page, grid, 12);

        if (custom) customSettings(page);

        PUi.add(page, PUi.small(this,
                "A tap uses the theme at once. Classic is the app's own look."), 12);

        // Starting focus goes to the theme in use rather than the first card; with no match, focus
        // is left to the system.
        if (chosen != null) chosen.setFocusedByDefault(true);
        // The pad's focus frame, looked up at run time.
        try {
            // PadFocus.watch is found by name and called as a static method with a null receiver;
            // any reflective or runtime failure is only logged, and the page works without the
            // focus frame.
            Method watch = Class.forName("dev.daltavik.android.PadFocus")
                    .getDeclaredMethod("watch", Window.class);
            watch.setAccessible(true);
            watch.invoke(null, getWindow());
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "focus frame: " + e);
        }
    }

    /** One theme: its own menu in its own colours, with what it is called. */
    private View card(String key, boolean chosen, boolean wide) {
        LinearLayout card = new LinearLayout(this);
        // Horizontal when the wide argument is true: the preview pane takes 0.65 of the width and
        // the text 0.35. Otherwise the preview sits above the text.
        card.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        GradientDrawable shown = new GradientDrawable();
        shown.setCornerRadius(PUi.dp(this, 16));
        shown.setColor(PUi.col(this, R.color.bn_card));
        shown.setStroke(PUi.dp(this, 1), PUi.col(this, R.color.bn_card_stroke));
        card.setBackground(shown);
        // Clipping to the rounded background's outline keeps the preview's square corners inside
        // the card's 16dp corners.
        card.setClipToOutline(true);
        card.setFocusable(true);
        card.setClickable(true);
        // The spoken label carries the in-use state, because readyMark is hidden from
        // accessibility.
        card.setContentDescription(Themes.name(key) + (chosen ? ", in use" : ""));

        Preview art = new Preview(this, key);
        art.setMinimumHeight(PUi.dp(this, 112));
        if (wide) {
            FrameLayout pane = new FrameLayout(this);
            pane.addView(art, new FrameLayout.LayoutParams(-1, -1));
            if (chosen) {
                FrameLayout.LayoutParams go = new FrameLayout.LayoutParams(
                        PUi.dp(this, 22), PUi.dp(this, 22), Gravity.TOP | Gravity.END);
                go.setMargins(0, PUi.dp(this, 8), PUi.dp(this, 8), 0);
                // In the side-by-side layout the mark sits in the preview's top-end corner; in the
                // stacked layout it goes at the end of the title row instead.
                pane.addView(readyMark(this), go);
            }
            card.addView(pane, new LinearLayout.LayoutParams(0, -1, 0.65f));
        } else {
            card.addView(art, new LinearLayout.LayoutParams(-1, PUi.dp(this, 104)));
        }

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        if (wide) text.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout row = PUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(PUi.dp(this, 12), PUi.dp(this, wide ? 0 : 9),
                PUi.dp(this, wide ? 10 : 12), PUi.dp(this, wide ? 4 : 10));
        row.addView(PUi.text(this, Themes.name(key), 15, R.color.bn_text, 700), PUi.weight());
        // The mark is added here only for the stacked layout, since the side-by-side layout
        // already put it on the preview.
        if (chosen && !wide) row.addView(readyMark(this),
                new LinearLayout.LayoutParams(PUi.dp(this, 20), PUi.dp(this, 20)));
        text.addView(row);
        TextView desc = PUi.text(this, Themes.line(key), 12.5f, R.color.bn_text_2, 400);
        desc.setPadding(PUi.dp(this, 12), 0, PUi.dp(this, wide ? 10 : 12), PUi.dp(this, wide ? 0 : 12));
        text.addView(desc);
        card.addView(text, wide ? new LinearLayout.LayoutParams(0, -1, 0.35f)
                                : new LinearLayout.LayoutParams(-1, -2));

        card.setOnClickListener(Haptics.on(Haptics.Word.CLICK, v -> use(key)));
        return card;
    }

    /** The little leaf-green mark on the theme you are using. */
    private static View readyMark(Context context) {
        // An anonymous view draws a filled circle and a check whose three points are set as
        // fractions of its size, so it scales to the 20dp or 22dp box it is given.
        View mark = new View(context) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path check = new Path();
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                p.setStyle(Paint.Style.FILL);
                // Colours are looked up on each draw rather than held, so the mark follows the
                // context's current resources.
                p.setColor(PUi.col(context, R.color.bn_leaf));
                c.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, p);
                check.reset();
                check.moveTo(w * 0.28f, h * 0.52f);
                check.lineTo(w * 0.44f, h * 0.68f);
                check.lineTo(w * 0.73f, h * 0.36f);
                p.setStyle(Paint.Style.STROKE);
                // Stroke width is 12% of the width: about 2.6px for a 22px box.
                p.setStrokeWidth(w * 0.12f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setColor(PUi.col(context, R.color.bn_on_leaf));
                c.drawPath(check, p);
            }
        };
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return mark;
    }

    private void use(String key) {
        // Tapping the theme already in use does nothing, which avoids a needless restart of the
        // page.
        if (key.equals(Themes.current(this))) return;
        again(key);
    }

    /**
     * Apply a change at once and reopen this page in the new theme, passing
     * the result on to whoever opened it.
     */
    private void again(String key) {
        // The choice is stored and BottomScreen restyled before the restart, so the new page and
        // the other screen read the new theme.
        Themes.choose(this, key);
        BottomScreen.restyle();
        // The new instance reuses this page's intent and adds CHANGED;
        // FLAG_ACTIVITY_FORWARD_RESULT hands it this page's caller, so the result reaches the
        // original opener and not this page.
        startActivity(new Intent(getIntent()).putExtra(CHANGED, true)
                .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
        // finish() comes before overridePendingTransition so the fade applies to the swap of the
        // old page for the new one.
        finish();
        overridePendingTransition(
                Themes.id(this, "peanuts_fade_in", "anim"),
                Themes.id(this, "peanuts_fade_out", "anim"));
    }

    private View files(boolean custom) {
        LinearLayout buttons = PUi.row(this);
        // The icons are looked up by name. A zero id for either of them means no file buttons at
        // all, and a null header slot is returned.
        int out = Themes.id(this, "pi_pack_out", "drawable");
        int in = Themes.id(this, "pi_pack_in", "drawable");
        if (out == 0 || in == 0) return null;
        // Export is offered only while Custom is the theme in use. Import is always offered.
        if (custom) buttons.addView(fileButton(out, "pack_out", "Export Custom to a file", v ->
                pick(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip").putExtra(Intent.EXTRA_TITLE,
                                "Peanuts Custom theme.zip"), REQ_EXPORT)));
        // Any type is shown: a strict filter hides a file whose type is wrong.
        buttons.addView(fileButton(in, "pack_in", "Import a theme from a file", v ->
                pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                                new String[]{"application/zip", "application/octet-stream"}), REQ_IMPORT)));
        // The row holds import alone, or export then import.
        return buttons;
    }

    /** An icon from Icons, when there is one, takes the place of the resource icon. */
    private View fileButton(int icon, String style, String label, View.OnClickListener go) {
        // The cast on the layout params relies on PUi.iconButton returning a button that already
        // carries LinearLayout.LayoutParams.
        ImageView button = PUi.iconButton(this, icon, label, PUi.Kind.TONAL, go);
        Drawable sent = Icons.get(this, style, Icons.Ink.NORMAL);
        if (sent != null) button.setImageDrawable(sent);
        ((LinearLayout.LayoutParams) button.getLayoutParams()).setMarginStart(PUi.dp(this, 8));
        return button;
    }

    private void pick(Intent intent, int code) {
        // Every document request goes through here, so a device without a document picker gets a
        // message instead of a crash.
        try { startActivityForResult(intent, code); }
        catch (ActivityNotFoundException notThere) {
            Toast.makeText(this, "No app on this device can pick a file.", Toast.LENGTH_LONG).show();
        }
    }

    /** Custom's own settings: background, lighten or dim, accent and ground. */
    private void customSettings(LinearLayout page) {
        // The background kind decides which half of the settings is built: picture controls or
        // colour swatches.
        boolean picture = "picture".equals(CustomTheme.kind(this));
        PUi.add(page, PUi.section(this, "Custom"), 24);
        LinearLayout card = PUi.add(page, PUi.listCard(this), 6);
        card.setPadding(PUi.dp(this, 14), PUi.dp(this, 12),
                PUi.dp(this, 14), PUi.dp(this, 14));

        card.addView(label(this, "Background"));
        // A one-element array lets the listener reach the Segmented it is being passed to, which a
        // plain local cannot do inside its own initializer.
        final PUi.Segmented[] kind = new PUi.Segmented[1];
        kind[0] = PUi.add(card, new PUi.Segmented(this, new String[]{"Picture", "Colour"},
                picture ? 0 : 1, choice -> {
                    // Choice 0 is Picture, 1 is Colour. Picking Picture with no stored picture
                    // puts the control back on Colour and opens the picker; the kind changes only
                    // once a picture is set in onActivityResult.
                    if (choice == 0 && CustomTheme.picture(this) == null) {
                        // No picture yet: stay on Colour and ask for one.
                        kind[0].select(1);
                        choosePicture();
                        return;
                    }
                    CustomTheme.kind(this, choice == 0 ? "picture" : "colour");
                    // Every background change reopens the page so the previews and settings are
                    // rebuilt in the new look.
                    again("custom");
                }), 8);
        if (picture) {
            // Three messages: a picture is present; it was stored before but is now missing; or
            // none was ever chosen.
            String line = CustomTheme.picture(this) != null ? "Your picture. It stays on this device; the original may go."
                    : CustomTheme.missing(this) ? "The picture is no longer here (the app's data was cleared, or a backup came back without it). Choose it again."
                    : "No picture yet.";
            PUi.add(card, PUi.small(this, line), 8);
            PUi.add(card, PUi.button(this,
                    CustomTheme.picture(this) != null ? "Choose another picture" : "Choose a picture",
                    PUi.Kind.TONAL, v -> choosePicture()), 10, PUi.wrap());
            // Only when there is a picture to cover.
            if (CustomTheme.picture(this) != null) {
                PUi.Setting both = new PUi.Setting(this, "", "Over both screens", null)
                        .toggle(this, CustomTheme.both(this), (v, yes) -> CustomTheme.both(this, yes));
                both.value(CustomTheme.both(this)
                        ? "One picture, its top above and the rest below"
                        : "The whole picture on each screen");
                // The Setting's first child is cast to TextView to give it the screens_cover icon.
                Icons.tile((TextView) both.view.getChildAt(0), "screens_cover");
                PUi.add(card, both.view, 8);
            }
        } else {
            PUi.add(card, swatches(this, CustomTheme.COLOURS, CustomTheme.COLOUR_NAMES,
                    CustomTheme.colour(this), which -> {
                        // The swatch index maps back to the same position in CustomTheme.COLOURS.
                        CustomTheme.colour(this, CustomTheme.COLOURS[which]);
                        again("custom");
                    }), 10);
        }

        // Lighten, or dim. The slider starts at the least the quiet text
        // needs and only goes further from it.
        boolean lighten = CustomTheme.light(this);
        // Whether the slider lightens or dims comes from CustomTheme.light, and the labels and
        // texts follow it.
        card.addView(label(this, lighten ? "Lighten" : "Dim"), topGap(this, 16));
        float least = CustomTheme.least(this);
        PUi.add(card, PUi.small(this, lighten
                ? "At least as light as the quiet text needs. The slider only goes lighter."
                : "At least as dark as the quiet text needs. The slider only goes darker."), 4);
        SeekBar dim = new SeekBar(this);
        // The slider counts hundredths above a floor taken from least. For least 0.30: floor 30,
        // max 65, so positions 0 to 65 store 0.30 to 0.95, and a stored dim of 0.50 starts at
        // position 20. The Math.max keeps a range of at least 1 when the floor reaches 94 or more.
        int floor = Math.round(least * 100);
        dim.setMax(Math.max(1, 95 - floor));
        dim.setProgress(Math.round(CustomTheme.dim(this) * 100) - floor);
        dim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int value, boolean fromUser) {
                // Only user moves are stored, so the initial setProgress writes nothing back. The
                // value is saved as it changes and the page is not restarted.
                if (fromUser) CustomTheme.dim(ThemePage.this, (floor + value) / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        });
        dim.setContentDescription(lighten ? "Lighten the background" : "Dim the background");
        PUi.add(card, dim, 6);

        card.addView(label(this, "Accent"), topGap(this, 16));
        List<String> suggested = CustomTheme.suggested(this);
        // Picture-suggested accents appear only when CustomTheme offers some, with their own row
        // above the full list.
        if (!suggested.isEmpty()) {
            // Accents suggested by the picture come first.
            PUi.add(card, PUi.small(this, "From your picture"), 6);
            int[] colours = new int[suggested.size()];
            String[] names = new String[suggested.size()];
            for (int i = 0; i < colours.length; i++) {
                // Suggested styles are coloured through accentColour, so a suggestion not in
                // ACCENTS is shown in the first accent's colour.
                colours[i] = accentColour(suggested.get(i));
                names[i] = CustomTheme.style(suggested.get(i)) + " accent, from your picture";
            }
            PUi.add(card, swatches(this, colours, names,
                    accentColour(CustomTheme.accent(this)),
                    which -> pickAccent(suggested.get(which))), 6);
            PUi.add(card, PUi.small(this, "All"), 10);
        }
        String[] names = new String[CustomTheme.ACCENTS.length];
        for (int i = 0; i < names.length; i++) names[i] = CustomTheme.style(CustomTheme.ACCENTS[i]) + " accent";
        PUi.add(card, swatches(this, CustomTheme.ACCENT_COLOURS, names,
                accentColour(CustomTheme.accent(this)),
                which -> pickAccent(CustomTheme.ACCENTS[which])), 6);
        card.addView(label(this, "Ground"), topGap(this, 16));
        // The labels are paired with CustomTheme.GROUNDS by position, so the two must keep the
        // same order and length.
        String[] plain = {"Charcoal", "Midnight", "Forest", "Light"};
        // The index of the stored ground marks which segment starts selected.
        int chosen = java.util.Arrays.asList(CustomTheme.GROUNDS).indexOf(CustomTheme.ground(this));
        PUi.add(card, new PUi.Segmented(this, plain, chosen, which -> {
            CustomTheme.ground(this, CustomTheme.GROUNDS[which]);
            again("custom");
        }), 8);
    }

    /** An accent choice acts at once. */
    private void pickAccent(String accent) {
        // Picking the accent already in use does nothing, so there is no restart.
        if (accent.equals(CustomTheme.accent(this))) return;
        CustomTheme.accent(this, accent);
        again("custom");
    }

    /** The shade of an accent style; the first one for a style not in the list. */
    private static int accentColour(String style) {
        // indexOf gives -1 for an unknown style, and Math.max turns that into index 0.
        return CustomTheme.ACCENT_COLOURS[Math.max(0,
                java.util.Arrays.asList(CustomTheme.ACCENTS).indexOf(style))];
    }

    private static TextView label(Context context, String text) {
        return PUi.text(context, text, 15, R.color.bn_text, 700);
    }

    private static LinearLayout.LayoutParams topGap(Context context, int dp) {
        // Full width, content height, with a top margin in dp to open a gap before a new label.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = PUi.dp(context, dp);
        return lp;
    }

    /** A grid of round colour swatches, the chosen one ringed. */
    private static View swatches(Context context, int[] colours, String[] names,
                                 int chosen, IntConsumer pick) {
        GridLayout grid = new GridLayout(context);
        // Each swatch is 34dp square, with a 6dp gap to its right and below.
        int size = PUi.dp(context, 34), gap = PUi.dp(context, 6);
        // Six to a row on a phone, twelve on a wide screen.
        grid.setColumnCount(Math.max(1, Math.min(colours.length,
                context.getResources().getConfiguration().screenWidthDp >= 600 ? 12 : 6)));
        for (int i = 0; i < colours.length; i++) {
            // A final copy of the loop index for the click lambda, which cannot capture i.
            int shade = i;
            // Compared without the alpha byte.
            boolean pick0 = (colours[i] | 0xFF000000) == (0xFF000000 | chosen);
            View dot = new View(context);
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(colours[i]);
            // The mark is the ring, picked out in the words' colour, so it
            // reads in every theme rather than vanishing into the ground.
            ring.setStroke(PUi.dp(context, pick0 ? 3 : 1),
                    PUi.col(context, pick0 ? R.color.bn_text : R.color.bn_card_stroke));
            dot.setBackground(ring);
            dot.setFocusable(true);
            dot.setClickable(true);
            dot.setContentDescription(names[i] + (pick0 ? ", chosen" : ""));
            // The callback gets the swatch's index, not its colour, so callers map back into their
            // own arrays.
            dot.setOnClickListener(Haptics.on(Haptics.Word.CLICK, v -> pick.accept(shade)));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = size;
            lp.setMargins(0, 0, gap, gap);
            grid.addView(dot, lp);
        }
        return grid;
    }

    private void choosePicture() {
        // Only image types are offered. The result comes back to onActivityResult under
        // REQ_PICTURE.
        pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"), REQ_PICTURE);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != REQ_PICTURE && code != REQ_IMPORT && code != REQ_EXPORT) return;
        // A cancelled pick or an empty result gives a null uri, and then nothing happens.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) return;
        Context app = getApplicationContext();
        // Streams are opened and read or written off the UI thread; the application context is
        // used for the work and the toast.
        new Thread(() -> {
            boolean ok;
            String unlocked = null;
            String toast = null;
            try {
                if (code == REQ_EXPORT) {
                    // Mode "w" opens the chosen document for writing; a null stream is turned into
                    // an IOException so it takes the same failure path.
                    try (OutputStream to = getContentResolver().openOutputStream(uri, "w")) {
                        if (to == null) throw new IOException("no stream");
                        CustomTheme.export(app, to);
                    }
                    ok = true;
                    toast = "Custom is in the file now.";
                } else try (InputStream from = getContentResolver().openInputStream(uri)) {
                    if (from == null) throw new IOException("no stream");
                    if (code == REQ_PICTURE) ok = CustomTheme.setPicture(app, from);
                    else {
                        // The file is read into memory once, so the same bytes can be checked for
                        // an unlock and then, if that fails, imported as a theme.
                        byte[] bytes = CustomTheme.readCapped(from);
                        unlocked = ThemeUnlock.themeOf(bytes, ThemeUnlock.KNOWN);
                        // An unlock match is enough for success; importFrom is then not tried.
                        if (unlocked != null) Themes.unlock(app, unlocked);
                        ok = unlocked != null
                                || CustomTheme.importFrom(app, new ByteArrayInputStream(bytes));
                    }
                }
            } catch (IOException | SecurityException failed) {
                Log.w(TAG, "Custom " + code + ": " + failed);
                ok = false;
                // On failure any unlock found before the error is dropped, so the message and the
                // restart target fall back.
                unlocked = null;
                toast = code == REQ_EXPORT ? "Custom could not be written there."
                        : "That file could not be read.";
            }
            // A successful export changes nothing shown, so only reads lead to a restart.
            boolean imported = ok && code != REQ_EXPORT;
            // An unlocked theme is switched to; anything else goes to Custom.
            String go = unlocked != null ? unlocked : "custom";
            // Message order: a set toast (export success or any failure), then the unlock
            // greeting, then silence for a plain success, then a type-specific read failure. A
            // picture that reads fine shows no message and reopens in Custom.
            String comment = toast != null ? toast
                    : unlocked != null ? Themes.name(unlocked) + " is unlocked. Happy holidays!"
                    : ok ? null
                    : code == REQ_PICTURE ? "That file is not a picture this phone can read."
                    : "That file is not a theme from Peanuts Native.";
            runOnUiThread(() -> {
                if (comment != null) Toast.makeText(app, comment, Toast.LENGTH_LONG).show();
                // Take the change the way choosing a theme does.
                if (imported && !isFinishing()) again(go);
            });
        }, "peanuts-custom").start();
    }

    /**
     * A small picture of a theme: its background, with a mock menu drawn in
     * the theme's own colours.
     */
    private static final class Preview extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String key;
        /**
         * The colours are read once at construction, so a preview shows the theme as it was when
         * the page was built.
         */
        private final int bg, tint, text, accent, banana;
        private final Drawable peanut;

        Preview(Context context, String key) {
            super(context);
            // The colours are resolved on a copy of this page's theme with
            // the previewed theme's colours applied.
            this.key = key;
            Resources.Theme as = context.getResources().newTheme();
            // The copy starts from the page's theme, and Themes.colours applies the previewed
            // theme to the copy only, so the page's own colours are not changed.
            as.setTo(context.getTheme());
            Themes.colours(context, as, key);
            Resources res = context.getResources();
            bg = res.getColor(R.color.bn_bg, as);
            tint = res.getColor(R.color.bn_tint, as);
            text = res.getColor(R.color.bn_text, as);
            accent = res.getColor(R.color.bn_accent, as);
            banana = res.getColor(R.color.bn_banana, as);
            // Only the classic preview tiles this drawable; every other key is painted by
            // Backdrop.
            peanut = "classic".equals(key)
                    ? context.getDrawable(R.drawable.ic_banana) : null;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            Backdrop.watch(this);
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Density turns dp into pixels, so the mock menu keeps its size in dp on every screen.
            float u = getResources().getDisplayMetrics().density;
            // The backdrop is painted in dp.
            float dw = w / u, dh = h / u;
            c.drawColor(bg);
            if (peanut != null) {
                int cell = Math.round(26 * u);
                int layer = c.saveLayerAlpha(0, 0, w, h,
                        Color.luminance(bg) < 0.5f ? 40 : 72);
                // Tiles are 26dp cells starting a third of a cell before the top-left edge, so
                // partial tiles show at the edges. Each odd row starts half a cell further right:
                // with u of 2 the cell is 52px, even rows start at x -17 and odd rows at 9.
                for (int y = -cell / 3, row = 0; y < h; y += cell, row++)
                    for (int x = row % 2 * cell / 2 - cell / 3; x < w; x += cell) {
                        peanut.setBounds(x, y, x + cell, y + cell);
                        peanut.draw(c);
                    }
                c.restoreToCount(layer);
            } else Backdrop.paint(c, getContext(), key, 0, 0, dw, dh, dh * 0.62f, dw, dh, u, 0.0);
            // A title bar with an accent line under it.
            p.setColor(text);
            p.setAlpha(220);
            // The title bar is 48dp by 6dp at 10dp in, drawn in the text colour at alpha 220, and
            // alpha is put back to 255 before the accent line.
            c.drawRoundRect(new RectF(10 * u, 10 * u, 58 * u, 16 * u), 3 * u, 3 * u, p);
            p.setAlpha(255);

            p.setColor(accent);
            c.drawRoundRect(new RectF(10 * u, 21 * u, 26 * u, 23 * u), u, u, p);

            // Three menu tiles, the first outlined as the focused one.
            for (int i = 0; i < 3; i++) {
                // Three 34dp tiles, 40dp apart, from 10dp to 44dp, 84dp and 124dp across.
                RectF tile = new RectF((10 + i * 40) * u, 32 * u, (44 + i * 40) * u, 66 * u);
                p.setColor(tint);
                c.drawRoundRect(tile, 7 * u, 7 * u, p);
                if (i == 0) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2 * u);
                    p.setColor(accent);
                    // The focus outline is grown 3dp on each side, with a 9dp corner to follow the
                    // tile's 7dp corner. Fill style is restored afterwards for the next tile.
                    tile.inset(-3 * u, -3 * u);
                    c.drawRoundRect(tile, 9 * u, 9 * u, p);
                    p.setStyle(Paint.Style.FILL);
                }
            }

            p.setColor(banana);
            // A 48dp by 14dp banana-coloured pill kept 10dp from the bottom-right corner.
            c.drawRoundRect(new RectF(w - 58 * u, h - 24 * u, w - 10 * u, h - 10 * u), 7 * u, 7 * u, p);
        }
    }
}
