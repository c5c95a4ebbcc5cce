package dev.peanuts.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The auto-start message, as pure logic over text.
 *
 * <p>A message is only accepted when it matches this copy's title, is still
 * alive, and, on the join side, names a LAN address.
 */
public final class ArmedStart {

    /** A message older than this is not an agreement but a leftover. */
    public static final long LIFE_MS = 120_000;

    /** True on the host side (binds); false on the join side (connects). */
    public final boolean host;
    /** The address this copy connects to; null on the host side. */
    public final RoomCode.Endpoint join;
    /** The title id the agreement was made for, uppercase. */
    public final String titleId;
    /** When the agreement was made, ms since epoch. */
    public final long at;

    private ArmedStart(String titleId, boolean host, RoomCode.Endpoint join, long at) {
        this.titleId = titleId; this.host = host; this.join = join; this.at = at;
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the device locale, so the stored title always
     * compares the same way.
     */
    public static ArmedStart host(String titleId, long at) { return new ArmedStart(titleId.toUpperCase(Locale.ROOT), true, null, at); }
    public static ArmedStart join(String titleId, RoomCode.Endpoint join, long at) { return new ArmedStart(titleId.toUpperCase(Locale.ROOT), false, join, at); }

    /** The message text. */
    public String text() {
        // take() reads back exactly these keys. Host messages omit addr and port because take()
        // never asks for them on the host role.
        return "v=1\ntitle=" + titleId + "\nrole=" + (host ? "host" : "join") + "\n"
             + (host ? "" : "addr=" + join.host() + "\nport=" + join.port + "\n")
             + "at=" + at + "\n";
    }

    /**
     * Reads a message, or null unless it is THIS agreement and still alive.
     *
     * @param expectedTitle the session title id of the copy reading it
     * @param now           current time, ms since epoch
     */
    public static ArmedStart take(String text, String expectedTitle, long now) {
        if (text == null || expectedTitle == null) return null;
        String v = null, title = null, role = null, addr = null, port = null, atText = null;
        // Lines without '=' are ignored, and a repeated key keeps its last value. Keys are matched
        // untrimmed; values are trimmed.
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String key = line.substring(0, eq), val = line.substring(eq + 1).trim();
            switch (key) {
                case "v": v = val; break;
                case "title": title = val; break;
                case "role": role = val; break;
                case "addr": addr = val; break;
                case "port": port = val; break;
                case "at": atText = val; break;
                default: break;
            }
        }
        // A message must carry v=1 and a title matching case-insensitively. The at field must be 1
        // to 18 digits; 18 nines is still below Long.MAX_VALUE, so parseLong on the next line
        // cannot overflow.
        if (!"1".equals(v) || title == null || !title.equalsIgnoreCase(expectedTitle)
            || atText == null || !atText.matches("[0-9]{1,18}")) return null;
        long at = Long.parseLong(atText);
        // Future timestamps are rejected. The age limit is inclusive: with at=1000, now=121000 is
        // accepted and now=121001 is rejected.
        if (at > now || now - at > LIFE_MS) return null;
        if ("host".equals(role)) return ArmedStart.host(title, at);
        if (!"join".equals(role) || addr == null || port == null) return null;
        RoomCode.Endpoint e = RoomCode.address(addr + ":" + port);
        // Only a LAN address is accepted, and never one written with a colon.
        if (e == null || !RoomCode.lan(e.ip) || addr.indexOf(':') >= 0) return null;
        return ArmedStart.join(title, e, at);
    }

    /**
     * The session lines for this copy. Discovery, internet play and the room
     * are cleared; {@code mods} is placed as given, to be replaced later by
     * {@link #settle}.
     */
    public List<String> lines(String uid, String mods) {
        List<String> lines = new ArrayList<>();
        lines.add(host ? "DM_COOP=auto" : "DM_COOP=join:" + join.host() + ":" + join.port);
        lines.add("DM_COOP_DISCOVERY=0");
        lines.add("DM_UID=" + uid);
        lines.add(mods);
        lines.add("DM_COOP_INTERNET=0");
        lines.add("DM_COOP_ROOM=");
        return Collections.unmodifiableList(lines);
    }

    /**
     * Replaces {@code line} with DM_COOP_MODS in place. Returns false, and
     * touches nothing, unless {@code line} is the very same instance held in
     * the list.
     */
    public static boolean settle(List<String> view, String line, String mods) {
        if (line == null) return false;
        for (int i = 0; i < view.size(); i++) {
            // Match by identity (==), not equals. Another line with the same text is left
            // untouched.
            if (view.get(i) == line) { view.set(i, "DM_COOP_MODS=" + mods); return true; }
        }
        return false;
    }

    /** The value of the last line starting with {@code key=}, or null. */
    public static String last(String key, List<String> letter) {
        String v = null;
        for (String line : letter)
            if (line.startsWith(key + "=")) v = line.substring(key.length() + 1).trim();
        return v;
    }
}
