package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Settings search without widgets: it splits a query into words,
 * builds the text each row is searched by, with its help from {@link
 * SettingsHelp}, and ranks the rows that match.
 */
public final class SettingsSearch {

    private SettingsSearch() {
    }

    /** the words of a query, lowercase; empty when there is nothing to find. */
    public static String[] words(String query) {
        // Locale.ROOT keeps lowercasing the same whatever the device language; a Turkish locale
        // would turn "I" into a dotless i.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return new String[0];
        // Trimming first keeps split from giving an empty first word. "  Frame   rate " gives
        // ["frame", "rate"].
        return q.split("\\s+");
    }

    /** whether every word of the query is in the text; case never matters. */
    public static boolean matches(String haystack, String[] words) {
        String h = haystack == null ? "" : haystack.toLowerCase(Locale.ROOT);
        for (String w : words) {
            // A plain substring test: "rat" matches "frame rate". An empty words array matches
            // every text.
            if (!h.contains(w)) return false;
        }
        return true;
    }

    /** the haystack of one row: its title, the drawn words, its help and its default. */
    public static String text(String rowTitle, String drawnTitle,
                              String drawnValue, CharSequence value) {
        SettingsHelp.Help help = SettingsHelp.of(rowTitle);
        // Parts are joined by spaces. A query word holds no space, so it can never match across
        // two parts.
        StringBuilder sb = new StringBuilder()
                .append(rowTitle).append(' ')
                .append(drawnTitle).append(' ')
                .append(drawnValue == null ? "" : drawnValue).append(' ')
                .append(value == null ? "" : value).append(' ');
        if (help != null) {
            sb.append(help.text).append(' ')
              .append(help.deflt == null ? "" : help.deflt);
        }
        return sb.toString();
    }

    /**
     * the rows that match: first those whose title starts with the
     * query, then those whose title holds every word, then the rest,
     * each group in list order.
     *
     * @param titles  each row's title
     * @param texts   each row's haystack, {@link #text} output
     * @param query   what was typed
     * @return the matching indexes into the lists
     */
    public static List<Integer> find(List<String> titles,
                                     List<String> texts,
                                     String query) {
        String[] words = words(query);
        List<Integer> byTitle = new ArrayList<>();
        List<Integer> contains = new ArrayList<>();
        List<Integer> anywhere = new ArrayList<>();
        // An empty query finds nothing, not every row.
        if (words.length == 0) return anywhere;
        // The typed query with its spacing made even: "Frame  Rate" becomes "frame rate".
        String q = String.join(" ", words);
        for (int i = 0; i < titles.size(); i++) {
            // texts and titles must be parallel lists, with at least as many texts as titles.
            if (!matches(texts.get(i), words)) continue;
            String t = titles.get(i).toLowerCase(Locale.ROOT);
            // The query "rate" puts "Frame rate cap" in the second group: its title holds the word
            // but does not start with it.
            if (t.startsWith(q)) byTitle.add(i);
            else if (matches(t, words)) contains.add(i);
            else anywhere.add(i);
        }
        byTitle.addAll(contains);
        byTitle.addAll(anywhere);
        return byTitle;
    }
}
