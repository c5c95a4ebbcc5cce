package dev.peanuts.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads Advanced's own rows by reflection, so find in Advanced lists the
 *  rows of the live table. */
final class AdvancedPort {
    /**
     * Prefix of every reflected class. If those classes or members are renamed, find returns empty
     * and open returns false, and both only log.
     */
    private static final String P = "dev.daltavik.android.";

    private AdvancedPort() {}

    /** A row's title and its tryIf text. */
    static final class Hit {
        final String title;
        final String tryIf;
        Hit(String title, String tryIf) { this.title = title; this.tryIf = tryIf; }
    }

    /** Every row find would list, off the live table. Empty, with a log
     *  line, when the table cannot be read. */
    static List<Hit> find(Context c, String query) {
        // A query with no words returns empty before any reflection runs.
        if (SettingsSearch.words(query).length == 0) return Collections.emptyList();
        try {
            Method table = Class.forName(P + "AdvancedSettings")
                    .getDeclaredMethod("table", Context.class);
            // setAccessible lets non-public members be called.
            table.setAccessible(true);
            Method visible = Class.forName(P + "AdvancedTable")
                    .getDeclaredMethod("visible", List.class, String.class, boolean.class, String.class);
            visible.setAccessible(true);
            Class<?> rowCls = Class.forName(P + "AdvancedTable$Row");
            Method titleOf = rowCls.getDeclaredMethod("title");
            titleOf.setAccessible(true);
            Field tryIf = rowCls.getDeclaredField("tryIf");
            tryIf.setAccessible(true);
            // Filter the whole table by the query.
            List<?> rows = (List<?>) visible.invoke(null, table.invoke(null, c), null, false, query);
            List<Hit> out = new ArrayList<>();
            // String.valueOf turns a null title or tryIf into the text "null".
            for (Object r : rows) out.add(new Hit(String.valueOf(titleOf.invoke(r)),
                    String.valueOf(tryIf.get(r))));
            return out;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Log.w("peanuts", "settings search: Advanced's rows are not reachable: " + e);
            return Collections.emptyList();
        }
    }

    /** Open Advanced through its own method and type the query into the
     *  first text field on the page. */
    static boolean open(Activity a, String query) {
        try {
            Method openAdvanced = a.getClass().getDeclaredMethod("openAdvanced", String.class, String.class);
            openAdvanced.setAccessible(true);
            // The casts pass two null Strings to the (String, String) method.
            openAdvanced.invoke(a, (String) null, (String) null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "settings search: Advanced did not open: " + e);
            return false;
        }
        // Search the content view for the first text field.
        EditText search = firstEdit(a.findViewById(android.R.id.content));
        if (search != null && query != null) {
            search.setText(query.trim());
            search.setSelection(search.getText().length());
        }
        return true;
    }

    /**
     * Depth-first, children in index order. The first EditText wins, including v itself.
     */
    private static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText f = firstEdit(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
