/*
 * Holds the state of one cheat after resolution: an id, a state string, a reason, a uses string
 * and the resolved ops, which are copied into an unmodifiable list. The string constants are
 * values the state field can be compared against.
 */
package io.github.pellevo.mistel.mncf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CheatResult {
    public static final String OFF = "off";
    public static final String ON = "on";
    public static final String REFUSED = "refused";
    public static final String WAITING = "waiting";

    private final String id;
    private final String state;
    private final String reason;
    private final String uses;
    private final List<ResolvedOp> ops;

    CheatResult(String id, String state, String reason, String uses, List<ResolvedOp> ops) {
        this.id = id;
        this.state = state;
        this.reason = reason;
        this.uses = uses;
        this.ops = Collections.unmodifiableList(new ArrayList<>(ops));
    }

    public String id() {
        return id;
    }

    public String state() {
        return state;
    }

    public String reason() {
        return reason;
    }

    public String uses() {
        return uses;
    }

    public List<ResolvedOp> ops() {
        return ops;
    }

    @Override
    public String toString() {
        // reason must not be null here. For example, id "x" with state "on" prints "x: on" when
        // reason is empty, and "x: on (y)" when reason is "y".
        return id + ": " + state + (reason.isEmpty() ? "" : " (" + reason + ")");
    }
}
