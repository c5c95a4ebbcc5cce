package dev.peanuts.amiibo;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Describes an owned amiibo as {@code key=value} lines.
 */
public final class AmiiboTag {

    private AmiiboTag() {}

    /** What to write on the back of the amiibo, one {@code key=value} per line. */
    public static String describe(AmiiboStore.Own own, AmiiboDb.Amiibo model, byte[] mii,
                           String title, long now) {
        StringBuilder sb = new StringBuilder();
        sb.append("key=").append(own.key).append('\n');
        sb.append("id=").append(own.id).append('\n');
        sb.append("uid=").append(own.uid).append('\n');
        sb.append("name=").append(fit(model.nickname(), 40)).append('\n');
        // A Mii is written only when it is exactly 88 bytes.
        if (mii != null && mii.length == 88) {
            sb.append("mii=").append(AmiiboBin.hex(mii)).append('\n');
        }
        // Falls back to now when no positive added time is recorded.
        sb.append("created=").append(day(own.added > 0 ? own.added : now)).append('\n');
        String[] common = AmiiboStore.common(own);
        sb.append("writes=").append(common[0]).append('\n');
        // common[1] is optional, while writes is always written.
        if (common[1] != null) {
            sb.append("written=").append(common[1]).append('\n');
        }
        sb.append("today=").append(day(now)).append('\n');
        // Where it lives.
        sb.append("dir=").append(own.dir.getAbsolutePath()).append('\n');
        if (title != null) sb.append("title=").append(title.toUpperCase(Locale.ROOT)).append('\n');
        // Each non-empty area of at most 216 bytes, as its access id and hex data.
        for (AmiiboStore.Area h : AmiiboStore.areas(own)) {
            // Empty areas and areas over 216 bytes are left out entirely, not cut short.
            if (h.data.length == 0 || h.data.length > 216) continue;
            sb.append("area=").append(h.access).append(':')
              .append(AmiiboBin.hex(h.data)).append('\n');
        }
        return sb.toString();
    }

    /** {@code s} on one line, cut by whole code points until it fits {@code max} UTF-8 bytes. */
    static String fit(String s, int max) {
        if (s == null) s = "";
        // Only \n is replaced, so the value stays on one key=value line.
        s = s.replace('\n', ' ');
        while (s.getBytes(StandardCharsets.UTF_8).length > max) {
            // Drops the last code point per pass, so a surrogate pair is never split. For example,
            // 41 ASCII characters lose one and end at 40 bytes.
            s = s.substring(0, s.offsetByCodePoints(0, s.codePointCount(0, s.length()) - 1));
        }
        return s;
    }

    static String day(long ms) {
        // A new formatter on each call, so no SimpleDateFormat instance is shared. The date
        // follows the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        return f.format(new Date(ms));
    }
}
