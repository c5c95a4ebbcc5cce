package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;

/**
   A slider over named steps, in a dialog: the dialog's title names the
   step, the ends carry their words, and a Default box gives the game
   back to the default.
*/
final class StepSlider {
    private StepSlider() {}

    /**
       OK hands onResult {@code null} while Default is checked, else the
       step's position in names, then runs onDone. Cancel drops the choice.
    */
    static void dialog(Context ctx, String title, String suffix, String[] names, int initial,
            String left, String right, String dflt, boolean own,
            Consumer<Integer> onResult, Runnable onDone) {
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(ctx, 20);
        col.setPadding(pad, pad / 2, pad, 0);

        int start = Math.max(0, Math.min(names.length - 1, initial));
        int[] cur = {start};
        AlertDialog[] box = new AlertDialog[1];

        CheckBox deflt = new CheckBox(ctx);
        deflt.setText("Default (" + dflt + ")");
        deflt.setChecked(!own);
        col.addView(deflt);

        SeekBar bar = new SeekBar(ctx);
        bar.setMax(names.length - 1);
        bar.setProgress(start);
        bar.setAlpha(own ? 1f : 0.4f);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                cur[0] = p;
                if (box[0] != null) box[0].setTitle(title + ": " + names[p] + suffix);
                // Moving the slider means the game takes its own value.
                if (fromUser) deflt.setChecked(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {}

            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
        deflt.setOnCheckedChangeListener((b, checked) -> bar.setAlpha(checked ? 0.4f : 1f));
        col.addView(bar);

        LinearLayout ends = new LinearLayout(ctx);
        TextView l = new TextView(ctx);
        l.setText(left);
        TextView r = new TextView(ctx);
        r.setText(right);
        r.setGravity(android.view.Gravity.END);
        ends.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        ends.addView(r, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(ends);

        box[0] = new PadFocus.Builder(ctx)
                .setTitle(title + ": " + names[start] + suffix)
                .setView(col)
                .setPositiveButton("OK", (d, w) -> {
                    onResult.accept(deflt.isChecked() ? null : cur[0]);
                    onDone.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
