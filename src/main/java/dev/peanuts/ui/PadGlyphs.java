/*
 * Maps the letter names of buttons to the labels shown for a controller style. In PLAYSTATION
 * style A, B, X, Y, L and R become shape and L1/R1 names; other glyphs and styles pass through
 * unchanged.
 */
package dev.peanuts.ui;

final class PadGlyphs {
    static final int LETTERS = 0;
    static final int PLAYSTATION = 1;

    private static final int SONY = 0x054C;

    private PadGlyphs() {
    }

    static String shape(int style, String glyph) {
        if (style == PLAYSTATION && glyph != null) {
            switch (glyph) {
                case "A":
                    return "cross";
                case "B":
                    return "circle";
                case "X":
                    return "square";
                case "Y":
                    return "triangle";
                case "L":
                    return "L1";
                case "R":
                    return "R1";
                default:
                    return glyph;
            }
        }
        return glyph;
    }

    static String spoken(int style, String glyph) {
        String shape = shape(style, glyph);
        // Returns an empty string rather than null for a null glyph.
        if (shape == null) {
            return "";
        }
        return shape.equals(glyph) ? glyph : shape;
    }

    /**
     * Only the vendor id held in SONY gives PLAYSTATION; any other id gives LETTERS.
     */
    static int styleOf(int vendor) {
        return vendor == SONY ? PLAYSTATION : LETTERS;
    }
}
