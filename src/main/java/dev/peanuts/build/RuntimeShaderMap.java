/*
 * Reads per-game tables from a zip stream, and a binary shader library, to find run-time and
 * missing shader keys and to check build hashes. Each zip method scans for one entry under
 * dm/games/<titleId>/ and reads it as tab-separated lines, then closes the stream it was given, so
 * each call needs a fresh stream. Map rows whose fifth column starts with /glslc_capture/ are
 * run-time rows. missingKeys counts the keys that the library does not mark as present.
 */
package dev.peanuts.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RuntimeShaderMap {

	private RuntimeShaderMap() {

	}

	/**
	 * True when shader_map.tsv has at least one run-time row; an absent map throws, as it does in
	 * runtimeKeys.
	 */
	static boolean compilesAtRunTime(InputStream tables, String titleId) throws IOException {
		return !runtimeKeys(tables, titleId).isEmpty();
	}

	/**
	 * Parses the fourth column of run-time rows as unsigned 64-bit hex. The return sits inside the
	 * matching entry, so reaching the end of the zip means the map is absent, and the method
	 * throws.
	 */
	private static Set<Long> runtimeKeys(InputStream tables, String titleId) throws IOException {
		Set<Long> keys = new HashSet<>();
		String name = "dm/games/" + titleId + "/shader_map.tsv";
		try (ZipInputStream zip = new ZipInputStream(tables)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (!name.equals(entry.getName()))
					continue;
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null; ) {
					if (line.startsWith("#"))
						continue;
					String[] columns = line.split("\t");
					if (columns.length >= 5 && columns[4].startsWith("/glslc_capture/")) {
						try {
							keys.add(Long.parseUnsignedLong(columns[3], 16));
						} catch (NumberFormatException ex) {
							throw new IOException("The app's list for this game is damaged. Install the app again, then tap Retry.\n"
									+ "Invalid run-time shader key in " + name, ex);
						}
					}
				}
				return keys;
			}
		}
		throw new IOException("The app's list for this game is missing. Install the app again, then tap Retry.\n" + titleId);
	}

	/**
	 * Returns the trimmed second column of the first capture_keys row in game.tsv. An absent file
	 * or row gives an empty string, while a value longer than 256 characters or with other
	 * characters throws.
	 */
	static String captureKeys(InputStream tables, String titleId) throws IOException {
		String name = "dm/games/" + titleId + "/game.tsv";
		try (ZipInputStream zip = new ZipInputStream(tables)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (!name.equals(entry.getName()))
					continue;
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null; ) {
					String[] columns = line.split("\t");
					if (columns.length < 2 || !columns[0].equals("capture_keys"))
						continue;
					String keys = columns[1].trim();
					if (!keys.matches("[A-Za-z0-9:+~*/.,-]{1,256}")) {
						throw new IOException("The app's list for this game is damaged. Install the app again, then tap Retry.\n"
								+ "Invalid capture_keys in " + name);
					}
					return keys;
				}
				return "";
			}
		}
		return "";
	}

	static int missing(InputStream tables, String titleId, File library) throws IOException {
		return missingKeys(runtimeKeys(tables, titleId), titleId, library);
	}

	/**
	 * Returns the sorted keys of .bin rows that map has and rebuiltMap lacks. Returns null when
	 * rebuiltMap has a key map lacks, when nothing is left, or when any leftover key is not
	 * run-time. Example: map {a, b, c} with only c run-time and rebuilt {a, b} gives [c]; rebuilt
	 * {a} leaves b, which is not run-time, so null.
	 */
	public static List<String> missingRuntime(File map, File rebuiltMap) throws IOException {
		Set<String> keys = new HashSet<>();
		Set<String> capturable = new HashSet<>();
		Set<String> rebuilt = new HashSet<>();
		for (File file : new File[] {map, rebuiltMap}) try (BufferedReader reader = java.nio.file.Files.newBufferedReader(
				file.toPath(), StandardCharsets.UTF_8)) {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] c = line.split("\t");
				if (c.length < 5 || !c[0].endsWith(".bin"))
					continue;
				if (file == map) {
					keys.add(c[3]);
					if (c[4].startsWith("/glslc_capture/"))
						capturable.add(c[3]);
				} else
					rebuilt.add(c[3]);
			}
		}
		if (!keys.containsAll(rebuilt))
			return null;
		keys.removeAll(rebuilt);
		if (keys.isEmpty() || !capturable.containsAll(keys))
			return null;
		return new ArrayList<>(new java.util.TreeSet<>(keys));
	}

	/**
	 * True only when there is at least one .bin row and every such row is run-time.
	 */
	public static boolean allRuntime(File map) throws IOException {
		try (BufferedReader reader = java.nio.file.Files.newBufferedReader(map.toPath(), StandardCharsets.UTF_8)) {
			boolean any = false;
			for (String line; (line = reader.readLine()) != null; ) {
				String[] c = line.split("\t");
				if (c.length < 5 || !c[0].endsWith(".bin"))
					continue;
				if (!c[4].startsWith("/glslc_capture/"))
					return false;
				any = true;
			}
			return any;
		}
	}

	/**
	 * Finds the build row whose second column equals the package row's value. Each role=hash
	 * column from the fourth on with at least 32 hash characters must match an entry in builds
	 * with the same role and the same first 32 hash characters, ignoring case. Returns false when
	 * there is no such row or when no column was checked. A later build row with the same name
	 * replaces an earlier one.
	 */
	static boolean matchesBuild(InputStream tables, String titleId, List<String> builds) throws IOException {
		String name = "dm/games/" + titleId + "/game.tsv";
		String pkg = null;
		Map<String, String[]> roles = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(tables)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (!name.equals(entry.getName()))
					continue;
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null; ) {
					String[] c = line.split("\t");
					if (c.length > 1 && c[0].equals("package"))
						pkg = c[1];
					if (c.length > 3 && c[0].equals("build"))
						roles.put(c[1], c);
				}
				break;
			}
		}
		String[] wanted = roles.get(pkg);
		if (wanted == null)
			return false;
		boolean checked = false;
		for (int i = 3; i < wanted.length; i++) {
			String[] role = wanted[i].split("=", 2);
			if (role.length != 2 || role[1].length() < 32)
				continue;
			boolean same = false;
			for (String version : builds) {
				String[] have = version.split("=", 2);
				same |= have.length == 2 && have[0].equals(role[0]) && have[1].length() >= 32
						&& have[1].substring(0, 32).equalsIgnoreCase(role[1].substring(0, 32));
			}
			if (!same)
				return false;
			checked = true;
		}
		return checked;
	}

	/**
	 * Counts the non-run-time .bin keys of shader_map.tsv, minus the first-column keys of
	 * shader_optional.tsv, that the library lacks. Returns 0 without opening the library when the
	 * map is absent or when shader_seen.tsv exists.
	 */
	static int missingStatic(InputStream tables, String titleId, File library) throws IOException {
		Set<Long> keys = new HashSet<>();
		Set<Long> optional = new HashSet<>();
		String seen = "dm/games/" + titleId + "/";
		boolean hasMap = false;
		boolean hasSeen = false;
		try (ZipInputStream zip = new ZipInputStream(tables)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				String name = entry.getName();
				hasSeen |= name.equals(seen + "shader_seen.tsv");
				boolean map = name.equals(seen + "shader_map.tsv");
				boolean option = name.equals(seen + "shader_optional.tsv");
				if (!map && !option)
					continue;
				hasMap |= map;
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null; ) {
					if (line.isEmpty() || line.startsWith("#") || line.startsWith("package\t"))
						continue;
					String[] columns = line.split("\t");
					try {
						if (map && columns.length >= 5 && columns[0].endsWith(".bin")
								&& !columns[4].startsWith("/glslc_capture/"))
							keys.add(Long.parseUnsignedLong(columns[3], 16));
						else if (option)
							optional.add(Long.parseUnsignedLong(columns[0], 16));
					} catch (NumberFormatException ex) {
						throw new IOException("Invalid shader key in " + name, ex);
					}
				}
			}
		}
		if (!hasMap)
			return 0;
		keys.removeAll(optional);
		return hasSeen ? 0 : missingKeys(keys, titleId, library);
	}

	/**
	 * Removes each key whose 64-byte entry has a nonzero byte at offset 17 and returns how many
	 * keys remain. The scan stops once no keys are left, and an empty set returns 0 without
	 * opening the file.
	 */
	private static int missingKeys(Set<Long> keys, String titleId, File library) throws IOException {
		if (keys.isEmpty())
			return 0;
		// Little-endian header: magic, version, title id at 0x28, entry count and table offset at 0x48; 64-byte entries.
		try (RandomAccessFile lib = new RandomAccessFile(library, "r")) {
			if (lib.length() < 128 || Integer.reverseBytes(lib.readInt()) != 0x4b56534d || Integer.reverseBytes(lib.readInt()) != 1)
				throw new IOException("Cannot read the run-time shader library: " + library.getName());
			byte[] tid = new byte[16];
			lib.seek(0x28);
			lib.readFully(tid);
			// All 16 header bytes are compared, so only a 16-character id can match.
			if (!titleId.equalsIgnoreCase(new String(tid, StandardCharsets.US_ASCII)))
				throw new IOException("The shader library belongs to another game.");
			lib.seek(0x48);
			long entries = Integer.toUnsignedLong(Integer.reverseBytes(lib.readInt()));
			long table = Integer.toUnsignedLong(Integer.reverseBytes(lib.readInt()));
			// For a 320-byte file with the table at 128, at most (320 - 128) / 64 = 3 entries pass
			// this check.
			if (table < 128 || table > lib.length() || entries > (lib.length() - table) / 64)
				throw new IOException("The shader library's entry table is incomplete.");
			for (long i = 0; i < entries && !keys.isEmpty(); i++) {
				long offset = table + i * 64;
				lib.seek(offset);
				long key = Long.reverseBytes(lib.readLong());
				lib.seek(offset + 17);
				if (lib.readUnsignedByte() != 0)
					keys.remove(key);
			}
		}
		return keys.size();
	}
}
