/*
 * Turns GitHub-style markdown, plus a subset of HTML, into a flat list of Block values, each
 * holding plain text and Span offsets into that text. parse and parseRelease both go through
 * safely, which caps the input, normalises line endings and falls back to one plain paragraph if
 * parsing throws. In release mode, details() first cuts out <details> sections, recursing into
 * their bodies, and hands the text around them to blocks(). blocks() rewrites HTML outside code
 * fences into markdown with html(), then classifies lines and builds the current block in an Open,
 * whose flush() runs inline() to produce text and spans. plain and outline turn a finished list
 * back into a one-line preview or an indented text outline.
 */
package dev.peanuts.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses GitHub-flavoured markdown (with a subset of HTML) into blocks with inline spans. */
public final class GitHubText {
    private GitHubText() {}

    /**
     * A styled range [start, end) of the owning Block's text or of a ROW's tab-joined text;
     * inline() sets url only for LINK spans and leaves it null for the other styles.
     */
    public static final class Span {
        public final Style style;
        public final int start, end;
        public final String url;
        Span(Style s, int a, int b, String u) { style = s; start = a; end = b; url = u; }
    }

    public enum Style { BOLD, ITALIC, CODE, STRIKE, LINK }

    /**
     *  tipo do bloco
     */
    public enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER, QUOTE, ALERT, CODE, ROW, IMAGE, DETAILS }

    /**
     * One parsed block; which fields carry meaning depends on kind, and fields that don't apply
     * are 0 or null.
     */
    public static final class Block {
        public final Kind kind;
        /**
         * Number of '#' for HEADING, list nesting 0 to 4 for BULLET and NUMBER, details depth for
         * DETAILS, otherwise 0.
         */
        public final int level;        
        /**
         * Marker such as "12)" for NUMBER, capitalised alert type such as "Warning" for ALERT,
         * "head" for a table header row, otherwise null.
         */
        public final String label;      
        /**
         * Rendered text: cells joined by tabs for ROW, the alt text for IMAGE and the summary
         * label for DETAILS.
         */
        public final String text;     
        public final List<Span> spans;  
        /**
         * Picture address, set only on IMAGE blocks.
         */
        public final String url;        
        /**
         * Child blocks of a DETAILS section; null for every other kind.
         */
        public final List<Block> inside; 

        /**
         * Shorthand for blocks that carry neither a url nor children.
         */
        Block(Kind kind, int level, String label, String text, List<Span> spans) {
            this(kind, level, label, text, spans, null, null);
        }
        Block(Kind kind, int level, String label, String text, List<Span> spans,
              String url, List<Block> inside) {
            this.kind = kind; this.level = level; this.label = label; this.text = text;
            this.spans = spans; this.url = url; this.inside = inside;
        }
    }

    // Hard caps
    private static final int MAX = 130_000, MAX_LINE = 4_000, MAX_NEST = 8, MAX_DETAILS = 4;

    /**
     * Characters that a backslash escapes in inline(); a backslash before any other character is
     * kept, and the next character is then read normally.
     */
    private static final String ESCAPABLE = "\\`*_[]()#+-.!<>|~{}\"'";

    /**
     * Group 1 is the fence marker; blocks() ends the code block at the next line whose trimmed
     * form starts with the same marker.
     */
    private static final Pattern FENCE = Pattern.compile(" {0,3}(```|~~~).*");
    /**
     * Whitespace must follow the hashes, so "#tag" stays a paragraph; group 1's length becomes the
     * heading level.
     */
    private static final Pattern HEADING = Pattern.compile(" {0,3}(#{1,6})\\s+(.*)");
    /**
     * ASCII markers need whitespace after them, while the Unicode bullet glyphs may be glued to
     * the text; group 1 is the indent used for nesting.
     */
    private static final Pattern BULLET = Pattern.compile("(\\s*)(?:[-*+]\\s+|[•◦▪‣●]\\s*)(.*)");
    /**
     * Up to nine digits followed by '.' or ')'; the digits are kept as a string label, not parsed
     * as a number.
     */
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d{1,9})([.)])\\s+(.*)");
    /**
     * Strips one '>' and at most one following space, so ">> x" yields "> x" as the quote's
     * content.
     */
    private static final Pattern QUOTE = Pattern.compile(" {0,3}>\\s?(.*)");
    /**
     * Matched against the first line of a quote; the type is case-insensitive and group 2 is any
     * text on the same line.
     */
    private static final Pattern ALERT = Pattern.compile("\\s*\\[!(NOTE|TIP|IMPORTANT|WARNING|CAUTION)]\\s*(.*)",
            Pattern.CASE_INSENSITIVE);
    /**
     * One cell of a table separator row, e.g. ":--", "---" or "--:".
     */
    private static final Pattern TABLE_LINE= Pattern.compile("\\s*:?-{2,}:?\\s*");
    /**
     * Three or more of the same character, optionally spaced, such as "***" or "- - -".
     */
    private static final Pattern RULE = Pattern.compile("([-*_])(\\s*\\1){2,}");

    /**
     * Lines made only of markdown images; html() removes them in non-release mode.
     */
    private static final Pattern IMAGE_LINE = Pattern.compile(
            "(?m)^[ \\t]*(!\\[[^\\]\\n]*]\\([^)\\n]*\\)[ \\t]*)+$");
    /**
     * An unterminated comment runs to the end of the input, because $ without MULTILINE means end
     * of text.
     */
    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?(-->|$)");
    // <a href="...">label</a>, with a double- or single-quoted href
    private static final Pattern LINK_TAG = Pattern.compile(
            "(?is)<a\\b[^<>]{0,500}?\\bhref\\s*=\\s*(?:\"([^\"<>]{0,1000})\"|'([^'<>]{0,1000})')"
            + "[^<>]{0,500}>(.{0,2000}?)</a\\s*>");
    /**
     * Only https addresses in angle brackets become links.
     */
    private static final Pattern AUTOLINK = Pattern.compile("<(https://[^<>\\s]{1,1000})>");
    // any other opening or closing tag
    private static final Pattern TAG = Pattern.compile("</?[a-zA-Z][^<>]*>");
    /**
     * Length limits keep parseInt in entities() within int range: at most 7 decimal or 6 hex
     * digits.
     */
    private static final Pattern ENTITY = Pattern.compile(
            "&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});");
    private static final Pattern IMG_TAG = Pattern.compile("(?is)<img\\b[^<>]*>");

    // <details> at the start of a line (after horizontal whitespace only), or any </details>
    private static final Pattern DETAILS = Pattern.compile(
            "(?im)^[ \\t]*<details\\b[^<>]*>|</details\\s*>");
    /**
     * Group 1 is the summary content; the lazy match stops at the first closing tag within 1000
     * characters.
     */
    private static final Pattern SUMMARY = Pattern.compile(
            "(?is)<summary\\b[^<>]*>(.{0,1000}?)</summary\\s*>");

    // --- Public -----------------------------------------------------------

    public static List<Block> parse(String md) {
        // Non-release mode: <details> tags become paragraph breaks, and pictures, whether img tags
        // or markdown images, are dropped.
        return safely(md, false);
    }

    /**
     * Release-notes variant: HTML comments are removed, {@code <details>} sections fold
     * and pictures are kept as IMAGE blocks.
     */
    public static List<Block> parseRelease(String md) {
        return safely(md, true);
    }

    /**
     * A null input gives an empty list; text beyond MAX (130,000) characters is cut off before
     * parsing.
     */
    private static List<Block> safely(String md, boolean comments) {
        if (md == null) return new ArrayList<>();
        String s = md.length() > MAX ? md.substring(0, MAX) : md;
        // CRLF is turned into LF before lone CRs, so a Windows line ending yields one newline, not
        // two.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        try {
            return comments
                    ? details(COMMENT.matcher(s).replaceAll(""), 0)
                    : blocks(s, false);
        } catch (RuntimeException | StackOverflowError e) {
            List<Block> one = new ArrayList<>();
            if (!s.trim().isEmpty())
                one.add(new Block(Kind.PARAGRAPH, 0, null, s.trim(), new ArrayList<>()));
            return one;
        }
    }

    // Collapsible containers: <details> sections outside code fences become DETAILS
    // blocks, nested up to MAX_DETAILS deep; sections without content are dropped.
    private static List<Block> details(String s, int depth) {
        List<Block> out = new ArrayList<>();
        // The -1 limit keeps trailing empty lines, so line offsets in starts match character
        // offsets in s.
        String[] sl = s.split("\n", -1);
        Matcher tag = DETAILS.matcher(s);
        boolean[] fenced = fences(sl);
        int[] starts = new int[sl.length];
        // starts[i] is the offset of line i in s; for lines "ab" and "c", starts is {0, 3},
        // counting the newline.
        for (int i = 1; i < sl.length; i++) starts[i] = starts[i - 1] + sl[i - 1].length() + 1;
        int prev = 0, level = 0, innerStart = 0, open = 0;
        // At depth MAX_DETAILS no tags are handled, so deeper sections fall through to blocks(),
        // where html() turns their tags into paragraph breaks.
        while (depth < MAX_DETAILS && tag.find()) {
            int line = Arrays.binarySearch(starts, tag.start());
            if (line < 0) line = -line - 2;
            // Tags inside code fences are literal text and are ignored.
            if (fenced[line]) continue;
            if (tag.group().startsWith("</")) {
                // Only the closing tag that brings the nesting back to zero ends a section; stray
                // closings at level 0 are ignored, and inner pairs stay in the body for the
                // recursive call.
                if (level > 0 && --level == 0) {
                    // Text between the previous section and this opener becomes ordinary blocks,
                    // with picture hoisting on.
                    out.addAll(blocks(s.substring(prev, open), true));
                    fold(out, s.substring(innerStart, tag.start()), depth);
                    prev = tag.end();
                }
            } else {
                // Positions are recorded only for the outermost opener; nested openers just raise
                // the level.
                if (level++ == 0) { open = tag.start(); innerStart = tag.end(); }
            }
        }
        // An unclosed section takes everything to the end of the text as its body.
        if (level > 0) {
            out.addAll(blocks(s.substring(prev, open), true));
            fold(out, s.substring(innerStart), depth);
            return out;
        }
        out.addAll(blocks(s.substring(prev), true));
        return out;
    }

    /**
     * Wraps one section body as a DETAILS block at the given depth, after taking its first
     * <summary> out as the label.
     */
    private static void fold(List<Block> out, String body, int depth) {
        String label = "Details";
        Matcher sm = SUMMARY.matcher(body);
        if (sm.find()) {
            // The summary is parsed like ordinary markdown, and the first block's text, with
            // newlines as spaces, becomes the label; an empty summary keeps "Details".
            List<Block> sum = blocks(sm.group(1), false);
            if (!sum.isEmpty() && !sum.get(0).text.isEmpty())
                label = sum.get(0).text.replace('\n', ' ');
            // the summary becomes the label and is not part of the body
            body = body.substring(0, sm.start()) + body.substring(sm.end());
        }
        // The body is parsed recursively one level deeper; a section whose body yields no blocks
        // adds nothing.
        List<Block> inner = details(body, depth + 1);
        if (!inner.isEmpty())
            out.add(new Block(Kind.DETAILS, depth, null, label, new ArrayList<>(), null, inner));
    }

    // Which lines sit between (and on) markdown code fences. A fence closes only
    // with a line starting with the same three characters, so a ``` line inside
    // a ~~~ block does not end it
    private static boolean[] fences(String[] sl) {
        // The opening and closing fence lines are both marked; an unclosed fence marks every
        // remaining line.
        boolean[] in = new boolean[sl.length];
        String fence = null;
        for (int i = 0; i < sl.length; i++) {
            String t = sl[i].trim();
            if (fence == null && (t.startsWith("```") || t.startsWith("~~~"))) {
                fence = t.substring(0, 3);
                in[i] = true;
            } else {
                in[i] = fence != null;
                // A line is marked before the fence is cleared, so the closing line itself counts
                // as fenced.
                if (fence != null && t.startsWith(fence)) fence = null;
            }
        }
        return in;
    }

    //-- Block-level

    private static List<Block> blocks(String s, boolean hoist) {
        // Works in two passes: HTML rewriting over the text outside fences, then line-by-line
        // classification of the rewritten text.
        List<Block> out = new ArrayList<>();
        // HTML is converted outside code fences only
        String[] sl = s.split("\n", -1);
        boolean[] fenced = fences(sl);
        StringBuilder hb = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < sl.length; i++) {
            // Non-fenced lines are gathered into one run before html(), so tags spanning several
            // lines are matched; fenced lines pass through unchanged.
            if (fenced[i]) {
                hb.append(html(run.toString(), hoist)).append(sl[i]).append('\n');
                run.setLength(0);
            } else run.append(sl[i]).append('\n');
        }
        hb.append(html(run.toString(), hoist));
        // html() can add line breaks, for example for <br> or headings, so the text is split into
        // lines again.
        String[] lines = hb.toString().split("\n", -1);

        // Holds the block still being built; most branches below flush it before starting another
        // block.
        Open open = new Open(out, hoist);
        // Stack of indent widths of the open list levels, used by depth() and cleared when a list
        // ends.
        ArrayDeque<Integer> lists = new ArrayDeque<>();
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i], line = raw.trim();
            // The overlong line is flushed alone, so it never joins a neighbouring paragraph, and
            // list nesting restarts.
            if (raw.length() > MAX_LINE) {     // an overlong line becomes a paragraph of its own
                open.flush(); lists.clear(); open.start(Kind.PARAGRAPH, 0, null, line); open.flush();
                continue;
            }
            // An unindented line that is not a list item ends the list, so the next item starts
            // again at depth 0.
            if (!line.isEmpty() && indent(raw) < 2
                    && !BULLET.matcher(raw).matches() && !NUMBER.matcher(raw).matches()) lists.clear();
            Matcher m;
            // i is advanced to the closing fence, or past the end if there is none, and the loop's
            // i++ moves beyond it; trailing whitespace is stripped, and a blank code body adds no
            // block.
            if ((m = FENCE.matcher(raw)).matches()) {
                open.flush();
                List<String> code = new ArrayList<>();
                while (++i < lines.length && !lines[i].trim().startsWith(m.group(1))) code.add(lines[i]);
                String c = String.join("\n", code).replaceAll("\\s+$", "");
                if (!c.trim().isEmpty()) out.add(new Block(Kind.CODE, 0, null, c, new ArrayList<>()));
                // lines inside the fence are taken verbatim, even when they look like headings
            } else if (line.isEmpty() || rule(line)) {
                open.flush();
            } else if (line.startsWith("|") && line.indexOf('|', 1) > 0) {
                open.flush();
                // The row directly followed by a separator line becomes the header; the separator
                // rows themselves produce no block.
                boolean head = i + 1 < lines.length && separator(lines[i + 1]);
                for (; i < lines.length && lines[i].trim().startsWith("|"); i++)
                    if (!separator(lines[i])) {
                        out.add(row(cells(lines[i].trim()), head));
                        head = false;
                    }
                // The loop stopped on the first non-table line; stepping back lets the outer i++
                // land on it.
                i--;
            } else if ((m = QUOTE.matcher(raw)).matches()) {
                String c = m.group(1).trim();
                Matcher b = BULLET.matcher(c);
                // A list item inside a quote is shown with a literal "• " marker, since quotes are
                // not parsed into nested lists.
                if (b.matches()) c = "• " + b.group(2).trim();
                // Consecutive quote lines join the open quote or alert, so the [!TYPE] marker is
                // only checked on the first line.
                if (open.kind == Kind.QUOTE || open.kind == Kind.ALERT) open.line(c);
                else {
                    open.flush();
                    Matcher a = ALERT.matcher(c);
                    // "[!warning] Disk full" gives label "Warning" and first line "Disk full".
                    if (a.matches()) open.start(Kind.ALERT, 0,
                            a.group(1).substring(0, 1).toUpperCase(Locale.ROOT)
                            + a.group(1).substring(1).toLowerCase(Locale.ROOT), a.group(2).trim());
                    else open.start(Kind.QUOTE, 0, null, c);
                }
            } else if ((m = HEADING.matcher(raw)).matches()) {
                open.flush();
                // Headings are flushed at once, so the next line cannot continue them.
                open.start(Kind.HEADING, m.group(1).length(), null, title(m.group(2)));
                open.flush();
            } else if ((m = BULLET.matcher(raw)).matches()) {
                open.flush();
                open.start(Kind.BULLET, depth(m.group(1), lists), null, m.group(2).trim());
            } else if ((m = NUMBER.matcher(raw)).matches()) {
                open.flush();
                // The label keeps the original number and delimiter, e.g. "3." or "12)".
                open.start(Kind.NUMBER, depth(m.group(1), lists), m.group(2) + m.group(3), m.group(4).trim());
            } else if ((open.kind == Kind.BULLET || open.kind == Kind.NUMBER) && indent(raw) >= 2) {
                open.line(line);
            } else if (open.kind == Kind.PARAGRAPH) {
                open.line(line);
            } else {
                open.flush();
                open.start(Kind.PARAGRAPH, 0, null, line);
            }
        }
        open.flush();
        return out;
    }

    // -- Plain text

    public static String plain(String md) {
        return plain(parse(md));
    }

    /**
     * Returns the first block that is not CODE or ROW and has non-blank text, with whitespace
     * collapsed; there is no such block, it returns "".
     */
    public static String plain(List<Block> blocks) {
        for (Block b : blocks) {
            if (b.kind == Kind.CODE || b.kind == Kind.ROW) continue;
            String s = b.text.replaceAll("\\s+", " ").trim();
            if (s.isEmpty()) continue;
            // Longer texts are cut to 139 characters, trimmed and ended with an ellipsis, so the
            // result never exceeds 140 characters.
            return s.length() > 140 ? s.substring(0, 139).trim() + "\u2026" : s;
        }
        return "";
    }

    //-- Text outline of the blocks

    public static String outline(List<Block> blocks) {
        // One line per block with a kind-specific prefix; PARAGRAPH and CODE get none.
        StringBuilder sb = new StringBuilder();
        for (Block b : blocks) {
            if (sb.length() > 0) sb.append('\n');
            switch (b.kind) {
                case HEADING:
                    sb.append("#".repeat(b.level)).append(' ');
                    break;
                case BULLET:
                    sb.append("  ".repeat(b.level)).append("• ");
                    break;
                case NUMBER:
                    sb.append("  ".repeat(b.level)).append(b.label).append(' ');
                    break;
                case QUOTE:
                    sb.append("> ");
                    break;
                case ALERT:
                    sb.append('[').append(b.label).append("] ");
                    break;
                case ROW:
                    // Header rows are marked "|! " so they can be told apart from body rows.
                    sb.append("head".equals(b.label) ? "|! " : "| ");
                    break;
                case IMAGE:
                    sb.append("[picture ").append(b.url).append("] ");
                    break;
                case DETAILS:
                    sb.append("[+] ");
                    break;
            }
            // Tabs between row cells are shown as " | ".
            sb.append(b.kind == Kind.ROW ? b.text.replace("\t", " | ") : b.text);
            // Children are outlined recursively and every line is indented two more spaces per
            // nesting level.
            if (b.inside != null)
                sb.append("\n  ").append(outline(b.inside).replace("\n", "\n  "));
        }
        return sb.toString();
    }

    // -- Block assembly ----------------------------------------------------

    private static Block block(Kind kind, int level, String label, String md, List<String[]> imgs) {
        // inline-parse, trim surrounding whitespace and shift the spans to the trimmed text
        StringBuilder sb = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        // imgs is null outside release mode; then markdown images are skipped without being
        // collected.
        inline(md, sb, spans, imgs, 0);
        // [a, b) is the text range left after trimming surrounding whitespace.
        int a = 0, b = sb.length();
        while (a < b && Character.isWhitespace(sb.charAt(a))) a++;
        while (b > a && Character.isWhitespace(sb.charAt(b - 1))) b--;
        // A block that renders to nothing is dropped, except an ALERT, so a lone "[!NOTE]" still
        // shows.
        if (a == b && kind != Kind.ALERT) return null;
        List<Span> kept = new ArrayList<>();
        for (Span s : spans) {
            // Spans are clipped to [a, b) and shifted by a: "  **hi** " renders as "  hi " with
            // BOLD [2, 4); a = 2 and b = 4 give BOLD [0, 2). Spans lying wholly in the trimmed
            // whitespace vanish.
            int x = Math.max(s.start, a) - a, y = Math.min(s.end, b) - a;
            if (y > x) kept.add(new Span(s.style, x, y, s.url));
        }
        return new Block(kind, level, label, sb.substring(a, b), kept);
    }

    /**
     * Cells are rendered in turn into one builder, so their span offsets are absolute in the
     * tab-joined text; images in cells are not collected.
     */
    private static Block row(List<String> cells, boolean head) {
        // cells joined by tabs; spans point into the joined text
        StringBuilder sb = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) sb.append('\t');
            inline(cells.get(i), sb, spans);
        }
        return new Block(Kind.ROW, 0, head ? "head" : null, sb.toString(), spans);
    }

    // Pipe split that honours escaped pipes (`\|`)
    private static List<String> cells(String line) {
        // "| a | b\|c |" yields "", "a", "b|c" and "", and the outer empty cells are dropped,
        // leaving two cells; empty cells between pipes are kept.
        List<String> out = new ArrayList<>();
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '|') {
                c.append('|');
                i++;
            } else if (ch == '|') {
                out.add(c.toString().trim());
                c.setLength(0);
            } else {
                c.append(ch);
            }
        }
        out.add(c.toString().trim());
        if (!out.isEmpty() && out.get(0).isEmpty()) out.remove(0);
        if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    /**
     * A separator needs at least one '-' and every cell must match TABLE_LINE, as in "|:--|--:|".
     */
    private static boolean separator(String line) {
        String t = line.trim();
        if (!t.contains("-")) return false;
        for (String c : cells(t)) if (!TABLE_LINE.matcher(c).matches()) return false;
        return true;
    }

    /**
     * Besides RULE, any 3 to 200 character line without letters, digits or symbols above U+2BFF
     * counts as a rule, so "..." or "═══" also ends a block.
     */
    private static boolean rule(String line) {
        if (line.length() < 3 || line.length() > 200) return false;
        if (RULE.matcher(line).matches()) return true;
        for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i))) {
            int cp = line.codePointAt(i);
            if (Character.isLetterOrDigit(cp)
                    || (Character.getType(cp) == Character.OTHER_SYMBOL && cp > 0x2BFF)) return false;
        }
        return true;
    }

    /**
     * Counts leading spaces only; a tab ends the count.
     */
    private static int indent(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == ' ') i++;
        return i;
    }

    /**
     * Trailing whitespace and then a closing run of '#' that follows whitespace are removed, so
     * "Intro ##" gives "Intro".
     */
    private static String title(String h) {
        // "C#" keeps its hash because no whitespace precedes it, and "###" alone gives an empty
        // title.
        int e = h.length();
        while (e > 0 && Character.isWhitespace(h.charAt(e - 1))) e--;
        int k = e;
        while (k > 0 && h.charAt(k - 1) == '#') k--;
        if (k == 0 || Character.isWhitespace(h.charAt(k - 1))) e = k;
        return h.substring(0, e).trim();
    }

    // List nesting from the indent; tabs count as four spaces, depth is capped at 4

    private static int depth(String indent, ArrayDeque<Integer> stack) {
        // Indents 0, 2, 4, 2 give depths 0, 1, 2, 1: each deeper item pushes, and the last one
        // pops the 4. An item less than two columns deeper than the top stays at the same level.
        int w = indent.replace("\t", "    ").length();
        while (!stack.isEmpty() && w < stack.peek()) stack.pop();
        if (stack.isEmpty() || w >= stack.peek() + 2) stack.push(w);
        return Math.min(4, stack.size() - 1);
    }

    /**
     * The block under construction; kind is null when none is open. start() does not flush, so
     * callers flush first.
     */
    private static final class Open {
        final List<Block> out;
        final boolean hoist;
        Kind kind;
        int level;
        String label;
        StringBuilder text;

        Open(List<Block> out, boolean hoist) {
            this.out = out;
            this.hoist = hoist;
        }

        void start(Kind k, int lvl, String lbl, String first) {
            kind = k;
            level = lvl;
            label = lbl;
            text = new StringBuilder(first);
        }

        /**
         * Continuation lines are joined with newlines; callers call this only while a block is
         * open.
         */
        void line(String s) {
            if (text.length() > 0) text.append('\n');
            text.append(s);
        }

        void flush() {
            if (kind == null) return;
            // In hoist mode, images found by inline() are collected here as [url, alt] pairs.
            List<String[]> hero = hoist ? new ArrayList<>() : null;
            Block b = GitHubText.block(kind, level, label, text.toString(), hero);
            if (b != null) out.add(b);
            // Each collected picture becomes an IMAGE block with the URL in url and the alt text
            // in text.
            if (hero != null)  // after content block so the picture lands below its text
                for (String[] img : hero)
                    out.add(new Block(Kind.IMAGE, 0, null, img[1], new ArrayList<>(), img[0], null));
            kind = null;
            text = null;
        }
    }

    // -- HTML -> markdown subset understood by blocks() and inline()

    private static String html(String s, boolean hoist) {
        // Only IMG tags hoist; other wrapping tags drop and the text flows inline
        String src = links(COMMENT.matcher(s).replaceAll(""), hoist);
        // Anchors have already become markdown links; https autolinks become [url](url) and <br>
        // becomes a line break.
        s = AUTOLINK.matcher(src).replaceAll("[$1]($1)").replaceAll("(?i)<br\\s*/?>", "\n");
        // In hoist mode img tags with https sources become markdown images; otherwise every img
        // tag is removed.
        s = hoist ? images(s) : IMG_TAG.matcher(s).replaceAll("");
        // Heading tags open a new "#" line surrounded by blank lines, so blocks() sees a separate
        // heading.
        for (int i = 1; i <= 6; i++)
            s = s.replaceAll("(?i)<h" + i + "\\b[^<>]*>", "\n\n" + "#".repeat(i) + " ");
        s = s.replaceAll("(?i)</h[1-6]\\s*>", "\n\n");
        // Opening and closing tags map to the same marker, so "<b>x</b>" becomes "**x**" for
        // inline() to pair.
        s = s.replaceAll("(?i)</?(?:b|strong)(?:\\s[^<>]*)?>", "**");
        s = s.replaceAll("(?i)</?(?:i|em)(?:\\s[^<>]*)?>", "*");
        s = s.replaceAll("(?i)</?(?:code|kbd|tt)(?:\\s[^<>]*)?>", "`");
        s = s.replaceAll("(?i)</?(?:del|s|strike)(?:\\s[^<>]*)?>", "~~");
        // Summaries become bold paragraphs, list items become "- " bullets, <hr> becomes a rule,
        // and block-level tags become blank lines.
        s = s.replaceAll("(?i)<summary\\b[^<>]*>", "\n\n**")
             .replaceAll("(?i)</summary\\s*>", "**\n\n")
             .replaceAll("(?i)<li\\b[^<>]*>", "\n- ")
             .replaceAll("(?i)<hr\\b[^<>]*>", "\n\n---\n\n")
             .replaceAll("(?i)</?(?:p|div|details|ul|ol|li|table|thead|tbody|tr|blockquote|center|section)\\b[^<>]*>", "\n\n");
        // Entities are decoded only after all tags are gone. An escaped tag such as &lt;b&gt;
        // therefore survives as visible text instead of being stripped.
        s = entities(TAG.matcher(s).replaceAll(""));

        // Outside release mode, lines made only of markdown images are removed, so no blank
        // image-only paragraph is left.
        if (!hoist) s = IMAGE_LINE.matcher(s).replaceAll("");
        // Runs of two or more spaces or tabs between visible characters shrink to one space;
        // leading indentation is kept for list nesting.
        return s.replaceAll("(?<=\\S)[ \\t]{2,}(?=\\S)", " ");
    }

    private static String links(String s, boolean hoist) {
        Matcher m = LINK_TAG.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Exactly one of the two href groups is set, depending on the quote style used.
            String href = m.group(1) != null ? m.group(1) : m.group(2);
            // The label keeps only text: img tags and every other tag inside the anchor are
            // stripped.
            String label = TAG.matcher(IMG_TAG.matcher(m.group(3)).replaceAll(""))
                              .replaceAll("").trim();
            StringBuilder cards = new StringBuilder();
            // In release mode pictures inside the anchor are kept ahead of the label, so images()
            // can turn them into IMAGE blocks; the picture itself loses the link.
            if (hoist) {
                // a separate matcher, so the outer one keeps its position
                Matcher img = IMG_TAG.matcher(m.group(3));
                while (img.find()) cards.append(img.group());
            }
            // "]" in the label is escaped, and ")" and spaces in the href are percent-encoded, so
            // link() finds the right ends; an empty label yields no link at all.
            String md = cards + (label.isEmpty() ? "" :
                    "[" + label.replace("]", "\\]") + "](" + href.trim().replace(")", "%29").replace(" ", "%20") + ")");
            // quoteReplacement keeps '$' and '\' in the text from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(md));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String images(String s) {
        Matcher m = IMG_TAG.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String src = attr(m.group(), "src"), alt = attr(m.group(), "alt");
            // Only https sources survive; brackets and newlines in the alt become spaces so they
            // cannot end the label early, and any other img tag is removed.
            String md = src != null && src.startsWith("https://")
                    ? "![" + (alt == null ? "" : alt.replaceAll("[\\[\\]\n]", " "))
                            + "](" + src.replace(")", "%29").replace(" ", "%20") + ")"
                    : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(md));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Value of an attribute in a tag: double-quoted, single-quoted or bare

    private static String attr(String tag, String name) {
        // Returns the first matching value, trimmed, or null when the attribute is missing; the
        // pattern is compiled on every call.
        Matcher m = Pattern.compile(
                "(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        return !m.find() ? null : (m.group(1) != null ? m.group(1)
                : m.group(2) != null ? m.group(2) : m.group(3)).trim();
    }

    // -- Entities

    private static String entities(String s) {
        // Text without '&' cannot hold an entity and is returned as is.
        if (s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), out = null;
            if (e.charAt(0) == '#') {
                // Numeric references are read as hex or decimal, e.g. "&#65;" becomes "A";
                // out-of-range values and zero are kept as written.
                int cp = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X')
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                if (Character.isValidCodePoint(cp) && cp != 0) out = new String(Character.toChars(cp));
            } else switch (e.toLowerCase(Locale.ROOT)) {
                case "amp":
                    out = "&";
                    break;
                case "lt":
                    out = "<";
                    break;
                case "gt":
                    out = ">";
                    break;
                case "quot":
                    out = "\"";
                    break;
                case "apos":
                    out = "'";
                    break;
                case "nbsp":
                    out = " ";
                    break;
                case "copy":
                    out = "\u00A9";
                    break;
                case "reg":
                    out = "\u00AE";
                    break;
                case "trade":
                    out = "\u2122";
                    break;
                case "hellip":
                    out = "\u2026";
                    break;
                case "mdash":
                    out = "\u2014";
                    break;
                case "ndash":
                    out = "\u2013";
                    break;
            }
            // unknown entities stay as written
            m.appendReplacement(sb, Matcher.quoteReplacement(out != null ? out : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // -- Inline ----------------------------------------------------

    static void inline(String md, StringBuilder sb, List<Span> spans) {
        // Entry point used for table cells: no picture collection and nesting depth 0.
        inline(md, sb, spans, null, 0);
    }

    /**
     * Appends the rendered text to sb and adds spans with absolute offsets into sb; recursion for
     * labels and emphasis raises depth, and text beyond MAX_NEST levels stays literal.
     */
    private static void inline(String md, StringBuilder sb, List<Span> spans, List<String[]> hero, int depth) {
        int n = md.length();
        if (n > MAX_LINE || depth > MAX_NEST) {   // too long or too deep: taken as plain text
            sb.append(md);
            return;
        }
        int i = 0;
        while (i < n) {
            char c = md.charAt(i);
            // An escaped character is appended without its backslash and can open no markup.
            if (c == '\\' && i + 1 < n && ESCAPABLE.indexOf(md.charAt(i + 1)) >= 0) {
                sb.append(md.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '`') {
                // A run of N backticks closes at the next run of the same N characters; the
                // content is trimmed, empty code adds no span, and an unclosed run is copied
                // literally.
                int len = run(md, i, '`');
                int end = md.indexOf(md.substring(i, i + len), i + len);
                if (end > 0) {
                    int mark = sb.length();
                    sb.append(md.substring(i + len, end).trim());
                    if (sb.length() > mark) spans.add(new Span(Style.CODE, mark, sb.length(), null));
                    i = end + len;
                    continue;
                }
                sb.append(md, i, i + len);
                i += len;
                continue;
            }
            // Images never add text here; in hoist mode an https picture records its URL and alt
            // text for Open.flush(), and otherwise it disappears.
            if (c == '!' && i + 1 < n && md.charAt(i + 1) == '['
                    && link(md, i + 1) != null) {
                int[] pos = link(md, i + 1);
                String url = md.substring(pos[1], pos[2]).trim();
                if (url.startsWith("<") && url.endsWith(">")) url = url.substring(1, url.length() - 1);
                if (hero != null && url.startsWith("https://") && url.length() > 8) {
                    StringBuilder alt = new StringBuilder();
                    inline(md.substring(i + 2, pos[0]), alt, new ArrayList<>(), null, depth + 1);
                    // only the alt text is kept; its spans are dropped
                    hero.add(new String[]{url, alt.toString().trim()});
                }
                i = pos[3];
                continue;
            }
            if (c == '[' && link(md, i) != null) {
                int[] pos = link(md, i);
                int mark = sb.length(), from = spans.size();
                inline(md.substring(i + 1, pos[0]), sb, spans, hero, depth + 1);
                // LINK spans from inside the label are removed, so links never nest, bare
                // addresses included.
                for (int j = spans.size() - 1; j >= from; j--)
                    if (spans.get(j).style == Style.LINK) spans.remove(j);
                String url = md.substring(pos[1], pos[2]).trim();
                if (url.startsWith("<") && url.endsWith(">")) url = url.substring(1, url.length() - 1);
                // The label keeps its text even when the URL is not https or holds nothing after
                // the scheme; it just gets no LINK span.
                if (url.startsWith("https://") && url.length() > 8 && sb.length() > mark)
                    spans.add(new Span(Style.LINK, mark, sb.length(), url));
                i = pos[3];
                continue;
            }
            // bare https:// address, ending at whitespace or '<'
            if (c == 'h' && md.startsWith("https://", i)
                    && (i == 0 || !Character.isLetterOrDigit(md.charAt(i - 1)))) {
                int end = address(md, i);
                // An address longer than the 8-character scheme becomes a LINK span over its own
                // text.
                if (end > i + 8) {
                    int mark = sb.length();
                    sb.append(md, i, end);
                    spans.add(new Span(Style.LINK, mark, sb.length(), md.substring(i, end)));
                    i = end;
                    continue;
                }
            }
            // Double markers give BOLD for "**" and "__" and STRIKE for "~~"; a single '~' is left
            // literal.
            if ((c == '*' || c == '_' || c == '~') && i + 1 < n && md.charAt(i + 1) == c
                    && opens(md, i, 2)) {
                int end = closing(md, i + 2, "" + c + c);
                if (end > i + 2) {
                    int mark = sb.length();
                    inline(md.substring(i + 2, end), sb, spans, hero, depth + 1);
                    spans.add(new Span(c == '~' ? Style.STRIKE : Style.BOLD, mark, sb.length(), null));
                    i = end + 2;
                    continue;
                }
            }
            // A single '*' or '_' gives ITALIC when a closing marker with at least one character
            // in between is found.
            if ((c == '*' || c == '_') && opens(md, i, 1)) {
                int end = closing(md, i + 1, "" + c);
                if (end > i + 1) {
                    int mark = sb.length();
                    inline(md.substring(i + 1, end), sb, spans, hero, depth + 1);
                    spans.add(new Span(Style.ITALIC, mark, sb.length(), null));
                    i = end + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
    }

    // Trailing punctuation is not part of the address; a closing parenthesis stays when it is paired
    private static int address(String s, int i) {
        int e = i;
        while (e < s.length() && !Character.isWhitespace(s.charAt(e)) && s.charAt(e) != '<') e++;
        while (e > i) {
            char c = s.charAt(e - 1);
            if (".,;:!?'\"*_".indexOf(c) >= 0) e--;
            else if (c == ')' && count(s, i, e, '(') < count(s, i, e, ')')) e--;
            else break;
        }
        return e;
    }

    private static int count(String s, int a, int b, char c) {
        int n = 0;
        for (; a < b; a++) if (s.charAt(a) == c) n++;
        return n;
    }

    /**
     * Length of the run of c starting at i; 0 when s[i] is not c.
     */
    private static int run(String s, int i, char c) {
        int j = i;
        while (j < s.length() && s.charAt(j) == c) j++;
        return j - i;
    }

    /**
     * An opener needs a non-space character after it; a single marker may not be followed by the
     * same one; '_' after a letter or digit stays literal, so "snake_case_name" is left alone.
     */
    private static boolean opens(String md, int i, int len) {
        if (i + len >= md.length() || Character.isWhitespace(md.charAt(i + len))) return false;
        return (len != 1 || md.charAt(i + 1) != md.charAt(i))
                // an intraword '_' stays literal; '*' still pairs mid-word
                && (md.charAt(i) != '_' || i == 0 || !Character.isLetterOrDigit(md.charAt(i - 1)));
    }

    /**
     * Returns the index of the first closing delimiter not preceded by whitespace, or -1;
     * backslash-escaped characters and whole code spans are skipped.
     */
    private static int closing(String md, int from, String delim) {
        char c = delim.charAt(0);
        for (int i = from; i < md.length(); i++) {
            char d = md.charAt(i);
            if (d == '\\') i++;
            else if (d == '`') {   // code spans are skipped as a whole
                int len = run(md, i, '`');
                int end = md.indexOf(md.substring(i, i + len), i + len);
                if (end > 0) {
                    i = end + len - 1;
                    continue;
                }
            } else if (md.startsWith(delim, i) && !Character.isWhitespace(md.charAt(i - 1))) {
                int e = i + delim.length();
                // For a single delimiter, a doubled pair is passed over and scanning continues
                // after it; a '_' followed by a letter or digit does not close.
                if (delim.length() == 1 && e < md.length() && md.charAt(e) == c) i = e;
                else if (c == '_' && e < md.length() && Character.isLetterOrDigit(md.charAt(e))) continue;
                else return i;
            }
        }
        return -1;
    }

    // Returns [labelEnd, urlStart, urlEnd, end] of a [label](url) starting at from, or null;
    // nested brackets in the label are counted

    private static int[] link(String md, int from) {
        int depth = 0;
        for (int i = from; i < md.length(); i++) {
            char c = md.charAt(i);
            if (c == '\\') i++;
            else if (c == '[') depth++;
            else if (c == ']' && --depth == 0) {
                // The label must be followed directly by '('; otherwise the bracket is not a link.
                if (i + 1 >= md.length() || md.charAt(i + 1) != '(') return null;
                // The URL ends at the first ')' after the label, so a ')' inside an address cuts
                // it short unless encoded; no ')' means no link.
                int end = md.indexOf(')', i + 2);
                if (end < 0) return null;
                int quote = md.indexOf(" \"", i + 2);
                return new int[]{i, i + 2, quote > 0 && quote < end ? quote : end, end + 1};
            }
        }
        return null;
    }
}
