package dev.peanuts.build;

import java.io.IOException;

/**
 * Where a build tells how it goes, and the failure codes it ends with.
 */
public interface BuildListener {
    /** how far the build is. */
    void progress(String stage, int percent, String message);

    /** the dump is not the expected version. */
    String WRONG_VERSION = "wrong_version";

    /** no kit to work with. */
    String NO_KIT = "no_kit";

    /** the dump is not valid. */
    String INVALID_DUMP = "invalid_dump";

    /** the add-on is missing. */
    String ADDON_MISSING = "addon_missing";

    /** the tool stopped. */
    String TOOL_STOPPED = "tool_stopped";

    /** the build stalled. */
    String STALLED = "stalled";

    /** the build was cancelled. */
    String CANCELLED = "cancelled";

    /** the dump's file is missing. */
    String FILE_MISSING = "file_missing";

    /** the dump's file is damaged. */
    String FILE_DAMAGED = "file_damaged";

    /** no space left. */
    String OUT_OF_SPACE = "out_of_space";

    /** any other fault. */
    String OTHER = "other";

    /** it ended: {@code ready} whether it finished, {@code code} the failure
     *  code otherwise. */
    void done(boolean ready, String code, String detail);

    /**
     * A failure carrying one of the codes above.
     */
    class Failure extends IOException {
        /**
         * As an IOException, it is caught by any catch of IOException, so a handler must test for
         * Failure first to read the code.
         */
        public final String code;

        public Failure(String message, String code) {
            super(message);
            // The code is not checked; null or any string is stored as given.
            this.code = code;
        }
    }
}
