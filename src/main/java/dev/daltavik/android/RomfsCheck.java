package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Warn about game files whose game data doesn't match their title and version.
 *
 * A profile can list files in the RomFS together with what a given line of them has to be
 * (for instance main's build id). A file that is missing or holds something else is reported,
 * saying what this game's data should be next to what was found.
 */
final class RomfsCheck {

    private RomfsCheck() {
    }

    /** What a failed check reports: the text to show, and the detail of what was checked. */
    static final class Bad {
        final String text;
        final String detail;

        Bad(String text, String detail) {
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return text + " | " + detail;
        }
    }

    /**
     * Check the selected game's files against the profile.
     *
     * Each rule is "path|line|expected"; an expected value of "main" means main's build id.
     * Malformed rules are skipped. The first file that is missing, unreadable or different is reported.
     *
     * @param profile   the game being launched
     * @param source    the spec of the game files to read
     * @param mainBuild main's build id, or null: rules against "main" are then skipped
     * @param version   the version being run, 0 for the base game
     * @return the failure, or null when every rule holds
     */
    static Bad check(Profile profile, String source, String mainBuild, long version) {
        if (profile == null || profile.romfsChecks.isEmpty() || source == null) {
            return null;
        }
        for (String rule : profile.romfsChecks.split(";")) {
            // The -1 limit keeps trailing empty fields, so "a|1|" has three fields and expects an
            // empty line instead of being skipped as malformed.
            String[] f = rule.split("\\|", -1);
            if (f.length != 3) {
                continue;
            }
            int line;
            try {
                line = Integer.parseInt(f[1]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            boolean hexTitle = f[2].equals("main");
            // Without main's build id a "main" rule cannot be judged, so it is passed over.
            if (hexTitle && mainBuild == null) {
                continue;
            }
            String found = null;
            try {
                found = line(source, f[0], line);
            } catch (IOException ignored) {
                // Reported below as missing.
            }
            if (found != null && (hexTitle
                    ? sameBuild(found, mainBuild) : found.equals(f[2]))) {
                continue;
            }
            // Whether the source is a .nup package only changes the advice: a .nup source is not
            // told to use a .nup file.
            boolean real = Nup.parse(source) != null;
            // A "main" rule shows at most the first 16 characters of the id, always followed by an
            // ellipsis.
            String expect = hexTitle
                    ? "main's build ID " + mainBuild.substring(0, Math.min(16, mainBuild.length())) + "\u2026"
                    : "\"" + f[2] + "\"";
            String version0 = profile.display(version);
            String subject = version == 0L ? "the base game's"
                    : version0 != null ? "version " + version0 + "'s" : "this update's";
            // A found value longer than 48 characters is cut to 48 plus an ellipsis; a missing
            // file also gets the line number after the expected value.
            return new Bad("The game data in these game files is not " + subject + ". "
                    + (version == 0L
                    ? "Dump the game again"
                    : "Dump the update again with its game data patched in")
                    + (real ? "." : ", or use a .nup file."),
                    f[0] + ": " + (found == null ? "missing"
                    : "line " + line + " is \"" + (found.length() > 48 ? found.substring(0, 48) + "\u2026" : found) + "\"")
                    + ", expected " + expect + (found == null ? " on line " + line : "")
                    + ". Checked as " + (version == 0 ? "the base game's RomFS"
                    : "version " + version + "'s full update RomFS") + ": " + source);
        }
        return null;
    }

    /**
     * Whether the file's value and main's build id match: either is a prefix of the other, ignoring case.
     *
     * Values shorter than 16 characters or not hex never match.
     */
    static boolean sameBuild(String file, String main) {
        String tag = file.trim().toLowerCase(Locale.ROOT);
        String id = main.toLowerCase(Locale.ROOT);
        // The 16-character floor keeps a short or empty line from matching every id that starts
        // with it. For example, "ab" would otherwise match any id beginning "ab".
        if (tag.length() < 16 || !tag.matches("[0-9a-f]+")) {
            return false;
        }
        // Prefix both ways: a 16-digit tag matches a longer id that begins with it, and a short id
        // matches a longer tag.
        return id.startsWith(tag) || tag.startsWith(id);
    }

    /** The file's text at a 1-based line, whitespace trimmed, or null when it is not that long. */
    static String line(String source, String path, int n) throws IOException {
        // A .nup package is read in place, not unpacked.
        byte[] raw;
        Nup.Ref r = Nup.parse(source);
        if (r != null) {
            Nup d = Nup.open(new File(r.path));
            // With no selector in the spec, the newest package is read.
            Nup.Pkg pkg = r.selector == null ? d.newest() : d.find(r.selector);
            if (pkg == null) {
                throw new IOException(source + ": no such package");
            }
            // Paths sit under the spec's sub path, or under "romfs" when it names none.
            Nup.Node node = d.lookup(pkg, (r.sub.isEmpty() ? "romfs" : r.sub) + "/" + path);
            if (node == null || node.dir) {
                throw new IOException(source + "/" + path + " is not there");
            }
            raw = d.read(node, 1 << 20);
        } else if (DumpLayout.Direct.isSpec(source)) {
            raw = DumpLayout.Direct.readFile(source, path, 1 << 20);
            if (raw == null) {
                throw new IOException(source + "/" + path + " is not there");
            }
        } else {
            File f = new File(source, path);
            if (!f.isFile()) {
                throw new IOException(f + " is not there");
            }
            raw = Files.readAllBytes(f.toPath());
        }
        // "\r?\n" accepts both CRLF and LF files. The -1 limit keeps trailing empties, so a file
        // ending in a newline gains one empty last line.
        String[] lines = new String(raw, StandardCharsets.UTF_8).split("\r?\n", -1);
        return n <= lines.length ? lines[n - 1].trim() : null;
    }
}
