package dev.peanuts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.daltavik.android.CrtBridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Shows the host's companion page. Used two ways:
 *
 * - beside the game, drawn on its own {@link PageSurface}
 * - inside {@link CompanionPresentation} on a second display, drawn in an {@link ImageView}
 *
 * Either way the host's pixels are copied into a bitmap. Until the host has a page, its values
 * are shown as text.
 */
final class CompanionPage {
    /**
     * Integer division gives 33 ms, about 30 polls a second.
     */
    private static final int POLL_MS = 1000 / 30;

    private static final int TEXT_POLL_MS = 250;

    /**
     * The vibrator fallback never fires twice within this gap.
     */
    private static final long VIBRATOR_MIN_GAP_MS = 50L;

    /** How long a read of the OS haptic setting stands before it is sampled again. */
    private static final long HAPTICS_SETTING_REFRESH_MS = 1000L;

    private final Context context;
    private final Window window;
    private final boolean beside;
    private final String gameName;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private View page;
    private ImageView image;
    private PageSurface surface;
    private Bitmap bitmap;
    private ByteBuffer pixels;
    private int pw, ph;
    private boolean started;
    private boolean panelSet;
    private long batteryAt;
    private ContentObserver brightnessObserver;
    private Vibrator vibrator;
    private long lastVibrateAt;
    /** The OS haptic setting, read not more than once per HAPTICS_SETTING_REFRESH_MS. */
    private boolean systemHapticsEnabledCache = true;
    private long systemHapticsEnabledAt;
    private int pollTick;
    private LinearLayout textRoot;
    private TextView values;
    /** The CRT mode and sizes the look was last applied for. */
    private String crtKey;

    /** How many started pages are on show; the host is told when this goes from or to zero. */
    private static int showing;

    CompanionPage(Context context, Window window, String gameName) {
        this(context, window, gameName, false);
    }

    /** `beside` = the page is drawn on its own surface and leaves the window alone. */
    CompanionPage(Context context, Window window, String gameName, boolean beside) {
        this.context = context;
        // Without a window the flags, brightness and brightness observer are all skipped in
        // create().
        this.window = beside ? null : window;   // no flags or brightness are set on it then
        this.beside = beside;
        this.gameName = gameName == null ? "" : gameName;
    }

    View create() {
        if (window != null) {
            // The page keeps the screen awake and never takes input focus.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // Set once now. The observer only reports later changes.
            applyBrightness(systemBrightness());
            // Follow the system brightness slider live.
            brightnessObserver = new ContentObserver(ui) {
                @Override public void onChange(boolean selfChange) { applyBrightness(systemBrightness()); }
            };
        }

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFF000000);

        // Beside the game the page gets its own surface; otherwise an ImageView, which the CRT
        // look can be applied to.
        if (beside) page = surface = new PageSurface(context);
        else {
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page = image;
        }
        // Hidden until the host has a page. Until then the text placeholder shows.
        page.setVisibility(View.GONE);
        page.setOnTouchListener(this::onPageTouch);
        // The host maps touches by the panel size, so a resize must be reported again.
        page.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Cleared first, because tellPanel() returns early while panelSet is true.
            panelSet = false;
            tellPanel();
            crtKey = null;   // redo the CRT look for the new size
        });
        page.setHapticFeedbackEnabled(true);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        // Placeholder shown until the first frame arrives.
        textRoot = new LinearLayout(context);
        textRoot.setOrientation(LinearLayout.VERTICAL);
        textRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        textRoot.setPadding(32, 48, 32, 32);
        textRoot.setBackgroundColor(0xFF14120C);
        textRoot.addView(text("Peanuts Native", 30, 0xFFFFD95A, Typeface.DEFAULT_BOLD));
        textRoot.addView(text(gameName, 22, 0xFFFFFFFF, Typeface.DEFAULT));
        values = text("", 18, 0xFFCCCCCC, Typeface.MONOSPACE);
        values.setGravity(Gravity.START);
        textRoot.addView(values);
        root.addView(textRoot, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    void start() {
        // Only the first page to start tells the host a page is on show.
        if (!started) {
            started = true;
            if (brightnessObserver != null) {
                // Changes made while stopped were not reported, so the level is read again.
                applyBrightness(systemBrightness());
                try {
                    // Both the level and the auto mode are watched, because switching auto mode
                    // alone changes what systemBrightness() returns.
                    context.getContentResolver().registerContentObserver(
                            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false,
                            brightnessObserver);
                    context.getContentResolver().registerContentObserver(
                            Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false,
                            brightnessObserver);
                } catch (RuntimeException e) {
                    Log.w("peanuts", "companion: cannot watch brightness: " + e);
                }
            }
            // The count is static and shared by every page, so present(true) is sent once however
            // many pages start.
            if (showing++ == 0) {
                // A missing native link is ignored, so the page still shows without the host.
                try { Bridge.present(true); } catch (UnsatisfiedLinkError ignored) {}
            }
        }
        poll();
    }

    void stop() {
        // Only a started page decrements, so a repeated stop cannot push the count below zero.
        if (started) {
            started = false;
            if (--showing == 0) {
                try { Bridge.present(false); } catch (UnsatisfiedLinkError ignored) {}
            }
        }
        // Drops the pending poll, which ends the poll loop until the next start.
        ui.removeCallbacksAndMessages(null);
        if (brightnessObserver != null) {
            try { context.getContentResolver().unregisterContentObserver(brightnessObserver); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Applies the CRT look to the image view for the running game's bottom mode.
     *
     * Only redone when the mode or a size changes, not per frame.
     */
    private void crt() {
        if (image == null || !CompanionCrt.supported()) return;
        int mode = CrtBridge.bottomMode(context, Companion.runningTitleId());
        // The host page size is in the key, so a new page size also redoes the look.
        String key = mode + " " + image.getWidth() + "x" + image.getHeight() + " " + pw + "x" + ph;
        if (key.equals(crtKey)) return;
        crtKey = key;
        CompanionCrt.apply(image, mode);
    }

    /** The OS brightness as a window scale, or a negative value to follow the system. */
    private float systemBrightness() {
        try {
            ContentResolver cr = context.getContentResolver();
            // Auto mode returns -1, which leaves the window following the system brightness.
            if (Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) return -1f;
            int value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
            if (value < 0) return -1f;
            // For example, 128 on a 255 maximum gives 0.502. The 0.01 floor keeps a slider at 0
            // from giving a zero override.
            return Math.max(0.01f, Math.min(1f, value / (float) brightnessMax()));
        } catch (RuntimeException e) {
            return -1f;
        }
    }

    /** The device's own brightness setting maximum from its resources, 255 when not found. */
    private static int brightnessMax() {
        try {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
            // At least 1, so the division in systemBrightness() cannot be by zero.
            return id == 0 ? 255 : Math.max(1, res.getInteger(id));
        } catch (RuntimeException e) {
            return 255;
        }
    }

    private void applyBrightness(float value) {
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.screenBrightness == value) return;   // avoid a relayout when nothing changed
        lp.screenBrightness = value;
        window.setAttributes(lp);
    }

    private void poll() {
        tellPanel();
        tellBattery();
        int w = Bridge.pageWidth(), h = Bridge.pageHeight();
        if (w > 0 && h > 0) {
            if (w != pw || h != ph) {
                pw = w;
                ph = h;
                // ARGB_8888 uses 4 bytes per pixel, so a 256×192 page needs a 196,608-byte buffer.
                // Both the bitmap and the buffer are only rebuilt when the size changes.
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
                if (image != null) image.setImageBitmap(bitmap);
                else surface.bitmap(bitmap);
                try { Bridge.frameAgain(); } catch (UnsatisfiedLinkError ignored) {}
            }
            boolean drew = false;
            // When no frame is drawn, the bitmap keeps its last contents and nothing is repainted.
            try { drew = Bridge.frame(pixels, w, h); } catch (UnsatisfiedLinkError ignored) {}
            if (drew) {
                // The copy reads from the buffer's position, so it is reset to the first pixel
                // each time.
                pixels.rewind();
                bitmap.copyPixelsFromBuffer(pixels);
                if (image != null) image.invalidate();
                else surface.paint();
            }
            crt();
            // The swap from the placeholder to the page happens once, on the first poll that has a
            // page.
            if (page.getVisibility() != View.VISIBLE) {
                page.setVisibility(View.VISIBLE);
                textRoot.setVisibility(View.GONE);
            }
            // Haptics are only polled while the host has a page.
            pollHaptic();
            ui.postDelayed(this::poll, POLL_MS);
            return;
        }
        // No page from the host yet: show its values as text, refreshed about every TEXT_POLL_MS.
        if ((++pollTick % (TEXT_POLL_MS / POLL_MS)) == 0 || values.length() == 0) {
            Map<String, String> snapshot = Bridge.values();
            StringBuilder sb = new StringBuilder();
            if (snapshot.isEmpty()) sb.append("waiting for the host\u2026");
            for (Map.Entry<String, String> e : snapshot.entrySet()) {
                sb.append(String.format("%-12s %s\n", e.getKey(), e.getValue()));
            }
            values.setText(sb.toString());
        }
        ui.postDelayed(this::poll, POLL_MS);
    }

    /** Tell the host where the page is drawn, once there is a page laid out to measure. */
    private void tellPanel() {
        // Reported once per layout. A layout change clears panelSet so the new size gets sent.
        if (panelSet || page.getWidth() <= 0 || page.getHeight() <= 0) return;
        try {
            Bridge.panel(page.getWidth(), page.getHeight());
            panelSet = true;
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Forward the page's touches to the host, each pointer by its id, so multi-touch goes
     * through intact.
     */
    private boolean onPageTouch(View v, MotionEvent e) {
        tellPanel();   // the panel may not have been reported yet
        // Touches are dropped until the host knows the panel size it maps them by.
        if (!panelSet) return false;
        int action = e.getActionMasked();
        boolean press = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_MOVE;
        boolean lift = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        // Other actions, such as hover, are consumed but not forwarded.
        if (!press && !lift) return true;
        // MOVE carries every pointer, not only the one that moved, so an up/down must be limited
        // to its own id or fingers already down would be sent a second down.
        int only = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP
                ? e.getActionIndex() : -1;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (only >= 0 && i != only) continue;
            try {
                Bridge.touch(e.getPointerId(i), e.getX(i), e.getY(i), press);
            } catch (UnsatisfiedLinkError dead) {
                // The touch goes unhandled once the native side cannot be reached.
                return false;
            }
        }
        return true;
    }

    /** Hand the handset's battery percent and charging state to the host, every 5 seconds. */
    private void tellBattery() {
        long now = SystemClock.elapsedRealtime();
        // batteryAt starts at 0, so the first poll after boot time has passed sends at once.
        if (now - batteryAt < 5_000L) return;
        batteryAt = now;
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm == null) return;
            int percent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            boolean charging = bm.isCharging();
            Bridge.battery(percent, charging);
        } catch (UnsatisfiedLinkError | RuntimeException ignored) {}
    }

    /** Play the host's next haptic pulse through the page view, or the vibrator if it cannot. */
    private void pollHaptic() {
        Bridge.HapticPulse pulse;
        try {
            pulse = Bridge.hapticPulse();
        } catch (UnsatisfiedLinkError ignored) {
            return;
        }
        if (pulse == null) return;
        // A pulse that respects the system setting is dropped while haptics are off.
        if (pulse.respectSystem && !systemHapticsEnabled()) return;
        // A pulse that ignores the system setting is played even with haptics off.
        int flags = pulse.respectSystem
                ? 0
                : HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING;
        // If the view declines to play the pulse, the vibrator is tried instead.
        if (page.isHapticFeedbackEnabled()
                && page.performHapticFeedback(viewConstantFor(pulse.kind), flags)) return;

        vibrateFallback(pulse);
    }

    /** Play the pulse as a predefined effect on the device vibrator. Pulses spaced under
     *  VIBRATOR_MIN_GAP_MS apart are dropped. */
    private void vibrateFallback(Bridge.HapticPulse pulse) {
        long now = SystemClock.uptimeMillis();
        if (now - lastVibrateAt < VIBRATOR_MIN_GAP_MS) return;

        Vibrator device = vibrator();
        if (device == null || !device.hasVibrator()) return;
        int ms = Math.max(1, Math.min(200, pulse.ms));
        try {
            VibrationEffect effect = VibrationEffect.createPredefined(
                    predefinedEffectFor(pulse.kind, pulse.amplitude));
            // Only API 33 and later take vibration attributes with the effect.
            if (Build.VERSION.SDK_INT >= 33) {
                device.vibrate(effect,
                        VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH));
            } else {
                device.vibrate(effect);
            }
            lastVibrateAt = now;
        } catch (RuntimeException ignored) {}
    }

    private int predefinedEffectFor(int kind, float amplitude) {
        // Kinds 7 and 6 match those in viewConstantFor(). Other kinds use a click, or a tick below
        // amplitude 0.4.
        switch (kind) {
            case 7:  return VibrationEffect.EFFECT_HEAVY_CLICK;
            case 6:  return VibrationEffect.EFFECT_DOUBLE_CLICK;
            default:
                return amplitude >= 0.4f
                        ? VibrationEffect.EFFECT_CLICK
                        : VibrationEffect.EFFECT_TICK;
        }
    }

    private int viewConstantFor(int kind) {
        switch (kind) {
            case 7:  return HapticFeedbackConstants.LONG_PRESS;
            case 6:  return HapticFeedbackConstants.REJECT;
            default: return HapticFeedbackConstants.VIRTUAL_KEY;
        }
    }

    /** Re-read the OS haptic setting at most once per HAPTICS_SETTING_REFRESH_MS. */
    private boolean systemHapticsEnabled() {
        long now = SystemClock.uptimeMillis();
        if (now - systemHapticsEnabledAt >= HAPTICS_SETTING_REFRESH_MS) {
            systemHapticsEnabledAt = now;
            try {
                systemHapticsEnabledCache = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
            } catch (Exception unreadable) {
                // An unreadable setting counts as on.
                systemHapticsEnabledCache = true;
            }
        }
        return systemHapticsEnabledCache;
    }

    private Vibrator vibrator() {
        // Kept once found. A null result is looked up again on the next call.
        if (vibrator == null) {
            try {
                VibratorManager manager = (VibratorManager)
                        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager != null ? manager.getDefaultVibrator() : null;
            } catch (RuntimeException ignored) {}
        }
        return vibrator;
    }

    private TextView text(String s, int sp, int color, Typeface type) {
        TextView tv = new TextView(context);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(type);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(16, 8, 16, 8);
        return tv;
    }

    /**
     * A surface that draws the companion page, used when the page is shown beside the game.
     * It only draws while its surface exists.
     */
    static final class PageSurface extends SurfaceView implements SurfaceHolder.Callback2 {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect to = new Rect();
        private Bitmap bitmap;
        private boolean ready;

        PageSurface(Context context) {
            super(context);
            getHolder().addCallback(this);
            setZOrderMediaOverlay(true);   // drawn above the window
        }

        void bitmap(Bitmap b) {
            bitmap = b;
            paint();
        }

        /** Scale the page into the surface, keeping its aspect ratio, centered on black. */
        void paint() {
            if (!ready || bitmap == null) return;
            Canvas canvas;
            try {
                canvas = getHolder().lockHardwareCanvas();
            } catch (RuntimeException e) {
                return;
            }
            if (canvas == null) return;
            try {
                canvas.drawColor(0xFF000000);
                int cw = canvas.getWidth(), ch = canvas.getHeight();
                int bw = bitmap.getWidth(), bh = bitmap.getHeight();
                // For example, a 256×192 page in a 1080×1920 surface: scale = min(4.219, 10) =
                // 4.219, giving 1080×810 at top 555.
                float scale = Math.min(cw / (float) bw, ch / (float) bh);
                int w = Math.round(bw * scale), h = Math.round(bh * scale);
                to.set((cw - w) / 2, (ch - h) / 2, (cw - w) / 2 + w, (ch - h) / 2 + h);
                canvas.drawBitmap(bitmap, null, to, paint);
            } finally {
                // Posted in finally, so a failed draw never leaves the canvas locked.
                try { getHolder().unlockCanvasAndPost(canvas); } catch (RuntimeException ignored) {}
            }
        }

        @Override public void surfaceCreated(SurfaceHolder h) { ready = true; paint(); }
        @Override public void surfaceChanged(SurfaceHolder h, int fmt, int w, int hh) { paint(); }
        /**
         * Clears ready so paint() does nothing until the surface is created again.
         */
        @Override public void surfaceDestroyed(SurfaceHolder h) { ready = false; }
        @Override public void surfaceRedrawNeeded(SurfaceHolder h) { paint(); }
    }
}
