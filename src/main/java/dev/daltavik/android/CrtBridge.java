package dev.daltavik.android;

import android.content.Context;

/**
 * The bottom-screen half of the CRT filter: the same per-game mode as the top screen, when the
 * bottom screen is switched on.
 */
public final class CrtBridge {
  private CrtBridge() {}

  /** The bottom mode for a game, or 0 when the bottom screen is switched off. */
  public static int bottomMode(Context c, String titleId) {
    // The bottom screen follows the top screen's effective per-game mode, not a mode of its own.
    return CrtFilter.bottom(c) ? CrtFilter.mode(c, titleId) : CrtFilter.OFF;
  }
}
