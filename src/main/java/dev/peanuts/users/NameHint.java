package dev.peanuts.users;

/** The counter under a user's name: games show the first 10 characters. */
public final class NameHint {
    /** The characters a game shows. */
    static final int SHOWN = 10;

    private NameHint() {}

    /** "n/10", counting characters rather than UTF-16 units. */
    public static CharSequence count(String name) {
        return length(name) + "/" + SHOWN;
    }

    /** Whether a game would cut the name. */
    public static boolean over(String name) {
        return length(name) > SHOWN;
    }

    private static int length(String name) {
        return name == null ? 0 : name.codePointCount(0, name.length());
    }
}
