package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The users on this phone. Each one other than the first gets its own save
 * folder per game, {game}_user_{32 hex of the id}, with no trace of the
 * user's name, so a renamed user keeps its saves.
 */
final class Users {

    /** The first user's id; its saves stay in the game's own folder. */
    static final String FIRST = "78626c000000000153574e4154495645";

    static final int MAX = 8;
    /** The longest name, in UTF-8 bytes. */
    static final int NAME_MAX = 32;

    private static final String KEY = "users";
    private static final String KEY_DEFAULT = "user_default";

    /** One user: its 32-hex id and its name. */
    static final class User {
        final String uid;
        final String name;

        User(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    private Users() {}

    /**
     * The stored users ("uid\tname" per line). Guards the invariants: valid
     * entries, at most {@link #MAX}, duplicates out, and the first user is
     * always {@link #FIRST}.
     */
    static List<User> list(Context c) {
        return parse(Prefs.of(c).getString(KEY, ""));
    }

    static List<User> parse(String stored) {
        List<User> users = new ArrayList<>();
        for (String line : stored.split("\n")) {
            // A line counts only if its tab sits exactly at index 32 and the 32 characters before
            // it are lowercase hex. Once MAX entries are kept, the rest are skipped. An empty
            // store splits to one empty line and yields no users.
            if (line.indexOf('\t') != 32 || !line.substring(0, 32).matches("[0-9a-f]{32}")
                    || users.size() >= MAX)
                continue;
            String uid = line.substring(0, 32);
            // When a uid repeats, the first line with it wins and its name is kept.
            if (users.stream().noneMatch(u -> u.uid.equals(uid)))
                users.add(new User(uid, line.substring(33)));
        }
        // A stored FIRST entry further down moves to the front with its name; otherwise a "Player"
        // entry is inserted. Inserting can make MAX + 1 entries, e.g. 8 stored without FIRST
        // become 9, so the last one is dropped.
        if (users.isEmpty() || !users.get(0).uid.equals(FIRST)) {
            User first = new User(FIRST, "Player");
            for (User u : users)
                if (u.uid.equals(FIRST)) first = u;
            users.removeIf(u -> u.uid.equals(FIRST));
            users.add(0, first);
            while (users.size() > MAX) users.remove(users.size() - 1);
        }
        return users;
    }

    static String format(List<User> users) {
        StringBuilder s = new StringBuilder();
        for (User u : users)
            s.append(u.uid).append('\t').append(u.name.replace('\n', ' ').replace('\t', ' ')).append('\n');
        return s.toString();
    }

    private static void store(Context c, List<User> users) {
        Prefs.of(c).edit().putString(KEY, format(users)).apply();
    }

    /**
     * The uid games start with: the stored default if that user still
     * exists, else the first user.
     */
    static String defaultUid(Context c) {
        // A stored default that no longer names a listed user falls back to FIRST.
        String uid = Prefs.of(c).getString(KEY_DEFAULT, FIRST);
        return list(c).stream().anyMatch(u -> u.uid.equals(uid)) ? uid : FIRST;
    }

    static void setDefault(Context c, String uid) {
        Prefs.of(c).edit().putString(KEY_DEFAULT, uid).apply();
    }

    /** Newlines and tabs become spaces, trimmed, cut to at most {@link #NAME_MAX} UTF-8 bytes. */
    static String clean(String raw) {
        String name = raw.replace('\n', ' ').replace('\t', ' ').trim();
        // Drops one code point per pass, so a surrogate pair is never split. Eleven 3-byte
        // characters make 33 bytes; one pass leaves 30. The final trim removes a space the cut
        // exposed.
        while (name.getBytes(StandardCharsets.UTF_8).length > NAME_MAX)
            name = name.substring(0, name.offsetByCodePoints(0, name.codePointCount(0, name.length()) - 1));
        return name.trim();
    }

    /** Adds a user with a fresh random id (never all zeros, never the first user's). */
    static User add(Context c, String name) {
        List<User> users = list(c);
        // Returns null when full.
        if (users.size() >= MAX) return null;
        SecureRandom rng = new SecureRandom();
        String uid;
        // 16 random bytes give the 32 lowercase hex that parse accepts; any other form would be
        // dropped on the next read.
        byte[] raw = new byte[16];
        do {
            rng.nextBytes(raw);
            uid = hex(raw);
        } while (uid.equals("0".repeat(32)) || uid.equals(FIRST));
        User u = new User(uid, clean(name));
        users.add(u);
        store(c, users);
        return u;
    }

    static void rename(Context c, String uid, String name) {
        List<User> users = list(c);
        for (int i = 0; i < users.size(); i++)
            if (users.get(i).uid.equals(uid)) users.set(i, new User(uid, clean(name)));
        store(c, users);
    }

    static void remove(Context c, String uid) {
        if (uid.equals(FIRST)) return; // the first user cannot be removed
        List<User> users = list(c);
        users.removeIf(u -> u.uid.equals(uid));
        store(c, users);
        // The removed user's save folders stay on the phone.
        if (uid.equals(Prefs.of(c).getString(KEY_DEFAULT, FIRST))) setDefault(c, FIRST);
    }

    /**
     * A game's save folder for a user: the first user keeps the folder
     * itself, every other user gets "_user_" and its id appended.
     */
    static File saveDir(File base, String uid) {
        // The user folder is a sibling of base, e.g. ".../game" becomes ".../game_user_" followed
        // by the uid.
        if (uid.equals(FIRST)) return base;
        return new File(base.getParentFile(), base.getName() + "_user_" + uid);
    }

    /** The environment variables that pass the users on. */
    static List<String> env(Context c) {
        return env(list(c), defaultUid(c));
    }

    /**
     * DM_USERS ({@code id:percent-encoded name} per user, comma-separated)
     * and DM_USER (the default user's id). Empty while the only user is the
     * untouched "Player".
     */
    static List<String> env(List<User> users, String defaultUid) {
        List<String> env = new ArrayList<>();
        if (users.size() == 1 && users.get(0).name.equals("Player"))
            return env;
        StringBuilder du = new StringBuilder("DM_USERS=");
        for (int i = 0; i < users.size(); i++)
            du.append(i > 0 ? "," : "").append(users.get(i).uid).append(':').append(pct(users.get(i).name));
        env.add(du.toString());
        env.add("DM_USER=" + defaultUid);
        return env;
    }

    /** Percent-encodes the control bytes, non-ASCII bytes, commas and percent signs of the UTF-8 form. */
    static String pct(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Masking gives 0..255; non-ASCII bytes would otherwise be negative.
            int v = b & 0xFF;
            // Escapes bytes below 32 and from 127 up, which covers every byte of a multibyte UTF-8
            // character, e.g. "é" becomes "%C3%A9". Escaping '%' itself keeps decoding
            // unambiguous.
            if (v <= 32 && v != 32 || v >= 127 || v == ',' || v == '%') out.append(String.format(Locale.ROOT, "%%%02X", v));
            else out.append((char) v);
        }
        return out.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking keeps a negative byte to two digits, e.g. -1 gives "ff".
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
        return s.toString();
    }
}
