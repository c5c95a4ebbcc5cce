package io.github.pellevo.mistel.mncf;

import io.github.pellevo.mistel.mncf.toml.Toml;
import io.github.pellevo.mistel.mncf.toml.TomlDateTime;
import io.github.pellevo.mistel.mncf.toml.TomlException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** MNcf format constants and file loading. */
public final class Mncf {

    public static final String FORMAT = "mncf/1";

    /** Deepest nesting of arrays and tables a file may have. */
    static final int MAX_DEPTH = 128;

    /**
     * 16 << 20 = 16,777,216 bytes, checked before any decoding.
     */
    public static final int MAX_FILE = 16 << 20;

    /** The known extension names, from the schema. */
    public static final List<String> KNOWN_EXTENSIONS = Schema.KNOWN_EXTENSIONS;

    /** The capability names an interpreter may report. */
    public static final List<String> CAPABILITIES = Values.list(
        "guest-read", "guest-write", "code-bytes", "code-hook", "buttons", "display"
    );

    /** The feature names an interpreter may report. */
    public static final List<String> FEATURES = Values.list(
        "run.once", "run.action", "run.timed", "run.monitor",
        "hold", "toggle", "press",
        "when", "when.many", "match.any", "trigger.enter", "interval",
        "override"
    );

    private Mncf() {
    }

    /** Loads a file, checking its signatures without a trust list. */
    public static MncfFile load(byte[] data) throws MncfException {
        return load(data, null);
    }

    /** Loads a file, checking its signatures against {@code trust}, which may be null. */
    public static MncfFile load(byte[] data, TrustList trust) throws MncfException {
        if (data.length > MAX_FILE) {
            throw new MncfException("size", "the file has more than " + MAX_FILE + " bytes");
        }
        // Works on a copy, so later changes to the caller's array cannot alter the bytes kept in
        // MncfFile.
        byte[] input = data.clone();
        String text = decode(input);
        Map<String, Object> tree = parseToml(text, "toml");
        MncfFile.Parts parts = Schema.buildFile(tree);
        // Runs after the schema step because the signers come from the parsed parts.
        SignatureResult sig = Signatures.check(input, trust, parts.signers);
        byte[] signed = Signatures.split(input).signed;
        return new MncfFile(input, signed, sig, parts);
    }

    /** Decodes the text: UTF-8 without byte order mark, LF line ends only. */
    static String decode(byte[] data) throws MncfException {
        // The byte order mark is valid UTF-8, so it needs its own rejection.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF
                && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
            throw new MncfException("encoding", "the file starts with a byte order mark");
        }
        String bad = Utf8.check(data);
        if (bad != null) {
            throw new MncfException("encoding", "the file is not UTF-8 (" + bad + ")");
        }
        String text = new String(data, StandardCharsets.UTF_8);
        // Any CR is rejected, including one inside a string value.
        if (text.indexOf('\r') >= 0) {
            throw new MncfException("encoding", "the file has CR characters; line ends are LF only");
        }
        return text;
    }

    /** Parses TOML, bounded (MAX_DEPTH, no dates), frozen. */
    static Map<String, Object> parseToml(String text, String code) throws MncfException {
        Map<String, Object> tree;
        try {
            tree = Toml.parse(text);
        } catch (TomlException e) {
            throw new MncfException(code, e.getMessage());
        }
        checkDepthAndDates(tree, 0, code);
        return (Map<String, Object>) Values.freeze(tree);
    }

    /** Depth is counted per array and table; date and time values are rejected. */
    private static void checkDepthAndDates(Object value, int depth, String code) throws MncfException {
        // The root table is depth 0, so values 128 levels down pass and 129 fail. Scalars are
        // counted too.
        if (depth > MAX_DEPTH) {
            throw new MncfException(code, "arrays and tables nest deeper than " + MAX_DEPTH + " levels");
        }
        if (value instanceof TomlDateTime) {
            throw new MncfException(code, "the format has no date or time values");
        }
        if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                checkDepthAndDates(item, depth + 1, code);
            }
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                checkDepthAndDates(item, depth + 1, code);
            }
        }
    }
}
