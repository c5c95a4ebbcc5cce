/*
 * Runs the host library's Vulkan self-test on a SurfaceView for 600 frames and shows PASS or FAIL
 * over the same touch overlay the game uses. onCreate loads the library, opens a timestamped log
 * and notes the device. The first surfaceCreated then starts the test on its own thread and passes
 * the selected GPU driver through the environment. The running flag limits later surface callbacks
 * to rebinding the surface, and surfaceDestroyed unbinds it. Back ends the activity and then kills
 * the process.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The graphics self-test: runs the host's Vulkan self-test on a surface
 * for a fixed number of frames and shows PASS or FAIL, with its own log.
 * Back leaves it and ends the process.
 */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Frame count passed to Native.selftest; the status text's "600 frames, about 10 s" repeats
     * it, so change both together.
     */
    private static final int FRAMES = 600;

    /**
     * The test thread posts its result through this main-looper handler, because views may only be
     * changed on the UI thread; onBackPressed also uses it for the delayed kill.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView status;

    /**
     * Set only by the first surfaceCreated that starts the test, so a later surfaceCreated hands
     * over the new surface instead of starting a second run.
     */
    private boolean running;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The library is loaded for the first profile's title.
        Native.load(Profile.first().titleId);

        FrameLayout root = new FrameLayout(this);

        SurfaceView sv = new SurfaceView(this);
        sv.getHolder().addCallback(this);
        root.addView(sv);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setShadowLayer(4, 0, 0, Color.BLACK);
        status.setTextSize(20);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);

        // The same touch overlay the game draws.
        root.addView(new TouchControls(this, Native.hasInput()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // The self-test's own log.
        File log = new File(LogProvider.dir(this),
                "selftest-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".log");

        // A nonzero return means no log, so the callback is removed and surfaceCreated never
        // starts a test.
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("FAIL: cannot open the log " + log);
            sv.getHolder().removeCallback(this);
            return;
        }

        // The log names the build and the device.
        Native.note("graphics selftest: daltavik 0.1.11 (663e598b3c93)"
                + "; device " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + ", " + Build.SUPPORTED_ABIS[0]);

        status.setText(Native.hasSelftest()
                ? "Graphics self-test: waiting for the surface"
                : "FAIL: this host has no nxhost_vk_selftest");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With no self-test entry, or with a run already going, the new surface is still handed to
        // the host.
        if (running || !Native.hasSelftest()) {
            Native.setSurface(holder.getSurface());
            return;
        }

        running = true;
        status.setText("Graphics self-test running (600 frames, about 10 s)");

        // The thread gets a 1 MiB stack, the last constructor argument.
        new Thread(null, () -> {
            // The picked GPU driver goes into the test's environment, and
            // the log names it.
            GpuDriver.Info d = GpuDriver.selected(this);
            Native.note("graphics selftest: GPU driver: " + (d == null ? "system" : (d.label() + " (" + d.dir + ")")));
            Native.selftestEnv(d == null ? new String[0] : new String[]{"DM_VK_DRIVER=" + d.dir.getPath()});

            // Blocks this thread for the whole run; rc 0 shows PASS in green, and any other value
            // shows FAIL in red.
            int rc = Native.selftest(holder.getSurface(), FRAMES);

            ui.post(() -> {
                status.setTextColor(rc == 0 ? Color.GREEN : Color.RED);

                status.setText((rc == 0 ? "PASS" : "FAIL") + " (return code " + rc + ")"
                        + "\nBack to return; Share log sends this run's log.");
            });
        }, "nxselftest", 1024 * 1024).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (running) {
            Native.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unbind before the Surface goes away.
        Native.setSurface(null);
    }

    @Override
    public void onBackPressed() {
        Native.note("graphics selftest: left by the user");
        finish();

        // Killing the process drops all native state; the 300 ms delay lets finish() take effect
        // first.
        ui.postDelayed(() -> Process.killProcess(Process.myPid()), 300);
    }
}
