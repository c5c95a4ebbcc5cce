/*
 * Per-game Link Play settings live in the shared prefs under keys built by Prefs.gameKey with an
 * "lp_" prefix; LinkPlayConfig turns them into start-env lines and checks them. mode(), room() and
 * internet() fill in defaults, so reading works before anything is saved. env() and label() read
 * the same values, so the dropdown line matches what the next start gets. dialog() picks Off or
 * Join. visit() shows the address, Internet and room form and writes all four keys in one commit,
 * and only after the form passes validation.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * Per-game Link Play settings: "visit" joins a world hosted on a PC. The
 * saved values become start-env lines for the game's next start.
 */
final class LinkPlay {
    private LinkPlay() {}

    /** Whether the game's profile supports Link Play. */
    static boolean has(String titleId) {
        // A title with no profile counts as having no Link Play.
        Profile p = Profile.of(titleId);
        return p != null && p.linkPlay;
    }

    private static SharedPreferences prefs(Context context) {
        return Prefs.of(context);
    }

    static String mode(Context context, String titleId) {
        // Any stored value other than "visit", including the empty default when unset, reads as
        // "off".
        return "visit".equals(get(context, "mode", titleId)) ? "visit" : "off";
    }

    private static String get(Context context, String key, String titleId) {
        // An unset key reads as the empty string, never null.
        return prefs(context).getString(Prefs.gameKey("lp_" + key, titleId), "");
    }

    private static String k(String key, String titleId) {
        return Prefs.gameKey("lp_" + key, titleId);
    }

    private static String room(Context context, String titleId) {
        // A saved "room" key wins even when empty. Otherwise the room comes from the key "code_"
        // plus the saved "friend" value; with no friend saved, that key is "code_" itself.
        return prefs(context).contains(k("room", titleId))
                ? get(context, "room", titleId)
                : get(context, "code_" + get(context, "friend", titleId), titleId);
    }

    private static boolean internet(Context context, String titleId) {
        // When the Internet flag was never saved, it defaults to on exactly when a room is known.
        return prefs(context).getBoolean(k("internet", titleId), !room(context, titleId).isEmpty());
    }

    /** Env lines for this game's next launch, or none when the game has no Link Play. */
    static List<String> env(Context context, String titleId) {
        // Games without Link Play get an empty immutable list, so callers can still add its lines
        // to the start env.
        if (!has(titleId)) return Collections.emptyList();
        return LinkPlayConfig.env("visit".equals(mode(context, titleId)),
                get(context, "addr", titleId), internet(context, titleId),
                room(context, titleId));
    }

    /** One dropdown line: the current choice. */
    static String label(Context context, String titleId) {
        if (!"visit".equals(mode(context, titleId))) return "Off";
        // A visit with an unusable address or room is still shown, but flagged as needing setup.
        if (!LinkPlayConfig.valid(get(context, "addr", titleId),
                internet(context, titleId), room(context, titleId))) {
            return "Join PC host - needs setup";
        }
        return internet(context, titleId) ? "Join PC host - Internet / Tailscale"
                : "Join PC host - same Wi-Fi";
    }

    /** The mode picker; runs {@code refresh} on save. */
    static void dialog(MainActivity main, Game game, Runnable refresh) {
        String titleId = game.titleId;
        new PadFocus.Builder(main)
                .setTitle("Link Play")
                .setSingleChoiceItems(new String[]{"Off", "Join PC host"},
                        "visit".equals(mode(main, titleId)) ? 1 : 0, (d, which) -> {
                    d.dismiss();
                    if (which == 0) {
                        // Off rewrites only the mode. The address, room and Internet flag stay
                        // saved, so a later Join reopens with them.
                        if (!prefs(main).edit().putString(k("mode", titleId), "off").commit()) {
                            Toast.makeText(main, "Could not save Link Play settings.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The refresh runs only after the commit succeeds.
                        refresh.run();
                    } else {
                        // Picking Join saves nothing yet; the mode becomes "visit" only when
                        // visit() saves.
                        visit(main, game, refresh);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void visit(MainActivity main, Game game, Runnable refresh) {
        String titleId = game.titleId;
        LinearLayout box = new LinearLayout(main);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(Ui.small(main, "Join a world hosted in Recompia on a PC. Enter the host's IPv4 address and, for Internet / Tailscale, its room code."));
        EditText address = new EditText(main);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        address.setSingleLine(true);
        address.setHint("Host IPv4 address (optional :port)");
        address.setText(get(main, "addr", titleId));
        Ui.add(box, address, 8);
        CheckBox internet = new CheckBox(main);
        internet.setText("Internet / Tailscale");
        internet.setChecked(internet(main, titleId));
        Ui.add(box, internet, 8);
        box.addView(Ui.small(main, "Use the same Internet setting as the PC host. A room code is required when this is on."));
        EditText room = new EditText(main);
        room.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        room.setSingleLine(true);
        room.setTypeface(Typeface.MONOSPACE);
        room.setHint("Host room code: XXXX-XXXX-XXXX-XXXX");
        room.setText(room(main, titleId));
        // The room field is editable only in Internet mode. Toggling the box clears errors left
        // from an earlier Save.
        room.setEnabled(internet.isChecked());
        internet.setOnCheckedChangeListener((b, checked) -> { room.setEnabled(checked); room.setError(null); address.setError(null); });
        Ui.add(box, room, 8);
        box.addView(Ui.small(main, "Saved for next time, including when Link Play is off. Applies at the game's next start. In the game: PC > Link Play > Local connection > Visit."));
        // Save gets a null listener here so a click does not dismiss the dialog at once.
        AlertDialog dialog = Ui.sheet(main, "Join PC host", box)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        // The button exists only once the dialog is shown. Hooking it here keeps the dialog open
        // when validation fails.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String addr = address.getText().toString();
                    String hostRoom = room.getText().toString();
                    String addrError = LinkPlayConfig.addressError(addr, internet.isChecked());
                    if (addrError != null) { address.setError(addrError); address.requestFocus(); return; }
                    // A null result counts as no usable room code, which blocks the save only in
                    // Internet mode.
                    String code = LinkPlayConfig.room(hostRoom);
                    if (internet.isChecked() && code == null) {
                        room.setError("Enter the host's 16-letter/digit room code."); room.requestFocus(); return;
                    }
                    // Writing the "room" key, even as empty trimmed text, makes room() stop using
                    // the friend fallback from then on.
                    if (!prefs(main).edit()
                            .putString(k("addr", titleId), LinkPlayConfig.address(addr))
                            .putString(k("room", titleId), code == null ? hostRoom.trim() : code)
                            .putBoolean(k("internet", titleId), internet.isChecked())
                            .putString(k("mode", titleId), "visit").commit()) {
                        Toast.makeText(main, "Could not save Link Play settings.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    dialog.dismiss();
                    refresh.run();
                }));
        dialog.show();
    }
}
