package dev.peanuts.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Where in a scrolling page the user was: the scroll offset, and the focused row
 * identified by what it says rather than by its id.
 */
public final class PagePlace {

    /**
     * Bundle keys. restore(Bundle, ...) treats K_Y alone as proof that a place was saved, and
     * reads the other keys with -1 defaults.
     */
    private static final String K_Y = "pn_place_y";
    private static final String K_WORD = "pn_place_word";
    private static final String K_NTH = "pn_place_nth";
    private static final String K_INDEX = "pn_place_index";

    /** How long a restore keeps following layout passes. */
    private static final long SETTLE_MS = 1000L;

    /** Place captured by {@link #cover}, waiting for {@link #uncover} or {@link #save}. */
    private static PagePlace under;

    /** Scroll y. */
    final int y;
    /** What the focused row says, or null when focus was not on a row. */
    final String word;
    /** Which row, among rows saying {@link #word}. */
    final int nth;
    /** Position in focus order. */
    final int index;

    private PagePlace(int y, String word, int nth, int index) {
        this.y = y;
        this.word = word;
        this.nth = nth;
        this.index = index;
    }

    /** Capture the current spot. */
    public static PagePlace of(ScrollView s) {
        if (s == null) {
            return null;
        }
        View focused = s.findFocus();
        // With no focus, or in touch mode where focus is not shown, only the offset is kept: word
        // is null, and nth and index are -1.
        if (focused == null || focused.isInTouchMode()) {
            return new PagePlace(s.getScrollY(), null, -1, -1);
        }
        List<View> rows = rows(s);
        // -1 when the focused view is not in the collected focusables; the word and nth fields
        // then stay empty too.
        int index = rows.indexOf(focused);
        return new PagePlace(s.getScrollY(),
                index >= 0 ? word(focused) : null,
                index >= 0 ? PlacePick.nth(words(rows), index) : -1,
                index);
    }

    /**
     * Put the spot back. Follows layout passes until the page has content, because
     * scrolling an unlaid page is clamped; stops once the offset sticks, the user
     * scrolls, the page detaches or the settle time runs out.
     */
    public void restore(ScrollView s) {
        if (s == null) {
            return;
        }
        // The settle time counts from this call, not from the first pass that has content.
        long until = SystemClock.uptimeMillis() + SETTLE_MS;
        s.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            /** Scroll offset left by the previous pass, or -1 before the first one. */
            int left = -1;

            @Override
            public void onGlobalLayout() {
                View content = s.getChildCount() > 0 ? s.getChildAt(0) : null;
                // No content, or zero height: wait for a later pass. The deadline is not checked
                // here, so the listener stays until content appears.
                if (content == null || content.getHeight() == 0) {
                    return;
                }
                boolean first = left < 0;
                // From the second pass on, an offset different from the one this listener left
                // means someone else scrolled, so stop.
                if (!first
                        && (s.getScrollY() != left || SystemClock.uptimeMillis() > until || !s.isAttachedToWindow())) {
                    done();
                    return;
                }
                // Reapplied on every pass because the offset is clamped to the content laid out so
                // far. For example, y=900 on a page only 600 taller than the view lands at 600 and
                // is tried again.
                s.scrollTo(0, y);
                left = s.getScrollY();
                // Focus is placed once, on the first pass with content, and only when a row was
                // captured.
                if (first && index >= 0) {
                    if (!s.isInTouchMode()) {
                        focus(s);
                        // Requesting focus can scroll to bring the row into view. Re-read the
                        // offset so the next pass doesn't take that scroll for the user's.
                        left = s.getScrollY();
                    } else {
                        focusOnKey(s, left);
                    }
                }
                // The offset stuck, so no further passes are needed.
                if (left == y) {
                    done();
                }
            }

            private void done() {
                s.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private View row(ScrollView s) {
        List<View> rows = rows(s);
        int pick = PlacePick.pick(words(rows), word, nth, index);
        if (pick >= 0) {
            return rows.get(pick);
        }
        return null;
    }

    private void focus(ScrollView s) {
        View r = row(s);
        if (r != null) {
            r.requestFocus();
        }
    }

    /** In touch mode, let the remembered row take focus when the first key leaves touch mode. */
    private void focusOnKey(ScrollView s, int at) {
        View r = row(s);
        if (r == null) {
            return;
        }
        // Makes the row the default focus, so the first key press lands on it rather than on the
        // first focusable.
        r.setFocusedByDefault(true);
        s.getViewTreeObserver().addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
            @Override
            public void onTouchModeChanged(boolean inTouchMode) {
                if (inTouchMode) {
                    return;
                }
                // One-shot: removed on the first change out of touch mode.
                s.getViewTreeObserver().removeOnTouchModeChangeListener(this);
                // Still at the restored spot: keep the mark until after this change, posted, so
                // focus can land on the row first. If the page has moved, clear it now so focus
                // doesn't jump back to the row.
                if (s.isAttachedToWindow() && (s.getScrollY() == at || s.getScrollY() == y)) {
                    s.post(() -> r.setFocusedByDefault(false));
                    return;
                }
                r.setFocusedByDefault(false);
            }
        });
    }

    private static List<View> rows(ScrollView s) {
        ArrayList<View> rows = new ArrayList<>();
        // Capture and restore both build this same list. index and nth only point to the same row
        // while the page's focusables are unchanged.
        s.addFocusables(rows, View.FOCUS_FORWARD, View.FOCUSABLES_ALL);
        return rows;
    }

    public static void cover(ScrollView s) {
        // Single slot: a second cover overwrites the first.
        under = of(s);
    }

    public static void uncover(ScrollView s) {
        PagePlace place = under;
        under = null;
        if (place != null) {
            place.restore(s);
        }
    }

    public static void save(Bundle bundle, ScrollView s, boolean covered) {
        PagePlace place;
        // While covered, the place taken at cover wins over the live page. It falls back to a live
        // capture when not covered or when nothing was taken. under is not cleared here.
        if (!covered || (place = under) == null) {
            place = of(s);
        }
        // Only null when the ScrollView is null.
        if (place == null) {
            return;
        }
        bundle.putInt(K_Y, place.y);
        bundle.putString(K_WORD, place.word);
        bundle.putInt(K_NTH, place.nth);
        bundle.putInt(K_INDEX, place.index);
    }

    public static void restore(Bundle bundle, ScrollView s) {
        if (bundle != null && bundle.containsKey(K_Y)) {
            new PagePlace(bundle.getInt(K_Y), bundle.getString(K_WORD),
                    bundle.getInt(K_NTH, -1), bundle.getInt(K_INDEX, -1)).restore(s);
        }
    }

    private static List<String> words(List<View> rows) {
        List<String> words = new ArrayList<>(rows.size());
        for (View row : rows) {
            words.add(word(row));
        }
        return words;
    }

    /** The first text a view shows, else its content description, else "". */
    static String word(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                return text.toString();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String found = word(group.getChildAt(i));
                if (!found.isEmpty()) {
                    return found;
                }
            }
        }
        // A non-null but empty description is returned as is.
        CharSequence description = view.getContentDescription();
        if (description != null) {
            return description.toString();
        }
        return "";
    }
}
