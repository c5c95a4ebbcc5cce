package dev.peanuts.build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The shader/PSO pair tables from tools.zip, turned into the packer's record format.
 */
public final class ProfilePairs
{
    /** The tables, as they sit under dm/games/ in tools.zip. */
    static final String[] TABLES = {"shader_pairs.tsv", "pso_pairs.tsv"};

    /** A shader or PSO key, as 16 hex digits. */
    private static final Pattern KEY = Pattern.compile("[0-9a-fA-F]{16}");

    /**
     * Holds only static members and is never instantiated.
     */
    private ProfilePairs() {}

    /**
     * The tables in the packer's record format: each line's two keys, deduplicated, as 8 bytes + 8 bytes.
     * Lines starting with '#', and lines without two keys, are skipped. Empty when there are no tables.
     */
    public static byte[] of(InputStream... tables) throws IOException
    {
        // Dedupes across all tables by the two keys as written, so the first occurrence of a pair
        // wins and output order follows table and line order.
        Set<String> seen = new HashSet<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (InputStream table : tables)
        {
            if (table == null) continue;
            BufferedReader reader = new BufferedReader(new InputStreamReader(table, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; )
            {
                // Trimming first makes leading blanks harmless. Any columns after the second are
                // ignored.
                String[] cols = line.trim().split("\\s+");
                if (line.startsWith("#") || cols.length < 2) continue;
                if (!KEY.matcher(cols[0]).matches() || !KEY.matcher(cols[1]).matches()) continue;
                if (!seen.add(cols[0] + cols[1])) continue;
                // Each key goes out as its 16 hex digits read left to right: "0123456789abcdef"
                // becomes 01 23 45 67 89 ab cd ef.
                out.write(bytes(cols[0]), 0, 8);
                out.write(bytes(cols[1]), 0, 8);
            }
        }
        // The result is 16 bytes per distinct pair. Null or absent tables add nothing.
        return out.toByteArray();
    }

    /**
     * The tables out of tools.zip, which lies at {@code start} in {@code zip} and is {@code length} bytes
     * long. Only the table entries are read, found through the zip's central directory.
     */
    public static byte[] fromZip(FileChannel zip, long start, long length, String game) throws IOException
    {
        // The end-of-central-directory record: 22 bytes, plus an archive comment of up to 65535.
        int tail = (int) Math.min(length, 22 + 65535);
        // When tools.zip is shorter than 22 bytes the search below never runs, and the missing
        // record is reported.
        ByteBuffer buf = read(zip, start + length - tail, tail);
        int eocd = -1;
        // The search starts at the last place a 22-byte record fits and scans backwards, so a
        // signature-like run inside the comment is passed over only when a later one matches.
        for (int i = tail - 22; i >= 0; i--)
            if (buf.getInt(i) == 0x06054b50) { eocd = i; break; }
        if (eocd < 0) throw new IOException("tools.zip has no central directory");
        // This is the total entry count, a 16-bit field, so at most 65535 entries are walked.
        int entries = buf.getShort(eocd + 10) & 0xffff;
        long cdSize = buf.getInt(eocd + 12) & 0xffffffffL;
        long cdOffset = buf.getInt(eocd + 16) & 0xffffffffL;
        // The central directory must end at or before the end record's own offset within
        // tools.zip. Offsets are relative to {@code start}.
        if (cdOffset + cdSize > length - tail + eocd) throw new IOException("tools.zip has a damaged central directory");
        ByteBuffer cd = read(zip, start + cdOffset, (int) cdSize);
        String dir = "dm/games/" + game + "/";
        InputStream[] tables = new InputStream[TABLES.length];
        int at = 0;
        for (int i = 0; i < entries; i++)
        {
            // Each central header has 46 fixed bytes and must begin with its signature before any
            // field is trusted.
            if (at + 46 > cdSize || cd.getInt(at) != 0x02014b50) throw new IOException("tools.zip has a damaged central directory");
            int method = cd.getShort(at + 10) & 0xffff;
            // This is the compressed size: the bytes read from the archive, not the table's
            // length.
            long size = cd.getInt(at + 20) & 0xffffffffL;
            int nameLen = cd.getShort(at + 28) & 0xffff;
            int extraLen = cd.getShort(at + 30) & 0xffff;
            int commentLen = cd.getShort(at + 32) & 0xffff;
            long header = cd.getInt(at + 42) & 0xffffffffL;
            if (at + 46 + nameLen > cdSize) throw new IOException("tools.zip has a damaged central directory");
            String name = new String(cd.array(), at + 46, nameLen, StandardCharsets.UTF_8);
            // The cursor advances before the name filter, so skipped entries still move past their
            // name, extra and comment.
            at += 46 + nameLen + extraLen + commentLen;
            if (!name.startsWith(dir)) continue;
            for (int t = 0; t < TABLES.length; t++)
                if (name.equals(dir + TABLES[t]))
                {
                    // Local headers and entry data must lie before the central directory.
                    if (header + 30 > cdOffset) throw new IOException("tools.zip: " + name + " lies outside the zip");
                    ByteBuffer local = read(zip, start + header, 30);
                    if (local.getInt(0) != 0x04034b50) throw new IOException("tools.zip: " + name + " has a damaged header");
                    // The data follows the local header's own name and its own extra, which may differ from the central directory entry's.
                    long data = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                    if (data + size > cdOffset) throw new IOException("tools.zip: " + name + " lies outside the zip");
                    // A later entry with the same name replaces an earlier one.
                    tables[t] = entry(name, method, read(zip, start + data, (int) size).array());
                }
        }
        // Tables not found stay null, and of() skips them.
        return of(tables);
    }

    /** The tables out of tools.zip read as a stream; reading stops once every table is found. */
    public static byte[] fromStream(InputStream zipStream, String game) throws IOException
    {
        String dir = "dm/games/" + game + "/";
        InputStream[] tables = new InputStream[TABLES.length];
        try (ZipInputStream zip = new ZipInputStream(zipStream))
        {
            int found = 0;
            // Stops reading the archive once as many tables as TABLES holds have been matched.
            for (ZipEntry e; found < TABLES.length && (e = zip.getNextEntry()) != null; )
                for (int t = 0; t < TABLES.length; t++)
                    if (e.getName().equals(dir + TABLES[t]))
                    {
                        ByteArrayOutputStream one = new ByteArrayOutputStream();
                        byte[] chunk = new byte[65536];
                        // read() returns -1 at the end of the current entry, which ends this copy.
                        for (int n; (n = zip.read(chunk)) > 0; ) one.write(chunk, 0, n);
                        tables[t] = new ByteArrayInputStream(one.toByteArray());
                        found++;
                    }
        }
        return of(tables);
    }

    /** One entry of the zip, stored or deflated, as the stream of its bytes. */
    private static InputStream entry(String name, int method, byte[] data) throws IOException
    {
        // Method 0 is stored, and method 8 is deflate. Any other method fails rather than yielding
        // garbage.
        if (method == 0) return new ByteArrayInputStream(data);
        if (method != 8) throw new IOException("tools.zip: " + name + " uses compression method " + method);
        // nowrap: zip entries hold raw deflate data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try
        {
            // Without the zlib wrapper the inflater needs one byte past the deflated data.
            byte[] padded = new byte[data.length + 1];
            System.arraycopy(data, 0, padded, 0, data.length);
            inflater.setInput(padded);
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
            byte[] chunk = new byte[65536];
            while (!inflater.finished())
            {
                int n = inflater.inflate(chunk);
                // No output while the inflater wants input means the data ended before the deflate
                // stream did. Throwing here keeps the loop from spinning.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IOException("tools.zip: " + name + " is cut short");
                out.write(chunk, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        }
        catch (DataFormatException e)
        {
            throw new IOException("tools.zip: " + name + " is damaged", e);
        }
        finally { inflater.end(); }
    }

    private static ByteBuffer read(FileChannel zip, long at, int length) throws IOException
    {
        // Zip fields are little-endian.
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        // A positional read may return fewer bytes than asked. It leaves the channel's own
        // position alone, so the offset comes from the buffer.
        while (buf.hasRemaining())
            if (zip.read(buf, at + buf.position()) < 0) throw new EOFException("tools.zip ends early");
        return buf;
    }

    private static byte[] bytes(String hex)
    {
        // Expects at least 16 hex digits, which KEY has already checked.
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
        return b;
    }
}
