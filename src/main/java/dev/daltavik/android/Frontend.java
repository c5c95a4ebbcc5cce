package dev.daltavik.android;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

/** What a frontend sends: a title id, a file:// URI or a path, spelled one way. */
final class Frontend {
    private Frontend() {}

    /** 16 hex digits in upper case, or null. */
    static String titleId(String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        return t.matches("[0-9A-Fa-f]{16}") ? t.toUpperCase(Locale.ROOT) : null;
    }

    /** The path with the phone's other names of its own storage made one. */
    static String normal(String path) {
        String p = path.trim();
        String primary = "/storage/emulated/0";
        for (String alias : new String[] {"/sdcard", "/mnt/sdcard", "/storage/self/primary",
                "/mnt/user/0/primary", "/data/media/0"}) {
            if (p.equals(alias) || p.startsWith(alias + "/")) return primary + p.substring(alias.length());
        }
        return new File(p).getPath();
    }

    /** The path of a file:// URI, decoded. */
    static String fileUri(String uri) {
        return Uri.parse(uri).getPath();
    }

    /** A path that a content URI carries in its own path ("…/storage/…", "…/primary:…"), or null. */
    static String embeddedPath(String uriPath) {
        if (uriPath == null) return null;
        for (String root : new String[] {"/storage/", "/sdcard/", "/mnt/"}) {
            int at = uriPath.indexOf(root);
            if (at >= 0) return uriPath.substring(at);
        }
        int primary = uriPath.indexOf("primary:");
        if (primary >= 0) return "/storage/emulated/0/" + uriPath.substring(primary + 8);
        return null;
    }
}
