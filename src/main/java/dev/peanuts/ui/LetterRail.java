/*
 * Draws a narrow, semi-transparent rail of letters at the end edge of a FrameLayout and maps
 * touches on it to letters. show removes any previous rail, then adds a new one only when at least
 * three letters are given, sizing it to the space between the insets and centering it there.
 * Dragging highlights the letter under the finger. On each change of letter it plays a haptic
 * tick, shows a large bubble with the letter in the center of the host, and passes the letter and
 * its first index to the Jump callback. The bubble is reused while it is present, fades out after
 * a short delay and then removes itself.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import dev.daltavik.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical letter index at the side of a host layout. Touching or dragging
 * over a letter reports the letter and the index of its first item.
 */
final class LetterRail extends View {

    /** Tag of the rail view in its host. */
    static final String TAG = "peanuts.letters";
    /**
     * Receives the letter and the index stored with it in the map given to show.
     */
    interface Jump { void to(String letter, int first); }

    private final List<String> letters = new ArrayList<>();
    private final List<Integer> firsts = new ArrayList<>();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Jump jump;
    private int on = -1;

    private LetterRail(Context context, Map<String, Integer> firsts, Jump jump) {
        super(context);
        this.jump = jump;
        // Letters and indices are kept in parallel lists in the map's iteration order; for the
        // LinkedHashMap passed by show this is insertion order, which becomes the top-to-bottom
        // order on the rail.
        for (Map.Entry<String, Integer> entry : firsts.entrySet()) {
            letters.add(entry.getKey());
            this.firsts.add(entry.getValue());
        }
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTypeface(PUi.face(700));
        ink.setTextSize(PUi.dp(context, 11f));
        setContentDescription("Jump to a letter");
        // The rail itself is hidden from accessibility; letter changes are announced through the
        // bubble instead.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static void show(FrameLayout host, LinkedHashMap<String, Integer> firsts,
                     int topInset, int bottomInset, Jump jump) {
        if (host == null)
            return;
        final View old = host.findViewWithTag(TAG);
        // Removing first means a second call replaces the rail, and a null or short map simply
        // clears it.
        if (old != null)
            host.removeView(old);
        if (firsts == null || firsts.size() < 3)
            return;
        final Context context = host.getContext();
        final LetterRail rail = new LetterRail(context, firsts, jump);
        rail.setTag(TAG);
        final int compact = PUi.dp(context, 20f);
        // Each letter asks for 20 dp, capped by the space between the insets but never below three
        // letters' worth: with 20 dp at 60 px, 26 letters and 900 px free give min(1560, max(180,
        // 900)) = 900 px.
        int height = Math.min(firsts.size() * compact,
                Math.max(compact * 3, host.getHeight() - topInset - bottomInset));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                PUi.dp(context, 28f), height > 0 ? height : firsts.size() * compact,
                Gravity.END | Gravity.TOP);
        // Centers the rail in the free space between the insets; when it does not fit, it starts
        // right at the top inset.
        params.topMargin = topInset + Math.max(0,
                (host.getHeight() - topInset - bottomInset - params.height) / 2);
        params.rightMargin = PUi.dp(context, 2f);
        // Keeps the card color's RGB and replaces its alpha with 0xb0, which makes the background
        // partly transparent.
        rail.setBackground(PUi.round(PUi.col(context, R.color.bn_card) & 0xffffff | 0xb0000000,
                PUi.dp(context, 14f), 0, 0));
        rail.setElevation(PUi.dp(context, 3f));
        host.addView(rail, params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int n = letters.size();
        if (n == 0)
            return;
        // Each letter gets an equal slice of the height. Subtracting half of descent plus ascent
        // centers the glyphs vertically on the middle of the slice.
        final float step = getHeight() / (float) n;
        for (int i = 0; i < n; i++) {
            ink.setColor(PUi.col(getContext(), i == on ? R.color.bn_accent : R.color.bn_text_2));
            canvas.drawText(letters.get(i), getWidth() / 2f,
                    i * step + step / 2f - (ink.descent() + ink.ascent()) / 2f, ink);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as a scroll view from taking over the drag; DOWN then falls
                // through into the MOVE handling.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                final int n = letters.size();
                // Converts y to a slice and clamps it, so a drag past either end selects the first
                // or last letter: 26 letters on 520 px give 20 px slices, and y = 75 selects index
                // 3.
                final int index = Math.max(0, Math.min(n - 1,
                        (int) (event.getY() / (getHeight() / (float) n))));
                // Feedback and the jump happen only when the letter changes, so moving within one
                // slice does nothing.
                if (index != on) {
                    on = index;
                    invalidate();
                    Haptics.play(this, Haptics.Word.TICK);
                    // The parent is the FrameLayout that show added the rail to.
                    bubble((FrameLayout) getParent(), letters.get(index));
                    jump.to(letters.get(index), firsts.get(index));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release clears only the highlight; the last jump stays in effect.
                on = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Shows the letter in a bubble at the center of the host, then fades it out. */
    static void bubble(FrameLayout host, String letter) {
        if (host == null || letter == null)
            return;
        final Context context = host.getContext();
        final View old = host.findViewWithTag(TAG + ".bubble");
        final TextView bubble;
        // A bubble still attached is reused, so quick letter changes update one bubble instead of
        // stacking new ones.
        if (old instanceof TextView) {
            bubble = (TextView) old;
        } else {
            bubble = new TextView(context);
            bubble.setTag(TAG + ".bubble");
            bubble.setGravity(Gravity.CENTER);
            bubble.setTypeface(PUi.face(800));
            bubble.setTextSize(40);
            bubble.setTextColor(PUi.col(context, R.color.bn_accent));
            final int d = PUi.dp(context, 88f);
            bubble.setBackground(PUi.round(PUi.col(context, R.color.bn_card), d / 2f,
                    PUi.col(context, R.color.bn_card_stroke), Math.max(1, PUi.dp(context, 1f))));
            bubble.setElevation(PUi.dp(context, 8f));
            bubble.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            host.addView(bubble, new FrameLayout.LayoutParams(d, d, Gravity.CENTER));
        }
        bubble.setText(letter);
        bubble.setContentDescription(letter);
        // Cancelling the running fade and restoring full alpha restarts the delay for each new
        // letter.
        bubble.animate().cancel();
        bubble.setAlpha(1f);
        bubble.animate().alpha(0f).setStartDelay(520)
                .setDuration(Motion.on() ? 220 : 0)
                .withEndAction(() -> {
                    // Removes the bubble only while it is still attached and fully faded.
                    if (bubble.getParent() instanceof ViewGroup && bubble.getAlpha() == 0f)
                        ((ViewGroup) bubble.getParent()).removeView(bubble);
                }).start();
        bubble.announceForAccessibility(letter);
    }
}
