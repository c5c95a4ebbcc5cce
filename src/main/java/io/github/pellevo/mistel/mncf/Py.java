package io.github.pellevo.mistel.mncf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Python-style string, number and repr operations.
 */
final class Py {
    /** Longest decimal digit string that is accepted when parsing integers. */
    private static final int MAX_DECIMAL_DIGITS = 4300;

    /** One character that is not whitespace in the sense of {@link #isSpace(int)}. */
    static final String NOT_SPACE = "[^\\x09-\\x0D\\x1C-\\x20\\x{85}\\x{A0}\\x{1680}\\x{2000}-\\x{200A}\\x{2028}\\x{2029}\\x{202F}\\x{205F}\\x{3000}]";

    private Py() {
    }

    static String strip(String value) {
        int first = 0;
        int last = value.length();
        while (first < last && isSpace(value.charAt(first)))
            first++;
        while (last > first && isSpace(value.charAt(last - 1)))
            last--;
        return value.substring(first, last);
    }

    static List<String> splitSpace(String value) {
        List<String> parts = new ArrayList<>();
        int index = 0;
        while (index < value.length()) {
            while (index < value.length() && isSpace(value.charAt(index)))
                index++;
            int start = index;
            while (index < value.length() && !isSpace(value.charAt(index)))
                index++;
            if (index > start)
                parts.add(value.substring(start, index));
        }
        return parts;
    }

    static List<String> splitLines(String value) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        int index = 0;
        while (index < value.length()) {
            char read = value.charAt(index);
            if (read == '\n' || read == '\r' || read == '\u000b' || read == '\u000c'
                    || (read >= '\u001c' && read <= '\u001e') || read == '\u0085'
                    || read == '\u2028' || read == '\u2029') {
                lines.add(value.substring(start, index));
                int step = read == '\r' && index + 1 < value.length() && value.charAt(index + 1) == '\n'
                        ? 2 : 1;
                index += step;
                start = index;
            } else {
                index++;
            }
        }
        if (start < value.length())
            lines.add(value.substring(start));
        return lines;
    }

    static List<String> split(String value, char delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int index = 0; index < value.length(); index++)
            if (value.charAt(index) == delimiter) {
                parts.add(value.substring(start, index));
                start = index + 1;
            }
        parts.add(value.substring(start));
        return parts;
    }

    static Matcher match(Pattern pattern, Object value) {
        if (!(value instanceof String))
            return null;
        Matcher matcher = pattern.matcher((String) value);
        return matcher.matches() ? matcher : null;
    }

    static boolean matches(Pattern pattern, Object value) {
        return match(pattern, value) != null;
    }

    static String lower(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    static BigInteger parseInt(String text, int base) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint < 127) {
                builder.append((char) codePoint);
            } else if (isSpace(codePoint)) {
                builder.append(' ');
            } else if (Character.isDigit(codePoint)) {
                builder.append((char) ('0' + Character.digit(codePoint, 10)));
            } else {
                return null;
            }
        }
        int position = 0;
        int end = builder.length();
        while (position < end && isAsciiSpace(builder.charAt(position)))
            position++;
        boolean negative = false;
        if (position < end && (builder.charAt(position) == '+'
                || builder.charAt(position) == '-')) {
            negative = builder.charAt(position) == '-';
            position++;
        }
        if (base == 16 && position + 1 < end && builder.charAt(position) == '0'
                && (builder.charAt(position + 1) == 'x' || builder.charAt(position + 1) == 'X')) {
            position = position + 2 < end && builder.charAt(position + 2) == '_'
                    ? position + 3 : position + 2;
        }
        if (position < end && builder.charAt(position) == '_')
            return null;
        StringBuilder digits = new StringBuilder();
        char previous = 0;
        while (position < end) {
            char digit = builder.charAt(position);
            if (digit == '_') {
                if (previous == '_')
                    return null;
            } else if (Character.digit(digit, base) >= 0 && digit < 128) {
                digits.append(digit);
            } else {
                break;
            }
            previous = digit;
            position++;
        }
        if (previous == '_' || digits.length() == 0)
            return null;
        if (base == 10 && digits.length() > MAX_DECIMAL_DIGITS)
            return null;
        while (position < end && isAsciiSpace(builder.charAt(position)))
            position++;
        if (position != end)
            return null;
        BigInteger result = new BigInteger(digits.toString(), base);
        return negative ? result.negate() : result;
    }

    static BigInteger parseIntAuto(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint < 127) {
                builder.append((char) codePoint);
            } else if (isSpace(codePoint)) {
                builder.append(' ');
            } else if (Character.isDigit(codePoint)) {
                builder.append((char) ('0' + Character.digit(codePoint, 10)));
            } else {
                return null;
            }
        }
        int position = 0;
        int end = builder.length();
        while (position < end && isAsciiSpace(builder.charAt(position)))
            position++;
        int signPosition = position;
        if (position < end && (builder.charAt(position) == '+'
                || builder.charAt(position) == '-'))
            position++;
        int base = 10;
        if (position + 1 < end && builder.charAt(position) == '0') {
            char prefix = Character.toLowerCase(builder.charAt(position + 1));
            if (prefix == 'x')
                base = 16;
            else if (prefix == 'o')
                base = 8;
            else if (prefix == 'b')
                base = 2;
        }
        if (base != 10) {
            int digitStart = position + 2;
            if (digitStart < end && builder.charAt(digitStart) == '_')
                digitStart++;
            return parseDigits(builder, signPosition, digitStart, base);
        }
        BigInteger result = parseDigits(builder, signPosition, position, 10);
        // A decimal number other than zero may not have a leading zero
        if (result != null && position < end && builder.charAt(position) == '0' && result.signum() != 0)
            return null;
        return result;
    }

    private static BigInteger parseDigits(CharSequence text, int signPosition, int start, int base) {
        int position = start;
        int end = text.length();
        boolean negative = signPosition < start && text.charAt(signPosition) == '-';
        if (position < end && text.charAt(position) == '_')
            return null;
        StringBuilder digits = new StringBuilder();
        char previous = 0;
        while (position < end) {
            char digit = text.charAt(position);
            if (digit == '_') {
                if (previous == '_')
                    return null;
            } else if (Character.digit(digit, base) >= 0 && digit < 128) {
                digits.append(digit);
            } else {
                break;
            }
            previous = digit;
            position++;
        }
        if (previous == '_' || digits.length() == 0)
            return null;
        if (base == 10 && digits.length() > MAX_DECIMAL_DIGITS)
            return null;
        while (position < end && isAsciiSpace(text.charAt(position)))
            position++;
        if (position != end)
            return null;
        BigInteger result = new BigInteger(digits.toString(), base);
        return negative ? result.negate() : result;
    }

    static String repr(Object value) {
        if (value == null)
            return "None";
        if (value instanceof String)
            return stringRepr((String) value);
        if (value instanceof Boolean)
            return ((Boolean) value) ? "True" : "False";
        if (value instanceof Double)
            return floatRepr(((Double) value).doubleValue());
        if (value instanceof Long || value instanceof BigInteger)
            return value.toString();
        if (value instanceof List) {
            StringBuilder builder = new StringBuilder("[");
            for (Object entry : (List<?>) value) {
                if (builder.length() > 1)
                    builder.append(", ");
                builder.append(repr(entry));
            }
            return builder.append(']').toString();
        }
        if (value instanceof Map) {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (builder.length() > 1)
                    builder.append(", ");
                builder.append(repr(entry.getKey())).append(": ").append(repr(entry.getValue()));
            }
            return builder.append('}').toString();
        }
        return String.valueOf(value);
    }

    private static String stringRepr(String value) {
        char quote = value.indexOf('\'') >= 0 && value.indexOf('"') < 0 ? '"' : '\'';
        StringBuilder builder = new StringBuilder().append(quote);
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint == quote || codePoint == '\\') {
                builder.append('\\').append((char) codePoint);
            } else if (codePoint == '\t') {
                builder.append("\\t");
            } else if (codePoint == '\n') {
                builder.append("\\n");
            } else if (codePoint == '\r') {
                builder.append("\\r");
            } else if (codePoint < 32 || codePoint == 127) {
                builder.append(String.format("\\x%02x", codePoint));
            } else if (codePoint >= 127 && !isPrintable(codePoint)) {
                if (codePoint <= 0xff) {
                    builder.append(String.format("\\x%02x", codePoint));
                } else if (codePoint <= 0xffff) {
                    builder.append(String.format("\\u%04x", codePoint));
                } else {
                    builder.append(String.format("\\U%08x", codePoint));
                }
            } else {
                builder.appendCodePoint(codePoint);
            }
        }
        return builder.append(quote).toString();
    }

    private static boolean isPrintable(int codePoint) {
        int category = Character.getType(codePoint);
        if (category == Character.UNASSIGNED
                || category == Character.CONTROL
                || category == Character.FORMAT
                || category == Character.PRIVATE_USE
                || category == Character.SURROGATE
                || category == Character.LINE_SEPARATOR
                || category == Character.PARAGRAPH_SEPARATOR
                || category == Character.SPACE_SEPARATOR)
            return codePoint == 0x20;
        return true;
    }

    static String floatRepr(double value) {
        if (Double.isNaN(value))
            return "nan";
        if (Double.isInfinite(value))
            return value > 0 ? "inf" : "-inf";
        String sign = Double.doubleToRawLongBits(value) < 0 ? "-" : "";
        if (value == 0.0)
            return sign + "0.0";
        double magnitude = Math.abs(value);
        BigDecimal exact = new BigDecimal(magnitude);
        BigDecimal best = null;
        // Shortest decimal that reads back as the same double
        for (int precision = 1; precision <= 17 && best == null; precision++) {
            BigDecimal lower = exact.round(new MathContext(precision, RoundingMode.FLOOR));
            BigDecimal upper = exact.round(new MathContext(precision, RoundingMode.CEILING));
            boolean lowerExact = Double.parseDouble(lower.toString()) == magnitude;
            boolean upperExact = Double.parseDouble(upper.toString()) == magnitude;
            if (lowerExact && upperExact) {
                int side = exact.subtract(lower).compareTo(upper.subtract(exact));
                best = side < 0 ? lower : side > 0 ? upper
                        : exact.round(new MathContext(precision, RoundingMode.HALF_EVEN));
            } else if (lowerExact) {
                best = lower;
            } else if (upperExact) {
                best = upper;
            }
        }
        BigDecimal stripped = best.stripTrailingZeros();
        String digits = stripped.unscaledValue().toString();
        int decimalExponent = digits.length() - stripped.scale();
        StringBuilder builder = new StringBuilder(sign);
        if (decimalExponent > -4 && decimalExponent <= 16) {
            if (decimalExponent <= 0) {
                builder.append("0.");
                for (int zeros = 0; zeros < -decimalExponent; zeros++)
                    builder.append('0');
                builder.append(digits);
            } else if (decimalExponent >= digits.length()) {
                builder.append(digits);
                for (int zeros = digits.length(); zeros < decimalExponent; zeros++)
                    builder.append('0');
                builder.append(".0");
            } else {
                builder.append(digits, 0, decimalExponent).append('.')
                        .append(digits, decimalExponent, digits.length());
            }
        } else {
            builder.append(digits.charAt(0));
            if (digits.length() > 1)
                builder.append('.').append(digits, 1, digits.length());
            int exponent = decimalExponent - 1;
            builder.append('e').append(exponent < 0 ? '-' : '+');
            String exponentDigits = Integer.toString(Math.abs(exponent));
            if (exponentDigits.length() < 2)
                builder.append('0');
            builder.append(exponentDigits);
        }
        return builder.toString();
    }

    private static boolean isAsciiSpace(char value) {
        return value == ' ' || value >= '\t' && value <= '\r';
    }

    static boolean isSpace(int value) {
        return value >= 9 && value <= 13 || value >= 28 && value <= 32
                || value == 0x85 || value == 0xa0 || value == 0x1680
                || value >= 0x2000 && value <= 0x200a || value == 0x2028
                || value == 0x2029 || value == 0x202f || value == 0x205f
                || value == 0x3000;
    }
}
