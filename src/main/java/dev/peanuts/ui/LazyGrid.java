/*
 * Lays out count items as rows of cols cells inside a column in a ScrollView, creating each row's
 * cells only when they are needed. The constructor creates every row empty, builds enough rows to
 * fill about one screen and registers for pre-draw callbacks. Each pre-draw pass builds rows near
 * the viewport, hides distant ones and corrects the scroll when rows above the viewport grow.
 * Until they are built, rows borrow the first row's measured height, so the scroll length stays
 * close to its final value. rows() exposes the row views to the caller, show forces one row to be
 * built, and stop ends the callbacks.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Builds the rows of a large grid lazily. The given <code>build</code> creates
 * one cell for a data index; rows away from the viewport stay empty and measure
 * like the first row until a pre-draw pass finds them close enough.
 */
final class LazyGrid implements ViewTreeObserver.OnPreDrawListener {

    private final int count;
    private final int cols;
    private final int colGap;
    private final IntFunction<View> build;
    private final ScrollView page;
    private final ViewGroup column;
    private final List<Line> lines = new ArrayList<>();
    private boolean stopped;

    LazyGrid(ScrollView page, ViewGroup column, int count, int cols, int colGap,
             int lineHeight, IntFunction<View> build) {
        this.page = page;
        this.column = column;
        this.count = count;
        // Clamped so that a zero or negative column count still gives one cell per row and the row
        // loop below always advances.
        this.cols = Math.max(1, cols);
        this.colGap = colGap;
        this.build = build;
        final Context context = column.getContext();
        // One row per cols items, rounded up: 10 items in 3 columns give rows starting at 0, 3, 6
        // and 9, and the last row holds one item and two fillers.
        for (int first = 0; first < count; first += this.cols) {
            final Line line = new Line(context, first);
            // Every row except the first measures like the first row until it is built; the first
            // row has no reference and measures its own content.
            line.ref = lines.isEmpty() ? null : lines.get(0);
            lines.add(line);
        }
        final int ready;
        {
            final int screen = context.getResources().getDisplayMetrics().heightPixels;
            // Rows needed to cover one screen, plus two spare: a 2000 px screen with 300 px rows
            // gives 6 + 2 = 8 rows built at once.
            ready = screen / Math.max(1, lineHeight) + 2;
        }
        for (int i = 0; i < Math.min(ready, lines.size()); i++)
            build(lines.get(i));
        // Without a page no listener is registered, so only the rows built here and those passed
        // to show ever get cells.
        if (page != null)
            page.getViewTreeObserver().addOnPreDrawListener(this);
    }

    List<? extends View> rows() { return lines; }

    /** Builds the target row if needed and makes it visible. */
    void show(int index) {
        if (index < 0 || index >= count)
            return;
        // Maps an item index to its row: with 3 columns, index 7 lands in row 2.
        final Line line = lines.get(index / cols);
        if (!line.built)
            build(line);
        line.setVisibility(View.VISIBLE);
    }

    void stop() {
        // The flag turns onPreDraw into a no-op even when the removal below is skipped because the
        // observer is no longer alive.
        stopped = true;
        if (page != null && page.getViewTreeObserver().isAlive())
            page.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        if (stopped || page == null || !column.isAttachedToWindow())
            return true;
        final int view = page.getHeight();
        // Before the first layout the page height is zero, so rows cannot be placed against the
        // viewport yet.
        if (view == 0)
            return true;
        // Rows built above the viewport changed height: scroll by the
        // difference to keep the content in place and skip this frame.
        int correction = 0;
        for (Line line : lines) {
            if (line.before >= 0) {
                // A row recorded at 300 px that now measures 420 px adds 120 px to the scroll.
                correction += line.getHeight() - line.before;
                line.before = -1;
            }
        }
        if (correction != 0) {
            page.scrollBy(0, correction);
            return false;
        }

        int base = 0;
        // Rows report positions relative to the column, so the column's offsets are summed up to
        // the page to compare them with the page's scroll position.
        for (View walk = column; walk != null && walk != page;
             walk = walk.getParent() instanceof View ? (View) walk.getParent() : null)
            base += walk.getTop();
        final int top = page.getScrollY();
        final int bottom = top + view;
        boolean immediate = false;
        int built = 0;
        // Visible rows are always built; of the off-screen rows within one
        // page height, at most two are built per pass.
        for (Line line : lines) {
            final int lineTop = base + line.getTop();
            final int lineBottom = base + line.getBottom();
            final boolean visible = lineBottom > top && lineTop < bottom;
            // Warm means within one page height of the viewport: for a 1000 px viewport scrolled
            // to 3000, rows overlapping 2000 to 5000 count.
            final boolean warm = lineBottom > top - view && lineTop < bottom + view;
            if (warm && !line.built && (visible || built++ < 2)) {
                // A row wholly above the viewport keeps its pre-build height, so the next pass can
                // shift the scroll by however much it grows.
                if (lineBottom <= top)
                    line.before = line.getHeight();
                build(line);
                if (visible)
                    immediate = true;
            }
            // A focused row stays visible even outside the warm range; other rows there become
            // invisible but keep their space in the layout.
            final int visibility = warm || line.hasFocus() ?
                    View.VISIBLE : View.INVISIBLE;
            if (line.getVisibility() != visibility)
                line.setVisibility(visibility);
        }
        // Returning false cancels this frame when a visible row was just built, so its cells are
        // laid out before anything is drawn.
        return !immediate;
    }

    private void build(Line line) {
        // Set before the cells are added, so the row stops borrowing the reference height at its
        // next measure.
        line.built = true;
        for (int i = 0; i < cols; i++)
            line.addView(line.first + i < count ?
                    build.apply(line.first + i) : filler(line.getContext()),
                    params(line.getContext(), i, colGap));
    }

    static LinearLayout.LayoutParams params(Context context, int index, int colGap) {
        // Zero width with weight 1 splits the row evenly across the columns; a height of -1 is
        // MATCH_PARENT.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -1, 1);
        if (index > 0)
            params.leftMargin = PUi.dp(context, colGap);
        return params;
    }

    static View filler(Context context) {
        return new View(context) {
            @Override
            protected void onMeasure(int width, int height) {
                // A filler takes the row's height only when that height is imposed exactly;
                // otherwise it reports zero and never makes the row taller.
                final int measured = MeasureSpec.getMode(height) ==
                        MeasureSpec.EXACTLY ? MeasureSpec.getSize(height) : 0;
                setMeasuredDimension(getDefaultSize(0, width), measured);
            }
        };
    }

    private static final class Line extends LinearLayout {
        final int first;
        Line ref;
        boolean built;
        /**
         * Height recorded just before a row above the viewport is built; -1 means no correction is
         * pending.
         */
        int before = -1;

        Line(Context context, int first) {
            super(context);
            this.first = first;
            setOrientation(HORIZONTAL);
        }

        @Override
        protected void onMeasure(int width, int height) {
            if (!built && ref != null) {
                setMeasuredDimension(getDefaultSize(0, width),
                        ref.getMeasuredHeight());
            } else {
                super.onMeasure(width, height);
            }
        }
    }
}
