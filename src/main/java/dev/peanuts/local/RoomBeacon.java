/*
 * Keeps one advertisement in static fields guarded by the class lock. start checks the record,
 * stores the session fields, takes a multicast lock and schedules poll on a new handler thread.
 * Each poll encodes the TXT map with the live room state and calls register when it differs from
 * the registered map. register drops any earlier registration first. stop cancels polling and
 * releases the registration and lock. Listener callbacks change reg, registered, failed or
 * failures only while their listener is still the current one.
 */
package dev.peanuts.local;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import dev.peanuts.Bridge;

import java.util.Map;

/** Advertises the running session as one mDNS room on a worker thread.

    The TXT record is rebuilt once a second and the service re-registered whenever it
    changes. Registration is best-effort: a failed record is retried only a few times
    unless the record changes. */
public final class RoomBeacon {
  private static final String TAG = "pn-local-rooms";
  private static final long POLL_MS = 1000;

  private static NsdManager nsd;
  private static WifiManager.MulticastLock lock;
  private static HandlerThread thread;
  private static Handler handler;

  private static String titleId, build, display, mods, nickname, service;
  private static NsdManager.RegistrationListener reg;
  private static Map<String, String> registered, failed;
  // Consecutive failed registrations of the record in `failed`.
  private static int failures;

  private RoomBeacon() {}

  public static synchronized void start(Context context, String titleId, String build,
      String display, String mods, String nickname) {
    // Calling start while running replaces the old beacon, because stop first tears down its
    // thread, registration and lock.
    stop();
    try {
      // A trial encode with RoomState.NONE rejects fields the encoder refuses before any thread or
      // lock exists.
      RoomTxt.encode(titleId, build, display, mods, nickname, RoomState.NONE);
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "no room beacon: " + e.getMessage());
      return;
    }

    Context app = context.getApplicationContext();
    RoomBeacon.nsd = app.getSystemService(NsdManager.class);
    RoomBeacon.titleId = titleId;
    RoomBeacon.build = build;
    RoomBeacon.display = display;
    RoomBeacon.mods = mods;
    RoomBeacon.nickname = nickname;
    service = RoomTxt.newServiceName();
    failures = 0;
    failed = null;
    lock = RoomBrowser.multicastLock(app, TAG);

    thread = new HandlerThread("peanuts-room-beacon");
    thread.start();
    handler = new Handler(thread.getLooper());
    handler.post(RoomBeacon::poll);
  }

  public static synchronized void stop() {
    if (thread == null) return;
    // Pending polls are dropped before teardown, and a poll already running sees the null handler
    // and stops.
    handler.removeCallbacksAndMessages(null);
    thread.quitSafely();
    thread = null;
    handler = null;
    unregister();
    if (lock != null) {
      lock.release();
      lock = null;
    }
    Log.i(TAG, "beacon \"" + service + "\" stopped");
  }

  private static synchronized void poll() {
    if (handler == null) return;
    Map<String, String> txt = RoomTxt.encode(titleId, build, display, mods, nickname, Bridge.localRoomSafe());
    // Re-register when the record changes; a record that already failed three times in
    // a row is not retried until it changes.
    if (!txt.equals(registered)
        && (failures < 3 || !txt.equals(failed))) {
      // Example: after three failures of one map, failures is 3 and failed holds that map, so
      // polls skip it. A different map is still tried, and its own outcome sets failures to 0 or
      // 1.
      register(txt);
    }
    handler.postDelayed(RoomBeacon::poll, POLL_MS);
  }

  private static void register(Map<String, String> txt) {
    unregister();
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(service);
    info.setServiceType("_peanuts-local._tcp");
    info.setPort(Integer.parseInt(txt.get("p")));
    for (Map.Entry<String, String> entry : txt.entrySet()) info.setAttribute(entry.getKey(), entry.getValue());

    NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
      @Override public void onServiceRegistered(NsdServiceInfo i) {
        Log.i(TAG, "beacon \"" + i.getServiceName() + "\" registered: c=" + txt.get("c") + " p=" + txt.get("p"));
        // A late callback from a replaced listener leaves the count alone.
        synchronized (RoomBeacon.class) { if (reg == this) failures = 0; }
      }
      @Override public void onRegistrationFailed(NsdServiceInfo i, int code) {
        Log.w(TAG, "beacon \"" + service + "\" not registered: " + code);
        // Only a failure of the current registration may clear it.
        synchronized (RoomBeacon.class) {
          if (reg != this) return;
          reg = null;
          registered = null;
          failures = txt.equals(failed) ? failures + 1 : 1;
          failed = txt;
        }
      }
      @Override public void onUnregistrationFailed(NsdServiceInfo i, int code) {
        Log.w(TAG, "beacon \"" + service + "\" not unregistered: " + code);
      }
      @Override public void onServiceUnregistered(NsdServiceInfo i) {}
    };
    try {
      nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
      // These are set only after registerService returns. If it throws, both stay null from
      // unregister, so the next poll tries again.
      reg = listener;
      registered = txt;
    } catch (RuntimeException e) {
      Log.w(TAG, "beacon \"" + service + "\" not registered: " + e);
      failures = txt.equals(failed) ? failures + 1 : 1;
      failed = txt;
    }
  }

  private static void unregister() {
    NsdManager.RegistrationListener l = reg;
    if (l == null) return;
    try {
      // Errors are ignored, and the fields below are cleared either way so the next registration
      // starts from nothing.
      nsd.unregisterService(l);
    } catch (RuntimeException ignored) {
    }
    reg = null;
    registered = null;
  }
}
