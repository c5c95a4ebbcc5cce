/*
 * Turns Atmosphère cheat text into entries, decodes each entry's 32-bit words into opcodes, and
 * derives from those opcodes the memory writes, the condition and the button block a code makes;
 * anything else throws Unclear. parse builds Entry objects and, when asked, Notes. decode walks
 * the words with a Reader that consumes each opcode whole. derive peels a leading button block and
 * memory condition off the decoded list and hands the rest to plain, which tracks register
 * contents as Val values in a Regs table that records reads and writes into a shared Derived.
 * storeWords, conditionWords, formatWords and writeFile go the other way, from places back to
 * words, lines and file text, while registersWritten, mainOffsets and isNoop report on an entry's
 * opcodes and give a fixed answer when its words cannot be decoded.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads Atmosphère cheat files, decodes the opcodes of the cheat VM, derives
 * the plain writes a code makes and writes codes back as words and files.
 * A code that does a thing the model cannot say derives to {@link Unclear}.
 */
public final class Atmosphere {

    /** A line that carries no code: it stands outside any entry or is not made of words. */
    public static final class Note {

        /**
         * The 1-based number of the source line, as parse counts it.
         */
        private final int line;
        private final String text;

        public Note(int line, String text) {
            this.line = line;
            this.text = text;
        }

        public int line() {
            return line;
        }

        public String text() {
            return text;
        }

        @Override
        public boolean equals(Object other) {
            // Compares the same two fields that hashCode combines, so equal notes always hash
            // alike.
            return other instanceof Note
                    && ((Note) other).line == line
                    && ((Note) other).text.equals(text);
        }

        @Override
        public int hashCode() {
            return line * 31 + text.hashCode();
        }

        @Override
        public String toString() {
            return "(" + line + ", " + Py.repr(text) + ")";
        }
    }

    /** One cheat code: a name and the source lines that carry the words. */
    public static final class Entry {

        private final String name;
        /**
         * True when the name was written in braces rather than brackets; writeFile writes such a
         * code back in braces.
         */
        private final boolean master;
        /**
         * The 1-based line on which the entry's name appears.
         */
        private final int line;
        private final List<String> lines;
        /**
         * Unsigned 32-bit words held in longs; parse fills them with Long.parseLong in base 16
         * from eight-digit words, so each lies in 0 to 0xFFFFFFFF.
         */
        private final long[] words;
        private final List<String> broken;

        Entry(String name, boolean master, int line, List<String> lines, long[] words) {
            this(name, master, line, lines, words, Collections.<String>emptyList());
        }

        /**
         * {@code broken} holds the lines of the entry that mix words of code
         * with other text; they are kept as written.
         */
        Entry(String name, boolean master, int line, List<String> lines, long[] words,
              List<String> broken) {
            this.name = name;
            this.master = master;
            this.line = line;
            // Both lists are copied and wrapped read-only, so later changes to the caller's lists
            // do not reach the entry.
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            // Cloned so the caller keeps no handle on the array that decode and derive read
            // through wordsShared.
            this.words = words.clone();
            this.broken = Collections.unmodifiableList(new ArrayList<>(broken));
        }

        public String name() {
            return name;
        }

        public boolean master() {
            return master;
        }

        public int line() {
            return line;
        }

        /** The source lines that carry the words. */
        public List<String> lines() {
            return lines;
        }

        /** The 32-bit words of code, in the order the VM runs them. */
        public long[] words() {
            // A fresh copy on each call, so a caller cannot change the array the decoder reads.
            return words.clone();
        }

        /** This entry's words, shared rather than copied — {@code decode}
         *  reads them without changing them. */
        long[] wordsShared() {
            return words;
        }

        /** The lines that mixed words of code with other text. */
        public List<String> broken() {
            return broken;
        }

        /** The entry's lines, each ending in a newline; empty when there are none. */
        public String code() {
            if (lines.isEmpty()) {
                return "";
            }
            // Lines "A" and "B" give "A\nB\n": the join puts newlines between lines and the final
            // one is appended.
            return String.join("\n", lines) + "\n";
        }
    }

    static final long MASK64 = 0xFFFFFFFFFFFFFFFFL;

    /** The memory regions, each at the index that is its code in a word. */
    static final String[] REGIONS = {"main", "heap", "alias", "aslr"};

    private Atmosphere() {
    }

    /**
     * A linear search of REGIONS, so "heap" gives 1; any other name, null included, gives -1.
     */
    static int regionCode(String region) {
        for (int i = 0; i < REGIONS.length; i++) {
            if (REGIONS[i].equals(region)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A word of code: exactly eight hexadecimal digits, in either case.
     */
    private static final Pattern WORD = Pattern.compile("[0-9A-Fa-f]{8}");
    /**
     * The byte widths a store or condition may carry; isWidth tests a decoded width nibble against
     * them.
     */
    private static final int[] WIDTHS = {1, 2, 4, 8};
    /**
     * The index of each name is its bit in a key mask: "A" is bit 0 and "SR" bit 25, so a mask bit
     * from 26 upwards has no name.
     */
    private static final String[] KEY_NAMES = {
            "A", "B", "X", "Y", "LSTICK", "RSTICK", "L", "R", "ZL", "ZR",
            "PLUS", "MINUS", "DLEFT", "DUP", "DRIGHT", "DDOWN",
            "LSTICK_LEFT", "LSTICK_UP", "LSTICK_RIGHT", "LSTICK_DOWN",
            "RSTICK_LEFT", "RSTICK_UP", "RSTICK_RIGHT", "RSTICK_DOWN",
            "SL", "SR"
    };

    /**
     * Opcode condition code to operator; CONDITION_CODES below is the reverse map that
     * conditionWords uses when writing.
     */
    private static final Map<Integer, String> CONDITIONS = new HashMap<>();
    private static final Map<String, Integer> CONDITION_CODES = new HashMap<>();
    static {
        // The condition codes of the opcodes start at 1.
        String[] order = {">", ">=", "<", "<=", "==", "!="};
        // So ">" is code 1 and "!=" is code 6.
        for (int i = 0; i < order.length; i++) {
            CONDITIONS.put(i + 1, order[i]);
            CONDITION_CODES.put(order[i], i + 1);
        }
    }

    /** True when {@code op} is a comparison an opcode can carry. */
    static boolean isConditionOp(String op) {
        return CONDITION_CODES.containsKey(op);
    }

    /**
     * The strict form: with no notes list, any line that is neither a name nor made only of words
     * throws instead of becoming a note.
     */
    public static List<Entry> parse(String text) throws AtmosphereException {
        return parse(text, null);
    }

    /**
     * When notes is given, lines that are not code are added to it rather than rejected; blocks
     * are kept as arrays until the end, then turned into entries in file order.
     */
    public static List<Entry> parse(String text, List<Note> notes) throws AtmosphereException {
        int start = 0;
        // Any number of leading U+FEFF marks are skipped so that a first line such as "[Name]"
        // still begins with its bracket.
        while (start < text.length() && text.charAt(start) == '\ufeff') {
            start++;
        }
        List<String> lines = Py.splitLines(text.substring(start));
        // Each block as [name, master, line, lines, words, broken].
        List<Object[]> blocks = new ArrayList<>();
        Object[] block = null;
        // Numbers start at 1, matching the line numbers in errors and notes.
        for (int number = 1; number <= lines.size(); number++) {
            String body = Py.strip(lines.get(number - 1));
            // A line may hold a name followed by more text: each pass peels off one bracketed name
            // and sends the rest of the line round again, so "[A] 04000000" opens A and then adds
            // its word to A, while "[A][B]" opens an empty A and then B.
            while (!body.isEmpty()) {
                char opener = body.charAt(0);
                if (opener != '[' && opener != '{') {
                    // Splits on whitespace; every piece that fails the WORD pattern is collected
                    // as broken.
                    List<String> words = Py.splitSpace(body);
                    List<String> broken = new ArrayList<>();
                    for (String word : words) {
                        if (!Py.matches(WORD, word)) {
                            broken.add(word);
                        }
                    }
                    if (broken.isEmpty() || notes == null) {
                        // A whole run of words is code, or there is no report
                        // to make the line a note.
                        if (!broken.isEmpty()) {
                            // Without a notes list a single bad piece stops parsing, and only the
                            // first one is named.
                            throw new AtmosphereException("line " + number + ": "
                                    + Py.repr(broken.get(0))
                                    + " is not a word of 8 hexadecimal digits");
                        }
                        // Words before any name are an error in the strict form and a note
                        // otherwise.
                        if (block == null) {
                            if (notes == null) {
                                throw new AtmosphereException(
                                        "line " + number + ": code before the first name");
                            }
                            notes.add(new Note(number, body));
                        } else {
                            // The stripped text is kept, so leading and trailing blanks of a code
                            // line are not preserved.
                            lines(block).add(body);
                            for (String word : words) {
                                // Each eight-digit piece parses in base 16 into one unsigned
                                // 32-bit word, in line order.
                                words(block).add(Long.parseLong(word, 16));
                            }
                        }
                        break;
                    }
                    // A line with no word of code is a note; one that mixes
                    // words with other text is kept as a broken line.
                    if (broken.size() == words.size() || block == null) {
                        notes.add(new Note(number, body));
                    } else {
                        broken(block).add(body);
                    }
                    break;
                }
                // The closer must match the opener, "]" for "[" and "}" for "{"; the first such
                // closer ends the name, so a name cannot contain it.
                int close = body.indexOf(opener == '[' ? ']' : '}');
                if (close < 0) {
                    throw new AtmosphereException("line " + number
                            + ": the name has no closing " + (opener == '[' ? ']' : '}'));
                }
                // The block array's slots: stripped name, true for a brace name, line number, code
                // lines, words, broken lines; the accessors below read them by index.
                block = new Object[]{Py.strip(body.substring(1, close)),
                        opener == '{', number, new ArrayList<String>(),
                        new ArrayList<Long>(), new ArrayList<String>()};
                blocks.add(block);
                // Whatever follows the closer is stripped and handled on the next pass of the
                // loop.
                body = Py.strip(body.substring(close + 1));
            }
        }
        // Entries keep file order; a name with no code lines gets an empty word array.
        List<Entry> entries = new ArrayList<>();
        for (Object[] b : blocks) {
            List<Long> words = words(b);
            long[] array = new long[words.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = words.get(i);
            }
            entries.add(new Entry((String) b[0], (Boolean) b[1], (Integer) b[2],
                    lines(b), array, broken(b)));
        }
        return entries;
    }

    /**
     * Casts for the slots of a block array as laid out where parse creates it: 3 lines, 4 words, 5
     * broken lines.
     */
    @SuppressWarnings("unchecked")
    private static List<String> lines(Object[] block) {
        return (List<String>) block[3];
    }

    @SuppressWarnings("unchecked")
    private static List<Long> words(Object[] block) {
        return (List<Long>) block[4];
    }

    @SuppressWarnings("unchecked")
    private static List<String> broken(Object[] block) {
        return (List<String>) block[5];
    }

    // -------------------------------------------------------------- reading

    /** One decoded opcode: its kind, the words that spell it and its fields. */
    static final class Op {

        /**
         * The opcode's name, such as "store" or "begin-cond"; derive and the reports branch on it.
         */
        final String kind;
        /**
         * Every word of the opcode, the first one included, since decode takes from the position
         * of the word it peeked at; formatWords prints these as one line.
         */
        final long[] words;
        /**
         * The decoded fields by name, in the order fields received them; a field may be present
         * with a null value.
         */
        final Map<String, Long> f;

        Op(String kind, long[] words, Map<String, Long> f) {
            this.kind = kind;
            this.words = words;
            this.f = f;
        }

        /**
         * An absent field and a field stored as null both read as 0: "repeat" on a kind-8 button
         * block and "imm" on a one-word register store both give 0.
         */
        long get(String name) {
            Long value = f.get(name);
            return value == null ? 0 : value;
        }
    }

    /**
     * The code does a thing the model cannot say: static registers kept
     * between codes, a save, an operation the core set has no name for, a
     * loop.
     */
    static final class Unclear extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The reason, as the message shown to users; buttonsToKeys passes it on in its own
         * exception.
         */
        final String why;
        final String code;

        Unclear(String why) {
            this(why, null);
        }

        Unclear(String why, String code) {
            // Suppression and the stack trace are turned off, so throwing one is cheap; it signals
            // an answer rather than a program error.
            super(why, null, false, false);
            this.why = why;
            this.code = code;
        }
    }

    /** Pairs of field names and values as a map; a boolean becomes 1 or 0. */
    private static Map<String, Long> fields(Object... pairs) {
        // A LinkedHashMap keeps the fields in the order given; pairs are read as name, value,
        // name, value.
        Map<String, Long> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            long number;
            // A null value is kept as a null entry, which Op.get reads as 0.
            if (value == null) {
                map.put((String) pairs[i], null);
                continue;
            }
            if (value instanceof Boolean) {
                number = (Boolean) value ? 1 : 0;
            } else {
                number = ((Number) value).longValue();
            }
            map.put((String) pairs[i], number);
        }
        return map;
    }

    /**
     * Nibble i counted from the top of a 32-bit word: nib(0x04010012, 0) is 0, nib(0x04010012, 1)
     * is 4 and nib(0x04010012, 3) is 1.
     */
    static long nib(long word, int i) {
        return (word >> (28 - 4 * i)) & 0xF;
    }

    private static boolean isWidth(long width) {
        for (int w : WIDTHS) {
            if (w == width) {
                return true;
            }
        }
        return false;
    }

    // Reads the words in order and refuses to run past the end.

    private static final class Reader {
        final long[] words;
        /**
         * The index of the next unread word; decode peeks at words[pos] and take then consumes the
         * whole opcode starting there.
         */
        int pos;

        Reader(long[] words) {
            this.words = words;
        }

        long[] take(int n) throws Unclear {
            // For example three words still wanted at pos 0 of a two-word code: 0 + 3 > 2, so it
            // throws instead of reading past the end.
            if (pos + n > words.length) {
                throw new Unclear("the code ends inside an opcode");
            }
            long[] out = Arrays.copyOfRange(words, pos, pos + n);
            pos += n;
            return out;
        }
    }

    static List<Op> decode(long[] words) throws Unclear {
        List<Op> ops = new ArrayList<>();
        Reader reader = new Reader(words);
        // Each pass consumes at least one word through take, so the loop always ends, either at
        // the end of the words or with an Unclear.
        while (reader.pos < words.length) {
            long word = words[reader.pos];
            // The top nibble selects the opcode; kinds B, D and E, and any other unlisted nibble,
            // fall through to the last branch.
            long kind = nib(word, 0);
            if (kind == 0x0) {
                long width = nib(word, 1);
                if (!isWidth(width)) {
                    throw new Unclear("a store of width " + width);
                }
                // Three words for widths 1, 2 and 4, and four for width 8, whose value spans two
                // words.
                long[] rest = reader.take(width == 8 ? 4 : 3);
                long value = width == 8 ? (rest[2] << 32) | rest[3] : rest[2];
                // The offset is 40 bits, the low byte of the first word above the second word:
                // 04010012 00001000 0000002A is a width 4 store to region 0, offset register 1,
                // offset 0x1200001000, value 0x2A.
                ops.add(new Op("store", rest, fields("width", width,
                        "mem", nib(word, 2), "reg", nib(word, 3),
                        "offset", ((word & 0xFF) << 32) | rest[1], "value", value)));
            } else if (kind == 0x1) {
                long width = nib(word, 1);
                if (!isWidth(width)) {
                    throw new Unclear("a condition of width " + width);
                }
                long[] rest = reader.take(width == 8 ? 4 : 3);
                long value = width == 8 ? (rest[2] << 32) | rest[3] : rest[2];
                // Like a store, but nibble 3 is the condition code, nibble 4 says whether a
                // register is involved and nibble 5 names it.
                ops.add(new Op("begin-cond", rest, fields("width", width, "mem", nib(word, 2),
                        "cond", nib(word, 3), "use_reg", nib(word, 4), "reg", nib(word, 5),
                        "offset", ((word & 0xFF) << 32) | rest[1], "value", value)));
            } else if (kind == 0x2) {
                long[] rest = reader.take(1);
                // A second nibble of 1 marks an else, which derive uses to split a button block
                // into its held and released branches.
                ops.add(new Op("end-cond", rest, fields("else", nib(word, 1) == 1)));
            } else if (kind == 0x3) {
                // A loop start carries a count word and takes two words; a loop end takes one.
                if (nib(word, 1) == 0) {
                    long[] rest = reader.take(2);
                    ops.add(new Op("loop", rest, fields("start", true, "reg", nib(word, 3))));
                } else {
                    long[] rest = reader.take(1);
                    ops.add(new Op("loop", rest, fields("start", false, "reg", nib(word, 3))));
                }
            } else if (kind == 0x4) {
                long[] rest = reader.take(3);
                // A 64-bit constant from two words, high word first.
                ops.add(new Op("load-const", rest, fields("reg", nib(word, 3),
                        "value", (rest[1] << 32) | rest[2])));
            } else if (kind == 0x5) {
                long[] rest = reader.take(2);
                // Nibble 4 says where the load reads: plain treats 0 as region plus offset and 1
                // as the register's own value plus offset.
                ops.add(new Op("load-mem", rest, fields("width", nib(word, 1),
                        "mem", nib(word, 2), "reg", nib(word, 3), "from", nib(word, 4),
                        "oreg", nib(word, 5), "offset", ((word & 0xFF) << 32) | rest[1])));
            } else if (kind == 0x6) {
                long[] rest = reader.take(3);
                ops.add(new Op("store-reg-imm", rest, fields("width", nib(word, 1),
                        "reg", nib(word, 3), "inc", nib(word, 4), "use_oreg", nib(word, 5),
                        "oreg", nib(word, 6), "value", (rest[1] << 32) | rest[2])));
            } else if (kind == 0x7) {
                long[] rest = reader.take(2);
                ops.add(new Op("arith", rest, fields("width", nib(word, 1), "reg", nib(word, 3),
                        "op", nib(word, 4), "value", rest[1])));
            } else if (kind == 0x8) {
                long[] rest = reader.take(1);
                // Only the low 28 bits of the word form the key mask.
                ops.add(new Op("keys", rest, fields("mask", word & 0xFFFFFFFL)));
            } else if (kind == 0x9) {
                long width = nib(word, 1);
                if (nib(word, 5) == 1) {
                    // An immediate in place of the second register: two words
                    // of it at width 8, one otherwise.
                    long[] rest = reader.take(width == 8 ? 3 : 2);
                    long imm = width == 8 ? (rest[1] << 32) | rest[2] : rest[1];
                    ops.add(new Op("arith-reg", rest, fields("width", width,
                            "op", nib(word, 2), "dst", nib(word, 3),
                            "src", nib(word, 4), "imm", imm)));
                } else {
                    long[] rest = reader.take(1);
                    ops.add(new Op("arith-reg", rest, fields("width", width,
                            "op", nib(word, 2), "dst", nib(word, 3),
                            "src", nib(word, 4), "src2", nib(word, 6))));
                }
            } else if (kind == 0xA) {
                // Register stores of kinds 2, 4 and 5 carry one more word with an immediate; the
                // others are a single word.
                long mkind = nib(word, 5);
                int n = 1 + ((mkind == 2 || mkind == 4 || mkind == 5) ? 1 : 0);
                long[] rest = reader.take(n);
                // The immediate is 36 bits, the first word's low nibble above the extra word; a
                // one-word store leaves it null, which reads as 0.
                Long imm = rest.length == 2 ? ((word & 0xF) << 32) | rest[1] : null;
                ops.add(new Op("store-reg", rest, fields("width", nib(word, 1),
                        "src", nib(word, 2), "reg", nib(word, 3), "inc", nib(word, 4),
                        "kind", mkind, "mem", nib(word, 6), "oreg", nib(word, 7), "imm", imm)));
            } else if (kind == 0xC) {
                long sub = nib(word, 1);
                if (sub == 0) {
                    long mkind = nib(word, 5);
                    int n;
                    // The fields of a register condition are not decoded; only its length is
                    // needed to step past it, and derive rejects it anyway.
                    if (mkind == 0 || mkind == 2) {
                        n = 2;
                    } else if (mkind == 1 || mkind == 3 || mkind == 5) {
                        n = 1;
                    } else if (mkind == 4) {
                        n = nib(word, 2) == 8 ? 3 : 2;
                    } else {
                        throw new Unclear("a register condition of an unknown kind");
                    }
                    long[] rest = reader.take(n);
                    ops.add(new Op("reg-cond", rest, fields()));
                } else if (sub == 4) {
                    // A 64-bit key mask in the second and third words, and a repeat flag in nibble
                    // 2 that derive requires to be 0.
                    long[] rest = reader.take(3);
                    ops.add(new Op("keys", rest, fields("mask", (rest[1] << 32) | rest[2],
                            "repeat", nib(word, 2))));
                } else if (sub == 1 || sub == 2 || sub == 3) {
                    long[] rest = reader.take(1);
                    String name = sub == 1 ? "save" : sub == 2 ? "save-mask" : "static-reg";
                    ops.add(new Op(name, rest, fields()));
                } else {
                    throw new Unclear(String.format("code type C%X", sub));
                }
            } else if (kind == 0xF) {
                long sub = nib(word, 2);
                // Only FF0 (pause) and FF1 (resume) are known; the message shows the top three
                // nibbles of the word, so 0xFF200000 reports "FF2".
                if (nib(word, 1) != 0xF || (sub != 0 && sub != 1)) {
                    throw new Unclear(String.format("code type %03X", word >> 20));
                }
                String name = sub == 0 ? "pause" : "resume";
                long[] rest = reader.take(1);
                ops.add(new Op(name, rest, fields()));
            } else {
                throw new Unclear(String.format("code type %X", kind));
            }
        }
        return ops;
    }

    // ----------------------------------------------------------- deriving

    /** One write of a plain code's block: {@code width} bytes of {@code
     *  value}, little-endian, at the place. */
    static final class Store {
        /**
         * Region and offset of the lowest byte written; the following width - 1 bytes follow it.
         */
        final Place place;
        final int width;
        final long value;

        Store(Place place, int width, long value) {
            this.place = place;
            this.width = width;
            // the value is cut to its width
            this.value = width < 8 ? value & ((1L << (8 * width)) - 1) : value;
        }

        byte[] data() {
            byte[] bytes = new byte[width];
            // Lowest byte first: value 0x2345 at width 2 gives bytes 0x45 and 0x23.
            for (int i = 0; i < width && i < 8; i++) {
                bytes[i] = (byte) (value >>> (8 * i));
            }
            return bytes;
        }
    }

    /** Where a store or a condition lands: a region and an offset, the way the
     *  code names it; when a dereference was involved, the offsets the code
     *  added to each pointer it read on the way. */
    static final class Place {
        /**
         * A name from REGIONS, as the region nibble decoded it.
         */
        final String region;
        /**
         * Up to 40 bits, as a decoded offset; storeWords and conditionWords refuse more.
         */
        final long offset;
        // null when no dereference was involved
        final long[] path;

        Place(String region, long offset, long[] path) {
            this.region = region;
            this.offset = offset;
            this.path = path;
        }

        Place(String region, long offset) {
            this(region, offset, null);
        }

        boolean hasPath() {
            return path != null && path.length > 0;
        }

        /**
         * Moves the place forward by n bytes: without a path the offset grows; with one, only the
         * last element grows, since that is the offset added to the final pointer read.
         */
        Place plus(long n) {
            if (hasPath()) {
                long[] path = this.path.clone();
                path[path.length - 1] += n;
                return new Place(region, offset, path);
            }
            return new Place(region, offset + n);
        }

        /** The place one dereference further on: the pointer this naming reads. */
        Place read() {
            // Appends a 0 to the path: Place(main, 0x1000) becomes a path [0], then plus(0x20)
            // gives [0x20] and read gives [0x20, 0].
            long[] path = this.path == null ? new long[1] : Arrays.copyOf(this.path, this.path.length + 1);
            return new Place(region, offset, path);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Place)) {
                return false;
            }
            Place p = (Place) other;
            // Paths compare element by element, so two pointer chains match only with the same
            // offsets at every step.
            return region.equals(p.region) && offset == p.offset
                    && (path == null ? p.path == null : p.path != null && Arrays.equals(path, p.path));
        }

        @Override
        public int hashCode() {
            // Built from the same fields that equals compares, so equal places hash alike and can
            // be used in the byte sets derive builds.
            return region.hashCode() * 31 + Long.valueOf(offset).hashCode() * 7
                    + (path == null ? 0 : Arrays.hashCode(path));
        }
    }

    /** A memory condition that decides whether the block runs. */
    static final class Cond {
        final Place place;
        final int width;
        final String op;
        final long value;

        Cond(Place place, int width, String op, long value) {
            this.place = place;
            this.width = width;
            this.op = op;
            this.value = value;
        }

        /**
         * Cond does not override equals, so this list stands in for it: it is equal for two
         * conditions with the same place, width, operator and value.
         */
        List<Object> key() {
            return Arrays.asList(place, width, op, value);
        }
    }

    /** What a code does once it is read through: its stores, its condition,
     *  its button block, and the registers it read before writing them. */
    static final class Derived {
        List<Store> stores = new ArrayList<>();
        /**
         * Null when the code has no memory condition.
         */
        Cond condition;
        /**
         * Zero when the code does not begin with a button block.
         */
        long keys;
        /**
         * Null when the button block has no else branch; an else with no ops after it leaves an
         * empty list.
         */
        List<Store> released;
        /**
         * Registers read while still unset, each counted as holding zero.
         */
        final Set<Long> reads = new HashSet<>();
        /**
         * Registers written by any branch; both branches share this set through their Regs.
         */
        final Set<Long> writes = new HashSet<>();
    }

    /** A register of the VM: a known number, or a place plus an offset. */
    private static final class Val {
        /**
         * Null for a known number; otherwise the register holds the address of this place.
         */
        final Place place;
        /**
         * The number when place is null; each Val with a place built in this class carries 0 here,
         * its offset kept in the place.
         */
        final long n;

        Val(Place place, long n) {
            this.place = place;
            this.n = n;
        }

        static Val constant(long n) {
            return new Val(null, n);
        }

        boolean isConst() {
            return place == null;
        }
    }

    static Derived derive(Entry entry) throws Unclear {
        // The entry's own array goes in without a copy; decode only reads it.
        return derive(entry.wordsShared());
    }

    /**
     * The writes a code's opcodes make: stores of known values at their
     * places, at most one memory condition saying when they land, a button
     * block with its released branch, and the registers the code reads. A
     * code that does more is {@link Unclear}.
     */
    static Derived derive(long[] words) throws Unclear {
        // Decoding comes first, so words that do not decode are Unclear before any deriving
        // starts.
        List<Op> ops = decode(words);
        Derived result = new Derived();
        List<Op> work = new ArrayList<>(ops);
        // A leading button block must wrap the whole code: it is peeled off first, and a memory
        // condition may still lead what remains inside it.
        if (!work.isEmpty() && work.get(0).kind.equals("keys")) {
            // Only the C4 form carries a repeat flag; a kind-8 block reads it as 0.
            if (work.get(0).get("repeat") != 0) {
                throw new Unclear("a button block that repeats");
            }
            result.keys = work.get(0).get("mask");
            List<Op> blocked = new ArrayList<>(work.subList(1, work.size()));
            // The closing end-cond of the button block must be the code's last op; it is dropped,
            // leaving the block's body.
            if (blocked.isEmpty() || !blocked.get(blocked.size() - 1).kind.equals("end-cond")) {
                throw new Unclear("a button block that does not end");
            }
            work = new ArrayList<>(blocked.subList(0, blocked.size() - 1));
            // The first else at depth zero splits the held branch from the
            // released one; blocks nested inside a branch are skipped.
            int depth = 0;
            int split = -1;
            // An else inside a nested block leaves depth unchanged, so only an else at depth 0
            // splits: with store A, else, store B, split is 1, B is released and A is held.
            for (int i = 0; i < work.size(); i++) {
                Op op = work.get(i);
                if (op.kind.equals("end-cond") && op.get("else") != 0 && depth == 0) {
                    split = i;
                    break;
                }
                if (op.kind.equals("begin-cond") || op.kind.equals("keys")
                        || op.kind.equals("reg-cond")) {
                    depth++;
                } else if (op.kind.equals("end-cond") && op.get("else") == 0) {
                    depth--;
                }
            }
            if (split >= 0) {
                // The released branch is walked with the same Derived, so its register reads and
                // writes join those of the held branch.
                result.released = plain(work.subList(split + 1, work.size()), result);
                work = new ArrayList<>(work.subList(0, split));
            }
        }
        if (!work.isEmpty() && work.get(0).kind.equals("begin-cond")) {
            Op cond = work.get(0);
            // The condition must compare a region at a literal offset with one of the six known
            // operators.
            if (cond.get("use_reg") != 0 || cond.get("mem") >= REGIONS.length
                    || !CONDITIONS.containsKey((int) cond.get("cond"))) {
                throw new Unclear("a memory condition through a register");
            }
            Op last = work.get(work.size() - 1);
            if (!last.kind.equals("end-cond") || last.get("else") != 0) {
                throw new Unclear("a memory condition that does not end plainly");
            }
            result.condition = new Cond(new Place(REGIONS[(int) cond.get("mem")],
                    cond.get("offset")), (int) cond.get("width"),
                    CONDITIONS.get((int) cond.get("cond")), cond.get("value"));
            // Both the opening condition and its closing end-cond are dropped; what lies between
            // must be plain stores.
            work = new ArrayList<>(work.subList(1, work.size() - 1));
        }
        // The held branch, or the whole code when it has no button block, becomes the stores.
        result.stores = plain(work, result);
        // The released branch may only write places the held branch writes,
        // and may not stand beside a memory condition.
        if (result.released != null) {
            if (result.condition != null) {
                throw new Unclear("a button block with an else branch and a condition");
            }
            // Every byte a held store writes, so a width 4 store at main+0x100 adds 0x100 to
            // 0x103.
            Set<Place> own = new HashSet<>();
            for (Store store : result.stores) {
                for (int i = 0; i < store.width; i++) {
                    own.add(store.place.plus(i));
                }
            }
            for (Store store : result.released) {
                for (int i = 0; i < store.width; i++) {
                    // With that held store, a released width 2 store at 0x102 passes, but one at
                    // 0x103 reaches 0x104 and makes the code Unclear.
                    if (!own.contains(store.place.plus(i))) {
                        throw new Unclear("an else branch that writes places the button block does not");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each call starts with empty registers of its own, though the reads and writes it records go
     * into the shared Derived; any op kind not handled below makes the code Unclear.
     */
    private static List<Store> plain(List<Op> ops, Derived derived) throws Unclear {
        Regs regs = new Regs(derived);
        List<Store> stores = new ArrayList<>();
        for (Op op : ops) {
            switch (op.kind) {
                case "load-const":
                    regs.put(op.get("reg"), Val.constant(op.get("value")));
                    break;
                case "load-mem":
                    // Only 8-byte loads are followed, because only a pointer load can extend a
                    // place's path.
                    if (op.get("width") != 8) {
                        throw new Unclear("a load of a value that is not a pointer");
                    }
                    if (op.get("from") == 0) {
                        if (op.get("mem") >= REGIONS.length) {
                            throw new Unclear("a load from an unknown region");
                        }
                        // A load at main+0x1000 leaves the register holding Place(main, 0x1000,
                        // [0]), the pointer found there.
                        regs.put(op.get("reg"), new Val(new Place(REGIONS[(int) op.get("mem")],
                                op.get("offset")).read(), 0));
                    } else if (op.get("from") == 1) {
                        // Loading through a register needs it to hold a place already; an unset
                        // register reads as the constant 0 and is refused.
                        Val base = regs.get(op.get("reg"));
                        if (base.isConst()) {
                            throw new Unclear("a load from an address the code computed");
                        }
                        regs.put(op.get("reg"), new Val(base.place.plus(op.get("offset")).read(), 0));
                    } else {
                        throw new Unclear("a load through an offset register");
                    }
                    break;
                case "arith":
                    long operation = op.get("op");
                    if (operation != 0 && operation != 1) {
                        throw new Unclear("arithmetic other than adding or subtracting");
                    }
                    // Subtraction adds the negated value, so "subtract 8" from Place(main, 0x10)
                    // gives Place(main, 0x8).
                    long operand = operation == 0 ? op.get("value") : -op.get("value");
                    regs.put(op.get("reg"), add(regs.get(op.get("reg")), operand));
                    break;
                case "arith-reg":
                    Val src = regs.get(op.get("src"));
                    Val operand2 = op.f.containsKey("imm")
                            ? Val.constant(op.get("imm")) : regs.get(op.get("src2"));
                    long topMath = op.get("op");
                    if (topMath == 9) {
                        // Operation 9 copies the source register unchanged.
                        regs.put(op.get("dst"), src);
                    } else if ((topMath == 0 || topMath == 1) && operand2.isConst()) {
                        // Adding or subtracting a known number works on either kind of Val through
                        // add.
                        regs.put(op.get("dst"), add(src, topMath == 0 ? operand2.n : -operand2.n));
                    } else if (topMath == 0 && src.isConst()) {
                        // a known number added to an address
                        regs.put(op.get("dst"), add(operand2, src.n));
                    } else {
                        throw new Unclear("arithmetic on registers that the core operations cannot say");
                    }
                    break;
                case "store-reg-imm": {
                    Val addr = regs.get(op.get("reg"));
                    if (op.get("use_oreg") != 0) {
                        // The offset register must hold a number; an address there is Unclear.
                        addr = add(addr, constant(regs.get(op.get("oreg"))));
                    }
                    if (addr.isConst()) {
                        throw new Unclear("a store to an address the code computed");
                    }
                    if (!isWidth(op.get("width"))) {
                        throw new Unclear("a store of width " + op.get("width"));
                    }
                    // The full 64-bit immediate goes in; Store cuts it to the width.
                    stores.add(new Store(addr.place, (int) op.get("width"), op.get("value")));
                    if (op.get("inc") != 0) {
                        // With the increment flag the address register moves on by the width, so a
                        // second width 4 store through it lands 4 bytes later.
                        regs.put(op.get("reg"), add(regs.get(op.get("reg")), op.get("width")));
                    }
                    break;
                }
                case "store": {
                    Val base = regs.get(op.get("reg"));
                    // Here the register is an offset added to a literal region offset, so it must
                    // hold a number: register 1 left unset counts as 0, is recorded as read, and
                    // the store lands at the literal offset.
                    if (!base.isConst() || regionCode(region(op.get("mem"))) < 0) {
                        throw new Unclear("a store whose offset register holds an address");
                    }
                    stores.add(new Store(new Place(region(op.get("mem")),
                            op.get("offset") + base.n), (int) op.get("width"), op.get("value")));
                    break;
                }
                case "store-reg": {
                    Val value = regs.get(op.get("src"));
                    if (!value.isConst()) {
                        throw new Unclear("a store of a value the code computed");
                    }
                    Val dest;
                    long how = op.get("kind");
                    // 0: at the address the register holds; 1: at the
                    // register plus the offset register; 2: at the register
                    // plus an immediate; 3, 4, 5: at an offset in a region,
                    // 3 and 5 adding the offset register.
                    if (how == 0) {
                        dest = regs.get(op.get("reg"));
                    } else if (how == 1) {
                        dest = add(regs.get(op.get("reg")), constant(regs.get(op.get("oreg"))));
                    } else if (how == 2) {
                        dest = add(regs.get(op.get("reg")), op.get("imm"));
                    } else if ((how == 3 || how == 4 || how == 5)
                            && regionCode(region(op.get("mem"))) >= 0) {
                        // Kind 3 has no extra word, so its immediate reads 0 and the offset is the
                        // offset register alone; kind 4 uses the immediate alone; kind 5 adds
                        // both.
                        long base = how == 3 ? constant(regs.get(op.get("oreg")))
                                : how == 5 ? constant(regs.get(op.get("oreg"))) : 0;
                        dest = new Val(new Place(region(op.get("mem")),
                                base + op.get("imm")), 0);
                    } else {
                        throw new Unclear("a register store of an unknown kind");
                    }
                    if (dest.isConst()) {
                        throw new Unclear("a store to an address the code computed");
                    }
                    if (!isWidth(op.get("width"))) {
                        throw new Unclear("a store of width " + op.get("width"));
                    }
                    // The value comes from the source register, checked above to hold a number.
                    stores.add(new Store(dest.place, (int) op.get("width"), value.n));
                    if (op.get("inc") != 0) {
                        regs.put(op.get("reg"), add(regs.get(op.get("reg")), op.get("width")));
                    }
                    break;
                }
                default:
                    // Pause, save, loop, nested blocks and other kinds end the derivation with a
                    // message from unclearKind.
                    throw new Unclear(unclearKind(op.kind));
            }
        }
        return stores;
    }

    private static String unclearKind(String kind) {
        switch (kind) {
            case "pause":
            case "resume":
                return "pausing the game";
            case "save":
            case "save-mask":
                return "saved registers";
            case "static-reg":
                return "static registers";
            case "loop":
                return "a loop";
            case "reg-cond":
                return "a register condition";
            case "keys":
                return "a button block inside the code";
            case "begin-cond":
                return "a memory condition inside the code";
            case "end-cond":
                return "a block inside the code";
            default:
                // A kind with no message here is shown by its own name.
                return kind;
        }
    }

    private static String region(long code) {
        // Null for a code outside REGIONS; regionCode(null) then gives -1, which the store cases
        // test.
        return code >= 0 && code < REGIONS.length ? REGIONS[(int) code] : null;
    }

    private static long constant(Val val) throws Unclear {
        if (!val.isConst()) {
            // A register used as an offset must hold a number; an address cannot be added to
            // another address.
            throw new Unclear("an offset register that holds an address");
        }
        return val.n;
    }

    private static Val add(Val val, long n) {
        // A number grows by n; an address moves through Place.plus, so an offset on a pointer
        // chain lands in the last path element.
        return val.isConst() ? Val.constant(val.n + n)
                : new Val(val.place.plus(n), 0);
    }

    private static final class Regs {
        final Map<Long, Val> regs = new HashMap<>();
        final Derived derived;

        Regs(Derived derived) {
            this.derived = derived;
        }

        /**
         * A register never put reads as zero and, unless some branch has already written it, is
         * recorded as read.
         */
        Val get(long index) {
            if (!regs.containsKey(index)) {
                // a register read before the code wrote it counts as zero
                if (!derived.writes.contains(index)) {
                    derived.reads.add(index);
                }
                return Val.constant(0);
            }
            return regs.get(index);
        }

        void put(long index, Val val) {
            // Marks the register written in the shared Derived, so a later first read of it is not
            // counted as a read from outside.
            regs.put(index, val);
            derived.writes.add(index);
        }
    }

    // ------------------------------------------------------------- buttons

    /**
     * The pressed-key bits as a {@code +}-joined name, in bit order. Null when
     * no bit is set or a bit has no name.
     */
    public static String keysToButtons(long mask) {
        // Walks the 26 named bits in order, collecting each name whose bit is set and the bits it
        // could name.
        List<String> names = new ArrayList<>();
        long recognized = 0;
        for (int bit = 0; bit < KEY_NAMES.length; bit++) {
            if ((mask & keyBit(bit)) != 0) {
                names.add(KEY_NAMES[bit]);
                recognized |= keyBit(bit);
            }
        }
        // Mask 0x3 gives "A+B"; mask 0x3 with bit 27 also set leaves recognized at 0x3, unequal to
        // the mask, so the result is null.
        return names.isEmpty() || recognized != mask ? null : String.join("+", names);
    }

    /**
     * The key mask of a {@code +}-joined name, the inverse of {@link
     * #keysToButtons}. Throws on a name without a bit.
     */
    public static long buttonsToKeys(String buttons) {
        try {
            // The internal Unclear becomes an IllegalArgumentException carrying the same message.
            return keyMask(buttons);
        } catch (Unclear e) {
            throw new IllegalArgumentException(e.why);
        }
    }

    static long keyMask(String buttons) throws Unclear {
        // Every part is checked before any bit is set, so one unknown name rejects the whole
        // string.
        List<String> parts = Py.split(buttons, '+');
        for (String part : parts) {
            if (!Arrays.asList(KEY_NAMES).contains(part)) {
                throw new Unclear("the buttons " + buttons + " have no Atmosphère key mask");
            }
        }
        long mask = 0;
        // Bits are ORed, so "A+ZR" gives 0x201 and a repeated name such as "A+A" gives the same
        // mask as "A".
        for (String part : parts) {
            mask |= keyBit(Arrays.asList(KEY_NAMES).indexOf(part));
        }
        return mask;
    }

    /** True when the code does nothing but close blocks; false when it
     *  cannot be read. */
    static boolean isNoop(Entry entry) {
        try {
            // An empty code decodes to no ops and so counts as a no-op.
            for (Op op : decode(entry.wordsShared())) {
                if (!op.kind.equals("end-cond")) {
                    return false;
                }
            }
            return true;
        } catch (Unclear ignored) {
            return false;
        }
    }

    // --------------------------------------------------- the file, generated

    /** The value words of a write: one word for widths up to 4, two for 8. */
    private static void valueWords(List<Long> words, int width, long value) {
        if (width == 8) {
            // Width 8 value 0x1122334455667788 gives 0x11223344 then 0x55667788; smaller widths
            // give only the low word.
            words.add((value >>> 32) & 0xFFFFFFFFL);
        }
        words.add(value & 0xFFFFFFFFL);
    }

    /** The words of a memory condition comparing a place with a value. */
    static List<Long> conditionWords(Place place, int width, String op, long value) throws Unclear {
        // The offset must fit in the 40 bits a condition's first two words can hold.
        if ((place.offset >>> 40) != 0) {
            throw new Unclear("an offset beyond the 40 bits of a condition");
        }
        long region = regionCode(place.region);
        List<Long> words = new ArrayList<>();
        // Kind 1 in the top nibble, then width, region and condition code, then the offset's high
        // byte: Place(heap, 0x10), width 4, "==" gives 0x14150000 and 0x00000010.
        words.add((region << 20) | (0x1L << 28) | ((long) width << 24)
                | (CONDITION_CODES.get(op) << 16) | ((place.offset >>> 32) & 0xFF));
        words.add(place.offset & 0xFFFFFFFFL);
        valueWords(words, width, value);
        return words;
    }

    // ------------------------------------------------------------- writing

    /** The words of a store of {@code value} at a place. */
    static List<Long> storeWords(Place place, int width, long value) throws Unclear {
        if ((place.offset >>> 40) != 0) {
            throw new Unclear("an offset beyond the 40 bits of a store");
        }
        long region = regionCode(place.region);
        List<Long> words = new ArrayList<>();
        // A place without a path is a direct store: main+0x1000, width 4, value 0x2A gives
        // 04000000 00001000 0000002A, the layout decode reads back as kind 0.
        if (!place.hasPath()) {
            words.add((region << 20) | ((long) width << 24)
                    | ((place.offset >>> 32) & 0xFF));
            words.add(place.offset & 0xFFFFFFFFL);
            valueWords(words, width, value);
            return words;
        }
        // Through a pointer path: load the first pointer into register 15,
        // follow the path, then store through the register.
        words.add((region << 20) | 0x580F0000L | ((place.offset >>> 32) & 0xFF));
        words.add(place.offset & 0xFFFFFFFFL);
        long[] path = place.path;
        // Every path element but the last is added to register 15 and then read through, giving
        // one pointer step each; Place(main, 0x1000, [0x20, 0x8]) yields 580F0000 00001000 then
        // 580F1000 00000020.
        for (int i = 0; i < path.length - 1; i++) {
            words.addAll(addWords(15, path[i], true));
        }
        long head = path[path.length - 1];
        // The last element is added without a read, and a zero needs no words; the example above
        // adds 780F0000 00000008.
        if (head != 0) {
            words.addAll(addWords(15, head, false));
        }
        // A store through register 15 with no increment and no offset register, always followed by
        // two value words as that opcode reads them: 640F0000 00000000 00000001 for value 1 at
        // width 4.
        words.add(((long) width << 24) | 0x600F0000L);
        words.add((value >>> 32) & 0xFFFFFFFFL);
        words.add(value & 0xFFFFFFFFL);
        return words;
    }

    /** The words that add {@code offset} to a register and, with {@code
     *  keep}, read the pointer at the result into it. */
    private static List<Long> addWords(long reg, long offset, boolean keep) {
        List<Long> words = new ArrayList<>();
        // A dereference at a non-negative offset under 2^40 fits a single register load with that
        // offset, such as 580F1000 00000020 for register 15 and 0x20.
        if (keep && offset >= 0 && offset < (1L << 40)) {
            words.add(0x58001000L | (reg << 16) | ((offset >> 32) & 0xFF));
            words.add(offset & 0xFFFFFFFFL);
            return words;
        }
        // Math.abs leaves Long.MIN_VALUE negative, so that offset fails the next test and takes
        // the three-word form.
        long magnitude = Math.abs(offset);
        if (magnitude > 0 && magnitude < (1L << 32)) {
            // An add or subtract of a 32-bit magnitude: nibble 4 of the first word is 1 for a
            // negative offset, so -8 on register 15 gives 780F1000 00000008.
            words.add(((offset > 0 ? 0L : 1L) << 12) | 0x78000000L | (reg << 16));
            words.add(magnitude);
        } else if (offset != 0) {
            // Any larger offset uses the register form with a 64-bit immediate, the register being
            // both source and destination.
            words.add(0x98000100L | (reg << 16) | (reg << 12));
            words.add((offset >>> 32) & 0xFFFFFFFFL);
            words.add(offset & 0xFFFFFFFFL);
        }
        if (keep) {
            // The read through the adjusted register, at offset 0.
            words.add(0x58001000L | (reg << 16));
            words.add(0L);
        }
        return words;
    }

    /**
     * The code as one line per opcode, each word spelled as eight hexadecimal
     * digits.
     */
    static List<String> formatWords(List<Long> words) throws Unclear {
        long[] array = new long[words.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = words.get(i);
        }
        List<String> lines = new ArrayList<>();
        // Decoding sets the line breaks at opcode boundaries; words that do not decode throw
        // Unclear rather than give lines.
        for (Op op : decode(array)) {
            StringBuilder line = new StringBuilder();
            for (long word : op.words) {
                if (line.length() > 0) {
                    line.append(' ');
                }
                // Uppercase and padded to eight digits, so 0x2A prints as 0000002A.
                line.append(String.format("%08X", word));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** One written code, as it reaches the file. */
    static final class Out {
        final String name;
        final boolean master;
        final List<String> lines;

        Out(String name, boolean master, List<String> lines) {
            this.name = name;
            this.master = master;
            this.lines = lines;
        }
    }

    /**
     * The file from its codes: for each, the name line, the code's lines and
     * a blank line.
     */
    static String writeFile(List<Out> codes) {
        List<String> lines = new ArrayList<>();
        for (Out code : codes) {
            // A master code is named in braces, any other in brackets, mirroring how parse sets
            // Entry.master.
            lines.add((code.master ? "{" : "[") + code.name + (code.master ? "}" : "]"));
            lines.addAll(code.lines);
            lines.add("");
        }
        // The blank line after each code makes the text end with a newline: one code "[Inf]" with
        // line "X" gives "[Inf]\nX\n".
        return String.join("\n", lines);
    }

    // ----------------------------------------------------- report: registers

    /**
     * The registers a code writes, read through {@link #decode}. A code that
     * cannot be read, or that saves or restores registers, stands for all
     * sixteen.
     */
    static Set<Long> registersWritten(Entry entry) {
        // Registers 0 to 15 in order, the answer whenever the words do not decode or touch saved
        // or static registers.
        Set<Long> all = new LinkedHashSet<>();
        for (long reg = 0; reg < 16; reg++) {
            all.add(reg);
        }
        List<Op> ops;
        try {
            ops = decode(entry.wordsShared());
        } catch (Unclear ignored) {
            return all;
        }
        Set<Long> written = new LinkedHashSet<>();
        for (Op op : ops) {
            // Each of these kinds names its written register in the "reg" field, and a loop start
            // keeps its counter there.
            if (op.kind.equals("load-const") || op.kind.equals("load-mem")
                    || op.kind.equals("arith")
                    || (op.kind.equals("loop") && op.get("start") != 0)) {
                written.add(op.get("reg"));
            } else if (op.kind.equals("arith-reg")) {
                written.add(op.get("dst"));
            } else if ((op.kind.equals("store-reg-imm") || op.kind.equals("store-reg"))
                    && op.get("inc") != 0) {
                // a store that advances its address register
                written.add(op.get("reg"));
            } else if (op.kind.equals("save") || op.kind.equals("save-mask")
                    || op.kind.equals("static-reg")) {
                // Saves and static registers can change any register, so the answer widens to all
                // sixteen.
                return all;
            }
        }
        return written;
    }

    /**
     * The literal main-region offsets the code's plain stores write; empty
     * for a code that cannot be read.
     */
    static Set<Long> mainOffsets(Entry entry) {
        Set<Long> offsets = new HashSet<>();
        try {
            for (Op op : decode(entry.wordsShared())) {
                // Only kind 0 stores to region 0 count, and the offset is the literal one in the
                // words, without any offset register added.
                if (op.kind.equals("store") && op.get("mem") == 0) {
                    offsets.add(op.get("offset"));
                }
            }
        } catch (Unclear ignored) {
            // Words that do not decode give an empty set rather than the offsets found before the
            // failure.
            return new HashSet<>();
        }
        return offsets;
    }

    private static long keyBit(int index) {
        // Bit index in a key mask to its value; index 9 gives 0x200.
        return 1L << index;
    }
}
