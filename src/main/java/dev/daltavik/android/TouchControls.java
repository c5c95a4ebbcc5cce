package dev.daltavik.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The touch layer over the game. The host draws the on-screen controls from the layout sent
 * with Native.touchControlsSet and reads the fingers on them from touchControlsState; a finger
 * that starts off the controls touches the game's own screen through Native.touch, mapped onto
 * the picture by touchLayout. While the layout is edited this view draws the controls itself
 * and a finger drags them.
 */
final class TouchControls extends View {
    /** Off, shown while no gamepad is connected, always shown. */
    static final int OFF = 0, AUTO = 1, ON = 2;
    private static final String[] NAMES = {"L stick", "D-pad", "ABXY", "R stick", "L", "ZL", "R", "ZR", "\u2212", "+"};
    /** Each control's centre (share of the width, of the height) and radius (share of the height). */
    private static final float[] DEFAULT = {
            0.13f, 0.50f, 0.13f,   0.24f, 0.80f, 0.11f,   0.87f, 0.52f, 0.14f,   0.76f, 0.82f, 0.11f,
            0.06f, 0.10f, 0.07f,   0.18f, 0.10f, 0.07f,   0.94f, 0.10f, 0.07f,   0.82f, 0.10f, 0.07f,
            0.40f, 0.08f, 0.05f,   0.60f, 0.08f, 0.05f};

    Runnable openSettings, onEditStart, onEditEnd;
    Consumer<Boolean> onSwitch;

    private boolean hasInput;
    private final float[] layout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode = AUTO;
    private boolean gamepad, shown, editing;
    /** Whether the show / hide button is drawn, and whether it has hidden the controls. */
    private boolean hideButton, hidden;
    private float aspect = 16f / 9f;
    private boolean stretch;
    private int size = 100;
    /** Pointers that started off the controls, so they go to the game's screen. */
    private final java.util.Set<Integer> screenTouches = new java.util.HashSet<>();
    private int dragged = -1;

    TouchControls(Activity a, boolean hasInput) {
        super(a);
        this.hasInput = hasInput;
        layout = load(a);
        paint.setTextAlign(Paint.Align.CENTER);
        apply();
    }

    /** The mode chosen in the panel, AUTO by default. */
    static int mode(Context c) {
        return Prefs.of(c).getInt("touch_mode", AUTO);
    }

    /** Whether the show / hide button sits beside the settings button, on by default. */
    static boolean hideButton(Context c) {
        return Prefs.of(c).getBoolean("touch_hide", true);
    }

    /** Whether the start log stays over the game. */
    static boolean showLog(Context c) {
        return Prefs.of(c).getBoolean("touch_log", false);
    }

    private static float[] load(Context c) {
        float[] out = DEFAULT.clone();
        String saved = Prefs.of(c).getString("touch_layout", "");
        String[] f = saved.isEmpty() ? new String[0] : saved.split(",");
        if (f.length == out.length) {
            try {
                for (int i = 0; i < f.length; i++) out[i] = Float.parseFloat(f[i]);
            } catch (NumberFormatException e) {
                return DEFAULT.clone();
            }
        }
        return out;
    }

    private void save() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < layout.length; i++) b.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.4f", layout[i]));
        Prefs.of(getContext()).edit().putString("touch_layout", b.toString()).apply();
    }

    void setMode(int mode) {
        this.mode = mode;
        Prefs.of(getContext()).edit().putInt("touch_mode", mode).apply();
        apply();
    }

    /** Whether the host takes input, which it does once the game has started. */
    void input(boolean on) {
        hasInput = on;
        apply();
    }

    void setGamepad(boolean connected) {
        gamepad = connected;
        apply();
    }

    boolean editing() {
        return editing;
    }

    /** Shows or hides the controls as mode and gamepad decide, and tells the host. */
    private void apply() {
        boolean wanted = hasInput && (mode == ON || mode == AUTO && !gamepad);
        hideButton = wanted && hideButton(getContext());
        shown = wanted && !(hideButton && hidden);
        try {
            if (shown) {
                float[] sent = new float[NAMES.length * 4];
                for (int i = 0; i < NAMES.length; i++) {
                    sent[i * 4] = i;
                    System.arraycopy(layout, i * 3, sent, i * 4 + 1, 3);
                }
                Native.touchControlsSet(sent);
            }
            Native.touchControlsEnable(shown);
        } catch (UnsatisfiedLinkError ignored) {
            // The self-test's host may lack the controls.
        }
        if (onSwitch != null) onSwitch.accept(shown || !gamepad);
        invalidate();
    }

    /** The game's aspect (width over height), which places its picture. */
    void setAspect(float aspect) {
        if (aspect > 0) this.aspect = aspect;
        place();
    }

    void setPicture(boolean stretch, int size) {
        this.stretch = stretch;
        this.size = PictureFit.size(size);
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        place();
    }

    /** The picture's rectangle in this view: {left, top, width, height}. */
    float[] picture() {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return new float[] {0, 0, 1, 1};
        float pw = w, ph = h;
        if (!stretch) {
            if (w / h > aspect) pw = h * aspect; else ph = w / aspect;
        }
        pw *= size / 100f;
        ph *= size / 100f;
        return new float[] {(w - pw) / 2f, (h - ph) / 2f, pw, ph};
    }

    /** Tells the host where the picture is, and how a touch maps onto the game's screen. */
    private void place() {
        float[] p = picture();
        try {
            // Screen x = (x - left) / width, y = (y - top) / height, both 0..1 on the picture.
            Native.touchLayout(1f / p[2], 0f, -p[0] / p[2], 0f, 1f / p[3], -p[1] / p[3]);
            if (getWidth() > 0 && getHeight() > 0)
                Native.picturePlace((p[0] + p[2] / 2f) / getWidth(), (p[1] + p[3] / 2f) / getHeight());
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    private int hit(float x, float y) {
        float w = getWidth(), h = getHeight();
        for (int i = 0; i < NAMES.length; i++) {
            float dx = x - layout[i * 3] * w, dy = y - layout[i * 3 + 1] * h, r = layout[i * 3 + 2] * h * 1.2f;
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    /** The settings button at the top centre, shown with the controls. */
    private boolean onGear(float x, float y) {
        float r = 22 * getResources().getDisplayMetrics().density;
        return Math.abs(x - getWidth() / 2f) < r && y < r * 2;
    }

    /** The show / hide button, right of the settings button. */
    private boolean onHide(float x, float y) {
        float r = 22 * getResources().getDisplayMetrics().density;
        return Math.abs(x - getWidth() / 2f - 2 * r) < r && y < r * 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!hasInput && !editing) return false;
        int action = e.getActionMasked();
        int index = e.getActionIndex();
        if (editing) {
            edit(e, action, index);
            return true;
        }
        if (hideButton && action == MotionEvent.ACTION_DOWN && onHide(e.getX(), e.getY())) {
            hidden = !hidden;
            apply();
            return true;
        }
        if (shown && action == MotionEvent.ACTION_DOWN && onGear(e.getX(), e.getY())) {
            if (openSettings != null) openSettings.run();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (!shown || hit(e.getX(index), e.getY(index)) < 0) screenTouches.add(e.getPointerId(index));
        }
        try {
            // Fingers on the game's screen, with the pointer that changed.
            for (int i = 0; i < e.getPointerCount(); i++) {
                int id = e.getPointerId(i);
                if (!screenTouches.contains(id)) continue;
                int act = i == index ? action : MotionEvent.ACTION_MOVE;
                Native.touch(act, id, e.getX(i), e.getY(i));
            }
            if (shown) {
                // Fingers on the controls, in shares of the view, without the lifting one.
                int n = 0;
                long[] ids = new long[e.getPointerCount()];
                float[] at = new float[e.getPointerCount() * 2];
                boolean lifting = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                        || action == MotionEvent.ACTION_CANCEL;
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (screenTouches.contains(e.getPointerId(i)) || lifting && (i == index || action == MotionEvent.ACTION_CANCEL)) continue;
                    ids[n] = e.getPointerId(i);
                    at[n * 2] = e.getX(i) / getWidth();
                    at[n * 2 + 1] = e.getY(i) / getHeight();
                    n++;
                }
                Native.touchControlsState(java.util.Arrays.copyOf(ids, n), java.util.Arrays.copyOf(at, n * 2));
            }
        } catch (UnsatisfiedLinkError ignored) {
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) screenTouches.clear();
        else if (action == MotionEvent.ACTION_POINTER_UP) screenTouches.remove(e.getPointerId(index));
        return true;
    }

    private void edit(MotionEvent e, int action, int index) {
        float x = e.getX(index), y = e.getY(index);
        if (action == MotionEvent.ACTION_DOWN) {
            if (onGear(x, y)) {
                endEdit();
                return;
            }
            dragged = hit(x, y);
        } else if (action == MotionEvent.ACTION_MOVE && dragged >= 0) {
            layout[dragged * 3] = Math.max(0f, Math.min(1f, e.getX() / getWidth()));
            layout[dragged * 3 + 1] = Math.max(0f, Math.min(1f, e.getY() / getHeight()));
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragged = -1;
        }
    }

    private void startEdit() {
        editing = true;
        if (onEditStart != null) onEditStart.run();
        invalidate();
    }

    private void endEdit() {
        editing = false;
        dragged = -1;
        save();
        apply();
        if (onEditEnd != null) onEditEnd.run();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        if (editing) {
            canvas.drawColor(0x66000000);
            paint.setTextSize(14 * d);
            for (int i = 0; i < NAMES.length; i++) {
                float cx = layout[i * 3] * getWidth(), cy = layout[i * 3 + 1] * getHeight(), r = layout[i * 3 + 2] * getHeight();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(i == dragged ? 0x99FFD54F : 0x66FFFFFF);
                canvas.drawCircle(cx, cy, r, paint);
                paint.setColor(Color.WHITE);
                canvas.drawText(NAMES[i], cx, cy + 5 * d, paint);
            }
            paint.setColor(0xFFFFD54F);
            canvas.drawCircle(getWidth() / 2f, 22 * d, 20 * d, paint);
            paint.setColor(0xFF2A1D0C);
            canvas.drawText("Done", getWidth() / 2f, 27 * d, paint);
        } else if (shown) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55000000);
            canvas.drawCircle(getWidth() / 2f, 22 * d, 16 * d, paint);
            paint.setColor(0xCCFFFFFF);
            paint.setTextSize(16 * d);
            canvas.drawText("\u2261", getWidth() / 2f, 28 * d, paint);
        }
        if (!editing && hideButton) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55000000);
            canvas.drawCircle(getWidth() / 2f + 44 * d, 22 * d, 16 * d, paint);
            paint.setColor(0xCCFFFFFF);
            paint.setTextSize(10 * d);
            canvas.drawText(hidden ? "Show" : "Hide", getWidth() / 2f + 44 * d, 26 * d, paint);
        }
    }

    /** The Controls tab's rows: when the controls show, editing their places, the start log. */
    void controlRows(GameActivity a, LinearLayout rows) {
        TextView head = new TextView(a);
        head.setText("On-screen controls");
        rows.addView(head);
        RadioGroup group = new RadioGroup(a);
        String[] labels = {"Off", "While no gamepad is connected", "Always"};
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(a);
            r.setId(View.generateViewId());
            r.setText(labels[i]);
            r.setEnabled(hasInput);
            group.addView(r);
            if (i == mode) r.setChecked(true);
            final int m = i;
            r.setOnCheckedChangeListener((b, on) -> { if (on) setMode(m); });
            ModsPanel.style(a, r);
        }
        rows.addView(group);
        Button move = new Button(a);
        move.setText("Move the controls");
        move.setEnabled(hasInput);
        move.setOnClickListener(v -> startEdit());
        rows.addView(move);
        Button reset = new Button(a);
        reset.setText("Put the controls back");
        reset.setOnClickListener(v -> {
            System.arraycopy(DEFAULT, 0, layout, 0, layout.length);
            save();
            apply();
        });
        rows.addView(reset);
        CheckBox log = new CheckBox(a);
        log.setText("Keep the start log over the game");
        log.setChecked(showLog(a));
        log.setOnCheckedChangeListener((b, on) -> Prefs.of(a).edit().putBoolean("touch_log", on).apply());
        ModsPanel.style(a, log);
        rows.addView(log);
    }

    /** The Display tab's rows: the picture stretched or fitted, and its size. */
    void positionRows(GameActivity a, LinearLayout rows) {
        CheckBox fill = new CheckBox(a);
        fill.setText("Stretch the picture to the screen");
        fill.setChecked(a.runStretch());
        ModsPanel.style(a, fill);
        rows.addView(fill);
        TextView label = new TextView(a);
        rows.addView(label);
        SeekBar bar = new SeekBar(a);
        bar.setMax((PictureFit.MAX - PictureFit.MIN) / 5);
        bar.setProgress((a.runPictureSize() - PictureFit.MIN) / 5);
        label.setText("Picture size: " + a.runPictureSize() + " %");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                label.setText("Picture size: " + (PictureFit.MIN + p * 5) + " %");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                a.picture(fill.isChecked(), PictureFit.MIN + s.getProgress() * 5);
            }
        });
        rows.addView(bar);
        fill.setOnCheckedChangeListener((b, on) -> a.picture(on, PictureFit.MIN + bar.getProgress() * 5));
    }
}
