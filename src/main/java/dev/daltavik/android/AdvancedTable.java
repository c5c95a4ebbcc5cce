package dev.daltavik.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The advanced-settings catalogue in memory: one row per setting. */
final class AdvancedTable
{
    static final String ASSET = "advanced/advanced_settings.tsv";
    /** What each DM switch does, keyed by switch name. */
    static final String MEANINGS_ASSET = "advanced/env_switches.tsv";
    /** Cap on the number of hits of a non-empty search. */
    static final int SEARCH_MAX = 50;

    /** The areas a setting can belong to. */
    static final String[] AREAS = {
        "Graphics", "Performance", "Memory", "Input",
        "Audio", "Packing", "Game", "Diagnostics",
    };

    private AdvancedTable() {}

    /** One setting, as read from the catalogue columns. */
    static final class Row
    {
        String name = "";
        String tier = "";
        String area = "";
        String label = "";
        String tryIf = "";
        String type = "";
        String choices = "";
        String deflt = "";
        String scope = "";
        String warn = "";
        String owner = "";
        String profileKey = "";
        String games = "";
        String fixes = "";
        String reason = "";

        /** Internal rows are not shown at all. */
        boolean shown() { return !tier.equals("internal"); }

        /** Developer-tier rows. */
        boolean developer() { return tier.equals("developer"); }

        /** Rows that carry a warning text. */
        boolean experimental() { return !warn.isEmpty(); }

        /** Rows that have an owner: shown, but not editable. */
        boolean owned() { return !owner.isEmpty(); }

        /** Editable: shown and not owned. */
        boolean editable() { return shown() && !owned(); }

        /** The display name: the label, or the raw name when there is
         *  no label. */
        String title() { return label.isEmpty() ? name : label; }

        /** The label=value pairs of a toggle or choice row, as
         *  {label, value}. */
        List<String[]> options()
        {
            List<String[]> out = new ArrayList<>();
            if( !type.equals("toggle") && !type.equals("choice") )
                return out;
            for( String part : choices.split(";") )
            {
                // eq > 0 drops parts without '=' and parts with an empty label; the value is
                // everything after the first '='.
                int eq = part.indexOf('=');
                if( eq > 0 )
                    out.add(new String[]{ part.substring(0, eq).trim(),
                                          part.substring(eq + 1).trim() });
            }
            return out;
        }

        /** The [min,max] of a number row, from the leading a..b token
         *  of its choices; null for other row types or a malformed
         *  range. */
        double[] range()
        {
            if( !type.equals("number") )
                return null;
            // The range token ends at the first space or '|'; for example "0..100 ms|10,50" gives
            // "0..100".
            String bounds = choices.split("[ |]")[0];
            int dots = bounds.indexOf("..");
            // A token without ".." makes substring throw, and a non-numeric bound makes
            // parseDouble throw; both end in null.
            try
            {
                return new double[]{
                    Double.parseDouble(bounds.substring(0, dots)),
                    Double.parseDouble(bounds.substring(dots + 2)) };
            }
            catch( RuntimeException e )
            {
                return null;
            }
        }

        /** The unit after the range of a number row; empty for rows
         *  without a unit and for every other type. */
        String unit()
        {
            if( !type.equals("number") )
                return "";
            // Drops the presets, then takes whatever follows the first space; "0..100 ms|10,50"
            // gives "ms".
            String bounds = choices.split("\\|")[0].trim();
            int space = bounds.indexOf(' ');
            return space > 0 ? bounds.substring(space + 1).trim() : "";
        }

        /** The preset values of a number row — the comma-separated
         *  values after the "|" of the choices string. */
        List<String> presets()
        {
            List<String> out = new ArrayList<>();
            int bar = choices.indexOf('|');
            if( type.equals("number") && bar >= 0 )
            {
                // Empty tokens are skipped, so "1..8|2,,4," gives [2, 4].
                for( String token : choices.substring(bar + 1).split(",") )
                    if( !token.trim().isEmpty() )
                        out.add(token.trim());
            }
            return out;
        }

        /** Whether a value may be stored: one line, no '=' ('=' only
         *  in text rows), and one of the options or inside the range;
         *  rows of other types accept values only when developer-tier. */
        boolean accepts(String value)
        {
            if( value == null || value.isEmpty() )
                return false;
            if( value.indexOf('\n') >= 0 )
                return false;
            // '=' is allowed only in text rows, even when it appears in an option value.
            if( value.indexOf('=') >= 0 && !type.equals("text") )
                return false;
            switch( type )
            {
                case "toggle": case "choice":
                    for( String[] option : options() )
                        if( option[1].equals(value) )
                            return true;
                    return false;
                case "number":
                    double[] bounds = range();
                    try
                    {
                        double n = Double.parseDouble(value);
                        // A null range rejects every value. NaN fails both comparisons, so "NaN"
                        // is rejected too.
                        return bounds != null && n >= bounds[0]
                                              && n <= bounds[1];
                    }
                    catch( NumberFormatException e )
                    {
                        return false;
                    }
                default:
                    // Text rows and rows of any unlisted type accept any single-line value, but
                    // only at developer tier.
                    return developer();
            }
        }

        /** The displayed text of a stored value: its option label, the
         *  value with the unit for a number row, or the value itself. */
        String optionLabel(String value)
        {
            for( String[] option : options() )
                if( option[1].equals(value) )
                    return option[0];
            // Number rows have no options, so the loop above never matches them and the unit is
            // appended here.
            if( type.equals("number") && !unit().isEmpty() )
                return value + " " + unit();
            return value;
        }

        /** Applies to the selected game (null selection = global
         *  mode). */
        boolean forGame(String game)
        {
            // Global mode shows only rows that are not game-scoped and list no games.
            if( game == null )
                return !scope.equals("game") && games.isEmpty();
            if( scope.equals("global") )
                return false;
            // An empty games list means the row applies to every game.
            if( games.isEmpty() )
                return true;
            // Game ids are trimmed and compared without regard to case.
            for( String id : games.split(",") )
                if( id.trim().equalsIgnoreCase(game) )
                    return true;
            return false;
        }
    }

    /** Parses the catalogue TSV; the first line that is neither empty
     *  nor a comment is the header. */
    static List<Row> parse(String tsv)
    {
        List<Row> rows = new ArrayList<>();
        String[] header = null;
        for( String line : tsv.split("\n", -1) )
        {
            if( line.isEmpty() || line.startsWith("#") )
                continue;
            // The -1 limit keeps trailing empty cells, so each cell stays under its header column.
            String[] cells = line.split("\t", -1);
            if( header == null )
            {
                // Only name and tier are required; any other missing column reads as "" through
                // col.
                if( indexOf(cells, "name") < 0
                    || indexOf(cells, "tier") < 0 )
                    throw new IllegalArgumentException(
                        "the header has no name and tier columns");
                header = cells;
                continue;
            }
            Row row = new Row();
            row.name = col(header, cells, "name");
            row.tier = col(header, cells, "tier");
            row.area = col(header, cells, "area");
            row.label = col(header, cells, "label");
            row.tryIf = col(header, cells, "try_if");
            row.type = col(header, cells, "type");
            row.choices = col(header, cells, "choices");
            row.deflt = col(header, cells, "default");
            row.scope = col(header, cells, "scope");
            row.warn = col(header, cells, "warn");
            row.owner = col(header, cells, "owner");
            row.profileKey = col(header, cells, "profile_key");
            row.games = col(header, cells, "games");
            row.fixes = col(header, cells, "fixes");
            row.reason = col(header, cells, "reason");
            // Only DM_ and DMSH_VK_ switches are kept
            if( !row.name.startsWith("DM_")
                && !row.name.startsWith("DMSH_VK_") )
                continue;
            rows.add(row);
        }
        return rows;
    }

    private static int indexOf(String[] cells, String name)
    {
        for( int i = 0; i < cells.length; i++ )
            if( cells[i].equals(name) )
                return i;
        return -1;
    }

    private static String col(String[] header, String[] cells,
        String name)
    {
        int i = indexOf(header, name);
        // A row shorter than the header yields "" for the missing cells.
        return i >= 0 && i < cells.length ? cells[i] : "";
    }

    /** name → meaning (third column) of the meanings asset. */
    static Map<String, String> meanings(String tsv)
    {
        Map<String, String> out = new HashMap<>();
        for( String line : tsv.split("\n") )
        {
            // The limit of 3 keeps any further tabs inside the third cell. Lines with fewer cells
            // are skipped, and a later duplicate name overwrites an earlier one.
            String[] cells = line.split("\t", 3);
            if( cells.length == 3 && cells[0].startsWith("DM") )
                out.put(cells[0], cells[2]);
        }
        return out;
    }

    /**
     * Returns the first row whose name matches exactly, or null.
     */
    static Row find(List<Row> rows, String name)
    {
        for( Row row : rows )
            if( row.name.equals(name) )
                return row;
        return null;
    }

    /** The rows shown for a game and a search query: every whitespace
     *  token must occur in the row's text. Developer rows show only in
     *  advanced mode or on an exact name match, owned rows only in
     *  advanced mode; a non-empty query stops at SEARCH_MAX hits. */
    static List<Row> visible(List<Row> rows, String game,
        boolean advanced, String query)
    {
        // A null or blank query has no tokens, so every row that passes the filters matches and no
        // cap applies.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String[] tokens = q.isEmpty() ? new String[0] : q.split("\\s+");
        List<Row> out = new ArrayList<>();
        for( Row row : rows )
        {
            if( !row.shown() || !row.forGame(game) )
                continue;
            // The whole trimmed query must equal the name, ignoring case; a partial name never
            // reveals a developer row.
            boolean exactName = q.equals(row.name.toLowerCase(Locale.ROOT));
            if( row.developer() && !advanced && !exactName )
                continue;
            // Owned rows stay hidden outside advanced mode, even on an exact name match.
            if( row.owned() && !advanced )
                continue;
            // Tokens contain no whitespace, so a token never matches across two of these fields.
            // Semicolons in fixes become spaces for the same reason.
            String hay = (row.name + " " + row.label + " " + row.tryIf + " "
                + row.fixes.replace(';', ' ') + " " + row.area)
                .toLowerCase(Locale.ROOT);
            boolean match = true;
            for( String token : tokens )
                if( !hay.contains(token) )
                {
                    match = false;
                    break;
                }
            if( match )
            {
                out.add(row);
                // The cap applies only when a query is given; an empty query returns every visible
                // row.
                if( tokens.length > 0 && out.size() >= SEARCH_MAX )
                    break;
            }
        }
        return out;
    }

    /** Replaces path-valued switch values with a placeholder. */
    static String redact(String name, String value)
    {
        // matches() must cover the whole name, so "DM_CACHE_DIR" and "HOME" are redacted. Any
        // value starting with "/" is redacted whatever the name.
        if( name.matches(".*_(DIR|PATH|FILE|ROOT)$") || name.equals("HOME")
            || value.startsWith("/") )
            return "<path>";
        return value;
    }
}
