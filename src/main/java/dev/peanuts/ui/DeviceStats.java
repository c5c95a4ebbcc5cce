package dev.peanuts.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Live device load, read from sysfs and procfs below a root directory.
 *
 * An absent or unreadable file is reported as -1.
 */
public final class DeviceStats {

    /** The kgsl (Adreno) GPU nodes, the cpufreq policies and procfs. */
    private final File kgsl, kgslProc, cpufreq, proc;

    /** The driving CPU cluster, looked up once. */
    private File main;
    /**
     * Kept apart from main because a lookup that finds no policy leaves main null and must still
     * not be repeated.
     */
    private boolean found;

    /**
     * @param root the directory every sysfs/procfs path is joined onto
     */
    public DeviceStats( File root ) {
        // Paths have no leading slash so they join onto root. A root of "/" gives the live files.
        this.kgsl = new File( root, "sys/class/kgsl/kgsl-3d0" );
        this.kgslProc = new File( root, "sys/class/kgsl/kgsl/proc" );
        this.cpufreq = new File( root, "sys/devices/system/cpu/cpufreq" );
        this.proc = new File( root, "proc" );
    }

    /** True when the GPU busy counter can be read. */
    public boolean hasGpu() {
        return gpuBusy() >= 0;
    }

    /**
     * GPU busy, 0..100, or -1 when unreadable. Only the leading digits are read, so a trailing
     * "%" does not matter.
     */
    public int gpuBusy() {
        String busy = read( new File( kgsl, "gpu_busy_percentage" ) );
        if ( busy == null )
            return -1;
        int digits = 0;
        // Counts the leading digits: "37 %" reads as 37. Empty text or a leading non-digit gives
        // -1.
        while ( digits < busy.length() && Character.isDigit( busy.charAt( digits ) ) )
            digits++;
        if ( digits == 0 )
            return -1;
        try {
            // Clamped to 100. A digit run too long for an int throws and reads as -1.
            return Math.min( 100, Integer.parseInt( busy.substring( 0, digits ) ) );
        } catch ( NumberFormatException e ) {
            return -1;
        }
    }

    /** GPU current clock in MHz, or -1 when unreadable. */
    public int gpuMhz() {
        return mhz( readLong( new File( kgsl, "gpuclk" ) ) );
    }

    /** GPU maximum clock in MHz, or -1 when unreadable. */
    public int gpuMaxMhz() {
        return mhz( readLong( new File( kgsl, "max_gpuclk" ) ) );
    }

    /** The driving CPU cluster's current clock, in kHz, or -1. */
    public long cpuKHz() {
        return cluster( "scaling_cur_freq" );
    }

    /** The driving CPU cluster's policy cap, in kHz, or -1. */
    public long cpuCapKHz() {
        return cluster( "scaling_max_freq" );
    }

    /** The driving CPU cluster's ceiling, in kHz, or -1. */
    public long cpuMaxKHz() {
        return cluster( "cpuinfo_max_freq" );
    }

    /** The policy cap as a fraction of the ceiling, or NaN when either is unreadable. */
    public float cpuCap() {
        long cap = cpuCapKHz(), max = cpuMaxKHz();
        // Cap 1804800 with max 2841600 gives about 0.635. A zero counts as unreadable, so there is
        // never a division by zero.
        return cap > 0 && max > 0 ? (float) cap / max : Float.NaN;
    }

    /**
     * RssAnon plus RssShmem of one process from /proc/<pid>/status, in bytes, or -1 when the
     * file or RssAnon is unreadable.
     */
    public long appCpuBytes( int pid ) {
        String status = read( new File( proc, pid + "/status" ) );
        if ( status == null )
            return -1;
        long anon = statusKb( status, "RssAnon:" ), shmem = statusKb( status, "RssShmem:" );
        // A missing RssShmem is taken as 0, but a missing RssAnon fails the whole reading.
        if ( anon < 0 )
            return -1;
        // Converts kB to bytes: 123456 kB is 126418944 bytes.
        return ( anon + Math.max( 0, shmem ) ) * 1024L;
    }

    /**
     * One process's GPU memory from the kgsl per-process nodes, in bytes, or -1 when neither
     * node can be read.
     */
    public long appGpuBytes( int pid ) {
        File node = new File( kgslProc, String.valueOf( pid ) );
        long mapped = readLong( new File( node, "gpumem_mapped" ) );
        long unmapped = readLong( new File( node, "gpumem_unmapped" ) );
        // An unreadable node counts as 0 as long as the other one reads.
        if ( mapped < 0 && unmapped < 0 )
            return -1;
        return Math.max( 0, mapped ) + Math.max( 0, unmapped );
    }

    /**
     * One field of /proc/<pid>/status, in kB: a line of "Key:   <n> kB". -1 when the key is
     * absent or not a number.
     */
    private static long statusKb( String status, String key ) {
        // Takes the first occurrence of the key anywhere in the text.
        int at = status.indexOf( key );
        if ( at < 0 )
            return -1;
        int end = status.indexOf( '\n', at + key.length() );
        String v = ( end < 0 ? status.substring( at + key.length() )
                             : status.substring( at + key.length(), end ) ).trim();
        // "   1234 kB" becomes "1234".
        if ( v.endsWith( "kB" ) )
            v = v.substring( 0, v.length() - 2 ).trim();
        try {
            return Long.parseLong( v );
        } catch ( NumberFormatException e ) {
            return -1;
        }
    }

    /** Reads one file of the driving cluster, or -1 when the cluster or the file is absent. */
    private long cluster( String node ) {
        File policy = mainPolicy();
        return policy == null ? -1 : readLong( new File( policy, node ) );
    }

    /**
     * The driving CPU cluster: among policies with a readable cpuinfo_max_freq, the one with the
     * most cores, ties broken by the lower ceiling. Looked up on the first call only.
     */
    File mainPolicy() {
        if ( found )
            return main;
        // Set before the scan, so a missing cpufreq directory or a lack of usable policies is not
        // searched again. Later calls return the cached main, null included.
        found = true;
        File[] policies = cpufreq.listFiles( ( dir, name ) -> name.startsWith( "policy" ) );
        if ( policies == null )
            return null;
        List<File> capped = new ArrayList<>();
        for ( File policy : policies ) {
            if ( readLong( new File( policy, "cpuinfo_max_freq" ) ) > 0 )
                capped.add( policy );
        }
        // With policy0 at 4 cores and 1804800, policy4 at 3 cores and 2419200, and policy7 at 1
        // core and 2841600, policy0 comes first.
        capped.sort( ( a, b ) -> {
            int cores = cores( b ) - cores( a ); // most cores first
            return cores != 0 ? cores : Long.compare(
                readLong( new File( a, "cpuinfo_max_freq" ) ),
                readLong( new File( b, "cpuinfo_max_freq" ) ) );
        } );
        return main = capped.isEmpty() ? null : capped.get( 0 );
    }

    /** Cores in a policy, from related_cpus; 1 when unreadable. */
    private static int cores( File policy ) {
        String cpus = read( new File( policy, "related_cpus" ) );
        // "4 5 6" gives 3. An empty or unreadable file counts as 1.
        return cpus == null || cpus.isEmpty() ? 1 : cpus.split( "\\s+" ).length;
    }

    /** A Hz reading as MHz, or -1. */
    private static int mhz( long hz ) {
        // Integer division truncates, so 587999999 Hz gives 587. Zero or -1 from a failed read
        // gives -1.
        return hz > 0 ? (int) ( hz / 1_000_000 ) : -1;
    }

    private static long readLong( File f ) {
        String s = read( f );
        if ( s == null )
            return -1;
        try {
            // Any non-integer text, such as "1.5" or an empty string, gives -1.
            return Long.parseLong( s );
        } catch ( NumberFormatException e ) {
            return -1;
        }
    }

    private static String read( File f ) {
        try {
            // Trimming drops the trailing newline of sysfs values so they parse.
            return new String( Files.readAllBytes( f.toPath() ),
                StandardCharsets.US_ASCII ).trim();
        } catch ( IOException | RuntimeException e ) {
            // Absent or unreadable reads as null.
            return null;
        }
    }
}
