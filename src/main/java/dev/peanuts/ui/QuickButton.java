/*
 * Chooses and describes the controller button that opens the in-game quick menu, stored through
 * PeanutsPrefs with 0 meaning none. row is the entry point: with no button set it goes straight to
 * setUp, otherwise it offers to change or remove the button. setUp waits in a dialog for a
 * controller key, rejects system and volume keys through refused, sends buttons games use through
 * warn for confirmation, and saves the rest with take. Saving or removing runs the caller's after
 * callback, and cancelling at any step does not. name, moves and fromController supply labels and
 * checks for key codes and events.
 */
package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Toast;

import dev.peanuts.PeanutsPrefs;

import java.util.Locale;

/** The controller button that opens the quick menu in a running game, and how it is chosen. */
public final class QuickButton {

    private QuickButton() {
    }

    /** The chosen button, or 0 if none is set. */
    public static int key(Context context) {
        // 0 is KeyEvent.KEYCODE_UNKNOWN, the value row tests for and the remove option stores.
        return PeanutsPrefs.quickKey(context);
    }

    /** Describes the chosen button. */
    public static String label(Context context) {
        int key = key(context);
        return key == 0
                ? "Not set: hold Home (on the AYN Thor: Back) for the quick menu"
                : "Opens the quick menu in a game: " + name(key);
    }

    /**
     * Known gamepad buttons get console-style names, so L1 becomes L and L2 becomes ZL; the
     * default branch handles every other code.
     */
    public static String name(int code) {
        return switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A -> "A";
            case KeyEvent.KEYCODE_BUTTON_B -> "B";
            case KeyEvent.KEYCODE_BUTTON_C -> "C";
            case KeyEvent.KEYCODE_BUTTON_X -> "X";
            case KeyEvent.KEYCODE_BUTTON_Y -> "Y";
            case KeyEvent.KEYCODE_BUTTON_Z -> "Z";
            case KeyEvent.KEYCODE_BUTTON_L1 -> "L";
            case KeyEvent.KEYCODE_BUTTON_R1 -> "R";
            case KeyEvent.KEYCODE_BUTTON_L2 -> "ZL";
            case KeyEvent.KEYCODE_BUTTON_R2 -> "ZR";
            case KeyEvent.KEYCODE_BUTTON_THUMBL -> "Left stick press";
            case KeyEvent.KEYCODE_BUTTON_THUMBR -> "Right stick press";
            case KeyEvent.KEYCODE_BUTTON_START -> "+ (Start)";
            case KeyEvent.KEYCODE_BUTTON_SELECT -> "\u2212 (Select)";
            case KeyEvent.KEYCODE_DPAD_UP -> "D-pad up";
            case KeyEvent.KEYCODE_DPAD_DOWN -> "D-pad down";
            case KeyEvent.KEYCODE_DPAD_LEFT -> "D-pad left";
            case KeyEvent.KEYCODE_DPAD_RIGHT -> "D-pad right";
            case KeyEvent.KEYCODE_DPAD_CENTER -> "D-pad centre";
            default -> {
                // Relies on BUTTON_1 to BUTTON_16 being consecutive codes: BUTTON_5 gives 5 - 1 +
                // 1, so "Button 5".
                if (code >= KeyEvent.KEYCODE_BUTTON_1 && code <= KeyEvent.KEYCODE_BUTTON_16) {
                    yield "Button " + (code - KeyEvent.KEYCODE_BUTTON_1 + 1);
                }
                // Other keys use Android's key name with the KEYCODE_ and BUTTON_ prefixes
                // removed, underscores turned to spaces and only the first letter capitalised:
                // KEYCODE_MEDIA_PLAY_PAUSE becomes "Media play pause".
                String s = KeyEvent.keyCodeToString(code).replace("KEYCODE_", "")
                        .replace("BUTTON_", "").replace('_', ' ')
                        .toLowerCase(Locale.ROOT);
                // An empty result falls back to the raw number so the label is never blank.
                yield s.isEmpty() ? "Button " + code
                        : Character.toUpperCase(s.charAt(0)) + s.substring(1);
            }
        };
    }

    /** Whether games use this button, not counting ZL, ZR and the stick presses. */
    public static boolean moves(int code) {
        // Narrows games() by dropping both triggers and both stick presses, leaving the face
        // buttons, shoulders, Start, Select and the d-pad.
        return games(code) && code != KeyEvent.KEYCODE_BUTTON_L2 && code != KeyEvent.KEYCODE_BUTTON_R2
                && code != KeyEvent.KEYCODE_BUTTON_THUMBL && code != KeyEvent.KEYCODE_BUTTON_THUMBR;
    }

    /** The reason a button cannot be taken for the menu, or null if it can. */
    static String refused(int code) {
        // setUp checks these before games(), so such keys are never saved; the message replaces
        // the dialog text and the dialog stays open for another press.
        if (code == KeyEvent.KEYCODE_BUTTON_MODE) return "Home opens the game menu already, and held the quick menu.";
        if (code == KeyEvent.KEYCODE_HOME || code == KeyEvent.KEYCODE_APP_SWITCH
                || code == KeyEvent.KEYCODE_POWER) return "Android keeps that button for itself.";
        if (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN
                || code == KeyEvent.KEYCODE_VOLUME_MUTE) return "That button sets the volume.";
        return null;
    }

    /** Whether the key event came from a gamepad, or from a real device that is a gamepad or joystick. */
    public static boolean fromController(KeyEvent e) {
        // A gamepad source bit decides at once. Otherwise the event needs a device, not a virtual
        // one, that supports gamepad or joystick input.
        if ((e.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) return true;
        InputDevice device = e.getDevice();
        return device != null && !device.isVirtual()
                && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /** Whether games commonly use this button. */
    static boolean games(int code) {
        return code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_BUTTON_B
                || code == KeyEvent.KEYCODE_BUTTON_X || code == KeyEvent.KEYCODE_BUTTON_Y
                || code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1
                || code == KeyEvent.KEYCODE_BUTTON_L2 || code == KeyEvent.KEYCODE_BUTTON_R2
                || code == KeyEvent.KEYCODE_BUTTON_THUMBL || code == KeyEvent.KEYCODE_BUTTON_THUMBR
                || code == KeyEvent.KEYCODE_BUTTON_START || code == KeyEvent.KEYCODE_BUTTON_SELECT
                || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    /** Lets the user change or remove the quick menu button, or sets one up if none is chosen. */
    public static void row(Activity host, Runnable after) {
        int current = key(host);
        if (current == KeyEvent.KEYCODE_UNKNOWN) {
            setUp(host, after);
            return;
        }
        new android.app.AlertDialog.Builder(host)
                .setTitle("Quick menu button: " + name(current))
                .setItems(new CharSequence[]{"Change the button", "Remove it"},
                        (d, which) -> {
                            if (which == 0) {
                                setUp(host, after);
                            } else {
                                // Storing KEYCODE_UNKNOWN, which is 0, makes key() and label()
                                // report no button.
                                PeanutsPrefs.quickKey(host, KeyEvent.KEYCODE_UNKNOWN);
                                if (after != null) after.run();
                            }
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Asks the user to press the controller button that should open the quick menu. */
    public static void setUp(Activity host, Runnable after) {
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("Press a button")
                .setMessage("Press the button on your controller that should open the quick menu in"
                        + " a game. Back cancels.")
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnKeyListener((d, code, e) -> {
            // Returning false lets Back reach the dialog's normal handling, which closes it; keys
            // from other devices pass through the same way.
            if (code == KeyEvent.KEYCODE_BACK || !fromController(e)) return false;
            // Only the first down event acts. Repeats and the up event are consumed, so holding a
            // button cannot choose twice.
            if (e.getAction() != KeyEvent.ACTION_DOWN || e.getRepeatCount() > 0) return true;
            String refuse = refused(code);
            if (refuse != null) {
                dialog.setMessage(refuse + " Press another button, or Back to cancel.");
                return true;
            }
            // The press dialog closes first, then warn or take follows.
            dialog.dismiss();
            // Buttons games use need confirmation, because the game no longer receives them.
            if (games(code)) warn(host, code, after);
            else take(host, code, after);
            return true;
        });
        dialog.show();
    }

    /** Asks for confirmation before taking a button games use. */
    private static void warn(Activity host, int code, Runnable after) {
        // Pick another reopens setUp with the same callback, so this can loop until a button is
        // taken; dismissing this dialog saves nothing and skips after.
        new android.app.AlertDialog.Builder(host)
                .setTitle(name(code) + " is a button games use")
                .setMessage("While it opens the quick menu, the game no longer gets this button: whatever"
                        + " the game does with it stops working. A button games leave free, such as an"
                        + " extra button on the back of the controller, is better.")
                .setPositiveButton("Use it anyway", (d, w) -> take(host, code, after))
                .setNegativeButton("Pick another", (d, w) -> setUp(host, after))
                .show();
    }

    /**
     * Saves the code, confirms it with a short toast, then runs after if one was given.
     */
    private static void take(Activity host, int code, Runnable after) {
        PeanutsPrefs.quickKey(host, code);
        Toast
                .makeText(host, name(code) + " now opens the quick menu in a game", Toast.LENGTH_SHORT)
                .show();
        if (after != null) after.run();
    }
}
