package dev.peanuts.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Finding, re-generating and checking the shader libraries (dmsh_vk.lib)
 * that a pack keeps per launcher version under its shaders folder.
 * <p>
 * Plain logic over bytes, files and an injected tool runner.
 */
public final class ShaderUpgrade {

    /**
     * The file name every version's library has; only its folder, v- plus the version, tells
     * versions apart.
     */
    public static final String LIB = "dmsh_vk.lib";

    // The upgrade script the tool runs.
    public static final String TOOL = "dm/gfx/tools/vk_android_upgrade.py";

    // Suffix of a library's unchecked marker.
    public static final String UNCHECKED = ".unchecked";

    // Bundle keys of the packer's shader upgrade request and reply.
    public static final String KEY_TITLE = "title";
    public static final String KEY_PACK = "pack";
    public static final String KEY_LIBS = "libs";
    public static final String KEY_CODE = "code";
    public static final String KEY_FROM = "from";
    public static final String KEY_LINE = "line";

    // What the user is shown while the upgrade runs.
    public static final String TEXT = "Updating the game's shaders for this app version";

    /**
     * The tool's {@code exit 0}: a library was written.
     */
    public static final int UPGRADED = 0;
    /**
     * {@code exit 3}: there is no upgrade path from the candidates.
     */
    public static final int NO_PATH = 3;
    /**
     * Anything else went wrong.
     */
    public static final int ERROR = 1;
    /**
     * The packer was busy or did not answer in time.
     */
    public static final int BUSY = -2;

    // Header: magic and format version, then the version, game and inputs
    // texts, the blob offset at 96 (eight bytes) and the ABI at 116.
    static final int MAGIC = 0x4B56534D;
    /**
     * Only format 1 is read; header() returns null for any other.
     */
    static final int FORMAT = 1;

    // Libraries larger than this are said to take a minute.
    static final long BIG = 1L << 30;

    /**
     * What the header of a library holds.
     */
    static final class Header {

        String vkChain;
        String game;
        String abi;
        String inputs;

        /**
         * Read little-endian from the eight bytes at 96; libraryId accepts it only between 128 and
         * the file's size.
         */
        long blobOff;
    }

    // A zero-terminated ASCII text of at most room bytes.
    private static String text(byte[] b, int at, int room) {

        // Stops at the first zero byte or after room bytes, so a text that fills its whole field
        // has no terminator. At 24 with room 16, at most bytes 24 to 39 are read; every field ends
        // by byte 128.
        var e = at;
        while (e < at + room && b[e] != 0)
            e++;

        return new String(b, at, e - at, StandardCharsets.US_ASCII);
    }

    /**
     * Reads the header of a .lib; null when the file cannot be read or its
     * magic or format version is wrong.
     */
    static Header header(File lib) {

        // A file shorter than 128 bytes makes readFully throw EOFException, an IOException, so it
        // gives null as well.
        var bf = new byte[128];
        try (var in = new RandomAccessFile(lib, "r")) {
            in.readFully(bf);
        } catch (IOException e) {
            return null;
        }

        // Both words are little-endian: byte 0 is the lowest byte of the magic, byte 4 the lowest
        // of the format.
        int u32 = (bf[0] & 0xFF) | (bf[1] & 0xFF) << 8 | (bf[2] & 0xFF) << 16 | (bf[3] & 0xFF) << 24;
        int u32v = (bf[4] & 0xFF) | (bf[5] & 0xFF) << 8 | (bf[6] & 0xFF) << 16 | (bf[7] & 0xFF) << 24;
        if (u32 != MAGIC || u32v != FORMAT)
            return null;

        var h = new Header();
        h.vkChain = text(bf, 24, 16);
        h.game = text(bf, 40, 16);
        h.inputs = text(bf, 56, 16);
        h.abi = text(bf, 116, 12);

        // Byte 96 is the lowest: 00 02 followed by six zero bytes gives 0x200, that is 512.
        long off = 0;
        for (int i = 7; i >= 0; i--)
            off = off << 8 | bf[96 + i] & 0xFF;
        h.blobOff = off;

        return h;
    }

    /**
     * An id of the library's bytes: the SHA-256 of everything before the
     * blob plus the file's size, as 32 hex characters.  Null when the header
     * does not check out or the file cannot be read.
     */
    public static String libraryId(File lib) {

        var h = header(lib);
        var size = lib.length();
        // An offset inside the header or past the end of the file cannot mark where the blob
        // starts.
        if (h == null || h.blobOff < 128 || h.blobOff > size)
            return null;

        try (InputStream in = Files.newInputStream(lib.toPath())) {

            var md = MessageDigest.getInstance("SHA-256");
            var b = new byte[65536];
            // Hashes exactly blobOff bytes; an early end of file gives null rather than a shorter
            // hash.
            for (var left = h.blobOff; left > 0;) {

                var n = in.read(b, 0, (int) Math.min(b.length, left));
                if (n < 0)
                    return null;

                md.update(b, 0, n);
                left -= n;
            }

            // Bytes from blobOff on enter the id only through the size, as decimal ASCII: a
            // 1048576-byte file adds "1048576".
            md.update(Long.toString(size).getBytes(StandardCharsets.US_ASCII));

            var sb = new StringBuilder();
            for (byte x : md.digest())
                sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));

            // 32 hex characters are the first 16 of the 32 digest bytes.
            return sb.substring(0, 32);
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Where a library of launcher version {@code vkChain} lives, under the
     * pack's shaders folder.
     */
    public static File target(File pack, String vkChain) {
        // For "0123456789ab" this is pack/shaders/v-0123456789ab/dmsh_vk.lib.
        return new File(new File(pack, "shaders/v-" + vkChain), LIB);
    }

    public static File marker(File lib) {
        return CheckDue.marker(lib);
    }

    /**
     * True when the library's marker exists and names no ids, cannot be read,
     * or names this library's id.
     */
    public static boolean unchecked(File lib) {

        var m = marker(lib);
        if (!m.exists())
            return false;

        // A marker that cannot be read keeps the library counted as unchecked.
        var txt = read(m);
        if (txt == null)
            return true;

        // The ids belong to the bytes that were marked; once the library is written anew its id
        // differs, and the marker no longer counts.
        var ids = CheckDue.ids(txt);
        return ids.isEmpty() || ids.contains(libraryId(lib));
    }

    /**
     * The libraries of other launcher versions under the pack's shaders
     * folder that were written for the same game and shader inputs and are
     * not unchecked; none when this version's library is there already.
     * Newest first.
     */
    public static List<File> candidates(File pack, String game, String vkChain, String inputs) {

        List<File> out = new ArrayList<>();
        // Nothing is offered without a 12-hex version and known inputs, or when this version's
        // library is already there.
        if (pack == null || game == null || vkChain == null
                || !vkChain.matches("[0-9a-f]{12}")
                || inputs == null || inputs.isEmpty() || inputs.equals("unknown")
                || target(pack, vkChain).isFile())
            return out;

        // A file with a matching name holds no dmsh_vk.lib and is skipped below. Null when the
        // shaders folder is missing or cannot be listed.
        var vs = new File(pack, "shaders").listFiles(d -> d.getName().matches("v-[0-9a-f]{12}"));
        if (vs == null)
            return out;

        for (var v : vs) {

            var vc = v.getName().substring(2);
            var lib = new File(v, LIB);
            if (vc.equals(vkChain) || !lib.isFile())
                continue;

            var h = header(lib);
            // The game is matched case-insensitively, the version and inputs exactly. The header's
            // version must equal the folder's, so a library under another version's folder is
            // skipped.
            if (h == null || !game.equalsIgnoreCase(h.game)
                    || !vc.equals(h.vkChain)
                    || !inputs.equals(h.inputs)
                    || unchecked(lib))
                continue;

            out.add(lib);
        }

        out.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return out;
    }

    /**
     * Drops the candidate of the version whose check is due ({@code due[1]},
     * for {@code due[0]}) and marks it unchecked, unless that version is this
     * one.
     */
    public static List<File> withoutDueCheck(List<File> cands, String[] due, String vkChain, File pack) {

        // Nothing is dropped when no check is due or the due version is this one.
        if (due == null || due[1].equals(vkChain))
            return cands;

        var kept = new ArrayList<File>();
        // Each candidate in the due version's folder is dropped and that version is marked
        // unchecked for due[0]; the rest keep their order.
        for (var c : cands)
            if (c.getParentFile().getName().equals("v-" + due[1]))
                CheckDue.markUnchecked(pack, due[1], due[0]);
            else
                kept.add(c);
        return kept;
    }

    /**
     * Five minutes, 300000 ms.
     */
    static final long STALE_MS = 5 * 60_000;

    /**
     * Removes this version's half-written library when it is at least
     * STALE_MS old, and its folder when that is empty then.
     */
    public static boolean cleanStale(File pack, String vkChain, long now) {

        if (pack == null || vkChain == null || !vkChain.matches("[0-9a-f]{12}"))
            return false;

        var own = target(pack, vkChain);
        var tmp = new File(own.getPath() + ".tmp");
        var d = own.getParentFile();
        // Only the .tmp is removed, never the library itself; the result is true only when that
        // deletion succeeded.
        if (tmp.isFile() && now - tmp.lastModified() >= STALE_MS && tmp.delete()) {

            // The folder goes only when the .tmp was all it held.
            var left = d.list();
            if (left != null && left.length == 0)
                d.delete();

            return true;
        }

        return false;
    }

    /**
     * Checks that {@code lib} is a library of this version and game and, when
     * given, of this ABI and these shader inputs.  Null when it is, else what
     * is wrong.
     */
    public static String verify(File lib, String game, String vkChain, String abi, String inputs) {

        // The checks run in this order, so only the first mismatch is reported.
        if (!lib.isFile())
            return "no " + lib.getName() + " written";

        var h = header(lib);
        if (h == null)
            return lib + " is not a shader library";

        if (!vkChain.equals(h.vkChain))
            return lib + " is of version " + h.vkChain + ", not " + vkChain;

        if (!game.equalsIgnoreCase(h.game))
            return lib + " is of game " + h.game + ", not " + game;

        // A null abi or inputs skips that check.
        if (abi != null && !abi.equals(h.abi))
            return lib + " carries the ABI " + h.abi + ", not " + abi;

        if (inputs != null && !inputs.equals(h.inputs))
            return lib + " has the shader inputs " + h.inputs + ", not " + inputs;

        return null;
    }

    /**
     * Free space needed beyond the size of the candidate.
     */
    static final long MARGIN = 64L << 20;

    // Usable space of the nearest existing folder above path.
    static long usable(File path) {

        // Starts at the parent, since out and perhaps its folder do not exist yet. Gives 0 when no
        // folder above exists, which fails every space check in run.
        for (path = path.getParentFile(); path != null && !path.exists(); path = path.getParentFile())
            ;

        return path == null ? 0 : path.getUsableSpace();
    }

    /**
     * Tries, in order, to upgrade each candidate to {@code out}, keeping the
     * first result that verifies.
     * <p>
     * On failure, NO_PATH when no candidate had an upgrade path, else ERROR,
     * with a note per candidate.  What a failed run left (the output, its tmp
     * file and, when the folder was new, inputs.tsv and the folder) is
     * removed.
     */
    public static Result run(
            List<File> cands, File out, String game, String vkChain, String abi, String inputs,
            Tool tool, File os) {

        // An existing library is never overwritten; this counts as NO_PATH.
        if (out.isFile())
            return new Result(NO_PATH, null, "", out + " is there already");

        List<String> notes = new ArrayList<>();
        // Stays NO_PATH only while every failure was a missing path; an empty list gives NO_PATH
        // with an empty note.
        var worst = NO_PATH;
        var outDir = out.getParentFile();
        var tmp = new File(out.getPath() + ".tmp");
        for (var c : cands) {

            // --path only asks whether there is an upgrade path.
            var path = tool.run(new String[] { "--path", c.getPath() });
            // Any exit but 0 or 3 marks the candidate unreadable and the result ERROR.
            if (path != UPGRADED) {

                notes.add(c.getParentFile().getName() + ": "
                        + (path == NO_PATH ? "no upgrade path" : "cannot be read (exit " + path + ")")
                        + lastLine(os));

                if (path != NO_PATH)
                    worst = ERROR;

                continue;
            }

            var free = usable(out);
            // A 1 GiB candidate needs 1088 MB free: 1024 plus the 64 MB margin.
            if (free < c.length() + MARGIN) {

                notes.add(c.getParentFile().getName() + ": not enough free space ("
                        + (free >> 20) + " MB free, " + ((c.length() + MARGIN) >> 20)
                        + " MB needed)");
                worst = ERROR;
                continue;
            }

            // Taken before the tool runs, so the folder and its inputs.tsv are removed afterwards
            // only when this run created them.
            var fresh = !outDir.isDirectory();
            // Clears what an earlier candidate or run left.
            tmp.delete();
            var code = tool.run(new String[] { c.getPath(), out.getPath() });
            // verified is null both when the tool did not report success and when the output
            // checks out; only code tells these apart.
            var verified = code == UPGRADED ? verify(out, game, vkChain, abi, inputs) : null;
            if (code == UPGRADED && verified == null)
                return new Result(UPGRADED, c, summary(read(os)), "");

            // A written file that does not verify is removed.
            if (verified != null)
                out.delete();

            tmp.delete();
            if (fresh) {
                new File(outDir, "inputs.tsv").delete();
                outDir.delete();
            }

            // Each note ends with the log's last line as it stands after this candidate's run.
            notes.add(c.getParentFile().getName() + ": "
                    + (verified != null ? verified : code == NO_PATH ? "no upgrade path"
                            : "the upgrade stopped (exit " + code + ")")
                    + lastLine(os));

            if (code != NO_PATH)
                worst = ERROR;
        }

        // Notes are joined with "; " in candidate order.
        return new Result(worst, null, "", String.join("; ", notes));
    }

    /**
     * Runs the upgrade tool with the given arguments and returns its exit
     * code.
     */
    public interface Tool {

        int run(String[] args);
    }

    /**
     * What a run came to.  {@code line} is the tool's "upgraded ..." summary;
     * {@code why} is what a failure says instead.
     */
    public static final class Result {

        /**
         * The candidate the library came out of, null otherwise.
         */
        public final File from;

        public final int code;
        public final String line;
        public final String why;

        Result(int code, File from, String line, String why) {

            this.code = code;
            this.from = from;
            this.line = line;
            this.why = why;
        }
    }

    /**
     * True when engine, dmsh_chain and xlate_source are the same in both and
     * only dmsh_vk_chain differs.
     */
    public static boolean onlyVkChainDiffers(Function<String, String> was,
                                             Function<String, String> now) {

        // now must give a non-null value for each of the four keys; a null from was counts as a
        // difference.
        for (var k : new String[] { "engine", "dmsh_chain", "xlate_source" })
            if (!now.apply(k).equals(was.apply(k)))
                return false;

        // False when dmsh_vk_chain is equal too.
        return !now.apply("dmsh_vk_chain").equals(was.apply("dmsh_vk_chain"));
    }

    // The tool's progress lines.
    private static final Pattern PROGRESS =
            Pattern.compile(
                    "(?m)^(?:progress:? (\\d+)(?: |/)(\\d+)"
                            + "|stage: saving the shaders: ([\\d,]+) of ([\\d,]+) MB)");

    /**
     * The last progress in the tool's output as [done, total]; null when
     * there is none.
     */
    public static long[] progress(String out) {

        if (out == null)
            return null;

        long[] at = null;
        // Matches at a line start: "progress 3 10", "progress: 3/10" and "stage: saving the
        // shaders: 1,024 of 2,048 MB", whose commas are dropped before parsing.
        var m = PROGRESS.matcher(out);
        // Each match replaces the one before: "progress 3/10" and then "progress 7/10" give [7,
        // 10].
        while (m.find())
            at = m.group(1) != null
                    ? new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)) }
                    : new long[] { Long.parseLong(m.group(3).replace(",", "")),
                            Long.parseLong(m.group(4).replace(",", "")) };

        return at;
    }

    /**
     * The tool's last "upgraded ..." line.
     */
    public static String summary(String out) {

        if (out == null)
            return "";

        var s = "";
        // Lines are split on \n only, and trim drops a trailing \r. The last match wins; "" when
        // there is none.
        for (var l : out.split("\n"))
            if (l.startsWith("upgraded "))
                s = l.trim();

        return s;
    }

    // The last line of the log, in parentheses, or nothing.
    private static String lastLine(File log) {

        var txt = read(log);
        if (txt == null)
            return "";

        // Trimming first keeps trailing blank lines from hiding the last text line; an empty log
        // adds nothing.
        var lines = txt.trim().split("\n");
        var last = lines.length == 0 ? "" : lines[lines.length - 1].trim();

        return last.isEmpty() ? "" : " (" + last + ")";
    }

    public static String read(File f) {

        if (f == null)
            return null;

        // Null for a missing or unreadable file; the bytes are decoded as UTF-8.
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Where the tool's output goes.
     */
    public static File logFile(File files, String titleId) {
        // Upper-casing with Locale.ROOT makes titles that differ only in case share a log: "abc"
        // and "ABC" both use upgrade/ABC.log.
        return new File(files, "upgrade/" + titleId.toUpperCase(Locale.ROOT) + ".log");
    }

    // Names a candidate by path, size and time, for the given version.
    public static String refusedKey(File lib, String titleId) {
        // Because the size and modification time are part of the key, a candidate that is written
        // anew is offered again.
        return titleId + "\t" + lib.getPath() + "\t" + lib.length() + "\t" + lib.lastModified();
    }

    /**
     * The text shown while the upgrade runs, with the percentage when known.
     */
    public static String progressText(long[] at) {

        // A total of 0 or less shows the plain text and avoids a division by zero. [7, 10] gives
        // "..., 70 %.", and an overshoot is capped at 100.
        return at == null || at[1] <= 0
                ? "Updating the game's shaders for this app version."
                : String.format(Locale.ROOT, "%s, %d %%.", TEXT,
                        Math.min(100, at[0] * 100 / at[1]));
    }

    /**
     * How long the wait may be, by the size of the library;
     * {@code thenStarts} adds that the game starts afterwards.
     */
    public static String waitText(long bytes, boolean thenStarts) {

        // Only more than 1 GiB (1073741824 bytes, the value of BIG) gets the longer text.
        var dt = bytes > (1 << 30) ? "This can take a minute." : "This usually takes a few seconds.";
        return thenStarts ? dt + " Then the game starts." : dt;
    }

    public static File markUnchecked(File pack, String vkChain, String titleId) {
        return CheckDue.markUnchecked(pack, vkChain, titleId);
    }
}
