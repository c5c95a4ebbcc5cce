/*
 * Builds the user dialogs on top of Users. dialog lists the stored users and marks the default
 * one; picking a user opens user, whose actions rename, set the default or remove through Users;
 * name collects a cleaned name for both adding and renaming. Each finished action reopens dialog,
 * which reads the list from storage again, so the list shown always matches what was just stored.
 * summary gives the one-line text for a menu row.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;

/**
 * The users dialogs: list, add, rename, remove and pick the user games
 * start with.
 * <p>
 * Every action changes the stored user list; the caller's Runnable onDone
 * runs after each so the caller can refresh what it shows.
 */
final class UsersUi {

    private UsersUi() {}

    /** The summary line of the menu row — which user the games start with. */
    static String summary(Activity a) {
        List<Users.User> users = Users.list(a);
        String def = Users.defaultUid(a);
        // Users.parse always puts the first user at the front, so index 0 exists; its name is the
        // fallback if the default uid is not in the list.
        String name = users.get(0).name;
        for (Users.User u : users)
            if (u.uid.equals(def)) name = u.name;
        // With one user only its name shows; with three users and default "Ann" the line reads "3
        // users · games start with Ann".
        return users.size() == 1 ? name : users.size() + " users · games start with " + name;
    }

    /** The dialog itself: list, default marked, add. onDone after each action. */
    static void dialog(Activity a, Runnable onDone) {
        List<Users.User> users = Users.list(a);
        String def = Users.defaultUid(a);
        // labels is filled in the same order as users, so the item index "which" maps straight
        // back to users.get(which).
        String[] labels = new String[users.size()];
        for (int i = 0; i < users.size(); i++)
            labels[i] = users.get(i).name
                    + (users.get(i).uid.equals(def) ? "  ·  games start with this user" : "");
        PadFocus.Builder b = new PadFocus.Builder(a)
                .setTitle("Users")
                .setItems(labels, (dlg, which) -> user(a, users.get(which), onDone))
                .setNegativeButton("Close", null);
        // The Add button is left out at the limit, so add is only offered while another user can
        // still fit.
        if (users.size() < Users.MAX)
            b.setPositiveButton("Add user", (dlg, w) -> name(a, "Add user", "", n -> {
                Users.add(a, n);
                onDone.run();
                dialog(a, onDone); // back to the list
            }));
        b.show();
    }

    private static void user(Activity a, Users.User u, Runnable onDone) {
        // isDef is read once, when this menu opens, and the first user gets no Remove entry,
        // matching Users.remove, which ignores the first user's id.
        boolean first = u.uid.equals(Users.FIRST), isDef = u.uid.equals(Users.defaultUid(a));
        String[] actions = first
                ? new String[]{"Rename", "Games start with this user"}
                : new String[]{"Rename", "Games start with this user", "Remove"};
        new PadFocus.Builder(a)
                .setTitle(u.name)
                .setItems(actions, (dlg, which) -> {
                    // which indexes actions: 0 Rename, 1 the default entry, anything else Remove,
                    // which only the non-first users' three-entry array can produce.
                    if (which == 0) name(a, "Rename", u.name, n -> {
                        Users.rename(a, u.uid, n);
                        onDone.run();
                        dialog(a, onDone);
                    });
                    else if (which == 1) {
                        // Nothing is written when this user is already the default, but the list
                        // is still reopened.
                        if (!isDef) Users.setDefault(a, u.uid);
                        onDone.run();
                        dialog(a, onDone);
                    } else Ui.confirmDanger(a, "Remove " + u.name + "?",
                            "Games no longer offer this user. Its saves stay on the phone "
                            + "(each game's save folder with _user_" + u.uid.substring(0, 8)
                            + "… at the end), and come back if the user is added again "
                            + "with the same ID, which a new user never has.",
                            "Remove", () -> {
                                Users.remove(a, u.uid);
                                onDone.run();
                                dialog(a, onDone);
                            });
                })
                .setNegativeButton("Back", (dlg, w) -> dialog(a, onDone))
                .show();
    }

    /** The name dialog for adding and renaming; an empty name is refused. */
    private static void name(Activity a, String title, String initial, Consumer<String> done) {
        EditText input = new EditText(a);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setText(initial);
        // Puts the cursor after the initial text, so renaming continues at the end of the old
        // name.
        input.setSelection(input.getText().length());
        input.setHint("Name");
        FrameLayout holder = new FrameLayout(a);
        int pad = Ui.dp(a, 20);
        holder.setPadding(pad, Ui.dp(a, 8), pad, 0);
        holder.addView(input);
        new PadFocus.Builder(a)
                .setTitle(title)
                .setView(holder)
                .setPositiveButton("OK", (d, w) -> {
                    // The name is cleaned before the empty check, so input of only spaces, tabs or
                    // newlines counts as empty, and done receives exactly what Users will store.
                    String n = Users.clean(input.getText().toString());
                    if (n.isEmpty())
                        Toast.makeText(a, "A user needs a name", Toast.LENGTH_SHORT).show();
                    else done.accept(n);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
