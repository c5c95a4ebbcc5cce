package io.github.pellevo.mistel.mncf.toml;

/** A TOML date, time or date-time value, kept as the literal text of the document. */
public final class TomlDateTime {
  private final String text;

  TomlDateTime(final String text) {
    this.text = text;
  }

  /** The literal as written, with a space separator turned into 'T'. */
  public String text() {
    return text;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof TomlDateTime && ((TomlDateTime) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
