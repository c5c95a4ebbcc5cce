package dev.peanuts.ui;

import android.content.Context;
import android.graphics.Insets;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.daltavik.android.R;

import java.util.function.Consumer;

/**
 * The Home sheet's bottom chrome: the action bar that hides while scrolling down, and the inline
 * find field it swaps to. One dock instance per sheet sits at the sheet's bottom edge; only one
 * mode shows at a time. Tabs stay in the sheet — when their real row scrolls under the status bar,
 * a pinned copy shows at the top edge.
 */
final class HomeDock extends FrameLayout {

    private static final String TAG = "peanuts.home.dock";
    /**
     * Shared fade-in duration in milliseconds for the bar, the find field, the pinned strip and
     * the toast.
     */
    private static final long SHOW = 180;

    private final LinearLayout bar;
    private final LinearLayout field;
    private final EditText edit;
    /**
     * Reused by pin() on every scroll, so the location lookup allocates nothing.
     */
    private final int[] at = new int[2];
    private Consumer<String> typed;
    private Runnable closed;
    /**
     * finding gates the text relay, the scroll autohide and the back key; away holds the bar's
     * last requested state, so repeated scroll events don't restart its animation.
     */
    private boolean finding, away;
    private int bottomInset, topInset, imeInset;
    private ScrollView watched;
    private FrameLayout pinned; // the pinned tab strip, added to the sheet-level layer
    private View pinSource;

    private HomeDock(Context c) {
        super(c);
        // Unclipped so the pills' shadows, and the bar while it slides below the padding, can draw
        // outside the dock's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        int m = PUi.dp(c, 16);

        // the action bar — a rounded pill with centred actions
        bar = new LinearLayout(c);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(PUi.dp(c, 18), PUi.dp(c, 8), PUi.dp(c, 18),
                PUi.dp(c, 6));
        bar.setBackground(PUi.round(PUi.col(c, R.color.bn_card), PUi.dp(c, 26),
                PUi.col(c, R.color.bn_card_stroke), Math.max(1, PUi.dp(c, 1))));
        bar.setElevation(PUi.dp(c, 6));
        addView(bar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // the find field — capsule, magnifier + input + a trailing clear / close
        field = new LinearLayout(c);
        field.setOrientation(LinearLayout.HORIZONTAL);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(PUi.dp(c, 18), PUi.dp(c, 4), PUi.dp(c, 6), PUi.dp(c, 4));
        field.setBackground(PUi.round(PUi.col(c, R.color.bn_card), PUi.dp(c, 28),
                PUi.col(c, R.color.bn_banana), PUi.dp(c, 2)));
        field.setElevation(PUi.dp(c, 6));
        ImageView lens = new ImageView(c);
        lens.setImageDrawable(PUi.icon(c, R.drawable.ic_search, R.color.bn_accent));
        lens.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        field.addView(lens, new LinearLayout.LayoutParams(PUi.dp(c, 24), PUi.dp(c, 24)));
        edit = new EditText(c);
        edit.setHint("A game's name");
        edit.setSingleLine(true);
        edit.setBackground(null);
        edit.setTextSize(17);
        edit.setTextColor(PUi.col(c, R.color.bn_text));
        edit.setHintTextColor(PUi.col(c, R.color.bn_text_2));
        edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setPadding(PUi.dp(c, 12), 0, PUi.dp(c, 8), 0);
        field.addView(edit, new LinearLayout.LayoutParams(0, PUi.dp(c, 52), 1));
        ImageView close = new ImageView(c);
        close.setImageDrawable(CoverMarks.icon(c, "close", PUi.col(c, R.color.bn_text)));
        close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        close.setPadding(PUi.dp(c, 11), PUi.dp(c, 11), PUi.dp(c, 11), PUi.dp(c, 11));
        close.setContentDescription("Clear"); // the trailing button clears first, closes second
        close.setClickable(true);
        close.setFocusable(true);
        close.setBackground(PUi.ripple(c,
                PUi.round(PUi.col(c, R.color.bn_tint), PUi.dp(c, 999), 0, 0)));
        // A non-empty field is cleared first, which relays an empty query through the watcher;
        // only a tap on an empty field leaves find mode.
        close.setOnClickListener(Haptics.on(Haptics.Word.CLICK, v ->
                { if (edit.getText().length() > 0) edit.setText(""); else close(); }));
        field.addView(close, new LinearLayout.LayoutParams(PUi.dp(c, 44), PUi.dp(c, 44)));
        field.setVisibility(GONE);
        addView(field, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM) {{ leftMargin = rightMargin = m; }});

        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Relays only in find mode and only once find() has restored typed after seeding;
                // queries arrive trimmed, so "  " arrives as "".
                if (finding && typed != null) typed.accept(s.toString().trim());
            }
        });
        // The query already went out per keystroke, so the search action only dismisses the
        // keyboard; returning true marks it handled.
        edit.setOnEditorActionListener((v, action, e) -> { hideKeyboard(); return true; });
        edit.setOnKeyListener((v, key, e) -> {
            // Checking only ACTION_UP gives one close per press; outside find mode, back passes
            // through.
            if (key == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP && finding) {
                close(); return true;
            }
            return false;
        });
        // the bottom inset lifts the pill clear of the navigation bar and the keyboard
        setOnApplyWindowInsetsListener((v, ins) -> {
            // Cutouts count with the system bars, so a top cutout also deepens topInset for the
            // pin.
            Insets sys = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = ins.getInsets(WindowInsets.Type.ime());
            bottomInset = sys.bottom;
            if (topInset != sys.top) { // the top band's height, tracked for the pin
                topInset = sys.top;
                if (pinned != null)
                    ((FrameLayout.LayoutParams) pinned.getLayoutParams()).topMargin = topInset;
            }
            imeInset = ime.bottom;
            // Padding follows the taller of navigation bar and keyboard, plus 14dp; e.g. a 48px
            // bar and an 800px keyboard give 800px + 14dp.
            setPadding(0, 0, 0, Math.max(bottomInset, imeInset) + PUi.dp(getContext(), 14));
            // the keyboard hiding while finding with an empty, unfocused field ends find mode
            if (imeInset == 0 && finding && edit.getText().length() == 0 && !edit.hasFocus()) close();
            // Returned unconsumed so child views still receive the insets.
            return ins;
        });
        // Asks for a pass now so the padding reflects the current insets instead of waiting for
        // the next change.
        requestApplyInsets();
    }

    /** The single dock of a sheet, created on first use. */
    static HomeDock in(FrameLayout layer) {
        // Looked up by tag, so repeated calls on one layer share one dock.
        View v = layer.findViewWithTag(TAG);
        if (v instanceof HomeDock) return (HomeDock) v;
        HomeDock d = new HomeDock(layer.getContext());
        d.setTag(TAG);
        layer.addView(d, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // A dock made on a layer already in the window (the home drawn anew after Back) takes the
        // window's insets now: its own request went out before it had a parent.
        if (layer.getRootWindowInsets() != null) d.dispatchApplyWindowInsets(layer.getRootWindowInsets());
        return d;
    }

    /** The existing dock of a sheet layer, or null. */
    static HomeDock of(FrameLayout layer) {
        View v = layer == null ? null : layer.findViewWithTag(TAG);
        return v instanceof HomeDock ? (HomeDock) v : null;
    }

    /** The caller's actions, in order, each given a fixed 64dp width. */
    void buttons(View... views) {
        bar.removeAllViews();
        for (View v : views) {
            // Null entries are skipped, so callers can pass optional actions.
            if (v == null) continue;
            // Adding a view that already has a parent throws, so it is detached first.
            if (v.getParent() instanceof ViewGroup)
                ((ViewGroup) v.getParent()).removeView(v);
            bar.addView(v, new LinearLayout.LayoutParams(
                    PUi.dp(getContext(), 64), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    void shown(boolean on) {
        setVisibility(on ? VISIBLE : GONE);
        // Hiding the dock ends find mode, which runs the close callback, and drops the pinned
        // strip.
        if (!on && finding) close();
        if (!on) pinTabs(null, null);
    }

    /** The room the dock takes above the screen bottom, navigation inset included. */
    int room() { return PUi.dp(getContext(), 96) + bottomInset; }

    /** Drive the bar's autohide and the pinned tabs from the given scroller's scrolling. */
    void follow(ScrollView s) {
        // Only a different, non-null scroller is hooked; null keeps the current one.
        if (s != null && s != watched) {
            watched = s;
            s.setOnScrollChangeListener((v, x, y, ox, oy) -> {
                // The pin check comes before the find-mode return, so the pinned strip tracks
                // scrolling even while finding.
                pin();
                if (finding) return; // editing keeps its surface
                // A 2dp dead band ignores jitter: the bar returns at the top or on an upward move
                // over 2dp, and hides on a downward move over 2dp; smaller moves change nothing.
                if (y <= 0 || y < oy - PUi.dp(getContext(), 2)) away(false);
                else if (y > oy + PUi.dp(getContext(), 2)) away(true);
            });
        }
    }

    private void away(boolean a) {
        // Asking for the current state again leaves a running animation alone.
        if (a == away) return;
        away = a;
        // A cancelled animation's end action does not run; both end actions read the away field,
        // so visibility follows the newest request.
        bar.animate().cancel();
        // This branch fades instead of sliding and clears any translation left from a slide.
        if (!Motion.on()) {
            bar.setTranslationY(0);
            bar.animate().alpha(a ? 0f : 1f).setDuration(a ? 120 : SHOW)
                    .setInterpolator(Motion.OUT).withEndAction(() ->
                    bar.setVisibility(away ? INVISIBLE : VISIBLE));
            // Showing makes the bar visible at once so the fade-in can be seen; hiding waits for
            // the fade to end before going INVISIBLE.
            if (!a) bar.setVisibility(VISIBLE);
            return;
        }
        // The slide always starts opaque and visible, undoing what the fade branch may have left.
        bar.setAlpha(1f);
        bar.setVisibility(VISIBLE);
        // The bar's top ends 8dp below the dock's bottom edge; e.g. a 60px bar, 200px padding and
        // 22px for 8dp give a 282px drop.
        float drop = bar.getHeight() + getPaddingBottom() + PUi.dp(getContext(), 8);
        bar.animate().translationY(a ? drop : 0f).setDuration(a ? 200 : 240)
                .setInterpolator(a ? Motion.IN : Motion.OUT).withEndAction(() ->
                bar.setVisibility(away ? INVISIBLE : VISIBLE));
    }

    /**
     * Pin a copy of the tab strip to the sheet's top edge while its real row is scrolled under the
     * status bar; the check runs on each scroll of the followed list.
     */
    void pinTabs(View source, View strip) {
        // The copy goes on the dock's parent layer, so a dock outside a FrameLayout only clears
        // any old pin.
        FrameLayout layer = getParent() instanceof FrameLayout ? (FrameLayout) getParent() : null;
        // Each call replaces the previous copy; null arguments just clear it.
        if (pinned != null && pinned.getParent() instanceof ViewGroup)
            ((ViewGroup) pinned.getParent()).removeView(pinned);
        pinned = null;
        pinSource = source;
        if (layer == null || source == null || strip == null) return;
        Context c = getContext();
        pinned = new FrameLayout(c);
        // Keeps the colour's RGB and forces alpha to 0xf2, i.e. 242/255, about 95% opaque.
        pinned.setBackgroundColor(PUi.col(c, R.color.bn_bg) & 0x00ffffff | 0xf2000000); // smoked
        // align the strip with the list's content inset
        int m = watched != null ? watched.getPaddingLeft() : PUi.dp(c, 20);
        // E.g. a 20dp list inset gives 16dp on the left and 20dp on the right.
        pinned.setPadding(m - PUi.dp(c, 4), 0, m, PUi.dp(c, 2));
        pinned.setElevation(PUi.dp(c, 3));
        // strip must have no parent; unlike buttons(), this does not detach it.
        pinned.addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        // Later inset changes move this margin from the insets listener.
        lp.topMargin = topInset;
        // Starts INVISIBLE; the posted pin() decides once the source has a laid-out window
        // position.
        pinned.setVisibility(INVISIBLE);
        layer.addView(pinned, lp);
        post(this::pin);
    }

    private void pin() {
        // Without a source still in the window there is nothing to measure, so the copy hides.
        if (pinned == null || pinSource == null || !pinSource.isAttachedToWindow()) {
            if (pinned != null) pinned.setVisibility(INVISIBLE);
            return;
        }
        pinSource.getLocationInWindow(at);
        // This local is separate from the bar's away field; the copy shows only while the dock is
        // VISIBLE and the source's top is above the top inset, both in window coordinates.
        boolean away = getVisibility() == VISIBLE && at[1] < topInset; // scrolled under the status bar
        int want = away ? VISIBLE : INVISIBLE;
        // Only a change of state does work, so the fade runs only on the transition to visible.
        if (pinned.getVisibility() == want) return;
        pinned.setVisibility(want);
        if (away && Motion.on()) {
            pinned.setAlpha(0f);
            pinned.animate().alpha(1f).setDuration(SHOW).setInterpolator(Motion.OUT);
        }
    }

    /** Swap the bar out for the find field over {@code seed}; typed edits relay to {@code typed}. */
    void find(String seed, Consumer<String> typed, Runnable closed) {
        this.typed = null; // silence the relay while seeding
        // setText runs the watcher at once; with typed null the seed is not relayed back.
        edit.setText(seed);
        edit.setSelection(edit.getText().length());
        this.typed = typed;
        this.closed = closed;
        finding = true;
        // Resets the autohide so the bar is in its shown state when close() brings it back.
        away(false);
        bar.animate().cancel();
        bar.setVisibility(GONE);
        field.setVisibility(VISIBLE);
        if (Motion.on()) {
            field.setAlpha(0f);
            field.setScaleX(0.92f);
            field.animate().alpha(1f).scaleX(1f).setDuration(SHOW).setInterpolator(Motion.OUT);
        }
        edit.requestFocus();
        InputMethodManager m = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posted so it runs after requestFocus has taken effect.
        if (m != null) edit.post(() -> m.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT));
    }

    boolean finding() { return finding; }

    /** Leave find mode — idempotent; runs the close callback once. */
    void close() {
        // The guard makes repeat calls from the insets listener, the back key or shown(false)
        // no-ops, so the callback runs once.
        if (!finding) return;
        finding = false;
        hideKeyboard();
        edit.clearFocus();
        field.setVisibility(GONE);
        bar.setVisibility(VISIBLE);
        bar.setAlpha(1f);
        bar.setTranslationY(0f);
        // Restores a shown, opaque, unmoved bar however the autohide left it.
        away = false;
        // Callback and relay are cleared before the callback runs, so one that calls find() again
        // keeps its new ones.
        Runnable cb = closed;
        closed = null;
        typed = null;
        if (cb != null) cb.run();
    }

    private void hideKeyboard() {
        InputMethodManager m = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (m != null) m.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /** A short confirmation — a banana pill centred on its anchor that fades in, fades out and
     * removes itself; it is announced for accessibility too. */
    static void toast(FrameLayout layer, View anchor, CharSequence msg) {
        if (layer == null || anchor == null || !anchor.isAttachedToWindow()) return;
        Context c = layer.getContext();
        View old = layer.findViewWithTag(TAG + ".toast"); // one at a time
        if (old != null) layer.removeView(old);
        TextView t = PUi.text(c, msg, 15, R.color.bn_on_banana, 700);
        t.setTag(TAG + ".toast");
        t.setBackground(PUi.round(PUi.col(c, R.color.bn_banana), PUi.dp(c, 999), 0, 0));
        t.setPadding(PUi.dp(c, 16), PUi.dp(c, 8), PUi.dp(c, 16), PUi.dp(c, 8));
        t.setElevation(PUi.dp(c, 4));
        // Hidden from accessibility; the message is announced once from the anchor instead.
        t.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        layer.addView(t, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));
        final int[] la = new int[2], aa = new int[2];
        // Stays INVISIBLE until the posted step, which needs the toast's measured size to place
        // it.
        t.setVisibility(INVISIBLE);
        t.post(() -> {
            // An anchor detached before layout takes the toast with it, unseen.
            if (!anchor.isAttachedToWindow()) { layer.removeView(t); return; }
            layer.getLocationInWindow(la);
            anchor.getLocationInWindow(aa);
            // above an anchor inside a dock, below any other
            boolean above = (anchor.getParent() != null && anchor.getParent().getParent()
                    instanceof HomeDock) || isInDock(anchor);
            // Centred on the anchor in layer coordinates, clamped 8dp inside each edge; e.g. layer
            // 1080px, toast 300px, 8dp = 22px, anchor centre 1050 gives x = 758.
            float x = Math.max(PUi.dp(c, 8), Math.min(layer.getWidth() - t.getWidth()
                    - PUi.dp(c, 8), aa[0] - la[0] + anchor.getWidth() / 2f - t.getWidth() / 2f));
            // 18dp gap above a dock anchor, 6dp below any other.
            float y = above
                    ? aa[1] - la[1] - t.getHeight() - PUi.dp(c, 18)
                    : aa[1] - la[1] + anchor.getHeight() + PUi.dp(c, 6);
            t.setX(x);
            t.setY(y);
            t.setVisibility(VISIBLE);
            t.setAlpha(0f);
            // Fades in over 180ms, holds 1100ms, fades out over 260ms, then removes itself; about
            // 1.5s in all.
            t.animate().alpha(1f).setDuration(SHOW).setInterpolator(Motion.OUT).withEndAction(() ->
                    t.animate().alpha(0f).setStartDelay(1100).setDuration(260)
                            .setInterpolator(Motion.IN).withEndAction(() -> layer.removeView(t)));
        });
        anchor.announceForAccessibility(msg);
    }

    private static boolean isInDock(View v) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent())
            if (p instanceof HomeDock) return true;
        return false;
    }

    /**
     * A floating name bar at the bottom of a layer, above the dock when it shows. One bar per layer
     * (tagged); a null title removes it. Narrow screens stack the detail and status under the title.
     */
    static void nameBar(FrameLayout layer, CharSequence title, CharSequence detail, CharSequence status) {
        if (layer == null) return;
        View old = layer.findViewWithTag(TAG + ".name");
        // A null title removes the bar; otherwise an existing bar is reused, so only its first
        // show fades in.
        if (title == null) { if (old != null) layer.removeView(old); return; }
        Context c = layer.getContext();
        LinearLayout bar;
        if (old instanceof LinearLayout) bar = (LinearLayout) old;
        else {
            bar = new LinearLayout(c);
            bar.setTag(TAG + ".name");
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(PUi.dp(c, 20), PUi.dp(c, 10), PUi.dp(c, 20), PUi.dp(c, 10));
            bar.setBackground(PUi.round(PUi.col(c, R.color.bn_card), PUi.dp(c, 22),
                    PUi.col(c, R.color.bn_card_stroke), Math.max(1, PUi.dp(c, 1))));
            bar.setElevation(PUi.dp(c, 5));
            bar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.leftMargin = lp.rightMargin = PUi.dp(c, 20);
            // bottom margin: navigation inset, plus room for the dock while it shows
            bar.setOnApplyWindowInsetsListener((v, ins) -> {
                HomeDock d = of(layer);
                // Dock visibility is read when insets are applied, so the margin follows the dock
                // only on the next insets pass.
                int ceiling = d != null && d.getVisibility() == VISIBLE ? PUi.dp(c, 88) : 0;
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
                p.bottomMargin = ins.getInsets(WindowInsets.Type.systemBars()).bottom
                        + PUi.dp(c, 14) + ceiling;
                v.requestLayout();
                return ins;
            });
            layer.addView(bar, lp);
            bar.requestApplyInsets();
            Motion.fadeIn(bar);
        }
        // The contents are rebuilt on every call, so orientation follows the current width.
        bar.removeAllViews();
        boolean stacked = c.getResources().getConfiguration().screenWidthDp < 600;
        bar.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setGravity(stacked ? Gravity.START : Gravity.CENTER_VERTICAL);
        TextView tv = PUi.text(c, title, 17, R.color.bn_text, 700);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        bar.addView(tv, stacked ? PUi.fill()
                : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (stacked) { // narrow: detail + status go on a row beneath the title
            LinearLayout line = PUi.row(c);
            line.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams bp = PUi.fill();
            bp.topMargin = PUi.dp(c, 2);
            bar.addView(line, bp);
            // From here bar names the inner row, so detail and status go beneath the title.
            bar = line;
        }
        if (detail != null) {
            TextView d = PUi.text(c, detail, 14, R.color.bn_text_2, 600);
            d.setSingleLine(true);
            d.setEllipsize(TextUtils.TruncateAt.END);
            // Stacked, the detail takes the spare width and pushes the status to the end; wide,
            // the title takes it and the detail wraps with a 12dp gap.
            LinearLayout.LayoutParams dp = stacked
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1) : PUi.wrap();
            if (!stacked) dp.leftMargin = PUi.dp(c, 12);
            bar.addView(d, dp);
        }
        if (status != null) {
            TextView s = PUi.text(c, status, 14, R.color.bn_accent, 700);
            s.setSingleLine(true);
            LinearLayout.LayoutParams sp = PUi.wrap();
            sp.leftMargin = PUi.dp(c, 16);
            bar.addView(s, sp);
        }
    }
}
