/*
 * Shows one Mii through a MiiGl preview on a transparent TextureView and turns it by touch drag or
 * by joystick. The preview exists only between onSurfaceTextureAvailable and
 * onSurfaceTextureDestroyed, so show and turn keep their state in fields and replay it when a
 * surface arrives. yaw and pitch are clamped in turn. After a drag ends or the stick returns to
 * centre, settle eases both back to zero frame by frame.
 */
package dev.peanuts.mii;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;

/** One Mii on a transparent surface you drag to turn. */
public final class MiiView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * A private copy, so edits to the caller's Mii show only after show is called again.
     */
    private MiiStore.Mii shown;
    private MiiGl.Preview preview;
    private float yaw, pitch;
    private boolean held;
    private float downX, downY, downYaw, downPitch;

    /**
     * Each frame multiplies both angles by 0.82 until both fall under 0.4, then snaps to zero,
     * e.g. yaw 80 needs about 27 frames; a new touch stops it through held.
     */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (held) {
                return;
            }
            float nextYaw = yaw * 0.82f;
            float nextPitch = pitch * 0.82f;
            if (Math.abs(nextYaw) < 0.4f && Math.abs(nextPitch) < 0.4f) {
                turn(0, 0);
                return;
            }
            turn(nextYaw, nextPitch);
            postOnAnimation(this);
        }
    };

    public MiiView(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
        setFocusable(false);
    }

    public void show(MiiStore.Mii mii) {
        // Stored even without a preview so onSurfaceTextureAvailable can display it later.
        shown = mii.copy(mii.name);
        if (preview != null) {
            preview.show(shown);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture tex, int w, int h) {
        // Replays the latest Mii and angles, since show or turn may have run before a surface
        // existed.
        preview = MiiGl.get(getContext()).preview(tex, w, h);
        if (shown != null) {
            preview.show(shown);
        }
        preview.turn(yaw, pitch);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture tex, int w, int h) {
        if (preview != null) {
            preview.size(w, h);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
        if (preview != null) {
            preview.release();
            preview = null;
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture tex) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                held = true;
                downX = event.getX();
                downY = event.getY();
                downYaw = yaw;
                downPitch = pitch;
                // Cancels any pending settle so the head does not drift back under the finger.
                removeCallbacks(settle);
                // Keeps scrolling parents from taking over a drag meant to turn the head.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Relative to the angles at touch-down: a drag across the full width adds 180
                // degrees of yaw, the full height 60 of pitch, then turn clamps.
                turn(downYaw + (event.getX() - downX) / getWidth() * 180,
                        downPitch + (event.getY() - downY) / getHeight() * 60);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                held = false;
                // The head waits 900 ms after release before easing back.
                postDelayed(settle, 900);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Turn the head from a joystick; true while the stick is out of its dead zone. */
    public boolean stick(MotionEvent event) {
        // Non-joystick events are declined so the caller can handle them.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0) {
            return false;
        }
        float stickX = event.getAxisValue(MotionEvent.AXIS_Z);
        float stickY = event.getAxisValue(MotionEvent.AXIS_RZ);
        // 0.15 is the dead zone on both axes; inside it the head is left to settle unless a finger
        // holds it.
        if (Math.abs(stickX) < 0.15f && Math.abs(stickY) < 0.15f) {
            if (!held) {
                postDelayed(settle, 900);
            }
            return false;
        }
        removeCallbacks(settle);
        // Absolute, not relative: full deflection maps to 70 degrees yaw and 25 pitch, within
        // turn's limits.
        turn(stickX * 70, stickY * 25);
        return true;
    }

    private void turn(float y, float p) {
        // Yaw stays within ±80 and pitch within ±25, so drags and settle frames cannot overshoot.
        yaw = Math.max(-80, Math.min(80, y));
        pitch = Math.max(-25, Math.min(25, p));
        if (preview != null) {
            preview.turn(yaw, pitch);
        }
    }
}
