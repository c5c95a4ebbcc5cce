package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.update.Updates;

import java.util.ArrayList;
import java.util.List;

// Lays out parsed GitHubText release notes: headings, tables, folded sections and
// pictures get their own views, the rest flows as styled text.
final class ReleaseView {

    private ReleaseView() {}

    // Headings, pictures, folded sections and table rows interrupt the prose and
    // get their own rows; the prose between them is drawn as one text view.
    static void fill(
            Activity context,
            LinearLayout into,
            List<GitHubText.Block> blocks,
            Updates.Source host) {
        List<GitHubText.Block> prose = new ArrayList<>();
        for (int index = 0; index < blocks.size(); index++) {
            GitHubText.Block block = blocks.get(index);

            // Anything that deserves its own row first flushes the prose it
            // interrupted.
            boolean heading = block.kind == GitHubText.Kind.HEADING && block.level <= 3;
            // Headings deeper than level 3 do not split the prose; they stay in it as text.
            boolean splits =
                    heading
                            || block.kind == GitHubText.Kind.IMAGE
                            || block.kind == GitHubText.Kind.DETAILS
                            || block.kind == GitHubText.Kind.ROW;
            if (!splits) {
                prose.add(block);
                continue;
            }

            // This is a no-op when nothing has gathered, so back-to-back rows add no empty views.
            text(context, into, prose);
            if (heading) {
                heading(context, into, block);
            } else if (block.kind == GitHubText.Kind.IMAGE) {
                // The text of the next block, or "" when the picture comes last, lets the picture
                // drop itself if its words only repeat that text.
                GitHubText.Block after = index + 1 < blocks.size() ? blocks.get(index + 1) : null;
                picture(
                        context,
                        into,
                        block,
                        after != null ? after.text : "",
                        host);
            } else if (block.kind == GitHubText.Kind.DETAILS) {
                folded(context, into, block, host);
            } else {
                // A run of rows becomes one grid; a new header row starts another.
                int end = index;
                // The first row may be a header. A later row labelled "head" ends this grid, so
                // head,row,row,head,row makes two grids of three and two rows. end always passes
                // index, so the loop moves forward.
                while (end < blocks.size()
                        && blocks.get(end).kind == GitHubText.Kind.ROW
                        && (end == index || !"head".equals(blocks.get(end).label))) {
                    end++;
                }
                table(context, into, blocks.subList(index, end));
                // The for loop's index++ then lands on end, the first block that is not in this
                // grid.
                index = end - 1;
            }
        }
        text(context, into, prose);
    }

    // Flushes the prose gathered since the last interruption into its own text
    // view.
    private static void text(Activity context, LinearLayout into, List<GitHubText.Block> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        // The view gets its own copy because the shared list is cleared below and refilled.
        into.addView(
                GitHubTextStyle.view(context, new ArrayList<>(blocks)),
                PUi.fill());
        blocks.clear();
    }

    // A heading of level 1 to 3, sized by its level.
    private static void heading(Activity context, LinearLayout into, GitHubText.Block block) {
        // Level 1 gets 22sp, level 2 gets 20sp, and any other level gets 17sp.
        float size = block.level == 1 ? 22f : block.level == 2 ? 20f : 17f;
        TextView label = PUi.text(context, block.text, size, R.color.bn_text, 700);
        label.setAccessibilityHeading(true);
        int pad = PUi.dp(context, 10);
        // The first child gets 4dp on top; later headings get 14dp to separate them from what came
        // before.
        label.setPadding(
                pad,
                PUi.dp(context, into.getChildCount() > 0 ? 14 : 4),
                pad,
                0);
        into.addView(label, PUi.fill());
    }

    // A ring drawn only while the view has focus, so a D-pad can walk to it.
    private static void ring(View itemView) {
        Context context = itemView.getContext();
        // Only the focused state has a drawable, so an unfocused sheet has no background. The
        // system highlight is turned off so it does not draw over the ring.
        StateListDrawable rest = new StateListDrawable();
        GradientDrawable band =
                PUi.round(
                        0,
                        PUi.dp(context, 14),
                        PUi.col(context, R.color.bn_banana),
                        PUi.dp(context, 3));
        rest.addState(new int[] {android.R.attr.state_focused}, band);
        itemView.setBackground(rest);
        itemView.setFocusable(true);
        itemView.setDefaultFocusHighlightEnabled(false);
    }

    // A table: one line per row, each read by a screen reader as a whole, with
    // the header's names before the cells they label.
    private static void table(Activity context, LinearLayout into, List<GitHubText.Block> rows) {
        List<CharSequence[]> cells = new ArrayList<>();
        int columns = 0;
        for (GitHubText.Block row : rows) {
            CharSequence[] row2 = cells(context, row);
            cells.add(row2);
            columns = Math.max(columns, row2.length);
        }
        // columns is 0 only when rows is empty; nothing is added then.
        if (columns == 0) {
            return;
        }

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        int pad = PUi.dp(context, 10);
        int pad2 = PUi.dp(context, 6);
        sheet.setPadding(pad, pad, pad, pad);
        ring(sheet);

        // Each column weighs as much as its widest cell, capped at 190dp so one
        // long cell can't take the row, and at least 48dp.
        float[] widths = new float[columns];
        // A body-style label at 14sp and weight 400 supplies the paint, so measurements match the
        // cells' text size.
        TextPaint measure =
                PUi.text(context, "", 14f, R.color.bn_text, 400)
                        .getPaint();
        for (CharSequence[] row : cells) {
            for (int cell = 0; cell < row.length; cell++) {
                // Widths become layout weights over zero-width cells, so columns share the row by
                // ratio. At density 1, cells measuring 30, 400 and 100px weigh 48, 190 and 100.
                widths[cell] =
                        Math.max(
                                widths[cell],
                                Math.min(
                                        measure.measureText(row[cell].toString()),
                                        PUi.dp(context, 190)));
            }
        }
        for (int cell = 0; cell < columns; cell++) {
            widths[cell] = Math.max(widths[cell], PUi.dp(context, 48));
        }

        // Only the first row can be a header, since a later "head" row starts a new grid.
        boolean header = "head".equals(rows.get(0).label);
        for (int row = 0; row < cells.size(); row++) {
            CharSequence[] line = cells.get(row);
            LinearLayout line2 = new LinearLayout(context);
            String said = "";
            for (int cell = 0; cell < columns; cell++) {
                // Rows shorter than the widest get empty cells, so every line has the same
                // columns.
                CharSequence words = cell < line.length ? line[cell] : "";
                int color = header && row == 0 ? R.color.bn_text_2 : R.color.bn_text;
                int weight = header && row == 0 ? 700 : 400;
                TextView label = PUi.text(context, words, 14f, color, weight);
                label.setPadding(0, pad2, pad2, pad2);
                // Cells are hidden from screen readers; the whole line speaks through its content
                // description.
                label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                label.setOnTouchListener(
                        (cell2, event) -> GitHubTextStyle.tapLink((TextView) cell2, event));
                line2.addView(
                        label,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, widths[cell]));
                // A spoken row is the line you read: the header that names it, then
                // what fills it. Empty cells say nothing.
                if (words.length() == 0) {
                    continue;
                }
                if (said.length() > 0) {
                    said = said + ", ";
                }
                // The header name goes before a cell only in data rows, and never in the first
                // column. It is skipped when the header cell is missing or empty. With the header
                // "Name, Size", the row "app, 4 MB" is read "app, Size 4 MB".
                if (header && row > 0 && cell > 0 && cell < cells.get(0).length
                        && cells.get(0)[cell].length() > 0) {
                    said = said + cells.get(0)[cell] + " ";
                }
                said = said + words;
            }
            line2.setContentDescription(said);
            line2.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            line2.setScreenReaderFocusable(true);
            if (row > 0) {
                sheet.addView(PUi.divider(context));
            }
            sheet.addView(line2, PUi.fill());
        }
        into.addView(sheet, PUi.fill());
    }

    // The row split into its tab-separated cells, each styled like the prose
    // around it, so a link in a table opens like a link everywhere else.
    private static CharSequence[] cells(Context context, GitHubText.Block block) {
        // The -1 limit keeps trailing empty cells, so "a\t\t" gives three cells and the columns
        // stay aligned.
        String[] parts = block.text.split("\t", -1);
        CharSequence[] out = new CharSequence[parts.length];
        int offset = 0;
        for (int cell = 0; cell < parts.length; cell++) {
            SpannableString words =
                    new SpannableString(parts[cell]);
            for (GitHubText.Span span : block.spans) {
                // Spans count from the start of the whole row; shift them into
                // this cell and clip them to it.
                int start = Math.max(span.start - offset, 0);
                int end = Math.min(span.end - offset, parts[cell].length());
                if (end <= start) {
                    continue;
                }
                Object[] apply;
                switch (span.style) {
                    case BOLD:
                        apply = new Object[] {new StyleSpan(Typeface.BOLD)};
                        break;

                    case ITALIC:
                        apply = new Object[] {new StyleSpan(Typeface.ITALIC)};
                        break;

                    case STRIKE:
                        apply = new Object[] {new StrikethroughSpan()};
                        break;

                    case CODE:
                        apply = new Object[] {new TypefaceSpan("monospace")};
                        break;

                    // Any style other than the four above is drawn as a link in the accent colour.
                    default:
                        apply =
                                new Object[] {
                                    new URLSpan(span.url),
                                    new ForegroundColorSpan(PUi.col(context, R.color.bn_accent))
                                };
                }
                for (Object style : apply) {
                    words.setSpan(
                            style, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            out[cell] = words;
            // The +1 skips the tab that separated this cell from the next.
            offset += parts[cell].length() + 1;
        }
        return out;
    }

    // A folded section: a row to tap, with its content filled in the first time
    // it opens.
    private static void folded(
            Activity context,
            LinearLayout into,
            GitHubText.Block block,
            Updates.Source host) {
        LinearLayout head = PUi.row(context);
        // A whole row to tap, not a label beside a chevron.
        head.setMinimumHeight(PUi.dp(context, 48));
        head.setPadding(
                PUi.dp(context, 14),
                PUi.dp(context, 8),
                PUi.dp(context, 12),
                PUi.dp(context, 8));
        GradientDrawable back =
                PUi.round(
                        PUi.col(context, R.color.bn_tint),
                        PUi.dp(context, 14),
                        0,
                        0);
        head.setBackground(PUi.ripple(context, back));
        head.addView(
                PUi.text(context, block.text, 16f, R.color.bn_text, 600),
                PUi.weight());

        ImageView chevron = new ImageView(context);
        chevron.setImageDrawable(
                PUi.icon(context, R.drawable.ic_chevron, R.color.bn_accent));
        chevron.setRotation(90f);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chevron, new LinearLayout.LayoutParams(PUi.dp(context, 22), PUi.dp(context, 22)));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);

        // Screen readers hear the title and whether the section is open.
        head.setClickable(true);
        head.setFocusable(true);
        head.setContentDescription(block.text);
        // This matches the body starting GONE and the chevron at 90 degrees.
        head.setStateDescription("Closed");
        head.setOnClickListener(
                Haptics.on(
                        Haptics.Word.TICK,
                        view -> {
                            // Each tap toggles, based on whether the body is showing now.
                            boolean open = body.getVisibility() != View.VISIBLE;
                            // The content is built on the first open only. If it produces no
                            // views, it is built again on the next open.
                            if (open && body.getChildCount() == 0) {
                                fill(context, body, block.inside, host);
                            }
                            body.setVisibility(open ? View.VISIBLE : View.GONE);
                            chevron.setRotation(open ? -90f : 90f);
                            head.setStateDescription(open ? "Open" : "Closed");
                        }));

        LinearLayout.LayoutParams layout = PUi.fill();
        layout.topMargin = layout.bottomMargin = PUi.dp(context, 8);
        into.addView(head, layout);
        into.addView(body, PUi.fill());
    }

    private static void picture(
            Activity context,
            LinearLayout into,
            GitHubText.Block block,
            String suffix,
            Updates.Source host) {
        String value = block.text.isEmpty() ? "Picture" : block.text;

        // A rounded placeholder holds the picture's place while it loads.
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = PUi.dp(context, 10);
        frame.setPadding(pad, pad, pad, pad);
        TextView shown = PUi.small(context, "");
        shown.setMinHeight(PUi.dp(context, 96));
        shown.setContentDescription(value);
        shown.setGravity(Gravity.CENTER);
        shown.setPadding(pad, PUi.dp(context, 20), pad, PUi.dp(context, 20));
        shown.setBackground(
                PUi.round(
                        PUi.col(context, R.color.bn_tint),
                        PUi.dp(context, 12),
                        0,
                        0));
        frame.addView(shown, PUi.fill());
        into.addView(frame, PUi.fill());

        Runnable fail =
                () -> {
                    // A picture with its own words keeps them in its place; one
                    // with none, or with the same words as the text after it, goes.
                    if (block.text.isEmpty() || block.text.equals(suffix)) {
                        into.removeView(frame);
                        return;
                    }
                    // Dropping the 96dp minimum lets the placeholder shrink to fit its words.
                    shown.setMinHeight(0);
                    shown.setText(value);
                };
        // With no host there is no way to load, so the picture fails at once.
        if (host == null) {
            fail.run();
            return;
        }

        host.picture(
                context,
                block.url,
                context.getResources().getDisplayMetrics().widthPixels,
                bitmap -> {
                    // The callback can arrive after the activity is destroyed; its views are left
                    // alone then.
                    if (context.isDestroyed()) {
                        // The picture arrived after the activity was gone.
                        return;
                    }
                    if (bitmap == null) {
                        fail.run();
                        return;
                    }
                    // The placeholder is replaced by the picture inside the same frame, keeping
                    // its place in the layout.
                    frame.removeAllViews();
                    frame.addView(image(context, bitmap, value));
                });
    }

    // Wide banners fill the width; other pictures keep their size, at most
    // 320dp high.
    private static ImageView image(Activity context, Bitmap bitmap, String value) {
        ImageView painted = new ImageView(context);
        painted.setImageBitmap(bitmap);
        // The max height only keeps the aspect ratio with view bounds adjusted.
        painted.setAdjustViewBounds(true);
        // A picture counts as a wide banner when it is at least twice as wide as high and at least
        // 280dp wide in pixels. A 1200x400 bitmap fills the width; a 600x600 one wraps, capped at
        // 320dp.
        boolean caption = bitmap.getWidth() >= bitmap.getHeight() * 2
                && bitmap.getWidth() >= PUi.dp(context, 280);
        if (!caption) {
            painted.setMaxHeight(PUi.dp(context, 320));
        }
        painted.setScaleType(ImageView.ScaleType.FIT_CENTER);
        painted.setContentDescription(value);

        // Outline clipping rounds the bitmap's corners at draw time.
        float cap = PUi.dp(context, 12);
        painted.setOutlineProvider(
                new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The view's current size is read on each call, so the corners follow the
                        // laid-out size.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cap);
                    }
                });
        painted.setClipToOutline(true);
        painted.setLayoutParams(caption ? PUi.fill() : PUi.wrap());
        return painted;
    }
}
