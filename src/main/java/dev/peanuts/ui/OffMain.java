package dev.peanuts.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** One piece of off-main work at a time, its answer handed back on main. */
public final class OffMain {

    private final Executor work;
    private final Executor main;
    /**
     * Set in run and cleared in the main callback with no lock, so run should be called on the
     * main executor's thread.
     */
    private boolean busy;

    /** @param work runs off main. @param main hands the answer back. */
    public OffMain(Executor work, Executor main) {
        this.work = work;
        this.main = main;
    }

    /**
     * Starts the work if none is running. False if one is, nothing queues.
     * On main, after the task: unless still wanted it runs neither callback,
     * a "never mind" is not a failure. A thrown Exception goes to onError,
     * an Error propagates.
     */
    public <T> boolean run(Callable<T> task, BooleanSupplier stillWanted,
                           Consumer<T> onResult, Consumer<Exception> onError) {
        if (busy) {
            return false;
        }
        // Set before the hand-off, so a second call is refused even before the task starts.
        busy = true;
        work.execute(() -> {
            T result = null;
            Exception exception = null;
            boolean ok = false;
            try {
                result = task.call();
                ok = true;
            } catch (Exception error) {
                exception = error;
            } finally {
                final T answer = result;
                final Exception failure = exception;
                final boolean succeeded = ok;
                main.execute(() -> {
                    // Cleared before the stillWanted check, so an unwanted answer still frees the
                    // slot.
                    busy = false;
                    if (!stillWanted.getAsBoolean()) {
                        return;
                    }
                    // Checks succeeded rather than answer != null, because a task may return null
                    // as its answer.
                    if (succeeded) {
                        onResult.accept(answer);
                    } else if (failure != null) {
                        onError.accept(failure);
                    }
                });
            }
        });
        return true;
    }
}
