package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
   The dynamic resolution slider.

   The ladder stays in Prefs.DRS order; the slider's position runs the
   other way.
*/
final class DrsSlider {
    private DrsSlider() {}

    /** The slider's position back to its ladder pick, and the reverse */
    private static int pos(int progress) {
        // This mapping is its own inverse. With five rungs, progress 0 is pick 4 and pick 4 is
        // progress 0.
        return Prefs.DRS.length - 1 - progress;
    }

    static String title(int pick) {
        return "Dynamic resolution: " + Prefs.DRS_NAMES[pick]
                + (pick == 0 ? " (native size)" : " to 100%");
    }

    /**
       A view to embed: a column holding the slider. setTitle gets the
       current title at once and on every move; onChange only gets the
       picks the user made.
    */
    static LinearLayout view(Context ctx, int initial,
            Consumer<String> setTitle, IntConsumer onChange) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        setTitle.accept(title(initial));

        SeekBar bar = new SeekBar(ctx);
        bar.setMax(Prefs.DRS.length - 1);
        // The progress is set before the listener is attached, so the starting position triggers
        // no callback.
        bar.setProgress(pos(initial));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                int pick = pos(p);
                setTitle.accept(title(pick));
                // A move made in code only retitles; only the user's moves reach onChange.
                if (fromUser) {
                    onChange.accept(pick);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {}

            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
        col.addView(bar);
        return col;
    }

    /**
       A standalone dialog around the slider; title is appended to the
       dialog's title. OK hands onResult {@code null} when the off box
       is checked, otherwise the ladder pick, then runs onDone. Cancel
       drops the choice.
    */
    static void dialog(Context ctx, String title, int initial,
            String offLabel, boolean enabled,
            Consumer<Integer> onResult, Runnable onDone) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20);
        col.setPadding(pad, pad / 2, pad, 0);

        // This holds the last pick the user made and stays at initial if the slider is never
        // touched.
        int[] cur = {initial};
        // An array holder lets the lambda reach a dialog that does not exist yet. The first title
        // call sees null and is skipped; the dialog gets title(initial) at creation instead.
        AlertDialog[] box = new AlertDialog[1];
        LinearLayout slider = view(ctx, initial, s -> {
            if (box[0] != null) {
                box[0].setTitle(s + title);
            }
        }, i -> cur[0] = i);

        /* The optional off box, labelled by the caller: checked when
           not enabled, and the slider dims while it is checked. */
        CheckBox off = null;
        if (offLabel != null) {
            off = new CheckBox(ctx);
            off.setText(offLabel);
            off.setChecked(!enabled);
            // The slider is dimmed from the start when not enabled, matching the box's checked
            // state.
            slider.setAlpha(enabled ? 1f : 0.4f);
            off.setOnCheckedChangeListener((b, checked) ->
                    slider.setAlpha(checked ? 0.4f : 1f));
            col.addView(off);
        }
        final CheckBox offBox = off;
        col.addView(slider);

        box[0] = new PadFocus.Builder(ctx)
                .setTitle(title(initial) + title)
                .setView(col)
                .setPositiveButton("OK", (d, w) -> {
                    // The slider's pick is dropped when the off box is checked. Cancel runs
                    // neither onResult nor onDone.
                    onResult.accept(offBox != null && offBox.isChecked()
                            ? null : cur[0]);
                    onDone.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
