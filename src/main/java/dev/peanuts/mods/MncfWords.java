package dev.peanuts.mods;

import java.util.Locale;

/**
 * The plain-English answer to a {@code NOT} class, in one place for every
 * page that shows it.
 */
public final class MncfWords {
    private MncfWords() {}

    /**
     * The class of a patch that is kept to the version it was made for.
     */
    public static final String OWN_ONLY = "own-only";

    /**
     * Why a patch of the given {@code NOT} class cannot run. The class may
     * carry a detail after a colon.
     */
    public static String reason(String reason) {
        // A null class is treated as empty and gets the generic answer.
        String code = reason == null ? "" : reason;
        // Only the first colon splits, so the detail keeps any later colons. For example,
        // "runtime:address" gives class "runtime" and detail "address".
        String cls = code.contains(":") ? code.substring(0, code.indexOf(':')) : code;
        String detail = code.contains(":") ? code.substring(code.indexOf(':') + 1) : "";
        switch (cls) {
            case "invalid": return "It does nothing: it has no change to make.";
            case "module-unknown": return "It changes a part of the game this version does not have.";
            case "region-unknown": return "It writes a part of the game's memory Peanuts does not know.";
            case "pattern-not-found": return "Its place was not found in this version of the game.";
            case "pattern-ambiguous": return "Its place was found more than once in this version of the game, so it is not clear which one it is.";
            case "expect-mismatch": return "Other code is at its place in this version of the game, not the code it was made for.";
            case "outside": return "Its place lies outside the game.";
            case "build-unknown": return "It is made only for the version its file is for: its place cannot be found again in another one.";
            case "runtime": return runtime(detail);
            // A detail is appended after a comma; without one, the sentence just ends.
            case OWN_ONLY: return "You keep it to the version it was made for" + (detail.isEmpty() ? "" : ", " + detail) + ".";
            // Any class not listed gets the generic answer.
            default: return "It cannot run in this version of the game.";
        }
    }

    /**
     * A term that Peanuts cannot yet carry out, said in the player's words.
     */
    static String runtime(String term) {
        // Terms match in any case. An empty term, as with a bare "runtime", falls to the generic
        // answer.
        switch (term.toLowerCase(Locale.ROOT)) {
            case "address":
                return "It writes a fixed address, which the Switch does not have.";
            case "region":
                return "It writes a part of the game's memory Peanuts cannot reach yet.";
            case "module":
                return "It changes a part of the game other than its main code, which Peanuts cannot do yet.";
            case "too-long":
                return "Its code is longer than Peanuts can run yet.";
            case "rewritten":
                return "Peanuts rewrote this place of the game's code while building it, so this cheat cannot change it.";
            default:
                return "It cannot run in this version of the game.";
        }
    }
}
