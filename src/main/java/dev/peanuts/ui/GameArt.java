package dev.peanuts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;

import dev.peanuts.PeanutsPrefs;
import dev.peanuts.launch.RecentGames;

import java.io.File;
import java.util.Locale;

/**
 * The game's own art as the background: one picture per title, made off the UI thread, then
 * painted screen-fit at draw time, with a fade between two pictures.
 */
final class GameArt {

    /** The dark ground under the art, also the tint laid over it. */
    private static final int GROUND = 0xFF0E0D0C;

    /** The light color the art is measured against. */
    private static final int QUIET = 0xFFB8AFA3;

    /** The fade between two pictures, in ms. */
    static final int FADE_MS = 320;

    /**
     * Loader results are posted here, so now, was and fadeAt are only written on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * One Paint is shared by every draw, so its alpha is set before each bitmap and put back to
     * 255 after.
     */
    private static final Paint BITMAP = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** The id whose picture is being made, null when none is. */
    private static volatile String loading;

    private static Art now;
    private static Art was;
    private static long fadeAt;

    /** The id the UI wants, read off-UI by the loader. */
    private static volatile String focused;

    private GameArt() {
    }

    /** The backdrop follows the card the menu moved to: selection is the wanted game. */
    static void focus(String id) {
        // A null or empty id leaves the earlier focus in place.
        if (id == null || id.isEmpty()) {
            return;
        }
        // Uppercased because want() compares loading with equals; otherwise another case of the
        // same id would start a second load.
        focused = id.toUpperCase(Locale.ROOT);
        if (Themes.app != null && "gameart".equals(Themes.current(Themes.app))) {
            want(Themes.app, focused);
        }
    }

    /** A changed cover or icon for {@code id} means the shown backdrop is out of date. */
    static void pictureChanged(String id) {
        // now and was are plain fields, so any caller off the UI thread hops onto it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            UI.post(() -> pictureChanged(id));
            return;
        }
        Art shown = now;
        if (shown == null || !shown.id.equalsIgnoreCase(id) || Themes.app == null) {
            return;
        }
        // Cleared so that want() does not skip the id as already shown.
        now = null;
        want(Themes.app, shown.id);
    }

    /** {@code true} while the backdrop fades, so the owner keeps animating it. */
    static boolean fading() {
        return was != null && SystemClock.uptimeMillis() - fadeAt < FADE_MS;
    }

    /** Paints the art screen-fit, falling back to the recent game until a selection is wanted. */
    static void paint(Canvas canvas, Context context, float x, float y, float w, float h) {
        canvas.drawColor(GROUND);
        Art art = now;
        // Paint starts a load when nothing is shown or loading. A null focus loads the recent
        // game.
        if (art == null && loading == null) {
            want(context.getApplicationContext(), focused);
        }
        RectF to = new RectF(x, y, x + w, y + h);
        long since = SystemClock.uptimeMillis() - fadeAt;
        Art fading = was;
        if (fading != null && since < FADE_MS && fading.picture != null) {
            BITMAP.setAlpha(255);
            Shade.cover(canvas, fading.picture, to, BITMAP);
        }
        if (art != null && art.picture != null) {
            // The new picture fades in over the old one: 160 ms into 320 gives alpha 255 * 160 /
            // 320 = 127.
            BITMAP.setAlpha(fading == null || since >= FADE_MS ? 255 : (int) ((long) 255 * since / FADE_MS));
            Shade.cover(canvas, art.picture, to, BITMAP);
        }
        BITMAP.setAlpha(255);
        if (since >= FADE_MS) {
            was = null;
        }
    }

    /** Starts making {@code id}'s art off-UI, or the recent game's when none is wanted. */
    private static void want(final Context context, String id) {
        // A null id uses "" as its loading key, so repeated recent-game requests share one load.
        final String wanted = id == null ? "" : id;
        if (wanted.equals(loading) || (now != null && id != null && now.id.equalsIgnoreCase(id))) {
            return;
        }
        loading = wanted;
        final String expected = wanted;
        new Thread(() -> {
            String pick = id != null ? id : RecentGames.latest(context);
            final Bitmap picture = pick == null ? null : make(context, pick);
            final String chose = pick;
            UI.post(() -> {
                // A newer want() has replaced loading, so this result is dropped.
                if (!expected.equals(loading)) {
                    return;
                }
                loading = null;
                Art current = now;
                // The same title already shown with a picture stays, with no fade.
                if (current != null && chose != null && current.id.equalsIgnoreCase(chose) && now.picture != null) {
                    return;
                }
                was = now;
                now = new Art(chose == null ? "" : chose, picture);
                // fadeAt 0 means no fade. since is then far past FADE_MS, so paint() draws the new
                // picture at full alpha.
                fadeAt = !Backdrop.reduced(context) && was != null ? SystemClock.uptimeMillis() : 0;
                if (fadeAt == 0) {
                    was = null;
                }
                changed();
            });
        }, "peanuts-game-art").start();
    }

    /**
     * Loads one title's banner, or its icon blurred, and darkens it toward the ground. Off the
     * UI thread.
     */
    static Bitmap make(Context context, String titleId) {
        File cardArt = GamePictures.banner(context, titleId);
        boolean banner = cardArt.isFile();
        File file = banner ? cardArt : new File(PeanutsPrefs.iconsDir(context), titleId + ".png");
        Bitmap art = Shade.read(file, banner ? 1920 : 256);
        if (art == null) {
            return null;
        }
        // A banner is copied as mutable, because the Canvas below can only draw on a mutable
        // bitmap.
        Bitmap blurred = banner ? art.copy(Bitmap.Config.ARGB_8888, true) : Shade.blurred(art, 256, 2);
        if (blurred == null) {
            return null;
        }
        float least = Shade.least(blurred, GROUND, QUIET);
        // Lays the ground color over the art with least as its alpha: 0.5 gives alpha round(127.5)
        // = 128.
        new Canvas(blurred).drawColor((Math.round(least * 255) << 24) | (GROUND & 0x00FFFFFF));
        return blurred;
    }

    private static void changed() {
        Backdrop.redraw();
        if (was == null) {
            return;
        }
        // The callback posts itself again each frame while the fade runs, then stops.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                Backdrop.redraw();
                if (fading()) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        });
    }

    /** A backdrop picture and the title it belongs to. */
    private static final class Art {
        final String id;
        final Bitmap picture;

        Art(String id, Bitmap picture) {
            this.id = id;
            this.picture = picture;
        }
    }
}
