package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.peanuts.Companion;
import dev.peanuts.display.RunningDisplayMode;
import dev.peanuts.launch.PlayTime;
import dev.peanuts.overlay.Hud;
import dev.peanuts.smooth.Smooth;
import dev.peanuts.ui.GameScreen;
import dev.peanuts.ui.Popups;
import dev.peanuts.ui.PrepareCover;
import dev.peanuts.ui.WarmNotice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class GameActivity extends Activity implements SurfaceHolder.Callback, InputManager.InputDeviceListener {
    /** The game's threads were placed on the fast cores because Android no longer sees us as the top app */
    private static boolean pinnedAway;
    /** The main thread was pinned on its own core */
    private static boolean pinnedSeparateMain;
    /** The skipped-work notice is shown at most once per process */
    private static boolean skipShown;
    private static boolean tuneMainThread;
    // four-finger tap state
    private long fourAt;
    private long fourFirst;
    private boolean fourHeld;
    private boolean fourSpoiled;
    private TextView fps;
    private Overlay.Block fpsBlock;
    private String fpsShown;
    private SidePanel panel;
    private boolean paused;
    private PrepareCover prewarmCover;
    private boolean resumedNow;
    private FrameLayout rootView;
    private String saveNote;
    private boolean started;
    private Overlay stats;
    private boolean stopped;
    private TextView tag;
    private Overlay.Block tagBlock;
    private String testSave;
    private boolean warmQuiet;
    private TextView warmView;
    private final RunningDisplayMode runningDisplayMode = new RunningDisplayMode();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable pinRun = this::pinTick;
    private boolean topResumed = true;
    private final float[] fourX = new float[4];
    private final float[] fourY = new float[4];
    private final int[] fourId = new int[4];
    private final Runnable skipRun = this::skipTick;
    private final Runnable warmRun = this::warmTick;
    private String saveHow = "new";

    private void pinTick() {
        final boolean pinThreads = Prefs.pinThreads(this, titleId());
        // With the pin setting off, the loop ends while stopped. With it on, ticks go on even when
        // stopped.
        if (!pinThreads && stopped) return;
        boolean separateMain = pinThreads && tuneMainThread;
        // This reads the old static value before it is overwritten, so a separately pinned main
        // thread is released once when that mode ends.
        if (pinnedSeparateMain && !separateMain) Native.unpinThreads();
        pinnedSeparateMain = separateMain;
        // The cgroup is read only when the pin setting is off. With it on, group is null and away
        // stays false.
        String group = pinThreads ? null : cpuGroup();
        boolean away = group != null && !group.equals("top-app");
        // Unpinning and logging happen only when the away state changes, not on every tick.
        if (!pinThreads && away != pinnedAway) {
            pinnedAway = away;
            if (!away) {
                try {
                    Native.unpinThreads();
                } catch (UnsatisfiedLinkError e) {
                }
            }
            Log.i("peanuts", away
                    ? "not Android's top app (cpu group " + group
                    + "): the game's threads go to the fast cores while it lasts"
                    : "Android's top app again: thread placement ends");
        }
        // While pinning is on or the game is away from the top app, this reschedules only if
        // Native.pinThreads succeeds (result 0 or above), so a failure ends the loop. A
        // non-top-resumed activity with neither condition keeps polling every second without
        // pinning. With the pin setting on, the period is 5 s; otherwise it is 1 s.
        if ((pinThreads || away || !topResumed) && (!pinThreads && !away || Native.pinThreads(separateMain) >= 0))
            ui.postDelayed(pinRun, pinThreads ? 5000 : 1000);
    }

    private void pinStart() {
        ui.removeCallbacks(pinRun);
        // No tick is needed when the setting is off, the activity is top-resumed and nothing is
        // pinned. The earlier removeCallbacks keeps at most one tick pending.
        if (!Prefs.pinThreads(this, titleId()) && topResumed && !pinnedAway && !pinnedSeparateMain) return;
        ui.postDelayed(pinRun, 2000);
    }

    /** The process's cpu cgroup ("top-app", "foreground", ...), or null when it cannot be read */
    static String cpuGroup() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/cgroup"))) {
            for (String line; (line = r.readLine()) != null; ) {
                // The match needs ":cpu:/" (6 characters), so "3:cpu:/top-app" gives "top-app".
                // Lines without it never match, and the first match wins.
                int c = line.indexOf(":cpu:/");
                if (c >= 0) return line.substring(c + 6).trim();
            }
        } catch (IOException | RuntimeException e) {
        }
        return null;
    }

    // ---- second screen toggle (four fingers) ---------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN starts a new gesture, so the four-finger state is reset here.
            fourFirst = e.getEventTime();
            fourHeld = fourSpoiled = false;
        }
        // The fourth finger must land within 350 ms of the first. Because fourHeld is checked,
        // this happens at most once per gesture.
        if (!fourHeld && action == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 4
                && e.getEventTime() - fourFirst <= 350) {
            fourHeld = true;
            fourAt = e.getEventTime();
            // All four pointers present at this moment are recorded by id, since their indices can
            // shift as fingers lift.
            for (int i = 0; i < 4; i++) {
                fourId[i] = e.getPointerId(i);
                fourX[i] = e.getX(i);
                fourY[i] = e.getY(i);
            }
            // the views below see the gesture as cancelled
            MotionEvent c = MotionEvent.obtain(e);
            c.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(c);
            c.recycle();
            // The triggering event is consumed. Every later event of the gesture also returns
            // true, so the views see nothing after the cancel.
            return true;
        }
        if (!fourHeld) return super.dispatchTouchEvent(e);

        float density = getResources().getDisplayMetrics().density;
        // The slop is 40 dp, for example 110 px at density 2.75. Moving any finger farther than
        // that spoils the tap.
        float slop = 40f * density;
        if (action == MotionEvent.ACTION_POINTER_DOWN) fourSpoiled = true;   // a fifth finger
        if (action == MotionEvent.ACTION_MOVE) for (int i = 0; i < 4; i++) {
            int k = e.findPointerIndex(fourId[i]);
            // A pointer that has already lifted has no index and is skipped.
            if (k < 0) continue;
            if (Math.hypot(e.getX(k) - fourX[i], e.getY(k) - fourY[i]) > slop) fourSpoiled = true;
        }
        if (action == MotionEvent.ACTION_CANCEL) fourHeld = false;
        else if (action == MotionEvent.ACTION_UP) {
            fourHeld = false;
            // ACTION_UP is the last finger leaving. The tap counts only within 600 ms of the
            // fourth finger landing.
            if (!fourSpoiled && e.getEventTime() - fourAt <= 600) fourFingerTap();
        }
        return true;
    }

    private void fourFingerTap() {
        Boolean shown = Companion.toggleScreen(this);
        // Null means nothing was toggled, so there is no haptic and no popup.
        if (shown == null) return;
        FrameLayout root = rootView;
        if (root != null) root.performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        Popups.info(this,
                shown ? "Second screen back. Four-finger tap to hide it."
                        : "Second screen hidden. Four-finger tap to show it.", "second-screen");
    }

    private void skipTick() {
        // skipShown is static, so the notice appears at most once per process. A missing root view
        // ends the loop.
        if (skipShown || rootView == null) return;
        // While stopped or paused, nothing is shown, but polling continues every 5 s.
        if (!stopped && !paused) {
            int p = SkipNotice.percent(Native.skipStatus());
            if (p > 0) {
                skipShown = true;
                skipShow(p);
                return;
            }
        }
        ui.postDelayed(skipRun, 5000);
    }

    private void skipStart() {
        ui.removeCallbacks(skipRun);
        warmStart();
        // The first check comes 30 s after start. warmStart above restarts the warm loop at the
        // same time.
        if (!skipShown) ui.postDelayed(skipRun, 30000);
    }

    private void skipShow(int p) {
        // skipShown is already set at this point, so a hidden notice is also never retried in this
        // process.
        if (Smooth.hides(this, "skip")) {
            Native.note("skipped work: " + p + " % of draws; the notice is off (Smooth Experience)");
            return;
        }
        GpuDriver.Info sel = GpuDriver.selected(this, titleId());
        String kind = Native.skipStatus();
        Native.note("skipped work: notice shown (" + p + " % of draws; driver: "
                    + (sel == null ? "system" : sel.label()) + ")");
        TextView v = new TextView(this);
        v.setText(SkipNotice.noMesh(kind)
                  ? SkipNotice.textNoMesh(p)
                  : SkipNotice.text(p, sel == null ? null : sel.label()));
        v.setTextColor(Color.WHITE);
        v.setTextSize(13);
        float d = getResources().getDisplayMetrics().density;
        v.setPadding(Math.round(10 * d), Math.round(10 * d), Math.round(10 * d), Math.round(10 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * d);
        v.setBackground(bg);
        v.setMaxWidth(Math.round(460 * d));
        v.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Math.round(24 * d);
        // below the side panel, so the panel stays on top
        rootView.addView(v, panel != null ? rootView.indexOfChild(panel) : rootView.getChildCount(), lp);
        // fades out on a tap or after 20 seconds
        Runnable hide = () -> v.animate().alpha(0f).setDuration(600)
                        .withEndAction(() -> rootView.removeView(v)).start();
        v.setOnClickListener(x -> hide.run());
        v.postDelayed(hide, 20000);
    }

    private void warmStart() {
        ui.removeCallbacks(warmRun);
        ui.postDelayed(warmRun, 1000);
    }

    private void warmTick() {
        if (rootView == null) return;
        // The count is forced to 0 while stopped or paused, which hides the notice.
        int n = stopped || paused ? 0 : Native.warmStatus();
        if (WarmNotice.shown(n) && Smooth.hides(this, "warm")) {
            if (!warmQuiet) {
                Native.note("preparing graphics: " + n + " pipelines waiting; the notice is off (Smooth Experience)");
            }
            // warmQuiet keeps the "notice is off" note to one line per activity.
            warmQuiet = true;
        } else if (WarmNotice.shown(n)) {
            if (warmView == null) {
                warmView = new TextView(this);
                warmView.setTextColor(Color.WHITE);
                warmView.setTextSize(13);
                float d = getResources().getDisplayMetrics().density;
                int pad = Math.round(8 * d);
                warmView.setPadding(pad, pad, pad, pad);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xCC000000);
                bg.setCornerRadius(10 * d);
                warmView.setBackground(bg);
                warmView.setMaxWidth(Math.round(460 * d));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                lp.topMargin = Math.round(16 * d);
                rootView.addView(warmView, panel != null ? rootView.indexOfChild(panel) : rootView.getChildCount(), lp);
                Native.note("preparing graphics: notice shown (" + n + " pipelines waiting)");
            }
            warmView.setText(WarmNotice.text(n));
        } else if (warmView != null) {
            rootView.removeView(warmView);
            warmView = null;
            Native.note("preparing graphics: notice hidden");
        }
        // Polling goes on only while WarmNotice.poll accepts the count, and warmStart restarts it.
        if (WarmNotice.poll(n)) ui.postDelayed(warmRun, 1000);
    }

    /** Passes the display's presentation deadline to the native side (0 when there is no display) */
    private void presentationDeadlineUpdate() {
        Display d = getDisplay();
        Native.presentationDeadlineSet(d == null ? 0 : d.getPresentationDeadlineNanos());
    }

    private void fpsTick() {
        String game = titleId();
        // Play time counts only while running, resumed and not covered by the prewarm cover.
        PlayTime.tick(this, game, started && resumedNow && !stopped && !paused
                && prewarmCover == null);
        if (!started || !resumedNow || stopped || paused) runningDisplayMode.clear(this);
        else runningDisplayMode.update(this, Native.fpsCapStatus(), Native.frameGenEnabled());

        // While stopped or paused, the tick slows to 2 s and skips all overlay work.
        if (stopped || paused) {
            ui.postDelayed(this::fpsTick, 2000);
            return;
        }
        if (started && resumedNow) presentationDeadlineUpdate();
        boolean on = overlayOn() && !GameScreen.hidesOverlay(this);
        CharSequence fpsText = on ? stats.tick() : null;
        CharSequence id = on && Hud.tagOn(this) ? tag.getText() : null;
        GameScreen.buildTag(tag.getText());

        // both blocks are always given their text
        boolean hide = tagBlock.host(id) & fpsBlock.host(fpsText);
        fps.setVisibility(fpsText != null && !hide ? View.VISIBLE : View.GONE);
        tag.setVisibility(id != null && !hide ? View.VISIBLE : View.GONE);
        if (fpsText != null && !hide) {
            // The key avoids a setText call, and the relayout it causes, when the shown text has
            // not changed.
            String key = Overlay.key(fpsText);
            if (!key.equals(fpsShown)) {
                fps.setText(fpsText);
                fpsShown = key;
            }
        }
        ui.postDelayed(this::fpsTick, 500);
    }

    // ---- save dir: user folder if chosen, else the real app-owned save -----
    private File saveDir(File configDir, File fs, String progress) throws IOException {
        File alt = new File(configDir, "save/" + progress);
        String user = Prefs.folder(this, "save_" + progress);
        File dir;
        if (testSave != null) dir = new File(testSave);
        else if (user != null) dir = new File(user);
        else dir = defaultSave(fs, progress);
        // A chosen folder that has vanished is an error rather than being recreated. Test and
        // default folders are created instead.
        if (testSave == null && user != null && !dir.isDirectory())
            throw new IOException(GameFile.saveGoneText(dir.getName()));
        // The lock is taken before any recovery touches the folder.
        holdLock(dir);
        try {
            if (SaveStore.recoverLocked(dir)) saveNote = "a save restore or swap that was stopped was finished first";
            String users = UserSaveDirs.recoverUsers(dir);
            // A user-folder note replaces the restore note when both apply.
            if (users != null) saveNote = users;
        } catch (IOException e) {
            throw new IOException("The save folder has an unfinished restore that cannot be finished: " + e.getMessage());
        }
        if (testSave != null) {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create the test save folder " + dir);
            saveHow = "DM_SAVE from env-" + progress + ".txt (test app)";
            return dir;
        }
        try {
            File parent = fs.getAbsoluteFile().getParentFile();
            // leftovers of an interrupted swap: the folder is used as it is
            for (String suffix : new String[]{".old", ".pend1", ".pend2"})
                if (new File(dir.getPath() + suffix).exists()) {
                    saveHow = "recovering";
                    return dir;
                }
            // This reads as (not a directory and mkdirs fails) or not writable.
            if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite())
                throw new IOException("cannot create " + dir);
            // The order matters. A chosen folder is used as it is, and existing contents win over
            // the private copy, which wins over the seed. If all are empty, the folder stays empty
            // and saveHow keeps its earlier value.
            if (user != null) saveHow = isEmpty(dir) ? "chosen, new" : "chosen";
            else if (!isEmpty(dir)) saveHow = "existing";
            else if (!isEmpty(alt)) {
                copyTree(alt, dir);
                saveHow = "migrated";
            } else {
                File seed = new File(parent, "save-seed/" + progress);
                if (!isEmpty(seed)) {
                    copyTree(seed, dir);
                    saveHow = "seeded";
                }
            }
            return dir;
        } catch (IOException | RuntimeException e) {
            saveNote = "save folder " + dir + " unusable (" + e.getMessage() + "), using the app's private folder";
            saveHow = isEmpty(alt) ? "new" : "existing";
            return mkdirs(alt);
        }
    }

    private File defaultSave(File fs, String progress) {
        File safe = AppStorage.save(this, progress);
        File old = Prefs.oldSaveDefault(fs, progress);
        // Migration is tried only while no source is recorded. COPIED records one, so it runs
        // once. FAILED records nothing, so the next start retries.
        if (Prefs.migratedFrom(this, progress) == null) {
            SaveMigrate.Result r = SaveMigrate.migrate(old, safe);
            switch (r.state) {
                case COPIED:
                    Prefs.migratedFrom(this, progress, old.getPath());
                    saveNote = "copied once from " + old + " (" + r.copied.files + " files, "
                            + SaveStore.size(r.copied.bytes) + ", checked); that folder is kept as it was";
                    Toast.makeText(this, "Your save was copied into the app's storage (" + safe + "). The old folder "
                                   + old + " is kept as it was.", Toast.LENGTH_LONG).show();
                    return safe;
                case FAILED:
                    saveNote = "not copied into the app's storage (" + r.message + "): this start plays the save in " + old + "; the next start tries again";
                    Toast.makeText(this, "Your save could not be copied into the app's storage (" + r.message
                                   + "). This start plays it where it is, " + old + ".", Toast.LENGTH_LONG).show();
                    return old;
                default:
                    break;
            }
        }
        return safe;
    }

    private static boolean isEmpty(File d) {
        // list() is null for a missing or unreadable folder, and that counts as empty.
        String[] ls = d.list();
        return ls == null || ls.length == 0;
    }
}
