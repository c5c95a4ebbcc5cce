package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Per-cheat results of one evaluation pass. */
public final class Evaluation {

    private final String build;
    private final List<CheatResult> cheats;

    Evaluation(String build, List<CheatResult> cheats) {
        this.build = build;
        this.cheats = Collections.unmodifiableList(new ArrayList<CheatResult>(cheats));
    }

    public String build() {
        return build;
    }

    public List<CheatResult> cheats() {
        return cheats;
    }

    /** The result for one cheat by id, or null when absent. */
    public CheatResult cheat(String id) {
        for (CheatResult cheat : cheats) {
            if (cheat.id().equals(id)) {
                return cheat;
            }
        }
        return null;
    }
}
