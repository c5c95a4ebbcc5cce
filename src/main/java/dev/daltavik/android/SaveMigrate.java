package dev.daltavik.android;

import java.io.File;
import java.io.IOException;

/** Copies a save from beside the game into the app's storage once, checked file by file. */
final class SaveMigrate {
    private SaveMigrate() {}

    enum State { NONE, COPIED, FAILED }

    static final class Result {
        final State state;
        /** What was copied, for COPIED. */
        final SaveStore.Manifest copied;
        final String message;

        Result(State state, SaveStore.Manifest copied, String message) {
            this.state = state; this.copied = copied; this.message = message;
        }
    }

    /** The old folder has files and the app's folder has none yet. */
    static boolean needed(File old, File app) {
        return old != null && app != null && !SaveStore.same(old, app)
                && SaveStore.hasFiles(old) && !SaveStore.hasFiles(app);
    }

    /** Copies old into app through a staging folder; the old folder is only read. */
    static Result migrate(File old, File app) {
        if (!needed(old, app)) return new Result(State.NONE, null, "");
        File staging = new File(app.getParentFile(), app.getName() + ".migrating");
        try {
            SaveStore.deleteTree(staging);
            SaveStore.Manifest from = SaveStore.scan(old);
            SaveStore.copyTree(old, staging);
            String diff = from.diff(SaveStore.scan(staging));
            if (diff != null) throw new IOException("the copy does not match: " + diff);
            if (app.exists()) SaveStore.deleteTree(app);
            if (!staging.renameTo(app)) throw new IOException("cannot move the copy to " + app);
            return new Result(State.COPIED, from, "");
        } catch (IOException | RuntimeException e) {
            SaveStore.deleteTree(staging);
            return new Result(State.FAILED, null, String.valueOf(e.getMessage()));
        }
    }
}
