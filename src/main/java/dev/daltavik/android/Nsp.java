package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An .nsp named where a .nup is read. Its contents are encrypted, so the app reads one only
 * through the importer, which makes a .nup of it when the game is built; here its PFS0 table is
 * read to tell the player what it is.
 */
final class Nsp {
    private Nsp() {}

    /** A file the app will not use, with a plain text for the player. */
    static class Refused extends IOException {
        final String plain;

        Refused(String plain, String message) {
            super(message);
            this.plain = plain;
        }

        Refused(String plain, String message, Throwable cause) {
            super(message, cause);
            this.plain = plain;
        }
    }

    /** The names in the file's PFS0 table. */
    static List<String> entries(File f) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            byte[] head = new byte[16];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (h.getInt(0) != 0x30534650) throw new IOException("not an NSP (no PFS0 at its start)");
            int count = h.getInt(4), names = h.getInt(8);
            if (count < 0 || count > 10000 || names < 0 || names > (1 << 20))
                throw new IOException("its PFS0 table is damaged");
            byte[] table = new byte[count * 24 + names];
            in.readFully(table);
            ByteBuffer t = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int at = count * 24 + t.getInt(i * 24 + 16), end = at;
                while (end < table.length && table[end] != 0) end++;
                out.add(new String(table, at, end - at, StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    static Nup open(File f) throws IOException {
        for (String name : entries(f)) {
            if (name.endsWith(".ncz"))
                throw new Refused("This NSP is a compressed dump. Decompress it to a plain .nsp, then add it again.",
                        f.getName() + " holds " + name + " (compressed dump)");
        }
        throw new Refused("The app reads an .nsp by building the game from it. Build the game; "
                + "it makes a .nup that is read in place.", f.getName() + ": an .nsp is read only by the importer");
    }
}
