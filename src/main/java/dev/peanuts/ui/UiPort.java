/*
 * Builds segmented selectors and tab rows by calling into PUi through reflection. When the lookup
 * or the call fails, it logs the error and builds a row of tonal buttons instead. Either way the
 * picked index reaches onPick.
 */
package dev.peanuts.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.IntConsumer;

public final class UiPort {

    private UiPort() { }

    /**
     * Built by reflection; any failure is logged and replaced by plain buttons.
     */
    public static View segmented(Context c, String[] labels, int sel, IntConsumer onPick) {
        try {
            // '$' names the nested class Segmented inside PUi, which holds Ui's members.
            Constructor<?> k = Class.forName("dev.peanuts.ui.PUi$Segmented")
                    .getDeclaredConstructor(Context.class, String[].class, int.class, IntConsumer.class);
            // setAccessible lets the call go through even when the constructor is not public.
            k.setAccessible(true);
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException, a ReflectiveOperationException, so it also leads to the
            // fallback.
            return (View) k.newInstance(c, labels, sel, onPick);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "Ui.Segmented", e);
            return fallback(c, labels, onPick);
        }
    }

    public static View tabs(Context c, String[] labels, int sel, IntConsumer onPick) {
        try {
            Method m = Class.forName("dev.peanuts.ui.PUi").getDeclaredMethod(
                    "tabs", Context.class, String[].class, int.class, IntConsumer.class);
            m.setAccessible(true);
            // A null receiver calls the static PUi.tabs; failures go to the same fallback as
            // segmented.
            return (View) m.invoke(null, c, labels, sel, onPick);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "Ui.tabs", e);
            return fallback(c, labels, onPick);
        }
    }

    /**
     * The selected index is not passed here, so no button shows as selected. Each button gets
     * equal weight and reports its own index through the copy index captured by its listener.
     */
    private static View fallback(Context c, String[] labels, IntConsumer onPick) {
        LinearLayout row = PUi.row(c);
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            row.addView(PUi.button(c, labels[i], PUi.Kind.TONAL,
                    v -> onPick.accept(index)), PUi.weight());
        }
        return row;
    }
}
