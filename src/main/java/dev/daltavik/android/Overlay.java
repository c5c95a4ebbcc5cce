package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.peanuts.overlay.Hud;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * The performance overlay's readings, built into the HUD's text twice a second, and the corner
 * blocks that hand that text to the host, which draws it over the game when it can.
 */
final class Overlay {
    private final Context c;
    private final float[] s = new float[8];
    private final ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();

    Overlay(Context c) {
        this.c = c;
    }

    /** The overlay's text now, or null when nothing is to be shown. */
    CharSequence tick() {
        boolean valid;
        try {
            valid = Native.fps(s);
        } catch (UnsatisfiedLinkError e) {
            valid = false;
        }
        CharSequence stat = valid ? String.format(Locale.ROOT, "%.0f FPS  %.1f ms", s[0], s[2]) : "-- FPS";
        Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        float bat = Float.NaN;
        int pct = -1;
        boolean charging = false;
        if (battery != null) {
            int t = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            if (t != Integer.MIN_VALUE) bat = t / 10f;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) pct = level * 100 / scale;
            int st = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = st == BatteryManager.BATTERY_STATUS_CHARGING || st == BatteryManager.BATTERY_STATUS_FULL;
        }
        long ramTotal = 0, ramAvail = 0;
        boolean lowRam = false;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(mem);
            ramTotal = mem.totalMem;
            ramAvail = mem.availMem;
            lowRam = mem.lowMemory;
        }
        return Hud.table(c, stat, s, valid, throttle(), cpu(), bat, pct, charging,
                gameMemory(), ramTotal, ramAvail, lowRam);
    }

    /** The system's thermal state as the HUD's level: 0 fine, 1 warm, 2 throttling, -1 unknown. */
    private int throttle() {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return -1;
        int t = pm.getCurrentThermalStatus();
        return t <= PowerManager.THERMAL_STATUS_LIGHT ? 0 : t <= PowerManager.THERMAL_STATUS_MODERATE ? 1 : 2;
    }

    /** The fastest core's clock as a share of its top clock; NaN when the clocks can't be read. */
    private static float cpu() {
        float best = Float.NaN;
        for (int i = 0; i < 16; i++) {
            File dir = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq");
            if (!dir.isDirectory()) continue;
            long cur = number(new File(dir, "scaling_cur_freq")), max = number(new File(dir, "cpuinfo_max_freq"));
            if (cur > 0 && max > 0) best = Float.isNaN(best) ? (float) cur / max : Math.max(best, (float) cur / max);
        }
        return best;
    }

    /** The game process's resident memory in bytes, or -1. */
    private static long gameMemory() {
        long pages = -1;
        try {
            String[] f = new String(Files.readAllBytes(new File("/proc/self/statm").toPath()),
                    StandardCharsets.US_ASCII).trim().split("\\s+");
            pages = Long.parseLong(f[1]);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return pages * 4096L;
    }

    private static long number(File f) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** What the text shows: its characters and the colours and sizes of its spans. */
    static String key(CharSequence text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder(text.toString());
        if (text instanceof Spanned) {
            Spanned sp = (Spanned) text;
            for (Object span : sp.getSpans(0, sp.length(), Object.class)) {
                b.append('|').append(sp.getSpanStart(span));
                if (span instanceof ForegroundColorSpan)
                    b.append('c').append(Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor()));
                else if (span instanceof RelativeSizeSpan)
                    b.append('s').append(((RelativeSizeSpan) span).getSizeChange());
                else b.append(span.getClass().getSimpleName());
            }
        }
        return b.toString();
    }

    /**
     * One corner of the host-drawn overlay: slot 0 the top-left, slot 1 the top-right. Both slots
     * are drawn into one strip across the top of the screen, which the host lays over the game.
     */
    static final class Block {
        /** How long the host keeps a strip that is not sent again. */
        private static final int KEEP_MICROS = 1_500_000;
        private static final Block[] slots = new Block[2];

        private final int slot;
        private final TextView view;
        private int left, top, right;
        private Bitmap picture;
        private String shown = "";
        private int[] place;

        Block(int slot, TextView view) {
            this.slot = slot;
            this.view = view;
            // Drawn off screen: a second setText relays it out, which reads its layout params.
            if (view.getLayoutParams() == null) view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            slots[slot] = this;
        }

        void inset(int left, int top, int right) {
            this.left = left;
            this.top = top;
            this.right = right;
            shown = null;
        }

        /** Gives the block its text (null for none); true when the host draws it over the game. */
        boolean host(CharSequence text) {
            String key = key(text);
            if (key.equals(shown)) return drawn();
            shown = key;
            picture = text == null || text.length() == 0 ? null : render(text);
            return send() && drawn();
        }

        private Bitmap render(CharSequence text) {
            view.setText(text);
            // The FPS corner follows the HUD's corner and style, which also pick its background.
            if (slot == 1) place = Hud.margins(view, 0, left, top, right);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
            if (w <= 0 || h <= 0) return null;
            view.layout(0, 0, w, h);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(b));
            return b;
        }

        /** Where the picture goes in a strip of this width: {x, y}. */
        private int[] at(int width) {
            int w = picture.getWidth();
            if (slot == 0 || place == null) return new int[] {left, top};
            // {start, top, end}: both sides set means centred, no end means the start side.
            int x = place[2] == 0 ? place[0] : place[0] > 0 ? (width - w) / 2 : width - place[2] - w;
            return new int[] {x, place[1]};
        }

        private static boolean drawn() {
            try {
                return Native.overlayState() > 0;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }

        /** Draws both slots into one strip as BGRA and hands it to the host. */
        private boolean send() {
            int width = view.getResources().getDisplayMetrics().widthPixels, height = 0;
            for (Block b : slots)
                if (b != null && b.picture != null) height = Math.max(height, b.at(width)[1] + b.picture.getHeight());
            try {
                if (height == 0 || width <= 0) {
                    Native.overlaySet(0, null, 0, 0, 0);
                    return true;
                }
                Bitmap strip = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(strip);
                for (Block b : slots) {
                    if (b == null || b.picture == null) continue;
                    int[] xy = b.at(width);
                    canvas.drawBitmap(b.picture, xy[0], xy[1], null);
                }
                ByteBuffer px = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                int[] row = new int[width];
                for (int y = 0; y < height; y++) {
                    strip.getPixels(row, 0, width, 0, y, width, 1);
                    // ARGB ints become B, G, R, A bytes.
                    for (int p : row) px.put((byte) p).put((byte) (p >> 8)).put((byte) (p >> 16)).put((byte) (p >>> 24));
                }
                px.flip();
                strip.recycle();
                return Native.overlaySet(0xFFFFFFFF, px, width, height, KEEP_MICROS);
            } catch (UnsatisfiedLinkError e) {
                return false;
            }
        }
    }
}
