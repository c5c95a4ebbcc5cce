/*
 * Serves a test folder through a content provider as the phone's primary storage documents.
 * `serve` stores the folder in the static `root` and registers the provider under `AUTHORITY`, so
 * it must run before any query or open. `query` and `openFile` both turn the URI's document id
 * into a file through `file`. `query` answers one row for the document, or one row per entry when
 * the URI's last segment is "children".
 */
package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test input: the phone's storage provider over a folder, with documents "primary:<path>", as
 * the folder picker hands them out (tree/&lt;id&gt;/document/&lt;id&gt;[/children]).
 */
public class PhoneStorage extends ContentProvider {
    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Shared by `serve` and every provider instance; a later `serve` points all lookups at the new
     * folder.
     */
    static File root;

    /** Serves the folder as the phone's primary storage. */
    static void serve(File folder) {
        root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(PhoneStorage.class).create(info);
    }

    /**
     * The id "primary:" is exactly 8 characters and maps to `root` itself; "primary:games/a" maps
     * to root/games/a. A null id or one without the prefix throws, which `query` turns into a null
     * cursor and `openFile` passes on.
     */
    private static File file(String id) throws FileNotFoundException {
        if (id == null || !id.startsWith("primary:")) throw new FileNotFoundException(id);
        return id.length() == 8 ? root : new File(root, id.substring(8));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A null projection falls back to these four columns, which are the columns every row
        // fills.
        String[] columns = projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};
        MatrixCursor c = new MatrixCursor(columns);
        List<String> path = uri.getPathSegments();
        String id = DocumentsContract.getDocumentId(uri);
        try {
            File f = file(id);
            // `listFiles` gives null for a plain file or an unreadable folder; the loop below
            // reads that as no rows.
            File[] rows = "children".equals(path.get(path.size() - 1)) ? f.listFiles() : new File[] {f};
            for (File r : rows == null ? new File[0] : rows) {
                // Child ids join with a slash except after the colon: "primary:" with "a" gives
                // "primary:a", and "primary:games" with "a" gives "primary:games/a". The
                // document's own row keeps the id it was asked for.
                String rid = r == f ? id : id + (id.endsWith(":") ? "" : "/") + r.getName();
                MatrixCursor.RowBuilder b = c.newRow();
                b.add(Document.COLUMN_DOCUMENT_ID, rid).add(Document.COLUMN_DISPLAY_NAME, r.getName())
                        .add(Document.COLUMN_MIME_TYPE, r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, r.length());
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever `mode` asks for.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
