package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The build tag shown in the app and the short id of the signing certificate. It only names the
 * build and its signer; nothing is allowed or refused by it.
 */
final class Signer {
    private Signer() {}

    /** Lowercase hex SHA-256 of one certificate. */
    static String sha256(byte[] cert) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(cert);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first 16 hex digits of the first signer, "none" without one. */
    static String shortId(String[] signers) {
        if (signers == null || signers.length == 0 || signers[0] == null
                || signers[0].isEmpty()) return "none";
        return signers[0].length() > 16 ? signers[0].substring(0, 16) : signers[0];
    }

    /** The tag, with the signer's short id appended when asked for. */
    static String tag(String buildTag, boolean withSigner, String[] signers) {
        return withSigner ? buildTag + " \u00b7 signer " + shortId(signers) : buildTag;
    }

    /** A release build is named by its version; any other build also by its commit and extra. */
    static String buildId(boolean debug, String version, String commit, String extra,
            String release) {
        if (!debug && ("release-" + version).equals(release)) return "peanuts-native-" + version;
        return "peanuts-native-" + version + "-" + commit
                + (extra == null || extra.isEmpty() ? "" : "-" + extra);
    }

    static String buildTag(boolean debug, String buildId) {
        return debug ? buildId + " (debug)" : buildId;
    }
}
