package dev.daltavik.android;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.display.RotationWatch;
import dev.peanuts.ui.GameControls;
import dev.peanuts.ui.StartCover;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class GameActivity extends Activity implements SurfaceHolder.Callback, InputManager.InputDeviceListener {
    /** The fps mode the game started in; shown while a change waits for a restart. */
    private static int fpsModeAtStart;
    private static boolean gameOwnedAtStart;
    /** The game's build has no 60 fps variant, so it started at its own rate. */
    private static boolean fpsVariantMissing;

    private final HashSet<Integer> pads = new HashSet<>();
    private InputManager inputManager;
    private PadOrder order;
    private PadMotion padMotion;
    private SidePanel panel;
    private TextView overlay;
    private File log;
    private long tailSeen;
    /** Set once a frame marker has shown up in the log. */
    private boolean drawing;
    /** The log has shown a line that ends a run—see LogDigest. */
    private boolean failed;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private AudioManager.OnModeChangedListener audioMode;
    private final AudioFocus focusState = new AudioFocus();
    /** The route callback being registered; routeReady turns true once it is. */
    private volatile AudioDeviceCallback route;
    private boolean routeReady;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final RotationWatch rotationWatch = new RotationWatch(
            this, ui, Native::motionRotation);
    private volatile Rumble rumble;
    private boolean resumedNow;
    private boolean paused;
    private boolean stopped;

    /** Shows the last lines of the log on the overlay, polled on the main looper. */
    private void tail() {
        // With no log, polling ends because nothing is rescheduled.
        if (log == null) return;
        // While paused or stopped, no read is made and the poll checks again every 2 s.
        if (stopped || paused) {
            ui.postDelayed(this::tail, 2000);
            return;
        }
        final long length;
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            length = f.length();
            // Reads at most the last 2048 bytes, so the int cast cannot overflow. A 5000-byte log
            // gives from 2952.
            long from = Math.max(0, length - 2048);
            byte[] bytes = new byte[(int) (length - from)];
            f.seek(from);
            f.readFully(bytes);
            String all = new String(bytes, StandardCharsets.UTF_8);
            if (!drawing) {
                // Look for a frame marker in what was written since the last pass.
                long since = Math.max(tailSeen, from - 262144);
                if (since < from) {
                    byte[] more = new byte[(int) (from - since)];
                    f.seek(since);
                    f.readFully(more);
                    String earlier = new String(more, StandardCharsets.UTF_8);
                    if (earlier.contains("[nvn] frame ") || earlier.contains("[longframe]")
                            || earlier.contains("window frame rate") || earlier.contains("[vk] fps: ")) {
                        drawing = true;
                    }
                }
            }
            // The next pass only scans bytes written after this length for frame markers.
            tailSeen = length;
            if (all.contains("[nvn] frame ") || all.contains("[longframe]")
                    || all.contains("window frame rate") || all.contains("[vk] fps: ")) {
                drawing = true;
            }
            // failed is sticky: nothing shown here ever clears it. The second argument says
            // whether the tail starts mid-file.
            if (LogDigest.runFailed(all, from > 0)) failed = true;
            // The log stays on screen until something draws, after a failure, or while the log
            // setting is on.
            overlay.setVisibility(!drawing || failed
                    || TouchControls.showLog(this) ? View.VISIBLE : View.GONE);
            StartCover.tail(this, overlay, drawing, failed,
                    TouchControls.showLog(this));
            // A tail that starts mid-file begins in the middle of a line, so that one is skipped.
            String[] lines = all.split("\n");
            StringBuilder shown = new StringBuilder();
            // Shows at most the last 8 lines. When from is above 0, it also drops the first,
            // partial line.
            int start = Math.max(from > 0 ? 1 : 0, lines.length - 8);
            for (int i = start; i < lines.length; i++) shown.append(lines[i]).append('\n');
            overlay.setText(shown.toString().trim());
        } catch (IOException goneFile) {
            // The log could not be read this pass; try again on the next one.
        }
        // The catch above falls through to here, so a read error never stops the polling.
        ui.postDelayed(this::tail, StartCover.next(1000));
    }

    private void hostSetup() {
        presentationDeadlineUpdate();
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        inputManager.registerInputDeviceListener(this, ui);
        padMotion = new PadMotion();
        order = new PadOrder(new PadOrder.Host() {
            @Override public int add(PadOrder.Pad pad) {
                int slot = Native.deviceAdded(pad.id, pad.name, false);
                // A negative slot means the pad was not added, and then padConnected is not
                // called.
                if (slot >= 0) {
                    padConnected(pad.id);
                }
                return slot;
            }
            @Override public int first(PadOrder.Pad pad) {
                int slot = Native.deviceFirst(pad.id, pad.name);
                // Rumble is rerouted only when the pad lands in slot 0 and rumble exists.
                if (slot == 0 && rumble != null) rumble.reroute(pads);
                return slot;
            }
            @Override public int player(int slot) { return Native.devicePlayer(slot); }
        }, Prefs.padFirst(this));
        ui.postDelayed(padPlayers, 1000);
        // Pads already connected at start.
        List<PadOrder.Pad> existing = new ArrayList<>();
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (gamepadLike(device)) existing.add(pad(device));
        }
        order.start(existing);
        // When resumedNow is set, the native side gets lifecycle 3 and rotation watching resumes.
        // Otherwise the rotation is only read once through now().
        if (resumedNow) {
            Native.lifecycle(3);
            rotationWatch.resume();
        } else {
            rotationWatch.now();
        }
        // Motion starts only when resumed and not paused.
        if (resumedNow && !paused) {
            Native.motionStart();
            padMotion.resume();
        }
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (PeanutsPrefs.mixAudio(this)) {
            // No audio focus: the audio mode alone says when the game is interrupted.
            audioMode = mode -> Native.audioInterrupt(AudioFocus.interrupts(mode));
            audio.addOnModeChangedListener(getMainExecutor(), audioMode);
            // The mode listener fires only on changes, so the current mode is pushed once here.
            Native.audioInterrupt(AudioFocus.interrupts(audio.getMode()));
            Native.note("audio: playing with other apps' sound, no audio focus"
                    + " (Settings \u203a App \u203a Extras)");
        } else {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build())
                    .setOnAudioFocusChangeListener(
                            change -> Native.audioInterrupt(
                                    focusState.changed(change)), ui)
                    .build();
            // The interruption is cleared only when focus is granted.
            if (requestFocus()) Native.audioInterrupt(false);
            else Native.note("audio focus not granted at start");
        }
        route = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) {
                if (routeReady) Native.audioRouteChanged();
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) {
                if (routeReady) Native.audioRouteChanged();
            }
        };
        // made keeps this exact callback. The thread can then tell whether the volatile route
        // field was replaced meanwhile.
        AudioDeviceCallback made = route;
        // Registration runs off the main thread. Callbacks still arrive on the ui handler.
        new Thread(() -> {
            audio.registerAudioDeviceCallback(made, ui);
            // The route was replaced while this thread registered: undo it here.
            if (route != made) {
                audio.unregisterAudioDeviceCallback(made);
                return;
            }
            // routeReady is written only on the main looper, so route changes are ignored until
            // registration has finished.
            ui.post(() -> routeReady = true);
        }, "audio-route").start();
    }

    static boolean heldForHeat() {
        try {
            String[] s = Native.fpsCapStatus().split(" ");
            // Field 4 of the space-separated status is the heat flag. It stays false when the
            // status throws or is too short.
            return s.length > 4 && s[4].equals("1");
        } catch (RuntimeException noGuest) { return false; }
    }

    /** The live rate from the cap status: 0 when no cap is active, -1 when unknown. */
    static int liveRates() {
        try {
            String[] s = Native.fpsCapStatus().split(" ");
            // A negative field 0 gives 0. For "30 60 1" it returns 60, and for "30 60 0" it
            // returns -1. A parse failure also gives -1.
            if (Integer.parseInt(s[0]) < 0) return 0;
            return s.length > 2 && Integer.parseInt(s[2]) > 0
                    ? Integer.parseInt(s[1]) : -1;
        } catch (RuntimeException noGuest) { return -1; }
    }

    private GameControls.Host peanutsControls() {
        GameActivity act = this;
        return new GameControls.Host() {
            @Override public int consoleMode() {
                if (ScreenMode.fixed(titleId()) != null) return -1;
                return ScreenMode.mode(act, titleId());
            }
            @Override public boolean consoleMode(int mode) {
                if (ScreenMode.fixed(titleId()) != null) return false;
                ScreenMode.set(act, titleId(), mode);
                // The mode is saved before the live change, so it still applies at the next start
                // when the live change fails. The native value is inverted: mode 1 sends 0.
                if (Native.graphicsModeSet(-1, 1 - mode)) return true;
                Native.note("Console mode: this host cannot change it while the game runs; it applies at the next start");
                return false;
            }
            @Override public int[] caps() {
                if (Prefs.limited(titleId())) return FrameRateCaps.menu();
                return FrameRateCaps.targetMenu();
            }
            @Override public String capLabel(int cap) {
                if (Prefs.limited(titleId())) {
                    // For limited titles -2 is Game owned and 0 or below shows as 60 fps.
                    // Otherwise 0 is Game owned.
                    if (cap == -2) return "Game owned";
                    return (cap <= 0 ? 60 : cap) + " fps";
                }
                if (cap == 0) return "Game owned";
                return cap + " fps";
            }
            @Override public boolean capOffered(int cap) {
                return FrameRateCaps.contains(Prefs.offeredCaps(act, titleId(),
                        GameActivity.liveRates()), cap);
            }
            @Override public String capWhy(int cap) {
                if (Prefs.limited(titleId())
                        && FrameRateCaps.contains(Prefs.paceCaps(titleId()), cap) && !capOffered(cap)) {
                    return Prefs.screenNote(act, titleId());
                }
                return null;
            }
            @Override public int cap() {
                if (Prefs.limited(titleId())) return Prefs.paceCap(act, titleId());
                if (Prefs.ownRate(act, titleId())) return 0;
                // Falls back from the live status field 0, to the saved cap, to 0 when both are
                // negative.
                int cap = Integer.parseInt(Native.fpsCapStatus().split(" ")[0]);
                if (cap < 0) cap = Prefs.fpsCap(act, titleId());
                if (cap < 0) return 0;
                return cap;
            }
            @Override public void cap(int cap) {
                Prefs.fpsCap(act, titleId(), Integer.valueOf(cap));
                noteCapPick(cap);
                if (!Prefs.limited(titleId())) {
                    Native.fpsCapSet(cap);
                    return;
                }
                // Applied live only when no restart is needed for it.
                if (cap != -2 && !gameOwnedAtStart() && !fpsRestartRequired(cap)) {
                    Native.fpsLimitSet(limitRate(cap));
                    Profile profile = Profile.of(titleId());
                    if (profile != null && profile.usesFpsModeTarget()) {
                        Native.fpsCapSet(profile.fpsModeTarget(onScreen(cap)));
                    }
                }
            }
            @Override public int capRunning() {
                int cap = cap();
                if (!Prefs.limited(titleId())) return cap;
                // This test matches the one in capNote and noteCapPick. Otherwise it uses status
                // field 3, or the mode at start when that field is missing or not positive.
                if (!fpsRestartRequired(cap) && (cap == -2) == gameOwnedAtStart()) {
                    return onScreen(cap);
                }
                String[] s = Native.fpsCapStatus().split(" ");
                int running = s.length > 3 ? Integer.parseInt(s[3]) : 0;
                if (running > 0) return running;
                return GameActivity.fpsModeAtStart;
            }
            @Override public int capRate(int cap) {
                if (Prefs.limited(titleId())) {
                    // Limited titles map -2 to 0 and values of 0 or below to 60. Others clamp
                    // negatives to 0.
                    if (cap == -2) return 0;
                    if (cap <= 0) return 60;
                    return cap;
                }
                return Math.max(cap, 0);
            }
            @Override public boolean heldForHeat() {
                return GameActivity.heldForHeat();
            }
            @Override public String capNote() {
                if (heldForHeat()) {
                    return "Held at 30 fps while the phone is hot; the chosen rate comes back 30 s after it has cooled.";
                }
                if (!Prefs.limited(titleId())) return null;
                int cap = cap();
                String restart = !fpsRestartRequired(cap) && (cap == -2) == gameOwnedAtStart()
                        ? "" : "Restart the game to apply " + Prefs.paceLabel(cap) + ". ";
                String above = FrameRateCaps.above60(Prefs.paceOffered(act, titleId()))
                        ? "Above 60 fps is experimental. " : "";
                String runsNote = Prefs.screenRunsNote(act, titleId());
                String screenNote = Prefs.screenNote(act, titleId());
                String lead = GameActivity.fpsVariantMissing
                        ? "60 fps is not in this game's build, so the game started at its own frame rate. Build the game again to add it. "
                        + restart : restart;
                String screen = runsNote != null ? runsNote + " "
                        : screenNote != null ? screenNote + " " : "";
                return lead + screen + above + "Switching to or from Game owned applies on the next start.";
            }
        };
    }

    /** Notes a cap picked while the game runs, and whether the saved settings hold it. */
    private void noteCapPick(int cap) {
        String id = titleId();
        boolean limited = Prefs.limited(id);
        // This is the same restart test as capRunning, so the note agrees with the panel.
        boolean atNextStart = limited && (fpsRestartRequired(cap) || (cap == -2) != gameOwnedAtStart());
        String line = "frame rate cap: "
                + (limited ? Prefs.paceLabel(cap) : cap == 0 ? "Game owned" : cap + " fps")
                + " picked while the game runs, "
                + (atNextStart ? "it applies at the next start" : "applied now");
        // The file is read on another thread. An unreadable file leaves saved as null, which is
        // reported as not in the saved settings.
        File prefsFile = new File(getDataDir(), "shared_prefs/launcher.xml");
        String key = Prefs.gameKey("fps_cap", id);
        new Thread(() -> {
            String saved = null;
            try {
                saved = new String(Files.readAllBytes(prefsFile.toPath()), StandardCharsets.UTF_8);
            } catch (IOException unreadable) {
                // Reported below as not saved.
            }
            Native.note(line + (FrameRateCaps.savedIn(saved, key, cap) ? "; saved for this game"
                    : "; [RED] not in the saved settings (" + prefsFile.getName() + ") after the write"));
        }, "cap-pick-note").start();
    }

    private String titleId() {
        // A missing extra becomes the text "null", never null.
        return String.valueOf(getIntent().getStringExtra("title_id"));
    }

    /** A one-time hint on how to open the side panel, faded out after a few seconds. */
    private void panelHint(FrameLayout layout) {
        if (Prefs.panelHinted(this)) return;
        // Marked as shown before the hint is built, so it appears only once.
        Prefs.panelHinted(this, true);
        int panelPad = Prefs.panelPad(this);
        // Pad setting 3 adds no controller line.
        String padHint = panelPad == 3 ? ""
                : panelPad == 1 ? "\nController: press Home"
                : panelPad == 2 ? "\nController: hold \u2212 and +" : "\nController: press Home, or hold \u2212 and +";
        TextView hint = new TextView(this);
        hint.setText("Menu: swipe in from the right edge, or press Back".concat(padHint));
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(14.0f);
        float density = getResources().getDisplayMetrics().density;
        float radius = 10.0f * density;
        // Padding equals the corner radius in pixels. At density 3 that is 30 px, and the margin
        // below is 84 px.
        int padding = Math.round(radius);
        hint.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(radius);
        hint.setBackground(background);
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        params.rightMargin = Math.round(density * 28.0f);
        // Inserted at the panel's index, so the hint is drawn beneath the panel.
        layout.addView(hint, layout.indexOfChild(panel), params);
        // Fades after 8 s over 600 ms, then removes itself from the layout.
        hint.postDelayed(() -> hint.animate().alpha(0.0f).setDuration(600).withEndAction(() -> layout.removeView(hint))
                .start(), 8000);
    }
}
