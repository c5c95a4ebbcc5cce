package dev.peanuts.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.peanuts.build.ShaderCapture;
import dev.peanuts.smooth.Smooth;

import java.io.File;

/**
 * A full-screen cover shown while a game starts: the game's artwork (or its letter tile) with the peanut mark and
 * the title. If the start fails, the same cover becomes a recovery card that can share the newest run log or close.
 */
public final class StartCover extends FrameLayout implements Choreographer.FrameCallback {
    private static final int ELEVATION_DP = 6;
    private static final int COVER_DP = 176;
    private static final int RADIUS_DP = 18;

    private static final long BREATH_MS = 1300;   // half of the mark's breath: in, or out
    private static final float BREATH = 0.03f;    // at most 3% growth
    private static final int FADE_MS = 400;
    // Poll interval while the cover is up and waiting for the boot.
    private static final int FAST_POLL_MS = 250;

    private static final PathInterpolator EASE = new PathInterpolator(0.45f, 0, 0.55f, 1);
    // At most one cover at a time.
    private static StartCover shown;
    private static FrameLayout root;
    private static int rootAt;
    private static Runnable close;
    private static boolean leaving;

    public static void add(Activity host, FrameLayout on, int z, View side, Runnable closeService) {
        // A second add for the same host is ignored; a different host replaces the static state.
        if (shown != null && shown.host == host) return;
        root = on;
        rootAt = z;
        close = closeService;
        if (!Smooth.hides(host, "start_log")) return;
        if (ShaderCapture.active(host)) return;
        leaving = false;
        Motion.refresh(host);
        StartCover cover = new StartCover(host, host.getIntent().getStringExtra("title_id"),
                host.getIntent().getStringExtra("name"), Motion.on() ? LaunchLift.from(host.getIntent()) : null,
                false, true);
        shown = cover;
        // Clamping the index keeps addView in range when z is past the current child count.
        on.addView(cover, Math.min(z, on.getChildCount()), new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        side.setVisibility(View.GONE);
        GameScreen.refresh();
    }

    static StartCover layer(Activity host, String titleId, String name, Lift lift, boolean marks) {
        return new StartCover(host, titleId, name, lift, true, marks);
    }

    /**
     * Reports the end of a start to the cover: a failure turns it into the recovery card, a stop fades it out.
     */
    public static void tail(Activity host, View side, boolean stopped, boolean failed, boolean yielded) {
        if (root == null) return;
        if (!Smooth.hides(host, "start_log")) return;
        if (!yielded) side.setVisibility(View.GONE);
        if (failed) {
            // A failure with no cover for this host, for example when add returned early, still
            // builds one on the layout add recorded for this host, so the recovery card appears
            // there. Nothing happens if add never set root.
            if (shown == null || shown.host != host) {
                StartCover c = new StartCover(host, host.getIntent().getStringExtra("title_id"),
                        host.getIntent().getStringExtra("name"), null, false, true);
                shown = c;
                root.addView(c, Math.min(rootAt, root.getChildCount()), new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            }
            // Stop any fade in progress so the recovery card stays fully visible.
            shown.animate().cancel();
            shown.setAlpha(1f);
            // Clearing leaving lets a later stop fade the recovery card out.
            leaving = false;
            shown.failed(stopped);
        } else if (stopped && shown != null && !leaving) {
            // The fade holds its own reference. The end action then removes this cover even if
            // another has become shown meanwhile, and clears shown only if it is still this one.
            StartCover leavingCover = shown;
            leaving = true;
            leavingCover.setAnimating(false);
            // With motion off the duration is 0, but the end action still runs and removes the
            // cover.
            leavingCover.animate().alpha(0f).setDuration(Motion.on() ? FADE_MS : 0).setInterpolator(Motion.IN)
                    .withEndAction(() -> {
                        leavingCover.setVisibility(View.GONE);
                        if (leavingCover.getParent() == root) root.removeView(leavingCover);
                        if (shown == leavingCover) shown = null;
                        GameScreen.refresh();
                    }).start();
        }
    }

    /** The poll interval to use: faster while a cover is waiting on the boot, otherwise the planned one. */
    public static int next(int planned) {
        // A cover counts as waiting until the recovery card exists or it starts leaving.
        return shown != null && !leaving && shown.card == null ? FAST_POLL_MS : planned;
    }

    /** Whether a cover is up and still waiting for the boot to answer. */
    static boolean waiting() {
        return shown != null && !leaving && shown.card == null;
    }

    /**
     * Whether the recovery card takes gamepad input; pulls focus onto its first button if it lost it.
     */
    public static boolean takesPad() {
        if (shown == null || shown.card == null) return false;
        // Returns true whenever the card exists, even when focus is already inside it.
        if (shown.first != null && !shown.card.hasFocus()) shown.first.requestFocus();
        return true;
    }

    private final Activity host;
    private final boolean home;
    private final boolean marks;
    private final BananaBackgroundView back;
    private final View ground;
    private final ImageView img;
    private final Round round;
    private Lift lift;
    private boolean rested;
    private boolean posted;

    /** Launch geometry handed over from the tapped tile, and the rest pose measured here. */
    static final class Lift {
        final long at;
        final LaunchPose.From from;
        final int screenW;
        final int screenH;
        boolean measured;
        float restX;
        float restY;
        float restSize;
        float restRadius;
        Lift(long at, LaunchPose.From from, int screenW, int screenH) {
            this.at = at;
            this.from = from;
            this.screenW = screenW;
            this.screenH = screenH;
        }
    }

    private final View peanut;
    private final TextView letter;
    private final TextView title;
    private final LinearLayout col;
    private LinearLayout card;  // the recovery surface, once a start fails
    private View first;

    private final ViewTreeObserver.OnPreDrawListener posing =
            () -> { pose(); return true; };

    private StartCover(Activity host, String titleId, String name, Lift lift, boolean fromTile, boolean declined) {
        super(host);
        this.host = host;
        this.lift = lift;
        this.home = fromTile;
        this.marks = declined;
        Motion.refresh(host);
        // A clickable cover consumes touches so they don't reach views beneath it.
        setClickable(true);
        setFocusable(false);
        setDefaultFocusHighlightEnabled(false);

        FrameLayout ground = new FrameLayout(host);
        ground.setBackgroundColor(PUi.col(host, R.color.bn_bg));
        back = new BananaBackgroundView(host);
        BackgroundFlow.clock(back);
        ground.addView(back, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        back.setRunning(Motion.on());
        this.ground = ground;
        addView(ground, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        col = new LinearLayout(host);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int m = PUi.dp(host, 24);
        col.setPadding(m, m, m, m);
        col.setClipChildren(false);
        col.setClipToPadding(false);

        Bitmap cover = cover(host, titleId);
        int coverPx = PUi.dp(host, COVER_DP);
        // The mark sits in the artwork's corner when there is artwork, centered and larger when there is none.
        int glyphPx = PUi.dp(host, cover != null ? 104 : 140);
        // The artwork's margins leave room for the mark to overhang its corner. The right margin
        // gets the full overhang and the bottom two thirds, so 44 px gives 29 px after integer
        // division.
        int over = PUi.dp(host, 44);  // how far the mark's corner extends past the artwork
        round = new Round(PUi.dp(host, RADIUS_DP));
        FrameLayout stage = new FrameLayout(host);
        stage.setClipChildren(false);
        if (cover != null) {
            ImageView iv = new ImageView(host);
            img = iv;
            iv.setImageBitmap(cover);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOutlineProvider(round);
            iv.setClipToOutline(true);
            iv.setElevation(PUi.dp(host, ELEVATION_DP));
            LayoutParams lp = new LayoutParams(coverPx, coverPx);
            lp.rightMargin = over;
            lp.bottomMargin = over * 2 / 3;
            stage.addView(iv, lp);
        } else {
            img = null;
        }

        peanut = new Shell(host);
        peanut.setBackground(PUi.round(PUi.col(host, R.color.bn_card), glyphPx / 2f,
                PUi.col(host, R.color.bn_banana_deep), PUi.dp(host, 3)));
        peanut.setElevation(PUi.dp(host, 10));
        peanut.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(peanut, new LayoutParams(glyphPx, glyphPx, cover != null ? Gravity.END | Gravity.BOTTOM
                : Gravity.CENTER));

        // Without artwork, a lifted launch carries the grid's letter tile instead.
        if (cover == null && lift != null) {
            letter = PUi.tile(host, name, 140);
            letter.setElevation(PUi.dp(host, ELEVATION_DP));
            stage.addView(letter, new LayoutParams(glyphPx, glyphPx, Gravity.CENTER));
        } else {
            letter = null;
        }

        col.addView(stage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        // As with the title id, the literal "null" counts as no name.
        if (name != null && !name.isEmpty() && !"null".equals(name)) {
            title = PUi.text(host, name, 22, R.color.bn_text, 700);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(PUi.dp(host, 420),
                    LayoutParams.WRAP_CONTENT);
            tl.topMargin = PUi.dp(host, 18);
            col.addView(title, tl);
        } else {
            title = null;
        }

        setContentDescription((name == null ? "" : name + ": ") + "starting");
        if (home) setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(col, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The declined flag is stored as marks. When false, the peanut and title start hidden and
        // endLift keeps them that way.
        if (!declined) {
            peanut.setAlpha(0f);
            if (title != null) title.setAlpha(0f);
        }
        // A lifted launch starts with the marks hidden; the pose fades them in.
        if (lift != null) {
            // Only a cover opened from a tile fades its background in with the pose.
            if (home) ground.setAlpha(0f);
            peanut.setAlpha(0f);
            if (title != null) title.setAlpha(0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lift != null) getViewTreeObserver().addOnPreDrawListener(posing);
        // Breathing does not restart after a failure or while fading out.
        if (card == null && !leaving) setAnimating(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(posing);
        setAnimating(false);
        back.setRunning(false);
        super.onDetachedFromWindow();
    }

    private View riser() { return img != null ? img : letter; }

    /** Writes this frame's interpolated launch pose onto the artwork or letter tile. */
    private void pose() {
        final Lift l = lift;
        final View riser = riser();
        if (l == null || riser == null) { endLift(); return; }
        if (!l.measured && !measure(l, riser)) { endLift(); return; }
        float density = getResources().getDisplayMetrics().density;
        LaunchPose p = LaunchPose.at(SystemClock.uptimeMillis() - l.at,
                l.from, l.restX, l.restY, l.restSize, l.restRadius, density, !Motion.on());
        float s = p.size / l.restSize;
        // With the pivot at the top-left corner, the translation is simply the target corner minus
        // the rest corner. For example, a 352 px rest size and a 176 px pose size give s = 0.5.
        riser.setPivotX(0f);
        riser.setPivotY(0f);
        riser.setScaleX(s);
        riser.setScaleY(s);
        riser.setTranslationX(p.x - l.restX);
        riser.setTranslationY(p.y - l.restY);
        // Both risers carry ELEVATION_DP of elevation, so subtracting it makes the total z equal
        // the pose's z.
        riser.setTranslationZ(p.z - PUi.dp(host, ELEVATION_DP));
        if (riser == img) {
            // The outline is scaled together with the view, so the radius is set in unscaled
            // units. A 12 px pose radius at s = 0.5 becomes 24.
            round.r = p.radius / s;
            img.invalidateOutline();
        }
        // The letter tile also fades with the cover value, so it can never be more visible than
        // the artwork pose allows.
        riser.setAlpha(riser == letter ? p.letter * p.cover : p.cover);
        if (home) ground.setAlpha(p.ground);
        // With a letter tile, the peanut fades in exactly as the letter fades out.
        float glyph = letter != null ? (1f - p.letter) : p.mark;
        if (marks) {
            peanut.setAlpha(glyph);
            peanut.setTranslationY(letter != null ? 0f : p.rise);
            if (title != null) {
                title.setAlpha(p.mark);
                title.setTranslationY(p.rise);
            }
        }
        if (p.done) endLift();
        else postInvalidateOnAnimation();
    }

    /** Takes the rest pose once laid out at the screen size the launch recorded; false if that is not the case. */
    private boolean measure(Lift l, View riser) {
        int w = getWidth();
        if (w <= 0 || riser.getWidth() <= 0) return false;
        // A rest pose taken at a different size would misplace the riser. Returning false makes
        // pose end the lift and snap to rest instead. A 2 px slack allows for rounding.
        if (Math.abs(getWidth() - l.screenW) > 2 || Math.abs(getHeight() - l.screenH) > 2) {
            return false;
        }
        int[] at = new int[2];
        ((View) riser.getParent()).getLocationOnScreen(at);
        l.restX = at[0] + riser.getLeft();
        l.restY = at[1] + riser.getTop();
        l.restSize = riser.getWidth();
        l.restRadius = PUi.dp(host, riser == img ? RADIUS_DP : RADIUS_DP - 2);
        l.measured = true;
        return true;
    }

    private void endLift() {
        // Runs at most once. Clearing lift also keeps onAttachedToWindow from re-adding the
        // listener.
        if (rested) return;
        lift = null;
        rested = true;
        getViewTreeObserver().removeOnPreDrawListener(posing);
        View riser = riser();
        if (riser != null) {
            riser.setScaleX(1f);
            riser.setScaleY(1f);
            riser.setTranslationX(0f);
            riser.setTranslationY(0f);
            riser.setTranslationZ(0f);
            // The letter tile only carries the launch; at rest it stays hidden and the peanut
            // takes its place.
            riser.setAlpha(riser == letter ? 0f : 1f);
        }
        if (img != null) {
            round.r = PUi.dp(host, RADIUS_DP);
            img.invalidateOutline();
        }
        ground.setAlpha(1f);
        peanut.setTranslationY(0f);
        // When marks is false, the peanut and title stay hidden after the lift.
        peanut.setAlpha(marks ? 1f : 0f);
        if (title != null) {
            title.setTranslationY(0f);
            title.setAlpha(marks ? 1f : 0f);
        }
    }

    /** Posts the breathing frame callback only while attached, animated and wanted. */
    private void setAnimating(boolean want) {
        boolean on = want && Motion.on() && isAttachedToWindow();
        if (on && !posted) {
            posted = true;
            Choreographer.getInstance().postFrameCallback(this);
        } else if (!on && posted) {
            posted = false;
            Choreographer.getInstance().removeFrameCallback(this);
        }
        if (!on) {
            peanut.setScaleX(1f);
            peanut.setScaleY(1f);
        }
    }

    @Override
    public void doFrame(long ft) {
        // A posted frame callback fires once, so the flag is cleared on entry. Returning early
        // leaves it false, which lets setAnimating post again later.
        posted = false;
        if (card != null || leaving) return;
        // One breath cycle is 2 × 1300 = 2600 ms. v runs 0..2 and is folded back after 1, so the
        // mark grows and then shrinks. At 1950 ms into a cycle, v = 1.5 folds to 0.5, which the
        // symmetric ease keeps at 0.5, so the scale is 1.015.
        float v = SystemClock.uptimeMillis() % (BREATH_MS * 2) / (float) BREATH_MS;
        float w = EASE.getInterpolation(v <= 1f ? v : 2f - v);
        float s = 1f + BREATH * w;
        peanut.setScaleX(s);
        peanut.setScaleY(s);
        posted = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    /** Turns the cover into the recovery card: what happened, Share log and Close. */
    private void failed(boolean home) {
        setAnimating(false);
        back.setRunning(false);
        // A repeated failure still stops the animations but adds no second card.
        if (card != null) return;
        card = PUi.card(host);
        card.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView head = PUi.text(host, home ? "The game stopped" : "The game stopped while starting",
                18, R.color.bn_text, 700);
        head.setGravity(Gravity.CENTER);
        card.addView(head, PUi.wrap());

        TextView why = PUi.small(host, "Share log sends what happened, so it can be looked into.");
        why.setGravity(Gravity.CENTER);
        PUi.add(card, why, 6, PUi.wrap());

        View share = PUi.button(host, "Share log", PUi.Kind.PRIMARY,
                Feel.button(v -> share(host)));
        Button close = PUi.button(host, "Close", PUi.Kind.TONAL, Feel.button(v -> {
            if (StartCover.close != null) StartCover.close.run();
        }));
        focusLook(share);
        focusLook(close);
        PUi.add(card, PUi.pair(host, share, close), 14);

        card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(PUi.dp(host, 420),
                LayoutParams.WRAP_CONTENT);
        lp.topMargin = PUi.dp(host, 18);
        col.addView(card, lp);
        first = share;
        share.requestFocus();
    }

    /** Gives a button a visible focus ring for D-pad navigation. */
    private static void focusLook(View v) {
        GradientDrawable fill = new GradientDrawable();
        // This keeps the accent's RGB and sets alpha to 0x26, about 15%.
        fill.setColor(0x26000000 | (v.getContext().getColor(R.color.bn_accent) & 0x00FFFFFF));
        fill.setStroke(PUi.dp(v.getContext(), 3), 0xFFFFFFFF);
        fill.setCornerRadius(PUi.dp(v.getContext(), 14));
        GradientDrawable glow = new GradientDrawable();
        glow.setStroke(PUi.dp(v.getContext(), 2), 0xFF1B1208);
        glow.setCornerRadius(PUi.dp(v.getContext(), 12));
        LayerDrawable look = new LayerDrawable(
                new Drawable[] { fill, glow });
        // Insets the dark ring 3dp so it sits inside the 3dp white stroke.
        look.setLayerInset(1, PUi.dp(v.getContext(), 3), PUi.dp(v.getContext(), 3),
                PUi.dp(v.getContext(), 3), PUi.dp(v.getContext(), 3));
        v.setDefaultFocusHighlightEnabled(false);
        // Drawn as a foreground so it sits over the button's own background.
        v.setOnFocusChangeListener((x, on) -> x.setForeground(on ? FocusFrame.at(x, look) : null));
    }

    private static void share(Activity host) {
        File log = BuildLogUi.newestRunLog(host, host.getIntent().getStringExtra("title_id"));
        if (log == null) {
            Toast.makeText(host, "No log of this game yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is encoded so characters such as spaces don't break the path segment.
        Uri uri = Uri.parse("content://" + host.getPackageName() + ".logs/" + Uri.encode(log.getName()));
        // The read grant is carried on ClipData as well as EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik log " + log.getName());
        send.setClipData(ClipData.newRawUri(log.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            host.startActivity(Intent.createChooser(send, "Share " + log.getName()));
        } catch (RuntimeException e) {
            Toast.makeText(host, "The log could not be shared from here. Settings › Share log sends it.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the title's icon from {@code icons/<titleId>.png}, downsampled by powers of two (at most 16) while it
     * stays at least 352dp on both sides.
     */
    private static Bitmap cover(Context c, String titleId) {
        // Also rejects the literal "null" an extra may carry.
        if (titleId == null || titleId.isEmpty() || "null".equals(titleId)) return null;
        File f = new File(c.getFilesDir(), "icons/" + titleId + ".png");
        if (!f.isFile()) return null;
        int px = Math.round(352 * c.getResources().getDisplayMetrics().density);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int sample = 1;
        while (sample < 16 && o.outWidth / (sample * 2) >= px && o.outHeight / (sample * 2) >= px) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }

    /** A rounded outline whose radius can change while the launch pose runs. */
    private static final class Round extends ViewOutlineProvider {
        float r;
        Round(float r) { this.r = r; }
        @Override
        public void getOutline(View view, Outline o) {
            o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
        }
    }

    /** The peanut mark, drawn from code. */
    private static final class Shell extends View {
        private final PeanutArt art = new PeanutArt();
        Shell(Context c) {
            super(c);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The art is drawn in a 108-unit box, scaled to fill 116% of the view and centered.
            float s = Math.min(getWidth(), getHeight()) / 108f * 1.16f;
            c.save();
            // This moves the art point (54, 55) to the view's center before scaling.
            c.translate(getWidth() / 2f - 54f * s, getHeight() / 2f - 55f * s);
            c.scale(s, s);
            art.draw(c, 0, 0, 0, 0xFF);
            c.restore();
        }
    }
}
