/*
 * Reads the installed games by reflection: it finds the static load(Context) method and four
 * fields of the external Game class, invokes load, and copies each returned object's fields into
 * an Entry. Any reflective or runtime failure is logged and stops the loop, so callers get the
 * entries copied before it.
 */
package dev.peanuts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed games, read by reflection from dev.daltavik.android.Game.
 */
final class Games {
    private Games() { }

    /** One installed game. */
    static final class Entry {
        final String titleId, name, gameDir, packDir;

        Entry(String titleId, String name, String gameDir, String packDir) {
            this.titleId = titleId;
            this.name = name;
            this.gameDir = gameDir;
            this.packDir = packDir;
        }

        /** The "peanuts" directory beside the pack directory, or null without one. */
        File companionRoot() {
            // For a pack directory "/x/games/pack", the root is "/x/games/peanuts".
            return (packDir == null || packDir.isEmpty())
                    ? null : new File(new File(packDir).getParentFile(), "peanuts");
        }
    }

    /** The installed games; whatever was read before a failure. */
    static List<Entry> load(Context c) {
        ArrayList<Entry> out = new ArrayList<>();
        try {
            Class<?> game = Class.forName("dev.daltavik.android.Game");
            Method lo = game.getDeclaredMethod("load", Context.class);
            lo.setAccessible(true);
            // All four fields are looked up before load runs, so a missing field adds no entries
            // at all.
            Field fT = field(game, "titleId");
            Field fN = field(game, "name");
            Field fG = field(game, "gameDir");
            Field fP = field(game, "packDir");
            @SuppressWarnings("unchecked")
            List<Object> all = (List<Object>) lo.invoke(null, c);
            for (Object g : all) {
                // Every field goes through str, so a null field becomes "".
                out.add(new Entry(str(fT.get(g)), str(fN.get(g)),
                        str(fG.get(g)), str(fP.get(g))));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("peanuts", "game list unreadable: " + e);
        }
        return out;
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    //null reads as the empty string
    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
