/*
 * Edits BNTX texture containers held as byte arrays. It finds textures by name, copies pixel data
 * between textures of the same shape in place, or appends a texture by rebuilding the whole file.
 * copyTexture patches the target array directly. addTexture and replaceTexture go through find and
 * then write, which parses and checks the header, string table, texture info blocks and data
 * block. write then lays them out again with the new name, a rebuilt name dictionary, shifted data
 * pointers and a new relocation table. All values are little-endian and go through buffers that
 * wrap the caller's arrays.
 */
package dev.peanuts.mods;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Bntx {
	/**
	 * Byte offsets inside a texture info block; the header code also uses several of them as plain
	 * numbers, such as 36 for the texture count and 40 for the pointer table.
	 */
	private static final int DIM = 17;
	private static final int TILE = 18;
	private static final int MIPS = 22;
	private static final int FORMAT = 28;
	private static final int WIDTH = 36;
	private static final int HEIGHT = 40;
	private static final int DEPTH = 44;
	private static final int ARRAY = 48;
	private static final int BLOCK_HEIGHT = 52;
	private static final int SIZE = 80;
	private static final int ALIGN = 84;
	private static final int CHANNELS = 88;
	private static final int NAME = 96;
	private static final int MIP_OFFSETS = 112;
	private static final int USER_DATA = 120;
	private static final int TEXTURE = 128;
	private static final int VIEW = 136;
	private static final int USER_DIC = 152;
	private static final int MIP_ARRAY = 672;

	private Bntx() {
	}

	/**
	 * Overwrites the named target texture's pixel data with the source's, then copies format,
	 * block height, size, alignment and channel fields. It returns false without writing if either
	 * name is missing or the shapes differ. Both textures need exactly one mip level and the same
	 * dimension byte, tile mode, width, height, depth and array count.
	 */
	public static boolean copyTexture(byte[] target, String targetName, byte[] source, String sourceName) {
		int targetOffset = find(target, targetName);
		int sourceOffset = find(source, sourceName);
		if (targetOffset < 0 || sourceOffset < 0) {
			return false;
		}

		// The buffer wraps target itself, so the putInt calls below change the caller's array.
		var buffer = littleEndian(target);
		var sourceBuffer = littleEndian(source);
		if (target[targetOffset + DIM] != source[sourceOffset + DIM]
				|| buffer.getShort(targetOffset + TILE) != sourceBuffer.getShort(sourceOffset + TILE)
				|| buffer.getShort(targetOffset + MIPS) != 1
				|| sourceBuffer.getShort(sourceOffset + MIPS) != 1) {
			return false;
		}
		for (int field : new int[] { WIDTH, HEIGHT, DEPTH, ARRAY }) {
			if (buffer.getInt(targetOffset + field) != sourceBuffer.getInt(sourceOffset + field)) {
				return false;
			}
		}

		// MIP_OFFSETS holds a pointer to the mip pointer array, whose first entry is the file
		// offset of the pixel data.
		long targetData = buffer.getLong((int) buffer.getLong(targetOffset + MIP_OFFSETS));
		long sourceData = sourceBuffer.getLong((int) sourceBuffer.getLong(sourceOffset + MIP_OFFSETS));
		int length = sourceBuffer.getInt(sourceOffset + SIZE);
		int align = sourceBuffer.getInt(sourceOffset + ALIGN);
		// The source data must fit in the room the target had, and the target data offset must be
		// a multiple of the source alignment; for example 0x2000 passes with an alignment of
		// 0x200.
		if (length <= 0 || length > buffer.getInt(targetOffset + SIZE)
				|| sourceData + length > source.length
				|| align <= 0 || targetData % align != 0) {
			return false;
		}

		System.arraycopy(source, (int) sourceData, target, (int) targetData, length);
		for (int field : new int[] { FORMAT, BLOCK_HEIGHT, SIZE, ALIGN, CHANNELS }) {
			buffer.putInt(targetOffset + field, sourceBuffer.getInt(sourceOffset + field));
		}
		return true;
	}

	/**
	 * Returns a rebuilt copy of target with the source texture appended under targetName. It
	 * returns null if the source name is missing, targetName already exists or the data range
	 * falls outside source. Only SIZE bytes from the first mip pointer are copied.
	 */
	public static byte[] addTexture(byte[] target, String targetName, byte[] source, String sourceName) {
		int offset = find(source, sourceName);
		if (offset < 0 || find(target, targetName) >= 0) {
			return null;
		}

		var sourceBuffer = littleEndian(source);
		long dataOffset = sourceBuffer.getLong((int) sourceBuffer.getLong(offset + MIP_OFFSETS));
		long dataSize = sourceBuffer.getInt(offset + SIZE);
		if (dataOffset < 0 || dataSize <= 0 || dataSize + dataOffset > source.length) {
			return null;
		}
		byte[] data = Arrays.copyOfRange(source, (int) dataOffset, (int) (dataSize + dataOffset));
		return write(target, targetName, source, offset, data);
	}

	/**
	 * Hides the existing texture by setting the first byte of its name to '-' in a clone, then
	 * adds the source texture under the original name. The old entry stays in the file under the
	 * changed name. If that name already began with '-', find still matches it and addTexture
	 * returns null.
	 */
	public static byte[] replaceTexture(byte[] target, String targetName, byte[] source, String sourceName) {
		int offset = find(target, targetName);
		if (offset < 0 || targetName.isEmpty()) {
			return null;
		}

		byte[] patched = target.clone();
		var buffer = littleEndian(target);
		// NAME points to a string entry with a 2-byte length first, so +2 is the first character.
		var name = (int) buffer.getLong(offset + NAME);
		patched[name + 2] = '-';
		return addTexture(patched, targetName, source, sourceName);
	}

	/**
	 * Returns the offset of the texture info block named name, or -1. Each name is a 2-byte length
	 * followed by UTF-8 bytes. A pointer that leaves the array or lacks the texture magic ends the
	 * search with -1, even if a later entry would match.
	 */
	static int find(byte[] data, String name) {
		if (data.length < 64 || data[0] != 'B' || data[1] != 'N' || data[2] != 'T' || data[3] != 'X') {
			return -1;
		}
		var buffer = littleEndian(data);
		int count = buffer.getInt(WIDTH);
		long list = buffer.getLong(HEIGHT);
		for (int i = 0; i < count; i++) {
			int texture = (int) buffer.getLong((int) list + 8 * i);
			if (texture < 0 || texture + TEXTURE > data.length
					|| data[texture] != 'B' || data[texture + 1] != 'R' || data[texture + 2] != 'T' || data[texture + 3] != 'I') {
				return -1;
			}
			int nameOffset = (int) buffer.getLong(texture + NAME);
			int decodedLength = buffer.getShort(nameOffset) & 0xffff;
			if (new String(data, nameOffset + 2, decodedLength, StandardCharsets.UTF_8).equals(name)) {
				return texture;
			}
		}
		return -1;
	}

	/**
	 * Rebuilds a whole container from source. If targetName is not null, it appends one texture
	 * copied from texture at offset, with pixel bytes data; if null, it only lays out the existing
	 * textures again. It returns null unless the pointer table is at 0x198, each info block has
	 * the fixed internal layout and one data block follows them.
	 */
	static byte[] write(byte[] source, String targetName, byte[] texture, int offset, byte[] data) {
		if (source.length < 0x198 || source[0] != 'B' || source[1] != 'N' || source[2] != 'T' || source[3] != 'X') {
			return null;
		}
		var input = littleEndian(source);
		int inputCount = input.getInt(WIDTH);
		int inputTable = (int) input.getLong(HEIGHT);
		int inputNameDirectory = (int) input.getLong(ARRAY);
		// The short at 22 locates the string table; the int at 24 bounds the data block and is
		// rewritten later to the relocation table position.
		int relocationTable = input.getShort(MIPS) & 0xffff;
		int fileSize = input.getInt(MIPS + 2);
		// Header byte 14 holds the log2 of the file alignment, so 12 gives 4096.
		int align = 1 << source[14];
		// "_STR" string table and "BRTD" data block
		if (inputTable != 0x198 || inputCount < 0 || relocationTable + 24 > source.length
				|| input.getInt(relocationTable) != 0x5254535f || inputNameDirectory < 0
				|| inputNameDirectory + 16 > fileSize || fileSize > source.length
				|| input.getInt(inputNameDirectory) != 0x44545242) {
			return null;
		}

		var oldNames = new ArrayList<Integer>();
		var oldNameBytes = new ArrayList<byte[]>();
		// String entries start 24 bytes into the string table, after the count at +16.
		int namePosition = relocationTable + 24;
		int nameCount = input.getInt(relocationTable + 16);
		for (int i = 0; i < nameCount; i++) {
			if (namePosition + 2 > inputNameDirectory) {
				return null;
			}
			int length = input.getShort(namePosition) & 0xffff;
			oldNames.add(namePosition);
			oldNameBytes.add(Arrays.copyOfRange(source, namePosition + 2, namePosition + 2 + length));
			// length prefix, bytes and terminator, padded to two bytes
			namePosition = (namePosition + 4 + length) & ~1;
		}

		int newCount = targetName == null ? inputCount : inputCount + 1;
		var nameIds = new int[newCount];
		var oldOffsets = new int[inputCount];
		long textureEnd = inputNameDirectory + 16L;
		for (int i = 0; i < inputCount; i++) {
			int textureOffset = (int) input.getLong(inputTable + 8 * i);
			oldOffsets[i] = textureOffset;
			// "BRTI" texture info
			if (textureOffset < 0 || textureOffset + MIP_ARRAY + 8 > inputNameDirectory
					|| input.getInt(textureOffset) != 0x49545242) {
				return null;
			}
			int mipCount = input.getShort(textureOffset + MIPS) & 0xffff;
			// Names are matched by the position of their string entry, so each nameIds value
			// indexes oldNameBytes.
			nameIds[i] = oldNames.indexOf((int) input.getLong(textureOffset + NAME));
			// Sub-blocks must sit at 160, 416 and 672 so a 672-byte prefix can be copied whole.
			// The size at +8 covers the mip pointers, except for the last block, which reaches to
			// the data block.
			if (nameIds[i] < 0 || input.getLong(textureOffset + USER_DATA) != 0
					|| input.getLong(textureOffset + USER_DIC) != 0
					|| input.getLong(textureOffset + TEXTURE) != textureOffset + 160
					|| input.getLong(textureOffset + VIEW) != textureOffset + 416
					|| input.getLong(textureOffset + MIP_OFFSETS) != textureOffset + MIP_ARRAY
					|| input.getInt(textureOffset + 8) != (i < inputCount - 1 ? MIP_ARRAY + 8 * mipCount
					: inputNameDirectory - textureOffset)) {
				return null;
			}
			// textureEnd is the furthest end of any texture's data and bounds the copy of old data
			// below.
			textureEnd = Math.max(textureEnd, input.getLong(textureOffset + MIP_ARRAY)
					+ input.getInt(textureOffset + SIZE));
		}

		// The header int at 16 points two bytes past a string's length prefix; it is remapped to
		// that string's new position.
		int firstObjectHash = input.getInt(16) - 2;
		int firstObjectNameId = oldNames.indexOf(firstObjectHash);
		if (firstObjectNameId < 0 || textureEnd > fileSize) {
			return null;
		}

		if (targetName != null) {
			// The new name is always added as a new string, even if equal bytes already exist.
			nameIds[inputCount] = oldNameBytes.size();
			oldNameBytes.add(targetName.getBytes(StandardCharsets.UTF_8));
		}
		int newMipCount = targetName == null ? 0
				: littleEndian(texture).getShort(offset + MIPS) & 0xffff;
		int newAlign = targetName == null ? 1 : littleEndian(texture).getInt(offset + ALIGN);
		if (newAlign <= 0 || newAlign > 0x10000) {
			return null;
		}

		// The estimate covers the data, padding for both alignments, the mip pointers, a fixed
		// 1024 extra and the name.
		int capacity = source.length + (targetName == null ? 0 : data.length + newAlign + align * 2
				+ newMipCount * 8 + 1024 + targetName.length() * 2);
		var output = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
		// The header is copied unchanged; pointer table entries are written once the new offsets
		// are known.
		output.put(source, 0, inputTable);
		var pointerFields = new ArrayList<Integer>();
		var textureItems = new ArrayList<Integer>();

		// The string table follows the larger pointer table; its 16-byte header is filled in once
		// its length is known.
		int newTable = align(inputTable + newCount * 8, 8);
		((Buffer) output).position(newTable + 16);
		// The zero after the count also serves as the empty string the dictionary root points to
		// at newTable + 20.
		output.putInt(oldNameBytes.size()).putInt(0);
		var newNameOffsets = new int[oldNameBytes.size()];
		for (int i = 0; i < oldNameBytes.size(); i++) {
			newNameOffsets[i] = output.position();
			output.putShort((short) oldNameBytes.get(i).length).put(oldNameBytes.get(i)).put((byte) 0);
			if ((output.position() & 1) != 0) {
				output.put((byte) 0);
			}
		}
		int newNameDirectory = align(output.position(), 8);
		((Buffer) output).position(newNameDirectory);
		// "_DIC"
		output.putInt(0x4349445f).putInt(newCount);
		// Writes newCount + 1 nodes of 16 bytes, root first, each holding reference bit, left,
		// right and a name pointer; the name pointers are recorded for relocation.
		var nodes = dictionary(oldNameBytes, nameIds);
		for (int i = 0; i <= newCount; i++) {
			output.putInt(nodes[i][0]).putShort((short) nodes[i][1]).putShort((short) nodes[i][2])
					.putLong(i == 0 ? newTable + 20 : newNameOffsets[nameIds[i - 1]]);
			pointerFields.add(newNameDirectory + 16 + i * 16);
		}

		int textureInfoPosition = output.position();
		// Both size fields run from newTable to the first texture info, so the string table
		// includes the dictionary.
		output.putInt(newTable, 0x5254535f).putInt(newTable + 4, textureInfoPosition - newTable)
				.putInt(newTable + 8, textureInfoPosition - newTable).putInt(newTable + 12, 0);

		var newOffsets = new int[newCount];
		int position = textureInfoPosition;
		for (int i = 0; i < newCount; i++) {
			byte[] sourceBytes = i < inputCount ? source : texture;
			int sourceOffset = i < inputCount ? oldOffsets[i] : offset;
			int mips = littleEndian(sourceBytes).getShort(sourceOffset + MIPS) & 0xffff;
			int length = MIP_ARRAY + mips * 8;
			newOffsets[i] = position;
			((Buffer) output).position(position);
			// Only the first 672 bytes are copied; the mip pointers are written later because the
			// data moves, and the fixed pointers are reset to this block's new position.
			output.put(sourceBytes, sourceOffset, MIP_ARRAY);
			output.putInt(position + 4, length).putInt(position + 8, length)
					.putLong(position + NAME, newNameOffsets[nameIds[i]]).putLong(position + 104, 0x20)
					.putLong(position + MIP_OFFSETS, position + MIP_ARRAY).putLong(position + USER_DATA, 0)
					.putLong(position + TEXTURE, position + 0xa0)
					.putLong(position + VIEW, position + 0x1a0).putLong(position + USER_DIC, 0);
			for (int field : new int[] { NAME, 104, MIP_OFFSETS, TEXTURE, VIEW }) {
				pointerFields.add(position + field);
			}
			for (int mip = 0; mip < mips; mip++) {
				textureItems.add(position + MIP_ARRAY + mip * 8);
			}
			position += length;
		}

		// The data block header takes 16 bytes before data aligned to the file alignment. delta is
		// how far the old data moves: old block at 0x1000 and new data at 0x1210 give 0x200, so a
		// mip pointer of 0x1010 becomes 0x1210.
		long textureDataPosition = align(position + 16, align);
		long delta = textureDataPosition - 16 - inputNameDirectory;
		// The last info block's size fields stretch to the data block, matching the input check.
		output.putInt(newOffsets[newCount - 1] + 4, (int) (textureDataPosition - 16 - newOffsets[newCount - 1]));
		output.putInt(newOffsets[newCount - 1] + 8, (int) (textureDataPosition - 16 - newOffsets[newCount - 1]));
		((Buffer) output).position((int) textureDataPosition);
		output.put(source, inputNameDirectory + 16, (int) (textureEnd - inputNameDirectory - 16));
		for (int i = 0; i < inputCount; i++) {
			int mips = input.getShort(oldOffsets[i] + MIPS) & 0xffff;
			for (int mip = 0; mip < mips; mip++) {
				output.putLong(newOffsets[i] + MIP_ARRAY + mip * 8, input.getLong(oldOffsets[i] + MIP_ARRAY + mip * 8) + delta);
			}
		}
		if (targetName != null) {
			var sourceTexture = littleEndian(texture);
			// New mip pointers keep their distance from the source's first mip: source mips at
			// 0x5000 and 0x5400 placed at 0x3000 become 0x3000 and 0x3400.
			long dataPosition = align(output.position(), newAlign);
			for (int mip = 0; mip < newMipCount; mip++) {
				output.putLong(newOffsets[inputCount] + MIP_ARRAY + mip * 8,
						sourceTexture.getLong(offset + MIP_ARRAY + mip * 8) - sourceTexture.getLong(offset + MIP_ARRAY) + dataPosition);
			}
			((Buffer) output).position((int) dataPosition);
			output.put(data);
		}
		long finalDataPosition = align(output.position(), align);
		int dataStart = (int) textureDataPosition - 16;
		int dataSize = (int) (finalDataPosition - dataStart);
		output.putInt(dataStart, 0x44545242).putInt(dataStart + 4, 0).putInt(dataStart + 8, dataSize)
				.putInt(dataStart + 12, 0);
		// Header fields now point at the new string table (short at 22), the data block (48) and
		// the dictionary (56), and hold the new texture count.
		output.putInt(16, (int) (newNameOffsets[firstObjectNameId] + 2)).putShort(MIPS, (short) newTable)
				.putInt(WIDTH, newCount).putLong(ARRAY, dataStart).putLong(56, newNameDirectory);
		for (int i = 0; i < newCount; i++) {
			output.putLong(inputTable + 8 * i, newOffsets[i]);
			pointerFields.add(inputTable + 8 * i);
		}
		// Header pointers at 40, 56 and 64 join the first relocation section; 48 joins the mip
		// pointers in the second.
		pointerFields.add((int) HEIGHT);
		pointerFields.add(56);
		pointerFields.add(64);
		textureItems.add((int) ARRAY);

		var relocations = new ArrayList<int[]>();
		relocations(pointerFields, relocations);
		int relocationSize = relocations.size();
		relocations(textureItems, relocations);

		((Buffer) output).position((int) finalDataPosition);
		// "_RLT"
		output.putInt(0x544c525f).putInt((int) finalDataPosition).putInt(2).putInt(0);
		// The first section covers offsets from 0 to the end of the texture info blocks and the
		// second covers the data block. Each has its own slice of entries: offset, run count,
		// fields per run and stride.
		output.putLong(0).putInt(0).putInt(position).putInt(0).putInt(relocationSize);
		output.putLong(0).putInt(dataStart).putInt(dataSize).putInt(relocationSize)
				.putInt(relocations.size() - relocationSize);
		for (var relocation : relocations) {
			output.putInt(relocation[0]).putShort((short) relocation[1]).put((byte) relocation[2]).put((byte) relocation[3]);
		}
		int end = output.position();
		// Offsets 24 and 28 receive the relocation table position and the total size.
		output.putInt(24, (int) finalDataPosition).putInt(28, end);
		return Arrays.copyOf(output.array(), end);
	}

	/**
	 * Builds a Patricia trie over the names in nameIds order, returning {reference bit, left,
	 * right} per node; node 0 is the root, with bit -1 and an empty key. For each key, it first
	 * descends while bit numbers rise to reach the closest existing key, then counts equal bits up
	 * to the first difference. It descends again to where that bit belongs and inserts a node
	 * whose own index sits on the side the key's bit picks.
	 */
	private static int[][] dictionary(List<byte[]> names, int[] nameIds) {
		int count = nameIds.length;
		var nodes = new int[count + 1][];
		var keys = new byte[count + 1][];
		nodes[0] = new int[] { -1, 0, 0 };
		keys[0] = new byte[0];
		for (int i = 1; i <= count; i++) {
			byte[] key = names.get(nameIds[i - 1]);
			keys[i] = key;
			int parent = 0;
			int child = nodes[0][1];
			while (nodes[parent][0] < nodes[child][0]) {
				parent = child;
				child = bit(key, nodes[child][0]) ? nodes[child][2] : nodes[child][1];
			}

			int bitIndex = 0;
			while (bitIndex < Math.max(key.length, keys[child].length) * 8
					&& bit(key, bitIndex) == bit(keys[child], bitIndex)) {
				bitIndex++;
			}

			parent = 0;
			child = nodes[0][1];
			while (nodes[parent][0] < nodes[child][0] && nodes[child][0] < bitIndex) {
				parent = child;
				child = bit(key, nodes[child][0]) ? nodes[child][2] : nodes[child][1];
			}
			nodes[i] = bit(key, bitIndex) ? new int[] { bitIndex, child, i } : new int[] { bitIndex, i, child };
			if (parent != 0 && bit(key, nodes[parent][0])) {
				nodes[parent][2] = i;
			} else {
				nodes[parent][1] = i;
			}
		}
		return nodes;
	}

	/**
	 * Bits count from the end of the key, so index 0 is the lowest bit of the last byte; for bytes
	 * 0x61 0x62, index 1 is set. Indexes past the key read as zero.
	 */
	private static boolean bit(byte[] data, int index) {
		int byteIndex = index >> 3;
		return byteIndex < data.length && (data[data.length - 1 - byteIndex] >> (index & 7) & 1) != 0;
	}

	// Groups sorted offsets into runs of adjacent 8-byte fields, then merges equal runs spaced evenly.
	private static void relocations(List<Integer> offsets, List<int[]> output) {
		// Sorts the caller's list in place. Each output entry is {offset, run count, fields per
		// run, stride}, where stride is the number of 8-byte slots skipped between runs. Single
		// fields at 0x100, 0x110 and 0x120 have distance 16 and stride 2 - 1 = 1, giving {0x100,
		// 3, 1, 1}. A run with no evenly spaced partner keeps count 1 and stride 0.
		Collections.sort(offsets);
		var entries = new ArrayList<int[]>();
		for (int offset : offsets) {
			int[] previous = entries.isEmpty() ? null : entries.get(entries.size() - 1);
			if (previous != null && previous[0] + 8 * previous[1] == offset && previous[1] < 255) {
				previous[1]++;
			} else {
				entries.add(new int[] { offset, 1 });
			}
		}
		var used = new boolean[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			if (used[i]) {
				continue;
			}
			var first = entries.get(i);
			int count = 1;
			int stride = 0;
			int next = i + 1;
			// The candidate is the nearest unused later run of the same length; its distance sets
			// the spacing every further match must keep.
			while (next < entries.size() && (used[next] || entries.get(next)[1] != first[1])) {
				next++;
			}
			if (next < entries.size() && (entries.get(next)[0] - first[0]) / 8 - first[1] <= 255) {
				int distance = entries.get(next)[0] - first[0];
				stride = distance / 8 - first[1];
				while (next < entries.size() && count < 65535) {
					if (!used[next] && entries.get(next)[0] == first[0] + count * distance
							&& entries.get(next)[1] == first[1]) {
						used[next] = true;
						count++;
					}
					next++;
				}
			}
			output.add(new int[] { first[0], count, first[1], stride });
		}
	}

	/**
	 * Rounds value up to a multiple of a positive alignment: 0x19d with 8 gives 0x1a0.
	 */
	private static int align(int value, int alignment) {
		return (value + alignment - 1) / alignment * alignment;
	}

	/**
	 * Wraps without copying, so writes through the buffer change data.
	 */
	private static ByteBuffer littleEndian(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
