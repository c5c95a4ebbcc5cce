/*
 * Maps a Mii's numeric fields to drawing parameters for its face layers. The tint methods pair a
 * mode constant with up to three packed 0xRRGGBB colors looked up in clamped tables. mask() lays
 * out eyes, brows, mouth, mustache and mole on a face 64 units wide, then scales the result to the
 * requested pixel size. The nose, glasses and beard helpers return separate offsets, scales or
 * flags.
 */
package dev.peanuts.mii;

/**
 * Color tables, tints and layout values for drawing the layers of a Mii's face.
 */
public final class MiiLook {

    // How a layer's texture is tinted.
    public static final int COLOR = 0;
    /**
     * Tint.mode takes one of these values; each tint method below picks one of them.
     */
    public static final int DIRECT = 1;
    public static final int LAYERED = 2;
    public static final int ALPHA = 3;
    public static final int LUM_ALPHA = 4;
    public static final int LUM = 5;

    /**
     * Place.origin values. Left/right pairs such as eyes, brows and mustache halves use LEFT and
     * RIGHT; the mouth and mole use CENTER.
     */
    public static final int CENTER = 0, LEFT = 1, RIGHT = 2;

    /** Color tables, indexed by the Mii's color fields. */
    static final int[] COMMON_COLOR = {2959400, 4202512, 6035466, 8141332, 7895168, 5127696, 8935448, 13672522, 0,
            7106672, 6700076, 6315568, 4609192, 3698776, 6305808, 11014152, 2109544, 11034624, 7893096, 14176776,
            15731720, 16074824, 15768180, 9195584, 8660518, 16741222, 16754342, 16761018, 7548475, 10035005, 9049918,
            11877954, 13049430, 11555713, 13063278, 16414103, 16559305, 16763352, 3218496, 3614781, 4986957, 7291571,
            8740024, 12616652, 11047881, 12954854, 15646458, 13813229, 1646400, 1195878, 2786004, 5747954, 8046046,
            9021178, 8699386, 10609663, 732726, 81211, 872281, 2319971, 3178124, 5222064, 8045726, 8377536, 8906166,
            674357, 4422144, 161122, 3578224, 4959514, 9617162, 6539144, 10412098, 9887358, 12317354, 10064683,
            10917219, 13418553, 13416839, 14273666, 14014831, 14018179, 14219933, 8209664, 15121274, 16704074, 16440962,
            16247452, 16447643, 10898718, 16750093, 13736809, 16757350, 16761484, 15060913, 4276545, 10197915, 12500670,
            14473165, 16777215};
    /**
     * Indexed in step with COMMON_COLOR through the same clamp to 99, so one color index yields a
     * matching main and upper-lip shade.
     */
    static final int[] UPPER_LIP_COLOR = {1512468, 2101256, 3017733, 4858636, 5526618, 2563848, 5387534, 11632680, 0,
            5000782, 3350038, 3815453, 2765413, 2575934, 3152904, 6621701, 1054772, 7750400, 5525065, 8531992, 7867404,
            8921128, 14448720, 4595210, 5183255, 10044733, 15107461, 15114651, 4529187, 6034213, 5443109, 7152936,
            7803444, 6959693, 7811650, 11489898, 14912684, 15117243, 1642016, 1840159, 2493479, 4401259, 5257070,
            8805519, 7759757, 11243727, 13934817, 12102357, 856096, 598067, 1923988, 3315674, 6073800, 6784737, 6463457,
            8439782, 399131, 73502, 469037, 1591109, 2250850, 3181453, 6336647, 6537129, 6934171, 337179, 2640128,
            83515, 2517838, 2918912, 7248128, 4698991, 8571423, 8046688, 10410636, 7038750, 7628869, 10721302, 12100461,
            12825957, 12567377, 12439396, 12378493, 4925696, 13607258, 15058466, 14795615, 14602364, 14802810, 6565394,
            13400074, 12354124, 15110720, 15115369, 13547158, 2171169, 8158332, 11250603, 13025718, 14277081};
    /**
     * Ten skin entries, reached through skin() with a clamp to 9; FAVORITE_COLOR has twelve,
     * clamped to 11.
     */
    static final int[] FACELINE_COLOR = {16765869, 16758379, 14580034, 16755340, 11358505, 6499352, 16760485, 16762255,
            9190435, 3943715};
    static final int[] FAVORITE_COLOR = {13770260, 16739865, 16767008, 7918112, 30768, 673972, 3975902, 16079485,
            7547053, 4732952, 14737632, 1579028};

    /** White and black, taken from the common table. */
    static final int WHITE = COMMON_COLOR[99], BLACK = COMMON_COLOR[8];

    // Layout values for placing the face parts, in units of a face drawn 64 wide.
    static final float TEX_SCALE_X = 0.88961464F, TEX_SCALE_Y = 0.9276675F;
    static final float MAGIC_Y = 1.1600001F;
    /**
     * unit() divides by 64, so EYE_W = 342 / 64 = 5.34375 face units.
     */
    static final float EYE_W = unit(342), EYE_H = unit(288), BROW_W = unit(324), BROW_H = unit(288);
    static final float MOUTH_W = unit(396), MOUTH_H = unit(288), MUSTACHE_W = unit(288), MUSTACHE_H = unit(576);
    static final float EYE_Y = 18.451525F, BROW_Y = 16.549807F;
    static final float MOUTH_Y = 29.25885F, MUSTACHE_Y = 31.763554F;
    static final float MOLE_X = 17.766165F, MOLE_Y = 17.95986F;

    // Base rotation per eye or eyebrow type, in 11.25-degree steps.
    private static final byte[] EYE_ROT = {3, 4, 4, 4, 3, 4, 4, 4, 3, 4, 4, 4, 4, 3, 3, 4, 4, 4, 3, 3, 4, 3, 4, 3, 3, 4,
        3, 4, 4, 3, 4, 4, 4, 3, 3, 3, 4, 4, 3, 3, 3, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 3, 4, 4, 3, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Base eyebrow rotation in the same steps, indexed by eyebrow_type clamped to 23. mask() adds
     * this value, whereas the eye value is subtracted.
     */
    private static final byte[] BROW_ROT = {26,26,27,25,26,25,26,25,28,25,26,24,27,27,26,26,25,25,26,26,27,26,25,27};

    private MiiLook() {
    }

    /**
     * Any out-of-range index is pulled to an end of the table: common(150) gives entry 99 (white)
     * and common(-1) gives entry 0.
     */
    public static int common(int i) {
        return COMMON_COLOR[clamp(i, 99)];
    }

    public static int upperLip(int i) {
        return UPPER_LIP_COLOR[clamp(i, 99)];
    }

    public static int skin(int i) {
        return FACELINE_COLOR[clamp(i, 9)];
    }

    public static int favorite(int i) {
        return FAVORITE_COLOR[clamp(i, 11)];
    }

    /**
     * max is inclusive, so clamp(-3, 9) = 0 and clamp(12, 9) = 9.
     */
    static int clamp(int i, int max) {
        return Math.max(0, Math.min(max, i));
    }

    /**
     * Each of r, g and b holds a whole packed 0xRRGGBB color from the tables, not a single
     * channel; unused slots are 0.
     */
    public static final class Tint {
        public final int mode, r, g, b;
        Tint(int mode, int r, int g, int b) { this.mode = mode; this.r = r; this.g = g; this.b = b; }
    }

    // The tint of each face layer: a mode and up to three colors.

    /** Eye: black, white and the eye color. */
    public static Tint eye(MiiStore.Mii m) {
        return new Tint(MiiLook.LAYERED, BLACK, WHITE, common(m.get("eye_color")));
    }

    /** Eyebrow: the brow color through alpha. */
    public static Tint eyebrow(MiiStore.Mii m) {
        return new Tint(ALPHA, common(m.get("eyebrow_color")), 0, 0);
    }

    /** Mouth: the mouth color, its upper-lip shade and white. */
    public static Tint mouth(MiiStore.Mii m) {
        // The same mouth_color index feeds both tables, so the lip shade always matches the main
        // mouth color.
        return new Tint(LAYERED, common(m.get("mouth_color")), upperLip(m.get("mouth_color")), WHITE);
    }

    /** Glasses: the glass color, luminance with alpha. */
    public static Tint glass(MiiStore.Mii m) {
        return new Tint(LUM_ALPHA, common(m.get("glass_color")), 0, 0);
    }

    /** Noseline: black. */
    public static Tint noseline() { return new Tint(ALPHA, BLACK, 0, 0); }

    /** Beard, wrinkle and mustache are each tinted with a single color through alpha. */
    public static Tint beardTexture(MiiStore.Mii m) { return new Tint(ALPHA, common(m.get("beard_color")), 0, 0); }

    public static Tint wrinkle(MiiStore.Mii m) { return new Tint(ALPHA, common(m.get("faceline_color")), 0, 0); }

    /**
     * DIRECT carries no colors; all three slots are 0.
     */
    public static Tint makeup() { return new Tint(DIRECT, 0, 0, 0); }

    /** Mole: black. */
    public static Tint mole() { return new Tint(ALPHA, BLACK, 0, 0); }

    public static Tint mustache(MiiStore.Mii m) { return new Tint(ALPHA, common(m.get("beard_color")), 0, 0); }

    /** Hat: luminance-mapped, in the favorite color. */
    public static Tint hat(MiiStore.Mii m) {
        return new Tint(LUM, favorite(m.get("favorite_color")), 0, 0);
    }

    /** Eight rotation steps: a quarter turn. */
    static float rotate2deg(int v) { return (v % 32) * 11.25f; }

    /**
     * Converts sizes given in 1/64 steps to face units, and mask() uses it to turn the target size
     * into a scale factor.
     */
    static float unit(float size) {
        return size / 64f;
    }

    /**
     * Maps a scale field linearly: 0 gives 1.0 and 7 gives 3.8.
     */
    static float scale2dim(float v) {
        return 1 + 0.4f * v;
    }

    /**
     * x and y are the layer's anchor, w and h its size and deg its rotation in degrees, all in the
     * units mask() was asked for.
     */
    public static final class Place {
        public final float x, y, w, h, deg;
        public final int origin;
        Place(float x, float y, float w, float h, float deg, int origin) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.deg = deg; this.origin = origin;
        }
    }

    /** The positioned layers of a face. */
    public static final class Mask {
        public Place eyeL, eyeR;
        public Place browL, browR;
        public Place mouth;
        public Place mustacheL, mustacheR;
        public Place mole;
    }

    /** Where the positioned layers sit, with the face laid out 64 units wide and scaled to size. */
    public static Mask mask(MiiStore.Mii m, float size) {
        // s scales the 64-wide layout to the target, so a size of 256 gives s = 4.
        float s = unit(size);
        Mask mk = new Mask();

        // 1.0760944f is the vertical step, TEX_SCALE_Y * MAGIC_Y.
        float es = scale2dim(m.get("eye_scale")), ey = 0.12f * m.get("eye_aspect") + 0.64f;
        float ex = TEX_SCALE_X * m.get("eye_x"), eyy = 1.0760944f * m.get("eye_y") + EYE_Y;
        // Adding 32 before subtracting the base rotation keeps the value non-negative, since
        // Java's % would keep a negative sign. For example, eye_rotate 4 with type 0 (base 3)
        // gives 33, that is 1 step or 11.25°.
        int at = m.get("eye_rotate") + 32 - EYE_ROT[clamp(m.get("eye_type"), EYE_ROT.length - 1)];
        float rot = rotate2deg(at);
        // The eyes are mirrored about x = 32. The left eye sits at 32 + ex and turns by 360 − rot;
        // the right eye sits at 32 − ex and turns by rot. With eye_aspect 3, ey = 1.0; with
        // eye_aspect 0, the eye height shrinks to 0.64 of its width scale.
        mk.eyeL = new Place(s * (32 + ex), s * eyy, s * EYE_W * es, s * EYE_H * es * ey, 360 - rot, LEFT);
        mk.eyeR = new Place(s * (32 - ex), s * eyy, s * EYE_W * es, s * EYE_H * es * ey, rot, RIGHT);

        float bs = scale2dim(m.get("eyebrow_scale")), by = 0.12f * m.get("eyebrow_aspect") + 0.64f;
        float bx = TEX_SCALE_X * m.get("eyebrow_x"), byy = 1.0760944f * m.get("eyebrow_y") + BROW_Y;
        // For example, eyebrow_rotate 6 on type 0 (base 26) gives 32, which wraps to 0°.
        int bt = m.get("eyebrow_rotate") + BROW_ROT[clamp(m.get("eyebrow_type"), BROW_ROT.length - 1)];
        float brot = rotate2deg(bt);
        mk.browL = new Place(s * (32 + bx), s * byy, s * BROW_W * bs, s * BROW_H * bs * by, 360 - brot, LEFT);
        mk.browR = new Place(s * (32 - bx), s * byy, s * BROW_W * bs, s * BROW_H * bs * by, brot, RIGHT);

        float ms = scale2dim(m.get("mouth_scale")), mo = 0.12f * m.get("mouth_aspect") + 0.64f;
        float my = 1.0760944f * m.get("mouth_y") + MOUTH_Y;
        // The mouth is centred horizontally at 32 and never rotated; only its height uses the
        // aspect factor.
        mk.mouth = new Place(s * 32, s * my, s * MOUTH_W * ms, s * MOUTH_H * ms * mo, 0, CENTER);

        float us = scale2dim(m.get("mustache_scale"));
        float uy = 1.0760944f * m.get("mustache_y") + MUSTACHE_Y;
        // Both mustache halves share one rectangle and differ only in origin, so the renderer
        // draws one half per side.
        mk.mustacheL = new Place(s * 32, s * uy, s * MUSTACHE_W * us, s * MUSTACHE_H * us, 0, LEFT);
        mk.mustacheR = new Place(s * 32, s * uy, s * MUSTACHE_W * us, s * MUSTACHE_H * us, 0, RIGHT);

        // zs already includes s, so the mole's width and height are not scaled by s again. Its x
        // step, 1.7792293, is twice TEX_SCALE_X.
        float zs = s * scale2dim(m.get("mole_scale"));
        float zx = MOLE_X + 1.7792293f * m.get("mole_x"), zy = MOLE_Y + 1.0760944f * m.get("mole_y");
        mk.mole = new Place(s * zx, s * zy, zs, zs, 0, CENTER);
        return mk;
    }

    /** Nose: vertical offset and scale. */
    public static float noseDy(MiiStore.Mii m) { return -1.5f * (m.get("nose_y") - 8); }
    /**
     * nose_scale 0 gives 0.4 and 4 gives 1.1. noseDy is zero at nose_y 8 and −3 at nose_y 10.
     */
    public static float noseScale(MiiStore.Mii m) { return 0.4f + 0.175f * m.get("nose_scale"); }

    /** Glasses: vertical offset and scale. */
    public static float glassDy(MiiStore.Mii m) { return -1.5f * (m.get("glass_y") - 11) + 5f; }
    /**
     * glass_scale 0 gives 0.4 and 4 gives 1.0. glassDy equals 5 at glass_y 11.
     */
    public static float glassScale(MiiStore.Mii m) { return 0.4f + 0.15f * m.get("glass_scale"); }

    /**
     * True only for beard types 1 to 3; type 0 and anything from 4 up give false.
     */
    public static boolean beardShape(MiiStore.Mii m) {
        int type = m.get("beard_type");
        return type > 0 && type < 4;
    }
}
