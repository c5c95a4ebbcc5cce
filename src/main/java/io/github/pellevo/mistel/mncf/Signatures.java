package io.github.pellevo.mistel.mncf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Signatures {

    private static final byte[] PREFIX =
            "# mncf-signature: ".getBytes(StandardCharsets.US_ASCII);

    /**
     * Only this exact form verifies: ed25519, a 16-digit lower-case hex id, and 88 base64
     * characters ending in "==". That is 64 bytes, the length of an Ed25519 signature.
     */
    private static final Pattern LINE =
            Pattern.compile("# mncf-signature: (ed25519) ([0-9a-f]{16}) ([A-Za-z0-9+/]{86}==)");
    /**
     * DOTALL lets a line with trailing characters such as \r still be recognised by its algorithm
     * name.
     */
    private static final Pattern ANY_LINE =
            Pattern.compile("# mncf-signature: ([a-z0-9-]+) .*", Pattern.DOTALL);

    private Signatures() {}

    /** Short identifier of a public key: the first hex digits of its SHA-256. */
    public static String keyId(byte[] publicKey) {
        byte[] digest = sha256(publicKey);
        StringBuilder sb = new StringBuilder();
        // Eight digest bytes give 16 hex digits, the id shape LINE and TrustList expect.
        for (int i = 0; i < 8; i++) {
            sb.append(String.format("%02x", digest[i] & 0xFF));
        }
        return sb.toString();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    static final class Split {
        /** The bytes the signatures cover: up to, not including, the first signature line. */
        final byte[] signed;
        /** Everything from the first signature line to the end of the file, line by line. */
        final List<byte[]> lines;
        /** Whether the trailing part is clean: signature lines, nothing else. */
        final boolean clean;

        Split(byte[] signed, List<byte[]> lines, boolean clean) {
            this.signed = signed;
            this.lines = lines;
            this.clean = clean;
        }
    }

    /**
     * Separates the bytes the signatures cover from the trailing signature
     * lines.
     */
    static Split split(byte[] data) {
        // A signature line counts only at the start of the file or right after a \n, never in the
        // middle of a line.
        int start = startsWith(data, 0) ? 0 : -1;
        if (start < 0) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == '\n' && startsWith(data, i + 1)) {
                    start = i + 1;
                    break;
                }
            }
        }
        if (start < 0) {
            // With no signature line, the whole input is the signed part, and it counts as clean.
            return new Split(data, new ArrayList<>(), true);
        }
        List<byte[]> lines = new ArrayList<>();
        int from = start;
        // Running i up to data.length emits the last line even when it has no \n.
        for (int i = start; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                lines.add(Arrays.copyOfRange(data, from, i));
                from = i + 1;
            }
        }
        // a final `\n` leaves no trailing empty line
        if (!lines.isEmpty() && lines.get(lines.size() - 1).length == 0) {
            lines.remove(lines.size() - 1);
        }
        boolean clean = true;
        for (byte[] line : lines) {
            // Any other line, including a blank one between signature lines, makes the trailing
            // part unclean.
            clean &= startsWith(line, 0);
        }
        // The \n ending the last content line belongs to the signed bytes.
        return new Split(Arrays.copyOf(data, start), lines, clean);
    }

    /** Whether a signature line starts at `offset` (excluding the `\n` before it). */
    private static boolean startsWith(byte[] data, int offset) {
        if (data.length - offset < PREFIX.length) {
            return false;
        }
        for (int j = 0; j < PREFIX.length; j++) {
            if (data[offset + j] != PREFIX[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bytes a file's signature covers: everything up to, not including,
     * the first signature line. Verbatim, `\r` included.
     */
    public static byte[] signedBytes(byte[] data) {
        // The clone matters because, without signature lines, split returns the caller's own
        // array.
        return split(data).signed.clone();
    }

    /**
     * Checks an already-read file against a trust list.
     *
     * A broken signature is reported in the result.
     */
    public static SignatureResult check(byte[] data, TrustList trust) {
        return check(data, trust, null);
    }

    /**
     * As {@link #check(byte[], TrustList)}, where extra keys whose ids are not
     * in the trust list may verify a line trust-on-first-use. Such a line
     * stays unknown-key and names no signer. A revoked id fails even with an
     * extra key.
     */
    public static SignatureResult check(
            byte[] data, TrustList trust, List<byte[]> extraKeys) {
        // A null trust list behaves like an empty one.
        TrustList trust2 = trust == null ? new TrustList() : trust;
        Map<String, byte[]> temporary = new LinkedHashMap<>();
        if (extraKeys != null) {
            for (byte[] k : extraKeys) {
                // Extra keys are filed by computed id, and a later key with the same id replaces
                // an earlier one.
                temporary.put(keyId(k), k.clone());
            }
        }
        Split s = split(data);
        List<String> signers = new ArrayList<>();
        List<String> keyIds = new ArrayList<>();
        Map<String, byte[]> verified = new LinkedHashMap<>();
        if (s.lines.isEmpty()) {
            return new SignatureResult(SignatureResult.UNSIGNED, signers, keyIds);
        }
        // Anything besides signature lines after the first one makes the whole file invalid.
        if (!s.clean) {
            return new SignatureResult(SignatureResult.INVALID, signers, keyIds);
        }

        List<String> lineResults = new ArrayList<>();
        for (byte[] rawLine : s.lines) {
            // ISO-8859-1 maps every byte to one char, so decoding never fails. A \r left by CRLF
            // endings stops LINE from matching, and such an ed25519 line then counts as invalid.
            String line = new String(rawLine, StandardCharsets.ISO_8859_1);
            Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                // an algorithm we do not know is announced as such, the rest is broken
                Matcher other = ANY_LINE.matcher(line);
                if (other.matches() && !other.group(1).equals("ed25519")) {
                    lineResults.add(SignatureResult.UNKNOWN_KEY);
                } else {
                    lineResults.add(SignatureResult.INVALID);
                }
                continue;
            }
            String id = m.group(2);
            String sigB64 = m.group(3);
            byte[] sig = Base64.getDecoder().decode(sigB64);
            // The id is recorded even if the line later fails.
            keyIds.add(id);
            // the line belongs to the format only with the canonical encoding of its signature
            if (!Base64.getEncoder().encodeToString(sig).equals(sigB64)) {
                lineResults.add(SignatureResult.INVALID);
            } else if (trust2.isRevoked(id)) {
                lineResults.add(SignatureResult.REVOKED);
            } else if (!trust2.keys(id).isEmpty()) {
                // several keys may share an id; one verifying is enough, and the
                // extra keys are not consulted for a registered id
                List<String> names = new ArrayList<>();
                for (TrustList.Key k : trust2.keys(id)) {
                    if (Ed25519.verify(k.publicKey, s.signed, sig)) {
                        names.add(k.name);
                        if (!verified.containsKey(id)) {
                            verified.put(id, k.publicKey);
                        }
                    }
                }
                lineResults.add(names.isEmpty() ? SignatureResult.INVALID : SignatureResult.VERIFIED);
                signers.addAll(names);
            } else if (temporary.containsKey(id)) {
                boolean ok = Ed25519.verify(temporary.get(id), s.signed, sig);
                lineResults.add(ok ? SignatureResult.UNKNOWN_KEY : SignatureResult.INVALID);
                // TOFU does not vouch for an identity: the line stays unknown-key,
                // its key still arrives through the map
                if (ok && !verified.containsKey(id)) {
                    verified.put(id, temporary.get(id));
                }
            } else {
                lineResults.add(SignatureResult.UNKNOWN_KEY);
            }
        }

        // Priority: one invalid line makes the file invalid, then revoked, then verified, then
        // unknown-key. For example, verified plus unknown-key gives verified, and verified plus
        // invalid gives invalid.
        for (String r : new String[] {
            SignatureResult.INVALID,
            SignatureResult.REVOKED,
            SignatureResult.VERIFIED,
            SignatureResult.UNKNOWN_KEY
        }) {
            if (lineResults.contains(r)) {
                // Signers are reported only for a verified file, while ids and verified keys are
                // reported for every outcome.
                return new SignatureResult(r, r.equals(SignatureResult.VERIFIED) ? signers : new ArrayList<>(), keyIds, verified);
            }
        }
        return new SignatureResult(SignatureResult.UNSIGNED, new ArrayList<>(), new ArrayList<>());
    }
}
