package dev.peanuts.local;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The DNS-SD TXT record of a hosted room: v record version, t title id, b main build id,
 * d display version (optional), m mods fingerprint, n host nickname, p port, c players in the
 * room, x room size (0 while the game has not opened the room).
 */
public final class RoomTxt {
    public static final int VERSION = 1;

    public final int version, port, count, max;
    public final String titleId, name, display, build, mods;

    private RoomTxt(int version, int port, int count, int max, String titleId, String name,
                    String display, String build, String mods) {
        this.version = version;
        this.port = port;
        this.count = count;
        this.max = max;
        this.titleId = titleId;
        this.name = name;
        this.display = display;
        this.build = build;
        this.mods = mods;
    }

    /** Whether the game has opened the room, so its size is known. */
    public boolean open() {
        return max > 0;
    }

    /** The record of a room; IllegalArgumentException when a field can't be carried. */
    public static Map<String, String> encode(String titleId, String build, String display,
                                             String mods, String nickname, RoomState state) {
        if (titleId == null || !titleId.matches("[0-9A-Fa-f]{16}"))
            throw new IllegalArgumentException("bad title id " + titleId);
        if (build == null || build.isEmpty()) throw new IllegalArgumentException("no build id");
        if (mods == null || mods.isEmpty()) throw new IllegalArgumentException("no mods fingerprint");
        if (nickname == null) throw new IllegalArgumentException("no nickname");
        boolean in = state.inRoom();
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("v", String.valueOf(VERSION));
        txt.put("t", titleId.toUpperCase(Locale.ROOT));
        txt.put("b", build);
        if (display != null) txt.put("d", display);
        txt.put("m", mods);
        txt.put("n", nickname);
        txt.put("p", String.valueOf(state.port > 0 ? state.port : RoomCode.DEFAULT_PORT));
        txt.put("c", String.valueOf(in ? state.nodes.size() : 0));
        txt.put("x", String.valueOf(in ? Math.max(0, state.max) : 0));
        for (Map.Entry<String, String> e : txt.entrySet()) {
            // One TXT string holds at most 255 bytes of "key=value".
            if (e.getKey().length() + 1 + e.getValue().getBytes(StandardCharsets.UTF_8).length > 255)
                throw new IllegalArgumentException("field " + e.getKey() + " too long");
        }
        return txt;
    }

    /**
     * A record read back, or null when it does not fit. A record of another version needs only
     * its version and port, so it can still be listed as speaking another protocol.
     */
    public static RoomTxt decode(Map<String, byte[]> attributes) {
        if (attributes == null) return null;
        int version = number(attributes, "v");
        int port = number(attributes, "p");
        if (version < 0 || port < 1 || port > 65535) return null;
        String titleId = text(attributes, "t");
        String name = text(attributes, "n");
        String display = text(attributes, "d");
        String build = text(attributes, "b");
        String mods = text(attributes, "m");
        int count = number(attributes, "c");
        int max = number(attributes, "x");
        if (titleId != null) titleId = titleId.toUpperCase(Locale.ROOT);
        if (version == VERSION && (titleId == null || !titleId.matches("[0-9A-F]{16}") || name == null
                || build == null || mods == null || count < 0 || max < 0)) return null;
        return new RoomTxt(version, port, Math.max(0, count), Math.max(0, max), titleId,
                name == null ? "" : name, display, build, mods);
    }

    private static String text(Map<String, byte[]> attributes, String key) {
        byte[] b = attributes.get(key);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** The number under the key, or -1 when it is missing or not a number. */
    private static int number(Map<String, byte[]> attributes, String key) {
        String s = text(attributes, key);
        if (s == null || !s.matches("[0-9]{1,9}")) return -1;
        return Integer.parseInt(s);
    }

    /** The dotted address when it is a LAN IPv4 address, else null. */
    public static String lanHost(InetAddress address) {
        if (!(address instanceof Inet4Address)) return null;
        byte[] b = address.getAddress();
        int ip = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        return RoomCode.lan(ip) ? address.getHostAddress() : null;
    }

    /** A fresh service name, so two rooms on one network don't collide. */
    public static String newServiceName() {
        byte[] b = new byte[4];
        new SecureRandom().nextBytes(b);
        StringBuilder out = new StringBuilder("peanuts-");
        for (byte x : b) out.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return out.toString();
    }

    /**
     * Whether discovery needs a Wi-Fi multicast lock: the platform's own mDNS stack, from
     * Android 14 or from Android 13 with extension level 7, receives multicast without one.
     */
    public static boolean needsMulticastLock(int sdkInt, int tiramisuExtVersion) {
        return sdkInt < 34 && !(sdkInt == 33 && tiramisuExtVersion >= 7);
    }
}
