package dev.peanuts.ctl;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Recibe una orden en los extras del intent que la arranca y se la pasa a
 * {@link Ctl}. Solo la acepta si el manifest protege la activity con
 * {@link #GATE}; despues se cierra sola.
 */
public final class Command extends Activity {

    /**
     * The activity only accepts an order when the manifest requires this permission to start it.
     */
    static final String GATE = "android.permission.DUMP";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // Una activity se vuelve a crear (al girar, al volver...). La orden
            // se recibe una sola vez, en la primera creacion.
            if (saved == null && guarded()) {
                Ctl.receive(this, extras());
            }
        } catch (RuntimeException e) {
            // No tirarse abajo sin dejar traza si le pasan basura.
            Log.w("peanuts-ctl", "command not taken: " + e);
        }
        // This runs whether the order was taken, refused or failed, so the activity never stays
        // open.
        finish();
    }

    /**
     * La puerta la cierra el manifest, con
     * {@code android:permission="android.permission.DUMP"} sobre la activity.
     * Esta funcion comprueba que de verdad este ahi.
     */
    private boolean guarded() {
        try {
            ActivityInfo self = getPackageManager()
                    .getActivityInfo(getComponentName(), 0);
            // With no permission attribute this field is null, and the equals still gives false.
            if (GATE.equals(self.permission)) return true;

            Log.w("peanuts-ctl",
                    "command refused: this activity is not guarded by "
                            + GATE + " in the manifest");
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("peanuts-ctl", "command refused: " + e);
        }
        return false;
    }

    /**
     * Solo los extras simples (cadenas, numeros, booleanos), como texto.
     * El resto se ignora.
     */
    private Map<String, String> extras() {
        Map<String, String> args = new LinkedHashMap<>();
        // A missing intent or missing extras yields an empty map, not an exception.
        for (String key : getIntent() == null
                ? Collections.<String>emptyList()
                : getIntent().getExtras() == null
                ? Collections.<String>emptyList()
                : getIntent().getExtras().keySet()) {
            Object value = getIntent().getExtras().get(key);
            // Other values, such as arrays or parcelables, are dropped silently. Kept values
            // become text: an int 5 becomes "5" and true becomes "true".
            if (value instanceof CharSequence
                    || value instanceof Number
                    || value instanceof Boolean) {
                args.put(key, value.toString());
            }
        }
        return args;
    }
}
