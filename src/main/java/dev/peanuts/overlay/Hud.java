package dev.peanuts.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import dev.peanuts.Bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * What the overlay shows, and how - in all its styles. One frame histogram
 * feeds FPS, frame-time and 1% low; the graph is its own row in the table
 * style and sits inline behind the FPS number in the pill.
 */
public final class Hud {

    /** One table row. A non-null hist makes it the graph row. */
    private static final class Row {
        String label, value;
        int color = WHITE, dot = -2;
        String hist;     // non-null => inline graph; value/dot are ignored
        /** Value drawn 1.5x - the table style's "which number matters most". */
        boolean big;

        Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private static final int GREY = 0xFFB0B3B8;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFF44336;
    private static final int YELLOW = 0xFFFFC107;
    private static final int ICON = 0xFFE8EAED;
    private static final int SECONDARY = 0xFFE8EAED;
    private static final float SECONDARY_SIZE = 1f;
    private static final float GRAPH_SIZE = 1f;
    /** Label column width, so FPS/FT/GPU/CPU/TEMP/BAT line up. */
    private static final int LABEL = 4;
    private static final int[] LEVEL = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};
    private static final int WINDOW = 512, BARS = 48;
    private static final float GIB = 1024f * 1024 * 1024;
    private static final float[] frames = new float[WINDOW];

    static final String PREFS = "launcher";
    static final String STYLE = "pn_overlay_style";     // table | pill | classic
    static final String CORNER = "pn_overlay_corner";   // tl tr bl br tc bc
    static final String PRESET = "pn_overlay_preset";   // e.g. normal | full
    static final String SCALE = "pn_overlay_scale";     // percent
    static final String HIDE_FOR_STATS = "pn_overlay_hide_for_stats";
    private static final int MIN_VALUE = 10;

    private Hud() {}

    public static boolean hideForStats(Context ctx) {
        return prefs(ctx).getBoolean(HIDE_FOR_STATS, true);
    }

    /** The pill is drawn at 1.5x the configured scale. */
    private static final float PILL_BASE = 1.5f;
    /** Largest share of the screen the pill may span. */
    private static final float PILL_MAX_WIDTH = 0.75f;
    /** Last layout's fitted base scale. Static so it survives rebuilds. */
    private static volatile float pillFit = 1f;

    /** Native corner ids; CORNER_IDS[i] belongs to CORNERS[i]. */
    static final String[] CORNERS = {"tl", "tr", "bl", "br", "tc", "bc"};
    static final int[] CORNER_IDS = {0, 1, 2, 3, 4, 6};
    /** Short GPU driver name shown in the DRV row. */
    private static volatile String driver;
    private static final int FLOAT_DP = 6;
    private static final int PILL_FRAMES = 20;
    private static final int PILL_BARS = 6;

    /** Last corner id sent to the emulator; -1 = never. */
    private static int sentCorner = -1;

    /** Push the chosen corner to the native overlay. Idle cost: one compare. */
    private static void sendCorner(SharedPreferences p) {
        String key = corner(p);
        // indexOf returns -1 for a stored key that is not in CORNERS. That case falls back to id
        // 1, the same id as "tr".
        int id = Arrays.asList(CORNERS).indexOf(key);
        id = id < 0 ? 1 : CORNER_IDS[id];
        // sentCorner is set only after the native call succeeds. Without the native library
        // nothing is sent, and each later call tries again.
        if (id != sentCorner) { try { Bridge.overlayCorner(id); sentCorner = id; } catch (UnsatisfiedLinkError ignored) {} }
    }

    static String style(SharedPreferences p) {
        return p.getString(STYLE, "table");
    }

    /** Pill defaults to top-centre, the other styles to top-right. */
    static String corner(SharedPreferences p) {
        return p.getString(CORNER, "pill".equals(style(p)) ? "tc" : "tr");
    }

    /** Pill defaults to the "normal" preset, the other styles to "full". */
    static String preset(SharedPreferences p) {
        return p.getString(PRESET, "pill".equals(style(p)) ? "normal" : "full");
    }

    /** Whether items beyond the basic stats (graph or driver) are enabled. */
    public static boolean extra(Context ctx) {
        return item(ctx, "graph") || item(ctx, "driver");
    }

    public static String driverName() { return driver; }

    public static void driver(String gpuName) {
        String shown = FrameStats.shortDriver(gpuName);
        // An empty short name is shown as "System".
        driver = shown.isEmpty() ? "System" : shown;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    private static boolean item(Context ctx, String name) {
        // An item with no stored value counts as enabled.
        return prefs(ctx).getBoolean("overlay_" + name, true);
    }

    public static boolean tagOn(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // A stored overlay_tag always wins. Without one, the tag is on for every style except the
        // pill.
        if (p.contains("overlay_tag")) return p.getBoolean("overlay_tag", true);
        return !"pill".equals(style(p));
    }

    /** Builds the overlay text for the current style; null when nothing is shown.
     *  statsValid=false shows "--" in place of the FPS value. */
    public static CharSequence table(Context ctx, CharSequence stat, float[] s, boolean statsValid,
                                     int throttle, float cpu,
                                     float bat, int pct, boolean charging,
                                     long gameMem, long ramTotal, long ramAvail, boolean lowRam) {
        SharedPreferences p = prefs(ctx);
        sendCorner(p);
        int scale = p.getInt(SCALE, 100);
        String style = style(p);
        if ("pill".equals(style)) {
            // The pill's percent is 1.5x the configured one, and fit() then multiplies it by the
            // learned pillFit. For example, scale 100 gives 150, and at pillFit 0.75 the text is
            // drawn at 113%.
            return fit(ctx, pill(ctx, p, s, statsValid, throttle, bat, pct, charging, ramTotal, ramAvail, lowRam),
                    Math.round(scale * PILL_BASE));
        }
        if ("classic".equals(style)) { graphOff(); return scaled(stat, scale); }

        List<Row> rows = new ArrayList<>();
        boolean wantFps = item(ctx, "fps");
        boolean wantThr = item(ctx, "throttle");
        int n = 0;
        // Frames are read only when something uses them. Otherwise n stays 0, med stays NaN and no
        // level colors are computed.
        if (item(ctx, "graph") || (wantFps && statsValid)) n = readFrames();
        float med = n >= MIN_VALUE ? FrameStats.median(frames, n) : Float.NaN;

        if (wantFps || wantThr) {
            // With FPS off but throttle on, the row is labelled THR and has an empty value, so
            // only the dot shows.
            Row fps = new Row(wantFps ? "FPS" : "THR", "");
            if (wantFps) {
                // Locale.ROOT keeps '.' as the decimal point.
                // A range when s[3] is 1 or 2, a single number otherwise.
                fps.value = !statsValid ? "--" : s[3] == 1 || s[3] == 2
                        ? String.format(Locale.ROOT, "%.0f\u2192%.0f", s[0], s[1])
                        : String.format(Locale.ROOT, "%.0f", s[0]);
                fps.big = true;
            }
            // Throttle 0..2 indexes LEVEL. Any other value gives -1, drawn as a grey dot; -2 (the
            // default) means no dot at all.
            if (wantThr) fps.dot = throttle >= 0 && throttle <= 2 ? throttle : -1;
            rows.add(fps);
        }
        if (item(ctx, "graph")) graph(rows, n, med);
        if (wantFps && statsValid) {
            Row ft = new Row("FT", String.format(Locale.ROOT, "%.1f ms", s[2]));
            if (!Float.isNaN(med) && !Float.isNaN(s[2]))
                ft.color = warn(FrameStats.level(s[2], med));
            rows.add(ft);
        }
        // s[5] is negative when no GPU time is available; the row is left out then.
        if (item(ctx, "gpu") && statsValid && s[5] >= 0) {
            rows.add(new Row("GPU", String.format(Locale.ROOT, "%.1f ms", s[5])));
        }
        if (item(ctx, "cpu") && !Float.isNaN(cpu)) {
            Row r = new Row("CPU", String.format(Locale.ROOT, "%.0f%%", cpu * 100f));
            r.color = cpu < 0.65f ? LEVEL[2] : cpu < 0.85f ? LEVEL[1] : WHITE;
            rows.add(r);
        }
        if (item(ctx, "soc")) {
            int c = SocTemp.celsius();
            // Integer.MIN_VALUE means no temperature reading, and the row is left out.
            if (c != Integer.MIN_VALUE) {
                Row r = new Row("TEMP", c + "\u00b0");
                r.color = c >= 80 ? LEVEL[2] : c >= 70 ? LEVEL[1] : WHITE;
                rows.add(r);
            }
        }
        if (item(ctx, "battery") && pct >= 0) {
            // When the battery temperature is NaN, the value starts with the percentage. U+FE0E
            // asks for the text form of the charging glyph.
            Row r = new Row("BAT", (Float.isNaN(bat) ? "" : String.format(Locale.ROOT, "%.0f\u00b0 ", bat))
                    + pct + "%" + (charging ? "\u26a1\ufe0e" : ""));
            r.color = warn(FrameStats.batteryLevel(bat));
            rows.add(r);
        }
        if (item(ctx, "memory")) {
            // A negative gameMem means no reading, and the GAME row is left out. For example,
            // 3221225472 bytes shows as 3.0G.
            if (gameMem >= 0) rows.add(new Row("GAME", String.format(Locale.ROOT, "%.1fG", gameMem / GIB)));
            if (ramTotal > 0) {
                Row r = new Row("RAM", String.format(Locale.ROOT, "%.1f/%.1fG",
                        (ramTotal - ramAvail) / GIB, ramTotal / GIB));
                if (lowRam) r.value += " low";
                r.color = warn(FrameStats.ramLevel(ramTotal - ramAvail, ramTotal, lowRam));
                rows.add(r);
            }
        }
        String drv = driver;
        if (item(ctx, "driver") && drv != null) {
            rows.add(new Row("DRV", drv));
        }
        boolean gfx = false;
        // The native graph rectangle is hidden whenever no graph row is built, so it does not
        // linger after the graph is turned off.
        for (Row r : rows) gfx |= r.hist != null;
        if (!gfx) graphOff();
        // graphOff() has already run at this point, so an empty table also clears the graph.
        if (rows.isEmpty()) return null;
        return scaled(build(rows), scale);
    }

    /** Post-multiply one style's size. 100 is a no-op. */
    private static CharSequence scaled(CharSequence text, int percent) {
        // A percent of zero or below returns the text unscaled, the same as 100.
        if (text == null || percent == 100 || percent <= 0) return text;
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        b.setSpan(new RelativeSizeSpan(percent / 100f), 0, b.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return b;
    }

    /** Tell the native side to hide its graph rectangle. */
    private static void graphOff() { try { Bridge.graphRect(0, 0, 0, 0); } catch (UnsatisfiedLinkError ignored) {} }

    private static int readFrames() {
        // The count is clamped to WINDOW because frames holds only WINDOW entries. Without the
        // native library it is 0, and every frame-based row is then skipped.
        try { return Math.min(Bridge.frameTimes(frames), WINDOW); } catch (UnsatisfiedLinkError e) { return 0; }
    }

    /** Apply the pill's scale times the last learned fit factor (at least 25%). */
    private static CharSequence fit(Context ctx, CharSequence text, int scale) {
        if (text == null) return null;
        // The result never goes below 25%, even when pillFit and scale are both small.
        return scaled(text, Math.max(25, Math.round(scale * pillFit)));
    }

    /** Learn from the measured width how far to shrink the pill so it spans at
     *  most PILL_MAX_WIDTH of the screen; grows back when room returns. */
    private static void fitTo(View overlay, int measuredWidth) {
        DisplayMetrics dm = overlay.getResources().getDisplayMetrics();
        int screen = screenWidth(overlay.getContext(), dm);
        float cap = screen * PILL_MAX_WIDTH;
        float next = pillFit;
        // A width of 0 (not yet measured) or an unknown screen size leaves the factor unchanged.
        if (measuredWidth > 0 && screen > 0) {
            // The measured width already includes the current factor, so scaling by cap/width
            // lands on the cap. With a 1000 px window the cap is 750; a 1000 px pill at 1.0 gives
            // 0.75.
            if (measuredWidth > cap) next = next * cap / measuredWidth;
            else if (next < 1f && measuredWidth < cap * 0.9f)
                next = Math.min(1f, next * cap * 0.95f / measuredWidth); // grow back toward 1.0
            next = Math.max(0.25f, next);
            // Changes under 1% are dropped before logging or storing, so a steady layout neither
            // logs nor changes the factor.
            if (Math.abs(next - pillFit) < 0.01f) return;
            // Window width and display metrics on one line, for diagnosing layout.
            Log.i("peanuts", String.format(Locale.ROOT,
                    "[overlay] pill fit %.2f -> %.2f: drawn %d px, window %d px (metrics %dx%d)",
                    pillFit, next, measuredWidth, screen, dm.widthPixels, dm.heightPixels));
            pillFit = next;
        }
    }

    /** The Activity's current window width; otherwise the larger side of the
     *  display metrics. */
    private static int screenWidth(Context ctx, DisplayMetrics dm) {
        if (ctx instanceof Activity) {
            int w = ((Activity) ctx).getWindowManager().getCurrentWindowMetrics().getBounds().width();
            if (w > 0) return w;
        }
        // Without an Activity, the larger display side is used, as if in landscape.
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    /** Parent margins {start, top, end} placing {@code overlay} in its corner.
     *  Also applies the chosen background. The pill gets an extra FLOAT_DP inset;
     *  {@code margin} is not used. */
    public static int[] margins(View overlay, int margin, int sa, int sb, int se) {
        Context ctx = overlay.getContext();
        SharedPreferences p = prefs(ctx);
        boolean pill = "pill".equals(style(p));
        float dp = overlay.getResources().getDisplayMetrics().density;
        // The factor learned here comes from the width of the text already on screen. It only
        // takes effect the next time table() builds the pill.
        if (pill) fitTo(overlay, overlay.getMeasuredWidth());
        // Backgrounds are swapped only when the style changes kind. Any background that is not a
        // PillBg is kept for the table and classic styles.
        if (pill && !(overlay.getBackground() instanceof PillBg))
            overlay.setBackground(new PillBg());
        if (!pill && overlay.getBackground() instanceof PillBg) {
            GradientDrawable box = new GradientDrawable();
            box.setColor(0x80000000);
            box.setCornerRadius(3 * dp);
            overlay.setBackground(box);
        }
        int float_ = pill ? Math.round(FLOAT_DP * dp) : 0;
        // The same inset is used on both sides. For example, sa 0 and se 48 give 48 on each side.
        int side = Math.max(sa, se); // keep clear of both sides
        String corner = corner(p);
        if (corner.endsWith("c"))
            return new int[]{side + float_, sb + float_, side + float_};
        if (corner.endsWith("l")) return new int[]{side + float_, sb + float_, 0};
        return new int[]{0, sb + float_, side + float_};
    }

    /** One line: the FPS chip, the inline graph with 1% low, then temperature,
     *  battery and memory. */
    private static CharSequence pill(Context ctx, SharedPreferences p,
                                     float[] s, boolean statsValid, int throttle,
                                     float bat, int pct, boolean charging,
                                     long ramTotal, long ramAvail, boolean lowRam) {
        // A preset's item set (see HudSettings) wins over the per-item toggles.
        Set<String> keep = HudSettings.pillItems(preset(p));
        Predicate<String> keeps =
                k -> keep != null ? keep.contains(k) : item(ctx, k); // null => per-item toggles
        boolean fps = keeps.test("fps"), graph = keeps.test("graph");
        // With a preset, 1% low needs its own "low" entry. With per-item toggles it follows the
        // graph.
        boolean lows = keep != null ? keep.contains("low") : graph;
        int n = graph || (fps && statsValid) ? readFrames() : 0;
        float med = n >= MIN_VALUE ? FrameStats.median(frames, n) : Float.NaN;

        SpannableStringBuilder b = new SpannableStringBuilder();
        int fpsLen = 0; // where the FPS chip ends
        if (fps) {
            String v = !statsValid ? "--"
                    : s[3] == 1 || s[3] == 2
                    ? String.format(Locale.ROOT, "%.0f\u2192%.0f", s[0], s[1])
                    : String.format(Locale.ROOT, "%.0f", s[0]);
            int lvl = statsValid && !Float.isNaN(med) && !Float.isNaN(s[2])
                    ? FrameStats.level(s[2], med) : 0;
            int c = lvl == 2 ? 0xFFF44336 : lvl == 1 ? 0xFFFF9670 : 0xFFFFD54F;
            // The chip behind the text, in the level color.
            b.append(v).append(" FPS");
            // The builder is still empty here, so the chip starts at index 0 and covers "value
            // FPS".
            b.setSpan(new ChipSpan(c), 0, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The text in the same color.
            b.setSpan(new ForegroundColorSpan(c), 0, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fpsLen = b.length();
        }

        // Last PILL_FRAMES frames behind the number, then the labelled 1% low.
        boolean drew = false;
        // Only the last PILL_FRAMES frames are drawn, starting at index n - used.
        if (graph && n >= 10) {
            int used = Math.min(PILL_FRAMES, n);
            if (b.length() > 0) b.append('\u2002');
            int bs = b.length();
            float[] line0 = frames;
            String glyphs = FrameStats.placeholder(line0, n - used, used, med);
            b.append(glyphs);
            b.setSpan(new HistogramSpan(PILL_BARS, true), bs, b.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new RelativeSizeSpan(1f), bs, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            float low = FrameStats.onePercentLowFps(line0, n);
            if (lows && !Float.isNaN(low)) {
                b.append('\u2002');
                put(b, "1% low", GREY, 1f, false);
                // 1000 / low turns the fps back into a frame time in ms, the same unit level()
                // gets from s[2].
                put(b, String.format(Locale.ROOT, "%.0f", low), secondary(FrameStats.level(1000f / low, med)), 1f, false);
            }
            drew = true;
        }

        // Right group: items appear when enabled or when they need attention.
        SpannableStringBuilder tail = new SpannableStringBuilder();
        int c = SocTemp.celsius();
        if (c != Integer.MIN_VALUE) {
            int lvl = c >= 80 ? 2 : c >= 70 ? 1 : 0;
            // Temperature, battery and memory appear when toggled on, or whenever their level is
            // raised, even if toggled off.
            if (keeps.test("soc") || lvl > 0) {
                icon(tail, 0, lvl);
                put(tail, c + "\u00b0", secondary(lvl), 1f, false);
            }
        }
        if (pct >= 0) {
            int lvl = FrameStats.batteryLevel(bat);
            if (keeps.test("battery") || lvl > 0) {
                icon(tail, 1, lvl);
                // The pill shows battery temperature only when the level is raised; the table
                // always shows it when it is known.
                put(tail, (lvl > 0 && !Float.isNaN(bat) ? String.format(Locale.ROOT, "%.0f\u00b0 ", bat) : "") + pct + "%", secondary(lvl), 1f, false);
            }
        }
        if (ramTotal > 0) {
            long used = ramTotal - ramAvail;
            int lvl = FrameStats.ramLevel(used, ramTotal, lowRam);
            if (keeps.test("memory") || lvl > 0) {
                icon(tail, 2, lvl);
                put(tail, String.format(Locale.ROOT, "%.1f GB", used / GIB)
                        + (lowRam ? " low" : ""), secondary(lvl), 1f, false);
            }
        }
        if (b.length() > 0 && tail.length() > 0)
            b.append(b.length() > fpsLen ? '\u2003' : '\u2002'); // wider gap after the graph
        b.append(tail);
        if (!drew) graphOff();
        if (b.length() == 0) return null;
        // Padding keys on what is actually shown: a lone FPS chip needs none.
        boolean soloFps = fps && b.length() == fpsLen;
        if (!fps) b.insert(0, "\u2002"); // glyphs glued to the left edge otherwise
        if (!soloFps) b.append('\u2002');
        return b;
    }

    /** Alert color for a raised level, the secondary color otherwise. */
    private static int secondary(int lvl) {
        return lvl > 0 ? alert(lvl) : SECONDARY;
    }

    /** One icon glyph, colored like the value it belongs to. */
    private static void icon(SpannableStringBuilder b, int font, int lvl) {
        int c = lvl > 0 ? alert(lvl) : SECONDARY;
        if (b.length() > 0) b.append('\u2002');
        int s = b.length();
        // The 'o' only gives the icon spans a character to cover.
        b.append('o');
        b.setSpan(new IconSpan(font, c), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new ForegroundColorSpan(c), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new RelativeSizeSpan(1f), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Append " value" in the given color, size and weight. */
    private static void put(SpannableStringBuilder b, String v, int color, float size, boolean bold) {
        // A separating space is added only when something precedes the value.
        if (b.length() > 0) b.append(' ');
        int s = b.length();
        b.append(v);
        b.setSpan(new ForegroundColorSpan(color), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (size != 1f) b.setSpan(new RelativeSizeSpan(size), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (bold) b.setSpan(new TypefaceSpan("sans-serif-medium"), s, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Last BARS frames as a histogram row, plus the 1% low row. */
    private static void graph(List<Row> rows, int n, float median) {
        if (n < MIN_VALUE) return;
        int used = Math.min(BARS, n);
        Row g = new Row("", "");
        g.hist = FrameStats.placeholder(frames, n - used, used, median);
        rows.add(g);
        float low = FrameStats.onePercentLowFps(frames, n);
        if (!Float.isNaN(low)) {
            Row r = new Row("1%L", String.format(Locale.ROOT, "%.0f", low));
            r.color = LEVEL[FrameStats.level(1000f / low, median)];
            rows.add(r);
        }
    }

    /** Right-align the value column under a shared width (at least 10); the
     *  graph row's histogram spans that same width. */
    private static CharSequence build(List<Row> rows) {
        int w = 10;
        // The shared width is at least 10 columns, even when every value is shorter.
        for (Row r : rows) w = Math.max(w, vlen(r));
        SpannableStringBuilder b = new SpannableStringBuilder();
        for (Row r : rows) {
            if (b.length() > 0) b.append('\n');
            int s = b.length();
            // pad() only appends spaces. A label longer than LABEL is kept whole and pushes its
            // own row to the right.
            b.append(pad(r.label, LABEL)).append(' ');
            // Only the label itself is colored, not its padding.
            if (!r.label.isEmpty()) b.setSpan(
                    new ForegroundColorSpan(FrameStats.labelColor(r.label)),
                    s, s + r.label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (r.hist != null) {
                int hs = b.length();
                b.append(r.hist);
                b.setSpan(new HistogramSpan(w), hs, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            }
            // Big values are drawn 1.5x, so half their length is taken from the gap. For example,
            // w 10 and "60" with a dot: vlen 4, minus round(2 * 0.5) = 1, gives a gap of 5.
            int gap = Math.max(0, w - vlen(r) - (r.big ? (int) Math.round(r.value.length() * 0.5) : 0)); // inflated glyphs eat room
            for (int i = 0; i < gap; i++) b.append(' ');
            if (r.dot > -2) {
                int ds = b.length();
                b.append('\u25cf');
                b.setSpan(new ForegroundColorSpan(
                        r.dot >= 0 ? LEVEL[r.dot] : 0xFF888888), // -1 = unknown, grey
                        ds, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!r.value.isEmpty()) b.append(' ');           // THR has no number
            }
            int vs = b.length();
            b.append(r.value);
            if (b.length() > vs) {
                b.setSpan(new ForegroundColorSpan(r.color), vs, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (r.big) b.setSpan(new RelativeSizeSpan(1.5f), vs, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Monospace over the whole text is what makes the padding line up the columns.
        b.setSpan(new TypefaceSpan("monospace"), 0, b.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return b;
    }

    private static int vlen(Row r) {
        // A dot takes one column, plus one for the space when a value follows it. A graph row
        // counts as 0, so it never widens the value column.
        return r.hist != null ? 0 : r.value.length() + (r.dot > -2 ? (r.value.isEmpty() ? 1 : 2) : 0);
    }

    private static String pad(String s, int w) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < w) sb.append(' ');
        return sb.toString();
    }

    /** Red for level 2, orange otherwise. */
    private static int alert(int lvl) {
        return lvl == 2 ? 0xFFF44336 : 0xFFFF9670;
    }

    private static int warn(int lvl) {
        return lvl == 2 ? 0xFFF44336 : lvl == 1 ? 0xFFFFC107 : WHITE;
    }
}
