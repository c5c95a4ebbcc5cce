package io.github.pellevo.mistel.mncf;

/** The guest's memory as the evaluator reads it. */
public interface GuestMemory {

    /** Reads {@code length} bytes at {@code address} in guest memory. */
    byte[] read(long address, int length);
}
