/*
 * Checks that a raw dump has one of three accepted lengths and the expected marker bytes, then
 * pulls two lowercase hex strings out of it: the amiibo id from offset 84 and a uid built from the
 * first page. Any failed check returns null rather than throwing, so callers test the result for
 * null.
 */
package dev.peanuts.amiibo;

import java.util.Locale;

// Reads an amiibo's id and uid out of a dump. Only dumps of 532, 540 or 572 bytes
// are taken, and only when byte 0 is 0x04 and byte 91 is 0x02 or 0x03.
public final class AmiiboBin {
  // Offset of the eight-byte amiibo id in a dump.
  public static final int ID_AT = 84;
  // Size limit for a dump.
  public static final int MAX = 1024;
  private AmiiboBin() {}

  public static Read read(byte[] dump) {
    if (dump == null || (dump.length != 532 && dump.length != 540 && dump.length != 572)) return null;
    // The first byte has to be 0x04.
    if ((dump[0] & 0xFF) != 0x04) return null;
    // Byte 91 has to be 0x02 or 0x03.
    int type = dump[91] & 0xFF;
    if (type != 0x02 && type != 0x03) return null;
    // The uid is bytes 0 to 2 and 4 to 7, byte 3 left out. The amiibo id is the
    // eight bytes from offset 84.
    byte[] page0 = {dump[0], dump[1], dump[2], dump[4], dump[5], dump[6], dump[7]};
    StringBuilder id = new StringBuilder();
    // Each byte becomes two lowercase hex digits, so the id is always 16 characters, and masking
    // with 0xFF turns a negative byte such as -1 into "ff" instead of a sign-extended value.
    for (int i = 0; i < 8; i++) id.append(String.format(Locale.ROOT, "%02x", dump[84 + i] & 0xFF));
    return new Read(id.toString(), hex(page0));
  }

  /**
   * An empty array gives an empty string, and seven uid bytes give 14 hex digits.
   */
  public static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte v : b) sb.append(String.format(Locale.ROOT, "%02x", v & 0xFF));
    return sb.toString();
  }

  public static final class Read {
    public final String uid, id;
    /**
     * The constructor takes the id first and the uid second, the reverse of the field declaration
     * order, so arguments must be passed in that order.
     */
    Read(String id, String uid) { this.id = id; this.uid = uid; }
  }
}
