package dev.peanuts.mods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Aligned Resources Container (SARC), optionally wrapped in Yaz0.
 *
 * <p>Not every byte survives a round trip, and repacking need not give the
 * same file. Kept: the names, the name hashes, the contents, the alignment of
 * each file, the order and the hash key.
 */
public final class Sarc {

	/** One file, with its name hash and the alignment the archive wants of it. */
	public final static class Entry {
		public final int    hash;
		public final String name;
		public byte[]       data;
		final int           align;

		Entry(int hash, String name, byte[] data, int align) {
			this.hash = hash;
			this.name = name;
			this.data = data;
			this.align = align;
		}
	}

	private int       hashKey;
	private int       dataAlign;
	public final List<Entry> files = new ArrayList<>();

	// ---- read -----------------------------------------------------------------

	public static Sarc read(byte[] file) throws IOException {
		file = yaz0(file);
		ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		// A big-endian archive reads its byte-order mark as 0xFFFE here and is rejected.
		if (file.length < 32 || in.getInt(0) != 0x43524153 || (in.getShort(6) & 0xFFFF) != 0xFEFF)
			throw new IOException("not a little-endian SARC archive"); //$NON-NLS-1$
		int sarcSize = in.getShort(4) & 0xFFFF;                        // header size; SFAT follows it
		int dataBase = in.getInt(12);                                  // offset → absolute position
		if (in.getInt(sarcSize) != 0x54414653)
			throw new IOException("SARC: no SFAT"); //$NON-NLS-1$
		int entries  = in.getShort(sarcSize + 6) & 0xFFFF;
		Sarc sarc    = new Sarc();
		sarc.hashKey = in.getInt(sarcSize + 8);
		// The data start's lowest set bit becomes the alignment of the data block on write.
		sarc.dataAlign = lowBit(dataBase);

		int sfat = sarcSize + 12;
		int sfnt = sfat + entries * 16;
		if (in.getInt(sfnt) != 0x544E_4653)
			throw new IOException("SARC: no SFNT"); //$NON-NLS-1$
		int names = sfnt + 8;

		for (int i = 0 ; i < entries ; i++) {
			int base = sfat + i * 16;
			int nameWord  = in.getInt(base + 4);
			int dataStart = in.getInt(base + 8);
			int dataEnd   = in.getInt(base + 12);
			String name = null;
			if ((nameWord & 0x01000000) != 0) {
				// The low 16 bits give the name's start in 4-byte words from the start of the name
				// table.
				int pos = names + (nameWord & 0xFFFF) * 4;
				int end = pos;
				while (file[end] != 0) end++;
				name = new String(file, pos, end - pos, StandardCharsets.UTF_8);
			}
			if (dataStart < 0 || dataEnd < dataStart || dataBase + dataEnd > file.length)
				throw new IOException("SARC: a file outside the archive"); //$NON-NLS-1$
			byte[] data = new byte[dataEnd - dataStart];
			System.arraycopy(file, dataBase + dataStart, data, 0, data.length);
			// Alignment is inferred from the offset's lowest set bit, capped at 0x1000; an offset
			// of 0x180 gives 0x80, and 0 gives 0x1000.
			sarc.files.add(new Entry(in.getInt(base), name, data, Math.min(lowBit(dataStart), 0x1000)));
		}
		return sarc;
	}

	/** Looks a file up by name, {@code null} when the archive has no such one. */
	public Entry get(String name) {
		for (Entry e : files) if (name.equals(e.name)) return e;
		return null;
	}

	// ---- write ----------------------------------------------------------------

	public byte[] write() {
		// Names first, because they can only be measured by writing them out
		ByteArrayOutputStream name = new ByteArrayOutputStream();
		int[] nameOffset = new int[files.size()];
		for (int i = 0 ; i < files.size() ; i++) {
			if (files.get(i).name == null) continue;
			// Name offsets count 4-byte words, not bytes, matching how read scales them.
			nameOffset[i] = name.size() / 4;
			byte[] s = files.get(i).name.getBytes(StandardCharsets.UTF_8);
			name.write(s, 0, s.length);
			// The do-while always writes at least one terminator, so "abcd" takes 8 bytes, and
			// every name starts on a 4-byte boundary.
			do name.write(0); while (name.size() % 4 != 0);
		}

		// Front matter, and behind it where the files go
		int sfat    = 0x20;
		int sfnt    = sfat + files.size() * 16;
		int headers = sfnt + 8 + name.size();
		int fileBase = align(headers, Math.max(dataAlign, 4));
		int[] fileOffset = new int[files.size()];
		int fileEnd = 0;
		for (int i = 0 ; i < files.size() ; i++) {
			// The floor of 1 keeps align from dividing by zero.
			fileEnd = align(fileEnd, Math.max(files.get(i).align, 1));
			fileOffset[i] = fileEnd;
			fileEnd += files.get(i).data.length;
		}

		int total = fileBase + fileEnd;
		ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(0, 0x43524153).putShort(4, (short) 0x14).putShort(6, (short) 0xFEFF)
		   .putInt(8, total).putInt(12, fileBase).putShort(16, (short) 0x0100);

		out.putInt(20, 0x54414653).putShort(24, (short) 0xC).putShort(26, (short) files.size())
		   .putInt(28, hashKey);
		for (int i = 0 ; i < files.size() ; i++) {
			Entry e = files.get(i);
			int b = 32 + i * 16;
			out.putInt(b, e.hash)
			   .putInt(b + 4, e.name == null ? 0 : (0x01000000 | nameOffset[i]))
			   .putInt(b + 8, fileOffset[i])
			   .putInt(b + 12, fileOffset[i] + e.data.length);
		}

		out.putInt(32 + files.size() * 16, 0x544E4653).putShort(32 + files.size() * 16 + 4, (short) 8);
		((Buffer) out).position(sfnt + 8);
		out.put(name.toByteArray());
		for (int i = 0 ; i < files.size() ; i++) {
			((Buffer) out).position(fileBase + fileOffset[i]);
			out.put(files.get(i).data);
		}
		return out.array();
	}

	// ---- Yaz0 -----------------------------------------------------------------

	/**
	 * Decompresses a Yaz0 stream, or hands back what it is given when it is
	 * not Yaz0.
	 */
	public static byte[] yaz0(byte[] file) throws IOException {
		if (file.length < 16 || file[0] != 'Y' || file[1] != 'a' || file[2] != 'z' || file[3] != '0')
			return file;
		int size = ((file[4] & 0xFF) << 24) | ((file[5] & 0xFF) << 16) | ((file[6] & 0xFF) << 8) | (file[7] & 0xFF);
		if (size < 0 || size > 0x1000_0000)
			throw new IOException("Yaz0: a stream of " + size + " bytes"); //$NON-NLS-1$
		byte[] out = new byte[size];
		int src = 16, dst = 0;
		try {
			while (dst < size) {
				int type = file[src++] & 0xFF;
				// Flag bits are read from the top bit down, and a group may end early once the
				// output is full.
				for (int bit = 0 ; bit < 8 && dst < size ; bit++, type <<= 1) {
					if ((type & 0x80) != 0) {
						out[dst++] = file[src++];
						continue;
					}
					int b1 = file[src++] & 0xFF, b2 = file[src++] & 0xFF;
					int length = b1 >> 4, back = ((b1 & 0xF) << 8) | b2, repeat;
					// A zero length nibble takes the count from a third byte plus 0x12 (0x12 to
					// 0x111); otherwise the count is the nibble plus 2 (3 to 17).
					if (length == 0) repeat = (file[src++] & 0xFF) + 0x12;
					else             repeat = length + 2;
					// Copies run a byte at a time and may overlap what they write, so back 0
					// repeats the last byte over the whole run.
					int from = dst - back - 1;
					for (int j = 0 ; j < repeat ; j++) out[dst++] = out[from++];
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new IOException("a damaged Yaz0 stream"); //$NON-NLS-1$
		}
		return out;
	}

	/**
	 * Wraps data in Yaz0 without compressing it: every group it writes is the
	 * 8 bytes as they come.
	 */
	public static byte[] yaz0Stored(byte[] sarc) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(sarc.length + sarc.length / 8 + 24);
		byte[] head = { 'Y', 'a', 'z', '0' };
		out.write(head, 0, 4);
		// The size is big-endian; write keeps only the low 8 bits of each shift.
		out.write(sarc.length >>> 24); out.write(sarc.length >>> 16);
		out.write(sarc.length >>> 8);  out.write(sarc.length);
		for (int i = 0 ; i < 8 ; i++) out.write(0);
		for (int src = 0 ; src < sarc.length ; src += 8) {
			// A short last group still has all eight flag bits set; the decoder stops at the
			// declared size before using the extras.
			out.write(0xFF);                       // eight blocks, every one of them literal
			out.write(sarc, src, Math.min(8, sarc.length - src));
		}
		return out.toByteArray();
	}

	/** The weight of the lowest bit — the largest alignment the offset allows. */
	private static int lowBit(int value) {
		return value == 0 ? 0x1000 : Integer.lowestOneBit(value);
	}

	private static int align(int value, int to) {
		// align(0x45, 0x10) gives 0x50; a value already aligned stays the same.
		return (value + to - 1) / to * to;
	}
}
