package dev.daltavik.android;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.Map;

/** Offers the exit report's fix as the dialog's main button and applies it for the game. */
final class FixOffer {
    private FixOffer() {}

    /** The fix for this verdict on the game named by the notice's title, or null. */
    static FixFinder.Fix find(MainActivity a, LogDigest.Verdict verdict,
            Map<String, String> notice) {
        String title = notice.get("title");
        if (verdict == null || title == null || title.isEmpty()) return null;
        return FixFinder.find(verdict.kind, GpuDriver.selected(a, title) != null,
                Prefs.ramSaver(a, title));
    }

    /** Puts the fix on the positive button; nothing without one. */
    static void add(MainActivity a, AlertDialog.Builder b, FixFinder.Fix fix,
            Map<String, String> notice) {
        if (fix == null) return;
        String title = notice.get("title");
        b.setPositiveButton(fix.label, (d, w) -> {
            if (fix == FixFinder.SYSTEM_DRIVER) GpuDriver.choice(a, title, GpuDriver.SYSTEM);
            else if (fix == FixFinder.RAM_SAVER) Prefs.ramSaver(a, title, true);
            Toast.makeText(a, fix.done, Toast.LENGTH_LONG).show();
        });
    }
}
