package dev.peanuts.pack;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Makes a pack's .orig.bin when the pack lacks one, from the game's module and the pack's
 * .patched.bin and .changed.tsv.
 * <p>
 * The module's code is read (LZ4-decompressed when stored so), checked against the build id of
 * the changed-list and, where the header has one, its SHA-256. Outside the listed runs the
 * patched file must equal the module byte for byte; inside them the module's bytes are what is
 * kept. The result is written as .orig.bin.part and renamed to .orig.bin once it is complete.
 */
public final class OrigFill {

	/** How far back an LZ4 match can reach, and the size of the read buffers. */
	private static final int WINDOW = 65536;

	/**
	 * The decompression buffer: full slices of it are handed to the check, keeping its last
	 * {@link #WINDOW} bytes for matches to reach back into.
	 */
	private static final int CAP = 2_097_152;

	/** Where a .orig.bin is first written, until all of it is there. */
	public static final String PART = ".orig.bin.part";

	private OrigFill() { }

	/**
	 * The pack's changed-list as a table: the build its runs belong to (the BUILD_ID line), and
	 * the runs in file order. Blank and # lines are skipped. A list with a line that cannot be
	 * read, with runs that are not whole instructions, or with runs out of order is refused.
	 */
	static Table table(File changed, String name) throws IOException {
		Table table = new Table();
		byte[] list = Files.readAllBytes(changed.toPath());
		long end = 0;
		int row = 0;
		// split drops trailing empty strings, so a final line feed adds no row. row counts every
		// line, blank and comment ones too, so messages name the file's own line numbers.
		for (String line : new String(list, StandardCharsets.UTF_8).split("\n")) {
			row++;
			/* a CR before the line feed is not part of the line */
			if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
			/* "# BUILD_ID<TAB>id": read before the other comment lines are skipped */
			if (line.startsWith("# BUILD_ID")) {
				String[] cells = line.split("\t");
				// Lower-cased to match the module's id, which make writes with %02x. A later
				// BUILD_ID line replaces an earlier one. A line with no id cell leaves "", which
				// is refused below.
				table.buildId = cells.length > 1
						? cells[1].trim().toLowerCase(Locale.ROOT) : "";
				continue;
			}
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			long offset, length;
			try {
				String[] cells = line.split("\t");
				// Fewer than two cells goes the same way as a bad number, into one message.
				if (cells.length < 2) throw new NumberFormatException();
				// hex also accepts a sign. A negative length fails the test below, and a negative
				// offset fails the order test because end starts at 0.
				offset = hex(cells[0]);
				length = hex(cells[1]);
			} catch (NumberFormatException e) {
				throw new Refused(name + ".changed.tsv line " + row + " is not an offset and a length");
			}
			/* runs are whole 4-byte instructions */
			if (length <= 0 || length > Integer.MAX_VALUE
					|| offset % 4 != 0 || length % 4 != 0)
				throw new Refused(name + ".changed.tsv line " + row + " is not whole"
						+ " instructions (" + hexText(offset) + ", " + hexText(length) + ")");
			/* runs must be in order and must not overlap */
			if (offset < end) throw new Refused(name + ".changed.tsv line " + row + " starts at "
					+ hexText(offset) + ", before the end of the run above it (" + hexText(end) + ")");
			// The arrays double from 1024 when full. The length cap above keeps the int cast of
			// the length exact.
			if (table.count == table.offsets.length) {
				table.offsets = Arrays.copyOf(table.offsets, table.count * 2);
				table.lengths = Arrays.copyOf(table.lengths, table.count * 2);
			}
			table.offsets[table.count] = offset;
			table.lengths[table.count++] = (int) length;
			table.bytes += length;
			// Touching runs are allowed: a run may start exactly where the one above ends.
			end = offset + length;
		}
		// A list with a BUILD_ID and no runs is accepted. Then every code byte must match, and the
		// .orig.bin is empty.
		if (table.buildId == null || table.buildId.isEmpty())
			throw new Refused(name + ".changed.tsv has no BUILD_ID line: the build its runs belong to is unknown");
		// The total becomes the size of one byte array in Check, so it is kept just under
		// Integer.MAX_VALUE.
		if (table.bytes > Integer.MAX_VALUE - 16)
			throw new Refused(name + ".changed.tsv lists " + table.bytes + " bytes: not a table of the rewriter's");
		return table;
	}

	/**
	 * Makes {@code base}.orig.bin in {@code dir} from the game's module and the pack's
	 * .patched.bin and .changed.tsv. Returns its size in bytes, or -1 when there already is one.
	 */
	public static long fill(File dir, String base, Module main, String kind) throws IOException {
		File orig = new File(dir, base + ".orig.bin");
		File changed = new File(dir, base + ".changed.tsv");
		File patched = new File(dir, base + ".patched.bin");
		// An existing .orig.bin is left as it is. A .part left by an earlier fill is simply
		// overwritten below.
		if (orig.isFile()) return -1L;
		if (!changed.isFile())
			throw new Refused("the pack has no " + changed.getName() + " (made before the"
					+ " rewriter listed what it changed): only a rebuild makes " + orig.getName());
		if (!patched.isFile()) throw new Refused("the pack has no " + patched.getName());
		Table table = table(changed, base);
		byte[] module;
		try (InputStream in = main.open();
				InputStream after = new BufferedInputStream(new FileInputStream(patched), WINDOW)) {
			// Both streams are closed before anything is written. Only the module's bytes of the
			// runs come back, in run order, so the result's size is the table's byte total, not
			// the module's.
			module = make(in, after, patched.length(), table, base, kind);
		}
		/* written under another name first, so .orig.bin is never there half written */
		File part = new File(dir, base + PART);
		try {
			try (FileOutputStream out = new FileOutputStream(part)) {
				out.write(module);
				// Synced before the rename, so the bytes are on the storage before .orig.bin names
				// them.
				out.getFD().sync();
			}
			// renameTo reports failure by returning false. An .orig.bin that appeared since the
			// check above is not overwritten; it goes to the catch.
			if (orig.isFile() || !part.renameTo(orig))
				throw new IOException(orig.isFile() ? "it appeared meanwhile" : "the rename failed");
		} catch (IOException e) {
			// The part file goes on any failure. An .orig.bin made meanwhile by another fill turns
			// the failure into -1.
			part.delete();
			/* one made meanwhile by another fill is as good */
			if (!orig.isFile())
				throw new Refused(orig.getName() + " cannot be written (" + e.getMessage() + ")");
			return -1L;
		}
		return module.length;
	}

	/**
	 * Reads the module's NSO header and code, checks them against the table and the patched
	 * file, and returns the module's bytes of the listed runs.
	 */
	static byte[] make(InputStream module, InputStream after, long afterLength, Table table, String base, String kind)
			throws IOException {
		byte[] header = new byte[256];
		// The header is 256 bytes starting "NSO0". Its fields are read little-endian as unsigned
		// 32-bit values.
		if (readFully(module, header, 0, 256) < 256 || header[0] != 'N' || header[1] != 'S'
				|| header[2] != 'O' || header[3] != '0')
			throw new Refused(kind + " is not an NSO");
		long flags = readUInt32(header, 12);
		long codeFileStart = readUInt32(header, 16);
		long textRegionStart = readUInt32(header, 20);
		long codeSize = readUInt32(header, 24);
		/* the stored size when compressed, the size itself when not */
		long stored = (flags & 1) != 0 ? readUInt32(header, 96) : codeSize;
		/* the module's build id, to match the one of the changed-list */
		StringBuilder buildId = new StringBuilder();
		// Bytes 64 to 79, as 32 lower-case hex digits, the form table stores.
		for (int i = 0; i < 16; i++)
			buildId.append(String.format(Locale.ROOT, "%02x", header[64 + i] & 0xFF));
		// The build is compared before the layout is checked, so a pack for another version is
		// told so first.
		if (!buildId.toString().equals(table.buildId))
			throw new Refused("the pack's " + base + " is of build " + table.buildId + ", the game's file"
					+ " is " + buildId + ": another version of the game than the pack was built from");
		// A codeSize within int lets the code go in int slices. The code must start after the
		// header, and the stored size cannot exceed the size it unpacks to.
		if (textRegionStart != 0 || codeSize > Integer.MAX_VALUE || codeFileStart < 256 || stored > codeSize)
			throw new Refused(kind + ": the NSO's code segment is not one this reads");
		/* the newer compression is not read here */
		if ((flags & 1) != 0 && (flags & 0x80) != 0)
			throw new Refused(kind + " stores its code in the newer compression (ZBIC), which the app reads"
					+ " only while it builds: only a rebuild makes " + base + ".orig.bin");
		// Runs are in order and do not overlap, so the end of the last run is the furthest any run
		// reaches.
		if (table.count > 0 && table.offsets[table.count - 1] + table.lengths[table.count - 1] > codeSize)
			throw new Refused(base + ".changed.tsv names " + hexText(table.offsets[table.count - 1])
					+ "+" + hexText(table.lengths[table.count - 1]) + ", past the end of the code ("
					+ hexText(codeSize) + ")");
		// The patched file may be longer than the code; only its first codeSize bytes are read.
		if (afterLength < codeSize)
			throw new Refused(base + ".patched.bin has " + hexText(afterLength)
					+ " bytes, less than the code (" + hexText(codeSize) + "): the pack is damaged");
		// The header is already read, so the code starts codeFileStart - 256 bytes further on.
		skipFully(module, codeFileStart - 256, kind);
		Check check = new Check(after, table, base);
		if ((flags & 1) != 0) lz4(module, stored, codeSize, check, kind);
		else {
			byte[] buffer = new byte[WINDOW];
			for (long at = 0; at < codeSize; ) {
				int n = (int) Math.min(buffer.length, codeSize - at);
				if (readFully(module, buffer, 0, n) < n)
					throw new Refused(kind + " ends inside its code: the file is cut short or damaged");
				check.take(buffer, 0, n);
				at += n;
			}
		}
		// The uncompressed path always takes exactly codeSize; LZ4 data that ends early is caught
		// here.
		if (check.at != codeSize)
			throw new Refused(kind + ": the code decompresses to " + hexText(check.at)
					+ " bytes, not the " + hexText(codeSize) + " of the header: the file is damaged");
		/* the header's SHA-256 of the code, where its flag says it has one */
		if ((flags & 8) != 0
				&& !Arrays.equals(check.sha.digest(), Arrays.copyOfRange(header, 160, 192)))
			throw new Refused(kind + ": the code does not match its SHA-256 in the header: the file is damaged");
		return check.out;
	}

	/**
	 * The game's module file.
	 */
	public interface Module {
		/** Opens a fresh stream at the module, at its first byte. */
		InputStream open() throws IOException;
	}

	/** Why a pack's .orig.bin cannot be made from its files. */
	public static final class Refused extends IOException {
		public Refused(String message) {
			super(message);
		}
	}

	/**
	 * Takes the module's code in order: hashes it, compares it with the patched file outside
	 * the changed runs, and keeps the module's bytes inside them.
	 */
	private static final class Check {

		final byte[] out;
		final MessageDigest sha;
		final Table table;
		final InputStream patched;
		final String name;
		/** The patched file's bytes for the slice being taken; grown on demand. */
		byte[] buffer = new byte[WINDOW];
		/** How much of the code has been taken. */
		long at;
		/** Where the kept bytes are at, and which run is next. */
		int pos, run;

		Check(InputStream patched, Table table, String name) {
			this.patched = patched;
			this.table = table;
			this.name = name;
			// table keeps the byte total below Integer.MAX_VALUE, so the cast is exact.
			this.out = new byte[(int) table.bytes];
			try {
				this.sha = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Takes n bytes of the module beginning at i (and feeds them to the hash). */
		void take(byte[] b, int i, int n) throws IOException {
			sha.update(b, i, n);
			// Slices are at most CAP bytes, so the buffer grows at most to that.
			if (buffer.length < n) buffer = new byte[n];
			/* the same stretch of the patched file */
			if (readFully(patched, buffer, 0, n) < n)
				throw new Refused(name + ".patched.bin ends inside the code: the pack is damaged");
			// from and to are positions in the code; from - at is the position in this slice.
			long from = at, to = from + n;
			while (from < to) {
				/* skip the runs that end before this point */
				while (run < table.count && table.offsets[run] + table.lengths[run] <= from) run++;
				// Past the last run, everything left is compared.
				long runAt = run < table.count ? table.offsets[run] : Long.MAX_VALUE;
				long runEnd = run < table.count ? runAt + table.lengths[run] : Long.MAX_VALUE;
				int m;
				if (from < runAt) {
					/* outside the runs: the patched file must equal the module */
					m = (int) (Math.min(runAt, to) - from);
					int moduleAt = (int) (from - at) + i, patchedAt = (int) (from - at);
					if (!ByteBuffer.wrap(b, moduleAt, m).equals(ByteBuffer.wrap(buffer, patchedAt, m))) {
						int differs = 0;
						while (b[moduleAt + differs] == buffer[patchedAt + differs]) differs++;
						// The position is rounded down to its instruction: a difference at 0x1237
						// is reported at 0x1234.
						throw new Refused(this.name + ".patched.bin differs from the game's file at "
								+ hexText((from + differs) & ~3L) + ", outside the runs of "
								+ this.name + ".changed.tsv: the pack's code is not made from this file"
								+ " (a mod's module, or a damaged pack)");
					}
				} else {
					/* inside a run: the module's bytes are kept */
					m = (int) (Math.min(runEnd, to) - from);
					// make has checked that every run ends within the code, so pos ends at the
					// table's byte total.
					System.arraycopy(b, (int) (from - at) + i, out, pos, m);
					pos += m;
				}
				from += m;
			}
			at = to;
		}
	}

	/** The runs of a changed-list, and the build they belong to. */
	static final class Table {
		int count;
		long bytes;
		long[] offsets = new long[1024];
		int[] lengths = new int[1024];
		/** The build id the list names. */
		String buildId;
	}

	/**
	 * Decompresses LZ4 block data of {@code length} stored bytes into at most {@code codeSize}
	 * bytes, handing them to the check in slices. The last sequence has no match.
	 */
	private static void lz4(InputStream in, long length, long codeSize, Check check, String kind) throws IOException {
		In source = new In(in, length, kind);
		// end is the buffer's fill, and mark is the start of what the check has not yet taken. at
		// counts the whole code, not the buffer.
		byte[] out = new byte[CAP];
		long at = 0;
		int end = 0, mark = 0;
		while (source.left > 0) {
			int token = source.read();
			/* the literal run */
			long literal = token >>> 4;
			if (literal == 15) {
				int more;
				do {
					more = source.read();
					literal += more;
				} while (more == 255);
			}
			long literalEnd = at + literal;
			// Checked before any literal is read, so a damaged count cannot grow the output past
			// the header's size.
			if (literalEnd > codeSize)
				throw new Refused(kind + ": the code decompresses to more than the " + hexText(codeSize)
						+ " bytes of the header: the file is damaged");
			while (literal > 0) {
				// A full buffer is handed on, then its last WINDOW bytes move to the front and
				// mark skips them, so they are not handed twice. After a first flush of 2,097,152
				// bytes, each later one hands 2,031,616.
				if (end == CAP) {
					check.take(out, mark, end - mark);
					/* keep the last window for matches to reach back into */
					System.arraycopy(out, CAP - WINDOW, out, 0, WINDOW);
					end = mark = WINDOW;
				}
				int n = (int) Math.min(literal, CAP - end);
				source.read(out, end, n);
				end += n;
				literal -= n;
			}
			// Stored bytes ending right after the literals close the block; ending anywhere else
			// makes In refuse.
			if (source.left == 0) break; /* the last sequence has no match */
			/* the match */
			int offset = source.read() | source.read() << 8;
			// The low nibble plus 4 is the match length, extended like the literal count: 15, 255,
			// 3 gives 19 + 255 + 3 = 277.
			long match = (token & 0x0F) + 4;
			if ((token & 0x0F) == 15) {
				int more;
				do {
					more = source.read();
					match += more;
				} while (more == 255);
			}
			/* a match may not reach before the start of the code */
			if (offset == 0 || offset > Math.min(literalEnd, 65535))
				throw new Refused(kind + ": the code does not decompress (a match before its start):" +
						" the file is damaged");
			at = literalEnd + match;
			if (at > codeSize)
				throw new Refused(kind + ": the code decompresses to more than the " + hexText(codeSize)
						+ " bytes of the header: the file is damaged");
			while (match > 0) {
				if (end == CAP) {
					check.take(out, mark, end - mark);
					System.arraycopy(out, CAP - WINDOW, out, 0, WINDOW);
					end = mark = WINDOW;
				}
				// With offset >= n, source and target do not overlap, so arraycopy is used.
				// System.arraycopy copies overlapping ranges as if through a temporary array,
				// which would not repeat the bytes this match writes. An offset of 1 therefore has
				// to go byte by byte, spreading one byte over the run.
				int n = (int) Math.min(match, CAP - end);
				/* an overlapping match is copied forward, one byte at a time */
				if (offset >= n) System.arraycopy(out, end - offset, out, end, n);
				else for (int i = 0; i < n; i++) out[end + i] = out[end - offset + i];
				end += n;
				match -= n;
			}
		}
		// The rest, possibly nothing, goes to the check after the last sequence.
		check.take(out, mark, end - mark);
	}

	/**
	 * Reads up to len bytes, as many as the source has; returns how many were read.
	 */
	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		// The count is short only at the end of the stream; callers compare it to refuse a cut
		// file.
		int got = 0;
		while (got < len) {
			int n = in.read(b, off + got, len - got);
			if (n < 0) break;
			got += n;
		}
		return got;
	}

	/** Skips past n bytes, or says the file is cut short where they were to be. */
	private static void skipFully(InputStream in, long n, String kind) throws IOException {
		byte[] scrap = null;
		while (n > 0) {
			// skip may return 0 before the end. A read then tells the real end (-1) from a stream
			// that just skipped nothing; the scrap buffer is WINDOW >> 2, 16,384 bytes.
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (scrap == null) scrap = new byte[WINDOW >> 2];
				skipped = in.read(scrap, 0, (int) Math.min(scrap.length, n));
				if (skipped < 0)
					throw new EOFException(kind + " ends before its code: the file is cut short or damaged");
			}
			n -= skipped;
		}
	}

	/**
	 * The stored bytes of the compressed code, read through a buffer and counted down.
	 */
	private static final class In {

		final InputStream in;
		/** The stored bytes not yet read. */
		long left;
		final byte[] buf = new byte[WINDOW];
		int at, end;
		private final String kind;

		In(InputStream in, long left, String kind) {
			this.in = in;
			this.left = left;
			this.kind = kind;
		}

		/** Refills the buffer, or says the stored bytes or the file end too early. */
		private void more() throws IOException {
			// left at 0 inside a sequence means the stored size ended mid-sequence.
			if (left <= 0)
				throw new Refused(kind + ": the code does not decompress (its stored bytes end inside a sequence):"
						+ " the file is damaged");
			at = 0;
			// Never reads past the stored bytes, so nothing after the code is consumed.
			end = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (end <= 0) throw new Refused(kind + " ends inside its code: the file is cut short or damaged");
		}

		int read() throws IOException {
			if (at == end) more();
			left--;
			return buf[at++] & 0xFF;
		}

		void read(byte[] out, int o, int n) throws IOException {
			while (n > 0) {
				if (at == end) more();
				int c = Math.min(n, end - at);
				System.arraycopy(buf, at, out, o, c);
				at += c;
				o += c;
				n -= c;
				left -= c;
			}
		}
	}

	private static long readUInt32(byte[] h, int i) {
		return (h[i] & 0xFFL) | (h[i + 1] & 0xFFL) << 8 | (h[i + 2] & 0xFFL) << 16
				| (h[i + 3] & 0xFFL) << 24;
	}

	private static long hex(String s) {
		s = s.trim();
		// Radix 16 with an optional 0x or 0X; Long.parseLong also accepts a leading sign.
		return Long.parseLong(s.startsWith("0x") || s.startsWith("0X") ? s.substring(2) : s, 16);
	}

	private static String hexText(long n) {
		return "0x" + Long.toHexString(n);
	}
}
