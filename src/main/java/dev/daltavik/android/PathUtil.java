package dev.daltavik.android;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/** The file path behind a storage document or tree URI, where the phone's storage has one. */
final class PathUtil {
    private PathUtil() {}

    private static final String EXTERNAL = "com.android.externalstorage.documents";

    /** A picked document's path, or null when it is not a file on local storage. */
    static String documentToPath(Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        try {
            return idToPath(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A picked folder's path, or null. */
    static String treeToPath(Uri uri) {
        if (uri == null) return null;
        try {
            // ".../tree/<id>" or, for a folder inside it, ".../tree/<id>/document/<id>".
            java.util.List<String> parts = uri.getPathSegments();
            String id = parts.size() >= 4 && "document".equals(parts.get(2))
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            return idToPath(uri.getAuthority(), id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** "primary:Games/x" or "1234-ABCD:x" of the storage provider; "raw:/path" of Downloads. */
    private static String idToPath(String authority, String id) {
        if (id == null) return null;
        if (id.startsWith("raw:")) return id.substring(4);
        if (!EXTERNAL.equals(authority)) return null;
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon), rest = id.substring(colon + 1);
        File root = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory()
                : new File("/storage", volume);
        return rest.isEmpty() ? root.getPath() : new File(root, rest).getPath();
    }
}
