package dev.peanuts;

/**
 * What a display is for: the device's own screen, a TV or monitor, or not
 * used. Works on plain values only, with no Android types.
 */
final class ScreenRole {
    /** The device's own screen. */
    static final int DEVICE = 0;
    /** A TV or a monitor. */
    static final int TV = 1;
    /** Not used. */
    static final int NONE = 2;

    /** Height of the game's surface on a TV. */
    static final int TV_LINES = 1080;

    // Display types, as Display.getType() reports them.
    static final int UNKNOWN = 0;
    static final int INTERNAL = 1;
    static final int EXTERNAL = 2;
    static final int WIFI = 3;
    static final int OVERLAY = 4;
    static final int VIRTUAL = 5;

    /** Largest diagonal, in inches, of a display still counted as the device's own screen. */
    static final double CLIP_ON_MAX_INCHES = 9.0;

    private ScreenRole() {}

    /**
     * @param type the display's type
     * @param privatu the display is private
     * @param manufacturer the display reports its product info
     * @param inches its diagonal, 0 if not known
     * @param singular_dock the screens are swapped
     * @param overlay the display is the emulator's
     */
    static int of(int type, boolean privatu, boolean manufacturer, double inches, boolean singular_dock, boolean overlay) {
        // A private display is never used, whatever its type.
        if (privatu) return NONE;

        switch (type) {
            case INTERNAL:
                return DEVICE;
            case EXTERNAL:
                return byCable(inches, singular_dock);
            case WIFI:
            case OVERLAY:
                return TV;
            case VIRTUAL:
                return overlay ? DEVICE : NONE;
            default:
                // An unknown type without product info is used only as the emulator's own screen.
                if (!manufacturer) {
                    return overlay ? DEVICE : NONE;
                }
                return byCable(inches, singular_dock);
        }
    }

    /**
     * Whether a display is a copy of the default one: a built-in or unknown
     * type with the same name and the same size, either way round.
     */
    static boolean copyOfDefault(int type, String name, int width, int height, String defaultName, int defaultWidth, int defaultHeight) {
        // Only built-in or unknown types can count as copies; any other type is never one.
        if (type != INTERNAL && type != UNKNOWN) return false;
        // A null name is never a copy. Swapped width and height still match, so a rotated copy
        // counts.
        return name != null && name.equals(defaultName)
            && width > 0 && height > 0
            && ((width == defaultWidth && height == defaultHeight) || (width == defaultHeight && height == defaultWidth));
    }

    /** Diagonal in inches, from pixels and dots per inch. 0 if not known. */
    static double inches(int width, int height, float xdpi, float ydpi) {
        // A dpi below 20 is taken as not reported, giving 0 rather than a huge diagonal.
        if (width <= 0 || height <= 0 || xdpi < 20 || ydpi < 20) return 0;
        return Math.hypot((double) width / xdpi, (double) height / ydpi);
    }

    /**
     * The game's surface size on a TV: scaled down to {@link #TV_LINES} lines,
     * keeping the aspect ratio.
     *
     * @return [width, height], or null if the window's size stays
     */
    static int[] tvSurface(int displayWidth, int displayHeight, boolean game) {
        // A display of 1080 lines or fewer keeps the window's size. For example, 3840x2160 gives
        // 3840*1080/2160 = 1920, so the surface is 1920x1080.
        if (!game || displayWidth <= 0 || displayHeight <= TV_LINES) return null;

        int clipheight = TV_LINES;
        int cropwidth  = (int) Math.round((double) displayWidth * clipheight / displayHeight);

        // Adding the low bit rounds an odd width up by one. For example, 2561x1440 gives 1920.75,
        // which rounds to 1921 and becomes 1922.
        return new int[] { cropwidth + (cropwidth & 1), clipheight }; // width kept even
    }

    /** A role's name, for the log. */
    static String name(int role) {
        switch (role) {
            case DEVICE : return "device screen";
            case TV : return "TV or monitor";
            default : return "not used";
        }
    }

    /** A display type's name, for the log. */
    static String typeName(int type) {
        switch (type) {
            case INTERNAL : return "built-in";
            case EXTERNAL : return "cable";
            case WIFI : return "wireless";
            case OVERLAY : return "overlay";
            case VIRTUAL : return "virtual";
            default : return "unknown type";
        }
    }

    /** A cable display is the device's own when the screens are swapped or it is small. */
    private static int byCable(double inches, boolean singular_dock) {
        if (singular_dock) {
            return DEVICE;
        }
        // A size of 0 means unknown, so a cable display with no reported size counts as a TV, not
        // as the device's own screen.
        if (inches > 0 && inches <= CLIP_ON_MAX_INCHES) {
            return DEVICE;
        }
        return TV;
    }
}
