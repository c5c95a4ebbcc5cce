/*
 * A checked exception with only a message, thrown when a code module cannot be read.
 */
package io.github.pellevo.mistel.mncf;

public class CodeModuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodeModuleException(String message) {
        super(message);
    }
}
