package dev.peanuts.folders;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * One kind of folder the app asks for: its texts, picker request, limit, storage
 * and hooks.
 */
public final class FolderKind {

    /** The key the kind is looked up by. */
    public final String key;
    public final String title;
    public final String label;

    /** The icon of the settings row. */
    public final String icon;
    /** The one line saying what the kind is for. */
    public final String line;
    /** The longer text about a folder of this kind. */
    public final String about;
    /** The text that asks the user to pick a folder. */
    public final String pick;
    /** The request code the picker comes back with. */
    public final int request;
    /** 0 is no limit. */
    public final int max;
    /** Whether the first folder in the list is the default one. */
    public final boolean firstIsDefault;
    /** Where the folders of this kind are read from and written to. */
    final Store store;
    /** What differs between kinds; {@link #PLAIN} when nothing does. */
    public final Hooks hooks;

    public FolderKind(String key, String title, String label, String icon, String line, String about,
                      String pick, int request, int max, boolean firstIsDefault,
                      Store store, Hooks hooks) {
        this.key = key;
        this.title = title;
        this.label = label;
        this.icon = icon;
        this.line = line;
        this.about = about;
        this.pick = pick;
        this.request = request;
        this.max = max;
        this.firstIsDefault = firstIsDefault;
        this.store = store;
        // A null hooks becomes PLAIN, so callers never check hooks for null.
        this.hooks = hooks == null ? PLAIN : hooks;
    }

    public List<String> list(Context c) {
        return store.read(c);
    }

    public void save(Context c, List<String> paths) {
        store.write(c, paths);
    }

    public boolean full(Context c) {
        // Reads the store on every call; a max of 0 is never full.
        return max > 0 && list(c).size() >= max;
    }

    /** Reads and writes the folder list of a kind. */
    public interface Store {
        List<String> read(Context c);

        void write(Context c, List<String> values);
    }

    /** What a kind can change about how its folders are shown and handled. */
    public interface Hooks {
        /** The line shown for a folder on its sheet, or null for none. */
        default CharSequence sheetLine(Context c, String dir) {
            return null;
        }

        /** The line describing the state of a folder, or null for none. */
        default CharSequence state(Context c, String dir) {
            return null;
        }

        /** The word on the row that takes the folder off the list, and the note under it. */
        default String removeLabel() {
            return "Remove";
        }

        default CharSequence removeNote() {
            return "Remove takes the folder off the list. The files in it stay where they are.";
        }

        /** Runs after a folder was picked; the default goes on at once. */
        default void added(Activity a, String dir, Runnable go) {
            // Overrides choose when go runs, for example after a confirmation, as FRONTEND's
            // removing does.
            go.run();
        }

        /** Runs before the folder is taken off the list; the default goes on at once. */
        default void removing(Activity a, String dir, Runnable go) {
            go.run();
        }

        /** The text asking for All files access, named for the folder. */
        default CharSequence accessNeed(String dir) {
            // The folder path goes into the text as given.
            return "The app needs All files access to read " + dir + ". Allow it, then come back.";
        }

        /** Extra rows under the folder actions on the page. */
        default void rows(Activity a, Runnable applyHint) {}

        /** What to look at again when the page comes back. */
        default void resumed(Activity a) {}
    }

    /** Hooks that change nothing. */
    public static final Hooks PLAIN = new Hooks() {};
}
