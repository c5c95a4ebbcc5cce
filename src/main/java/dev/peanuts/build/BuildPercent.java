package dev.peanuts.build;

/**
 * One overall percent and remaining-time estimate for a build. Each stage has a planned length,
 * measured on this device or taken from a fallback; the percent is time spent out of time spent
 * plus time left, and the shown value eases toward it without going backwards. Time is counted
 * here from the timestamps the build passes in.
 */
final class BuildPercent {
    /** Stage ids: indices into {@link #NAMES} and the per-stage arrays. */
    static final int IMPORT = 0;
    static final int IDENTIFY = 1;
    static final int REWRITE = 2;
    static final int SPLIT = 3;
    static final int SHADERS = 4;
    static final int PACK = 5;
    static final int CAPTURE = 6;
    static final int COMPANION = 7;

    static final String[] NAMES = {
            "import", "identify", "rewrite", "split", "shaders", "pack", "capture", "companion",
    };
    private static final int COUNT = NAMES.length;
    /**
     * Job reports carry these stages at indices 0..4; index i is stage i + 1, identify through
     * pack.
     */
    private static final int STEPS = 5; // stages 1..5, the ones a build job reports

    /** Stage states. */
    private static final int PENDING = 0, RUNNING = 1, DONE = 2, SKIPPED = 3;

    /**
     * Planned seconds for a stage this device has no measurement of. The import entry is per
     * gigabyte imported, the shader entry per shader.
     */
    static final double[] FALLBACK = { 5, 5, 150, 60, 0.02, 10, 60, 10 };
    /** The library check's share of the shader stage. */
    static final double LIBRARY_SHARE = 0.05;
    /** The most the shown fraction may advance per second. */
    static final double MAX_STEP = 0.03;
    /** Seconds over which the shown fraction catches up with the planned one. */
    static final double CATCH_S = 20;
    /** Planned seconds for the shader stage when it is only copied. */
    static final double COPY_S = 10;
    /** The shader count assumed when none is known. */
    static final int SOME_SHADERS = 22852;
    /** Measured per-unit seconds for each stage from earlier runs, or null. */
    private final double[] measured;
    private final boolean copy;

    private final int[] state = new int[COUNT];
    /** Stages that were already done before this meter started. */
    private final boolean[] before = new boolean[COUNT];
    /** Each stage's reported fraction, and the fraction it stood at when it started running. */
    private final double[] fractions = new double[COUNT];
    private final double[] startFractions = new double[COUNT];
    /** Seconds each stage ran while it was the current one. */
    private final double[] active = new double[COUNT];
    /** Seconds each stage has been running at all. */
    private final double[] wall = new double[COUNT];
    /** The highest fraction each stage's row has shown, so a row never goes backwards. */
    private final double[] own = new double[COUNT];
    private int shaders;
    private long importBytes;

    /** The fraction shown for the whole build. */
    private double shown;
    private boolean started, working;
    private double past;
    private int cur = -1;
    private long last = -1;
    /** The job's own estimate of seconds left in the current step; negative when unknown. */
    private long eta = -1;
    /** The shader stage's sub-stage as the job reports it. */
    private String stage = "";

    private BuildPercent(double[] measured, int shaders, boolean companion, boolean copy) {
        this.measured = measured == null ? null : measured.clone();
        this.copy = copy;
        // A shader count of zero or less falls back to SOME_SHADERS: 22852 × 0.02 plans 457
        // seconds.
        this.shaders = shaders > 0 ? shaders : SOME_SHADERS;
        // Capture starts skipped; the companion stage too unless it is asked for.
        state[CAPTURE] = SKIPPED;
        if (!companion) state[COMPANION] = SKIPPED;
    }

    BuildPercent(double[] measured, int shaders, boolean companion) {
        this(measured, shaders, companion, false);
    }

    /** A meter for a build that only prepares: no import, and the shaders only copied. */
    static BuildPercent prepareOnly() {
        BuildPercent p = new BuildPercent(null, 0, false, true);
        p.state[IMPORT] = SKIPPED;
        return p;
    }

    // ---- reading -----------------------------------------------------------------------

    /** This device's measured seconds per unit of a stage, or NaN when there is none usable. */
    private double measured(int step) {
        return measured != null && step < measured.length
                && measured[step] > 0 && !Double.isInfinite(measured[step])
                ? measured[step] : Double.NaN;
    }

    /** Seconds per unit of a stage: the measured value when there is one, else the fallback. */
    private double per(int step) {
        double m = measured(step);
        if (Double.isNaN(m)) return FALLBACK[step];
        return m;
    }

    /** The companion stage's fraction: download, then verify, then the rest. */
    static double companionFraction(String stage, long done, long total) {
        // Counts clamp to 0..1, and a total of zero or less gives 0. Example: download 50 of 100
        // gives 0.40.
        double in = total > 0 ? Math.max(0, Math.min(1, (double) done / total)) : 0;
        switch (String.valueOf(stage)) {
            case "download": return 0.80 * in;
            case "verify":   return 0.80 + 0.05 * in;
            default:         return 0.85 + 0.15 * in;
        }
    }

    /** Planned seconds for a whole stage. */
    synchronized double plan(int step) {
        // Example: 2e9 bytes at 5 s per gigabyte plan 10 s; before importSize is called this is 0.
        if (step == IMPORT) return importBytes / 1e9 * per(IMPORT);
        if (step == SHADERS) return copy ? COPY_S : shaders * per(SHADERS);
        return per(step);
    }

    /** Seconds a stage is expected still to take. */
    private double left(int step) {
        int s = state[step];
        if (s == PENDING) return plan(step);
        if (s != RUNNING) return 0;
        double p = plan(step);
        // While translating, the job's own estimate, with the library check's share on top.
        if (step == SHADERS && step == cur && eta >= 0 && stage.equals("translate")) {
            // The translation's whole length, time run plus eta, scaled for the check. Example: 60
            // s run and eta 40 give 40 + 100 × 0.0526 ≈ 45.3 s.
            return eta + (wall[step] + eta) * 0.052631578947368425;
        }
        // rest is the part of the stage left when it started running; a stage resumed at 0.4 plans
        // 60% of its length.
        double rest = 1 - startFractions[step];
        double restPlan = p * rest;
        double ran = wall[step];
        // At least 1 s, or 5% of the planned rest, so a running stage never claims to be finished.
        // Example: 150 s planned from 0 gives 7.5 s.
        double floor = Math.max(1, LIBRARY_SHARE * restPlan);
        double progress = rest <= 0 ? 0
                : Math.max(0, Math.min(1, (fractions[step] - startFractions[step]) / rest));
        double remaining;
        if (progress > 0 && ran > 0) {
            // Blend the pace seen so far with the plan, trusting the pace fully from a third in.
            double trust = Math.min(1, progress * 3);
            // Example: 150 s planned, 20 s run, progress 0.2: trust 0.6, so 100 × 0.6 + 150 × 0.4
            // − 20 = 100 s left.
            remaining = Math.max(ran / progress * trust + (1 - trust) * restPlan - ran, floor);
        } else {
            remaining = Math.max(restPlan - ran, floor);
        }
        // A stage still running but no longer current overlaps the later ones: only what outlasts
        // them is left.
        if (step != cur && step >= IDENTIFY && step < SHADERS) {
            double ahead = 0;
            for (int next = step + 1; next <= SHADERS; next++) {
                int ns = state[next];
                if (ns == PENDING || ns == RUNNING) ahead += left(next);
            }
            return Math.max(0, remaining - ahead);
        }
        return remaining;
    }

    /** Seconds counted as spent on a stage so far. */
    private double spent(int step) {
        int s = state[step];
        if (s == SKIPPED || s == PENDING) return 0;
        // A stage done before the meter started counts its whole plan as spent.
        if (before[step]) return plan(step);
        // Time run while current, plus the part already done when it started, priced at the plan.
        return active[step] + startFractions[step] * plan(step);
    }

    // ---- the meter ---------------------------------------------------------------------

    synchronized double planned() {
        // past holds what stages later reset by again() had spent, so a rerun does not take
        // progress back.
        double have = past, left = 0;
        for (int step = 0; step < COUNT; step++) { have += spent(step); left += left(step); }
        double all = have + left;
        // Nothing spent or planned: no fraction to give.
        return all <= 0 ? Double.NaN : have / all;
    }

    /** Seconds the stages still to run are expected to take. */
    synchronized double secondsLeft() {
        double left = 0;
        for (int step = 0; step < COUNT; step++) left += left(step);
        return left;
    }

    /**
     * Marks a pending or running stage skipped; a done or skipped one keeps its state, and no
     * stage stays current.
     */
    synchronized int skip(int step, long now) {
        double was = clock(now);
        if (state[step] == PENDING || state[step] == RUNNING) state[step] = SKIPPED;
        return move(-1, false, was);
    }

    /** What is being imported, so the import stage can be planned by size. */
    synchronized void importSize(long bytes) {
        importBytes = Math.max(0, bytes);
    }

    /** Marks a stage running at the given fraction and makes it the current one. */
    synchronized int at(int step, double fraction, long now) {
        double was = clock(now);
        run(step, fraction);
        return move(step, true, was);
    }

    /** Marks a stage done. */
    synchronized int finish(int step, long now) {
        double was = clock(now);
        end(step);
        return move(-1, false, was);
    }

    /** Advances the clock with no stage current and no work counted. */
    synchronized int hold(long now) {
        return move(-1, false, clock(now));
    }

    /** Marks the stages a job reports done as done before this meter started. */
    synchronized void before(String[] stages) {
        for (int i = 0; i < stages.length && i < STEPS; i++) {
            int step = i + 1;
            if ("done".equals(stages[i]) && state[step] == PENDING) { state[step] = DONE; before[step] = true; }
        }
    }

    /**
     * Applies a build job's report: states and counts for stages 1..5, the job's current step
     * (0-based; out of range for none), the shader sub-stage and the job's estimate of seconds
     * left, and whether the job is working now.
     */
    synchronized int job(int current, String[] stages, long[] done, long[] total, String stage,
                         long eta, boolean working, long now) {
        double was = clock(now);
        String name = stage == null ? "" : stage;
        this.eta = eta;
        this.stage = name;
        // Once translating, the shader step's total is the real shader count.
        if (name.equals("translate") && total.length > SHADERS - 1 && total[SHADERS - 1] >= 0)
            shaders = (int) Math.min(Integer.MAX_VALUE, total[SHADERS - 1]);
        for (int i = 0; i < STEPS && i < stages.length; i++) {
            int step = i + 1;
            String s = stages[i] == null ? "" : stages[i];
            // done and total must be at least as long as stages; only stages' length bounds the
            // loop.
            double frac = fraction(step, done[i], total[i], step == SHADERS ? name : "");
            if (s.equals("done")) {
                // A running stage reported done is filled first; a skipped one stays skipped.
                if (state[step] == RUNNING) { fractions[step] = 1; end(step); }
                else if (state[step] == PENDING) state[step] = DONE;
            } else if (s.equals("running")) {
                run(step, frac);
            } else if (state[step] == DONE) {
                // Reported again after it was done: it runs again.
                again(step);
            } else if (state[step] == RUNNING) {
                fractions[step] = Math.max(fractions[step], frac); // a measure only moves forward
            }
        }
        int running = current >= 0 && current < STEPS ? current + 1 : -1;
        // Time counts as work only while the job says so and its current stage is running.
        return move(running, working && running >= 0 && state[running] == RUNNING, was);
    }

    /** Settles a prepared build: running stages are done, pending ones will not run. */
    synchronized int prepared(long now) {
        double was = clock(now);
        for (int i = 1; i <= STEPS; i++)
            if (state[i] == RUNNING) { fractions[i] = 1; end(i); }
            else if (state[i] == PENDING) state[i] = SKIPPED;
        return move(-1, false, was);
    }

    /** Settles to the end. */
    synchronized int done() {
        // Stage states are left as they are; only the shown value reaches the end.
        shown = 1;
        return 100;
    }

    // ---- what the stage rows show ------------------------------------------------------

    /** The percent a stage row shows: 100 once it is done, its own fill while running, -1 for a skipped one. */
    int stepPercent(int step) {
        synchronized (this) {
            int s = state[step];
            if (s == SKIPPED) return -1;
            if (s == PENDING) return 0;
            if (s == DONE) return 100;
            double levelled = fractions[step];
            // The current stage also shows its share of time spent out of time planned.
            if (step == cur) {
                double start = startFractions[step] * plan(step);
                double end = start + wall[step] + left(step);
                // Example: started at 0, 30 s run, 70 s left gives 0.3.
                if (end > 0) levelled = Math.max(levelled, (start + wall[step]) / end);
            }
            own[step] = Math.max(own[step], levelled);
            // A running row shows at most 99; the 1e-9 keeps 0.29 × 100, which computes as
            // 28.999…, at 29.
            return Math.min(99, (int) Math.floor(own[step] * 100 + 1e-9));
        }
    }

    /** How long a stage has been running, in seconds. */
    synchronized double seconds(int step) { return wall[step]; }

    /** The percent to show now. */
    synchronized int percent() {
        return shown >= 1 ? 100 : Math.min(99, (int) Math.floor(shown * 100 + 1e-9));
    }

    /** A stage's fraction from its counts; the shader stage splits into translation and the library check. */
    static double fraction(int step, long done, long total, String stage) {
        double in = total > 0 ? Math.max(0, Math.min(1, (double) done / total)) : 0;
        // For the shader stage, stage must not be null: a switch on null throws.
        if (step == SHADERS) switch (stage) {
            case "translate": return 0.95 * in;
            case "library":
            case "check": return 0.95 + LIBRARY_SHARE * in;
            case "done": return 1;
            default: return 0;
        }
        return in;
    }

    // ---- the accounting ----------------------------------------------------------------

    private void run(int step, double fraction) {
        // A stage reported running after it was done runs again.
        if (state[step] == DONE) again(step);
        double frac = Math.max(0, Math.min(1, fraction));
        // Where a stage starts running is where its own time starts counting from.
        if (state[step] != RUNNING) { state[step] = RUNNING; startFractions[step] = frac; fractions[step] = frac; }
        fractions[step] = Math.max(fractions[step], frac); // a measure only moves forward
    }

    /** Resets a stage to pending, keeping what was spent on it so far. */
    private void again(int step) {
        // Kept in past, so resetting a stage does not make the whole build look less far along.
        past += spent(step);
        before[step] = false;
        active[step] = wall[step] = own[step] = 0;
        startFractions[step] = fractions[step] = 0;
        state[step] = PENDING;
    }

    /** Marks a pending or running stage done. */
    private void end(int step) {
        if (state[step] != RUNNING && state[step] != PENDING) return;
        state[step] = DONE;
    }

    /** Moves the clock to now and charges the running stages. Returns the seconds since the last call. */
    private double clock(long now) {
        // The first call charges nothing, and a clock that went backwards charges 0 s.
        double was = last < 0 ? 0 : Math.max(0, (now - last) / 1000.0);
        last = now;
        // The interval is charged by the working flag and current stage of the previous move, so
        // every entry point calls clock before it changes any state.
        if (working) {
            // active goes to the current stage only; wall to every running one, current or not.
            if (cur >= 0 && state[cur] == RUNNING) active[cur] += was;
            for (int step = 0; step < COUNT; step++)
                if (state[step] == RUNNING) wall[step] += was;
        }
        return was;
    }

    /**
     * Sets the current stage and whether work is going on, then advances the shown fraction;
     * returns the percent to show.
     */
    private int move(int step, boolean working, double was) {
        // Read before it is overwritten: the last interval counts only if work was going on
        // through it.
        boolean wasWorking = this.working && was > 0;
        cur = step;
        this.working = working;
        double planned = planned();
        if (Double.isNaN(planned)) return percent();
        if (!started) {
            // Before work starts, the shown value jumps to the planned one.
            shown = Math.max(shown, Math.min(0.99, planned));
            started = working;
            return percent();
        }
        // No work in the last interval: the shown value holds still.
        if (!wasWorking) return percent();
        // A steady share of what is left, plus a catch-up toward the plan, capped per second.
        double steady = (1 - shown) * was / Math.max(secondsLeft(), 1);
        double catchUp = planned > shown ? (planned - shown) * Math.min(1, was / CATCH_S) : 0;
        shown = Math.min(0.99, shown + Math.min(steady + catchUp, MAX_STEP * was));
        return percent();
    }
}
