package io.github.pellevo.mistel.mncf.toml;

/** Thrown when a TOML document is malformed. */
public final class TomlException extends Exception {
  private static final long serialVersionUID = 1L;
  private final String reason;
  private final int line;
  private final int column;

  /**
   * Package-private, so only classes in this package can create one.
   */
  TomlException(final String reason, final int line, final int column) {
    super("line " + line + ", column " + column + ": " + reason);
    this.reason = reason;
    this.line = line;
    this.column = column;
  }

  /** The human-readable description of what went wrong. */
  public String getReason() {
    return reason;
  }

  /** The line number the problem was detected at. */
  public int getLine() {
    return line;
  }

  /** The column number the problem was detected at. */
  public int getColumn() {
    return column;
  }
}
