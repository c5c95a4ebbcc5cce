package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import dev.peanuts.build.BuildLogBundle;
import dev.peanuts.build.Kits;
import dev.peanuts.build.KitsAhead;
import dev.peanuts.build.ModKits;
import dev.peanuts.mods.ModPort;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

/**
 * Getting the mod kit a mod needs, and asking the player first where that takes a download
 * or a kit file.
 */
public final class ModKitGet {
    private ModKitGet() {}

    /** Raised when the mod cannot be installed without a kit. */
    public static final class NoKit extends IOException {
        NoKit(String message) {
            super(message);
        }
    }

    /** Set once the player chose the kit already here, so that is not asked again. */
    private static boolean offered;

    /**
     * Makes sure the mod kit of this mod is here, downloading it where allowed and asking the
     * player otherwise, and says out loud what it is doing.
     *
     * <p>Blocks while a dialog is open; call it from a worker thread, with the activity alive.
     *
     * @return the kit's port that is here
     * @throws NoKit when no kit can be had or the player cancelled
     */
    public static ModPort port(Activity activity, ModKits.Mod mod, Consumer<String> say)
            throws NoKit {
        Context app = activity.getApplicationContext();
        Kits.Log log = msg -> Log.i("peanuts", msg);
        // Set once a kit file was picked; then a kit here is used without asking again.
        boolean gave = false;
        while (true) {
            // Read again on every pass, since ALLOW turns downloads on before the loop comes back.
            boolean need = ModKits.fetches() && Kits.allowed(app);
            String trouble = null;
            if (need) {
                say.accept("Getting the mod kit…");
                ModKits.refresh(app, log);
                ModKits.Kit kit = ModKits.newest(app, mod.titleId, mod.port, false);
                if (kit != null && !ModKits.here(app, kit)) {
                    try {
                        ModKits.download(app, kit);
                    } catch (IOException e) {
                        trouble = e.getMessage() == null ? "no internet" : e.getMessage();
                        log.line("mod kit " + kit + ": " + trouble);
                    }
                }
            }
            // Read again after the download attempt.
            ModKits.Kit newest = ModKits.newest(app, mod.titleId, mod.port, false);
            if (newest == null) throw new NoKit("The mod kit of " + mod.name
                    + " needs a newer Peanuts Native. Nothing was changed.");
            ModPort have = ModKits.here(app, mod.titleId, mod.port, log);
            // A kit that is here is used without asking when downloads were tried this pass, when
            // the app never fetches, when the player already chose it, or when a kit file was
            // given.
            if (have != null && (need || !ModKits.fetches() || offered || gave)) {
                say.accept("Mod kit " + have.version + ".");
                return have;
            }
            // Every answer but CANCEL goes round the loop again and checks anew.
            switch (ask(activity, mod, newest, have, need, trouble)) {
                case ALLOW:
                    Kits.allow(app, true);
                    KitsAhead.schedule(app);
                    break;
                case HERE:
                    offered = true;
                    break;
                case FILE:
                    file(activity);
                    gave = true;
                    break;
                case AGAIN:
                    break;
                case CANCEL:
                default:
                    throw new NoKit(mod.name + " was made for another version of the game, and"
                            + " its mod kit converts it. Without the kit nothing was changed.");
            }
        }
    }

    /** Asks the player on the UI thread and waits for the answer. */
    private static Answer ask(Activity activity, ModKits.Mod mod, ModKits.Kit kit,
                              ModPort have, boolean offline, String trouble) {
        // Capacity one with offer(): the first answer wins. The dismiss that follows a button
        // press is dropped because the queue is full.
        BlockingQueue<Answer> done = new ArrayBlockingQueue<>(1);
        activity.runOnUiThread(() -> {
            // No dialog can show on a finishing activity, and answering CANCEL keeps the worker
            // from waiting forever.
            if (activity.isFinishing() || activity.isDestroyed()) {
                done.offer(Answer.CANCEL);
                return;
            }
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            String size = BuildLogBundle.size(kit.size);
            // offline is the caller's need. When it is true here, downloads were tried this pass
            // and the kit is still not here.
            String lead = have != null
                    ? mod.name + " installs with its mod kit. Version " + have.version
                        + " is on this device. Allow downloads to install with the newest one."
                    : !ModKits.fetches()
                    ? mod.name + " was made for another version of the game. Its mod kit converts"
                        + " it, and this app does not download kits. Pick the kit's file."
                    : !offline
                    ? mod.name + " was made for another version of the game. Its mod kit converts"
                        + " it for yours and is downloaded once, " + size + "."
                    : "Version " + kit.version + " of " + mod.name + "'s mod kit could not be downloaded"
                        + (trouble == null ? "." : " (" + trouble + ").");
            PUi.add(box, PUi.body(activity, lead), 0);
            PUi.add(box, PUi.small(activity,
                    "Kits come from Peanuts Native's releases on GitHub, and Settings turns"
                            + " downloads off again. The mod itself is never downloaded."), 6);
            String title = have != null ? mod.name + "'s mod kit"
                    : offline ? "Mod kit not downloaded"
                    : mod.name + " needs its mod kit";
            AlertDialog.Builder b = PUi.sheet(activity, title, box);
            if (ModKits.fetches()) {
                b.setPositiveButton(offline ? "Try again" : "Allow downloads",
                        Feel.confirm((d, w) -> done.offer(offline ? Answer.AGAIN : Answer.ALLOW)));
            }
            if (have != null) {
                b.setNegativeButton("Use " + have.version,
                        (d, w) -> done.offer(Answer.HERE));
            } else {
                b.setNeutralButton("Use a kit file…",
                        (d, w) -> done.offer(Answer.FILE));
                b.setNegativeButton("Cancel",
                        (d, w) -> done.offer(Answer.CANCEL));
            }
            // Back or a tap outside counts as using the kit that is here, else as cancelling.
            b.setOnDismissListener(d -> done.offer(have != null ? Answer.HERE : Answer.CANCEL));
            b.show();
        });
        try {
            return done.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Answer.CANCEL;
        }
    }

    /** Lets the player import a kit file and waits until the importer is done. */
    private static void file(Activity activity) {
        BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
        // Waits for the importer's callback. After an interrupt it returns early, and the loop
        // checks again what is here.
        activity.runOnUiThread(() -> KitImportUi.pick(activity, null, () -> done.offer(Boolean.TRUE)));
        try {
            done.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    enum Answer { ALLOW, HERE, FILE, AGAIN, CANCEL }
}
