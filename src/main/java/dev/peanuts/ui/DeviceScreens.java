package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the current settings do with a device's screens, as plain geometry.
 *
 * Where a second screen exists it shows both panels. Where there is none, a phone, a tablet, a
 * foldable and a handheld are shown alike: an outline of the device, its screen holding the game,
 * and the game shrunk beside the companion when {@link State#beside} is set.
 *
 * The coordinates are in a 200 × 100 space and are handed out as fractions of it.
 */
public final class DeviceScreens {

    /**
     * The order of the constants matters: BODY and SCREEN are indexed by ordinal, and TWO_SCREENS
     * at 0 takes their null rows. Reordering or inserting a constant shifts every outline.
     */
    public enum Kind {
        TWO_SCREENS( "Two screens", "companion", "device" ),
        FOLDABLE( "Foldable", "foldable", "foldable" ),
        HANDHELD( "Handheld", "handheld", "handheld" ),
        TABLET( "Tablet", "tablet", "tablet" ),
        PHONE( "Phone", "phone", "phone" );

        /** What to call the kind. */
        public final String label;
        /** The name of the kind's icon. */
        public final String icon;
        /** The word used for the device in sentences. */
        public final String noun;
        Kind( String label, String icon, String noun ) {
            this.label = label; this.icon = icon; this.noun = noun;
        }
    }

    /** How a box is drawn. */
    public enum Look {
        /** The body around the screen. */
        SHELL,
        GAME, COMPANION,
        /** Whatever Android itself sends to the screen. */
        ANDROID,
        /** A screen that is off. */
        OFF,
        /** No TV or monitor is connected. */
        NO_TV,
        /** The stand of a TV. */
        STAND,
        /** The seam of a foldable. */
        FOLD
    }

    public static final class Box {
        public final float l, t, r, b;           // fraction of the space
        public final Look look;
        /** What is on the panel. */
        public final String word;
        /** The group the panel belongs to. */
        public final String group;
        /** What the panel shows, as a sentence. */
        public final String says;

        Box( float l, float t, float r, float b, Look look, String word, String group, String says ) {
            this.l = l; this.t = t; this.r = r; this.b = b; this.look = look;
            this.word = word; this.group = group; this.says = says;
        }

        @Override
        public String toString() {
            // Coordinates are scaled back to the 200 × 100 space, so an l of 0.07 prints as 14.
            return look + ( word == null ? "" : " " + word )
                + ( group == null ? "" : " > " + group )
                + " at " + Math.round( l * W ) + "," + Math.round( t * H );
        }
    }

    public static final String DISPLAY = "Display";

    public static final String COMPANION = "Companion";
    public static final String SECOND = "Second screen";
    public static final String TV = "TV";

    private static final float W = 200f, H = 100f;

    /**
     * Rectangles are {left, top, right, bottom} in the 200 × 100 space. TOP and BOTTOM are used
     * without clip-on, and CLIP_ON and BELOW_IT with it.
     */
    private static final float[] TOP = { 14, 4, 104, 52 };
    private static final float[] BOTTOM = { 36, 58, 82, 96 };
    private static final float[] CLIP_ON = { 30, 4, 88, 42 };
    private static final float[] BELOW_IT = { 14, 48, 104, 96 };
    /**
     * The TV sits right of x 138, clear of every device outline, which ends by x 122.
     */
    private static final float[] TV_AT = { 138, 22, 196, 55 };

    /** Index from Kind.ordinal(). */
    private static final float[][] BODY = {
        null, { 10, 6, 116, 94 }, { 2, 20, 122, 84 },
        { 4, 10, 120, 90 }, { 4, 26, 120, 78 }
    };
    private static final float[][] SCREEN = {
        null, { 13, 9, 113, 91 }, { 24, 27, 100, 77 },
        { 8, 14, 116, 86 }, { 7, 29, 117, 75 }
    };

    public static final class State {
        public boolean clipOn;
        public boolean swap;
        public boolean tv;
        public boolean tvPlay;
        public boolean tvCompanion;
        /** The game shares the screen with its companion when a controller is connected. */
        public boolean beside;
    }

    private DeviceScreens() {}

    /** Which kind of device to draw. A foldable counts as one only while h * 2 <= w * 3. */
    public static Kind kind( boolean twoScreens, boolean foldable, boolean handheld, int w, int h ) {
        if ( twoScreens ) return Kind.TWO_SCREENS;
        // This keeps a foldable no taller than 1.5 times its width. 1800 × 2200 passes (4400 <=
        // 5400), but 1080 × 2400 does not (4800 > 3240) and falls through.
        if ( foldable && h * 2 <= w * 3 ) return Kind.FOLDABLE;
        if ( handheld ) return Kind.HANDHELD;
        return w >= 600 ? Kind.TABLET : Kind.PHONE;
    }

    private static Box box( float[] r, Look look, String word, String group, String says ) {
        // Each edge becomes a fraction, x over 200 and y over 100, so {14, 4, 104, 52} becomes
        // 0.07, 0.04, 0.52, 0.52.
        return new Box( r[0] / W, r[1] / H, r[2] / W, r[3] / H, look, word, group, says );
    }

    private static boolean gameOnTv( State s ) {
        return s.tv && s.tvPlay;
    }

    private static boolean companionOnTv( State s ) {
        // The !tvPlay makes this exclusive with gameOnTv. With both tvPlay and tvCompanion set,
        // the game goes to the TV and the companion stays on the device.
        return s.tv && s.tvCompanion && !s.tvPlay;
    }

    private static String builtInIs( State s ) {
        return s.clipOn ? "Bottom" : "Top";
    }

    private static String secondIs( State s ) {
        return s.clipOn ? "Top" : "Bottom";
    }

    /** Everything that is drawn, back to front. */
    public static List<Box> picture( Kind kind, State s ) {
        List<Box> out = new ArrayList<>();
        if ( kind == Kind.TWO_SCREENS ) {
            // "above" is always the built-in screen and "below" the second one. With clipOn the
            // built-in is drawn at BELOW_IT and labelled Bottom, and the second at CLIP_ON
            // labelled Top.
            float[] above = s.clipOn ? BELOW_IT : TOP;
            float[] below = s.clipOn ? CLIP_ON : BOTTOM;
            String onAbove = builtInIs( s ) + " screen";
            String onBelow = secondIs( s ) + " screen";

            // With the game on the TV, swap is ignored: the built-in screen is off and the second
            // screen shows the companion.
            if ( gameOnTv( s ) ) {
                out.add( box( above, Look.OFF, "Off", "TV",
                    onAbove + ": off while the game is on the TV" ) );
                out.add( box( below, Look.COMPANION, "Companion", COMPANION,
                    onBelow + ": the companion" ) );
            } else {
                // swap only exchanges which rectangle and label the game and the other panel take.
                float[] game = s.swap ? below : above;
                float[] other = s.swap ? above : below;
                String onGame = s.swap ? onBelow : onAbove;
                String onOther = s.swap ? onAbove : onBelow;
                out.add( box( game, Look.GAME, "Game", SECOND, onGame + ": the game" ) );
                if ( companionOnTv( s ) )
                    out.add( box( other, Look.ANDROID, "Android", SECOND, onOther + ": Android's own screen" ) );
                else
                    out.add( box( other, Look.COMPANION, "Companion", COMPANION,
                        onOther + ": the companion" ) );
            }
        } else {
            // Only reached for kinds whose BODY and SCREEN rows are not null.
            float[] body = BODY[kind.ordinal()], screen = SCREEN[kind.ordinal()];
            String device = "This " + kind.noun;
            // The shell goes first so the screen panels are drawn over it.
            out.add( box( body, Look.SHELL, null, null, null ) );

            if ( gameOnTv( s ) ) {
                out.add( box( screen, Look.COMPANION, "Companion", COMPANION, device + ": the companion" ) );
            } else if ( s.beside && !companionOnTv( s ) ) {
                /* A foldable splits top and bottom with the game 16:9 above; anything else
                   splits side by side with the game taking 61% of the width. */
                float div = kind == Kind.FOLDABLE ? screen[2]
                    : screen[0] + Math.round( ( screen[2] - screen[0] ) * 0.61f );
                float cut = kind == Kind.FOLDABLE
                    ? screen[1] + Math.round( ( screen[2] - screen[0] ) * 9f / 16f ) : screen[3];
                // For a phone screen {7, 29, 117, 75}, div = 7 + round(110 × 0.61) = 74, so the
                // game spans 7–74. For a foldable screen {13, 9, 113, 91}, div is the full width
                // 113 and cut = 9 + round(100 × 9 / 16) = 65.
                out.add( box( new float[] { screen[0], screen[1], div, cut },
                    Look.GAME, "Game", DISPLAY, device + ": the game" ) );
                // The +1 leaves a one-unit gap, so the companion starts at 75 on a phone and at 66
                // on a foldable.
                out.add( box( kind == Kind.FOLDABLE
                        ? new float[] { screen[0], cut + 1, screen[2], screen[3] }
                        : new float[] { div + 1, screen[1], screen[2], screen[3] },
                    Look.COMPANION, "Companion", COMPANION, device + ": the companion beside the game, with a controller" ) );
            } else {
                out.add( box( screen, Look.GAME, "Game", DISPLAY, device + ": the game" ) );
            }
            // The seam of a foldable.
            if ( kind == Kind.FOLDABLE )
                out.add( box( new float[] { 62.5f, screen[1], 63.5f, screen[3] }, Look.FOLD, null, null, null ) );
        }

        // TV panels are added after the device ones, so they always come last in back-to-front
        // order.
        if ( !s.tv ) {
            out.add( box( TV_AT, Look.NO_TV, "No TV", TV, "No TV or monitor connected" ) );
        } else {
            // The stand is added before the TV screen so the screen is drawn over it. The neck
            // starts at y 55, the TV's bottom edge.
            out.add( box( new float[] { 163, 55, 171, 63 }, Look.STAND, null, null, null ) );
            out.add( box( new float[] { 153, 62, 181, 66 }, Look.STAND, null, null, null ) );
            // With neither the game nor the companion on the TV, the TV shows Android's own
            // output.
            if ( gameOnTv( s ) )
                out.add( box( TV_AT, Look.GAME, "Game", TV, "TV: the game" ) );
            else if ( companionOnTv( s ) )
                out.add( box( TV_AT, Look.COMPANION, "Companion", COMPANION, "TV: the companion" ) );
            else
                out.add( box( TV_AT, Look.ANDROID, "Android", TV, "TV: what Android sends it" ) );
        }
        return out;
    }

    /** The sentence that describes the picture. */
    public static String line( Kind kind, State s ) {
        String device = "this " + kind.noun;
        if ( kind == Kind.TWO_SCREENS ) {
            // Locale.ROOT keeps the lower-casing independent of the device language.
            String onCompanion = builtInIs( s ).toLowerCase( Locale.ROOT );
            String onSecond = secondIs( s ).toLowerCase( Locale.ROOT );
            // Follows the same cases as picture(), so the sentence and the drawing agree.
            if ( gameOnTv( s ) )
                return "While you play, the game is on the TV and its companion on the " + onSecond
                    + " screen. The " + onCompanion + " screen is off.";
            String onGame = s.swap ? onSecond : onCompanion;
            String onOther = s.swap ? onCompanion : onSecond;
            return companionOnTv( s )
                ? "While you play, the game is on the " + onGame + " screen and its companion on the TV."
                : "While you play, the game is on the " + onGame + " screen and its companion on the " + onOther + " one.";
        }
        if ( gameOnTv( s ) )
            return "While you play, the game is on the TV and its companion on " + device + ".";
        if ( companionOnTv( s ) )
            return "While you play, the game is on " + device + " and its companion on the TV.";
        // Reached only when nothing is on the TV.
        return s.beside
            ? "With a controller connected, the game shares the screen with its companion."
                + " Without one, the game has the whole screen and Companion in the in-game menu"
                + " opens the companion over it."
            : "The game has the whole screen. Companion in the in-game menu opens its companion over it.";
    }

    /** What a device without a second screen lacks, or null when it has two screens. */
    public static String missing( Kind kind ) {
        // Null marks that nothing is lacking.
        if ( kind == Kind.TWO_SCREENS )
            return null;
        return "Bottom screen, Games without a companion and Swap screens"
            + " are for a second screen built into the device. This " + kind.noun + " has none.";
    }
}
