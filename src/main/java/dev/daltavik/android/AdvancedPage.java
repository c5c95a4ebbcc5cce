/*
 * Lays a full-screen panel over the activity's content frame, tagged so that close can find it and
 * remove it. show first closes any open panel. It then builds the header, a note, a search field,
 * a checkbox and a list card. A fill runnable rebuilds the list from AdvancedTable.visible
 * whenever the search text or the checkbox changes. Tapping an editable row opens edit, which
 * stores the value through AdvancedSettings and reruns fill. The static closed callback links show
 * to close and runs once, when the panel is removed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The Advanced panel: the DM switches of AdvancedTable's catalogue, found by a search, each set
 * for every game or for one. It lies over the activity's content until closed.
 */
final class AdvancedPage {
    /** The tag of the panel's root view in the content frame. */
    private static final String TAG = "advanced-page";
    /** What runs once the open panel is closed. */
    private static Runnable closed;

    private AdvancedPage() {}

    /**
     * Opens the panel over the content: for one game, or for every game with a null titleId.
     * onClose runs once the panel is closed (it may be null).
     */
    static void show(MainActivity a, String titleId, String name, Runnable onClose) {
        // Closing first keeps at most one tagged panel in the frame, and runs the previous panel's
        // onClose before closed is replaced below.
        close(a);
        FrameLayout content = a.findViewById(android.R.id.content);
        FrameLayout root = new FrameLayout(a);
        root.setTag(TAG);
        root.setBackgroundColor(a.getColor(R.color.bn_bg));
        // A clickable root takes the taps itself, so they do not reach the views lying under the
        // panel.
        root.setClickable(true);
        closed = onClose;
        content.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout page = Ui.page(a, root, 720);
        page.addView(Ui.header(a, Ui.back(a, v -> close(a)),
                titleId == null ? "Advanced" : "Advanced \u00b7 " + name, null));
        Ui.add(page, Ui.small(a, titleId == null
                ? "For every game. A game's own value comes first. Applies at the next start."
                : "For this game only; the rest follow the values for every game. Applies at the "
                + "next start."), 4);
        EditText search = Ui.add(page, new EditText(a), 12);
        search.setHint("Find a setting");
        search.setSingleLine(true);
        CheckBox all = Ui.add(page, new CheckBox(a), 4);
        all.setText("Show developer and owned settings");
        LinearLayout list = Ui.add(page, Ui.listCard(a), 12);
        // The one-slot array lets the runnable name itself: each row hands fill[0] to edit as the
        // redraw to run after a value changes.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            List<AdvancedTable.Row> rows = AdvancedTable.visible(AdvancedSettings.table(a),
                    titleId, all.isChecked(), search.getText().toString());
            if (rows.isEmpty()) list.addView(Ui.small(a, "No setting matches."));
            for (AdvancedTable.Row row : rows) {
                // A value stored for this scope shows as its option label; without one the row
                // shows "Default", plus the default's label in parentheses when the row has a
                // non-empty default.
                String own = AdvancedSettings.get(a, row.name, titleId);
                String value = own != null ? row.optionLabel(own)
                        : row.deflt.isEmpty() ? "Default" : "Default (" + row.optionLabel(row.deflt) + ")";
                Ui.Setting s = new Ui.Setting(a, "\u2699\uFE0F", row.title(),
                        row.editable() ? v -> edit(a, row, titleId, fill[0]) : null)
                        .value(value);
                if (!row.tryIf.isEmpty()) s.note(row.tryIf);
                if (row.experimental()) s.badge("Experimental");
                if (row.owned()) s.status("Set by " + row.owner);
                list.addView(s.view);
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a2) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { fill[0].run(); }
        });
        all.setOnCheckedChangeListener((b, on) -> fill[0].run());
        // This first run draws the list before any text is typed or the box is touched.
        fill[0].run();
    }

    /** Closes the panel when one is open; true when it was. */
    static boolean close(Activity a) {
        FrameLayout content = a.findViewById(android.R.id.content);
        // With no content frame, or no tagged view in it, there is nothing to remove and onClose
        // does not run.
        View root = content == null ? null : content.findViewWithTag(TAG);
        if (root == null) return false;
        content.removeView(root);
        // closed is cleared before the callback runs, so a show called from inside it keeps the
        // new callback it sets.
        Runnable done = closed;
        closed = null;
        if (done != null) done.run();
        return true;
    }

    /** The value dialog of one row: its options, or a typed value checked by the row. */
    private static void edit(MainActivity a, AdvancedTable.Row row, String titleId,
            Runnable redraw) {
        List<String[]> options = row.options();
        String now = AdvancedSettings.get(a, row.name, titleId);
        String dflt = "Default" + (row.deflt.isEmpty() ? "" : " (" + row.optionLabel(row.deflt) + ")");
        AlertDialog.Builder b = new PadFocus.Builder(a).setTitle(row.title())
                .setNegativeButton("Cancel", null);
        // The single-choice list puts the default at index 0, so option i sits at i + 1. If now
        // equals the second option's value, checked is 2. Picking index 0 passes null, which
        // AdvancedSettings.set treats as a removal.
        if (!options.isEmpty()) {
            String[] labels = new String[options.size() + 1];
            labels[0] = dflt;
            int checked = 0;
            for (int i = 0; i < options.size(); i++) {
                labels[i + 1] = options.get(i)[0];
                if (options.get(i)[1].equals(now)) checked = i + 1;
            }
            b.setSingleChoiceItems(labels, checked, (d, w) -> {
                AdvancedSettings.set(a, row, titleId, w == 0 ? null : options.get(w - 1)[1]);
                d.dismiss();
                redraw.run();
            }).show();
            return;
        }
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(a, 20);
        box.setPadding(pad, pad / 2, pad, 0);
        if (!row.reason.isEmpty()) box.addView(Ui.small(a, row.reason));
        EditText field = new EditText(a);
        field.setSingleLine(true);
        if (row.type.equals("number"))
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(now == null ? "" : now);
        // A number row's hint is the part of choices before the first "|"; any other row hints its
        // default label.
        field.setHint(row.type.equals("number") ? row.choices.split("\\|")[0] : dflt);
        box.addView(field);
        AlertDialog d = b.setView(box).setPositiveButton("Save", null)
                .setNeutralButton(dflt, (dd, w) -> {
                    AdvancedSettings.set(a, row, titleId, null);
                    redraw.run();
                }).create();
        // Save checks the value first and keeps the dialog open on a refused one.
        d.setOnShowListener(shown -> d.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String value = field.getText().toString().trim();
                    // Empty input is always allowed and clears the value; only non-empty text is
                    // checked by row.accepts.
                    if (!value.isEmpty() && !row.accepts(value)) {
                        field.setError(row.type.equals("number")
                                ? "A number from " + row.choices.split("[ |]")[0].replace("..", " to ")
                                : "This value is not taken.");
                        return;
                    }
                    AdvancedSettings.set(a, row, titleId, value.isEmpty() ? null : value);
                    d.dismiss();
                    redraw.run();
                }));
        d.show();
    }
}
