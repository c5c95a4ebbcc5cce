package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Reads a game's control.nacp: names, publisher, shown version, languages, icon. */
final class Nacp {
    private Nacp() {}

    static final int SIZE = 0x4000;
    private static final int LANGUAGE_FLAGS = 0x302C, VERSION = 0x3060;

    /** The NACP's languages in its order: {code, name of its icon file}. */
    static final String[][] LANGUAGES = {
            {"en-US", "AmericanEnglish"}, {"en-GB", "BritishEnglish"}, {"ja", "Japanese"},
            {"fr", "French"}, {"de", "German"}, {"es-419", "LatinAmericanSpanish"},
            {"es", "Spanish"}, {"it", "Italian"}, {"nl", "Dutch"}, {"fr-CA", "CanadianFrench"},
            {"pt", "Portuguese"}, {"ru", "Russian"}, {"ko", "Korean"}, {"zh-Hant", "TraditionalChinese"},
            {"zh-Hans", "SimplifiedChinese"}, {"pt-BR", "BrazilianPortuguese"}};

    static final class Control {
        final String title, publisher, version;
        final int languages;
        byte[] icon;

        Control(String title, String publisher, String version, int languages) {
            this.title = title; this.publisher = publisher; this.version = version; this.languages = languages;
        }
    }

    /** The phone's language as a NACP code. */
    static String phoneLanguage() {
        String code = GameLanguage.code(Locale.getDefault().toLanguageTag());
        return code == null ? "en-US" : code;
    }

    static int index(String code) {
        for (int i = 0; i < LANGUAGES.length; i++) if (LANGUAGES[i][0].equals(code)) return i;
        return -1;
    }

    /** The language mask of the folder's control.nacp; 0 when it cannot be read. */
    static int languages(File ctrlDir) {
        if (ctrlDir == null) return 0;
        try {
            byte[] b = Files.readAllBytes(new File(ctrlDir, "control.nacp").toPath());
            return b.length < SIZE ? 0 : parse(b, null).languages;
        } catch (IOException e) {
            return 0;
        }
    }

    /** The folder's control.nacp and the icon in the language asked for; null when unreadable. */
    static Control read(File ctrlDir, String lang) {
        if (ctrlDir == null) return null;
        try {
            byte[] b = Files.readAllBytes(new File(ctrlDir, "control.nacp").toPath());
            if (b.length < SIZE) return null;
            Control c = parse(b, lang);
            // The icon in the language asked for, else the first the folder has.
            int want = index(lang);
            for (int i = -1; i < LANGUAGES.length && c.icon == null; i++) {
                int at = i < 0 ? want : i;
                if (at < 0) continue;
                File icon = new File(ctrlDir, "icon_" + LANGUAGES[at][1] + ".dat");
                if (icon.isFile()) c.icon = Files.readAllBytes(icon.toPath());
            }
            return c;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Parses a NACP: the title and publisher in lang when it has them, else the first it has. */
    static Control parse(byte[] b, String lang) {
        if (b.length < SIZE) throw new IllegalArgumentException("a control.nacp is " + SIZE + " bytes, not " + b.length);
        int want = index(lang);
        String title = null, publisher = null;
        for (int i = -1; i < LANGUAGES.length && title == null; i++) {
            int at = i < 0 ? want : i;
            if (at < 0) continue;
            title = text(b, at * 0x300, 0x200);
            publisher = text(b, at * 0x300 + 0x200, 0x100);
        }
        int mask = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(LANGUAGE_FLAGS);
        return new Control(title, publisher, text(b, VERSION, 0x10), mask);
    }

    private static String text(byte[] b, int at, int max) {
        int end = at;
        while (end < at + max && b[end] != 0) end++;
        String s = new String(b, at, end - at, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? null : s;
    }
}
