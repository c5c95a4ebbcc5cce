package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The values set in the Advanced panel: one DM switch each, stored for every game
 * ("adv_&lt;NAME&gt;") or for one game ("adv_&lt;NAME&gt;@&lt;title&gt;", which wins), checked
 * against AdvancedTable's catalogue, and handed to the game as start-env lines.
 */
final class AdvancedSettings {
    private static List<AdvancedTable.Row> table;

    private AdvancedSettings() {}

    /** The catalogue from the app's assets, read once; empty when it cannot be read. */
    static synchronized List<AdvancedTable.Row> table(Context c) {
        if (table != null) return table;
        try (InputStream in = c.getAssets().open(AdvancedTable.ASSET)) {
            table = Collections.unmodifiableList(AdvancedTable.parse(
                    new String(Streams.readAll(in), StandardCharsets.UTF_8)));
        } catch (IOException | IllegalArgumentException e) {
            table = Collections.emptyList();
        }
        return table;
    }

    static String key(String name, String titleId) {
        return titleId == null ? "adv_" + name : Prefs.gameKey("adv_" + name, titleId);
    }

    /** The stored value, or null. */
    static String get(Context c, String name, String titleId) {
        return Prefs.of(c).getString(key(name, titleId), null);
    }

    /** null or the row's default removes the value. */
    static void set(Context c, AdvancedTable.Row row, String titleId, String value) {
        SharedPreferences.Editor e = Prefs.of(c).edit();
        if (value == null || value.equals(row.deflt)) e.remove(key(row.name, titleId));
        else e.putString(key(row.name, titleId), value);
        e.commit();
    }

    /**
     * Every editable setting off its default, by name: {value, "game" or "global"}. A null title
     * gives the values for every game; names in skip are left out.
     */
    static Map<String, String[]> active(Context c, String titleId, Set<String> skip) {
        Map<String, String[]> out = new LinkedHashMap<>();
        for (AdvancedTable.Row row : table(c)) {
            if (!row.editable() || (skip != null && skip.contains(row.name))) continue;
            String own = titleId != null && row.forGame(titleId) ? get(c, row.name, titleId) : null;
            String all = row.forGame(null) ? get(c, row.name, null) : null;
            boolean game = own != null && row.accepts(own);
            String v = game ? own : all != null && row.accepts(all) ? all : null;
            if (v == null || v.equals(row.deflt)) continue;
            out.put(row.name, new String[]{v, game ? "game" : "global"});
        }
        return out;
    }

    /** The start-env lines, NAME=value, without the protected names. */
    static List<String> lines(Context c, String titleId, Set<String> protectedNames) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String[]> e : active(c, titleId, protectedNames).entrySet())
            out.add(e.getKey() + "=" + e.getValue()[0]);
        return out;
    }

    /** How many settings the game has of its own. */
    static int count(Context c, String titleId) {
        int n = 0;
        for (String[] v : active(c, titleId, null).values())
            if ("game".equals(v[1])) n++;
        return n;
    }

    /**
     * The start log's notes: each Advanced value and where it comes from, and each line of the
     * user's env files ({line, source}) that replaces one of them or sets an experimental switch.
     */
    static List<String> notes(Context c, String titleId, Set<String> protectedNames,
            List<String[]> from) {
        List<String> out = new ArrayList<>();
        Map<String, String[]> active = active(c, titleId, protectedNames);
        for (Map.Entry<String, String[]> e : active.entrySet())
            out.add("[nxlaunch] Advanced: " + e.getKey() + "="
                    + AdvancedTable.redact(e.getKey(), e.getValue()[0])
                    + ("game".equals(e.getValue()[1]) ? " (this game)" : " (every game)"));
        for (String[] line : from) {
            int eq = line[0].indexOf('=');
            if (eq <= 0) continue;
            String name = line[0].substring(0, eq).trim();
            if (active.containsKey(name))
                out.add("[nxlaunch] " + name + " from " + line[1] + " replaces Advanced's value");
            AdvancedTable.Row row = AdvancedTable.find(table(c), name);
            if (row != null && row.experimental())
                out.add("[nxlaunch] " + name + " from " + line[1] + ": " + row.warn);
        }
        return out;
    }
}
