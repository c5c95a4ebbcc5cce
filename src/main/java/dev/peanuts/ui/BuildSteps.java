package dev.peanuts.ui;

import android.content.Context;

import dev.peanuts.build.BuildHistory;
import dev.peanuts.build.BuildPipeline;
import dev.peanuts.build.BuildQueue;
import dev.peanuts.build.BuildRequest;
import dev.peanuts.build.BuildTime;
import dev.peanuts.build.ModBuildPipeline;

import java.util.Map;
import java.util.Objects;

/** What the build page shows about a running build, and where each stage stands. */
final class BuildSteps {

    /** The names of the build's stages, in order. */
    static final String[] NAMES = {
            "Importing the game", "Converting the game's code", "Finding the shaders",
            "Making shaders for this phone", "Finishing up", "Installing the companion",
    };

    /** A build in the state that its sheet and its page row speak of. */
    static final class Now {
        int id;
        String titleId = "";
        String name = "";
        boolean mods;
        int percent;
        String detail = "";
        boolean importing;
        boolean companion;
        int stage = -1;
        int stagePercent = -1;
        long left = -1;
        long[] times = new long[6];
        BuildTime.Estimate estimate;
    }

    private BuildSteps() {}

    /** The build running right now, or null when none runs. */
    static Now now(Context context) {
        // Zero means no game build runs. A mod build is looked for only then, so a running game
        // build always wins.
        int id = BuildPipeline.running();
        if (id != 0) {
            Map<String, Object> job = BuildPipeline.snapshot();
            Now now = new Now();
            now.id = id;
            if (job != null) {
                // The snapshot may be missing, and then the text fields keep their empty defaults.
                now.titleId = Objects.toString(job.get("title_id"), "");
                now.name = Objects.toString(job.get("name"), "");
                Object percent = job.get("percent");
                // A missing or non-Integer percent counts as 0.
                now.percent = percent instanceof Integer ? (Integer) percent : 0;
                now.detail = Objects.toString(job.get("detail"), "");
            }
            BuildQueue.Item item = BuildPipeline.queue(context).get(id);
            BuildRequest request = item == null ? null : item.request;
            // The queue's name is used only when the snapshot gave none.
            if (item != null && now.name.isEmpty()) now.name = item.name();
            now.importing = request != null && request.needsImport();
            now.companion = request != null && request.companionPackage != null;
            // Import bytes count toward the estimate only when this request imports.
            now.estimate = estimate(context, now.titleId,
                    request != null && request.needsImport() ? BuildPipeline.importBytes(request) : 0,
                    now.companion);
            now.stage = BuildPipeline.stage();
            now.times = BuildPipeline.stageTimes();
            double fraction = BuildPipeline.stageFraction();
            // A stage whose size is not yet known moves by time alone, never to run past itself.
            if (now.stage >= 0 && fraction < 0 && now.estimate.ms[now.stage] > 0) {
                // Example: 30 s spent in a stage estimated at 60 s gives 0.5, so 50%. The cap
                // keeps it at 95% until the pipeline reports a real fraction.
                fraction = Math.min(0.95, Math.max(0, now.times[now.stage]) / (double) now.estimate.ms[now.stage]);
            }
            // -1 when neither the pipeline nor elapsed time gives a fraction.
            now.stagePercent = fraction < 0 ? -1 : (int) Math.round(fraction * 100);
            long left = BuildPipeline.leftMs();
            // The pipeline's own figure wins. Before any stage, the whole estimate is left.
            // Otherwise it comes from the stage and how far into it, with an unknown fraction
            // counted as 0.
            now.left = left >= 0 ? left : now.stage < 0
                    ? now.estimate.total : BuildTime.left(now.estimate, now.stage, Math.max(0, fraction));
            return now;
        }
        int modId = ModBuildPipeline.running();
        if (modId != 0) {
            Now now = new Now();
            now.id = modId;
            now.mods = true;
            now.titleId = ModBuildPipeline.runningTitle();
            now.name = ModBuildPipeline.runningName();
            now.percent = ModBuildPipeline.percent();
            now.detail = ModBuildPipeline.detail();
            return now;
        }
        return null;
    }

    /** How long a build should take, from the past builds and this build's plan. */
    static BuildTime.Estimate estimate(Context context, String titleId, long dumpBytes, boolean companion) {
        BuildTime.Plan plan = new BuildTime.Plan();
        plan.importBytes = dumpBytes;
        plan.shaders = Upstream.shaderTotal(titleId);
        plan.companion = companion;
        BuildHistory history = BuildPipeline.history(context);
        // Without a history, the estimate gets a null list and rests on the plan alone.
        return BuildTime.of(history == null ? null : history.list(), plan);
    }

    /** A duration in whole minutes, or empty when it is unknown. */
    static String took(long millis) {
        // Negative means unknown, as Now.left's -1 does.
        if (millis < 0) return "";
        if (millis < 60_000) return "Less than a minute";
        // Example: 90 000 ms is 1.5 minutes, which rounds to "2 min".
        return Math.round(millis / 60_000.0) + " min";
    }

    /** Whether one of the sheet's parts runs in this build. */
    static boolean runs(Now now, int step) {
        // Only import (0) and companion (5) are optional. A stage the pipeline reports as current
        // counts as running even if the request says otherwise.
        if (step == 0) return now.importing || now.stage == 0;
        if (step == 5) return now.companion || now.stage == 5;
        return true;
    }

    /**
     * A failed build's reason in the words a user reads: the first line of the detail, or a
     * default for the code when the detail says nothing.
     */
    static String cause(String code, String detail) {
        // Only the detail's first line is used. A null detail counts as empty.
        String said = (detail == null ? "" : detail.split("\n", -1)[0]).trim();
        switch (code == null ? "" : code) {
            case "file_missing":
                return said.isEmpty() ? "A game file is no longer where it was found." : said;
            case "addon_missing":
                return said.isEmpty() ? "Its shaders need DLC that was not imported." : said;
            case "wrong_version":
                return said.isEmpty() ? "This game version is untested." : said;
            case "out_of_space":
                return said.isEmpty() ? "Not enough space. What it made so far is kept." : said;
            case "cancelled":
                // A pause keeps the converter's own words; any other stop was the user's.
                return said.startsWith("Paused")
                        ? said : "Stopped by you. What it made so far is kept.";
            default:
                return said.isEmpty() ? "The build stopped." : said;
        }
    }

    /** A failed build's reason, short enough for a list row. */
    static String shortCause(String code) {
        switch (code == null ? "" : code) {
            case "stalled": return "Stopped: it made no progress";
            case "file_missing": return "Stopped: a game file is gone";
            case "file_damaged": return "Stopped: a game file is damaged";
            case "invalid_dump": return "Stopped: the game files cannot be used";
            case "addon_missing": return "Stopped: its shaders need the DLC";
            case "wrong_version": return "Stopped: untested game version";
            case "out_of_space": return "Stopped: not enough space";
            case "cancelled": return "Stopped by you";
            default: return "Stopped";
        }
    }
}
