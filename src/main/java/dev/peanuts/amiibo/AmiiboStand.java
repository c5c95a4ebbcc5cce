package dev.peanuts.amiibo;

import android.content.Context;
import android.util.Log;

import dev.peanuts.Bridge;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.users.UserPictures;
import dev.peanuts.users.UsersPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The stand: its status, placing and removing a tag, and the amiibo table. */
public final class AmiiboStand {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AmiiboStand() {
    }

    static final String TAG = "peanuts";

    public static final int DEVICE_SEARCH = 1;
    public static final int DEVICE_FOUND = 2;
    public static final int DEVICE_REMOVED = 3;
    public static final int DEVICE_MOUNTED = 4;

    private static AmiiboDb shared;

    /**
     * The table from the raw resource amiibo_db, read once. When it cannot be read, an empty
     * table is used instead.
     */
    public static synchronized AmiiboDb db(Context context) {
        // The table is cached after the first call, including the empty fallback, so a failed read
        // is not retried.
        if (shared != null) {
            return shared;
        }
        // getIdentifier gives 0 when there is no such resource, and then the empty table is used.
        int res = context.getResources()
            .getIdentifier("amiibo_db", "raw", context.getPackageName());
        if (res != 0) {
            try (InputStream in = context.getResources().openRawResource(res)) {
                shared = AmiiboDb.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "amiibo: the table cannot be read", e);
            }
        }
        // This covers both a missing resource and a parse that threw.
        if (shared == null) {
            try {
                // A StringReader does no I/O, so its IOException is not expected and is wrapped
                // rather than declared.
                shared = AmiiboDb.parse(new StringReader(""));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return shared;
    }

    /** Parses the status of the stand: lines of key=value. */
    public static Status parse(String text) {
        var map = new HashMap<String, String>();
        if (text != null) {
            // Lines are split on '\n' only and nothing is trimmed, so a trailing '\r' stays in the
            // value. A line with no '=', or starting with '=', is skipped. The value runs from the
            // first '=', so it may itself hold '='. A repeated key keeps its last value.
            for (String line : text.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    map.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        return new Status(map);
    }

    /** The status read from the stand. */
    public static Status now() {
        return parse(Bridge.amiiboStatusSafe());
    }

    /**
     * Places one own amiibo on the stand and returns the stand's answer. An answer above 0 is
     * counted as a placement in the game.
     */
    public static int place(Context context, AmiiboStore.Own own, String titleId) {
        AmiiboDb.Amiibo a = db(context).get(own.id);
        long now = System.currentTimeMillis();
        int answer =
            Bridge.amiiboPlaceSafe(AmiiboTag.describe(own, a, ownerMii(context), titleId, now));
        // Only a positive answer is recorded. 0 or below leaves placed.tsv untouched.
        if (answer > 0) {
            AmiiboStore.placed(own, titleId, now);
        }
        Log.i(TAG, "amiibo: " + a.title() + " placed ("
            + (answer == DEVICE_SEARCH ? "found" : answer == DEVICE_FOUND ? "ready" : "refused")
            + ")");
        return answer;
    }

    /**
     * Places one of the built in list on the stand. The figure already kept from the list is
     * used again; otherwise one is kept under a freshly seeded UID.
     */
    public static int placeFromList(Context context, String id, String titleId) {
        try {
            // The figure already kept from the list is reused, so the same UID and its use data
            // are placed again instead of a new UID each time.
            AmiiboStore.Own own = AmiiboStore.listed(context.getFilesDir(), id);
            if (own == null) {
                own = AmiiboStore.fromList(context.getFilesDir(), id);
            }
            return place(context, own, titleId);
        } catch (IOException e) {
            Log.w(TAG, "amiibo: cannot keep " + id, e);
            return 0;
        }
    }

    /** Takes the tag from the stand. */
    public static void remove() {
        Bridge.amiiboRemoveSafe();
    }

    /**
     * The owner's character block: the Mii picked for the default user's profile, otherwise the
     * first Mii; a default Mii named after the default user when there is none.
     */
    static byte[] ownerMii(Context context) {
        try {
            String defaultUid = UsersPort.defaultUid(context);
            List<MiiStore.Mii> miis = MiiStore.load(context.getFilesDir());
            String preferred = UserPictures.of(context.getFilesDir(), defaultUid, 0).mii();
            if (preferred != null) {
                for (MiiStore.Mii m : miis) {
                    // The stored pick is compared to the Mii's hex createId without regard to
                    // case.
                    if (MiiStore.hex(m.createId).equalsIgnoreCase(preferred)) {
                        return MiiStore.charInfo(m);
                    }
                }
            }
            if (!miis.isEmpty()) {
                return MiiStore.charInfo(miis.get(0));
            }
            String name = "Player";
            // If several users match, the last one wins. If none matches, the name stays "Player".
            for (UsersPort.User u : UsersPort.list(context)) {
                if (u.uid.equals(defaultUid)) {
                    name = u.name;
                }
            }
            return MiiStore.charInfo(MiiStore.fromDefault(0, name));
        } catch (RuntimeException e) {
            Log.w(TAG, "amiibo: no Mii for the owner", e);
            return MiiStore.charInfo(MiiStore.fromDefault(0, "Player"));
        }
    }

    // ------------------------------------------------------------- the seen games

    static java.io.File games(java.io.File root) {
        return new java.io.File(new java.io.File(root, "amiibo"), "games.txt");
    }

    /**
     * Remembers a game that has been seen asking for an amiibo, even when the table does not
     * list it. Write errors are ignored.
     */
    public static void seen(java.io.File root, String titleId) {
        if (titleId == null) {
            return;
        }
        var set = seenGames(root);
        // IDs are stored in upper case. add() returns false when the ID is already known, and then
        // nothing is written.
        if (!set.add(titleId.toUpperCase(Locale.ROOT))) {
            return;
        }
        try {
            java.io.File file = games(root);
            java.io.File dir = file.getParentFile();
            // If the folder cannot be made, the ID is dropped silently, consistent with ignoring
            // write errors.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // The whole set is rewritten each time through AmiiboStore.write (temp file, then
            // rename).
            AmiiboStore.write(file, (String.join("\n", set) + "\n").getBytes(
                java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** The games known to ask for an amiibo, in the order they were seen. */
    public static java.util.Set<String> seenGames(java.io.File root) {
        var set = new java.util.LinkedHashSet<String>();
        java.io.File file = games(root);
        if (file.isFile()) {
            try {
                for (String line : new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                    // Only 16 hex digit lines survive a read, so an ID of any other form passed to
                    // seen() is written but lost on the next read.
                    if (line.trim().matches("[0-9A-Fa-f]{16}")) {
                        set.add(line.trim().toUpperCase(Locale.ROOT));
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return set;
    }

    // ---------------------------------------------------------------- the games used

    /**
     * Whether a game is known to ask for an amiibo: listed in the table, or seen asking for one.
     */
    public static boolean usesAmiibo(Context context, String titleId) {
        // A null ID gives false. The table is asked first, and only then is games.txt read from
        // disk.
        return titleId != null
            && (db(context).usedBy(titleId) || seenGames(context.getFilesDir())
                .contains(titleId.toUpperCase(Locale.ROOT)));
    }

    // --------------------------------------------------------------- the status

    /** The status of the stand, read once. */
    public static final class Status {
        public final boolean enabled;
        /** Only true when enabled too. */
        public final boolean lib;
        /** DEVICE_SEARCH while searching. */
        public final int state;
        public final int search;
        public final int reads;
        public final long searchingMs;
        /** The tag in place, "" when none. */
        public final String on;
        public final String ready;
        public final String access;

        Status(Map<String, String> map) {
            // Only the exact value "1" counts as true. A missing or other value is false.
            enabled = "1".equals(map.get("enabled"));
            lib = enabled && "1".equals(map.get("lib"));
            // num gives 0 for a missing or unparseable value.
            state = num(map.get("state"));
            search = num(map.get("search"));
            reads = num(map.get("reads"));
            long ms = 0;
            try {
                // A missing or non-numeric searching_ms becomes 0.
                ms = Long.parseLong(map.getOrDefault("searching_ms", "0"));
            } catch (NumberFormatException ignored) {
            }
            searchingMs = ms;
            // Absent keys become "", so these fields are never null.
            on = map.getOrDefault("on", "");
            ready = map.getOrDefault("ready", "");
            access = map.getOrDefault("access", "");
        }

        public boolean searching() {
            return state == DEVICE_SEARCH;
        }

        public boolean onStand() {
            return !on.isEmpty();
        }

        static int num(String s) {
            if (s == null) {
                return 0;
            }
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
