/*
 * Keeps a list of Mii characters as editable field values and packs them into fixed-size binary
 * records. FIELDS maps each editable key to a byte offset and an inclusive min..max range. Mii.set
 * clamps every value into that range, and charInfo clamps again while packing. load parses
 * miis.tsv into Mii objects, filling keys a line omits from the first default row. save writes the
 * same values back to miis.tsv and writes database.bin as a count followed by the packed records,
 * both capped at MAX_MIIS entries.
 */
package dev.peanuts.mii;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** The Mii store: miis.tsv holds the editable values, database.bin the 88-byte
 *  charinfo records built from them. save() writes both files whole. */
public final class MiiStore {

    /** The editable charinfo fields: key, byte offset, label, range and section. */
    public static final List<Field> FIELDS = new ArrayList<>();
    /**
     * CHARINFO is the record length, 0x58 = 88 bytes; NAME_MAX counts UTF-16 chars, not code
     * points.
     */
    public static final int CHARINFO = 0x58, MAX_MIIS = 100, NAME_MAX = 10;
    /**
     * Each row is indexed by FIELDS position; fromDefault clamps its index to 0..5 and random
     * draws nextInt(6), so both depend on there being six rows.
     */
    static final int[][] DEFAULTS;
    /**
     * Used only for createIds; random() draws from the Random its caller passes.
     */
    private static final SecureRandom RNG = new SecureRandom();

    static {
        // Offsets are positions inside the charinfo record. FIELDS order, which is not sorted by
        // offset (beard_color comes after beard_type), fixes the column order of DEFAULTS and the
        // key order of each miis.tsv line.
        addField("gender", 0x28, "Gender", 0, 1, "Profile");
        addField("favorite_color", 0x27, "Favourite colour", 0, 11, "Profile");
        addField("height", 0x29, "Height", 0, 127, "Profile");
        addField("build", 0x2A, "Build", 0, 127, "Profile");
        addField("faceline_type", 0x2D, "Face shape", 0, 11, "Face");
        addField("faceline_color", 0x2E, "Skin colour", 0, 9, "Face");
        addField("faceline_wrinkle", 0x2F, "Wrinkles", 0, 11, "Face");
        addField("faceline_make", 0x30, "Make-up", 0, 11, "Face");
        addField("hair_type", 0x31, "Hair style", 0, 131, "Hair");
        addField("hair_color", 0x32, "Hair colour", 0, 99, "Hair");
        addField("hair_flip", 0x33, "Hair parting flipped", 0, 1, "Hair");
        addField("eye_type", 0x34, "Eyes", 0, 59, "Eyes");
        addField("eye_color", 0x35, "Eye colour", 0, 99, "Eyes");
        addField("eye_scale", 0x36, "", 0, 7, "Eyes");
        addField("eye_aspect", 0x37, "Eye height", 0, 6, "Eyes");
        addField("eye_rotate", 0x38, "Eye rotation", 0, 7, "Eyes");
        addField("eye_x", 0x39, "Eye spacing", 0, 12, "Eyes");
        addField("eye_y", 0x3A, "Eye position", 0, 18, "Eyes");
        addField("eyebrow_type", 0x3B, "Eyebrows", 0, 23, "Eyebrows");
        addField("eyebrow_color", 0x3C, "Eyebrow colour", 0, 99, "Eyebrows");
        addField("eyebrow_scale", 0x3D, "Eyebrow size", 0, 8, "Eyebrows");
        addField("eyebrow_aspect", 0x3E, "Eyebrow height", 0, 6, "Eyebrows");
        addField("eyebrow_rotate", 0x3F, "Eyebrow rotation", 0, 11, "Eyebrows");
        addField("eyebrow_x", 0x40, "Eyebrow spacing", 0, 12, "Eyebrows");
        // The range starts at 3, so set("eyebrow_y", 0) stores 3.
        addField("eyebrow_y", 0x41, "Eyebrow position", 3, 18, "Eyebrows");
        addField("nose_type", 0x42, "Nose", 0, 17, "Nose");
        addField("nose_scale", 0x43, "Nose size", 0, 8, "Nose");
        addField("nose_y", 0x44, "Nose position", 0, 18, "Nose");
        addField("mouth_type", 0x45, "Mouth", 0, 35, "Mouth");
        addField("mouth_color", 0x46, "Mouth colour", 0, 99, "Mouth");
        addField("mouth_scale", 0x47, "Mouth size", 0, 8, "Mouth");
        addField("mouth_aspect", 0x48, "Mouth height", 0, 6, "Mouth");
        addField("mouth_y", 0x49, "Mouth position", 0, 18, "Mouth");
        addField("beard_type", 0x4B, "Beard", 0, 5, "Facial hair");
        addField("beard_color", 0x4A, "Beard colour", 0, 99, "Facial hair");
        addField("mustache_type", 0x4C, "Mustache", 0, 5, "Facial hair");
        addField("mustache_scale", 0x4D, "Mustache size", 0, 8, "Facial hair");
        addField("mustache_y", 0x4E, "Mustache position", 0, 16, "Facial hair");
        addField("glass_type", 0x4F, "Glasses", 0, 19, "Glasses");
        addField("glass_color", 0x50, "Glasses colour", 0, 99, "Glasses");
        addField("glass_scale", 0x51, "Glasses size", 0, 7, "Glasses");
        addField("glass_y", 0x52, "Glasses position", 0, 20, "Glasses");
        addField("mole_type", 0x53, "Mole", 0, 1, "Mole");
        addField("mole_scale", 0x54, "Mole size", 0, 8, "Mole");
        addField("mole_x", 0x55, "Mole across", 0, 16, "Mole");
        addField("mole_y", 0x56, "Mole down", 0, 30, "Mole");
        // Field values of the default characters, in FIELDS order.
        DEFAULTS = new int[][] {
                {0, 0, 64, 64, 0, 0, 0, 0, 33, 1, 0, 2, 8, 4, 3, 4, 2, 12, 6, 1, 4, 3, 6, 2, 10,
                        1, 4, 9, 23, 19, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
                {0, 5, 72, 56, 2, 1, 0, 0, 12, 0, 1, 4, 9, 4, 3, 4, 2, 12, 1, 0, 4, 3, 6, 2, 10,
                        0, 4, 9, 6, 19, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
                {0, 3, 56, 72, 4, 2, 0, 0, 45, 3, 0, 7, 10, 4, 3, 4, 2, 12, 9, 3, 4, 3, 6, 2, 10,
                        3, 4, 9, 14, 20, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
                {1, 2, 60, 60, 1, 0, 0, 0, 76, 2, 0, 26, 8, 4, 3, 4, 2, 12, 0, 2, 4, 3, 6, 2, 10,
                        1, 4, 9, 17, 21, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
                {1, 8, 64, 52, 3, 1, 0, 0, 100, 5, 1, 28, 11, 4, 3, 4, 2, 12, 4, 5, 4, 3, 6, 2, 10,
                        2, 4, 9, 1, 22, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
                {1, 10, 54, 64, 5, 3, 0, 0, 122, 6, 0, 44, 12, 4, 3, 4, 2, 12, 11, 6, 4, 3, 6, 2, 10,
                        4, 4, 9, 25, 23, 4, 3, 13, 0, 0, 0, 4, 10, 0, 0, 4, 10, 0, 4, 2, 20},
        };
    }

    private static void addField(String key, int offset, String label, int min, int max, String section) {
        FIELDS.add(new Field(key, offset, label, min, max, section));
    }

    public static final class Field {
        public final String key, label, section;
        public final int offset, min, max;

        Field(String key, int offset, String label, int min, int max, String section) {
            this.key = key;
            this.offset = offset;
            this.label = label;
            this.min = min;
            this.max = max;
            this.section = section;
        }
    }

    /**
     * name is not cleaned until charInfo or save; createId becomes the record's first 16 bytes; v
     * holds only keys that passed through set, in insertion order.
     */
    public static final class Mii {
        public String name;
        public final byte[] createId;
        public final Map<String, Integer> v = new LinkedHashMap<>();

        Mii(String name, byte[] createId) {
            this.name = name;
            this.createId = createId;
        }

        /**
         * A missing key reads as 0, which charInfo then raises to the field's min.
         */
        public int get(String key) {
            Integer value = v.get(key);
            return value == null ? 0 : value;
        }

        /**
         * Keys with no Field are dropped without error; values are clamped, e.g. set("hair_type",
         * 200) stores 131.
         */
        public void set(String key, int value) {
            Field field = field(key);
            if (field != null) {
                v.put(key, Math.max(field.min, Math.min(field.max, value)));
            }
        }

        /**
         * The copy gets a fresh createId, so it is a distinct character, and its own map, so later
         * edits to one do not reach the other; the name is used uncleaned.
         */
        public Mii copy(String name) {
            Mii mii = new Mii(name, newCreateId());
            mii.v.putAll(v);
            return mii;
        }
    }

    /** The first field with this key, or null. */
    public static Field field(String key) {
        // Linear scan over FIELDS, so every Mii.set costs one pass over the field list.
        for (Field field : FIELDS) {
            if (field.key.equals(key)) {
                return field;
            }
        }
        return null;
    }

    /** A default character by idx. */
    public static Mii fromDefault(int idx, String name) {
        Mii mii = new Mii(cleanName(name), newCreateId());
        // Out-of-range indexes are clamped, e.g. -3 picks row 0 and 9 picks row 5.
        int[] defaults = DEFAULTS[Math.max(0, Math.min(5, idx))];
        for (int i = 0; i < FIELDS.size(); i++) {
            mii.set(FIELDS.get(i).key, defaults[i]);
        }
        return mii;
    }

    /** A random plausible Mii: sane proportions, colours in range. */
    public static Mii random(String name, Random rng) {
        // Starts from a random default so untouched fields keep coherent values, then rerolls the
        // listed keys.
        Mii mii = fromDefault(rng.nextInt(6), name);
        String[] rolled = {"gender", "favorite_color", "faceline_type", "faceline_color",
                "hair_type", "hair_flip", "eye_type", "eyebrow_type", "nose_type", "mouth_type"};
        for (String key : rolled) {
            Field field = field(key);
            // Uniform over the inclusive range, e.g. hair_type gives 0 + nextInt(132), so 0..131.
            mii.set(key, field.min + rng.nextInt(field.max - field.min + 1));
        }
        // Hair colour is drawn from 0..7 only, although the field allows 0..99, and eyebrows copy
        // it so they match.
        mii.set("hair_color", rng.nextInt(8));
        mii.set("eyebrow_color", mii.get("hair_color"));
        // Eye colour is limited to 8..13.
        mii.set("eye_color", 8 + rng.nextInt(6));
        // 0x20 + nextInt(0x40) gives 32..95, the middle of the 0..127 range, for both height and
        // build.
        mii.set("height", 0x20 + rng.nextInt(0x40));
        mii.set("build", 0x20 + rng.nextInt(0x40));
        return mii;
    }

    public static String cleanName(String name) {
        // Tab, CR and LF become spaces because miis.tsv separates columns with tabs and lines with
        // LF, and load could not read a name containing them back.
        String clean = name == null ? "" : name.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.isEmpty()) {
            clean = "";
        }
        // Truncation counts UTF-16 units; a cut that ends on a high surrogate drops it so no half
        // pair remains, e.g. nine letters plus an emoji (11 units) cut to 10 ends in the high
        // surrogate and leaves 9.
        if (clean.length() > NAME_MAX) {
            clean = clean.substring(0, NAME_MAX);
            if (Character.isHighSurrogate(clean.charAt(clean.length() - 1))) {
                clean = clean.substring(0, clean.length() - 1);
            }
        }
        return clean;
    }

    /** The name suggested for a copy of name, sized to fit NAME_MAX with " 2". */
    public static String copyName(String name) {
        String base = cleanName(name);
        // Leaves 8 units so " 2" still fits in NAME_MAX, e.g. "Abcdefghij" becomes "Abcdefgh 2";
        // an empty name yields " 2", which the final cleanName trims to "2".
        if (base.length() > NAME_MAX - 2) {
            base = base.substring(0, NAME_MAX - 2);
            if (Character.isHighSurrogate(base.charAt(base.length() - 1))) {
                base = base.substring(0, base.length() - 1);
            }
        }
        return cleanName(base + " 2");
    }

    public static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF stops sign extension, so byte -1 prints "ff" rather than a negative number;
            // Locale.ROOT keeps the digits ASCII. A 16-byte id yields the 32 characters load
            // requires.
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /** 16 random bytes marked as a version 4 RFC4122 UUID. */
    static byte[] newCreateId() {
        byte[] id = new byte[16];
        RNG.nextBytes(id);
        // Keeps the low nibble and forces the high nibble to 4; byte 8 keeps its low six bits with
        // the top two set to 10, e.g. 0xFF becomes 0x4F at byte 6 and 0xBF at byte 8.
        id[6] = (byte) ((id[6] & 0x0F) | 0x40);
        id[8] = (byte) ((id[8] & 0x3F) | 0x80);
        return id;
    }

    /** One 0x58-byte charinfo record. */
    public static byte[] charInfo(Mii mii) {
        // Little-endian order applies to the name's putShort calls; bytes no field or name slot
        // writes stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(CHARINFO).order(ByteOrder.LITTLE_ENDIAN);
        // Every Mii built in this file gets a 16-byte id, which fills 0x00..0x0F just before the
        // name at 0x10.
        buffer.put(mii.createId);
        String name = cleanName(mii.name);
        // Eleven 2-byte slots cover 0x10..0x25; because cleanName caps the name at 10 units, the
        // last slot is always a 0 terminator and shorter names are zero-padded.
        for (int i = 0; i < NAME_MAX + 1; i++) {
            buffer.putShort(0x10 + i * 2, (short) (i < name.length() ? name.charAt(i) : 0x0000));
        }
        for (Field field : FIELDS) {
            // Absolute puts ignore the buffer position, so field offsets land exactly; a key
            // missing from v reads as 0 and is raised to min here.
            buffer.put(field.offset, (byte) Math.max(field.min, Math.min(field.max, mii.get(field.key))));
        }
        // The backing array is exactly CHARINFO bytes long.
        return buffer.array();
    }

    public static File dir(File modsRoot) {
        return new File(modsRoot, "");
    }

    public static File database(File modsRoot) {
        return new File(dir(modsRoot), "database.bin");
    }

    /** Load miis.tsv; anything missing or malformed is skipped, never fatal. */
    public static List<Mii> load(File modsRoot) {
        List<Mii> miis = new ArrayList<>();
        File file = new File(dir(modsRoot), "miis.tsv");
        if (!file.isFile()) {
            return miis;
        }
        try {
            // The whole file is read as UTF-8 and split on LF; blank lines fail the column check
            // below.
            for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
                String[] columns = line.split("\t", -1);
                // A usable line needs id, name and values columns, with the id exactly 32
                // characters; the -1 limit keeps empty trailing columns.
                if (columns.length < 3 || columns[0].length() != 32) {
                    continue;
                }
                try {
                    byte[] id = new byte[16];
                    for (int i = 0; i < 16; i++) {
                        // A bad hex pair throws NumberFormatException, caught below, which skips
                        // the whole line.
                        id[i] = (byte) Integer.parseInt(columns[0].substring(i * 2, i * 2 + 2), 16);
                    }
                    Mii mii = new Mii(cleanName(columns[1]), id);
                    // Seeding from DEFAULTS[0] gives keys the line omits a default value instead
                    // of 0.
                    int[] defaults = DEFAULTS[0];
                    for (int i = 0; i < FIELDS.size(); i++) {
                        mii.set(FIELDS.get(i).key, defaults[i]);
                    }
                    // Pairs without '=' or starting with it are ignored, a bad number skips only
                    // its pair, and a repeated key keeps its last value.
                    for (String pair : columns[2].split(",")) {
                        int equals = pair.indexOf('=');
                        if (equals > 0) {
                            try {
                                mii.set(pair.substring(0, equals), Integer.parseInt(pair.substring(equals + 1)));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    miis.add(mii);
                } catch (NumberFormatException ignored) {
                }
                // Stops after MAX_MIIS accepted lines; skipped lines do not count toward the
                // limit.
                if (miis.size() == MAX_MIIS) {
                    break;
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // After an I/O or runtime error, whatever was parsed before it is still returned.
        return miis;
    }

    /** Write miis.tsv and database.bin whole; each lands complete or not at all. */
    public static void save(File modsRoot, List<Mii> miis) throws IOException {
        File dir = dir(modsRoot);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        StringBuilder tsv = new StringBuilder();
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        bin.write("".getBytes(StandardCharsets.US_ASCII));
        // Entries past MAX_MIIS are left out of both files.
        int count = Math.min(miis.size(), MAX_MIIS);
        // The 4-byte little-endian count written here always equals the number of charinfo records
        // appended by the loop.
        bin.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(count).array());
        for (int i = 0; i < count; i++) {
            Mii mii = miis.get(i);
            // Each line mirrors what load reads: hex id, cleaned name, then key=value pairs in
            // FIELDS order; a key absent from v is written as 0 and clamped again on load.
            tsv.append(hex(mii.createId)).append('\t').append(cleanName(mii.name)).append('\t');
            boolean first = true;
            for (Field field : FIELDS) {
                if (!first) {
                    tsv.append(',');
                }
                first = false;
                tsv.append(field.key).append('=').append(mii.get(field.key));
            }
            tsv.append('\n');
            bin.write(charInfo(mii));
        }
        // miis.tsv is replaced first, so if the database.bin write fails, the new miis.tsv is
        // already in place.
        write(new File(dir, "miis.tsv"), tsv.toString().getBytes(StandardCharsets.UTF_8));
        write(database(modsRoot), bin.toByteArray());
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // The temp file sits beside the target so the move stays on one file system; ATOMIC_MOVE
        // throws instead of falling back to a copy, and a leftover .tmp is overwritten by the next
        // Files.write.
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), bytes);
        Files.move(temp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Only static members, so no instances.
     */
    private MiiStore() {
    }
}
