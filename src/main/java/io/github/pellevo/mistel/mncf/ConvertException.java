package io.github.pellevo.mistel.mncf;

/** A conversion that failed. */
public class ConvertException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public ConvertException(String message) {
        this("source", message);
    }

    /**
     * Subclasses pass their own code; the public constructor always uses "source".
     */
    protected ConvertException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** Identifier of the kind of failure; "source" by default. */
    public String code() {
        return code;
    }
}
