/*
 * Reads an in-memory zip archive, finds one text entry by name, and parses its key=value lines for
 * a theme id and a code. The theme is accepted only when the SHA-256 hex of the code matches the
 * digest stored for that theme in the table passed in. themeOf drives this: entry extracts the
 * text, sha256 hashes the code, and each failure along the way gives null.
 */
package dev.peanuts.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ThemeUnlock {

    static final String ENTRY = "peanuts-unlock.txt";

    /**
     * Each row pairs a theme id with the lowercase hex SHA-256 of its code; themeOf reads only
     * row[0] and row[1].
     */
    static final String[][] KNOWN = {
        {"winter", "8c5a3cff8e66aa65609fb9296ffce665137c5bda075cd6cdb6fe51013b7fcbdc"},
    };

    private ThemeUnlock() { }

    static String themeOf(byte[] file, String[][] known) {
        String text = entry(file);
        if (text == null) return null;
        String theme = null, code = null;
        // Lines are split at the first '=', so a value may itself contain '='. A repeated key
        // keeps its last value, and lines without '=' are skipped.
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (k.equals("theme")) theme = v;
            else if (k.equals("code")) code = v;
        }
        if (theme == null || code == null) return null;
        String digest = sha256(code);
        for (String[] row : known) {
            // sha256 yields lowercase hex, so a stored digest in uppercase never matches.
            // MessageDigest.isEqual compares the two ASCII byte arrays.
            if (row[0].equals(theme) && MessageDigest.isEqual(
                    row[1].getBytes(StandardCharsets.US_ASCII),
                    digest.getBytes(StandardCharsets.US_ASCII))) return theme;
        }
        return null;
    }

    private static String entry(byte[] file) {
        try (ZipInputStream zin = new ZipInputStream(
                new ByteArrayInputStream(file))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!ENTRY.equals(e.getName())) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the entry, which ends the loop. The size check
                // comes after each write, so up to 4096 plus one buffer of bytes may be held
                // before null is returned.
                for (int n; (n = zin.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // Refuse oversized unlock entries.
                    if (out.size() > 4096) return null;
                }
                // Only the first entry whose name equals ENTRY is read, and it is decoded as
                // UTF-8.
                return out.toString("UTF-8");
            }
        } catch (IOException | IllegalArgumentException end) { }
        return null;
    }

    static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder(64);
            // Each byte is masked to 0 to 255 and printed as two lowercase hex digits, giving 64
            // characters; for example the byte -1 becomes 255, then "ff".
            for (byte b : d) s.append(String.format("%02x", b & 0xff));
            return s.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
