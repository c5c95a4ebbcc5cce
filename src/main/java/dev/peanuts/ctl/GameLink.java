/*
 * Lets live commands reach the game running in an activity. register attaches a receiver for the
 * GAME_LIVE action. For each ordered broadcast it copies the string extras named in GameLive.ARGS
 * and builds a fresh Live view over the current GameControls host. It hands both to
 * GameLive.answer and sends the returned text back as the broadcast result. unregister pairs with
 * register and accepts the null that register returns on failure.
 */
package dev.peanuts.ctl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import dev.peanuts.Bridge;
import dev.peanuts.Companion;
import dev.peanuts.InternalBroadcast;
import dev.peanuts.amiibo.AmiiboStand;
import dev.peanuts.amiibo.AmiiboStore;
import dev.peanuts.ui.GameControls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Les da a las acciones de {@link GameLive} las pinzas para manejar el
 * juego que esta corriendo en la activity dada.
 */
public final class GameLink {

    private GameLink() {
    }

    /**
     * Registra el receptor de las ordenes en vivo; {@code null} si no se pudo.
     */
    public static BroadcastReceiver register(Activity game) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an ordered broadcast can carry a result back to its sender, so any other
                // broadcast is dropped without an answer.
                if (!isOrderedBroadcast()) return;

                // Only keys listed in GameLive.ARGS are read, and only as strings; a missing or
                // non-string extra is skipped, and insertion order is kept.
                Map<String, String> args = new LinkedHashMap<>();
                for (String key : GameLive.ARGS) {
                    String value = intent.getStringExtra(key);
                    if (value != null) args.put(key, value);
                }
                Bundle answer = new Bundle();
                // The Live view is rebuilt for every order, so it reflects the host at that
                // moment; when there is no host it is null and GameLive.answer receives that null.
                answer.putString("answer",
                        GameLive.answer(args, live(game)));
                // The reply goes in the result extras under "answer"; the result data string stays
                // null.
                setResult(Activity.RESULT_OK, null, answer);
            }
        };
        try {
            InternalBroadcast.register(game, receiver,
                    new IntentFilter("dev.peanuts.ctl.GAME_LIVE"));
            return receiver;
        } catch (RuntimeException e) {
            Log.w("peanuts-ctl", "live game commands not available: " + e);
            return null;
        }
    }

    public static void unregister(Activity game, BroadcastReceiver receiver) {
        if (receiver == null) return;
        // Unregistering a receiver that is not registered throws, so that case is swallowed and
        // teardown can go on.
        try {
            game.unregisterReceiver(receiver);
        } catch (RuntimeException ignored) {
        }
    }

    private static GameLive.Live live(final Activity game) {
        final GameControls.Host host = GameControls.host();
        if (host == null) return null;
        // The title id is read once, when the view is built, from the extra "title_id" of the
        // activity's launch intent.
        final String titleId = game.getIntent() == null
                ? null : game.getIntent().getStringExtra("title_id");

        return new GameLive.Live() {
            @Override public String titleId() { return titleId; }

            @Override public int consoleMode() { return host.consoleMode(); }
            @Override public boolean consoleMode(int mode) {
                return host.consoleMode(mode);
            }

            @Override public int[] caps() { return host.caps(); }
            @Override public String capLabel(int cap) {
                return host.capLabel(cap);
            }
            @Override public boolean capOffered(int cap) {
                return host.capOffered(cap);
            }
            @Override public String capWhy(int cap) { return host.capWhy(cap); }
            @Override public int cap() { return host.cap(); }
            @Override public int capRunning() { return host.capRunning(); }
            @Override public void cap(int cap) { host.cap(cap); }

            @Override public void forgetCap() {
                // Olvidar el tope es guardar null como tope del titulo en las prefs.
                try {
                    Up.call(Up.k("Prefs"), null, "fpsCap",
                            new Class<?>[]{Context.class, String.class, Integer.class},
                            game, titleId, null);
                } catch (ReflectiveOperationException e) {
                    // A reflection failure is rethrown unchecked, so it reaches the caller as a
                    // runtime error.
                    throw new IllegalStateException(
                            "upstream changed: " + e, e);
                }
            }

            @Override public Integer defaultCap() {
                try {
                    // The title's "limited" pref picks the stored cap to read: paceCap when it is
                    // true, fpsCap otherwise.
                    boolean slice = Up.prefsBool("limited", titleId);
                    int value = ((Number) Up.call(Up.k("Prefs"), null,
                            slice ? "paceCap" : "fpsCap",
                            new Class<?>[]{Context.class, String.class},
                            game, titleId)).intValue();
                    // Solo se devuelve un default que este entre los topes ofrecidos.
                    for (int offered : host.caps())
                        if (offered == value) return value;
                    // For example, a stored value of 45 when the host offers 30 and 60 gives null.
                    return null;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(
                            "upstream changed: " + e, e);
                }
            }

            @Override public Boolean screenShown() {
                return Companion.screenShown(game);
            }

            @Override public Boolean toggleScreen() {
                return Companion.toggleScreen(game);
            }

            @Override public String amiiboStatus() {
                return Bridge.amiiboStatusSafe();
            }

            @Override public int amiiboPlace(String key) {
                // "own:" marca un amiibo propio guardado en los archivos de la app.
                if (key.startsWith("own:")) {
                    // Stripping the four-character prefix turns "own:abc" into "abc"; if no stored
                    // amiibo matches, nothing is placed and the result is 0.
                    AmiiboStore.Own own = AmiiboStore.find(game.getFilesDir(),
                            key.substring(4));
                    return own == null ? 0
                            : AmiiboStand.place(game, own, titleId);
                }
                // Any other key must be marked known in the stand's database; otherwise nothing is
                // placed and the result is 0.
                return AmiiboStand.db(game).get(key).known
                        ? AmiiboStand.placeFromList(game, key, titleId) : 0;
            }

            // Removal takes neither the activity nor the title, so it clears whatever the stand
            // currently holds.
            @Override public void amiiboOff() { AmiiboStand.remove(); }
        };
    }
}
