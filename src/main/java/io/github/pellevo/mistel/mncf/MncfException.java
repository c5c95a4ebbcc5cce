package io.github.pellevo.mistel.mncf;

/** A file that could not be loaded or checked, with a short code telling which step refused it. */
public class MncfException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String code;

    public MncfException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** Identifier of the kind of failure, such as "toml", "encoding" or "schema:cheat". */
    public String code() {
        return code;
    }
}
