/*
 * Reads and manages the shader library files named dmsh_vk.lib that sit under a capture's
 * shaders/v-<tag> directories, along with the tab-separated tables around them. Each library
 * begins with a 128-byte header, which header() parses by checking two little-endian ints and then
 * reading fixed-width NUL-padded ASCII fields. The directory scans (playable, legacy, older) use
 * that parse to choose by game, ABI stamp and modification time. restamp verifies a library from
 * another tag by SHA-256, copies it into a staging directory with a new tag and ABI written into
 * its header, and renames it into place under one static lock. The remaining methods read
 * shader_map.tsv, shader_seen.tsv, shader_optional.tsv and game.tsv to work out selected, missing,
 * optional and other-version keys, and build the status and time-estimate text.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

final class ShaderLibs
{
	/**
	 * Fields parsed from a library header. abi is the empty string when the stamp is absent or is
	 * not 12 lowercase hex digits, and legacy() reads that empty value as unstamped.
	 */
	static final class Header
	{
		String game;
		String chain;
		String vkChain;
		String inputs;
		String abi;
	}

	static final int MAGIC = 0x4B56534D;
	static final int VERSION = 1;
	static final String SELECTED = "shader_seen.tsv";
	static final String OPTIONAL = "shader_optional.tsv";
	static final String LEGACY_WARNING =
		"This game's shaders were made before versioned shader updates, so this app version cannot update them in part. " +
		"You can keep playing on them, but updating the shaders once more with Prepare shaders is suggested: " +
		"after that, shader fixes arrive as small incremental updates.";

	/**
	 * Byte ranges that copyStamped overwrites. The version range 24..39 is the same span header()
	 * reads as vkChain, and the ABI range 116..127 ends exactly at the 128-byte header's end.
	 */
	static final int STAMP_VERSION_AT = 24;
	static final int STAMP_VERSION_LEN = 16;
	static final int STAMP_ABI_AT = 116;
	static final int STAMP_ABI_LEN = 12;

	private ShaderLibs()
	{
	}

	/**
	 * Stops at the first NUL or after max bytes, so a field that fills its full width has no
	 * terminator and is taken whole. Callers keep at+max inside the array.
	 */
	private static String text(byte[] bytes, int at, int max)
	{
		int end = at;
		while(end < at + max && bytes[end] != 0)
			end++;
		return new String(bytes, at, end - at, StandardCharsets.US_ASCII);
	}

	static Header header(File file)
	{
		// readFully throws EOFException for files shorter than 128 bytes, so a truncated or
		// missing library yields null, the same result as a bad magic number.
		byte[] bytes = new byte[128];
		try(RandomAccessFile library = new RandomAccessFile(file, "r"))
		{
			library.readFully(bytes);
		}
		catch(IOException ignored)
		{
			return null;
		}
		// Bytes 0-3 and 4-7 are read as little-endian ints. A mismatch in either one rejects the
		// file.
		int magic = bytes[0] & 0xff | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
		int version = bytes[4] & 0xff | (bytes[5] & 0xff) << 8 | (bytes[6] & 0xff) << 16 | (bytes[7] & 0xff) << 24;
		if(magic != MAGIC || version != VERSION)
			return null;
		Header header = new Header();
		header.game = text(bytes, 40, 16);
		header.chain = text(bytes, 8, 16);
		header.vkChain = text(bytes, 24, 16);
		header.inputs = text(bytes, 56, 16);
		String abi = text(bytes, STAMP_ABI_AT, STAMP_ABI_LEN);
		// A stamp that is not exactly 12 lowercase hex digits becomes "", so a partial or garbled
		// stamp counts as unstamped.
		header.abi = abi.matches("[0-9a-f]{12}") ? abi : "";
		return header;
	}

	private static File[] libraries(File capturePath)
	{
		// Keeps only v- directories that actually hold a library file. listFiles returns null when
		// shaders is missing or unreadable, and that becomes an empty array so callers loop
		// without a null check.
		File[] shaderDirs = new File(capturePath, "shaders").listFiles(
			dir -> dir.getName().startsWith("v-") && new File(dir, "dmsh_vk.lib").isFile());
		return shaderDirs == null ? new File[0] : shaderDirs;
	}

	//Newest library of the game stamped with abi, else the newest stamped with one of
	//storedAbis; the excluded tag is skipped.
	static File playable(File capturePath, String game, String exclude, String abi, String storedAbis)
	{
		// An invalid running abi ends the search at once, so stored ABIs are not considered
		// either.
		if(abi == null || !abi.matches("[0-9a-f]{12}"))
			return null;
		// Drops invalid tokens and the running abi itself, so a library stamped with abi can only
		// ever land in sameAbi.
		java.util.Set<String> escalation = new java.util.HashSet<>();
		if(storedAbis != null)
			for(String token: storedAbis.trim().split("\\s+"))
				if(token.matches("[0-9a-f]{12}") && !token.equals(abi))
					escalation.add(token);
		File sameAbi = null;
		File escalationAbi = null;
		for(File dir: libraries(capturePath))
			if(!dir.getName().equals("v-" + exclude))
			{
				File library = new File(dir, "dmsh_vk.lib");
				Header header = header(library);
				if(header == null || !game.equals(header.game))
					continue;
				if(abi.equals(header.abi))
				{
					// On equal modification times the first match in listFiles order is kept.
					if(sameAbi == null || library.lastModified() > sameAbi.lastModified())
						sameAbi = library;
				}
				else if(escalation.contains(header.abi))
				{
					if(escalationAbi == null || library.lastModified() > escalationAbi.lastModified())
						escalationAbi = library;
				}
			}
		// A same-ABI library wins even when an escalation match is newer.
		return sameAbi != null ? sameAbi : escalationAbi;
	}

	/**
	 * Without stored ABIs, only libraries stamped with exactly abi qualify.
	 */
	static File playable(File capturePath, String game, String exclude, String abi)
	{
		return playable(capturePath, game, exclude, abi, null);
	}

	//Newest library of the game without an ABI stamp; the excluded tag is skipped.
	static File legacy(File capturePath, String game, String exclude)
	{
		File best = null;
		for(File dir: libraries(capturePath))
			if(!dir.getName().equals("v-" + exclude))
			{
				File library = new File(dir, "dmsh_vk.lib");
				Header header = header(library);
				if(header == null || !game.equals(header.game) || !header.abi.isEmpty())
					continue;
				if(best == null || library.lastModified() > best.lastModified())
					best = library;
			}
		return best;
	}

	/**
	 * Returns the tags (directory name minus "v-") of readable libraries of the game other than
	 * newest, in listFiles order. Unlike playable and legacy, it ignores the ABI stamp and the
	 * modification time.
	 */
	static List<String> older(File capturePath, String game, String newest)
	{
		List<String> found = new ArrayList<>();
		for(File dir: libraries(capturePath))
		{
			// substring(2) strips "v-", which the libraries() filter guarantees is present.
			String tag = dir.getName().substring(2);
			Header header = header(new File(dir, "dmsh_vk.lib"));
			if(!tag.equals(newest) && header != null && game.equals(header.game))
				found.add(tag);
		}
		return found;
	}

	//Smallest non-negative count among the listed paths in a "path=count,..." summary, or -1.
	static int toTranslate(String summary, List<String> paths)
	{
		if(summary == null)
			return -1;
		int soonest = -1;
		for(String entry: summary.split(","))
		{
			int separator = entry.indexOf('=');
			// Entries with no '=' or an empty name are skipped. Example: summary "a=5, b=3,c=x"
			// with paths [a,b,c] trims " b" to b and gives 5 and 3, while c fails to parse, so the
			// result is 3.
			if(separator <= 0 || !paths.contains(entry.substring(0, separator).trim()))
				continue;
			try
			{
				int value = Integer.parseInt(entry.substring(separator + 1).trim());
				// soonest < 0 lets the first valid value through even when it is large, so later
				// values only need to beat it.
				if(value >= 0 && (soonest < 0 || value < soonest))
					soonest = value;
			}
			catch(NumberFormatException ignored)
			{
			}
		}
		return soonest;
	}

	//Estimated range in minutes: the low end from 0.045 s per item, the high end from 0.08 s
	//per item and at least one minute above the low end.
	static int[] minutes(int count)
	{
		double seconds = count;
		// Fixed offsets of 5 and 9 minutes are added to the per-item figures. Example: a count of
		// 10000 gives low round(7.5)+5=13 and high ceil(13.33)+9=23, so [13,23]; a count of 0
		// gives [5,9].
		int low = (int)Math.round(seconds * 0.045 / 60.0) + 5;
		int high = Math.max((int)Math.ceil(seconds * 0.08 / 60.0) + 9, low + 1);
		return new int[]{low, high};
	}

	/**
	 * Lock shared by every restamp call, so two calls cannot share the staging directory or both
	 * pass the destination check.
	 */
	private static final Object RESTAMP = new Object();

	//Copies a verified library of another tag from the offer ("tag:sourceSha:stampedSha;...")
	//to tag, stamped with abi; returns the source tag, or null. Serialized by one lock.
	static String restamp(File capturePath, String game, String tag, String abi, String offer)
	{
		// tag and abi must be 12 lowercase hex digits. The check also keeps tag, which names the
		// destination and staging directories, free of path characters.
		if(offer == null || offer.isEmpty() || tag == null || !tag.matches("[0-9a-f]{12}") ||
			abi == null || !abi.matches("[0-9a-f]{12}"))
			return null;
		File shaderRoot = new File(capturePath, "shaders");
		File destination = new File(shaderRoot, "v-" + tag);
		// The staging name does not start with "v-", so libraries() never lists a half-written
		// copy. It sits beside the destination so the rename stays within the same directory.
		File staging = new File(shaderRoot, ".restamp-" + tag);
		synchronized(RESTAMP)
		{
			// A destination that already holds a library is never overwritten, and the call
			// returns null.
			if(new File(destination, "dmsh_vk.lib").isFile())
				return null;
			for(String entry: offer.split(";"))
			{
				String[] parts = entry.trim().split(":");
				// Each entry needs a source tag different from the target and two 64-hex digests.
				// Malformed entries are skipped rather than ending the call.
				if(parts.length != 3 || !parts[0].matches("[0-9a-f]{12}") || parts[0].equals(tag) ||
					!parts[1].matches("[0-9a-f]{64}") || !parts[2].matches("[0-9a-f]{64}"))
					continue;
				File sourceDirectory = new File(shaderRoot, "v-" + parts[0]);
				File source = new File(sourceDirectory, "dmsh_vk.lib");
				Header header = header(source);
				if(header == null || !game.equals(header.game))
					continue;
				try
				{
					// The source's current bytes must hash to the offered source digest, so a
					// source changed since the offer was made is passed over.
					if(!parts[1].equals(sha256(source)))
						continue;
					// Requires the source size plus 64 MiB of free space. Too little space ends
					// the whole call instead of trying the other entries.
					if(shaderRoot.getUsableSpace() < source.length() + (64L << 20))
						return null;
					// Clears any staging directory left by an earlier failed attempt before
					// recreating it.
					deleteTree(staging);
					if(!staging.mkdirs())
						continue;
					// The digest covers the bytes as written, with the new stamps, so it must
					// match the offered stamped digest. A mismatch discards the copy and tries the
					// next entry.
					if(!parts[2].equals(copyStamped(source, new File(staging, "dmsh_vk.lib"), tag, abi)))
					{
						deleteTree(staging);
						continue;
					}
					File sourceInputs = new File(sourceDirectory, "inputs.tsv");
					if(sourceInputs.isFile())
						Files.copy(sourceInputs.toPath(), new File(staging, "inputs.tsv").toPath());
					// delete() removes the destination only if it is empty. The check under the
					// lock has already ruled out a destination holding dmsh_vk.lib.
					if(destination.isDirectory())
						destination.delete();
					if(!staging.renameTo(destination))
					{
						deleteTree(staging);
						continue;
					}
					return parts[0];
				}
				catch(IOException | NoSuchAlgorithmException ignored)
				{
					// Any read, copy or digest failure discards the staging copy and moves on to
					// the next offer entry.
					deleteTree(staging);
				}
			}
			return null;
		}
	}

	/**
	 * Produces two lowercase hex digits per byte, the same form the offer digests are matched
	 * against.
	 */
	private static String hex(byte[] digest)
	{
		StringBuilder hex = new StringBuilder();
		for(byte part: digest)
			hex.append(String.format(Locale.ROOT, "%02x", part & 0xff));
		return hex.toString();
	}

	static String sha256(File file) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// Reads the file in 1 MiB chunks; the loop ends when read returns -1 at end of file.
		byte[] bytes = new byte[1 << 20];
		try(FileInputStream input = new FileInputStream(file))
		{
			for(int got; (got = input.read(bytes)) > 0;)
				digest.update(bytes, 0, got);
		}
		return hex(digest.digest());
	}

	//Copies source with tag and abi written into its header; returns the SHA-256 of the
	//bytes written.
	private static String copyStamped(File source, File destination, String tag, String abi)
		throws IOException, NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] bytes = new byte[1 << 20];
		try(FileInputStream input = new FileInputStream(source);
			FileOutputStream output = new FileOutputStream(destination))
		{
			// The whole 128-byte header is read before anything is written. read may return fewer
			// bytes than asked, hence the loop, and a source shorter than the header throws.
			byte[] header = new byte[STAMP_ABI_AT + STAMP_ABI_LEN];
			for(int got = 0; got < header.length; )
			{
				int one = input.read(header, got, header.length - got);
				if(one < 0)
					throw new IOException("short library");
				got += one;
			}
			// Each stamp field is zeroed before copying, so a shorter value leaves NUL padding
			// that text() stops at. Longer values are cut to the field width.
			java.util.Arrays.fill(header, STAMP_VERSION_AT, STAMP_VERSION_AT + STAMP_VERSION_LEN, (byte)0);
			byte[] stamp = tag.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(stamp, 0, header, STAMP_VERSION_AT, Math.min(stamp.length, STAMP_VERSION_LEN));
			java.util.Arrays.fill(header, STAMP_ABI_AT, STAMP_ABI_AT + STAMP_ABI_LEN, (byte)0);
			byte[] abiBytes = abi.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(abiBytes, 0, header, STAMP_ABI_AT, Math.min(abiBytes.length, STAMP_ABI_LEN));
			output.write(header);
			digest.update(header);
			for(int got; (got = input.read(bytes)) > 0;)
			{
				output.write(bytes, 0, got);
				digest.update(bytes, 0, got);
			}
			// Forces the written bytes to storage before restamp renames the staging directory
			// into place.
			output.getFD().sync();
		}
		return hex(digest.digest());
	}

	/**
	 * Recursive delete. listFiles returns null for plain files and missing paths, so files are
	 * deleted directly and a missing path does nothing. Failures are ignored.
	 */
	private static void deleteTree(File directory)
	{
		File[] children = directory.listFiles();
		if(children != null)
			for(File child: children)
				deleteTree(child);
		directory.delete();
	}

	//Status line: done/total when the total is known, and the detail unless paused.
	static String updatingText(Locale locale, long done, long total, String detail, boolean paused)
	{
		// done is clamped to total, and counts are left out when total is 0 or less. Example: with
		// Locale.US, done 1500 and total 1200 give " 1,200 / 1,200".
		String bytes = total > 0 ? String.format(locale, " %,d / %,d", Math.min(done, total), total) : "";
		return (paused ? "Ready \u00b7 shader update paused" : "Ready \u00b7 updating shaders") +
			bytes + (paused || detail == null || detail.isEmpty() ? "" : " \u00b7 " + detail);
	}

	static String minutesText(int count)
	{
		int[] minutes = minutes(count);
		return String.format(Locale.ROOT, "about %d-%d minutes", minutes[0], minutes[1]);
	}

	//Job estimate: the plain estimate widened by 2 minutes at the low end and 5 at the high end.
	static String jobMinutesText(int count)
	{
		int[] minutes = minutes(count);
		// Example: a count of 10000 gives the base range [13,23] and prints "about 15-28 minutes".
		return String.format(Locale.ROOT, "about %d-%d minutes", minutes[0] + 2, minutes[1] + 5);
	}

	//Sorted keys of the seen file that shader_map.tsv also lists, or null when the capture
	//has no seen file.
	static List<String> selection(File capturePath) throws IOException
	{
		File seen = new File(capturePath, SELECTED);
		if(!seen.isFile())
			return null;
		java.util.Set<String> name = new java.util.HashSet<>();
		// Skips blank lines, comments and the "package\t" header row, then takes the fourth field
		// as the key. A missing shader_map.tsv throws even when the seen file exists.
		for(String line: Files.readAllLines(new File(capturePath, "shader_map.tsv").toPath(), StandardCharsets.UTF_8))
		{
			if(line.isEmpty() || line.startsWith("#") || line.startsWith("package\t"))
				continue;
			String[] fields = line.split("\t", 5);
			if(fields.length > 3)
				name.add(fields[3]);
		}
		java.util.TreeSet<String> selected = new java.util.TreeSet<>();
		// Only lines that start with 16 lowercase hex characters count, and anything after those
		// characters is ignored. The TreeSet removes duplicates and sorts.
		for(String line: Files.readAllLines(seen.toPath(), StandardCharsets.UTF_8))
			if(line.length() >= 16 && line.substring(0, 16).matches("[0-9a-f]{16}") &&
				name.contains(line.substring(0, 16)))
				selected.add(line.substring(0, 16));
		return new ArrayList<>(selected);
	}

	//Keys (fourth column) of the map's .bin rows with at least five fields.
	static java.util.Set<String> mapKeys(File map) throws IOException
	{
		java.util.Set<String> keys = new java.util.HashSet<>();
		for(String line: Files.readAllLines(map.toPath(), StandardCharsets.UTF_8))
		{
			// With limit 6, more than four fields means at least five, and the fifth keeps any
			// tabs after it.
			String[] fields = line.split("\t", 6);
			if(fields.length > 4 && fields[0].endsWith(".bin"))
				keys.add(fields[3]);
		}
		return keys;
	}

	//Version labels ("v<N>") of the game.tsv shader_versions row; empty when unlabeled or unreadable.
	static List<String> shaderVersions(File capturePath)
	{
		List<String> versions = new ArrayList<>();
		try
		{
			for(String line: Files.readAllLines(new File(capturePath, "game.tsv").toPath(), StandardCharsets.UTF_8))
			{
				String[] fields = line.split("\t", 2);
				// Several shader_versions rows add their labels in file order. Tokens not of the
				// form v followed by digits are dropped.
				if(fields.length == 2 && fields[0].trim().equals("shader_versions"))
					for(String token: fields[1].trim().split("\\s+"))
						if(token.matches("v[0-9]+"))
							versions.add(token);
			}
		}
		catch(IOException ignored)
		{
			versions.clear();
		}
		return versions;
	}

	//Labeled versions other than the running one; empty when the running version is not labeled.
	static List<String> otherVersions(File capturePath, long running)
	{
		List<String> versions = shaderVersions(capturePath);
		// Example: with running 3, labels [v2,v3,v4] give [v2,v4], while labels [v2,v4] give an
		// empty list.
		if(!versions.contains("v" + running))
			return new ArrayList<>();
		versions.removeIf(v -> v.equals("v" + running));
		return versions;
	}

	//Table keys whose source path belongs to another labeled version ("/v<N>/..." or "@v<N>"
	//not followed by a digit).
	static java.util.Set<String> otherVersionKeys(File capturePath, long running)
		throws IOException
	{
		java.util.Set<String> keys = new java.util.HashSet<>();
		List<String> others = otherVersions(capturePath, running);
		if(others.isEmpty())
			return keys;
		for(String row: Files.readAllLines(new File(capturePath, "shader_map.tsv").toPath(),
			StandardCharsets.UTF_8))
		{
			String[] fields = row.split("\t", 6);
			if(fields.length <= 4 || !fields[0].endsWith(".bin"))
				continue;
			for(String label: others)
			{
				// The match must sit right after '@' and must not continue with a digit. Example:
				// for label v1, "x@v12" fails, "x@v1" and "x@v1/y" match, and "/v1/a" matches by
				// its prefix. break adds each key only once.
				int flag = fields[4].indexOf("@" + label);
				int after = flag + label.length() + 1;
				if(fields[4].startsWith("/" + label + "/") ||
					(flag >= 0 && (after >= fields[4].length() || !Character.isDigit(fields[4].charAt(after)))))
				{
					keys.add(fields[3]);
					break;
				}
			}
		}
		return keys;
	}

	static String otherVersionsLine(int matched, int total, List<String> others, long running)
	{
		return String.format(Locale.US,
			"%,d of %,d shaders in this app's table belong to other versions of the game (%s): not needed for v%d",
			matched, total, String.join(", ", others), running);
	}

	/**
	 * With running -1, "v-1" never matches a label, so other versions give no keys and only
	 * shader_optional.tsv applies.
	 */
	static List<String> absentOptional(File capturePath, File map) throws IOException
	{
		return absentOptional(capturePath, map, -1);
	}

	//Sorted table keys missing from map, when every one of them is either declared in
	//shader_optional.tsv or belongs to another version; null otherwise.
	static List<String> absentOptional(File capturePath, File map, long running) throws IOException
	{
		File optional = new File(capturePath, OPTIONAL);
		// otherVersionKeys returns a fresh set, so the optional keys added below do not leak
		// elsewhere.
		java.util.Set<String> notShipped = otherVersionKeys(capturePath, running);
		if(!optional.isFile() && notShipped.isEmpty())
			return null;
		java.util.Set<String> listed = mapKeys(new File(capturePath, "shader_map.tsv"));
		java.util.Set<String> table = mapKeys(map);
		// Gives null when map holds any key that shader_map.tsv does not list.
		if(!listed.containsAll(table))
			return null;
		if(optional.isFile())
			for(String line: Files.readAllLines(optional.toPath(), StandardCharsets.UTF_8))
				if(!line.isEmpty() && !line.startsWith("#"))
					notShipped.add(line.split("\t", 2)[0]);
		java.util.TreeSet<String> missing = new java.util.TreeSet<>(listed);
		missing.removeAll(table);
		// Example: listed {a,b,c} and table {a} leave missing {b,c}. If b is optional and c
		// belongs to another version, the result is [b,c]; if only b is covered, it is null.
		// Nothing missing also gives null.
		if(!missing.isEmpty() && notShipped.containsAll(missing))
			return new ArrayList<>(missing);
		return null;
	}

	//Keys that may be absent: other versions' keys plus those declared in shader_optional.tsv.
	static java.util.Set<String> mayLack(File capturePath, long running) throws IOException
	{
		// Builds the same union as absentOptional, without its checks, and returns a mutable set.
		java.util.Set<String> claims = otherVersionKeys(capturePath, running);
		File optional = new File(capturePath, OPTIONAL);
		if(optional.isFile())
			for(String line: Files.readAllLines(optional.toPath(), StandardCharsets.UTF_8))
				if(!line.isEmpty() && !line.startsWith("#"))
					claims.add(line.split("\t", 2)[0]);
		return claims;
	}

	//True only when every matched key is missing, none is stamped, and the only other
	//version listed is the running one.
	static boolean addonCase(int matched, int missing, int stamped, List<String> others, long running)
	{
		return matched > 0 && missing == matched && stamped == 0 && others.size() == 1 && others.get(0).equals("v" + running);
	}

	//True for Vulkan or GL captures, or when game.tsv notes "no NVN shaders".
	static boolean noNvnShaders(File capturePath)
	{
		// Either capture marker file settles the answer without reading game.tsv, and an
		// unreadable game.tsv counts as false.
		if(new File(capturePath, "vk_capture.tsv").isFile() || new File(capturePath, "gl_capture.tsv").isFile())
			return true;
		try
		{
			for(String line: Files.readAllLines(new File(capturePath, "game.tsv").toPath(), StandardCharsets.UTF_8))
			{
				String[] fields = line.split("\t", 2);
				// Case-insensitive substring match, so the note may carry other text around the
				// phrase.
				if(fields.length == 2 && fields[0].trim().equals("shader_note") &&
					fields[1].toLowerCase(Locale.ROOT).contains("no nvn shaders"))
					return true;
			}
		}
		catch(IOException ignored)
		{
		}
		return false;
	}

	//Key -> source path (cut at '#', empty unless it starts with '/') for the table's .bin
	//rows whose key map lacks.
	static SortedMap<String, String> missingSources(File table, File map) throws IOException
	{
		java.util.Set<String> present = mapKeys(map);
		SortedMap<String, String> missing = new TreeMap<>();
		for(String line: Files.readAllLines(table.toPath(), StandardCharsets.UTF_8))
		{
			String[] fields = line.split("\t", 6);
			// The first row for a key wins, and later duplicate rows are ignored.
			if(fields.length > 4 && fields[0].endsWith(".bin") && !present.contains(fields[3]) &&
				!missing.containsKey(fields[3]))
			{
				// Example: "/a/b.glsl#3" gives "/a/b.glsl", while "rel/x" gives "" because it does
				// not start with '/'.
				int hash = fields[4].indexOf('#');
				String path = hash < 0 ? fields[4] : fields[4].substring(0, hash);
				missing.put(fields[3], path.startsWith("/") ? path : "");
			}
		}
		return missing;
	}
}
