package dev.peanuts.mods;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A mod-port recipe: a tab-separated list of rows that says how the files of
 * one mod are moved, dropped and merged into the game's own files.
 */
public final class ModPort {

    public String version = "";
    public String sha256  = "";

    /** RomFS paths that must all exist for this recipe to apply. */
    private final List<String> match = new ArrayList<>();
    /** RomFS paths to leave behind. */
    private final List<Pattern> drop = new ArrayList<>();
    /** RomFS rename rules: {from, to}. */
    private final List<String[]> move = new ArrayList<>();
    /** Archive edit rows: text, texture, newtexture, frame, pane, textpane and member. */
    private final List<String[]> edit = new ArrayList<>();
    /** gamefile rows: {game path, RomFS path}. */
    private final List<String[]> gamefile = new ArrayList<>();
    /** cup rows, whole: the name label at 1, the four track folders at 3 to 6. */
    private final List<String[]> cups = new ArrayList<>();
    /** track rows, whole: the folder at 1, the game track it takes its sound from at 4. */
    private final List<String[]> tracks = new ArrayList<>();
    /** menutext rows (at most one). */
    private final List<String[]> menutext = new ArrayList<>();
    /** song rows, whole. */
    private final List<String[]> songs = new ArrayList<>();

    private ModPort(String file, String name) {
        this.file = file;
        this.name = name;
    }

    static final String[] ROWS =
        { "name match drop move text texture gamefile", "newtexture frame cup track pane textpane member menutext song" };
    public static final int LEVEL = ROWS.length;

    /** Path of the cups file a port writes. */
    public static final String CUPS = "romfs/Peanuts/cups.tsv";

    /** Path of the songs file a port writes. */
    public static final String SONGS = "romfs/Peanuts/songs.tsv";

    /** The file inside the bundle, also its identity ({@code moo.tsv}). */
    public final String file;
    /** The mod's name. */
    public final String name;

    /** Parses a recipe; every error names file:line. */
    public static ModPort parse(String file, String text) throws IOException {
        List<String[]> rows = new ArrayList<>();
        String name = null;
        int number = 0;
        // The -1 limit keeps trailing empty lines, and every line is counted, including blank and
        // comment lines, so error numbers match the file.
        for (String raw : text.split("\n", -1)) {
            number++;
            // Everything after the first # is cut, so no column can hold a #.
            int hash = raw.indexOf('#'); // a '#' starts a comment
            // Dropping \r lets files with CRLF line ends parse the same.
            String line = (hash < 0 ? raw : raw.substring(0, hash)).replace("\r", "");
            if (line.trim().isEmpty()) continue;
            String[] cols = line.split("\t", -1);
            for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim();

            // The number of columns each row type takes.
            int arity = cols[0].matches("move|gamefile|member|menutext") ? 3
                      : cols[0].equals("pane") ? 4
                      : cols[0].matches("text|texture|track") ? 5
                      : cols[0].matches("newtexture|frame|song") ? 6
                      : cols[0].equals("cup") ? 7
                      : cols[0].equals("textpane") ? (cols.length == 11 && cols[10].equals("left") ? 11 : 10) : 2;
            // The check relies on short-circuit order: the column count is tested before any fixed
            // index past 1 is read, so a short row fails here and never indexes out of range. The
            // type list is padded with spaces so a type matches only as a whole word.
            if (!(" " + String.join(" ", ROWS) + " ").contains(" " + cols[0] + " ") || cols.length != arity
                || cols[1].isEmpty() || (cols[0].equals("song")
                && !(cols[1].matches("[A-Za-z0-9_]{1,31}") && cols[2].matches("[AB]") && cols[3].matches("[NF]") && !cols[4].isEmpty()))
                || !cols[0].equals("text") && cols[arity-1].isEmpty() || cols[1].contains("..")
                || cols[0].equals("frame") && !(cols[4].matches("\\d{1,4}"))
                || cols[0].equals("track") && !((cols[1] + " " + cols[4]).matches("[A-Za-z0-9_]{1,31} [A-Za-z0-9_]{1,31}"))
                || cols[0].equals("menutext") && !(cols[1].matches("[A-Za-z0-9_]{1,23}") && cols[2].matches("\\d{1,9}"))
                || cols[0].equals("textpane") && !((cols[6] + " " + cols[7] + " " + cols[8])
                    .matches("-?\\d{1,4}(\\.\\d+)? -?\\d{1,4}(\\.\\d+)? \\d{1,3}(\\.\\d+)?"))) {
                throw new IOException(file + ":" + number + ": not a recipe row: " + raw.trim());
            }
            // A port ships data, never code.
            String path = cols[0].matches("move|gamefile") ? cols[2] : cols[0].matches("text|texture") ? cols[1] : null;
            if (path != null && !data(path)) {
                throw new IOException(file + ":" + number + ": " + path
                        + ": a port writes files of the game's RomFS only, never code");
            }
            // Rows are held until the name is known, since the constructor needs it. A later name
            // row replaces an earlier one.
            if (cols[0].equals("name")) name = cols[1]; else rows.add(cols);
        }
        if (name == null) throw new IOException(file + ": no name row");
        ModPort port = new ModPort(file, name);
        for (String[] row : rows) {
            if      (row[0].equals("match"))    port.match.add(row[1]);
            else if (row[0].equals("drop"))     port.drop.add(glob(row[1]));
            else if (row[0].equals("move"))     port.move.add(new String[] { row[1], row[2] });
            else if (row[0].equals("gamefile")) port.gamefile.add(new String[] { row[1], row[2] });
            else if (row[0].equals("cup"))      port.cups.add(row);
            else if (row[0].equals("track"))    port.tracks.add(row);
            else if (row[0].equals("song"))     port.songs.add(row);
            else if (row[0].equals("menutext")) {
                if (!port.menutext.isEmpty()) throw new IOException(file + ": two menutext rows");
                port.menutext.add(row);
            }
            else                                port.edit.add(row);
        }
        if (port.match.isEmpty()) throw new IOException(file + ": no match row");
        // Each track folder must fill exactly one cup slot and have exactly one track row. The cup
        // loop adds each folder once, and the track loop removes it; a second row for the same
        // folder finds nothing to remove.
        Set<String> included = new HashSet<>();
        for (String[] cup : port.cups)
            for (int i = 3; i < 7; i++)
                if (!included.add(cup[i]) || port.track(cup[i]) == null)
                    throw new IOException(file + ": cup " + cup[1] + ": no track row for " + cup[i] + " or a track twice");
        for (String[] track : port.tracks)
            if (!included.remove(track[1]))
                throw new IOException(file + ": track " + track[1] + " is in no cup or has two rows");
        return port;
    }

    /** True for a path under {@code romfs/} that is plain game data: no backslash, no empty or dot segments, no code. */
    static boolean data(String path) {
        // A single trailing / is allowed, so a folder path passes; empty, . and .. segments do
        // not.
        if (!path.startsWith("romfs/") || path.indexOf('\\') >= 0) return false;
        for (String segment : (path.endsWith("/") ? path.substring(0, path.length()-1) : path).split("/", -1))
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
        // Lowercasing makes the skyline folder and extension checks ignore case.
        String name = path.toLowerCase(Locale.ROOT);
        return !name.startsWith("romfs/skyline/") && !name.matches(".*\\.(nro|nso|npdm|nsp|so|py|ips|elf|dll)");
    }

    /** The recipe file with its extension cut off. */
    public String id() {
        return file.endsWith(".tsv") ? file.substring(0, file.length()-4) : file;
    }

    /** Every recipe directly under {@code dm/games/&lt;game>/mod_ports/} in a
     *  dm-format bundle. */
    public static List<ModPort> load(InputStream dm, String game) throws IOException {
        String folder = "dm/games/" + game.toUpperCase(Locale.ROOT) + "/mod_ports/";
        List<ModPort> ports = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(dm)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(folder) || !name.endsWith(".tsv")
                    || name.indexOf('/', folder.length()) >= 0) continue;
                // The reader is left open, since closing it would close the zip stream that the
                // loop still reads. readLine strips line ends, and they are put back as \n.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) text.append(line).append('\n');
                ports.add(parse(name.substring(folder.length()), text.toString()));
            }
        }
        return ports;
    }

    /** The port whose match rows fit a mod tree, or null. */
    public static ModPort find(List<ModPort> ports, File tree) {
        if (ports == null || tree == null) return null;
        Set<String> files = files(tree).keySet();
        for (ModPort port : ports)
            if (port.matches(files)) return port;
        return null;
    }

    /** True if every match path is a file of the tree or a folder holding one. */
    boolean matches(Set<String> files) {
        for (String path : match) {
            // A match path also fits any file beneath it. For example, romfs/Course/X fits
            // romfs/Course/X/a.bin.
            String directory = path.endsWith("/") ? path : path + "/";
            boolean found = files.contains(path);
            for (Iterator<String> i = files.iterator(); !found && i.hasNext();) found = i.next().startsWith(directory);
            if (!found) return false;
        }
        return true;
    }

    /** Every file under the folder, keyed by its path relative to it. */
    static TreeMap<String, File> files(File mod) {
        TreeMap<String, File> out = new TreeMap<>();
        list(mod, "", out);
        return out;
    }

    /** Plans a mod against its tree: RomFS path &rarr; the file that supplies it. */
    public Map<String, File> plan(File mod) {
        Map<String, File> tree = files(mod);
        Map<String, File> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> p : plan(tree.keySet()).entrySet()) out.put(p.getKey(), tree.get(p.getValue()));
        return out;
    }

    /** The targets the port can build: RomFS path &rarr; mod-tree path. */
    Map<String, String> plan(Collection<String> files) {
        Map<String, String> out = new LinkedHashMap<>();
        Set<String> moved = new HashSet<>();
        // Move rules run first, and a path they take is never kept at its own path, even when
        // data() rejects its target. A rule ending in / moves a subtree: {romfs/A/, romfs/B/} maps
        // romfs/A/x/y.bin to romfs/B/x/y.bin.
        for (String[] rule : move) {
            boolean sub = rule[0].endsWith("/");
            for (String path : files) {
                if (sub ? path.startsWith(rule[0]) : path.equals(rule[0])) {
                    String to = sub ? rule[1] + path.substring(rule[0].length()) : rule[1];
                    moved.add(path);
                    if (data(to)) out.put(to, path); // a rule cannot reach a game's code
                }
            }
        }
        for (String path : files)
            if (!moved.contains(path) && !dropped(path) && data(path)) out.putIfAbsent(path, path);
        return out;
    }

    private String[] track(String old) {
        for (String[] row : tracks) if (row[1].equals(old)) return row;
        return null;
    }

    /** cups.tsv as the port wants it ({@code # } lines lead), or null. */
    public byte[] cups() {
        if (cups.isEmpty()) return null;
        StringBuilder out = new StringBuilder().append("# ").append(name)
            .append(": extra cups (cup <name label> <icon name> <4 track folders>, track <folder> <name label> <prefix label or -> <sound bank track>)\n");
        for (String[] row : cups) out.append(String.join("\t", row)).append('\n');
        for (String[] row : cups)
            for (int i = 3; i < 7; i++) out.append(String.join("\t", track(row[i]))).append('\n');
        for (String[] row : menutext) out.append(String.join("\t", row)).append('\n');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The files the port rewrites: RomFS path &rarr; new bytes. */
    public Map<String, byte[]> edits(File mod, GameFiles game) throws IOException {
        return edits(files(mod), game);
    }

    Map<String, byte[]> edits(Map<String, File> tree, GameFiles game) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        if (game == null) return out;
        // The cups file is written even when the port edits no archive.
        if (!cups.isEmpty()) out.put(CUPS, cups());
        if (edit.isEmpty() && songs.isEmpty()) return out;
        // songs.tsv: one row per language folder and song, the song row's
        // first three fields followed by its two resolved texts.
        StringBuilder disc = new StringBuilder();
        for (String path : tree.keySet()) {
            List<String[]> rows = new ArrayList<>();
            for (String[] row : edit) if (glob(row[1]).matcher(path).matches()) rows.add(row);
            // A UI/<lang>/message.sarc carries the song texts; pal is its four-letter folder.
            String pal = !songs.isEmpty() && path.matches("romfs/UI/[A-Za-z]{4}/message\\.sarc")
                         ? path.substring(9, 13) : null;
            // This reads as (no rows and no language folder) or not game data. The second part
            // alone skips the path.
            if (rows.isEmpty() && pal == null || !data(path)) continue;  // not an archive we edit, or not one the game may hold
            // Game paths are read without the romfs/ prefix that tree paths carry.
            byte[] outer = game.read(path.substring("romfs/".length()));
            if (outer == null) continue;
            // Three reads: the copy to edit, the untouched game archive the
            // references read, and the mod's own archive.
            Sarc sarc = Sarc.read(outer);
            Sarc orig = Sarc.read(outer);
            Sarc mine = Sarc.read(Files.readAllBytes(tree.get(path).toPath()));
            Map<String, Msbt> msbt = new LinkedHashMap<>();
            Map<String, Msbt> orig_msbt = new HashMap<>(), mine_msbt = new HashMap<>();
            Map<String, Sarc> inner = new LinkedHashMap<>();
            Map<String, Sarc> mine_inner = new HashMap<>();
            Set<String> changed = new LinkedHashSet<>();
            boolean member = false;
            for (String[] row : rows) {
                if (row[0].equals("texture")) {
                    if (texture(inner(sarc, row[2], inner), inner(mine, row[2], mine_inner), row[3], row[4]))
                        changed.add(row[2]);
                    continue;
                }
                if (row[0].equals("newtexture")) {
                    if (newTexture(inner(sarc, row[2], inner), modTexture(tree.get(row[4]), row[2], row[5]), row[3], row[5]))
                        changed.add(row[2]);
                    continue;
                }
                if (row[0].equals("member")) {
                    Sarc.Entry mod_member = sarc.get(row[2]), mine_member = mine.get(row[2]);
                    if (mod_member != null && mine_member != null && !Arrays.equals(mod_member.data, mine_member.data)) {
                        // A member row should come before texture, pane or frame rows on the same
                        // member. Afterwards, it drops their edits from the cache and from
                        // changed, so the repack does not overwrite the new bytes; later rows read
                        // the new bytes through inner().
                        mod_member.data = mine_member.data;  // the game's archive takes the bytes the mod shipped for the member
                        inner.remove(row[2]);                // an inner archive read from the old bytes is stale
                        changed.remove(row[2]);
                        member = true;
                    }
                    continue;
                }
                if (row[0].equals("pane")) {
                    if (pane(inner(sarc, row[2], inner), inner(mine, row[2], mine_inner), row[3])) changed.add(row[2]);
                    continue;
                }
                if (row[0].equals("textpane")) {
                    if (textPane(inner(sarc, row[2], inner), inner(sarc, row[4], inner), row))
                        changed.add(row[2]);
                    continue;
                }
                if (row[0].equals("frame")) {
                    if (frame(inner(sarc, row[2], inner), row[3], Integer.parseInt(row[4]), row[5]))
                        changed.add(row[2]);
                    continue;
                }
                String[] text = { row[1], row[2], row[3], row[4] };  // file, member, label, translation
                Msbt target = msbt(sarc, text[1], msbt);
                if (target == null) continue;  // no such member: the row is skipped
                // A null result means a reference found nothing, and the label is then left as the
                // game has it.
                byte[] added = resolve(text[3], target, mine, mine_msbt, orig, orig_msbt);
                if (added != null) target.add(text[2], added);
            }
            // Song rows resolve against the game's Common.msbt of this language.
            Msbt common = pal == null ? null : msbt(orig, "Common.msbt", orig_msbt);
            // Songs are written only for languages whose game archive holds Common.msbt. orig_msbt
            // is the same cache resolve() uses for game references, so the file is parsed once.
            if (common != null) for (String[] song : songs) {
                byte[] title = resolve(song[4], common, mine, mine_msbt, orig, orig_msbt);
                byte[] artist = resolve(song[5], common, mine, mine_msbt, orig, orig_msbt);
                // A song gets a row for this language only when both its title and artist resolve.
                if (title != null && artist != null) disc.append(String.join("\t", pal, song[1], song[2], song[3],
                    line(common.decode(title)), line(common.decode(artist)))).append('\n');
            }
            // Write order is inside out. The texts go into their members, then the changed inner
            // archives are repacked, and then the outer archive; each is Yaz0-stored only where
            // the bytes it replaces were.
            if (!msbt.isEmpty() || !changed.isEmpty() || member) {
                for (Map.Entry<String, Msbt> text : msbt.entrySet()) sarc.get(text.getKey()).data = text.getValue().write();
                for (String name : changed) {
                    Sarc.Entry entry = sarc.get(name);
                    entry.data = yaz0Like(entry.data, inner.get(name).write());
                }
                out.put(path, yaz0Like(outer, sarc.write()));
            }
        }
        if (disc.length() > 0) out.put(SONGS, disc.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    /** A label reference: {@code {mod file label}}, {@code {game file label}},
     *  either optionally followed by {@code plain}, or {@code {tag file label n}}.
     *  A reference that finds nothing fails the whole row. */
    private static final Pattern REF = Pattern.compile("\\{(mod|game|tag) ([^ }]+) ([^ }]+)(?: (\\d{1,3}|plain))?\\}");

    /** The line under {@code translation} with its references resolved: one
     *  part per marker, literal text between them. */
    private static byte[] resolve(String translation, Msbt own, Sarc mod, Map<String, Msbt> modCache,
                                  Sarc game, Map<String, Msbt> gameCache) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Matcher m = REF.matcher(translation);
        int at = 0;
        while (m.find()) {
            // Literal text between markers is encoded the way the target file encodes.
            byte[] part = own.encode(translation.substring(at, m.start()));
            out.write(part, 0, part.length);
            Msbt from = m.group(1).equals("mod") ? msbt(mod, m.group(2), modCache) : msbt(game, m.group(2), gameCache);
            boolean tagged = m.group(1).equals("tag");
            String argument = m.group(4) == null ? "" : m.group(4);
            // A tag reference needs a number and the other two kinds need none or plain, so this
            // fails on a mismatch. For example, {tag f l plain} and {game f l 3} both make the
            // whole translation unresolved.
            if (from == null || tagged == (argument.isEmpty() || argument.equals("plain"))) return null;
            part = argument.isEmpty() ? from.get(m.group(3))
                 : !tagged ? from.plain(m.group(3))
                 : from.tag(m.group(3), Integer.parseInt(argument));
            if (part == null) return null;
            out.write(part, 0, part.length); at = m.end();
        }
        byte[] tail = own.encode(translation.substring(at));
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /** A one-line text for songs.tsv: runs of control characters and whitespace become one space. */
    private static String line(String text) {
        return text.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    /** Reads a game file by its path under the RomFS, or null when it is absent. */
    public interface GameFiles { byte[] read(String path) throws IOException; }

    /** Copies game files into the mod tree: the gamefile rows, and the sound
     *  files of every added track whose sound list the tree lacks. Returns the
     *  RomFS paths written. */
    public Set<String> gamefiles(GameFiles game, File out) throws IOException {
        return gamefiles(game, out, files(out).keySet());
    }

    Set<String> gamefiles(GameFiles game, File out, Set<String> have) throws IOException {
        Set<String> written = new LinkedHashSet<>();
        if (game == null) return written;
        // A gamefile row reads row[0] from the game and writes it at RomFS path row[1] under out;
        // parse() has already checked that row[1] passes data().
        for (String[] row : gamefile) copy(game, row[0], out, row[1], written);
        for (String[] row : tracks) {
            // The sound comes from game track row[4] and goes to the new folder row[1]. For
            // row[1]=Foo and row[4]=Bar, Course/Bar/Course_Bar.barslist becomes
            // romfs/Course/Foo/Course_Foo.barslist, and the .bars is written under both names.
            String to = "romfs/Course/" + row[1] + "/", from = "Course/" + row[4] + "/";
            String list = to + "Course_" + row[1] + ".barslist";
            // The copy is skipped when the tree already has the list or an earlier track row wrote
            // it.
            if (have.contains(list) || written.contains(list)) continue;
            copy(game, from + "Course_" + row[4] + ".barslist", out, list, written);
            copy(game, from + "Course_" + row[4] + ".bars", out, to + "Course_" + row[4] + ".bars", written);
            copy(game, from + "Course_" + row[4] + ".bars", out, to + "Course_" + row[1] + ".bars", written);
            copy(game, from + "Course.bars", out, to + "Course.bars", written);
        }
        return written;
    }

    private static void copy(GameFiles game, String from, File out, String to, Set<String> written) throws IOException {
        byte[] bytes = game.read(from);
        if (bytes == null) return;  // no such file in the game: nothing to copy
        File dest = new File(out, to);
        Files.createDirectories(dest.getParentFile().toPath());
        Files.write(dest.toPath(), bytes);
        written.add(to);
    }

    /** A yaz0-stored image of {@code raw} where {@code original} was yaz0, else raw. */
    private static byte[] yaz0Like(byte[] original, byte[] raw) {
        // This tests the four-byte Yaz0 magic at the start of the replaced bytes.
        return original.length > 4 && original[0] == 'Y' && original[1] == 'a' && original[2] == 'z' && original[3] == '0'
             ? Sarc.yaz0Stored(raw) : raw;
    }

    /** The sub-SARC of {@code sarc} named under {@code name}, read once, or
     *  null when the member is missing or not an archive. */
    private static Sarc inner(Sarc sarc, String name, Map<String, Sarc> cache) {
        // containsKey rather than get, so a missing or unreadable member is cached as null and not
        // read again.
        if (cache.containsKey(name)) return cache.get(name);
        Sarc.Entry entry = sarc.get(name);
        Sarc inner = null;
        // A member that does not parse as a SARC counts as not an archive.
        try { if (entry != null) inner = Sarc.read(entry.data); } catch (IOException e) {}
        cache.put(name, inner);
        return inner;
    }

    /** Puts the mod's {@code modName} texture over the game's {@code orig}
     *  one, in whichever members hold them: copied in place where possible,
     *  else by replacing the texture in the BNTX. */
    private static boolean texture(Sarc game, Sarc mod, String orig, String modName) throws IOException {
        if (game == null || mod == null) return false;
        for (Sarc.Entry into : game.files) {
            // Only the first game member holding orig is used, with the first mod member holding
            // modName. A failed replace returns false without trying the other members.
            if (Bntx.find(Sarc.yaz0(into.data), orig) < 0) continue;
            for (Sarc.Entry file : mod.files) {
                byte[] theirs = Sarc.yaz0(file.data);
                if (Bntx.find(theirs, modName) < 0) continue;
                byte[] out = Sarc.yaz0(into.data).clone();
                if (!Bntx.copyTexture(out, orig, theirs, modName)) out = Bntx.replaceTexture(out, orig, theirs, modName);
                if (out == null) return false;
                into.data = yaz0Like(into.data, out);
                return true;
            }
        }
        return false;
    }

    /** The BNTX holding {@code key} for a {@code newtexture} row: the mod's
     *  file itself, or one held inside its member {@code uimg}; null if none. */
    private static byte[] modTexture(File tree, String uimg, String key) throws IOException {
        // tree is the mod file named in column 4 of the newtexture row; it is null when the mod
        // lacks it.
        if (tree == null || !tree.isFile()) return null;
        byte[] bytes = Sarc.yaz0(Files.readAllBytes(tree.toPath()));
        if (Bntx.find(bytes, key) >= 0) return bytes;
        Sarc sarc;
        try { sarc = inner(Sarc.read(bytes), uimg, new HashMap<>()); if (sarc == null) return null; }
        catch (IOException e) { return null; }
        for (Sarc.Entry entry : sarc.files) {
            byte[] raw = Sarc.yaz0(entry.data);
            if (Bntx.find(raw, key) >= 0) return raw;
        }
        return null;
    }

    /** Adds texture {@code modName} of {@code mod} as {@code orig} to the
     *  first BNTX of {@code game}. */
    private static boolean newTexture(Sarc game, byte[] mod, String orig, String modName) throws IOException {
        if (game == null || mod == null) return false;
        for (Sarc.Entry file : game.files) {
            byte[] bntx = Sarc.yaz0(file.data);
            // The first member with the BNTX magic receives the texture; the other members are not
            // tried.
            if (bntx.length < 4 || bntx[0] != 'B' || bntx[1] != 'N' || bntx[2] != 'T' || bntx[3] != 'X') continue;
            byte[] out = Bntx.addTexture(bntx, orig, mod, modName);
            if (out == null) return false;
            file.data = yaz0Like(file.data, out);
            return true;
        }
        return false;
    }

    /** Sets a pattern key in every animation of {@code sarc}; true if any changed. */
    private static boolean frame(Sarc sarc, String path, int entry, String texture) throws IOException {
        boolean out = false;
        if (sarc == null) return out;
        for (Sarc.Entry file : sarc.files) {
            Bflan bflan = animation(file.data);
            if (bflan == null || !bflan.patternKey(path, entry, texture)) continue;
            file.data = yaz0Like(file.data, bflan.write());
            out = true;
        }
        return out;
    }

    /** Places {@code pane} of the layout in {@code mod} into the one in
     *  {@code orig}, and moves it in every animation both archives share. */
    private static boolean pane(Sarc orig, Sarc mod, String pane) throws IOException {
        Sarc.Entry into = layout(orig), from = layout(mod);
        if (into == null || from == null) return false;
        byte[] out = Bflyt.read(Sarc.yaz0(into.data)).placePane(
            Bflyt.read(Sarc.yaz0(from.data)), pane);
        if (out == null) return false;
        into.data = yaz0Like(into.data, out);
        for (Sarc.Entry file : orig.files) for (Sarc.Entry ours : mod.files) {
            // Animations are paired by their name hash in the two archives.
            if (ours.hash != file.hash) continue;
            Bflan theirs = animation(file.data), bflan = animation(ours.data);
            if (theirs != null && bflan != null && theirs.movePane(bflan, pane))
                file.data = yaz0Like(file.data, theirs.write());
        }
        return true;
    }

    /** A BFLAN in yaz0 or raw form, parsed, or null. */
    private static Bflan animation(byte[] file) throws IOException {
        byte[] raw = Sarc.yaz0(file);
        if (raw.length < 4 || raw[0] != 'F' || raw[1] != 'L' || raw[2] != 'A' || raw[3] != 'N') return null;
        try { return Bflan.read(raw); } catch (IOException e) { return null; }
    }

    /** Adds a text pane to the layout in {@code game}, copied from the layout
     *  in {@code mod}, as the textpane row describes. */
    private static boolean textPane(Sarc game, Sarc mod, String[] row) throws IOException {
        Sarc.Entry into = layout(game), from = layout(mod);
        if (into == null || from == null) return false;
        byte[] out = Bflyt.read(Sarc.yaz0(into.data)).addText(Bflyt.read(Sarc.yaz0(from.data)),
            row[5], row[3], Float.parseFloat(row[6]), Float.parseFloat(row[7]),
            Float.parseFloat(row[8]), row[9], row.length == 11);
        if (out == null) return false;
        into.data = yaz0Like(into.data, out);
        return true;
    }

    private static Sarc.Entry layout(Sarc sarc) throws IOException {
        if (sarc == null) return null;
        for (Sarc.Entry file : sarc.files) {
            byte[] bytes = Sarc.yaz0(file.data);
            if (bytes.length > 4 && bytes[0] == 'F' && bytes[1] == 'L' && bytes[2] == 'Y' && bytes[3] == 'T') return file;
        }
        return null;
    }

    private static Msbt msbt(Sarc sarc, String name, Map<String, Msbt> cache) throws IOException {
        // Missing members are not cached, so each lookup of one reads the archive again.
        Msbt msbt = cache.get(name);
        if (msbt != null) return msbt;
        Sarc.Entry file = sarc.get(name);
        if (file == null) return null;
        msbt = Msbt.read(file.data);
        cache.put(name, msbt);
        return msbt;
    }

    private boolean dropped(String path) {
        for (Pattern p : drop) if (p.matcher(path).matches()) return true;
        return false;
    }

    private static void list(File dir, String prefix, Map<String, File> out) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-directory or an unreadable one, and it then adds nothing.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) list(file, prefix + file.getName() + "/", out);
            else out.put(prefix + file.getName(), file);
        }
    }

    /** A glob: {@code *} within a segment, {@code **} across them. */
    private static Pattern glob(String pattern) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '*' && i + 1 < pattern.length() && pattern.charAt(i+1) == '*') { out.append(".*"); i++; }
            else if (c == '*') out.append("[^/]*");
            else out.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(out.toString());
    }
}
