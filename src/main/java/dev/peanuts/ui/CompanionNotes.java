package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A companion release's notes, with what the app already shows or does lifted out. */
final class CompanionNotes {

    /** The line naming the game by its title id and versions: “**X** (0123456789abcdef), game versions 1.3.x.” */
    private static final Pattern GAME = Pattern.compile(
            "(?:^|(?<=!\\s))[^\\n!?]*?\\(\\s*`?[0-9A-Fa-f]{16}`?\\s*\\),"
            + "\\s*(?:game versions?|base game|Switch update)\\s+([^\\n]+?)\\.(?=\\s|$)\\s*");

    /** A published SHA-256 digest line, dropped from the notes. */
    private static final Pattern SHA = Pattern.compile(
            "(?im)^[ \\t]*SHA-?256[^:\\n]*:[ \\t]*`?[0-9a-f]{64}`?[ \\t]*$");

    /**
     * An Eden Duo install step ("long-press ... add-ons"). Where a paragraph holds one, its
     * "Requires Eden Duo" lines go in the same sweep.
     */
    private static final Pattern EDEN_INSTALL = Pattern.compile(
            "(?i)^\\s*(?:[-*+•]\\s+|\\d+[.)]\\s+)?(?:install[^:\\n]*:\\s*)?(?:in eden duo,?\\s+)?long-press\\b.*\\badd-ons\\b");
    private static final Pattern EDEN_REQUIREMENT = Pattern.compile("(?i)^\\s*requires eden duo\\b");
    /**
     * The split falls after . ! or ?, so each sentence keeps its own punctuation.
     */
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+(?=\\S)");

    /** A Markdown list item at line start; other paragraphs are prose split into sentences. */
    private static final Pattern LIST_LINE = Pattern.compile("(?m)^\\s*(?:[-*+•]\\s|\\d{1,9}[.)]\\s)");

    private CompanionNotes() {}

    /** The game versions named in the first paragraph, or empty. */
    static String gameVersion(String notes) {
        if (notes == null) return "";
        // Only the first paragraph is searched. Group 1 is the version text up to the final
        // period, such as "1.3.x".
        Matcher m = GAME.matcher(first(paragraphs(notes)));
        return m.find() ? GitHubText.plain(m.group(1)) : "";
    }

    /** The notes the page shows: without the digest line, the game line and the install steps. */
    static String body(String notes) {
        if (notes == null) return "";
        List<String> kept = new ArrayList<>();
        List<String> paragraphs = paragraphs(SHA.matcher(notes.replace("\r\n", "\n")).replaceAll(""));
        for (int i = 0; i < paragraphs.size(); i++) {
            // Only the first paragraph carries the game line.
            String paragraph = i == 0 ? GAME.matcher(paragraphs.get(i)).replaceFirst("")
                    : paragraphs.get(i);
            String rest = stripInstall(paragraph);
            // Paragraphs that are empty after stripping are dropped. The rest are trimmed and
            // joined with one blank line.
            if (!rest.trim().isEmpty()) kept.add(rest.trim());
        }
        return String.join("\n\n", kept);
    }

    /**
     * One line of notes for the Marketplace row: the first block that does not open with a
     * symbol, is not a short "By ..." credit and is not a short label.
     */
    static String summary(String notes) {
        List<GitHubText.Block> blocks = GitHubText.parse(body(notes));
        for (GitHubText.Block b : blocks) {
            String t = b.text.trim();
            // && binds tighter than ||, so these are three separate skips. An empty block falls
            // through, and its empty plain text is skipped below.
            if (!t.isEmpty() && Character.getType(t.codePointAt(0)) == Character.OTHER_SYMBOL
                    || t.startsWith("By ") && t.length() < 130
                    // A label introducing a list or an example, no longer introducing anything.
                    // Short only, so that a sentence that reads "For example, this holds." is not caught.
                    || t.length() < 40 && t.endsWith(":")) continue;
            String line = GitHubText.plain(Collections.singletonList(b));
            if (!line.isEmpty()) return line;
        }
        // When every block is skipped, the whole body's plain text is used.
        return GitHubText.plain(blocks);
    }

    private static List<String> paragraphs(String notes) {
        List<String> out = new ArrayList<>();
        // A paragraph break is a line that is empty or holds only spaces or tabs.
        for (String p : notes.replace("\r\n", "\n").split("\\n[ \\t]*\\n")) {
            if (!p.trim().isEmpty()) out.add(p);
        }
        return out;
    }

    private static String first(List<String> paragraphs) {
        return paragraphs.isEmpty() ? "" : paragraphs.get(0);
    }

    /**
     * The paragraph without its Eden Duo install steps and requirement lines. A list splits,
     * and rejoins, on line breaks; prose on sentences.
     */
    private static String stripInstall(String paragraph) {
        // One list item anywhere makes the whole paragraph split by lines.
        boolean list = LIST_LINE.matcher(paragraph).find();
        // Prose line breaks become spaces first, so a sentence wrapped over lines stays whole.
        String[] parts = list ? paragraph.split("\n")
                : SENTENCE_END.split(paragraph.replace('\n', ' ').trim());
        boolean found = false;
        for (String s : parts) if (EDEN_INSTALL.matcher(s).find()) found = true;
        // Requirement lines go only when an install step is in the same paragraph. Otherwise the
        // paragraph comes back untouched.
        if (!found) return paragraph;
        List<String> kept = new ArrayList<>();
        for (String s : parts) {
            if (EDEN_INSTALL.matcher(s).find() || EDEN_REQUIREMENT.matcher(s).find()) continue;
            kept.add(list ? s : s.trim());
        }
        // Prose is rejoined with single spaces, so its original line breaks are gone.
        return String.join(list ? "\n" : " ", kept);
    }
}
