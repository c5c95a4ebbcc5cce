/*
 * Builds content URIs for log bundle files and serves those files to other apps for reading only.
 * uri() puts the encoded file name as the single path segment under the app's authority. file()
 * maps such a URI back to a file in BuildLogShare's output directory once BuildLogBundle.validName
 * accepts the name. openFile and query both resolve through file(), and insert, delete and update
 * always throw.
 */
package dev.peanuts.build;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves build log bundles to other apps by file name, from one directory only, and refuses
 * everything but reading.
 */
public final class BuildLogProvider extends ContentProvider {
    /**
     * uri() builds its URIs from this same string, so the two stay in step.
     */
    public static String authority(Context app) {
        return app.getPackageName() + ".buildlog";
    }

    public static Uri uri(Context app, File log) {
        // Encoding keeps the name in one segment, and getLastPathSegment decodes it again in
        // file().
        return Uri.parse("content://" + authority(app) + "/" + Uri.encode(log.getName()));
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() != 1 || !BuildLogBundle.validName(name)) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File log = new File(BuildLogShare.outDir(getContext()), name);
        // isFile is false for a directory as well as for a missing file.
        if (log.isFile()) return log;
        throw new FileNotFoundException(name + ": no longer there (a build log is kept for a day)");
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return BuildLogBundle.validName(uri.getLastPathSegment()) ? "application/zip" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", throws before the file is looked
        // up.
        if (!"r".equals(mode)) throw new SecurityException("build logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File log;
        // A bad or missing name yields a null cursor here, not an exception.
        try { log = file(uri); } catch (FileNotFoundException missing) { return null; }
        // Fills only the name and size columns and ignores the projection, selection and order.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { log.getName(), log.length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
