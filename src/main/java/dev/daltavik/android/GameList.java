package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

/** The rules that tell whether two Home entries name the same game. */
final class GameList {
    private GameList() {}

    /** What the rules read of an entry. */
    interface View {
        String titleId();
        String gameDir();
        long used();
    }

    /** A path in one spelling: canonical when it resolves, else absolute. */
    static String canon(String path) {
        if (path == null) return null;
        File f = new File(path);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    static boolean samePath(String a, String b) {
        if (a == null || b == null) return false;
        return a.equals(b) || canon(a).equals(canon(b));
    }

    /**
     * The positions of the entries that name this game: the same title, and the same file, or a
     * copy of it with the same key (a null key matches nothing).
     */
    static <T extends View> List<Integer> matches(List<T> list, String titleId, String gameDir,
                                                  String key, Function<? super T, String> keyOf) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            T g = list.get(i);
            if (g.titleId() == null || !g.titleId().equalsIgnoreCase(titleId)) continue;
            if (samePath(g.gameDir(), gameDir) || (key != null && key.equals(keyOf.apply(g))))
                out.add(i);
        }
        return out;
    }

    /**
     * The list with each group of entries naming one game merged into one: a ready entry before
     * one that is not, then the most recently used. The kept entry stays where its group began.
     */
    static <T extends View> List<T> collapse(List<T> list, Function<? super T, String> keyOf,
                                             Predicate<? super T> ready) {
        List<T> out = new ArrayList<>();
        List<List<Integer>> groups = new ArrayList<>();
        boolean[] taken = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (taken[i]) continue;
            T g = list.get(i);
            List<Integer> group = matches(list, g.titleId(), g.gameDir(), keyOf.apply(g), keyOf);
            group.removeIf(j -> taken[j]);
            if (!group.contains(i)) group.add(0, i);
            for (int j : group) taken[j] = true;
            groups.add(group);
        }
        for (List<Integer> group : groups) {
            T best = null;
            boolean bestReady = false;
            for (int j : group) {
                T g = list.get(j);
                boolean r = group.size() > 1 && ready.test(g);
                if (best == null || (r && !bestReady) || (r == bestReady && g.used() > best.used())) {
                    best = g;
                    bestReady = r;
                }
            }
            out.add(best);
        }
        return out;
    }
}
