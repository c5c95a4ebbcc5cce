package dev.peanuts.launch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.util.Log;
import android.widget.Toast;

import dev.daltavik.android.R;

import java.util.Collections;
import java.util.Locale;

/**
 * Launcher shortcuts: one per game title, pointing at {@code FrontendLaunch} with the title id,
 * icon and label set on the shortcut. {@link RecentGames} uses the same builder for its dynamic
 * list.
 */
public final class GameShortcuts {

    private GameShortcuts() {}

    /** Stable shortcut id for a title. */
    static String id(String titleId) {
        // Locale.ROOT keeps the casing independent of the device language, so "0100abc" and
        // "0100ABC" map to one shortcut id and a re-pin replaces it instead of adding a second.
        return "game-" + titleId.toUpperCase(Locale.ROOT);
    }

    /** The intent a shortcut fires: {@code FrontendLaunch} with the title id as an extra. */
    static Intent intent(Context context, String titleId) {
        // The extra is uppercased the same way as id(), so the launched title id matches the
        // shortcut id and the play-time ledger keys.
        return new Intent(Intent.ACTION_MAIN)
                .setClassName(context.getPackageName(), "dev.daltavik.android.FrontendLaunch")
                .putExtra("title_id", titleId.toUpperCase(Locale.ROOT));
    }

    /** Whether this launcher can pin shortcuts. */
    public static boolean supported(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    /**
     * Ask the launcher to pin this game. A null {@code icon} shows the letter tile; an empty
     * name falls back to the title id.
     */
    public static void pin(Context context, String titleId, String name, Bitmap icon) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Support is checked before building the bitmap, so an unsupported launcher costs only a
        // toast.
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            Toast.makeText(context, "This launcher cannot pin shortcuts.", Toast.LENGTH_LONG).show();
            return;
        }
        ShortcutInfo info = build(context, titleId, name, icon);
        try {
            // A false return means the launcher declined the pin; a null callback means no
            // confirmation is delivered back.
            if (!manager.requestPinShortcut(info, null)) {
                Toast.makeText(context, "The launcher did not accept the shortcut.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A re-pin refreshes a shortcut we already own.
            manager.updateShortcuts(Collections.singletonList(info));
        } catch (RuntimeException e) {
            Log.w("peanuts", "GameShortcuts: pin " + titleId + " failed: " + e);
            Toast.makeText(context, "Could not add the shortcut: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The shortcut record, shared by one-shot pins and the refreshed recent list. */
    static ShortcutInfo build(Context context, String titleId, String name, Bitmap icon) {
        // The label also feeds the letter icon, so an empty name gives the title id's first
        // character as the glyph.
        String label = name == null || name.isEmpty() ? titleId : name;
        // Short labels over 25 characters become 24 characters plus '…', so a 30-character name
        // shows as 25 characters.
        return new ShortcutInfo.Builder(context, id(titleId))
                .setShortLabel(label.length() > 25 ? label.substring(0, 24) + '…' : label)
                .setLongLabel(label)
                .setIcon(icon(context, label, icon))
                .setIntent(intent(context, titleId))
                .build();
    }

    private static Icon icon(Context context, String label, Bitmap art) {
        if (art != null) {
            return Icon.createWithAdaptiveBitmap(framed(art));
        }
        return letterIcon(context, label);
    }

    /**
     * The art made an adaptive foreground: a surface filled with the art's average colour, with
     * the art centred on it at 2/3 size.
     */
    private static Bitmap framed(Bitmap art) {
        // 108dp times the xxxhdpi factor of 4 gives 432 px.
        int size = 432; // 108dp of foreground at xxxhdpi
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // A 16x16 copy gives 256 pixels to average. createScaledBitmap can return the source
        // itself, so only a distinct copy is recycled.
        Bitmap cover = Bitmap.createScaledBitmap(art, 16, 16, true);
        int[] pixels = new int[16 * 16];
        cover.getPixels(pixels, 0, 16, 0, 0, 16, 16);
        if (cover != art) {
            cover.recycle();
        }
        canvas.drawColor(ShortcutArt.average(pixels));
        // At 432 px an 800x400 image is drawn as 288x144 at (72, 144)-(360, 288), leaving the
        // average colour around it.
        int[] dest = ShortcutArt.fit(art.getWidth(), art.getHeight(), size);
        canvas.drawBitmap(art, null, new Rect(dest[0], dest[1], dest[2], dest[3]),
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Fallback glyph: the title's first letter on the app's accent colour. */
    private static Icon letterIcon(Context context, String label) {
        int size = 432; // 108dp of foreground at xxxhdpi
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.bn_banana));
        // A null or blank label draws "?".
        String letter = label == null ? "" : label.trim();
        letter = letter.isEmpty() ? "?"
                : letter.substring(0, letter.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(context.getColor(R.color.bn_on_banana));
        text.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        text.setTextSize(size * 0.36f);
        text.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        text.getTextBounds(letter, 0, letter.length(), bounds);
        // Text bounds are measured from the baseline, with top negative. Subtracting exactCenterY
        // puts the glyph's visual centre on the canvas centre.
        canvas.drawText(letter, size / 2f, size / 2f - bounds.exactCenterY(), text);
        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
