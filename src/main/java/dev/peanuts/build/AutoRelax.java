package dev.peanuts.build;

/**
 * Decides whether "import anyway" is asked of the user or answered on the
 * user's behalf when a build fails.
 */
public final class AutoRelax {
    /** the failure code sent when the add-on was not imported. */
    public static final String CAUSE_ADDON = "addon_not_imported";
    /** the fix that lets the build go on anyway. */
    public static final String FIX_ANYWAY = "anyway";

    private AutoRelax() {}

    /** the user is asked: the fix is "anyway", the add-on is not imported and
     *  the failure is exactly the missing add-on. */
    public static boolean asks(String fix, String code, boolean addonImported) {
        // All three must hold, so any other failure code, or an add-on that is already imported,
        // means the user is not asked.
        return FIX_ANYWAY.equals(fix)
                && !addonImported
                && CAUSE_ADDON.equals(code);
    }

    /**
     * "anyway" is given without asking: the fix is "anyway", nothing was
     * chosen for this title yet, and the case is not one where the user is
     * asked.
     */
    public static boolean auto(String fix, String code,
            boolean addonImported, boolean thisTitleChosen) {
        // This is never true together with asks(). For example, fix "anyway", code "stalled",
        // add-on not imported and no title chosen gives auto true and asks false.
        return FIX_ANYWAY.equals(fix)
                && !addonImported
                && !thisTitleChosen
                && !asks(fix, code, addonImported);
    }
}
