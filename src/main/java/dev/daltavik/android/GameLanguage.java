package dev.daltavik.android;

import java.util.Locale;

final class GameLanguage {

    /**
     * CODES and NAMES are parallel: NAMES[i] is the English name of CODES[i], and name() relies on
     * that, so entries must be added or moved in both at once.
     */
    static final String[] CODES = {"en-US", "en-GB", "ja", "fr", "fr-CA", "de", "it", "es",
            "es-419", "nl", "pt", "pt-BR", "ru", "ko", "zh-Hans", "zh-Hant", "pl", "th"};
    static final String[] NAMES = {"English (US)", "English (UK)", "Japanese", "French",
            "French (Canada)", "German", "Italian", "Spanish (Spain)", "Spanish (Latin America)",
            "Dutch", "Portuguese", "Portuguese (Brazil)", "Russian", "Korean",
            "Chinese (Simplified)", "Chinese (Traditional)", "Polish", "Thai"};

    private GameLanguage() {}

    /** The console code of a phone language tag, or null when
     * the language has no console counterpart. */
    static String code(String phone) {
        if (phone == null) return null;
        // An underscore is taken as a hyphen, so "en_GB" splits like "en-GB". A null tag returns
        // null above, and a tag with no known base falls to the default case below.
        String[] parts = phone.replace('_', '-').split("-");
        String base = parts[0].toLowerCase(Locale.ROOT);
        String script = "";
        String region = "";
        for (int i = 1; i < parts.length; i++) {
            // A four-letter subtag counts as the script only before any region. The first two- or
            // three-letter subtag after it is the region, so "zh-Hant-TW" gives script "hant" and
            // region "tw", and "es-419" gives region "419".
            if (parts[i].length() == 4 && script.isEmpty() && region.isEmpty()) {
                script = parts[i].toLowerCase(Locale.ROOT);
            } else if ((parts[i].length() == 2 || parts[i].length() == 3) && region.isEmpty()) {
                region = parts[i].toLowerCase(Locale.ROOT);
            }
        }
        switch (base) {
            case "en":
                // English with no region, or with US, CA or PH, maps to en-US. Any other region,
                // such as "en-AU", maps to en-GB.
                return region.isEmpty() || region.equals("us") || region.equals("ca")
                        || region.equals("ph") ? "en-US" : "en-GB";
            case "fr":
                return region.equals("ca") ? "fr-CA" : "fr";
            case "de":
                return "de";
            case "it":
                return "it";
            case "es":
                // Any Spanish region other than Spain, such as "es-MX" or "es-419", maps to
                // es-419.
                return region.isEmpty() || region.equals("es") ? "es" : "es-419";
            case "nl":
                return "nl";
            case "pt":
                return region.equals("br") ? "pt-BR" : "pt";
            case "ru":
                return "ru";
            case "ja":
                return "ja";
            case "ko":
                return "ko";
            case "zh":
                // An explicit script wins over the region, so "zh-Hans-HK" gives zh-Hans, while
                // "zh-HK" with no script gives zh-Hant.
                return script.equals("hant") || (script.isEmpty()
                        && (region.equals("tw") || region.equals("hk") || region.equals("mo")))
                        ? "zh-Hant" : "zh-Hans";
            case "pl":
                return "pl";
            case "th":
                return "th";
            default:
                return null;
        }
    }

    /** The English name of a code, or the code itself when it is unknown. */
    static String name(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return NAMES[i];
        return code;
    }

    /** The DM_LANG setting for a title: the explicit pick, else the phone's
     * language; null when neither gives a console language. */
    static String env(String pick, String phone) {
        return env(pick, phone, 0);
    }

    /** Like env, but the language is snapped to the ones the game offers
     * (bit i = Nacp.LANGUAGES index i), falling back to US English. */
    static String env(String pick, String phone, int available) {
        String code = pick != null ? pick : code(phone);
        // This fallback applies only when the game's language mask is known. With a mask of 0 the
        // result stays null and no DM_LANG is set.
        if (code == null && available != 0) code = "en-US";
        code = supported(code, available);
        return code == null ? null : "DM_LANG=" + code;
    }

    /** Snap a chosen language to one the game really has: the exact
     * code when it is offered, else the game's own language in the same
     * family, else whichever one comes first. Null in, null out. */
    static String supported(String code, int available) {
        if (code == null || available == 0) return code;
        int exact = index(code);
        // A code that is not in Nacp.LANGUAGES is kept only when the mask has a bit set past the
        // table's last index. A known code is kept when its own bit is set.
        if ((exact < 0 && available >>> Nacp.LANGUAGES.length != 0)
                || (exact >= 0 && ((available >> exact) & 1) != 0)) return code;
        // The family is the text before the first hyphen, so "pt-BR" can fall back to the game's
        // "pt" and "fr-CA" to "fr".
        String family = code.split("-", 2)[0];
        for (int i = 0; i < Nacp.LANGUAGES.length; i++) {
            if (((available >> i) & 1) != 0
                    && Nacp.LANGUAGES[i][0].split("-", 2)[0].equals(family))
                return Nacp.LANGUAGES[i][0];
        }
        for (int i = 0; i < Nacp.LANGUAGES.length; i++) {
            if (((available >> i) & 1) != 0) return Nacp.LANGUAGES[i][0];
        }
        // This is reached only when no bit within the table's range is set, so the code passes
        // through unchanged.
        return code;
    }

    /** The position of a code in Nacp.LANGUAGES, or -1. */
    private static int index(String code) {
        for (int i = 0; i < Nacp.LANGUAGES.length; i++) {
            if (Nacp.LANGUAGES[i][0].equals(code)) return i;
        }
        return -1;
    }

    /** The row label for a pick, or for the phone's language when there is none. */
    static String label(String pick, String phone) {
        if (pick != null) return name(pick);
        String c = code(phone);
        // When the phone language has no console counterpart, the label names English (US), which
        // matches the fallback env() uses when a mask is given.
        return "Phone's language · " + (c != null ? name(c) : "not a console language, so English (US)");
    }
}
