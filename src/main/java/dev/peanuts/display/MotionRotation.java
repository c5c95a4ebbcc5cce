package dev.peanuts.display;

/**
 * Hands display rotations to a sink, forwarding only the ones that differ from
 * the last.
 */
public final class MotionRotation {

    /** The receiver of each change, as a value from 0 through 3. */
    public interface Sink {
        void rotation(int quarterTurns);
    }

    /** Nothing seen yet, which no masked reading can be. */
    private int last = -1;

    private final Sink sink;

    public MotionRotation(Sink sink) {
        this.sink = sink;
    }

    /**
     * Takes one reading, masked to 0 through 3, and forwards it unless it is the
     * one before.
     *
     * @return true when the sink was called
     */
    public boolean set(int raw) {
        // Only the low two bits count: 5 becomes 1 and -1 becomes 3, so after any reading last is
        // never -1 again until forget.
        int rotation = raw & 3;
        if (rotation == last) return false;
        last = rotation;
        sink.rotation(rotation);
        return true;
    }

    /** Makes the next reading count as a change, so the sink hears it once more. */
    public void forget() {
        last = -1;
    }
}
