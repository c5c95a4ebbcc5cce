package dev.peanuts.ui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The GPU families a driver build supports, decided from the names around it.
 */
final class DriverMatch {

    /** A family written as "a6xx", "adreno 7xx" and the like. */
    private static final Pattern FAMILY =
        Pattern.compile( "(?i)(?<![0-9a-z])(?:adreno[ _-]?)?a?([678])xx(?![0-9a-z])" );
    /**
     * "Adreno (TM) 740", "adreno-650" and "a730" match. The trailing (?![0-9]) rejects four-digit
     * numbers such as "a7400".
     */
    private static final Pattern MODEL =
        Pattern.compile( "(?i)(?<![0-9a-z])(?:adreno(?:\\s*\\(tm\\))?[ _-]?a?|a)([678])\\d\\d(?![0-9])" );
    /**
     * "gen8", "Gen 8" and "gen_8" match, but "gen 80" does not.
     */
    private static final Pattern GEN = Pattern.compile( "(?i)(?<![0-9a-z])gen[ _-]?8(?![0-9])" );
    /**
     * "8gen2", "SD 8 Gen 3" and "8g1" match, and are counted as 7xx below.
     */
    private static final Pattern SOC = Pattern.compile(
        "(?i)(?<![0-9a-z])(?:sd[ _-]?)?8[ _-]?g(?:en)?[ _-]?([123])(?![0-9])" );
    private static final Pattern ELITE = Pattern.compile( "(?i)8[ _-]?elite" );

    /** A note naming the families a build is for, such as "Unified: a6xx, a7xx". */
    private static final Pattern NOTES = Pattern.compile(
        "(?i)\\b(?:for|unified:?)\\s+((?:adreno\\s+)?a?[678]xx"
            + "(?:\\s*(?:,|/|and|or)\\s*(?:adreno\\s+)?a?[678]xx)*)" );

    static final String MALI = "mali";

    private DriverMatch() {}

    /**
     * The family a GPU name belongs to: MALI for Mali and Immortalis, "6xx" to "8xx" for Adreno,
     * or null for anything else.
     */
    static String family( String chip ) {
        if ( chip == null )
            return null;
        if ( ARM_GPU.matcher( chip ).find() )
            return MALI;
        // Only "adreno" followed later by a three-digit model counts: "Adreno (TM) 740" gives
        // "7xx", while "a740" alone gives null.
        Matcher m = Pattern.compile( "(?i)adreno\\D*([678])\\d\\d" ).matcher( chip );
        return m.find() ? m.group( 1 ) + "xx" : null;
    }

    private static final Pattern ARM_GPU = Pattern.compile( "(?i)\\b(?:mali|immortalis)\\b" );

    static TreeSet<String> families( String chip ) {
        TreeSet<String> out = new TreeSet<>();
        if ( chip == null )
            return out;
        // Version numbers are dropped first so they are not read as models.
        chip = chip.replaceAll( "(?i)(?<![0-9a-z])v\\d[\\d.]*", " " )
            .replaceAll( "(?i)(?:driver|qualcomm)[ _-]?\\d[\\d.]*", " " );
        // Both patterns add to one set, so "a6xx a740" gives {6xx, 7xx}.
        for ( Pattern p : new Pattern[] { FAMILY, MODEL } ) {
            Matcher m = p.matcher( chip );
            while ( m.find() ) out.add( m.group( 1 ) + "xx" );
        }
        if ( GEN.matcher( chip ).find() || ELITE.matcher( chip ).find() )
            out.add( "8xx" );
        if ( SOC.matcher( chip ).find() )
            out.add( "7xx" );
        return out;
    }

    /** The families a note names, read with NOTES. */
    static TreeSet<String> noted( String note ) {
        TreeSet<String> out = new TreeSet<>();
        if ( note == null )
            return out;
        // Only the list after "for" or "Unified:" is read: "Built for a6xx/a7xx" gives {6xx, 7xx}.
        Matcher m = NOTES.matcher( note );
        while ( m.find() ) out.addAll( families( m.group( 1 ) ) );
        return out;
    }

    /**
     * What the names on a release cover. A panvk build is Mali's. Otherwise the file's own name
     * decides; when it names nothing and another file in the folder names a family, nothing is
     * covered. Only then are the description, the note and the last part of the path read, in
     * that order.
     */
    static TreeSet<String> forFile( String file, List<String> folder, String who, String note, String path ) {
        if ( file.toLowerCase( Locale.ROOT ).contains( "panvk" ) )
            return new TreeSet<>( List.of( MALI ) );
        TreeSet<String> out = families( file.replaceAll( "(?i)\\.zip$", "" ) );
        if ( out.isEmpty() ) {
            // This one path covers all three Adreno families whenever the file names none, before
            // the folder is checked.
            if ( "example-user/example-drivers".equals( path ) )
                return new TreeSet<>( List.of( "6xx", "7xx", "8xx" ) );
            // Any sibling that names a family makes this file cover nothing, and the empty set is
            // returned.
            for ( String sibling : folder )
                if ( !families( sibling.replaceAll( "(?i)\\.zip$", "" ) ).isEmpty() )
                    return out;
            out = families( who );
            if ( out.isEmpty() )
                out = noted( note );
            // Only the last path segment is read: "owner/a7xx-builds" gives {7xx}.
            return out.isEmpty() ? families( path == null ? null : path.replaceAll( ".*/", "" ) ) : out;
        }
        return out;
    }

    /** "Adreno 7xx", "Adreno 6xx and 8xx", or "Mali and Immortalis". */
    static String words( TreeSet<String> families ) {
        // TreeSet order is "6xx" < "7xx" < "8xx" < "mali", so the list is ascending.
        List<String> l = new ArrayList<>( families );
        if ( l.isEmpty() ) return "";
        // MALI wins over any Adreno family in the same set.
        if ( families.contains( MALI ) ) return "Mali and Immortalis";
        if ( l.size() == 1 ) return "Adreno " + l.get( 0 );
        // {6xx, 7xx, 8xx} gives "Adreno 6xx, 7xx and 8xx".
        return "Adreno " + String.join( ", ", l.subList( 0, l.size() - 1 ) )
            + " and " + l.get( l.size() - 1 );
    }

    /** True when the families are known and the GPU's family is not among them. */
    static boolean otherGpu( TreeSet<String> families, String gpu ) {
        // An empty set means unknown and never flags a mismatch. gpu is lower-cased to match
        // "mali" and "6xx".
        return gpu != null && !families.isEmpty() && !families.contains( gpu.toLowerCase( Locale.ROOT ) );
    }
}
