package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Link Play's rules: the PC host's address (IPv4 with an optional port), the room code for
 * Internet / Tailscale play, and the start-env lines that join the host.
 */
final class LinkPlayConfig {
    private LinkPlayConfig() {}

    /** The address as saved: trimmed. */
    static String address(String addr) {
        return addr == null ? "" : addr.trim();
    }

    /**
     * Why an address cannot be used, or null. Without Internet / Tailscale the host must be on
     * the same Wi-Fi, so the address must be a local one.
     */
    static String addressError(String addr, boolean internet) {
        String a = address(addr);
        if (a.isEmpty()) return "Enter the host's IPv4 address.";
        int colon = a.indexOf(':');
        String ip = colon < 0 ? a : a.substring(0, colon);
        int[] o = octets(ip);
        if (o == null) return "Enter an IPv4 address such as 192.168.1.5, with an optional :port.";
        if (colon >= 0) {
            int port;
            try {
                port = Integer.parseInt(a.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = -1;
            }
            if (port < 1 || port > 65535) return "The port must be a number from 1 to 65535.";
        }
        if (!internet && !local(o))
            return "This is not a same-Wi-Fi address. Turn on Internet / Tailscale for a host on "
                    + "another network.";
        return null;
    }

    private static int[] octets(String ip) {
        String[] p = ip.split("\\.", -1);
        if (p.length != 4) return null;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!p[i].matches("\\d{1,3}")) return null;
            o[i] = Integer.parseInt(p[i]);
            if (o[i] > 255) return null;
        }
        return o;
    }

    /** 10/8, 172.16/12, 192.168/16 and link-local 169.254/16. */
    private static boolean local(int[] o) {
        return o[0] == 10 || (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
                || (o[0] == 192 && o[1] == 168) || (o[0] == 169 && o[1] == 254);
    }

    /** A room code as XXXX-XXXX-XXXX-XXXX (16 letters or digits, spaces and dashes ignored, any
     *  case), or null when it is not one. */
    static String room(String code) {
        if (code == null) return null;
        String s = code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (!s.matches("[A-Z0-9]{16}")) return null;
        return s.substring(0, 4) + "-" + s.substring(4, 8) + "-" + s.substring(8, 12) + "-"
                + s.substring(12);
    }

    static boolean valid(String addr, boolean internet, String room) {
        return addressError(addr, internet) == null && (!internet || room(room) != null);
    }

    /** The lines that join the PC host, or none when Link Play is off or not set up. */
    static List<String> env(boolean visit, String addr, boolean internet, String room) {
        if (!visit || !valid(addr, internet, room)) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        out.add("DM_COOP=join:" + address(addr));
        out.add("DM_COOP_INTERNET=" + (internet ? 1 : 0));
        out.add("DM_COOP_ROOM=" + (internet ? room(room) : ""));
        return out;
    }
}
