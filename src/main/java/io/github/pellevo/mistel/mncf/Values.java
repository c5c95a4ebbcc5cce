package io.github.pellevo.mistel.mncf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers over the decoded-program object model: token grammars, numeric element types,
 * byte encoding and numeric comparison. Integers are {@link Long} or {@link BigInteger}, floats
 * {@link Double}.
 */
final class Values {
    static final Pattern ID = Pattern.compile("[a-z][a-z0-9-]*");
    static final Pattern BYTES = Pattern.compile("[0-9A-Fa-f]{2}( [0-9A-Fa-f]{2})*");
    static final Pattern PATTERN = Pattern.compile("([0-9A-Fa-f]{2}|\\?\\?)( ([0-9A-Fa-f]{2}|\\?\\?))*");
    static final Pattern BIG_INT = Pattern.compile("0x([0-9A-Fa-f]{1,16})");
    static final Pattern EXTENSION = Pattern.compile("(x-)?[a-z0-9][a-z0-9-]*/[0-9]+");
    static final Pattern PLAYER_VALUE = Pattern.compile("\\$([a-z][a-z0-9-]*)");

    static final List<String> INT_TYPES = list("u8", "u16", "u32", "u64", "s8", "s16", "s32", "s64");
    static final List<String> FLOAT_TYPES = list("f32", "f64");
    static final List<String> NUMBER_TYPES = join(INT_TYPES, FLOAT_TYPES);
    static final List<String> WRITE_TYPES = join(NUMBER_TYPES, list("bytes"));
    /**
     * Write types add raw bytes to the numbers, value types add bool instead.
     */
    static final List<String> VALUE_TYPES = join(NUMBER_TYPES, list("bool"));

    private Values() {}

    static List<String> list(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    private static List<String> join(List<String> a, List<String> b) {
        // Copies the first list so neither input is changed.
        List<String> joined = new ArrayList<String>(a);
        joined.addAll(b);
        return Collections.unmodifiableList(joined);
    }

    // --- value helpers --------------------------------------------------------------------

    static boolean isInt(Object value) {
        return value instanceof Long || value instanceof BigInteger;
    }

    static boolean isNumber(Object value) {
        return isInt(value) || value instanceof Double;
    }

    /** A big integer that fits a signed long is stored as a {@link Long}, the rest as {@link BigInteger}. */
    static Number normalize(BigInteger big) {
        // A bit length below 64 means the value lies in [-2^63, 2^63 - 1]; 2^63 itself has bit
        // length 64 and stays a BigInteger.
        return big.bitLength() < 64 ? Long.valueOf(big.longValue()) : big;
    }

    static BigInteger big(Object value) {
        if (value instanceof Long) {
            return BigInteger.valueOf((Long) value);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigInteger.ONE : BigInteger.ZERO;
        }
        return (BigInteger) value;
    }

    /** The low 64 bits of a numeric value; bools as 0 or 1. */
    static long bits(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        return ((Number) value).longValue();
    }

    /** Storage value of an unsigned 64-bit pattern: below 2^63 as long, otherwise BigInteger. */
    static Number unsigned(long bits) {
        // Negative bits are reread as unsigned, e.g. -1 becomes 18446744073709551615.
        return bits >= 0 ? Long.valueOf(bits) : new BigInteger(Long.toUnsignedString(bits));
    }

    // --- strict token grammars (whole match, no trimming) ----------------------------------

    /** A {@link Long} as is, or a `0x`-prefixed hex token; null for anything else. */
    static Number integer(Object text) {
        if (text instanceof Long) {
            return (Long) text;
        }
        Matcher matcher = Py.match(BIG_INT, text);
        // At most 16 hex digits are accepted, so the result never exceeds 2^64 - 1; only a
        // lowercase 0x prefix matches, and a Double or BigInteger argument gives null.
        return matcher == null ? null : normalize(new BigInteger(matcher.group(1), 16));
    }

    static byte[] parseBytes(Object text) {
        Matcher matcher = Py.match(BYTES, text);
        if (matcher == null) {
            return null;
        }
        String hex = matcher.group();
        // n tokens take 3n - 1 characters, so (length + 1) / 3 recovers n: "0A FF" has length 5
        // and gives 2 bytes.
        byte[] out = new byte[(hex.length() + 1) / 3];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 3, i * 3 + 2), 16);
        }
        return out;
    }

    static int[] parsePattern(Object text) {
        Matcher matcher = Py.match(PATTERN, text);
        if (matcher == null) {
            return null;
        }
        List<String> tokens = Py.split(matcher.group(), ' ');
        int[] out = new int[tokens.size()];
        for (int i = 0; i < out.length; i++) {
            String token = tokens.get(i);
            // A wildcard token becomes -1, which no real byte 0..255 can produce.
            out[i] = "??".equals(token) ? -1 : Integer.parseInt(token, 16);
        }
        // A pattern needs at least four tokens and must start and end with a concrete byte.
        if (out.length < 4 || out[0] < 0 || out[out.length - 1] < 0) {
            return null;
        }
        return out;
    }

    static String hexBytes(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                out.append(' ');
            }
            // The mask drops the sign extension of the shifted byte; output is uppercase pairs
            // separated by single spaces.
            out.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
            out.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
        }
        return out.toString();
    }

    // --- numeric types: widths, ranges ----------------------------------------------------

    static boolean isIntType(Object type) {
        return INT_TYPES.contains(type);
    }

    static boolean isFloatType(Object type) {
        return FLOAT_TYPES.contains(type);
    }

    /** Byte width of an element type; 0 for unknown types. */
    static int typeSize(String type) {
        switch (type) {
            case "u8":
            case "s8":
            case "bool":
                return 1;
            case "u16":
            case "s16":
                return 2;
            case "u32":
            case "s32":
            case "f32":
                return 4;
            case "u64":
            case "s64":
            case "f64":
                return 8;
            default:
                // Bytes and any other unknown type report width 0.
                return 0;
        }
    }

    private static boolean signed(String type) {
        // Only the first letter is checked, so bool and unsigned types both count as unsigned.
        return type.charAt(0) == 's';
    }

    /** Whether a value fits a bool, integer or float element type. */
    static boolean fits(String type, Object value) {
        if (type.equals("bool")) {
            if (value instanceof Boolean) {
                return true;
            }
            if (!isInt(value)) {
                return false;
            }
            BigInteger v = big(value);
            // Only Boolean or an integer 0 or 1 fits a bool; a double such as 1.0 does not.
            return v.equals(BigInteger.ZERO) || v.equals(BigInteger.ONE);
        }
        if (isIntType(type)) {
            if (!isInt(value)) {
                return false;
            }
            int bits = typeSize(type) * 8;
            BigInteger v = big(value);
            BigInteger min = signed(type) ? BigInteger.ONE.shiftLeft(bits - 1).negate() : BigInteger.ZERO;
            // For s8 the range is -128..127, for u8 0..255, for u64 0..2^64-1.
            BigInteger max = (signed(type) ? BigInteger.ONE.shiftLeft(bits - 1) : BigInteger.ONE.shiftLeft(bits))
                    .subtract(BigInteger.ONE);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }
        if (isFloatType(type)) {
            if (!isNumber(value)) {
                return false;
            }
            if (type.equals("f32") && value instanceof Double) {
                double d = (Double) value;
                // Rejects finite doubles that overflow binary32, such as 1e39; infinities, NaN and
                // integer values of any size are accepted for f32.
                if (Float.isInfinite((float) d) && !Double.isInfinite(d) && !Double.isNaN(d)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // --- IEEE helpers ---------------------------------------------------------------------

    /** Widens any numeric value to double. */
    static double toDouble(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        BigInteger big = (BigInteger) value;
        // Values of 2^63 and above: halve while keeping the low bit, so rounding stays correct.
        return big.signum() > 0 && big.bitLength() == 64
                ? ((big.longValue() & 1) | (big.longValue() >>> 1)) * 2.0
                : Double.parseDouble(big.toString());
    }

    // --- byte encoding --------------------------------------------------------------------

    static Object decode(String type, byte[] data, boolean bigEndian) {
        int size = data.length;
        long acc = 0;
        for (int i = 0; i < size; i++) {
            // The width comes from the array length, not the type, so the caller passes exactly
            // the element's bytes; encode uses the same byte order for a given flag, so encoding
            // then decoding round-trips.
            acc = (acc << 8) | (data[bigEndian ? i : size - 1 - i] & 0xFF);
        }
        if (type.equals("f32")) {
            return (double) Float.intBitsToFloat((int) acc);
        }
        if (type.equals("f64")) {
            return Double.longBitsToDouble(acc);
        }
        if (signed(type)) {
            int shift = 64 - size * 8;
            // Sign-extends from the element width: for s16, bytes FF FF give acc 0xFFFF, shift 48,
            // result -1.
            return (acc << shift) >> shift;
        }
        // A u64 pattern with the top bit set comes back as a BigInteger, e.g. all-ones bytes give
        // 18446744073709551615.
        return unsigned(acc);
    }

    static byte[] encode(String type, Object value, boolean bigEndian) {
        int size = typeSize(type);
        if (type.equals("bool")) {
            return new byte[] { (byte) (truthy(value) ? 1 : 0) };
        }
        long bits;
        if (type.equals("f32")) {
            // Rounds the value to the nearest binary32 value.
            bits = Float.floatToRawIntBits((float) toDouble(value)) & 0xFFFFFFFFL;
        } else if (type.equals("f64")) {
            bits = Double.doubleToRawLongBits(toDouble(value));
        } else {
            // Only the low 64 bits are kept and the loop below keeps the low size bytes, so
            // out-of-range integers wrap: 300 as u8 writes 2C, -1 as u8 writes FF.
            bits = bits(value);
        }
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[bigEndian ? size - 1 - i : i] = (byte) (bits >>> (i * 8));
        }
        return out;
    }

    private static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Double) {
            // Negative zero counts as false and NaN as true.
            return (Double) value != 0.0;
        }
        return big(value).signum() != 0;
    }

    // --- ordering comparison (NaN compares false to everything) ---------------------------

    /**
     * Ordering of two numeric operands, or null when the comparison is unordered (NaN). Integer
     * pairs compare exactly as integers and float pairs as doubles; a mixed pair compares the exact
     * values of both operands, except that an infinite float decides outright.
     */
    static Integer compare(Object a, Object b) {
        if (!(a instanceof Double) && !(b instanceof Double)) {
            return big(a).compareTo(big(b));
        }
        // A non-double operand gets 0.0 as a placeholder, so only a real double operand can make
        // the comparison unordered.
        double x = a instanceof Double ? (Double) a : 0.0;
        double y = b instanceof Double ? (Double) b : 0.0;
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return null;
        }
        if (a instanceof Double && b instanceof Double) {
            return x < y ? -1 : x > y ? 1 : 0;
        }
        // Mixed int/float: an infinite operand decides outright; otherwise compare exact values.
        if (a instanceof Double && Double.isInfinite(x)) {
            return x > 0 ? 1 : -1;
        }
        if (b instanceof Double && Double.isInfinite(y)) {
            return y > 0 ? -1 : 1;
        }
        // Exact decimal values avoid double rounding: 2^53 + 1 against 9007199254740992.0 would
        // tie as doubles but compares as 1 here.
        return exact(a).compareTo(exact(b));
    }

    private static BigDecimal exact(Object value) {
        if (value instanceof Double) {
            return new BigDecimal(((Double) value).doubleValue());
        }
        return new BigDecimal(big(value));
    }

    /** Less-than under the ordering; false for unordered (NaN) operands. */
    static boolean less(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null && order < 0;
    }

    /** Less-or-equal under the ordering; false for unordered (NaN) operands. */
    static boolean lessOrEqual(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null && order <= 0;
    }

    /** Numeric equality matching the comparison semantics (1.0 == 1); false for unordered. */
    static boolean same(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null && order == 0;
    }

    private static final BigInteger LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger U64_END = BigInteger.ONE.shiftLeft(64);

    /** Whether a big integer lies between the smallest signed long and the largest u64. */
    static boolean inLongOrU64(BigInteger big) {
        // The range is [-2^63, 2^64), covering both signed and unsigned 64-bit values.
        return big.compareTo(LONG_MIN) >= 0 && big.compareTo(U64_END) < 0;
    }

    /** Whether a big integer lies in the signed long range. */
    static boolean inLong(BigInteger big) {
        return big.compareTo(LONG_MIN) >= 0 && big.compareTo(LONG_MAX) <= 0;
    }

    /** Deeply immutable copy of a tree of maps and lists. */
    static Object freeze(Object raw) {
        if (raw instanceof Map) {
            LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>();
            @SuppressWarnings("unchecked")
            Map<Object, Object> map = (Map<Object, Object>) raw;
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Keys must be strings; insertion order is kept by the LinkedHashMap.
                entries.put((String) entry.getKey(), freeze(entry.getValue()));
            }
            return Collections.unmodifiableMap(entries);
        }
        if (raw instanceof List) {
            ArrayList<Object> items = new ArrayList<Object>();
            for (Object item : (List<?>) raw) {
                items.add(freeze(item));
            }
            return Collections.unmodifiableList(items);
        }
        // Leaves are returned as they are, without copying.
        return raw;
    }
}
