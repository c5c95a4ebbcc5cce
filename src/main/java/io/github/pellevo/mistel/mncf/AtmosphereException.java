/*
 * A ConvertException that always passes "atmosphere" as its first constructor argument, followed
 * by the given text.
 */
package io.github.pellevo.mistel.mncf;

public final class AtmosphereException extends ConvertException {
    private static final long serialVersionUID = 1L;

    public AtmosphereException(String what) {
        super("atmosphere", what);
    }
}
