package dev.peanuts.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

/**
 * Reports when the app's own pages come to the front or leave it. In processes other than the
 * main one and the game one, each listed activity sends a broadcast to this package when it is
 * started or stopped, keyed by process and instance.
 */
public final class AppScreens {

    /** The broadcast action carrying a page's visibility. */
    static final String STATE = "dev.peanuts.APP_PAGE";

    /** The activities that count as pages. */
    private static final Set<String> PAGES = Set.of(
            "dev.peanuts.CatalogActivity",
            DriverActivity.class.getName(),
            ThemePage.class.getName(),
            UpdatePage.class.getName(),
            "dev.daltavik.android.ReadinessActivity",
            "dev.daltavik.android.SelftestActivity");

    private AppScreens() {}

    static boolean isPage(Activity activity) {
        return PAGES.contains(activity.getClass().getName());
    }

    /** Process-scoped page key: process name, class name and identity hash. */
    static String key(Activity activity) {
        // The identity hash tells apart two live instances of the same page class. The process
        // name keeps keys from different processes apart.
        return Application.getProcessName() + "/" + activity.getClass().getName()
                + "@" + System.identityHashCode(activity);
    }

    public static void install(Application app) {
        // Only secondary processes other than the game report their pages.
        String proc = Application.getProcessName();
        // The main process is named after the package. A null name means no reporting.
        if (proc == null || proc.equals(app.getPackageName()) || proc.endsWith(":game")) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Started and stopped bracket visibility, so a paused but still visible page counts as
            // in front.
            @Override public void onActivityStarted(Activity a) { tell(a, true); }
            @Override public void onActivityStopped(Activity a) { tell(a, false); }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static void tell(Activity activity, boolean front) {
        if (!isPage(activity)) return;
        try { // A failed broadcast must never crash the page it was reporting about.
            // setPackage limits delivery to this app's own receivers.
            activity.sendBroadcast(new Intent(STATE).setPackage(activity.getPackageName())
                    .putExtra("page", key(activity)).putExtra("front", front));
        } catch (RuntimeException ignored) {}
    }
}
