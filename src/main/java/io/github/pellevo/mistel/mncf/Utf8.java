/*
 * Checks that a byte array is well-formed UTF-8 and returns a readable reason for the first error,
 * or null. It walks the array one sequence at a time. The lead byte sets the number of
 * continuation bytes and the allowed range of the first one, which excludes overlong forms,
 * surrogates and code points above U+10FFFF.
 */
package io.github.pellevo.mistel.mncf;

/** UTF-8 checks for raw bytes. */
final class Utf8 {

    private Utf8() {
    }

    /** Returns null when data is valid non-overlong UTF-8, else a reason. */
    static String check(byte[] data) {
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xff;
            if (b < 0x80) {
                i++;
                continue;
            }
            int extra;
            int lo;
            int hi;
            // The lead bytes 0xC0 and 0xC1 are excluded because they can only start overlong
            // two-byte forms. Lead bytes 0xF5 and above also fall through to the error below.
            if (b >= 0xc2 && b <= 0xdf) {
                extra = 1;
                lo = 0x80;
                hi = 0xbf;
            } else if (b >= 0xe0 && b <= 0xef) {
                extra = 2;
                lo = 0x80;
                hi = 0xbf;
                // With E0, a second byte of A0 or more rules out overlong three-byte forms. With
                // ED, a cap of 9F excludes surrogates, so ED A0 80 is rejected.
                if (b == 0xe0) {
                    lo = 0xa0;
                } else if (b == 0xed) {
                    hi = 0x9f;
                }
            } else if (b >= 0xf0 && b <= 0xf4) {
                extra = 3;
                lo = 0x80;
                hi = 0xbf;
                // With F0, a second byte of 90 or more rules out overlong four-byte forms. With
                // F4, a cap of 8F stops at U+10FFFF.
                if (b == 0xf0) {
                    lo = 0x90;
                } else if (b == 0xf4) {
                    hi = 0x8f;
                }
            } else {
                return "invalid start byte at byte " + i;
            }
            for (int k = 1; k <= extra; k++) {
                int at = i + k;
                if (at >= data.length) {
                    return "unexpected end of data at byte " + i;
                }
                int c = data[at] & 0xff;
                // Only the first continuation byte gets the narrowed range, and later ones accept
                // 80..BF. The error position reported is the lead byte, not the bad byte.
                if (c < (k == 1 ? lo : 0x80) || c > (k == 1 ? hi : 0xbf)) {
                    return "invalid continuation byte at byte " + i;
                }
            }
            i += extra + 1;
        }
        return null;
    }
}
