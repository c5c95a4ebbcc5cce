package dev.peanuts.pack;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Texts and small decisions for importing a pack into a game: what the page
 * says when a pack does not fit the game, is refused or goes in, and where
 * the game's .nup is.
 */
public final class FirstImport {

	/**
	 * Room a pack's folder needs beyond the pack itself, in bytes.
	 */
	public static final long SPARE = 268_435_456L;

	/**
	 * Holds only static texts and checks, so it is never instantiated.
	 */
	private FirstImport() { }

	/**
	 * A version number as text: "v" and the number, shifted down by 16 bits
	 * when its low 16 bits are zero ("v1" for 65536).
	 */
	public static String versionText(long version) {
		// Only the low 16 bits are tested: 65536 and 131072 read "v1" and "v2", while 65537 stays
		// "v65537".
		return version == 0 ? "v0"
				: ((version & 0xFFFF) == 0 ? "v" + (version >> 16) : "v" + version);
	}

	/**
	 * What a version is called in the texts: "the base game" for 0, else the
	 * update, by its name in {@code builds} where it has one.
	 */
	public static String label(long version, Map<Long, String> builds) {
		// Looked up before the test for 0, so the base game also shows its build name when builds
		// has one for 0.
		String mapped = builds.get(version);
		if (version == 0) return mapped == null ? "the base game"
				: "the base game (" + mapped + ")";
		// Without a name the number reads as versionText gives it, so 65536 becomes "update v1".
		return "update " + (mapped == null ? versionText(version) : mapped);
	}

	/**
	 * What one pick replaces: the game's title id and the file to replace,
	 * kept as a line of text ({@link #text}, read back with {@link #of}).
	 */
	public static final class Pick {

		/** The game, by title id, upper-case. */
		public final String titleId;

		/** The file the pick replaces; null when there is none. */
		public final File replaces;

		public Pick(String titleId, File replaces) {
			// Root locale, so the upper-casing does not follow the device's language (a Turkish
			// locale would turn "i" into a dotted capital). A null title id throws
			// NullPointerException here.
			this.titleId = titleId.toUpperCase(Locale.ROOT);
			this.replaces = replaces;
		}

		/**
		 * Whether this pick replaces {@code replaces}; never when it
		 * replaces nothing.
		 */
		public boolean asked(File replaces) {
			// File.equals compares paths as written, so a relative and an absolute path to the
			// same file are not the same pick.
			return this.replaces != null && this.replaces.equals(replaces);
		}

		/** The pick as a note: the title id, a tab, the path to replace. */
		public String text() {
			// A title id that is not 16 hex digits is written all the same, but of reads such a
			// note back as null.
			return titleId + "\t" + (replaces == null ? "" : replaces.getPath());
		}

		/**
		 * The pick a note holds: a 16-digit hexadecimal title id, a tab, and
		 * the path that follows (empty for none). Anything else is null, as is
		 * no note at all.
		 */
		public static Pick of(String note) {
			// indexOf finds the first tab, so the id must be exactly 16 characters, and the path
			// after it may hold further tabs.
			int tab = note == null ? -1 : note.indexOf('\t');
			if (tab != 16 || !note.substring(0, 16).matches("[0-9A-Fa-f]{16}"))
				return null;
			// A note of just the id and the tab leaves an empty path, read as replacing nothing,
			// as text writes a pick with no file.
			String path = note.substring(17);
			return new Pick(note.substring(0, 16),
					path.isEmpty() ? null : new File(path));
		}
	}

	/**
	 * Why a pack made from another version of the game cannot be imported,
	 * or null when the version is no problem (always for a game that has its
	 * own file, and for a version that cannot be read).
	 */
	public static String versionProblem(Game game, String importable) {
		if (game.file != null) return null;
		long version = parse(importable);
		// An unreadable version ("", "0x10", "-3") is no reason to refuse, and neither is the
		// game's own version.
		if (version < 0 || version == game.version) return null;
		String packFrom = label(version, game.builds);
		String gameIs = label(game.version, game.builds);
		String resolve;
		// For a base-game pack the text never suggests changing the update. For an update listed
		// in updates it suggests picking it; otherwise it suggests adding that update's file.
		if (version == 0) resolve = "Import a pack made from " + gameIs + ".";
		else if (game.updates.contains(version)) resolve = "Choose " + packFrom
				+ " under Update, then import the pack again.";
		else resolve = "Import a pack made from " + gameIs
				+ ", or add the file of " + packFrom + " to your update folder.";
		return "That pack was made from " + packFrom + " of " + game.name
				+ ", and Build uses " + gameIs + " here. " + resolve;
	}

	/**
	 * The refusal when the pack was made from another build of the game than
	 * the game file here.
	 */
	public static String otherBuild(Game game, String importable) {
		long version = parse(importable);
		// A version parse cannot read (-1) is left out of the text.
		String build = version < 0
				? "That pack was made from another build of " + game.name
						+ " than the game file here."
				: "That pack was made from " + label(version, game.builds)
						+ " of " + game.name + ", another build than the game"
						+ " file here.";
		return build + " Import a pack made from this game file, or use Build.";
	}

	/**
	 * The refusal when the pack is for another game: {@code otherName} is
	 * that game's name, null when this app version does not include it, and
	 * {@code other} says where that game stands here.
	 */
	public static String otherTitle(Game game, String packTitle, String otherName,
			Other other) {
		// With no name, other is not read.
		if (otherName == null) {
			return "That pack is for a game this app version does not include ("
					+ packTitle + "), not " + game.name + ".";
		}
		// Any other value, NOT_LISTED or null, asks for the other game's file to be added.
		String resolve = other == Other.BUILT
				? "Import it on " + otherName + "'s page, on its Storage tab."
				: other == Other.TO_BUILD
						? "Import it from " + otherName + "'s sheet."
						: "Add " + otherName + "'s game file to your game folder,"
								+ " then import the pack from its sheet.";
		return "That pack is for " + otherName + ", not " + game.name + ". "
				+ resolve;
	}

	/**
	 * The refusal while a build of the game is running, or stopped part way
	 * and would be continued by the next Build.
	 */
	public static String stoppedBuild(Game game, boolean running) {
		return running ? game.name + " is being built now. Wait for it to"
				+ " finish." : "A build of " + game.name + " stopped part way,"
						+ " and the next Build would go on with it instead"
						+ " of using the build you picked. Delete its working"
						+ " files first (the folder is under Details), then"
						+ " import the pack.";
	}

	/**
	 * The refusal when another game in the list plays from the same pack
	 * folder.
	 */
	public static String inUse(Game game) {
		return "Another copy of " + game.name + " in your list plays from"
				+ " this pack folder. Import the pack on that game's page, on"
				+ " its Storage tab.";
	}

	/**
	 * The refusal while a game is running.
	 */
	public static String running(Game game) {
		return game.name + " is running: stop it first (its game menu, Stop"
				+ " the game).";
	}

	/**
	 * The refusal while an export or import of the game's pack is working.
	 */
	public static String busy(Game game) {
		return "An export or import of " + game.name + "'s pack is still"
				+ " working.";
	}

	/**
	 * Why the pack does not fit: the room it needs, with {@link #SPARE},
	 * against the free space of its folder's storage.
	 */
	public static String lowSpace(long packBytes, long free) {
		// SPARE is 268,435,456 bytes, 256 MiB. A 1 GiB pack therefore needs 1,342,177,280 bytes,
		// shown as "1.25 GB".
		return "The pack needs " + size(packBytes + SPARE) + " free,"
				+ " and its folder's storage has " + size(free) + ".";
	}

	/**
	 * Where the game's .nup is: {@code waiting} when given, else
	 * {@code titleId}.nup in {@code folder}, else a .nup named after
	 * {@code program} inside it; null when none of them is known.
	 */
	public static File buildFile(File waiting, File folder, File program,
			String titleId) {
		// The order is the rule: a given waiting file wins even when folder is known. The last
		// fallback names the .nup after the program folder, so a folder "foo" gives foo/foo.nup.
		if (waiting != null) return waiting;
		if (folder != null) return new File(folder, titleId + ".nup");
		if (program == null) return null;
		return new File(program, program.getName() + ".nup");
	}

	/**
	 * The confirmation's text on a game that already has a pack.
	 */
	public static String replaces(Game game) {
		return game.name + " has a pack already, from an earlier build or"
				+ " import. The new pack replaces it once it has been"
				+ " checked; if it is refused, the one there stays.";
	}

	/**
	 * The text when the new pack could not be put in place and the old one
	 * could not be put back.
	 */
	public static String swapFailed(Game game) {
		return "The new pack of " + game.name + " could not be put in place,"
				+ " and the pack that was there could not be put back:"
				+ " it is kept under the name in Details. Import the pack"
				+ " again, or give that folder its name back.";
	}

	/**
	 * A refusal as a sentence: capitalised, ending in a period, and saying
	 * that nothing was changed. A refusal with no words reads as an
	 * unreadable pack.
	 */
	public static String refusal(String refusal) {
		// Null, empty and whitespace-only refusals get the default text. Trimming first keeps a
		// trailing space from hiding the period.
		String why = refusal == null || refusal.trim().isEmpty()
				? "The pack could not be read" : refusal.trim();
		// why is never empty here, so the first character exists: "too big" becomes "Too big.
		// Nothing was changed."
		why = why.substring(0, 1).toUpperCase(Locale.ROOT) + why.substring(1);
		return why + (why.endsWith(".") ? "" : ".") + " Nothing was changed.";
	}

	/**
	 * The text after an import. {@code shaders} is null when the shaders are
	 * this app's, else why they are not; {@code olderShaders} tells that they
	 * are only of an older version.
	 */
	public static String imported(Game game, boolean stands, String shaders,
			boolean olderShaders) {
		if (stands) {
			// olderShaders is not read when stands is true: any non-null shaders reads as an older
			// version.
			if (shaders == null) return "It fits " + game.name + "'s game"
					+ " file and has this app's shaders: ready to play.";
			return "It fits " + game.name + "'s game file. Its shaders are of"
					+ " an older version: the game plays with them while the"
					+ " app updates them, as after an app update.";
		}
		// Only a game with no file of its own is told that Build makes the .nup.
		String shown = game.file == null
				? "Build makes the game's .nup from your files and uses this"
						+ " pack" : "Build uses this pack";
		if (shaders == null) return shown + ", so its shaders are not made"
				+ " again.";
		if (olderShaders) return shown + ". Its shaders are of an older"
				+ " version: Build brings them up to date.";
		// shaders is put in as a sentence of its own, between ". " and " Build".
		return shown + ". " + shaders + " Build makes them again for this app.";
	}

	/**
	 * A byte count for people: bytes, then KB, MB or GB with decimals. Root
	 * locale, so the decimal point is always a point.
	 */
	public static String size(long bytes) {
		// Negative counts fall here too and read as bytes. 1024 * 1024 * 1024 is 2^30, within int,
		// so the thresholds do not overflow. 1536 gives "1.5 KB"; SPARE gives "256.0 MB".
		if (bytes < 1024) return bytes + " bytes";
		if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB",
				bytes / 1024.0);
		if (bytes < 1024 * 1024 * 1024) return String.format(Locale.ROOT,
				"%.1f MB", bytes / (1024.0 * 1024));
		return String.format(Locale.ROOT, "%.2f GB",
				bytes / (1024.0 * 1024 * 1024));
	}

	/**
	 * Whether the pack, with {@link #SPARE}, fits in the free space.
	 */
	public static boolean fits(long packBytes, long free) {
		// Equal counts fit. The sum is the same one lowSpace shows.
		return free >= packBytes + SPARE;
	}

	/**
	 * The text after an import that only put the pack into the game's pack
	 * folder.
	 */
	public static String importedOnly(Game game) {
		return "The pack is in " + game.name + "'s pack folder. Build uses"
				+ " what fits of it.";
	}

	/**
	 * Whether the imported pack counts as the game's: the game has its file,
	 * and the shaders are this app's or only of an older version.
	 */
	public static boolean lists(Game game, String shaders,
			boolean olderShaders) {
		// Without a file of its own the pack never counts, whatever its shaders.
		return game.file != null && (shaders == null || olderShaders);
	}

	/**
	 * A version number from text; -1 when there is none, it is not a number,
	 * or it is negative.
	 */
	public static long parse(String importable) {
		if (importable == null) return -1;
		try {
			// Only decimal is read, after trimming: " 42 " and "+42" give 42, while "0x2A" and
			// numbers past Long.MAX_VALUE give -1.
			long version = Long.parseLong(importable.trim());
			return version < 0 ? -1 : version;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A game in the list, as the texts and checks here need it.
	 */
	public static final class Game {

		/** The game, by title id, upper-case. */
		public final String titleId;

		/** The game's name, for talk; the title id where it knows no name. */
		public final String name;

		/** The game's file when it has one, null while it has none. */
		public final File file;

		/** The version of the game here (0 for the base game). */
		public final long version;

		/** The update versions there are files for. */
		public final Set<Long> updates;

		/** Names of builds, by version. */
		public final Map<Long, String> builds;

		/** Where an import of the game's pack goes. */
		public final File target;

		/** The game's .nup, as {@link FirstImport#buildFile} works it out. */
		public final File buildFile;

		public Game(String titleId, String name, File file, long version,
				Set<Long> updates, Map<Long, String> builds, File target,
				File buildFile) {
			this.titleId = titleId.toUpperCase(Locale.ROOT);
			// A null or empty name falls back to the title id, already upper-cased.
			this.name = name == null || name.isEmpty() ? this.titleId : name;
			this.file = file;
			this.version = version;
			// Copied into sets and maps that cannot be changed, so later changes by the caller do
			// not show here. A null gives an empty one. The map copy keeps the caller's iteration
			// order.
			this.updates = updates == null ? Collections.emptySet()
					: Collections.unmodifiableSet(new HashSet<>(updates));
			this.builds = builds == null ? Collections.emptyMap()
					: Collections.unmodifiableMap(new LinkedHashMap<>(builds));
			this.target = target;
			this.buildFile = buildFile;
		}
	}

	/**
	 * Where the game a pack is for stands here: not in the list, listed and
	 * still to build, or built.
	 */
	public enum Other {
		NOT_LISTED,
		TO_BUILD,
		BUILT
	}
}
