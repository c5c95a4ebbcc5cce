package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.peanuts.ctl.Ctl;

/**
 * Haptic and motion feedback for the skin's controls. It is active only in the app's main process;
 * in any other process every call does nothing beyond the wrapped action.
 */
public final class Feel {
    /** 0 until first asked, then 1 in the main process or -1 in any other. */
    private static int state;

    private Feel() { }

    /**
     * The first call decides for the life of the process, and the result is kept in a plain static
     * field.
     */
    private static boolean ready(Context ctx) {
        if (state == 0) {
            String p = Application.getProcessName();
            // A name containing ':' marks a secondary process. A null name counts as the main
            // process.
            state = p == null || p.indexOf(':') < 0 ? 1 : -1;
            // Haptics and Motion are refreshed once, and only in the main process.
            if (state > 0) { Haptics.refresh(ctx); Motion.refresh(ctx); }
        }
        return state > 0;
    }

    /** Walk the wrapper chain to the hosting activity, or null. */
    private static Activity activity(Context ctx) {
        // Stops at the first context that is not a ContextWrapper and returns null if no Activity
        // came before it.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /** Wraps a listener with feedback; an already wrapped listener is returned as is. */
    private static View.OnClickListener click(Haptics.Word feel, View.OnClickListener l, boolean launch) {
        // The Click check keeps a listener wrapped twice from giving feedback twice.
        return l == null || l instanceof Click ? l : new Click(feel, l, launch);
    }

    /** A list row. */
    public static View.OnClickListener row(View.OnClickListener l) { return click(Haptics.Word.TICK, l, false); }

    /** A button. */
    public static View.OnClickListener button(View.OnClickListener l) { return click(Haptics.Word.CLICK, l, false); }

    /** A weighty action. */
    public static View.OnClickListener heavy(View.OnClickListener l) { return click(Haptics.Word.HEAVY, l, false); }

    /** An action that launches something: heavy feedback, then the launch motion. */
    public static View.OnClickListener launch(View.OnClickListener l) { return click(Haptics.Word.HEAVY, l, true); }

    /** A switch changed state. */
    public static void toggled(CompoundButton v, boolean checked) {
        // Only speak when the switch is attached, shown and in a focused window.
        if (v.isAttachedToWindow() && v.isShown() && v.hasWindowFocus() && ready(v.getContext())) Haptics.toggle(v, checked);
    }

    /** A choice was picked. */
    public static void picked(View anchor) { if (ready(anchor.getContext())) Haptics.play(anchor, Haptics.Word.CLICK); }

    /** The first child of the first non-empty ScrollView directly under {@code data}, or null. */
    private static ViewGroup column(View data) {
        if (!(data instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) data;
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ScrollView && ((ScrollView) c).getChildCount() > 0
                    && ((ScrollView) c).getChildAt(0) instanceof ViewGroup) return (ViewGroup) ((ScrollView) c).getChildAt(0);
        }
        return null;
    }

    /** A page is being shown: animate its scrolling column in. */
    public static void page(View data, int index) {
        if (ready(data.getContext())) {
            ViewGroup col = column(data);
            if (col != null) Motion.enterPage(col, index);
        }
    }

    /** A tab was tapped: feedback, show it, then animate the page in. */
    public static void tab(View anchor, int index, Runnable shows) {
        boolean alive = ready(anchor.getContext());
        if (alive) Haptics.play(anchor, Haptics.Word.CLICK);
        shows.run();
        // The page's scrolling column is found under the nearest ancestor that holds one.
        for (View p = alive ? anchor : null; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (column(p) != null) { page(p, index); break; }
    }

    public static View.OnClickListener nav(View.OnClickListener l) {
        if (l == null) return null;
        return v -> {
            // An already selected item just passes the click on.
            if (v.isSelected() || !ready(v.getContext())) { l.onClick(v); return; }
            Haptics.play(v, Haptics.Word.CLICK);
            // Label and activity are read before the click runs, because the handler may rebuild
            // the rail. The new selected item is then found by its text, skipping the old view.
            CharSequence label = v instanceof TextView ? ((TextView) v).getText() : null;
            Activity a = activity(v.getContext());
            l.onClick(v);
            View late = a == null || label == null ? null : selected(a.findViewById(android.R.id.content), v, label.toString());
            if (late != null && late.getParent() instanceof ViewGroup && late.getParent().getParent() instanceof ViewGroup) {
                // The page body is the sibling right after the item's container.
                ViewGroup rail = (ViewGroup) late.getParent().getParent();
                // When the container is the last child, getChildAt returns null and no page
                // animates.
                View data = rail.getChildAt(rail.indexOfChild((View) late.getParent()) + 1);
                if (data instanceof ViewGroup) Motion.enterPage((ViewGroup) data, 0);
            }
        };
    }

    /** Finds a selected TextView with the given text under {@code from}, skipping {@code skip}. */
    private static View selected(View from, View skip, String label) {
        if (from == null || from == skip) return null;
        if (from instanceof TextView) return from.isSelected() && label.contentEquals(((TextView) from).getText()) ? from : null;
        if (!(from instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) from;
        for (int i = 0; i < g.getChildCount(); i++) {
            View hit = selected(g.getChildAt(i), skip, label);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Rows were inserted: fade the first ones in. */
    public static void added(ViewGroup list) {
        if (list.isShown() && ready(list.getContext()))
            for (int i = 0, n = Math.min(list.getChildCount(), 8); i < n; i++)
                Motion.fadeIn(list.getChildAt(i));
    }

    /** A view was just shown - fade it in. */
    public static void appeared(View v) { if (ready(v.getContext())) Motion.fadeIn(v); }

    /** Skins a dialog and adds feedback to its list picks. */
    public static void dialog(AlertDialog d) {
        // The skin is applied in every process. Feedback is added only in the main process, and
        // only if the list already has an item listener.
        Ctl.dialog(d);
        ListView list = d.getListView();
        if (list == null || !ready(d.getContext())) return;
        AdapterView.OnItemClickListener real = list.getOnItemClickListener();
        if (real == null) return;
        list.setOnItemClickListener((p, v, pos, id) -> { Haptics.play(p, Haptics.Word.CLICK); real.onItemClick(p, v, pos, id); });
    }

    private static View view(DialogInterface d) {
        return d instanceof Dialog && ((Dialog) d).getWindow() != null ? ((Dialog) d).getWindow().getDecorView() : null;
    }

    /** A dialog choice was picked. */
    public static void picked(DialogInterface dialog) {
        View w = view(dialog);
        if (w != null && ready(w.getContext())) Haptics.play(w, Haptics.Word.CLICK);
    }

    /** A dialog button handler with feedback. */
    public static DialogInterface.OnClickListener confirm(DialogInterface.OnClickListener l) {
        return l == null ? null : (dialog, which) -> { picked(dialog); l.onClick(dialog, which); };
    }

    private static void say(Context ctx, Haptics.Word w) {
        Activity a = activity(ctx);
        // Nothing plays for a finishing or destroyed activity or one without a window.
        if (a == null || a.isFinishing() || a.isDestroyed() || a.getWindow() == null) return;
        View root = a.getWindow().getDecorView();
        // Feedback plays only while the window is visible.
        if (root.getWindowVisibility() == View.VISIBLE && ready(a)) Haptics.play(root, w);
    }

    /** A request was accepted. */
    public static void accepted(Context ctx) { say(ctx, Haptics.Word.CLICK); }

    /** A request was refused. */
    public static void refused(Context ctx) { say(ctx, Haptics.Word.REJECT); }

    /** An operation finished. */
    public static void done(Context ctx) { say(ctx, Haptics.Word.DONE); }

    private static final class Click implements View.OnClickListener {
        final Haptics.Word word;
        final View.OnClickListener real;
        final boolean launch;

        Click(Haptics.Word w, View.OnClickListener l, boolean launch) { word = w; real = l; this.launch = launch; }

        @Override public void onClick(View v) {
            boolean alive = ready(v.getContext());
            // Feedback and the press motion come before the action. The launch motion comes after
            // it.
            if (alive) { Haptics.play(v, word); Motion.pressed(v); }
            real.onClick(v);
            // The launch motion runs only in the main process and only for listeners made by
            // launch().
            Activity launching = alive && launch ? activity(v.getContext()) : null;
            if (launching != null) Motion.launched(launching);
        }
    }
}
