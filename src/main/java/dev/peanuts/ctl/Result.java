/*
 * Holds one command's outcome for reporting, copying the request's id, cmd and time and starting
 * pending, with ok null, until ok or fail settles it. The setters and toMap are synchronized on
 * the instance, so a snapshot taken while another thread is settling the result sees message,
 * error and ok from the same call, and data from whole put calls.
 */
package dev.peanuts.ctl;

import java.util.LinkedHashMap;
import java.util.Map;

/** One command's result. */
public final class Result {

    public final String id;
    public final String cmd;
    public final long time;

    /** true/false once the answer is in; null while it is still being worked. */
    public Boolean ok;
    public String error;
    public String message;
    public final Map<String, Object> data = new LinkedHashMap<>();

    public Result(Request request) {
        this.id = request.id;
        this.cmd = request.cmd;
        this.time = request.time;
    }

    public synchronized Result ok(String message) {
        this.ok = true;
        this.error = null;
        this.message = message;
        return this;
    }

    public synchronized Result fail(String error, String message) {
        this.ok = false;
        this.error = error;
        this.message = message;
        return this;
    }

    public synchronized Result put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public synchronized Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("cmd", cmd);
        m.put("ok", ok);
        // pending is derived, not stored: it is true exactly while ok is still null, so a fail
        // call clears it just as ok does.
        m.put("pending", ok == null);
        m.put("error", error);
        m.put("message", message);
        m.put("time", time);
        // data is copied into a new map so the snapshot no longer follows later put calls, and the
        // key is left out while nothing has been put.
        if (!data.isEmpty()) m.put("data", new LinkedHashMap<>(data));
        return m;
    }
}
