/*
 * Builds the in-game menu panel: a header with a rounded cover image, the game name, an optional
 * version pill and play-time text, then one tappable row per menu item. A separate footer holds a
 * separator and a frame that shows either the stop row or an inline stop confirmation. The footer
 * is handed out through footer() and is not added to this layout. game() and cover() fill the
 * header, items() builds the rows once, and refresh() updates the play time and puts the stop row
 * back if the confirmation replaced it. Play time is measured on the SystemClock.elapsedRealtime
 * clock.
 */
package dev.peanuts.ingame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.R;

import java.util.List;

public final class GameRows extends LinearLayout {
    private final ImageView cover;
    private final TextView name;
    private final TextView version;
    private final TextView time;
    /**
     * Frame inside the footer whose single child is either stopRow or the confirmation box.
     */
    private final FrameLayout bottom;
    private final LinearLayout footer;
    private final int rowPx;
    /**
     * Start time on the elapsedRealtime clock; zero or less means unknown and shows no play time.
     */
    private long startedAt;
    private GameMenu.Item stop;
    /**
     * stop is the item run after confirmation, and stopRow is its row. askStop swaps stopRow out
     * of bottom, and refresh and "Keep playing" put it back. Both stay null until items() runs.
     */
    private View stopRow;

    public GameRows(Context context, int rowPx) {
        super(context);
        // Rows are never shorter than 44dp; for example, a requested 30px at density 2 becomes
        // 88px.
        this.rowPx = Math.max(rowPx, Look.dp(context, 44));
        setOrientation(VERTICAL);
        setPadding(Look.dp(context, 4), Look.dp(context, 2), Look.dp(context, 4), Look.dp(context, 4));

        LinearLayout head = new LinearLayout(context);
        head.setOrientation(HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Look.dp(context, 4), 0, Look.dp(context, 4), Look.dp(context, 8));
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(Look.round(Look.CHIP, Look.dp(context, 11)));
        // Clipping to an outline with the same 11dp radius as the background makes the bitmap's
        // corners round too.
        cover.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Look.dp(context, 11));
            }
        });
        cover.setClipToOutline(true);
        int coverPx = Look.dp(context, 48);
        head.addView(cover, new LayoutParams(coverPx, coverPx));
        LinearLayout meta = new LinearLayout(context);
        meta.setOrientation(VERTICAL);
        meta.setPadding(Look.dp(context, 12), 0, 0, 0);
        name = text(context, 15, Look.TEXT, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(name);
        LinearLayout sub = new LinearLayout(context);
        sub.setOrientation(HORIZONTAL);
        sub.setGravity(Gravity.CENTER_VERTICAL);
        sub.setPadding(0, Look.dp(context, 4), 0, 0);
        version = text(context, 12, Look.TEXT, false);
        version.setBackground(Look.round(Look.CHIP, Look.dp(context, 999)));
        version.setPadding(Look.dp(context, 9), Look.dp(context, 3), Look.dp(context, 9), Look.dp(context, 3));
        // Hidden until version() receives a non-empty string.
        version.setVisibility(GONE);
        sub.addView(version);
        time = text(context, 13, Look.QUIET, false);
        LayoutParams timeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLp.leftMargin = Look.dp(context, 8);
        sub.addView(time, timeLp);
        meta.addView(sub);
        head.addView(meta, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(head);

        bottom = new FrameLayout(context);
        footer = new LinearLayout(context);
        footer.setOrientation(VERTICAL);
        footer.setPadding(Look.dp(context, 14), 0, Look.dp(context, 14), Look.dp(context, 8));
    }

    /**
     * The caller must place this view itself; it is built here but never added to this layout.
     */
    public View footer() {
        return footer;
    }

    /**
     * Shared text factory: the size is in sp, and extra font padding is turned off so stacked
     * labels sit close together.
     */
    private static TextView text(Context context, float sp, int color, boolean bold) {
        TextView v = new TextView(context);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        v.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        v.setIncludeFontPadding(false);
        return v;
    }


    /**
     * Sets the header; a null name shows blank, and the play-time text is computed at once from
     * startedAt.
     */
    public void game(String name, String version, long startedAt) {
        this.name.setText(name == null ? "" : name);
        version(version);
        this.startedAt = startedAt;
        time.setText(played());
    }

    public void version(String version) {
        this.version.setText(version == null ? "" : version);
        // Null and empty both hide the pill, so no empty chip is shown.
        this.version.setVisibility(version == null || version.isEmpty() ? GONE : VISIBLE);
    }

    public void cover(Bitmap bitmap) {
        // A null bitmap leaves whatever image is already shown.
        if (bitmap != null) cover.setImageBitmap(bitmap);
    }

    /**
     * Besides updating the play time, this cancels a pending stop confirmation. stopRow has no
     * parent only after askStop removed it, so it is put back in place of the box.
     */
    public void refresh() {
        time.setText(played());
        if (stopRow != null && stopRow.getParent() == null) {
            bottom.removeAllViews();
            bottom.addView(stopRow);
        }
    }

    /**
     * Must run once. Item rows go into this layout under the header, while the separator and the
     * stop frame go into the footer. A second call would add bottom to footer again, which Android
     * rejects because bottom already has a parent. The stop item is not run directly but through
     * askStop.
     */
    public void items(List<GameMenu.Item> items, GameMenu.Item stop) {
        for (GameMenu.Item item : items) {
            addView(row(item, () -> item.run()));
        }
        View sep = new View(getContext());
        sep.setBackgroundColor(Look.CHIP);
        LayoutParams sepLp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, Look.dp(getContext(), 1)));
        sepLp.topMargin = sepLp.bottomMargin = Look.dp(getContext(), 6);
        footer.addView(sep, sepLp);
        this.stop = stop;
        stopRow = row(stop, this::askStop);
        bottom.addView(stopRow);
        footer.addView(bottom);
    }

    /**
     * Builds one menu row: a themed icon, a single-line title that takes the spare width, a detail
     * label passed to the item's bind, and an optional chevron. The whole row is focusable and
     * clickable and uses the title as its content description, so it works with touch, key
     * navigation and screen readers.
     */
    private View row(GameMenu.Item item, Runnable action) {
        Context c = getContext();
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(rowPx);
        row.setPadding(Look.dp(c, 8), 0, Look.dp(c, 8), 0);
        row.setBackground(Look.round(Color.TRANSPARENT, Look.dp(c, 12)));
        ImageView icon = new ImageView(c);
        Drawable d = Look.icon(c, item.icon(), Look.Ink.MENU);
        // Look.icon returns null for a missing drawable or style, which leaves the icon slot empty
        // but keeps its 30dp size so the titles stay aligned.
        if (d != null) icon.setImageDrawable(d);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        int iconPx = Look.dp(c, 30);
        row.addView(icon, new LayoutParams(iconPx, iconPx));
        TextView title = text(c, 15, Look.TEXT, false);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setText(item.title());
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(Look.dp(c, 10), 0, Look.dp(c, 8), 0);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView detail = text(c, 13, Look.QUIET, false);
        detail.setSingleLine(true);
        row.addView(detail);
        item.bind(detail);
        if (item.chevron()) {
            ImageView chevron = new ImageView(c);
            Drawable cd = c.getDrawable(R.drawable.ic_chevron);
            if (cd != null) {
                // mutate() gives this drawable its own state, so the tint does not change other
                // users of the same resource.
                cd = cd.mutate();
                cd.setTint(Look.QUIET);
                chevron.setImageDrawable(cd);
            }
            int chevronPx = Look.dp(c, 18);
            LayoutParams chevronLp = new LayoutParams(chevronPx, chevronPx);
            chevronLp.leftMargin = Look.dp(c, 4);
            row.addView(chevron, chevronLp);
        }
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(item.title());
        row.setOnClickListener(v -> action.run());
        return row;
    }

    // Swaps the stop row for an inline confirmation with "Keep playing" and "Stop".
    private void askStop() {
        Context c = getContext();
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(VERTICAL);
        box.setPadding(Look.dp(c, 8), Look.dp(c, 2), Look.dp(c, 8), 0);
        TextView title = text(c, 15, Look.TEXT, true);
        title.setText("Stop the game?");
        box.addView(title);
        TextView body = text(c, 13, Look.QUIET, false);
        body.setText("Unsaved progress is lost. The log stays for Share log.");
        body.setPadding(0, Look.dp(c, 4), 0, Look.dp(c, 8));
        box.addView(body);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        // Restores the stop row in place of the box and moves focus back to it.
        TextView keep = button(c, "Keep playing", v -> {
            bottom.removeAllViews();
            bottom.addView(stopRow);
            stopRow.requestFocus();
        });
        // Runs the stop item stored by items().
        TextView stop = button(c, "Stop", v -> this.stop.run());
        stop.setTextColor(Look.BAD);
        // Both buttons take equal weight and the full row height; the second gets an 8dp gap on
        // its left.
        LayoutParams half = new LayoutParams(0, rowPx, 1);
        LayoutParams gap = new LayoutParams(0, rowPx, 1);
        gap.leftMargin = Look.dp(c, 8);
        row.addView(keep, half);
        row.addView(stop, gap);
        box.addView(row);
        bottom.removeAllViews();
        bottom.addView(box);
        // Focus moves to "Keep playing" only when navigating by keys; in touch mode focus is left
        // alone.
        if (!isInTouchMode()) keep.requestFocus();
    }

    private TextView button(Context c, String label, OnClickListener click) {
        TextView v = text(c, 14, Look.TEXT, false);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        v.setText(label);
        v.setGravity(Gravity.CENTER);
        v.setBackground(Look.round(Look.ROW, Look.dp(c, 10)));
        v.setFocusable(true);
        v.setClickable(true);
        v.setOnClickListener(click);
        return v;
    }

    /**
     * Formats elapsed play time in whole minutes, rounded down.
     */
    private String played() {
        if (startedAt <= 0) return "";
        long min = (SystemClock.elapsedRealtime() - startedAt) / 60000L;
        // Under one minute, including a startedAt later than now, shows "Just started".
        if (min < 1) return "Just started";
        if (min < 60) return "Playing for " + min + " min";
        // Over an hour shows hours plus leftover minutes and drops a zero remainder: 125 minutes
        // gives "Playing for 2 h 5 min", and 120 gives "Playing for 2 h".
        return "Playing for " + min / 60 + " h" + (min % 60 > 0 ? " " + min % 60 + " min" : "");
    }
}
