package dev.peanuts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A dual-screen companion package (".dsmod.zip") as a file: reads and checks what it declares
 *  about itself and decides how it relates to what is installed. Nothing is extracted here. */
public final class CompanionFile {

    /** The largest manifest read into memory. */
    private static final long MAX_JSON = 64L << 20;

    /** Asset file name: the title id, optionally followed by "-package-version". */
    static final Pattern ASSET = Pattern
        .compile("^([0-9A-Fa-f]{16})(?:-([A-Za-z0-9]+)-([0-9][0-9A-Za-z.\\-]*))?\\.dsmod\\.zip$");
    /** The characters a version may use, so it never reads as a path. */
    static final Pattern VERSION = Pattern.compile("[0-9A-Za-z.\\-]{1,32}");
    /**
     * Sixteen hex digits in either case; the accepted id is upper-cased later.
     */
    private static final Pattern TITLE = Pattern.compile("[0-9A-Fa-f]{16}");

    /** The facts a file declares about itself. {@code filePackage} is the package the file name
     *  asks for, null when the name carries none. */
    public static final class Info {
        public final String titleId;     // 16 upper-case hex digits
        public final String version;
        public final String name;        // package display name, "" when the file omits it
        public final String fileName;    // the asset's file name, without directories
        public final String filePackage; // package from the file name, null when it names none
        public final int minRuntime;

        Info(String titleId, String version, String name, String fileName, String filePackage, int minRuntime) {
            this.titleId = titleId; this.version = version; this.name = name;
            this.fileName = fileName; this.filePackage = filePackage; this.minRuntime = minRuntime;
        }

        public String label() { return name.isEmpty() ? "the companion" : name; }
    }

    public enum Kind { INSTALL, UPDATE, SAME, OLDER }

    /** A refusal earned by the file itself; the code tells the caller which kind. */
    public static final class Refused extends IOException {
        private static final long serialVersionUID = 1L;
        public static final String NOT_COMPANION = "not_companion";
        public static final String WRONG_TITLE = "wrong_title";
        public static final String OLDER = "older";
        public static final String NEEDS_NEWER_APP = "needs_newer_app";
        public static final String DAMAGED = "damaged";

        public final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private CompanionFile() {}

    /** One pass over the zip: hashes every entry, keeps the two manifests and returns the declared
     *  facts. A zip without both manifests is not a companion; one that fails partway through or
     *  whose declared binary is missing or mismatched is damaged. */
    public static Info read(File source, String assetName) throws IOException {
        // Keyed by the full entry name, so the binary lookup must use the path as stored in the
        // zip.
        Map<String, String> checksums = new HashMap<>(); // zip entry name -> lower-case sha256
        String packageJson = null;
        String manifestJson = null;
        // Tells a file that is not a zip at all (not a companion) apart from one that breaks
        // partway (damaged).
        boolean attempted = false; // at least one entry was read
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source))) {
            byte[] buf = new byte[64 << 10];
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                attempted = true;
                if (e.isDirectory()) continue;
                String name = e.getName();
                boolean manifest = name.equals("package.json") || name.equals("dualscreen/manifest.json");
                ByteArrayOutputStream copy = manifest ? new ByteArrayOutputStream() : null;
                MessageDigest sha = sha256();
                long total = 0;
                for (int n; (n = zip.read(buf)) > 0; ) {
                    sha.update(buf, 0, n);
                    if (copy != null) {
                        // Only the two manifests count toward the 64 MiB cap; other entries are
                        // hashed without a size limit.
                        if ((total += n) > MAX_JSON) {
                            throw new Refused(Refused.DAMAGED, damaged(name + " is far too large"));
                        }
                        copy.write(buf, 0, n);
                    }
                }
                // A repeated entry name replaces the earlier checksum and manifest text.
                checksums.put(name, hex(sha.digest()));
                if (name.equals("package.json")) packageJson = copy.toString("UTF-8");
                else if (name.equals("dualscreen/manifest.json")) manifestJson = copy.toString("UTF-8");
            }
        } catch (Refused e) {
            // Refused is an IOException, so it must be rethrown here or the next catch would turn
            // it into a different refusal.
            throw e;
        } catch (IOException | IllegalArgumentException e) {
            // A malformed entry name can come out of ZipInputStream as IllegalArgumentException,
            // so it is treated like a read error.
            if (attempted) throw new Refused(Refused.DAMAGED, damaged(e.getMessage() == null ? e.toString() : e.getMessage()));
            throw notCompanion();
        }
        if (packageJson == null || manifestJson == null) throw notCompanion();

        String titleId = field(packageJson, "title_id");
        // Only the first 4095 characters of the manifest are searched for its title id;
        // package.json is searched in full.
        String tidManifest = field(head(manifestJson), "title_id");
        if (titleId != null && !TITLE.matcher(titleId).matches()) titleId = null;
        // The manifest may write the id with a "0x" prefix; package.json may not.
        if (tidManifest != null && tidManifest.startsWith("0x")) tidManifest = tidManifest.substring(2);
        if (tidManifest != null && !TITLE.matcher(tidManifest).matches()) tidManifest = null;
        if (titleId == null && tidManifest == null) throw new Refused(Refused.NOT_COMPANION,
            "This file names no game, so it is not a dual-screen companion. Pick a .dsmod.zip file.");
        // Either id alone is enough, but when both are present they must agree, ignoring case.
        if (titleId != null && tidManifest != null && !titleId.equalsIgnoreCase(tidManifest)) {
            throw new Refused(Refused.DAMAGED, damaged("its package.json and manifest name different games"));
        }
        String tid = (tidManifest != null ? tidManifest : titleId).toUpperCase(Locale.ROOT);

        String baseName = assetName == null ? null : new File(assetName).getName();
        Matcher asset = baseName == null ? null : ASSET.matcher(baseName);
        // The file name counts only when it parses and names the same title as the contents.
        boolean assetMatches = asset != null && asset.matches() && asset.group(1).equalsIgnoreCase(tid);

        // The file name's version only stands in when package.json names none.
        String version = field(packageJson, "version");
        if (version == null && assetMatches) version = asset.group(3);
        // At most 32 characters from the allowed set, and ".." is refused as well, so a version
        // never works as a parent-directory step.
        if (version == null || !VERSION.matcher(version).matches() || version.contains("..")) {
            throw new Refused(Refused.DAMAGED, damaged("it names no version"));
        }

        String filePackage = assetMatches ? asset.group(2) : null;

        // The arm64 binary the manifest declares must be present and match its checksum.
        Matcher nvn = Pattern.compile("\"android-arm64-v8a\"\\s*:\\s*\\{([^{}]*)\\}").matcher(manifestJson);
        if (nvn.find()) {
            String nvnPath = field(nvn.group(1), "path");
            String nvnSha = field(nvn.group(1), "sha256");
            if (nvnPath != null && nvnSha != null) {
                // The declared path is relative to the dualscreen/ folder inside the zip.
                String digest = checksums.get("dualscreen/" + nvnPath);
                if (digest == null) throw new Refused(Refused.DAMAGED, damaged(nvnPath + " is missing"));
                if (!digest.equalsIgnoreCase(nvnSha)) {
                    throw new Refused(Refused.DAMAGED, damaged(nvnPath + " does not match its checksum"));
                }
            }
        }

        // The stricter of the two wins; a missing or unreadable value counts as 0.
        int minRuntime = Math.max(number(packageJson, "min_runtime"), number(manifestJson, "min_runtime"));
        String pkgName = field(packageJson, "name");
        return new Info(tid, version, pkgName == null ? "" : pkgName, baseName, filePackage, minRuntime);
    }

    /** How the file relates to what is installed: INSTALL on an empty slot, UPDATE when the
     *  installed version is unknown ("?") or older, SAME when equal, OLDER only with the override.
     *  The game name is only used in the wrong-title message. */
    public static Kind decide(Info info, String installedTitle, String gameName, String installedVersion,
                              int runtimeMin, boolean overrideOk) throws Refused {
        // A null installed title skips the title check.
        if (installedTitle != null && !installedTitle.equalsIgnoreCase(info.titleId)) {
            throw new Refused(Refused.WRONG_TITLE,
                "This companion is for another game (title ID " + info.titleId + "), not "
                    + (gameName == null || gameName.isEmpty() ? installedTitle : gameName) + ".");
        }
        // The runtime check comes before any version comparison, so an old app refuses even a
        // same-version file.
        if (info.minRuntime > runtimeMin) {
            throw new Refused(Refused.NEEDS_NEWER_APP, "This companion needs a newer version of the app (companion"
                + " runtime " + info.minRuntime + ", this app has " + runtimeMin + "). Update the app first.");
        }
        if (installedVersion == null) return Kind.INSTALL;
        if (installedVersion.equals("?")) return Kind.UPDATE;
        int order = compareVersions(info.version, installedVersion);
        if (order < 0) {
            if (!overrideOk) throw new Refused(Refused.OLDER, "Version " + info.version
                + " is older than the installed version " + installedVersion + ".");
            return Kind.OLDER;
        }
        // Versions that compare equal but are spelled differently count as an update, such as
        // "1.0.0" over "1.0".
        return order == 0 && info.version.equals(installedVersion) ? Kind.SAME : Kind.UPDATE;
    }

    /** The install folder name: the requested one, else the file name's package, else one
     *  derived from the title id. */
    public static String packageName(Info info, String requested) {
        // The requested name is returned as given, without checking.
        if (requested != null) return requested;
        if (info.filePackage != null) return info.filePackage;
        return "DualScreen-" + info.titleId;
    }

    private static Refused notCompanion() {
        return new Refused(Refused.NOT_COMPANION, "This file is not a dual-screen companion. Pick a .dsmod.zip file.");
    }

    private static String damaged(String why) {
        return "This companion file is damaged (" + why + "). Download it again.";
    }

    private static String head(String manifestJson) {
        return manifestJson.length() > 4095 ? manifestJson.substring(0, 4095) : manifestJson;
    }

    /** The first string value under the key, with \", \/ and \\ unescaped and trimmed; null when
     *  missing or blank. */
    static String field(String json, String key) {
        // Matches only string values, at their first occurrence anywhere in the text, nested
        // objects included.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
            .matcher(json);
        if (!m.find()) return null;
        String value = m.group(1).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\").trim();
        return value.isEmpty() ? null : value;
    }

    private static int number(String json, String key) {
        // Nine digits always fit an int. A longer number fails the word boundary and reads as 0,
        // and so does a negative one.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*([0-9]{1,9})\\b").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("sha256: " + e);
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder();
        // Lower-case, two digits per byte: 32 bytes give 64 characters.
        for (byte b : digest) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** One stream into one file under the given byte ceiling. Returns the byte count. */
    public static long copy(InputStream in, File to, long limit) throws IOException {
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[64 << 10];
            long total = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                // The check runs before writing, so a stream of exactly the limit succeeds and
                // nothing past it is written.
                if ((total += n) > limit) throw new IOException(
                    "the file is larger than any companion (" + (limit >> 20) + " MB)");
                out.write(buf, 0, n);
            }
            return total;
        }
    }

    /**
     * Numeric parts are compared one by one after splitting on '.' and '-', and missing parts
     * count as 0. Examples: "1.10" > "1.9", "1" equals "1.0", and "1.0-beta" equals "1.0" because
     * "beta" reads as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("[.\\-]");
        String[] pb = b.split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? num(pa[i]) : 0;
            int nb = i < pb.length ? num(pb[i]) : 0;
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    private static int num(String s) {
        try {
            // Keeps only the leading digits: "12rc" gives 12. A part with no leading digit, or one
            // too large for an int, gives 0.
            return Integer.parseInt(s.replaceAll("[^0-9].*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
