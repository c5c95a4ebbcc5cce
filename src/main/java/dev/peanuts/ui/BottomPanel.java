/*
 * Runs a presentation on a secondary display that shows one of seven stacked pages at a time over
 * an animated background, with a dimming scrim and a settings strip. Callers push state through
 * showCard, showBuild and updateBuild, showExplain, showLaunch and showLogo. Each binds its model
 * into views that build() creates once from onCreate, then hands the page change to switchTo,
 * which cross-fades and records the current page in `page`. The shown models are kept so that
 * button taps, late icons and pad or touch changes act on what is on screen. dispatchTouchEvent
 * watches every touch and pops the background on a quick tap over empty space.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.daltavik.android.BananaBackgroundView;
import dev.daltavik.android.R;
import dev.peanuts.launch.PlayLedger;
import dev.peanuts.local.LdnGames;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The bottom display: a Presentation on a secondary display. It shows one page at a time — the
 * logo, a game card, build progress, the launch screen, an explanation, the cracked count, or a
 * page's own view — over the banana background. Everything here is built in code.
 */
public final class BottomPanel extends Presentation {

    /**
     * Alpha the black scrim reaches while dimmed, so half of the panel's brightness remains.
     */
    private static final float DIM = 0.5f;

    /**
     * Page indices into `pages`; the order must match the array built in build(), where LAUNCH
     * holds the StartView itself and every other slot holds a scroll-wrapped page.
     */
    static final int LOGO = 0, CARD = 1, BUILD = 2, LAUNCH = 3, EXPLAIN = 4, CRACKED = 5, VIEW = 6;

    /**
     * Children of root, bottom to top, are the background, the page stage, the settings strip and
     * the scrim, so the scrim darkens the strip too.
     */
    private FrameLayout root, stage;
    private BananaBackgroundView bg;
    private StartView start;
    private Button settingsBtn;
    /**
     * Indexed by the page constants; null until build() runs, and switchTo does nothing while it
     * is null.
     */
    private View[] pages;

    private View scrim;

    /** Whether the background and launch animation may run; kept so onStart can apply it. */
    private boolean active = true;
    /**
     * Kept even before the scrim exists, so a dim() call made before onCreate is applied when the
     * scrim is created.
     */
    private boolean dimmed;
    /** Whether a game pad is the current input, so key glyphs are shown on the buttons. */
    private boolean pad = true;
    /**
     * Set by build() from the window size in dp: tall allows the settings strip, wide puts the
     * buttons beside the cover, small may shrink the cover.
     */
    private boolean tall, wide, small;
    /** How large the cover is, in dp. See {@link #build}. */
    private int coverDp;
    /**
     * The card container that slide() fades and moves between games.
     */
    private LinearLayout cardBox;
    /**
     * -1 until the first switchTo, so the first page change has nothing to hide.
     */
    private int page = -1;

    private TextView cardTile, cardName, cardState, cardLine1, cardLine2, cardNearby,
            cardTogetherLine;
    private View cardBadge;
    private LinearLayout cardLine1Row, cardStats, cardMark;
    /**
     * Value views made by stats(), in the order total, last run, last played; bindCard writes them
     * by index.
     */
    private final TextView[] statValue = new TextView[3];
    private PUi.Action cardPrimary, cardSecond, cardTogether;

    private TextView buildTile, buildName, buildStatus, buildBody, buildPct;
    private ProgressBar buildBar;
    private PUi.Action buildStop, buildOff, buildOpen;

    private LinearLayout exCard, exNowBox, exChips, exKeys, exList;
    private ImageView exIcon;
    private TextView exTitle, exPlace, exText, exNow, exDefault;
    private PUi.Segmented exSwitch;

    private TextView crCount, crNext;
    private View crFill;
    private LinearLayout crChips;
    /**
     * One Runnable instance, so Cracked.listen and Cracked.unlisten receive the same object.
     */
    private final Runnable crUpdate = this::bindCracked;

    private FrameLayout viewBox;

    /** The settings strip along the bottom edge. */
    private View hint;
    /**
     * Whether the strip is meant to be visible, compared by setHint so repeated calls with the
     * same state do nothing.
     */
    private boolean hintOn;

    /**
     * The models on screen; click handlers and icon() read them at the time of use rather than
     * capturing them when the views are built.
     */
    private BottomScreen.Card shownCard;
    private BottomScreen.BuildInfo shownBuild;
    private BottomScreen.Explain shownExplain;
    /**
     * Title id of the game on the launch screen; icon() and showLaunch compare against it, and it
     * may be null before any launch.
     */
    private String launchId;
    /** Set while a card is sliding off; the newest card, bound once the slide finishes. */
    private BottomScreen.Card slidingTo;

    /** The display size the panel was built for; see {@link #fits}. */
    private final int madeW, madeH, madeDpi;

    /**
     * Records the display's real pixel size and density for fits() to compare against later.
     */
    BottomPanel(Activity host, Display display) {
        super(host, display, R.style.Theme_Banana);
        DisplayMetrics m = new DisplayMetrics();
        display.getRealMetrics(m);
        this.madeW = m.widthPixels;
        this.madeH = m.heightPixels;
        this.madeDpi = m.densityDpi;
    }

    /**
     * The current page constant, or -1 before any page has been shown.
     */
    int page() { return page; }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Themes.apply(getContext());
        // The window takes no input focus, so key events stay with the host activity's window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The content is laid out edge to edge; the pages supply their own padding.
        getWindow().setDecorFitsSystemWindows(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                PUi.col(getContext(), R.color.bn_bg)));

        Context ctx = getContext();
        root = new FrameLayout(ctx);
        root.setBackgroundColor(PUi.col(ctx, R.color.bn_bg));

        bg = new BananaBackgroundView(ctx);
        // A pop of the background gives a light tick and reports it to BottomScreen.
        bg.setOnPop(() -> {
            bg.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            BottomScreen.popped();
        });
        root.addView(bg, fill());

        stage = new FrameLayout(ctx);
        root.addView(stage, fill());

        // A scrim over the background and the pages, used by dim().
        scrim = new View(ctx);
        // Plain black; how dark it looks comes only from the view's alpha.
        scrim.setBackgroundColor(0xFF000000);
        // Clickable, so while dimmed the scrim consumes touches instead of letting them reach the
        // pages below; its background also makes emptyAt report no empty spot.
        scrim.setClickable(true);
        // Applies a dim() call made before onCreate.
        scrim.setAlpha(dimmed ? DIM : 0f);
        scrim.setVisibility(dimmed ? View.VISIBLE : View.GONE);
        root.addView(scrim, fill());

        setContentView(root);
        // The pages are built after the content view is set, and they size themselves from the
        // current configuration.
        build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the stored active flag, since onStop stopped both animations.
        setActive(active);
    }

    /**
     * Taps on the background: a press on an empty spot that is released without moving past the
     * touch slop and before the long-press timeout pops the background at that point. Coordinates
     * are relative to the background view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Before onCreate there is nothing to pop, but the event is still passed on below.
        if (bg != null && root != null) {
            // Event coordinates are relative to the window, so subtracting the background's window
            // position gives a point inside the background view.
            bg.getLocationInWindow(at);
            float x = ev.getX() - at[0], y = ev.getY() - at[1];
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A tap is armed only when the press lands where no view with a background
                    // lies and the launch page is not shown.
                    tap.down(x, y, page != LAUNCH && emptyAt(root, x, y));
                    break;
                case MotionEvent.ACTION_MOVE:
                    tap.move(x, y, slop);
                    break;
                case MotionEvent.ACTION_UP:
                    // Pops only when the finger stayed within the slop and lifted before the
                    // long-press timeout.
                    if (tap.up(x, y, slop, ev.getEventTime() - ev.getDownTime(),
                            ViewConfiguration.getLongPressTimeout())) {
                        bg.popAt(x, y);
                    }
                    break;
                default:
                    // Any other action, such as a cancel or a second finger, drops the pending
                    // tap.
                    tap.cancel();
                    break;
            }
        }
        // The tap logic only observes; the event always continues to the views, so buttons under a
        // press still work.
        return super.dispatchTouchEvent(ev);
    }

    /** Whether no visible view with a background lies under the point, searched topmost first. */
    private static boolean emptyAt(ViewGroup parent, float x, float y) {
        // Later children draw above earlier ones, so walking from the end finds the topmost view
        // first.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View c = parent.getChildAt(i);
            // Maps the point into the child's coordinates, counting the parent's scroll: with the
            // parent scrolled down 100 and a child at top 120, y = 50 becomes cy = 30.
            float cx = x + parent.getScrollX() - c.getLeft();
            float cy = y + parent.getScrollY() - c.getTop();
            // A child whose bounds miss the point cannot take the press; GONE views have no size
            // and fall out here too.
            if (cx < 0 || cy < 0 || cx >= c.getWidth() || cy >= c.getHeight()) continue;
            if (c.getVisibility() != View.VISIBLE) continue;
            // A view with a background counts as solid at that point, even if it is not clickable.
            if (c.getBackground() != null) return false;   // a button, a fill or a tile takes the press.
            // A group without a background counts as empty only when nothing inside it under the
            // point has a background.
            if (c instanceof ViewGroup && !emptyAt((ViewGroup) c, cx, cy)) return false;
        }
        // No child claimed the point.
        return true;
    }

    /** Tracks the finger that is down on the background. */
    private final BackgroundTap tap = new BackgroundTap();
    /**
     * Reused buffer for the background's window position, so no array is made per event.
     */
    private final int[] at = new int[2];

    @Override
    protected void onStop() {
        // Both animations stop while the presentation is not started; onStart restores them from
        // `active`.
        if (bg != null) bg.setRunning(false);
        if (start != null) start.setAnimating(false);
        super.onStop();
    }

    /** Runs or stops the background, and the launch animation while the launch page is shown. */
    void setActive(boolean on) {
        // Stored even before the views exist, so onStart can apply it.
        active = on;
        if (bg != null) bg.setRunning(on);
        // The launch animation runs only while the launch page is the current page.
        if (start != null) start.setAnimating(on && page == LAUNCH);
    }

    /** Darkens the panel with the scrim, fading in over 130 ms and out over 90 ms. */
    void dim(boolean on) {
        // Repeated calls with the same state do nothing, so an identical request does not restart
        // the fade.
        if (on == dimmed) return;
        dimmed = on;
        // Before onCreate only the state is recorded; the scrim picks it up when it is created.
        if (scrim == null) return;
        // Cancelling first lets a reversed request fade from the current alpha rather than
        // jumping.
        scrim.animate().cancel();
        // The scrim must be visible before fading in; it is hidden only after a fade-out.
        if (on) scrim.setVisibility(View.VISIBLE);
        float a = on ? DIM : 0f;
        // Without motion, or when the panel is not on screen, the alpha is set at once.
        if (Motion.on() && scrim.isShown()) {
            scrim.animate().alpha(a).setDuration(on ? 130 : 90).setInterpolator(Motion.OUT)
                    .withEndAction(() -> {
                        // Hides the scrim only if it is still undimmed when the fade ends.
                        if (!dimmed) scrim.setVisibility(View.GONE);
                    });
        } else {
            scrim.setAlpha(a);
            if (!on) scrim.setVisibility(View.GONE);
        }
    }

    /** Whether the display still has the pixel size and density the panel was built for. */
    boolean fits() {
        // A missing or invalid display never fits.
        Display d = getDisplay();
        if (d == null || !d.isValid()) return false;
        DisplayMetrics m = new DisplayMetrics();
        d.getRealMetrics(m);
        // All three must match; a change in any of them, such as a rotation or a density change,
        // makes this false.
        return m.widthPixels == madeW && m.heightPixels == madeH
                && m.densityDpi == madeDpi;
    }

    /** Fades the pages and the settings strip in. */
    void appear() {
        // Before onCreate there are no views to fade.
        if (stage == null) return;
        // The strip is created by build() in the same onCreate that creates the stage, so it is
        // set whenever stage is.
        for (View v : new View[]{ stage, hint }) {
            v.animate().cancel();
            if (Motion.on()) {
                // Starts from transparent, so the fade always runs from nothing to full.
                v.setAlpha(0f);
                v.animate().alpha(1f).setDuration(180).setInterpolator(Motion.OUT);
            } else {
                v.setAlpha(1f);
            }
        }
    }

    /** Fades the panel out, then runs {@code done}; runs it at once when nothing can animate. */
    void fadeOut(Runnable done) {
        // When no animation can run, done runs synchronously, so the caller gets the callback in
        // every case.
        if (stage == null || !Motion.on() || !stage.isShown()) {
            done.run();
            return;
        }
        // The strip fades in 120 ms and the stage in 240 ms; done is tied only to the stage's
        // longer fade.
        hint.animate().cancel();
        hint.animate().alpha(0f).setDuration(120);
        stage.animate().cancel();
        stage.animate().alpha(0f).setDuration(240).setInterpolator(Motion.IN)
                .withEndAction(done);
    }

    /**
     * Builds every page and the strip from the current window size; the show methods rely on the
     * views made here.
     */
    private void build() {
        Context ctx = getContext();
        // The layout follows the window's size in dp.
        Configuration cfg = ctx.getResources().getConfiguration();
        int w = cfg.screenWidthDp, h = cfg.screenHeightDp;
        // Wide needs at least 600 dp of width and a width at least 1.25 times the height: 960 by
        // 540 is wide, since 540 × 1.25 = 675, but 640 by 560 is not, since 700 exceeds 640.
        wide = w >= 600 && w >= h * 1.25f;
        // Only a tall window gets the settings strip and the bottom room reserved for it.
        tall = h >= 340;
        // A narrow layout under 480 dp high counts as small, which lets bindCard shrink the cover.
        small = !wide && h < 480;
        // The cover scales with the screen height, within fixed bounds.
        coverDp = wide ? clamp(Math.round(h * .42f), 120, 280)
                : clamp(Math.round(h * .25f), 72, 120);
        // Clears any earlier pages before the stack is rebuilt.
        stage.removeAllViews();
        // A new launch view each build; it goes into the stack unwrapped.
        start = new StartView(ctx);
        // The array order must match the page constants.
        pages = new View[]{
                page(logoPage()), page(cardPage()), page(buildPage()), start, page(explainPage()),
                page(crackedPage()), page(viewPage())
        };
        for (View v : pages) {
            // Every page starts hidden; switchTo makes exactly one visible.
            v.setVisibility(View.GONE);
            stage.addView(v);
        }
        // The settings strip sits outside the page stack, just above it.
        if (hint != null) root.removeView(hint);
        hint = settingsBar(ctx);
        hint.setVisibility(View.GONE);
        // Reset, so the next setHint(true) shows the new strip.
        hintOn = false;
        // Whether the card leaves room for the strip is only known after layout.
        ((ScrollView) pages[CARD]).getChildAt(0).addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> v.post(() -> {
                    if (page == CARD) setHint(cardFits());
                }));
        // Inserted just above the stage and below the scrim.
        root.addView(hint, root.indexOfChild(stage) + 1,
                new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
        // Sets the glyphs for the current input, since the buttons were made before the pad state
        // was applied.
        applyKeys();
    }

    /**
     * Whether the card's content fits above the settings strip. True while the card is not laid
     * out yet.
     */
    private boolean cardFits() {
        // The card page is the scroll view made by page(), whose only child is the padded frame.
        ScrollView sv = (ScrollView) pages[CARD];
        View kid = sv.getChildAt(0);
        // Before the first layout both heights are zero, so the strip is allowed.
        if (!sv.isLaidOut()) return true;
        // Compares the content height without the bottom room reserved by page() against the
        // viewport less the 56 dp strip: at two pixels per dp, a 480 px viewport leaves 368 px,
        // and 400 px of content with 112 px of padding needs 288, so it fits.
        return kid.getHeight() - kid.getPaddingBottom()
                <= sv.getHeight() - PUi.dp(getContext(), 56);
    }

    /** One page of the stack: the content, width-capped and centred in a padded scroll view. */
    private View page(View content) {
        Context ctx = getContext();
        ScrollView sv = new ScrollView(ctx);
        // Filling the viewport gives the padded frame the full height, so short content can be
        // centred vertically.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        FrameLayout pad = new FrameLayout(ctx);
        int m = PUi.dp(ctx, wide ? 24 : 16);
        // Room at the bottom for the settings strip.
        int bottom = tall ? PUi.dp(ctx, 56) : 0;
        pad.setPadding(m, m, m, m + bottom);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER);
        // Caps the content at 880 dp when wide and 560 dp otherwise, centred in wider windows.
        pad.addView(new MaxWidth(ctx, PUi.dp(ctx, wide ? 880 : 560), content), lp);
        sv.addView(pad, fill());
        // content.getParent() is the MaxWidth just made; turning off clipping at every level lets
        // translated, scaled or fading content draw past its parents' bounds.
        for (ViewGroup g : new ViewGroup[]{
                sv, pad, (ViewGroup) content.getParent(), (ViewGroup) content }) {
            g.setClipChildren(false);
            g.setClipToPadding(false);
        }
        return sv;
    }

    /** The settings strip: a quiet settings button along the bottom edge. */
    private View settingsBar(Context ctx) {
        FrameLayout wrap = new FrameLayout(ctx);
        int m = PUi.dp(ctx, wide ? 24 : 16);
        wrap.setPadding(m, 0, m, PUi.dp(ctx, 12));
        // Kept in a field so applyKeys and setPad can swap its glyph.
        settingsBtn = PUi.button(ctx, "Settings",
                PUi.Kind.QUIET,
                v -> { Haptics.play(v, Haptics.Word.TICK); BottomScreen.settings(); });
        // Gap between the gear glyph and the label.
        settingsBtn.setCompoundDrawablePadding(PUi.dp(ctx, 10));
        LinearLayout row = PUi.row(ctx);
        row.addView(settingsBtn, PUi.wrap());
        // The same width cap the pages have.
        wrap.addView(new MaxWidth(ctx, PUi.dp(ctx, wide ? 880 : 560), row),
                new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        return wrap;
    }

    // --- Logo ---------------------------------------------------------------------------

    private View logoPage() {
        Context ctx = getContext();
        LinearLayout col = column(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The badge grows from 96 to 128 dp in the wide layout.
        col.addView(Themes.badge(ctx, wide ? 128 : 96));
        TextView wordmark = PUi.title(ctx, "Peanuts Native");
        wordmark.setGravity(Gravity.CENTER);
        PUi.add(col, wordmark, 16, PUi.wrap());
        if (!"peanuts-native-0.1.11".isEmpty()) {
            TextView v = PUi.text(ctx, "peanuts-native-0.1.11", 13,
                    R.color.bn_text_2, 600);
            v.setGravity(Gravity.CENTER);
            PUi.add(col, v, 4, PUi.wrap());
        }
        return col;
    }

    // --- Card -----------------------------------------------------------------------------

    private View cardPage() {
        // Builds the card once; bindCard fills it. When wide, the stats and buttons sit in the
        // column beside the cover; otherwise they stack under the head.
        Context ctx = getContext();
        LinearLayout col = column(ctx);
        cardBox = PUi.card(ctx);

        LinearLayout head = PUi.row(ctx);
        // Wide centres the text column against the tall cover; narrow aligns it to the top.
        head.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        // Starts at the cover size; bindCard may shrink it to 72 dp.
        cardTile = PUi.tile(ctx, "?", coverDp);
        head.addView(cardTile);
        LinearLayout hc = column(ctx);
        hc.setPadding(PUi.dp(ctx, 16), 0, 0, 0);
        cardName = PUi.text(ctx, "", wide ? 26 : 22, R.color.bn_text, 800);
        cardName.setMaxLines(wide ? 3 : 2);
        cardName.setEllipsize(TextUtils.TruncateAt.END);
        hc.addView(cardName);
        cardMark = PUi.row(ctx);
        // Filled by stateMark on each bind.
        PUi.add(hc, cardMark, 8);
        // Not added here; stateMark moves it into cardMark when the card is installed.
        cardState = PUi.text(ctx, "", 14, R.color.bn_text, 600);
        cardLine1Row = PUi.row(ctx);
        // Sits left of the first line and is shown only for an installed game with a companion.
        cardBadge = companionBadge(ctx);
        cardLine1Row.addView(cardBadge);
        cardLine1 = PUi.small(ctx, "");
        LinearLayout.LayoutParams lp = PUi.wrap();
        lp.leftMargin = PUi.dp(ctx, 8);
        cardLine1Row.addView(cardLine1, lp);
        PUi.add(hc, cardLine1Row, 8);
        cardLine2 = PUi.small(ctx, "");
        PUi.add(hc, cardLine2, 4);
        head.addView(hc, PUi.weight());
        cardBox.addView(head);

        // Wide places the stats in the text column, narrow below the whole head.
        cardStats = stats(ctx);
        if (wide) {
            PUi.add(hc, cardStats, 12);
        } else {
            PUi.add(cardBox, cardStats, 14);
        }

        // Reads the card at click time and ignores the tap while a slide is pending, so a press
        // cannot act on a card that is being replaced; act does nothing for null.
        cardPrimary = PUi.action(ctx, 0, "Play", PUi.Kind.PRIMARY, v -> {
            BottomScreen.Card c = shownCard;
            act(v, c != null && slidingTo == null ? c.primary : null, true);
        });
        // Initial glyph; applyKeys and bindCard replace it to follow the pad state and the card's
        // own icon.
        setKey(cardPrimary, "A");
        cardSecond = keyButton(ctx, "Y", "Game page", v -> {
            BottomScreen.Card c = shownCard;
            act(v, c != null && slidingTo == null ? c.second : null, false);
        });
        if (wide) {
            // Wide: Play and the game page button side by side, the second stretched to the row's
            // height.
            PUi.add(hc, PUi.pair(ctx, cardPrimary, cardSecond), 16);
            cardSecond.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Narrow: Play alone at full width; the game page button is paired with Play together
            // further down.
            PUi.add(cardBox, cardPrimary, 16);
        }
        // No key glyph for this button, on pad or touch.
        cardTogether = keyButton(ctx, null, "Play together", v -> {
            BottomScreen.Card c = shownCard;
            act(v, c != null && slidingTo == null ? c.together : null, false);
        });
        cardTogetherLine = PUi.small(ctx, "");
        cardNearby = PUi.small(ctx, "");
        // Wide: beside the cover, under the primary pair. Narrow: at the bottom of the card.
        LinearLayout below = wide ? hc : cardBox;
        // Wide: Play together alone beside the cover. Narrow: it shares a row with the game page
        // button at the bottom of the card.
        PUi.add(below, wide ? cardTogether : PUi.pair(ctx, cardSecond, cardTogether), 10);
        PUi.add(below, cardTogetherLine, 8);
        PUi.add(below, cardNearby, 4);

        col.addView(cardBox);
        return col;
    }

    // --- Cracked: the total count and the progress toward the next milestone. -------------

    private View crackedPage() {
        Context ctx = getContext();
        LinearLayout col = column(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // The 168 dp disc around the 160 dp drawing leaves a 4 dp ring of card colour and stroke.
        FrameLayout disc = new FrameLayout(ctx);
        GradientDrawable face = new GradientDrawable();
        face.setShape(GradientDrawable.OVAL);
        face.setColor(PUi.col(ctx, R.color.bn_card));
        face.setStroke(PUi.dp(ctx, 1), PUi.col(ctx, R.color.bn_card_stroke));
        disc.setBackground(face);
        disc.addView(new CrackedPeanut(ctx), new FrameLayout.LayoutParams(
                PUi.dp(ctx, 160), PUi.dp(ctx, 160), Gravity.CENTER));
        col.addView(disc, new LinearLayout.LayoutParams(
                PUi.dp(ctx, 168), PUi.dp(ctx, 168)));

        crCount = PUi.text(ctx, "", 32, R.color.bn_text, 800);
        // Tabular digits keep the number's width steady as the count changes.
        crCount.setFontFeatureSettings("tnum");
        crCount.setGravity(Gravity.CENTER);
        PUi.add(col, crCount, 10, PUi.wrap());

        LinearLayout bar = column(ctx);
        LinearLayout head = PUi.row(ctx);
        TextView lbl = PUi.text(ctx, "Next", 13,
                R.color.bn_text_2, 600);
        head.addView(lbl, PUi.weight());
        crNext = PUi.text(ctx, "", 13, R.color.bn_text_2, 600);
        crNext.setFontFeatureSettings("tnum");
        head.addView(crNext, PUi.wrap());
        bar.addView(head, PUi.fill());

        FrameLayout track = new FrameLayout(ctx);
        // A 999 dp radius rounds any track height into a pill.
        track.setBackground(PUi.round(
                PUi.col(ctx, R.color.bn_tint), PUi.dp(ctx, 999),
                0, 0));
        // Full width; its horizontal scale shows progress.
        crFill = new View(ctx);
        crFill.setBackground(PUi.round(
                PUi.col(ctx, R.color.bn_banana), PUi.dp(ctx, 999), 0, 0));
        // The fill is scaled horizontally from its left edge to show progress.
        crFill.setPivotX(0f);
        track.addView(crFill, new FrameLayout.LayoutParams(-1, -1));
        // Clips the scaled fill to the track's rounded outline.
        track.setClipToOutline(true);
        track.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // A radius of half the height gives a pill shape at any size.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        PUi.add(bar, track, 6, new LinearLayout.LayoutParams(-1, PUi.dp(ctx, 8)));
        PUi.add(col, bar, 12);

        // Milestones around the current total.
        crChips = PUi.row(ctx);
        crChips.setGravity(Gravity.CENTER);
        PUi.add(col, crChips, 16, PUi.wrap());
        return col;
    }

    /**
     * Fills the count, the next milestone, the bar and the milestone chips from Cracked; crUpdate
     * runs it again on each change while the page listens.
     */
    private void bindCracked() {
        Context ctx = getContext();
        long total = Cracked.total(ctx);
        crCount.setText(AboutPage.number(total) + " cracked");
        crNext.setText(AboutPage.number(CrackedCount.next(total)));
        // At least 2 %, so a sliver of fill shows even at zero progress: progress 0 draws at 0.02.
        crFill.setScaleX(Math.max(0.02f, CrackedCount.progress(total)));

        // The chips are rebuilt from scratch on every update.
        crChips.removeAllViews();
        for (long v : CrackedCount.around(total)) {
            // A milestone equal to the total counts as reached.
            boolean reached = v <= total;
            TextView chip = PUi.text(ctx, AboutPage.number(v), 12,
                    R.color.bn_text_2, 600);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            // Reached chips have a check icon on the start side, so their start padding is
            // smaller.
            chip.setPadding(PUi.dp(ctx, reached ? 8 : 10),
                    PUi.dp(ctx, 5), PUi.dp(ctx, 10), PUi.dp(ctx, 5));
            GradientDrawable pill = PUi.round(
                    reached ? PUi.col(ctx, R.color.bn_tint) : Color.TRANSPARENT,
                    PUi.dp(ctx, 999), 0, 0);
            // Milestones not yet reached get a dashed outline.
            if (!reached) pill.setStroke(PUi.dp(ctx, 1),
                    PUi.col(ctx, R.color.bn_card_stroke),
                    PUi.dp(ctx, 4), PUi.dp(ctx, 3));
            chip.setBackground(pill);
            if (reached) {
                Drawable ok = Icons.get(ctx, "check", Icons.Ink.NORMAL);
                // Mutating before tinting keeps the tint off other users of the same drawable.
                if (ok != null) ok = ok.mutate();
                if (ok != null) {
                    ok.setTint(PUi.col(ctx, R.color.bn_accent));
                    int s = PUi.dp(ctx, 14);
                    ok.setBounds(0, 0, s, s);
                    chip.setCompoundDrawablesRelative(ok, null, null, null);
                    chip.setCompoundDrawablePadding(PUi.dp(ctx, 5));
                }
            }
            // Reached chips say so aloud, since the check icon alone is not read.
            chip.setContentDescription(AboutPage.number(v) + (reached ? ", reached" : ""));
            LinearLayout.LayoutParams clp = PUi.wrap();
            // Space only between chips, not before the first.
            if (crChips.getChildCount() > 0) clp.setMarginStart(PUi.dp(ctx, 6));
            crChips.addView(chip, clp);
        }
    }

    // --- Explain ----------------------------------------------------------------------------

    private View explainPage() {
        // Builds the explain card once; bindExplain shows or hides its parts for each explain.
        Context ctx = getContext();
        LinearLayout col = column(ctx);

        exCard = PUi.card(ctx);
        int p = PUi.dp(ctx, 16);
        exCard.setPadding(p, p, p, p);

        LinearLayout head = PUi.row(ctx);
        FrameLayout tile = new FrameLayout(ctx);
        tile.setBackground(PUi.round(
                PUi.col(ctx, R.color.bn_tint), PUi.dp(ctx, 14), 0, 0));
        exIcon = new ImageView(ctx);
        // Decorative; the title carries the meaning.
        exIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(exIcon, new FrameLayout.LayoutParams(
                PUi.dp(ctx, 28), PUi.dp(ctx, 28), Gravity.CENTER));
        head.addView(tile, new LinearLayout.LayoutParams(
                PUi.dp(ctx, 48), PUi.dp(ctx, 48)));
        LinearLayout hc = column(ctx);
        hc.setPadding(PUi.dp(ctx, 12), 0, 0, 0);
        exTitle = PUi.text(ctx, "", 18, R.color.bn_text, 700);
        exTitle.setMaxLines(2);
        exTitle.setEllipsize(TextUtils.TruncateAt.END);
        hc.addView(exTitle);
        exPlace = PUi.text(ctx, "", 13, R.color.bn_text_2, 400);
        hc.addView(exPlace);
        head.addView(hc, PUi.weight());
        exCard.addView(head);

        exText = PUi.body(ctx, "");
        exText.setLineSpacing(0f, 1.3f);
        PUi.add(exCard, exText, 12);

        // An Off / On pair for explains that carry a switchable value.
        exSwitch = new PUi.Segmented(ctx, new String[]{ "Off", "On" }, 0, sel -> {
            BottomScreen.Explain e = shownExplain;
            if (e == null || e.flip == null) return;
            if (e.on == null) return;
            if ((sel == 1) != e.on) {
                Haptics.play(exSwitch, Haptics.Word.CLICK);
                e.flip.run();
            }
        });
        PUi.add(exCard, exSwitch, 12);

        // The "Now" box shows the explain's current value when it has no switch.
        exNowBox = PUi.inner(ctx, R.color.bn_tint);
        exNowBox.setPadding(PUi.dp(ctx, 12), PUi.dp(ctx, 10),
                PUi.dp(ctx, 12), PUi.dp(ctx, 10));
        exNowBox.addView(PUi.text(ctx, "Now", 12,
                R.color.bn_text_2, 700));
        exNow = PUi.text(ctx, "", 15, R.color.bn_text, 600);
        exNow.setMaxLines(4);
        exNow.setEllipsize(TextUtils.TruncateAt.END);
        PUi.add(exNowBox, exNow, 2);
        PUi.add(exCard, exNowBox, 12);

        exChips = PUi.row(ctx);
        // A single chip that bindExplain fills with the app default.
        exDefault = PUi.chip(ctx, "");
        exChips.addView(exDefault, PUi.wrap());
        PUi.add(exCard, exChips, 12);

        // Holds the title and subtitle rows when the explain carries rows instead of text
        // controls.
        exList = column(ctx);
        PUi.add(exCard, exList, 4);

        // Controller keys for this explain; filled by bindKeys.
        exKeys = PUi.row(ctx);
        exKeys.setVisibility(View.GONE);
        PUi.add(exCard, exKeys, 14);

        col.addView(exCard);
        return col;
    }

    /** Fills the key row with glyphs and their labels, or hides it when there is nothing to show
     *  or no pad is in use. */
    private void bindKeys(BottomScreen.Explain e) {
        // Clears and refills the key row each call; each entry is a key name and an optional
        // label.
        if (exKeys == null) return;
        exKeys.removeAllViews();
        // Shown only while a pad is the input and the explain lists at least one key.
        boolean show = pad && e != null && e.keys != null && !e.keys.isEmpty();
        exKeys.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        Context ctx = getContext();
        int s = PUi.dp(ctx, 22);
        // Whether the previous entry was a glyph with no label.
        boolean lastGlyph = false;
        for (String[] row : e.keys) {
            ImageView glyph = new ImageView(ctx);
            glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            glyph.setImageDrawable(BottomScreen.keyGlyph(ctx, row[0], 22));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            // Glyphs without a label sit close together; a new group gets more space.
            if (exKeys.getChildCount() > 0) lp.setMarginStart(PUi.dp(ctx, lastGlyph ? 4 : 16));
            exKeys.addView(glyph, lp);
            // An entry with only a key, or with an empty label, is a bare glyph.
            lastGlyph = row.length < 2 || row[1].isEmpty();
            if (!lastGlyph) {
                TextView word = PUi.text(ctx, row[1], 14, R.color.bn_accent, 600);
                word.setSingleLine(true);
                LinearLayout.LayoutParams wlp = PUi.wrap();
                wlp.setMarginStart(PUi.dp(ctx, 6));
                exKeys.addView(word, wlp);
            }
        }
    }

    // --- A page's own view. -------------------------------------------------------------------

    private View viewPage() {
        // The explain page for a page's own view; showExplain replaces viewBox's content.
        Context ctx = getContext();
        LinearLayout col = column(ctx);
        viewBox = new FrameLayout(ctx);
        col.addView(viewBox, new LinearLayout.LayoutParams(-1, -2));
        return col;
    }

    // --- Build --------------------------------------------------------------------------------

    private View buildPage() {
        Context ctx = getContext();
        LinearLayout col = column(ctx);
        LinearLayout card = PUi.card(ctx);

        LinearLayout head = PUi.row(ctx);
        // A fixed 52 dp tile, unlike the card's cover, which scales with the screen.
        buildTile = PUi.tile(ctx, "?", 52);
        head.addView(buildTile);
        LinearLayout hc = column(ctx);
        hc.setPadding(PUi.dp(ctx, 14), 0, 0, 0);
        buildName = PUi.text(ctx, "", 17, R.color.bn_text, 700);
        buildName.setMaxLines(2);
        buildName.setEllipsize(TextUtils.TruncateAt.END);
        hc.addView(buildName);
        buildStatus = PUi.text(ctx, "", 13, R.color.bn_accent, 600);
        PUi.add(hc, buildStatus, 2);
        head.addView(hc, PUi.weight());
        card.addView(head);

        buildBody = PUi.body(ctx, "");
        PUi.add(card, buildBody, 12);

        // A maximum of 100 lets the percent be applied directly.
        buildBar = Strip.card(ctx);
        buildBar.setMax(100);
        PUi.add(card, buildBar, 10);
        buildPct = PUi.small(ctx, "");
        PUi.add(card, buildPct, 6);

        // The handlers read shownBuild at click time, so they act on the latest build bound.
        buildStop = keyButton(ctx, "Y", "Stop build",
                v -> act(v, shownBuild == null ? null : shownBuild.stop, false));
        buildOff = keyButton(ctx, null, "Screens off",
                v -> act(v, shownBuild == null ? null : shownBuild.screensOff, false));
        // updateBuild hides this pair's row, through buildStop's parent, when a build fails.
        PUi.add(card, PUi.pair(ctx, buildStop, buildOff), 14);
        buildOpen = keyButton(ctx, "A", "Open Builds",
                v -> act(v, shownBuild == null ? null : shownBuild.open, false));
        PUi.add(card, buildOpen, 14);

        col.addView(card);
        return col;
    }

    // --- Cards and actions ------------------------------------------------------------------

    /** A tonal action button on a tinted, rippling background, tagged with a key glyph. */
    private static PUi.Action keyButton(Context ctx, String key, String label,
            View.OnClickListener l) {
        // A tonal button on a rounded tint with a ripple, at least 48 dp high.
        PUi.Action b = PUi.action(
                ctx, 0, label, PUi.Kind.TONAL, l);
        b.setMinimumHeight(PUi.dp(ctx, 48));
        b.setBackground(PUi.ripple(ctx, PUi.round(
                PUi.col(ctx, R.color.bn_tint), PUi.dp(ctx, 14), 0, 0)));
        b.label.setTextSize(15);
        b.label.setTypeface(PUi.face(600));
        setKey(b, key);
        return b;
    }

    /**
     * A key glyph or nothing, with no drawable fallback.
     */
    private static void setKey(PUi.Action b, String key) { setKey(b, key, 0); }

    /**
     * The button's icon: a key glyph when a key is given, else the drawable {@code occasion}
     * tinted like the label, else none.
     */
    private static void setKey(PUi.Action b, String key, int occasion) {
        Context ctx = b.getContext();
        // A primary button's glyph uses the banana pair of colours; other buttons use the text and
        // tint pair.
        boolean dark = b.kind == PUi.Kind.PRIMARY;
        Drawable icon = null;
        if (key != null) {
            // A key glyph wins over the fallback drawable.
            icon = new KeyGlyph(ctx, key,
                    PUi.col(ctx, dark ? R.color.bn_on_banana : R.color.bn_text),
                    PUi.col(ctx, dark ? R.color.bn_banana : R.color.bn_tint));
        } else if (occasion != 0) {
            // The drawable is mutated before tinting so the tint stays on this copy.
            icon = ctx.getDrawable(occasion).mutate();
            icon.setTint(b.label.getCurrentTextColor());
        }
        b.icon.setImageDrawable(icon);
        // The icon view is hidden when there is no icon, so no empty space stays beside the label.
        b.icon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds a card into the card views; the same title keeps its tile letter, a new title gets a
     * fresh tile.
     */
    private void bindCard(BottomScreen.Card c) {
        Context ctx = getContext();
        // Same-title rebinds keep the tile; the cover is swapped only when there is an icon and
        // the tile's text colour is not transparent.
        boolean same = shownCard != null && shownCard.titleId.equals(c.titleId);
        shownCard = c;
        cardName.setText(c.name);
        if (!same) setTile(cardTile, c.name, c.icon);
        else if (c.icon != null && cardTile.getCurrentTextColor() != Color.TRANSPARENT) {
            Motion.cover(cardTile, c.icon);
        }
        stateMark(ctx, c);

        // kind 0: installed, 1: found.
        boolean installed = c.kind == 0;
        boolean found = c.kind == 1;
        boolean companion = installed && c.companion != null;
        cardBadge.setVisibility(companion ? View.VISIBLE : View.GONE);
        ((LinearLayout.LayoutParams) cardLine1.getLayoutParams()).leftMargin =
                companion ? PUi.dp(ctx, 8) : 0;
        String line1;
        if (installed) {
            // Installed without a companion gives an empty line, which setLine hides with its row
            // and badge.
            line1 = companion ? "Companion " + c.companion : "";
        } else if (found) {
            line1 = c.found;
        } else {
            line1 = "This app version does not include this game.";
        }
        // The latest of the two timestamps: played 0 and a ledger time of X gives X.
        long mine = Math.max(c.played, c.play == null ? 0 : c.play.last);
        // Stats appear only for an installed game with some play time.
        boolean stats = installed && mine > 0;
        cardStats.setVisibility(stats ? View.VISIBLE : View.GONE);
        if (stats) {
            // An em dash stands in for a missing value.
            statValue[0].setText(c.play == null ? "\u2014" : PlayLedger.compact(c.play.ms));
            statValue[1].setText(c.play != null && c.play.lastRun > 0
                    ? PlayLedger.compact(c.play.lastRun) : "\u2014");
            statValue[2].setText(playedShort(mine));
        }
        String line2 = "";
        if (installed) {
            // A pending update replaces the last-played line; the stats row replaces it too.
            line2 = c.update != null ? c.update
                    : stats ? "" : played(c.played);
        } else if (found) {
            line2 = c.space;
        }
        // Hiding cardLine1Row also hides the companion badge in it.
        setLine(cardLine1, cardLine1Row, line1);
        setLine(cardLine2, cardLine2, line2);

        // No primary action hides the Play button.
        boolean launch = c.primary != null;
        cardPrimary.setVisibility(launch ? View.VISIBLE : View.GONE);
        if (launch) {
            cardPrimary.setText(c.primaryLabel);
            // On a pad the A glyph; on touch the card's own primary icon, if any.
            setKey(cardPrimary, pad ? "A" : null, c.primaryIcon);
        }
        cardSecond.setVisibility(c.second == null ? View.GONE : View.VISIBLE);
        if (c.second != null) cardSecond.setText(c.secondLabel);
        boolean multi = c.together != null;
        cardTogether.setVisibility(multi ? View.VISIBLE : View.GONE);
        // On a small screen the cover shrinks to make room for the play-together lines.
        ViewGroup.LayoutParams cover = cardTile.getLayoutParams();
        // Only when play together is offered on a small screen does the cover shrink: a 100 dp
        // cover becomes 72 dp.
        int px = PUi.dp(ctx, multi && small ? 72 : coverDp);
        // The tile is relaid out only when its size changes.
        if (cover.width != px) {
            cover.width = cover.height = px;
            cardTile.setLayoutParams(cover);
        }
        // A null line hides the row, which happens whenever play together is not offered.
        setLine(cardTogetherLine, cardTogetherLine, multi ? PlayTogetherCard.line(
                LdnGames.tested(c.titleId)) : null);
        setLine(cardNearby, cardNearby, multi ? CardRooms.line(c.titleId) : null);
        // Clears any offset left by a slide; slide() sets its own start offset after this call.
        cardBox.setAlpha(1f);
        cardBox.setTranslationX(0);
        cardBox.setTranslationY(0);
    }

    /**
     * Applies a late-arriving cover to whichever shown card, build or launch has this title, and
     * stores it in the model so a later rebind keeps it.
     */
    void icon(String titleId, Bitmap icon) {
        if (shownCard != null && shownCard.titleId.equals(titleId)) {
            shownCard.icon = icon;
            Motion.cover(cardTile, icon);
        }
        if (shownBuild != null && shownBuild.titleId.equals(titleId)) {
            shownBuild.icon = icon;
            Motion.cover(buildTile, icon);
        }
        // Calling equals on titleId tolerates a null launchId.
        if (titleId.equals(launchId)) start.icon(icon);
    }

    void showCard(BottomScreen.Card c) {
        // Decided now from the last layout; the card's layout listener checks again once the new
        // card is laid out.
        setHint(cardFits());
        // Moving only between different titles; a rebind of the same game does not slide.
        boolean moving = shownCard != null && !shownCard.titleId.equals(c.titleId);
        // Between two games on the card page it slides; from another page it does not.
        if (page == CARD && (moving || slidingTo != null) && Motion.on() && stage.isShown()) {
            slide(c);
            return;
        }
        bindCard(c);
        switchTo(CARD);
    }

    /**
     * Moves to a different game. The card slides out against the direction of the next game's
     * grid position (down when that is unknown) and the new one slides in; cards that arrive
     * during the slide replace the pending one.
     */
    private void slide(BottomScreen.Card next) {
        // Only the first call of a slide starts the animation; later calls just replace the
        // target.
        boolean inFlight = slidingTo != null;
        slidingTo = next;
        // The running fade-out's end action picks up whichever card is newest.
        if (inFlight) return;
        BottomScreen.Card prev = shownCard;
        int dx = 0, dy = 1;
        // Direction comes from grid positions only when both are known and different.
        if (prev != null && prev.pos >= 0 && next.pos >= 0 && prev.pos != next.pos) {
            // At least one column avoids dividing by zero.
            int cols = Math.max(1, next.cols);
            // Different rows slide vertically, same row horizontally. With 4 columns, 5 to 6 is
            // the same row, so dx = 1 and the card leaves to the left and enters from the right; 5
            // to 9 gives dy = 1, leaving upward and entering from below.
            if (prev.pos / cols != next.pos / cols) {
                dy = next.pos > prev.pos ? 1 : -1;
            } else {
                dx = next.pos > prev.pos ? 1 : -1;
                dy = 0;
            }
        }
        float off = PUi.dp(getContext(), 18);
        float tx = dx * off, ty = dy * off;
        cardBox.animate().cancel();
        // The old card fades and moves 18 dp against the direction in 90 ms.
        cardBox.animate().alpha(0f).translationX(-tx).translationY(-ty)
                .setDuration(90).setInterpolator(Motion.IN).withLayer()
                .withEndAction(() -> {
                    // Cleared before binding, so later cards start a new slide rather than replace
                    // this one.
                    BottomScreen.Card go = slidingTo;
                    slidingTo = null;
                    if (go == null) return;
                    bindCard(go);
                    // The new card starts 18 dp on the far side and moves back to rest in 180 ms.
                    cardBox.setTranslationX(tx);
                    cardBox.setTranslationY(ty);
                    cardBox.animate().alpha(1f).translationX(0f).translationY(0f)
                            .setDuration(180).setInterpolator(Motion.OUT).withLayer();
                });
    }

    /** The card's state: a tick and the state word when installed, an outlined pill when queued,
     *  otherwise a filled pill. */
    private void stateMark(Context ctx, BottomScreen.Card c) {
        // Rebuilds the state mark on every bind.
        cardMark.removeAllViews();
        // cardState is reused across binds; detach it first or addView() throws.
        if (cardState.getParent() != null)
            ((ViewGroup) cardState.getParent()).removeView(cardState);
        // Installed: a green tick followed by the state word.
        if (c.kind == 0) {
            TextView mark = PUi.text(ctx, "\u2713", 12, R.color.bn_on_leaf, 700);
            mark.setGravity(Gravity.CENTER);
            mark.setIncludeFontPadding(false);
            mark.setBackground(PUi.round(
                    PUi.col(ctx, R.color.bn_leaf), PUi.dp(ctx, 999), 0, 0));
            // The state word beside it says the same.
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cardMark.addView(mark, new LinearLayout.LayoutParams(
                    PUi.dp(ctx, 22), PUi.dp(ctx, 22)));
            cardState.setText(c.state);
            LinearLayout.LayoutParams lp = PUi.wrap();
            lp.leftMargin = PUi.dp(ctx, 8);
            cardMark.addView(cardState, lp);
        } else if (c.queued) {
            TextView badge = PUi.text(ctx, c.state, 12, R.color.bn_text_2,
                    700);
            badge.setSingleLine(true);
            badge.setBackground(PUi.round(
                    PUi.col(ctx, R.color.bn_card), PUi.dp(ctx, 999),
                    PUi.col(ctx, R.color.bn_card_stroke), Math.max(1, PUi.dp(ctx, 1))));
            badge.setPadding(PUi.dp(ctx, 10), PUi.dp(ctx, 5),
                    PUi.dp(ctx, 10), PUi.dp(ctx, 5));
            cardMark.addView(badge, PUi.wrap());
        } else {
            // Banana pill only for "Build needed" on a card whose kind is not 2; danger otherwise.
            boolean ok = c.kind != 2
                    && "Build needed".equals(c.state);
            TextView chip = PUi.text(ctx, c.state, 12,
                    ok ? R.color.bn_on_banana : R.color.bn_danger, 700);
            chip.setSingleLine(true);
            chip.setBackground(PUi.round(
                    PUi.col(ctx, ok ? R.color.bn_banana : R.color.bn_danger_tint),
                    PUi.dp(ctx, 999), 0, 0));
            chip.setPadding(PUi.dp(ctx, 10), PUi.dp(ctx, 5),
                    PUi.dp(ctx, 10), PUi.dp(ctx, 5));
            cardMark.addView(chip, PUi.wrap());
        }
        // The whole mark reads as the state word, whichever style was used.
        cardMark.setContentDescription(c.state);
    }

    /** Sets the text and hides {@code row} when there is nothing to say. */
    private static void setLine(TextView t, View row, CharSequence s) {
        // Null or empty text hides the row, which may be larger than the text view.
        boolean show = s != null && s.length() > 0;
        t.setText(show ? s : "");
        row.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** The tile: the name's first letter, with the icon over it when there is one. */
    private static void setTile(TextView tile, String name, Bitmap icon) {
        // Takes the first code point rather than the first char, so a letter outside the basic
        // plane is not split: "  ocean" gives "O", and an empty or null name gives "?".
        String t = name == null ? "" : name.trim();
        tile.setText(t.isEmpty() ? "?"
                : t.substring(0, t.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        // Clears any earlier icon first, so a null icon leaves just the letter.
        PUi.tileIcon(tile, null);
        if (icon != null) PUi.tileIcon(tile, icon);
    }

    /** Three play statistics side by side: total time, last run, and last played. */
    private LinearLayout stats(Context ctx) {
        // Three equal-weight boxes of value and label with 8 dp between them; bindCard writes the
        // values.
        LinearLayout row = PUi.row(ctx);
        String[] lbl = { "TOTAL", "LAST RUN", "LAST PLAYED" };
        for (int i = 0; i < lbl.length; i++) {
            LinearLayout col = column(ctx);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(PUi.dp(ctx, 6), PUi.dp(ctx, 10),
                    PUi.dp(ctx, 6), PUi.dp(ctx, 9));
            col.setBackground(PUi.round(
                    PUi.col(ctx, R.color.bn_bg), PUi.dp(ctx, 10), 0, 0));
            // The total carries the accent colour.
            TextView v = PUi.text(ctx, "", 18, i == 0 ? R.color.bn_accent : R.color.bn_text,
                    700);
            // Monospace digits keep the values aligned across boxes.
            v.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            v.setSingleLine(true);
            v.setGravity(Gravity.CENTER);
            statValue[i] = v;
            col.addView(v);
            TextView l = PUi.text(ctx, lbl[i], 11, R.color.bn_text_2, 600);
            l.setLetterSpacing(0.08f);
            l.setSingleLine(true);
            l.setGravity(Gravity.CENTER);
            PUi.add(col, l, 2);
            LinearLayout.LayoutParams lp = PUi.weight();
            if (i > 0) lp.leftMargin = PUi.dp(ctx, 8);
            row.addView(col, lp);
        }
        return row;
    }

    /** The last-played date in short upper-case form for the stats row. */
    private static String playedShort(long epoch) {
        // Same day cut-offs as played(), written in short upper-case words for the stats row.
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(epoch);
        int days = daysBetween(then, today);
        // Zero or fewer days, which covers future timestamps, reads as today.
        if (days <= 0) return "TODAY";
        if (days == 1) return "YESTERDAY";
        if (days < 7) return days + "D AGO";
        // US English month abbreviations with the day, upper-cased to match the labels.
        return new SimpleDateFormat("MMM d", Locale.US)
                .format(new Date(epoch)).toUpperCase(Locale.US);
    }

    /** "Last played …" for a timestamp: relative within a week, a medium date after that. */
    private static String played(long epoch) {
        // Zero or negative means never played, and the empty result hides the line.
        if (epoch <= 0) return "";
        Calendar today = Calendar.getInstance();
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(epoch);
        int days = daysBetween(d, today);
        if (days <= 0) return "Last played today";
        if (days == 1) return "Last played yesterday";
        if (days < 7) return "Last played " + days + " days ago";
        // Older dates use the device locale's medium date style.
        return "Last played on " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epoch));
    }

    /**
     * Counts calendar days from a to b, negative when a is later.
     */
    private static int daysBetween(Calendar a, Calendar b) {
        // Whole calendar days: both are moved to midnight and the difference is rounded, so a
        // daylight-saving change does not shift the count.
        a = (Calendar) a.clone();
        b = (Calendar) b.clone();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // At 23:50 yesterday and 00:10 today both round to midnight one day apart, giving 1; a
        // 23-hour day across a clock change gives 0.958, which rounds to 1.
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / 86_400_000.0);
    }

    /** The companion badge: a green rounded square with two bars. */
    private static View companionBadge(Context ctx) {
        // A 22 dp leaf-coloured square holding two 12 by 5 dp bars stacked 2 dp apart.
        LinearLayout mark = column(ctx);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(PUi.round(
                PUi.col(ctx, R.color.bn_leaf), PUi.dp(ctx, 6), 0, 0));
        // The text beside it says "Companion".
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < 2; i++) {
            View bar = new View(ctx);
            bar.setBackground(PUi.round(
                    PUi.col(ctx, R.color.bn_on_leaf), PUi.dp(ctx, 1), 0, 0));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    PUi.dp(ctx, 12), PUi.dp(ctx, 5));
            if (i > 0) bp.topMargin = PUi.dp(ctx, 2);
            mark.addView(bar, bp);
        }
        // Carries its own size, since the caller adds it without layout parameters.
        mark.setLayoutParams(new LinearLayout.LayoutParams(
                PUi.dp(ctx, 22), PUi.dp(ctx, 22)));
        return mark;
    }

    void showBuild(BottomScreen.BuildInfo b) {
        // The strip is requested; setHint still shows it only when tall.
        setHint(true);
        // The same title keeps its tile, so the cover does not flash on progress updates.
        boolean same = shownBuild != null && shownBuild.titleId.equals(b.titleId);
        shownBuild = b;
        buildName.setText(b.name);
        if (!same) setTile(buildTile, b.name, b.icon);
        // Fills the status, bar and buttons before the page is switched in.
        updateBuild(b);
        switchTo(BUILD);
    }

    /** Updates the build page: status, body, progress, and which buttons are shown. */
    void updateBuild(BottomScreen.BuildInfo b) {
        Context ctx = getContext();
        // True on the first build or when arriving from another page; passed to Motion.progress
        // with the new percent.
        boolean entered = shownBuild == null || page != BUILD;
        shownBuild = b;
        // Cross-fades the step text only when it changes.
        swap(buildStatus, b.step);
        buildStatus.setTextColor(PUi.col(ctx,
                b.failed ? R.color.bn_danger : R.color.bn_accent));
        buildBody.setText(b.body);
        // A failed build shows no bar and no percent.
        buildBar.setVisibility(b.failed ? View.GONE : View.VISIBLE);
        buildBar.setIndeterminate(b.indeterminate);
        if (!b.indeterminate) Motion.progress(buildBar, b.percent, entered);
        buildPct.setVisibility(b.failed || b.indeterminate ? View.GONE : View.VISIBLE);
        // The text is set even while hidden, so it is current when shown.
        buildPct.setText(b.percent + " %");
        // A failed build hides the Stop / Screens off row.
        boolean alive = !b.failed;
        ((View) buildStop.getParent()).setVisibility(alive ? View.VISIBLE : View.GONE);
        buildStop.setVisibility(b.stop != null ? View.VISIBLE : View.GONE);
        buildOpen.setVisibility(b.open != null ? View.VISIBLE : View.GONE);
    }

    /** Switches the key glyphs on or off when the input changes between pad and touch. */
    void setPad(boolean pad) {
        // The same input again does nothing.
        if (pad == this.pad) return;
        this.pad = pad;
        // The explain keys are rebound at once, without the fade the button glyphs get.
        if (page == EXPLAIN) bindKeys(shownExplain);
        if (stage == null) return;
        // Fade the tagged views out, swap their glyphs, and fade them back in.
        View[] tags = { cardPrimary.icon, cardSecond.icon, buildStop.icon, buildOpen.icon,
                settingsBtn };
        // Without motion, or off screen, the glyphs swap at once.
        if (!Motion.on() || !stage.isShown()) {
            applyKeys();
            return;
        }
        for (View t : tags) {
            t.animate().cancel();
            // Fade out over 90 ms; after the same 90 ms delay the glyphs are swapped and faded
            // back in over 130 ms.
            t.animate().alpha(0f).setDuration(90);
        }
        stage.postDelayed(() -> {
            applyKeys();
            for (View t : tags) t.animate().alpha(1f).setDuration(130);
        }, 90);
    }

    private void applyKeys() {
        // Before build() there are no buttons to tag.
        if (cardPrimary == null || settingsBtn == null) return;
        // On touch, Play falls back to the shown card's own icon.
        setKey(cardPrimary, pad ? "A" : null, shownCard == null ? 0 : shownCard.primaryIcon);
        setKey(cardSecond, pad ? "Y" : null);
        // The build buttons get no icon on touch.
        setKey(buildStop, !pad ? null : "Y");
        setKey(buildOpen, !pad ? null : "A");
        Context ctx = getContext();
        int ink = settingsBtn.getCurrentTextColor();
        // A pad gear glyph, or the plain settings drawable tinted to the button's text colour.
        Drawable gear =
                pad ? BottomScreen.settingsGlyph(ctx, 22)
                        : ctx.getDrawable(R.drawable.ic_settings).mutate();
        if (!pad) gear.setTint(ink);
        int gs = PUi.dp(ctx, 22);
        // Relative compound drawables are drawn at their bounds, so the size must be set here.
        gear.setBounds(0, 0, gs, gs);
        settingsBtn.setCompoundDrawablesRelative(gear, null, null, null);
    }

    /** Shows the logo page, with or without the settings strip. */
    void showLogo(boolean withHint) {
        // The strip is shown only when asked for, and only when tall.
        setHint(withHint);
        switchTo(LOGO);
    }

    void showExplain(BottomScreen.Explain e) {
        // Explain, cracked and view pages never show the strip.
        setHint(false);
        if (e.view != null) {
            // A page's own view; the page is not switched again for the same key.
            boolean same = page == VIEW && shownExplain != null && e.key != null
                    && e.key.equals(shownExplain.key);
            shownExplain = e;
            View v;
            try {
                // A failing view factory is logged and leaves the box empty rather than ending the
                // panel.
                v = e.view.apply(getContext());
            } catch (RuntimeException ex) {
                Log.w("peanuts", "bottom screen: a page's view failed: " + ex);
                v = null;
            }
            viewBox.removeAllViews();
            if (v != null) viewBox.addView(v, new FrameLayout.LayoutParams(-1, -2));
            if (!same) switchTo(VIEW);
            return;
        }
        // A count of zero or more selects the cracked page; the number shown is read from Cracked,
        // not from the explain.
        if (e.cracked >= 0) {
            // The cracked page reads the count from Cracked and follows its changes.
            shownExplain = e;
            bindCracked();
            // Registered here; switchTo unregisters it whenever another page is chosen.
            Cracked.listen(getContext(), crUpdate);
            switchTo(CRACKED);
            return;
        }
        // Leaving for a text explain stops the count updates.
        Cracked.unlisten(crUpdate);
        boolean same = shownExplain != null && e.key != null && e.key.equals(shownExplain.key);
        // Binds at once when arriving from another page, when the key is unchanged, or when no
        // animation can run.
        if (page != EXPLAIN || same || !Motion.on() || !stage.isShown()) {
            bindExplain(e);
            switchTo(EXPLAIN);
            return;
        }
        // A different explain on the explain page: fade the card out, rebind, fade it in.
        shownExplain = e;
        exCard.animate().cancel();
        exCard.animate().alpha(0f).setDuration(90).withEndAction(() -> {
            if (shownExplain != e) return;   // superseded while fading
            bindExplain(e);
            exCard.animate().alpha(1f).setDuration(130).setInterpolator(Motion.OUT);
        });
    }

    private void bindExplain(BottomScreen.Explain e) {
        Context ctx = getContext();
        // Stored here too, because some callers bind without going through showExplain.
        shownExplain = e;
        // Stop any fade still running on the card.
        exCard.animate().cancel();
        exCard.setAlpha(1f);
        exIcon.setImageDrawable(Icons.get(ctx, e.icon, Icons.Ink.NORMAL));
        exTitle.setText(e.title);
        exPlace.setText(e.place);
        exPlace.setVisibility(e.place == null || e.place.isEmpty() ? View.GONE : View.VISIBLE);
        exText.setText(e.text);
        exText.setVisibility(e.text == null || e.text.isEmpty() ? View.GONE : View.VISIBLE);

        // Without rows the explain shows its switch, Now box and default chip; with rows those are
        // hidden and the list is shown.
        boolean explain = e.rows == null;
        exSwitch.setVisibility(explain && e.on != null ? View.VISIBLE : View.GONE);
        // The selection follows e.on even when the switch is hidden.
        if (e.on != null) exSwitch.select(e.on ? 1 : 0);
        // The Now box appears only when there is no switch and the value is not empty.
        boolean now = explain && e.on == null && e.value != null
                && e.value.length() > 0;
        exNowBox.setVisibility(now ? View.VISIBLE : View.GONE);
        if (now) exNow.setText(e.value);
        exChips.setVisibility(explain && e.deflt != null ? View.VISIBLE : View.GONE);
        // Set whenever a default exists, even when the chips are hidden.
        if (e.deflt != null) exDefault.setText("App default: " + e.deflt);
        bindKeys(e);
        exList.removeAllViews();
        exList.setVisibility(!explain ? View.VISIBLE : View.GONE);
        if (!explain) {
            // Each row is a single-line title, with a subtitle only when a second non-empty entry
            // exists.
            for (CharSequence[] r : e.rows) {
                LinearLayout row = column(ctx);
                row.setPadding(0, PUi.dp(ctx, 8), 0, 0);
                TextView k = PUi.text(ctx, r[0], 14, R.color.bn_text, 600);
                k.setSingleLine(true);
                k.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(k);
                if (r.length > 1 && r[1] != null && r[1].length() > 0) {
                    TextView v = PUi.text(ctx, r[1], 13, R.color.bn_text_2, 400);
                    v.setSingleLine(true);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(v);
                }
                exList.addView(row);
            }
        }
    }

    /**
     * The launch screen. When launched from the card of the same game, the cover flies from the
     * card's tile to the launch screen's tile while the card fades out.
     */
    void showLaunch(String titleId, String name, Bitmap icon, CharSequence status) {
        // Already showing this launch.
        if (page == LAUNCH && titleId.equals(launchId)) return;
        // Recorded first, so icon() can route a late cover to the launch view.
        launchId = titleId;
        start.bind(name, icon);
        start.status(status);
        start.quiet(false);
        setHint(false);
        TextView tile = start.tile();
        View info = start.info();
        // The cover flies only when the card page already shows this same game with its tile on
        // screen and motion is enabled.
        if (page == CARD && shownCard != null && shownCard.titleId.equals(titleId)
                && Motion.on() && stage.isShown() && cardTile.isShown()) {
            int[] from = new int[2];
            cardTile.getLocationInWindow(from);
            float srcWidth = cardTile.getWidth();
            // When LaunchLift reports this title armed, the whole transition waits 130 ms before
            // starting.
            boolean tick = LaunchLift.armed(titleId);
            long lead = tick ? 130 : 0;
            View card = pages[CARD];
            // Set directly instead of through switchTo, so the card gets this custom fade rather
            // than the usual cross-fade.
            page = LAUNCH;
            card.animate().cancel();
            card.animate().alpha(0f).setStartDelay(lead).setDuration(120)
                    .withLayer().withEndAction(() -> {
                        // Hides the card only if it has not been switched back to meanwhile, and
                        // restores its alpha for next time.
                        if (page != CARD) {
                            card.setVisibility(View.GONE);
                            card.setAlpha(1f);
                        }
                    });
            // The launch view is shown at once at full alpha; only its tile and text start hidden.
            start.animate().cancel();
            start.setAlpha(1f);
            start.setTranslationY(0f);
            start.setVisibility(View.VISIBLE);
            info.setAlpha(0f);
            tile.setAlpha(0f);
            // Waits for the pre-draw pass so the launch tile's laid-out position and size can be
            // read.
            tile.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed first, so the setup runs only once.
                    tile.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] to = new int[2];
                    tile.getLocationInWindow(to);
                    // The start scale makes the launch tile match the card tile: a 240 px card
                    // tile over a 160 px launch tile gives 1.5, and a zero width falls back to 1.
                    float dup = tile.getWidth() > 0 ? srcWidth / tile.getWidth() : 1f;
                    // A top-left pivot keeps the scaled tile's corner on the translated point,
                    // which lands on the card tile's corner.
                    tile.setPivotX(0f);
                    tile.setPivotY(0f);
                    tile.setScaleX(dup);
                    tile.setScaleY(dup);
                    // The offset puts the tile exactly over the card tile, then it moves to rest
                    // over 320 ms.
                    tile.setTranslationX(from[0] - to[0]);
                    tile.setTranslationY(from[1] - to[1]);
                    tile.setAlpha(1f);
                    tile.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                            .setStartDelay(lead).setDuration(320)
                            .setInterpolator(Motion.OUT).withLayer();
                    // The text rises 10 dp and fades in 120 ms after the tile starts.
                    info.setTranslationY(PUi.dp(getContext(), 10));
                    info.animate().alpha(1f).translationY(0f).setStartDelay(lead + 120)
                            .setDuration(180).setInterpolator(Motion.OUT);
                    start.setAnimating(active);
                    // Returning true lets this frame draw with the start values.
                    return true;
                }
            });
            return;
        }
        // Resets any transforms left from an earlier fly before a plain switch.
        tile.setScaleX(1f);
        tile.setScaleY(1f);
        tile.setTranslationX(0f);
        tile.setTranslationY(0f);
        tile.setAlpha(1f);
        info.setAlpha(1f);
        info.setTranslationY(0f);
        switchTo(LAUNCH);
        // Started after the switch, so switchTo cannot stop it.
        start.setAnimating(active);
    }

    private void switchTo(int next) {
        // Showing the current page again does nothing, so it does not re-fade.
        if (pages == null || next == page) return;
        // Only the cracked page listens for count changes.
        if (next != CRACKED) Cracked.unlisten(crUpdate);
        View show = pages[next];
        int from = page;
        View hide = from >= 0 ? pages[from] : null;
        // Leaving the launch page stops its animation.
        if (from == LAUNCH && next != LAUNCH) start.setAnimating(false);
        page = next;

        // The launch page also fades when Motion.fades() allows it even without full motion; off
        // screen nothing animates.
        boolean animate = (Motion.on() || (next == LAUNCH && Motion.fades()))
                && stage.isShown();
        show.animate().cancel();
        show.setVisibility(View.VISIBLE);
        if (hide != null) {
            hide.animate().cancel();
            if (animate) {
                // The old page fades out in 120 ms and becomes GONE at the end, while the new one
                // fades in over it.
                hide.animate().alpha(0f).setStartDelay(0).setDuration(120).withLayer().withEndAction(() -> {
                    // Only if that page has not been shown again meanwhile.
                    if (pages != null && pages[page] != hide) {
                        hide.setVisibility(View.GONE);
                        hide.setAlpha(1f);
                    }
                });
            } else {
                hide.setAlpha(1f);
                hide.setVisibility(View.GONE);
            }
        }
        if (animate) {
            show.setAlpha(0f);
            // The new page rises 10 dp while fading in over 180 ms.
            show.setTranslationY(PUi.dp(getContext(), 10));
            show.animate().alpha(1f).translationY(0f).setStartDelay(0).setDuration(180)
                    .setInterpolator(Motion.OUT).withLayer();
        } else {
            show.setAlpha(1f);
            show.setTranslationY(0f);
        }
    }

    /** Shows or hides the settings strip; it is only shown on tall screens. */
    private void setHint(boolean shown) {
        // On a window that is not tall the strip is never shown.
        shown = shown && tall;
        // A repeated state, or no strip yet, does nothing.
        if (hint == null || hintOn == shown) return;
        hintOn = shown;
        hint.animate().cancel();
        if (shown) {
            hint.setVisibility(View.VISIBLE);
            if (Motion.on() && stage.isShown()) {
                hint.setAlpha(0f);
                hint.animate().alpha(1f).setDuration(180);
            } else hint.setAlpha(1f);
        } else if (Motion.on() && stage.isShown()) {
            hint.animate().alpha(0f).setDuration(120)
                    .withEndAction(() -> hint.setVisibility(View.GONE));
        } else hint.setVisibility(View.GONE);
    }

    /** Changes the text with a short cross-fade when it is shown and not empty. */
    private static void swap(TextView t, CharSequence to) {
        // Compares as strings, so equal text of a different type still counts as unchanged.
        if (TextUtils.equals(t.getText().toString(), to.toString())) return;
        t.animate().cancel();
        // With no current text there is nothing to fade from, so the new text is set at once.
        if (!Motion.on() || !t.isShown() || t.getText().length() == 0) {
            t.setText(to);
            t.setAlpha(1f);
            return;
        }
        // Fades out in 90 ms, sets the text, and fades back in over 130 ms.
        t.animate().alpha(0f).setDuration(90).withEndAction(() -> {
            t.setText(to);
            t.animate().alpha(1f).setDuration(130);
        });
    }

    /**
     * A null action gives no haptic either; heavy is used for Play, a click for the rest.
     */
    private static void act(View fc, Runnable action, boolean heavy) {
        if (action == null) return;
        Haptics.play(fc, heavy ? Haptics.Word.HEAVY : Haptics.Word.CLICK);
        action.run();
    }

    private static LinearLayout column(Context ctx) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(-1, -1);
    }

    /**
     * Keeps v within lo and hi: clamp(227, 120, 280) is 227, clamp(300, 120, 280) is 280.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** A frame whose width is capped at {@code max} pixels. */
    private static final class MaxWidth extends FrameLayout {
        /**
         * The largest width in pixels this frame takes.
         */
        private final int max;

        MaxWidth(Context ctx, int max, View content) {
            super(ctx);
            this.max = max;
            addView(content, new FrameLayout.LayoutParams(-1, -2));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Only a width above the cap is changed; an exact 1200 px with a cap of 1120 becomes
            // exactly 1120, and an unspecified width becomes at most the cap so the cap still
            // applies.
            int size = MeasureSpec.getSize(widthSpec);
            if (size > max) {
                int mode = MeasureSpec.getMode(widthSpec);
                widthSpec = MeasureSpec.makeMeasureSpec(max,
                        mode == MeasureSpec.UNSPECIFIED ? MeasureSpec.AT_MOST : mode);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /** A round key badge: the key's letter, or a face-button shape for the pad's style. */
    public static final class KeyGlyph extends Drawable {
        /**
         * Paints for the filled disc, a text label, and the stroked face-button shapes.
         */
        private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        private final Path path = new Path();
        private final String key;
        private final int size;

        public KeyGlyph(Context ctx, String name, int discColor, int inkColor, int sizeDp) {
            // The pad style maps the key name to either a label or one of the four shape names.
            key = PadGlyphs.shape(Pads.style(ctx), name);
            float dp = sizeDp;
            size = PUi.dp(ctx, dp);
            disc.setColor(discColor);
            letter.setColor(inkColor);
            letter.setTypeface(Typeface.create(Typeface.SANS_SERIF, 800, false));
            // Longer labels are drawn a little smaller.
            letter.setTextSize(PUi.dp(ctx, 12f * dp / 22f * (key.length() > 1 && !isShape() ? 0.8f : 1f)));
            letter.setTextAlign(Paint.Align.CENTER);
            line.setColor(inkColor);
            line.setStyle(Paint.Style.STROKE);
            // A 1.8 dp stroke at 22 dp, scaled in proportion.
            line.setStrokeWidth(PUi.dp(ctx, dp * 1.8f / 22f));
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setStrokeJoin(Paint.Join.ROUND);
        }

        public KeyGlyph(Context ctx, String name, int discColor, int inkColor) {
            this(ctx, name, discColor, inkColor, 22);
        }

        /**
         * The four names that are drawn as outlines rather than text.
         */
        private boolean isShape() {
            return key.equals("cross") || key.equals("circle") || key.equals("square") || key.equals("triangle");
        }

        @Override
        public void draw(Canvas canvas) {
            // The disc fills the shorter side of the bounds; shapes are sized from s, 42 % of its
            // radius.
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float r = Math.min(b.width(), b.height()) / 2f;
            float s = 0.42f * r;
            canvas.drawCircle(cx, cy, r, disc);
            switch (key) {
                case "circle":
                    canvas.drawCircle(cx, cy, s * 1.05f, line);
                    return;
                case "square": {
                    float h = s * 0.9f;
                    canvas.drawRect(cx - h, cy - h, cx + h, cy + h, line);
                    return;
                }
                case "cross":
                    canvas.drawLine(cx - s, cy - s, cx + s, cy + s, line);
                    canvas.drawLine(cx - s, cy + s, cx + s, cy - s, line);
                    return;
                case "triangle": {
                    path.rewind();
                    path.moveTo(cx, cy - 1.05f * s);
                    float half = 1.1f * s;
                    float base = cy + s * 0.8f;
                    path.lineTo(cx + half, base);
                    path.lineTo(cx - half, base);
                    path.close();
                    canvas.drawPath(path, line);
                    return;
                }
                default:
                    // Centres the text vertically by its measured bounds: the baseline sits below
                    // the centre by the bounds' centre offset.
                    letter.getTextBounds(key, 0, key.length(), bounds);
                    canvas.drawText(key, cx, cy - bounds.exactCenterY(), letter);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // The size in pixels from the constructor's dp size, for both width and height.
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha goes to all three paints so the disc and the mark fade together.
            disc.setAlpha(alpha);
            letter.setAlpha(alpha);
            line.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            disc.setColorFilter(filter);
            letter.setColorFilter(filter);
            line.setColorFilter(filter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // The round disc leaves the corners of the bounds transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
