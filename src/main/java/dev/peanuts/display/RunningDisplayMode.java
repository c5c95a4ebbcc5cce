package dev.peanuts.display;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import dev.peanuts.Screens;

/**
 * Sets the preferred display mode of the activity's window while a game runs.
 */
public final class RunningDisplayMode {

    /**
     * Resolves the mode from the frame cap in the playable command line and the
     * given value, falls back to the TV mode when nothing was picked and that
     * value is 0, and applies the result to the window.
     */
    public void update(Activity activity, String playableCmdline, int earlyAccessMinutes) {
        Display display = activity.getDisplay();
        int id = 0;
        if (display  !=  null) {
            Display.Mode current = display.getMode();
            Display.Mode[] supported = display.getSupportedModes();
            // The modes are copied into plain values so RunningDisplayPolicy decides without
            // Android's types.
            RunningDisplayPolicy.Mode[] available = new RunningDisplayPolicy.Mode[supported.length];
            for (int i = 0; i < supported.length; i++) {
                available[i] = new RunningDisplayPolicy.Mode(
                        supported[i].getModeId(), supported[i].getPhysicalWidth(),
                        supported[i].getPhysicalHeight(), supported[i].getRefreshRate());
            }
            id = RunningDisplayPolicy.mode(
                    RunningDisplayPolicy.effectiveCap(playableCmdline),
                    earlyAccessMinutes,
                    current.getPhysicalWidth(), current.getPhysicalHeight(),
                    available);
            // The TV fallback runs only when the policy picked nothing and the value is 0; any
            // other value keeps id 0, handing the choice to the system.
            if (id == 0 && earlyAccessMinutes == 0) {
                id = tv(activity, display, available);
            }
        }
        // With no display id stays 0, so the window's preference is cleared.
        apply(activity, id);
    }

    /**
     * Applies the TV mode, or hands the choice back to the system when the
     * activity is finishing or has no display.
     */
    public void clear(Activity activity) {
        Display display = activity.getDisplay();
        apply(activity, display != null && !activity.isFinishing()
                ? tv(activity, display, null) : 0);
    }

    /**
     * The mode a TV sits at, or 0 when not on a TV. Lists the display's modes
     * when none are given.
     */
    private static int tv(Activity activity, Display display, RunningDisplayPolicy.Mode[] alreadyListed) {
        if (!Screens.onTv(activity)) return 0;
        Display.Mode current = display.getMode();
        RunningDisplayPolicy.Mode[] available = alreadyListed;
        if (available  ==  null) {
            Display.Mode[] supported = display.getSupportedModes();
            available = new RunningDisplayPolicy.Mode[supported.length];
            for (int i = 0; i < supported.length; i++) {
                available[i] = new RunningDisplayPolicy.Mode(
                        supported[i].getModeId(), supported[i].getPhysicalWidth(),
                        supported[i].getPhysicalHeight(), supported[i].getRefreshRate());
            }
        }
        // A mode already set on the window stays when its rate suits 60 Hz.
        int left = activity.getWindow().getAttributes().preferredDisplayModeId;
        // 0 means no mode was set; a mode set before stays only while the display still lists it
        // and its rate is a whole multiple of 60 Hz, such as 120.
        if (left != 0) {
            for (RunningDisplayPolicy.Mode m : available) {
                if (m.id == left && RunningDisplayPolicy.evenFor60(m.hz)) return left;
            }
        }
        // Otherwise the largest 60 Hz mode no bigger than the current one, or 0 when the current
        // rate already suits.
        return RunningDisplayPolicy.tvMode(current.getPhysicalWidth(),
                current.getPhysicalHeight(), current.getRefreshRate(), available);
    }

    /**
     * Hands the mode choice back to the system when asked to and the context is
     * an activity.
     */
    public static void beforeFrameGeneration(android.content.Context context, boolean returned) {
        // False leaves the window's mode as it is.
        if (returned && context instanceof Activity) apply((Activity) context, 0);
    }

    private static void apply(Activity activity, int id) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Skips setAttributes when the mode is already the one asked for.
        if (attributes.preferredDisplayModeId == id) return;
        attributes.preferredDisplayModeId = id;
        activity.getWindow().setAttributes(attributes);
    }
}
