package dev.peanuts.local;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Where this phone is reachable on the local network: a private IPv4 address
 * of a Wi-Fi or Ethernet interface, never a mobile data address.
 */
public final class LanAddress {
    private static final String TAG = "peanuts-local";

    private LanAddress() {}

    /** The endpoint to offer, or null when the phone is on no LAN. */
    public static RoomCode.Endpoint of(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // The network the system actually routes over, used only while it is
        // a Wi-Fi or Ethernet network.
        Network net = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        LinkProperties lp = net == null ? null : cm.getLinkProperties(net);
        // Any other transport, or missing capabilities or properties, falls through to the
        // interface scan below.
        if (caps != null && lp != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                RoomCode.Endpoint e = lanIp(la.getAddress());
                if (e != null) return e;
            }
        }
        // Fallback: scan. Prefer a wireless/ethernet interface; skip cellular,
        // tunnel and other virtual interfaces.
        try {
            // Holds the first usable address from an interface whose name is not on the preferred
            // list. It is returned only if no preferred interface yields one.
            RoomCode.Endpoint cellular = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String n = ni.getName();
                if (!ni.isUp() || ni.isLoopback()
                        || n.matches("(rmnet|ccmni|clat|v4-|tun|dummy|ifb|ip6tnl|sit).*")) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    RoomCode.Endpoint e = lanIp(ia.getAddress());
                    // Link-local 169.254.x.x addresses are skipped.
                    if (e == null || (e.ip >>> 16) == 0xa9fe) continue;
                    if (n.matches("(wlan|swlan|ap|softap|wifi|eth).*")) return e;
                    if (cellular == null) cellular = e;
                }
            }
            return cellular;
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "interfaces: " + ex);
            return null;
        }
    }

    private static RoomCode.Endpoint lanIp(InetAddress address) {
        if (!(address instanceof Inet4Address)) return null;
        byte[] b = address.getAddress();
        int ip = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        return ip != 0 && RoomCode.lan(ip) && (ip >>> 24) != 127 ? new RoomCode.Endpoint(ip, 47600) : null;
    }
}
