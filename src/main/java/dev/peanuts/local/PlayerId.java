/*
 * Picks and converts a 32-hex-digit player ID. forUser returns the first valid value among the
 * user's ID, a saved ID and a fresh random one, and moduleBytes turns an ID into 16 bytes.
 */
package dev.peanuts.local;

/** Player identity for local-wireless sessions, as 32 lowercase hex digits. */
public final class PlayerId {
  private PlayerId() {}
  public static final String FIRST = "78626c000000000153574e4154495645";
  public static final String PREF = "local_player_id";
  public static boolean valid(String id) {
    return id != null && id.matches("[0-9a-f]{32}") && !id.equals(FIRST) && !id.equals("00000000000000000000000000000000");
  }
  public static String forUser(String userId, String saved, java.util.Random random) {
    if (valid(userId)) return userId;
    if (valid(saved)) return saved;
    byte[] b = new byte[16];
    // Retries until valid passes, since 16 random bytes could equal FIRST or all zeros.
    for (;;) {
      random.nextBytes(b);
      StringBuilder out = new StringBuilder();
      for (byte x : b) out.append(String.format(java.util.Locale.ROOT, "%02x", x & 0xff));
      String id = out.toString();
      if (valid(id)) return id;
    }
  }
  public static byte[] moduleBytes(String id) {
    if (id == null || !id.matches("[0-9a-fA-F]{32}")) return null;
    long hi = Long.parseUnsignedLong(id.substring(0, 16), 16);
    long lo = Long.parseUnsignedLong(id.substring(16), 16);
    if (hi == 0 && lo == 0) return null;
    byte[] out = new byte[16];
    // Each 16-digit half is stored low byte first: hi 0x0102030405060708 gives out[0..7] = 08 07
    // 06 05 04 03 02 01.
    for (int i = 0; i < 16; i++) out[i] = (byte)((i < 8 ? hi : lo) >>> ((i % 8) * 8));
    return out;
  }
}
