package dev.daltavik.android;

import android.content.Context;

/**
 * The CRT filter's setting: one choice among the modes, plus a per-game override. This file
 * only decides which mode a game asks for and remembers it.
 *
 * "Off" is a value a game can hold of its own, not only an absence that inherits the default.
 */
final class CrtFilter {
  /** 0 is off. */
  static final int OFF = 0;

  /** Off, then the five treatments. */
  static final String[] MODES = {
    "Off",
    "Scanlines",
    "CRT (scanlines, mask, vignette)",
    "Curved CRT (as CRT, with a curved screen)",
    "Dot matrix (a handheld LCD's dots)",
    "LCD3x (an LCD's RGB subpixels)",
  };

  private CrtFilter() {}

  /** The install-wide mode. Absent or out of range reads as OFF. */
  static int mode(Context c) {
    // A stored value outside 0..MODES.length-1 reads as OFF.
    return clamp(Prefs.of(c).getInt("crt_mode", OFF));
  }

  /** Default for the whole install, written at once with commit(). */
  static void modeDefault(Context c, int m) {
    // commit() writes before returning, unlike apply().
    Prefs.of(c).edit().putInt("crt_mode", m).commit();
  }

  /**
   * True when the game holds a value of its own, even if that value is OFF.
   */
  static boolean ownMode(Context c, String titleId) {
    return Prefs.of(c).contains(Prefs.gameKey("crt_mode", titleId));
  }

  /** Effective mode for a game: its own, else the install default. */
  static int mode(Context c, String titleId) {
    // With no per-game key, the install mode is the default. A stored per-game value out of range
    // reads as OFF, not as the install mode.
    return clamp(Prefs.of(c).getInt(Prefs.gameKey("crt_mode", titleId), mode(c)));
  }

  /** Override for one game; null clears it and the game follows the default. The running game
   *  receives the effective value. */
  static void mode(Context c, String titleId, Integer m) {
    (m == null ? Prefs.of(c).edit().remove(Prefs.gameKey("crt_mode", titleId))
               : Prefs.of(c).edit().putInt(Prefs.gameKey("crt_mode", titleId), m.intValue())).commit();
    // Pushed after the commit so line() reads the value just written.
    push(c, titleId);
  }

  /** The filter on the bottom screen too: a switch of its own, off by default. */
  static boolean bottom(Context c) {
    return Prefs.of(c).getBoolean("crt_bottom", false);
  }

  static void bottom(Context c, boolean on) {
    Prefs.of(c).edit().putBoolean("crt_bottom", on).commit();
  }

  /** The short label for a mode. */
  static String label(int mode) {
    return GameSettings.shortName(MODES[clamp(mode)]);
  }

  private static int clamp(int m) {
    // Valid modes are 0..5. Everything else, negatives included, is OFF.
    return (m < 0 || m >= MODES.length) ? OFF : m;
  }

  /** The per-game environment line for the engine. */
  static String line(Context c, String titleId) {
    return "DM_VK_CRT=" + mode(c, titleId);
  }

  /** Push the effective value into the running game through the control file. */
  private static void push(Context c, String titleId) {
    java.io.File ws = c.getExternalFilesDir(null);
    if (ws == null) return;  // no workspace, no running game to push into
    try (java.io.FileWriter w = new java.io.FileWriter(
        new java.io.File(ws, "ctl.txt"), /*append*/true)) {
      w.write("env " + line(c, titleId) + "\n");
    } catch (java.io.IOException e) {
      // not fatal: the setting still applies at the next start, but the failure is reported
      dev.daltavik.android.Native.note("[RED] CRT filter: the setting could not be sent to the game ("
          + e.getMessage() + "); it applies at the next start");
    }
  }

  /** The setting rows: one radio per mode, plus the bottom-screen switch where it is supported. */
  static void rows(Context c, android.widget.LinearLayout col, String titleId) {
    android.widget.RadioGroup g =
        new android.widget.RadioGroup(c);
    for (int i = 0; i < MODES.length; i++) {
      android.widget.RadioButton r =
          new android.widget.RadioButton(c);
      r.setText(MODES[i]);
      // Ids run 3400..3405, and the listener below subtracts the same offset.
      r.setId(3400 + i);  // the view id carries the mode, offset by 3400
      g.addView(r);
      // The initial check is set before the listener is attached, so drawing the rows writes no
      // preference.
      if (i == mode(c, titleId)) r.setChecked(true);
    }
    g.setOnCheckedChangeListener(
        (grp, id) -> mode(c, titleId, Integer.valueOf(id - 3400)));
    col.addView(g);
    // the bottom-screen switch, offered only where it can work
    if (dev.peanuts.CompanionCrt.supported()) {
      android.widget.CheckBox b = new android.widget.CheckBox(c);
      b.setText("Also on the bottom screen (the companion)");
      b.setChecked(bottom(c));
      b.setOnCheckedChangeListener((bb, on) -> bottom(c, on));
      col.addView(b);
    }
  }
}
