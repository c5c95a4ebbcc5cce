package dev.peanuts.local;

import java.util.Locale;

/**
 * Room codes: a LAN IPv4 address and port written as a few letters and digits that are easy to
 * read aloud and type, grouped by a dash. A code holds the address range, the host part of the
 * address and, when it is not the default 47600, the port.
 */
public final class RoomCode {
    public static final int DEFAULT_PORT = 47600;

    // No I, L, O or U, so no two letters look or sound alike; 32 symbols make 5 bits each.
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    // The LAN ranges a code can name: network, prefix length.
    private static final int[][] RANGES = {
            {0xc0a80000, 16}, // 192.168/16
            {0x0a000000, 8},  // 10/8
            {0xac100000, 12}, // 172.16/12
            {0xa9fe0000, 16}, // 169.254/16, link-local
    };

    private RoomCode() {}

    public static final class Endpoint {
        /** IPv4, most significant byte first. */
        public final int ip;
        public final int port;

        public Endpoint(int ip, int port) {
            this.ip = ip;
            this.port = port;
        }

        /** The dotted address. */
        public String host() {
            return (ip >>> 24) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
        }

        @Override
        public String toString() {
            return host() + ":" + port;
        }
    }

    private static int range(int ip) {
        for (int i = 0; i < RANGES.length; i++) {
            int bits = RANGES[i][1];
            if ((ip >>> (32 - bits)) == (RANGES[i][0] >>> (32 - bits))) return i;
        }
        return -1;
    }

    /** Whether the address is a private or link-local IPv4 address. */
    public static boolean lan(int ip) {
        return range(ip) >= 0;
    }

    /** The code of a LAN address; IllegalArgumentException for any other address or a bad port. */
    public static String encode(int ip, int port) {
        int r = range(ip);
        if (r < 0) throw new IllegalArgumentException("not a LAN address: " + new Endpoint(ip, port).host());
        if (port < 1 || port > 65535) throw new IllegalArgumentException("bad port " + port);
        long hostPart = ip & (0xffffffffL >>> RANGES[r][1]);
        long n = hostPart * RANGES.length + r;
        // The lowest bit tells whether a port other than the default is held.
        n = port == DEFAULT_PORT ? n * 2 : (n * 65536 + port) * 2 + 1;
        StringBuilder out = new StringBuilder();
        do {
            out.insert(0, ALPHABET.charAt((int) (n & 31)));
            n >>>= 5;
        } while (n != 0);
        while (out.length() < 4) out.insert(0, '0');
        for (int at = out.length() - 4; at > 0; at -= 4) out.insert(at, '-');
        return out.toString();
    }

    /** The endpoint of a code, or null when the text is none. */
    private static Endpoint decode(String text) {
        String s = text.trim().toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "")
                .replace('O', '0').replace('I', '1').replace('L', '1');
        if (s.length() < 4 || s.length() > 12) return null;
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            int d = ALPHABET.indexOf(s.charAt(i));
            if (d < 0) return null;
            n = n * 32 + d;
        }
        int port = DEFAULT_PORT;
        boolean ported = (n & 1) == 1;
        n >>>= 1;
        if (ported) {
            port = (int) (n & 0xffff);
            n >>>= 16;
            if (port == 0 || port == DEFAULT_PORT) return null;
        }
        int r = (int) (n % RANGES.length);
        long hostPart = n / RANGES.length;
        if (hostPart > (0xffffffffL >>> RANGES[r][1])) return null;
        return new Endpoint((int) (RANGES[r][0] | hostPart), port);
    }

    /** Why the text is neither a room code nor a LAN address with an optional port; null when it is one. */
    public static String joinError(String text) {
        String s = text == null ? "" : text.trim();
        if (s.isEmpty()) return "Type the room code or address the host sees.";
        if (s.indexOf('.') >= 0) {
            Endpoint e = address(s.indexOf(':') < 0 ? s + ":" + DEFAULT_PORT : s);
            if (e == null) return "That is not an address. An address looks like 192.168.1.20 or 192.168.1.20:47600.";
            if (!lan(e.ip)) return "That address is not on a local network. Use the address the host sees.";
            return null;
        }
        return decode(s) == null ? "That is not a room code. Check it with the host's screen." : null;
    }

    /** The endpoint of a code or an address, with the default port when none is given; null when it is neither. */
    public static Endpoint join(String text) {
        if (joinError(text) != null) return null;
        String s = text.trim();
        if (s.indexOf('.') >= 0) return address(s.indexOf(':') < 0 ? s + ":" + DEFAULT_PORT : s);
        return decode(s);
    }

    /** The endpoint of "a.b.c.d:port", or null when the text is not one. */
    public static Endpoint address(String text) {
        if (text == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3}):(\\d{1,5})").matcher(text.trim());
        if (!m.matches()) return null;
        int ip = 0;
        for (int i = 1; i <= 4; i++) {
            int b = Integer.parseInt(m.group(i));
            if (b > 255) return null;
            ip = (ip << 8) | b;
        }
        int port = Integer.parseInt(m.group(5));
        return port < 1 || port > 65535 ? null : new Endpoint(ip, port);
    }
}
