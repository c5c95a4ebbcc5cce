/*
 * Signals a malformed LZ4 block as a CodeModuleException carrying only a message.
 */
package io.github.pellevo.mistel.mncf;

/** A malformed LZ4 block. */
public final class Lz4Exception extends CodeModuleException {

    private static final long serialVersionUID = 1L;

    public Lz4Exception(String message) {
        super(message);
    }
}
