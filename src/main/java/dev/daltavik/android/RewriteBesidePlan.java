package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Platform-free decisions for running the rewrite worker beside the
 *  packer. */
final class RewriteBesidePlan {
    /**
     * Below 14,000 MB of total memory the worker is not run. A totalMb of 0 or less counts as
     * unknown and does not block it.
     */
    static final long MIN_TOTAL_MB = 14_000;
    static final int MIN_WORKERS = 4;

    /** runs the script given as the first argument as __main__, with its
     *  directory on sys.path */
    static final String BOOT =
            "import runpy, sys\n"
                    + "sys.argv = sys.argv[1:]; "
                    + "sys.path.insert(0, sys.argv[0].rsplit('/', 1)[0])\n"
                    + "runpy.run_path(sys.argv[0], run_name='__main__')\n";

    private RewriteBesidePlan() {
    }

    /** Only with a worker, enough cores and memory, no live workers, no
     *  limit of "0", and while not both copies are done. */
    static boolean allowed(boolean splitFile, boolean legitWriter,
                           String worker, int cores, long totalMb,
                           int liveWorkers, String copyBefore, String copyAfter,
                           String limitsRaw) {
        if (splitFile || legitWriter || worker == null) {
            return false;
        }
        // A limit of exactly "0" turns the worker off.
        if (limitsRaw != null && limitsRaw.trim().equals("0")) {
            return false;
        }
        if (cores < MIN_WORKERS || liveWorkers > 0) {
            return false;
        }
        if (totalMb > 0 && totalMb < MIN_TOTAL_MB) {
            return false;
        }
        // The worker runs until both copies read "done".
        return !"done".equals(copyBefore) || !"done".equals(copyAfter);
    }

    /** Turns a worker invocation into a program that first writes its own
     *  pid to pidFile, then replaces itself with the worker. Returns null
     *  without a worker. */
    static List<String> command(String split, String pidFile,
                                String script, String[] args) {
        if (split == null || split.trim().isEmpty()) return null;

        List<String> argv = new ArrayList<>(Arrays.asList(
                "/system/bin/sh", "-c",
                "echo $$ > \"$0\"; exec \"$@\"", pidFile));
        // The worker string is split on whitespace, one argument per word.
        argv.addAll(Arrays.asList(split.trim().split("\\s+")));
        // Under -c the interpreter's argv starts "-c", script, args. BOOT drops that first entry
        // so the script becomes argv[0].
        argv.add("-c");
        argv.add(BOOT);
        argv.add(script);
        argv.addAll(Arrays.asList(args));
        return argv;
    }
}
