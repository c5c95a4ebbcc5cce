/*
 * Wraps the users store, a class loaded by name and reached through reflection, in a small typed
 * API. Every method goes through call, which looks up a static method by exact signature and
 * invokes it. Each one falls back on failure: listing gives a lone Player with the FIRST uid, the
 * default uid becomes FIRST, clean just trims, add gives null, and the other writes only log.
 */
package dev.peanuts.users;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reaches the users store, dev.daltavik.android.Users, through reflection.
 * When the store is missing or fails, there is one user named Player.
 */
public final class UsersPort {

    /**
     * The uid treated as the first user, and the one used when the store can't be read.
     */
    public static final String FIRST = "78626c000000000153574e4154495645";
    /**
     * The user limit that decides whether UsersPage shows the add card.
     */
    public static final int MAX = 8;

    private static final String USERS = "dev.daltavik.android.Users";

    private UsersPort() { }

    /** A user's id and name. */
    public static final class User {
        public final String uid;
        public final String name;

        User(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }

        /** Whether this is the original user. */
        public boolean first() {
            return FIRST.equals(uid);
        }
    }

    /**
     * Looks the method up afresh on every call and makes it accessible so non-public methods work.
     * The null receiver means only static methods can be reached.
     */
    private static Object call(String name, Class<?>[] sig, Object... args)
            throws ReflectiveOperationException {
        Method m = Class.forName(USERS).getDeclaredMethod(name, sig);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The registered users; Player alone if none can be read. */
    public static List<User> list(Context c) {
        List<User> out = new ArrayList<>();
        try {
            // Each returned object's uid and name fields are read reflectively and must be
            // Strings. A failure partway keeps the users already copied.
            List<?> raw = (List<?>) call("list", new Class<?>[]{Context.class}, c);
            for (Object u : raw) {
                Class<?> type = u.getClass();
                Field fu = type.getDeclaredField("uid");
                Field fn = type.getDeclaredField("name");
                fu.setAccessible(true);
                fn.setAccessible(true);
                out.add(new User((String) fu.get(u), (String) fn.get(u)));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "Users.list", e);
        }
        // Ensures callers always get at least one user.
        if (out.isEmpty()) out.add(new User(FIRST, "Player"));
        return out;
    }

    public static String defaultUid(Context c) {
        try {
            return (String) call("defaultUid", new Class<?>[]{Context.class}, c);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return FIRST;
        }
    }

    public static void setDefault(Context c, String uid) {
        run("setDefault", new Class<?>[]{Context.class, String.class}, c, uid);
    }

    /** The name as the store would keep it; just trimmed if the store fails. */
    public static String clean(String name) {
        try {
            return (String) call("clean", new Class<?>[]{String.class}, name);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Null becomes an empty string, which nameDialog refuses as blank.
            return name == null ? "" : name.trim();
        }
    }

    /** The new user, or null if none was added. */
    public static User add(Context c, String name) {
        try {
            Object u = call("add", new Class<?>[]{Context.class, String.class}, c, name);
            // The store's own null means it added no one, for example because the limit was
            // reached.
            if (u == null) return null;
            Field fu = u.getClass().getDeclaredField("uid");
            Field fn = u.getClass().getDeclaredField("name");
            fu.setAccessible(true);
            fn.setAccessible(true);
            return new User((String) fu.get(u), (String) fn.get(u));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "Users.add", e);
            return null;
        }
    }

    public static void rename(Context c, String uid, String name) {
        run("rename", new Class<?>[]{Context.class, String.class, String.class}, c, uid, name);
    }

    public static void remove(Context c, String uid) {
        run("remove", new Class<?>[]{Context.class, String.class}, c, uid);
    }

    /**
     * Logs and swallows failures, so setDefault, rename and remove give callers no sign that they
     * failed.
     */
    private static void run(String name, Class<?>[] sig, Object... args) {
        try {
            call(name, sig, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "Users." + name, e);
        }
    }
}
