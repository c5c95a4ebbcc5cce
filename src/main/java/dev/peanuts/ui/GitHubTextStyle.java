/*
 * Turns a list of parsed Markdown blocks into one styled CharSequence and shows it in a focusable
 * TextView whose links respond to taps. styled appends every block's text, separated by single
 * newlines, and records where each block starts and where its body ends. A second pass uses those
 * offsets to attach paragraph-wide spans: gaps, quote bars, indents, list markers and table tab
 * stops. Inline styles come from each block's span list, shifted to the block's body offset. The
 * nested span classes draw the custom gap, bullet disc and number label at layout time.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import dev.daltavik.android.R;

import java.util.List;

final class GitHubTextStyle {

    private GitHubTextStyle() {
    }

    /**
     * Parses the Markdown first, then builds the view through the block-list overload.
     */
    static TextView view(Context context, String markdown) {
        return view(context, GitHubText.parse(markdown));
    }

    /**
     * Builds a 15-size text view with 3dp extra line spacing and the styled blocks, padded 10dp on
     * every side.
     */
    static TextView view(Context context, List<GitHubText.Block> blocks) {
        TextView view = PUi.text(context, "", 15, R.color.bn_text, 400);
        view.setLineSpacing(PUi.dp(context, 3), 1f);
        view.setText(styled(context, blocks, view.getPaint()));
        // Link taps go through tapLink rather than a movement method, so the view stays an
        // ordinary text view that can still take focus.
        view.setOnTouchListener((v, event) -> tapLink((TextView) v, event));
        view.setFocusable(true);
        int dp14 = PUi.dp(context, 14);
        int dp3 = PUi.dp(context, 3);
        int dp10 = PUi.dp(context, 10);
        // Only the focused state gets a drawable, so the rounded banana-coloured background shows
        // only while the view has focus.
        StateListDrawable lozenge = new StateListDrawable();
        lozenge.addState(new int[] {android.R.attr.state_focused},
                PUi.round(0, dp14,
                        PUi.col(context, R.color.bn_banana), dp3));
        view.setBackground(lozenge);
        view.setPadding(dp10, dp10, dp10, dp10);
        return view;
    }

    /**
     * The paint is used only to measure text: it sizes the number margin and the table columns, so
     * it should match the paint of the view that shows the result.
     */
    static CharSequence styled(Context context, List<GitHubText.Block> blocks,
            TextPaint paint) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int link = PUi.col(context, R.color.bn_accent);
        int muted = PUi.col(context, R.color.bn_text_2);
        // starts[i] is where block i begins, including an alert label; bodies[i] is where its text
        // ends, before the separating newline.
        int[] starts = new int[blocks.size()];
        int[] bodies = new int[blocks.size()];
        for (int i = 0; i < blocks.size(); i++) {
            GitHubText.Block b = blocks.get(i);
            if (i > 0) {
                out.append('\n');
            }
            starts[i] = out.length();
            // An alert begins with its label in bold and the alert colour, on its own line only
            // when body text follows: label "Note" with text "Hi" gives "Note\nHi".
            if (b.kind == GitHubText.Kind.ALERT) {
                out.append(b.label);
                out.setSpan(new StyleSpan(Typeface.BOLD), starts[i], out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new android.text.style.ForegroundColorSpan(alertColor(context, b.label)),
                        starts[i], out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!b.text.isEmpty()) {
                    out.append('\n');
                }
            }
            // Inline span offsets are relative to the block text, so they are shifted by the
            // position the text lands at, after any alert label.
            int body = out.length();
            out.append(b.text);
            inline(context, out, body, b.spans, link);
            bodies[i] = out.length();
        }
        // Reused across consecutive ROW blocks, so every row of one table shares the same tab
        // stops.
        int[] stops = null;
        for (int i = 0; i < blocks.size(); i++) {
            GitHubText.Block block = blocks.get(i);
            int s = starts[i];
            // Paragraph spans must start and end on paragraph boundaries, so the end includes the
            // block's trailing newline; only the last block, which has none, ends at its body end.
            int e = bodies[i] < out.length() ? bodies[i] + 1 : bodies[i];
            if (i > 0) {
                // The gap span is placed before the kind-specific spans and only from the second
                // block on, so the first block never gets top spacing.
                para(out, new Gap(gap(context, blocks.get(i - 1).kind, block)), s, e);
            }
            switch (block.kind) {
                case HEADING:
                    out.setSpan(new StyleSpan(Typeface.BOLD), s, bodies[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Levels 1 and 2 are scaled by 1.2 and level 3 by 1.08; deeper headings are
                    // bold at normal size.
                    if (block.level <= 3) {
                        out.setSpan(new android.text.style.RelativeSizeSpan(block.level <= 2 ? 1.2f : 1.08f),
                                s, bodies[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case QUOTE:
                    para(out, quote(context,
                            PUi.col(context, R.color.bn_card_stroke)), s, e);
                    out.setSpan(new android.text.style.ForegroundColorSpan(muted), s, bodies[i],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case ALERT:
                    para(out, quote(context, alertColor(context, block.label)), s, e);
                    break;
                case CODE:
                    out.setSpan(new android.text.style.TypefaceSpan("monospace"), s, bodies[i],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new android.text.style.RelativeSizeSpan(0.9f), s, bodies[i],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new android.text.style.ForegroundColorSpan(muted), s, bodies[i],
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    para(out, new android.text.style.LeadingMarginSpan.Standard(
                            PUi.dp(context, 12)), s, e);
                    break;
                case BULLET:
                    if (block.level > 0) {
                        para(out, new android.text.style.LeadingMarginSpan.Standard(
                                PUi.dp(context, 18) * block.level), s, e);
                    }
                    para(out, new Bullet(PUi.dp(context, 2.5f),
                            PUi.dp(context, 10), link), s, e);
                    break;
                case NUMBER:
                    if (block.level > 0) {
                        para(out, new android.text.style.LeadingMarginSpan.Standard(
                                PUi.dp(context, 18) * block.level), s, e);
                    }
                    // The margin is the width of "00." plus 8dp, so labels up to two digits fit in
                    // the same column and items line up.
                    para(out, new Number(block.label,
                            Math.round(paint.measureText("00.")) + PUi.dp(context, 8), link), s, e);
                    break;
                case ROW:
                    // Column stops are measured once, at the first row of a run of rows, over all
                    // rows of that run.
                    if (i == 0 || blocks.get(i - 1).kind != GitHubText.Kind.ROW) {
                        stops = columns(context, blocks, i, paint);
                    }
                    for (int stop : stops) {
                        para(out, new android.text.style.TabStopSpan.Standard(stop), s, e);
                    }
                    if ("head".equals(block.label)) {
                        out.setSpan(new StyleSpan(Typeface.BOLD), s, bodies[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /**
     * Attaches a span with paragraph flags, which the builder accepts only on paragraph
     * boundaries.
     */
    private static void para(SpannableStringBuilder text, Object span, int start, int end) {
        text.setSpan(span, start, end, Spanned.SPAN_PARAGRAPH);
    }

    /**
     * Each span's style picks one or two character spans over the shifted range; inline code also
     * gets the tint background, and links get both a URLSpan and the link colour.
     */
    private static void inline(Context context, SpannableStringBuilder text, int base,
            List<GitHubText.Span> spans, int link) {
        for (GitHubText.Span s : spans) {
            int start = base + s.start;
            int end = base + s.end;
            switch (s.style) {
                case BOLD:
                    text.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case ITALIC:
                    text.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case STRIKE:
                    text.setSpan(new android.text.style.StrikethroughSpan(), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case CODE:
                    text.setSpan(new android.text.style.TypefaceSpan("monospace"), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new android.text.style.BackgroundColorSpan(
                            PUi.col(context, R.color.bn_tint)), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case LINK:
                    text.setSpan(new android.text.style.URLSpan(s.url), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new android.text.style.ForegroundColorSpan(link), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
    }

    /**
     * The first matching rule wins: a heading always gets 14dp, even right after another heading;
     * consecutive list items 4dp; consecutive table rows 2dp; anything after a heading 4dp; all
     * else 10dp. A bullet after a heading falls through to 4dp.
     */
    private static int gap(Context context, GitHubText.Kind previous, GitHubText.Block block) {
        if (block.kind == GitHubText.Kind.HEADING) {
            return PUi.dp(context, 14);
        }
        if ((block.kind == GitHubText.Kind.BULLET || block.kind == GitHubText.Kind.NUMBER)
                && (previous == GitHubText.Kind.BULLET || previous == GitHubText.Kind.NUMBER)) {
            return PUi.dp(context, 4);
        }
        if (block.kind == GitHubText.Kind.ROW && previous == GitHubText.Kind.ROW) {
            return PUi.dp(context, 2);
        }
        if (previous == GitHubText.Kind.HEADING) {
            return PUi.dp(context, 4);
        }
        return PUi.dp(context, 10);
    }

    /** GitHub alert callout color: danger for warnings and cautions, accent otherwise. */
    private static int alertColor(Context context, String kind) {
        return PUi.col(context, "Warning".equals(kind) || "Caution".equals(kind)
                ? R.color.bn_danger : R.color.bn_accent);
    }

    /**
     * Quote bar 3dp wide with a 12dp gap before the text; quotes and alerts differ only in the
     * colour passed in.
     */
    private static android.text.style.QuoteSpan quote(Context context, int color) {
        return new android.text.style.QuoteSpan(color, PUi.dp(context, 3),
                PUi.dp(context, 12));
    }

    /**
     * Measures every cell of the table run that starts at first, keeping each column's widest cell
     * times 1.08; the widths array grows when a later row has more cells.
     */
    private static int[] columns(Context context, List<GitHubText.Block> blocks, int first,
            TextPaint paint) {
        float[] widths = new float[0];
        for (int i = first; i < blocks.size() && blocks.get(i).kind == GitHubText.Kind.ROW; i++) {
            String[] cells = blocks.get(i).text.split("\t", -1);
            if (cells.length > widths.length) {
                widths = java.util.Arrays.copyOf(widths, cells.length);
            }
            for (int c = 0; c < cells.length; c++) {
                widths[c] = Math.max(widths[c], paint.measureText(cells[c]) * 1.08f);
            }
        }
        // The last column needs no stop after it, so there is one stop fewer than columns. Widths
        // 40, 60, 30 with 20 px of spacing give stops 60 and 140.
        int[] stops = new int[Math.max(0, widths.length - 1)];
        float at = 0f;
        for (int c = 0; c < stops.length; c++) {
            at += widths[c] + PUi.dp(context, 20);
            stops[c] = Math.round(at);
        }
        return stops;
    }

    /**
     * Returns true on a down or up over a clickable span, so the gesture is claimed at the down;
     * only the up runs the first span's onClick.
     */
    static boolean tapLink(TextView view, android.view.MotionEvent event) {
        if (event.getActionMasked() != android.view.MotionEvent.ACTION_DOWN
                && event.getActionMasked() != android.view.MotionEvent.ACTION_UP) {
            return false;
        }
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof android.text.Spanned)) {
            return false;
        }
        // Touch coordinates are moved into layout space by removing padding and adding scroll
        // before finding the line and offset.
        int x = Math.round(event.getX()) - view.getTotalPaddingLeft() + view.getScrollX();
        int line = layout.getLineForVertical(Math.round(event.getY())
                - view.getTotalPaddingTop() + view.getScrollY());
        // A touch beside the text on a short line would otherwise map to the line's nearest
        // character and fire a link the finger never covered.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return false;
        }
        int at = layout.getOffsetForHorizontal(line, x);
        android.text.Spanned text = (android.text.Spanned) view.getText();
        ClickableSpan[] links = text.getSpans(at, at, ClickableSpan.class);
        if (links.length == 0) {
            return false;
        }
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
            links[0].onClick(view);
        }
        return true;
    }

    /** Adds the gap before a paragraph by raising the top of its first line. */
    private static final class Gap implements android.text.style.LineHeightSpan {
        private final int px;
        private int top;
        private int ascent;

        Gap(int px) {
            this.px = px;
        }

        /**
         * On the paragraph's first line this lowers top and ascent by px and remembers the
         * results. A later line whose metrics still carry those exact values gets px added back,
         * so only the first line is taller.
         */
        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanTop,
                int spanBottom, android.graphics.Paint.FontMetricsInt fm) {
            if (start == ((android.text.Spanned) text).getSpanStart(this)) {
                top = fm.top -= px;
                ascent = fm.ascent -= px;
            } else if (fm.top == top && fm.ascent == ascent) {
                fm.top += px;
                fm.ascent += px;
            }
        }
    }

    /** A filled disc as the bullet glyph. */
    private static final class Bullet implements android.text.style.LeadingMarginSpan {
        private final int radius;
        private final int gap;
        private final int color;

        Bullet(int radius, int gap, int color) {
            this.radius = radius;
            this.gap = gap;
            this.color = color;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return radius * 2 + gap;
        }

        @Override
        public void drawLeadingMargin(android.graphics.Canvas c, android.graphics.Paint p, int x,
                int dir, int top, int baseline, int bottom, CharSequence text, int start, int end,
                boolean first, android.text.Layout layout) {
            // Drawn only on the span's first line, so wrapped lines of one item are indented
            // without repeating the disc.
            if (first && ((android.text.Spanned) text).getSpanStart(this) == start) {
                int color = p.getColor();
                android.graphics.Paint.Style style = p.getStyle();
                p.setColor(this.color);
                p.setStyle(android.graphics.Paint.Style.FILL);
                android.graphics.Paint.FontMetrics fm = p.getFontMetrics();
                // The disc sits radius from the margin edge in the text direction and is centred
                // vertically on the midpoint between ascent and descent.
                c.drawCircle(x + dir * radius, baseline + (fm.ascent + fm.descent) / 2f, radius, p);
                p.setColor(color);
                p.setStyle(style);
            }
        }
    }

    /** The list item's number label, drawn in the leading margin. */
    private static final class Number implements android.text.style.LeadingMarginSpan {
        private final String label;
        private final int width;
        private final int color;

        Number(String label, int width, int color) {
            this.label = label;
            this.width = width;
            this.color = color;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return width;
        }

        @Override
        public void drawLeadingMargin(android.graphics.Canvas c, android.graphics.Paint p, int x,
                int dir, int top, int baseline, int bottom, CharSequence text, int start, int end,
                boolean first, android.text.Layout layout) {
            if (first && ((android.text.Spanned) text).getSpanStart(this) == start) {
                int color = p.getColor();
                p.setColor(this.color);
                // In right-to-left text, x is the margin's right edge, so the label is shifted
                // left by its own width.
                float left = dir > 0 ? x : x - p.measureText(label);
                c.drawText(label, left, baseline, p);
                p.setColor(color);
            }
        }
    }

}
