package dev.peanuts;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import dev.peanuts.ui.LaunchLift;
import dev.peanuts.users.WhoPlaysActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Picks the display the game starts on, and tells what each display is. */
public final class Screens {
    /** Intent extra: the game was started on a TV or monitor. */
    static final String TV = "peanuts_tv";

    private Screens() {}

    /**
     * Starts the game: on a TV or monitor when TV play is on, else on the
     * other screen when the screens are swapped, else where the activity is.
     */
    public static void startGame(Activity activity, Intent game) {
        if (WhoPlaysActivity.ask(activity, game)) return;

        int here = displayOf(activity);
        // The TV search is skipped when the activity is already on a TV, and it never returns the
        // activity's own display.
        Display tv = PeanutsPrefs.tvPlay(activity) && !onTv(activity)
                ? tv(activity, here) : null;

        if (tv != null) {
            // The extra goes only on the copy sent to the TV, so the fallbacks below start the
            // game without it.
            Intent toTv = new Intent(game).putExtra(TV, true);
            // If the TV refuses, the swapped screen is tried next, then the activity's own
            // display.
            if (startOn(activity, toTv, tv.getDisplayId())) {
                Log.i("peanuts", "the game starts on the TV or monitor: " + describe(activity, tv));
                GameReturn.startedOn(activity, tv.getDisplayId());
                return;
            }
        }

        Display other = PeanutsPrefs.swapScreens(activity)
                ? otherScreen(activity) : null;

        if (other != null && startOn(activity, game, other.getDisplayId())) {
            GameReturn.startedOn(activity, other.getDisplayId());
            return;
        }

        GameReturn.startedOn(activity, Display.INVALID_DISPLAY);
        boolean lift = LaunchLift.go(activity, game);
        // If the start throws, the lift is cancelled before rethrowing. The transition runs only
        // after a start that returned.
        try {
            activity.startActivity(game);
        } catch (RuntimeException thrown) {
            if (lift) LaunchLift.cancel();
            throw thrown;
        }
        if (lift) LaunchLift.transition(activity);
    }

    /**
     * Starts the game in a new task on the given display.
     *
     * @return false if the display is missing or refuses the start
     */
    static boolean startOn(Activity activity, Intent game, int displayId) {
        // Flags go on a copy, so the caller's intent keeps its own.
        Intent intent = new Intent(game).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            DisplayManager displays = activity.getSystemService(DisplayManager.class);
            Display display = displays != null && displayId != Display.INVALID_DISPLAY
                    ? displays.getDisplay(displayId) : null;
            ActivityManager am = activity.getSystemService(ActivityManager.class);
            // Asking first lets the caller fall back to another display instead of the start
            // failing.
            if (display == null || !display.isValid() || am == null
                    || !am.isActivityStartAllowedOnDisplay(activity, displayId, intent)) {
                return false;
            }
            activity.startActivity(intent, ActivityOptions.makeBasic()
                    .setLaunchDisplayId(displayId).toBundle());
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w("peanuts", "display " + displayId + " refused the game", e);
            return false;
        }
    }

    /** The device's other own screen, besides the default display, or null. */
    static Display otherScreen(Context context) {
        DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displays == null ? null
                : deviceScreen(context, displays, Display.DEFAULT_DISPLAY);
    }

    /** All displays, the presentation ones first, each once. */
    static List<Display> all(DisplayManager displays) {
        // Keyed by id, each display is kept once. A later put replaces the value but keeps the
        // key's first position, so presentation displays stay first.
        Map<Integer, Display> found = new LinkedHashMap<>();
        for (Display display : displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            found.put(display.getDisplayId(), display);
        }
        for (Display display : displays.getDisplays()) {
            found.put(display.getDisplayId(), display);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * A valid display, other than the default one, that is the device's own
     * screen, or null.
     *
     * @param except a display to skip
     */
    public static Display deviceScreen(Context context, DisplayManager displays, int except) {
        for (Display display : all(displays)) {
            int id = display.getDisplayId();
            // The default display is always skipped; except skips one more.
            if (id != Display.DEFAULT_DISPLAY && id != except && display.isValid()
                    && role(context, display) == ScreenRole.DEVICE) return display;
        }
        return null;
    }

    /** A valid TV or monitor other than the given display, or null. */
    static Display tv(Context context, int except) {
        try {
            DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displays == null) return null;
            for (Display display : all(displays)) {
                if (display.getDisplayId() != except && display.isValid()
                        && role(context, display) == ScreenRole.TV) return display;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether a TV or monitor is there besides the activity's display. */
    public static boolean tvConnected(Activity activity) {
        return tv(activity, displayOf(activity)) != null;
    }

    /** Whether the device's other screen is on a cable. */
    public static boolean clipOn(Context context) {
        Display other = otherScreen(context);
        return other != null && type(other) == ScreenRole.EXTERNAL;
    }

    /** Whether the activity is on a TV or monitor. */
    public static boolean onTv(Activity activity) {
        return role(activity, activity.getDisplay()) == ScreenRole.TV;
    }

    /** Whether the display is the device's own screen. */
    public static boolean ownScreen(Context context, Display display) {
        return role(context, display) == ScreenRole.DEVICE;
    }

    /** What a display is for. See {@link ScreenRole#of}. */
    static int role(Context context, Display display) {
        if (display == null) return ScreenRole.NONE;
        // The default display is always the device's own and is never checked as a copy.
        if (display.getDisplayId() == Display.DEFAULT_DISPLAY) return ScreenRole.DEVICE;
        int type = type(display);
        // A copy of the default display is not used, so the game never starts on a mirror.
        if (copyOfDefault(context, display, type)) return ScreenRole.NONE;
        return ScreenRole.of(type, (display.getFlags() & Display.FLAG_PRIVATE) != 0,
                productInfo(display) != null, inches(display), PeanutsPrefs.swapScreens(context),
                type == ScreenRole.VIRTUAL || type == ScreenRole.UNKNOWN
                        ? emulatorScreen(display) : false);
    }

    /**
     * The display's type, read through Display.getType() by reflection, which
     * is looked up once. Unknown when it is not readable.
     */
    static int type(Display display) {
        try {
            // The flag is set before the lookup, so a failed lookup is not retried. A null method
            // afterwards means the type is unreadable.
            if (!typeLooked) {
                typeLooked = true;
                getType = Display.class.getMethod("getType");
            }
            if (getType == null) return ScreenRole.UNKNOWN;
            int type = (int) getType.invoke(display);
            // Values outside built-in to virtual are reported as unknown.
            return type >= ScreenRole.INTERNAL && type <= ScreenRole.VIRTUAL ? type : ScreenRole.UNKNOWN;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // This logs only when the method was found but the call failed. Clearing it makes
            // every later call return unknown without logging again.
            if (getType != null) {
                Log.w("peanuts", "display type not readable: " + e);
            }
            getType = null;
            return ScreenRole.UNKNOWN;
        }
    }

    private static boolean typeLooked;
    private static Method getType;

    private static DeviceProductInfo productInfo(Display display) {
        try {
            return display.getDeviceProductInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double inches(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        return ScreenRole.inches(metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi);
    }

    /** Whether the display is a copy of the default display. See {@link ScreenRole#copyOfDefault}. */
    private static boolean copyOfDefault(Context context, Display display, int type) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display defaultDisplay = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        if (defaultDisplay == null) return false;
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayMetrics defaultMetrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        defaultDisplay.getRealMetrics(defaultMetrics);
        return ScreenRole.copyOfDefault(type, display.getName(), metrics.widthPixels, metrics.heightPixels,
                defaultDisplay.getName(), defaultMetrics.widthPixels, defaultMetrics.heightPixels);
    }

    /** Whether the display is one of the Android emulator's. */
    private static boolean emulatorScreen(Display display) {
        String name = display.getName();
        // Both the name prefix and an emulator build are needed.
        return name != null && name.startsWith("Emulator")
                && (Build.HARDWARE.equals("ranchu") || Build.HARDWARE.equals("goldfish")
                        || Build.FINGERPRINT.contains("generic"));
    }

    /** A display's description, for the log. */
    static String describe(Context context, Display display) {
        if (display == null) return "none";
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        DeviceProductInfo info = productInfo(display);
        Display.Mode mode = display.getMode();
        return "display " + display.getDisplayId() + " \"" + display.getName() + "\" "
                + ScreenRole.typeName(type(display)) + ", " + metrics.widthPixels + "x" + metrics.heightPixels
                + " at " + Math.round(mode.getRefreshRate()) + " Hz, "
                + String.format(Locale.ROOT, "%.1f in", inches(display))
                + (info != null ? ", maker " + info.getManufacturerPnpId() + " \"" + info.getName() + "\"" : ", no maker")
                + ((display.getFlags() & Display.FLAG_PRESENTATION) != 0 ? ", presentation" : "")
                + ((display.getFlags() & Display.FLAG_PRIVATE) != 0 ? ", private" : "")
                + ": " + ScreenRole.name(role(context, display));
    }

    /** Writes all displays to the log. */
    public static void log(Context context, String when) {
        try {
            DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displays == null) return;
            StringBuilder text = new StringBuilder("displays (").append(when).append("):");
            for (Display display : all(displays)) {
                text.append("\n  ").append(describe(context, display));
            }
            Log.i("peanuts", text.toString());
        } catch (RuntimeException e) {
            Log.w("peanuts", "displays not listed: " + e);
        }
    }

    /** The activity's display id, the default display if it has none. */
    private static int displayOf(Activity activity) {
        Display display = activity.getDisplay();
        // An activity with no display is treated as on the default display.
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }
}
