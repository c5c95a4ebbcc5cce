package dev.peanuts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Shared helpers for Peanuts's dynamically registered internal broadcasts.
 *
 * Receivers are registered so that other apps cannot reach them: not exported on
 * API 33+, and guarded by a package-scoped permission on older platforms.
 */
public final class InternalBroadcast {
    private InternalBroadcast() {}

    /** Suffix of the package-scoped permission that guards internal broadcasts. */
    public static final String SUFFIX = ".permission.INTERNAL_BROADCAST";

    /** The permission Peanuts components use for every internal broadcast. */
    public static String permission(Context ctx) {
        // Example: package "a.b" gives "a.b.permission.INTERNAL_BROADCAST".
        return ctx.getPackageName() + SUFFIX;
    }

    /**
     * Register a receiver dynamically. API 33+ registers it as not exported;
     * older platforms require senders to hold {@link #permission}.
     */
    public static Intent register(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            return ctx.registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // Only senders holding the permission reach the receiver. The null handler runs it on the
        // main thread.
        return ctx.registerReceiver(receiver, filter, permission(ctx), null);
    }
}
