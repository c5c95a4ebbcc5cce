package dev.daltavik.android;

import android.app.Application;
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
 * Serves the game's run logs (external files' logs/, where GameActivity writes them) to other
 * apps by file name, under the authority {@code <package>.logs}, and refuses everything but
 * reading.
 */
public final class LogProvider extends ContentProvider {
    /** The package, noted by whichever of onCreate or dir runs first in this process. */
    private static volatile String pkg;

    /** The run logs' folder, made when missing; private files' logs/ without shared storage. */
    public static File dir(Context ctx) {
        pkg = ctx.getPackageName();
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        File dir = new File(base, "logs");
        dir.mkdirs();
        return dir;
    }

    /** The content URI of a log in {@link #dir}. */
    public static Uri uri(File log) {
        String p = pkg;
        if (p == null) {
            // The process name is the package, with ":game" or the like after it.
            p = Application.getProcessName();
            if (p.indexOf(':') >= 0) p = p.substring(0, p.indexOf(':'));
        }
        return Uri.parse("content://" + p + ".logs/" + Uri.encode(log.getName()));
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // One plain file name only: nothing above or beside the logs folder.
        if (uri.getPathSegments().size() != 1 || name.startsWith(".") || name.contains("/")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File log = new File(dir(getContext()), name);
        if (log.isFile()) return log;
        throw new FileNotFoundException(name + ": no longer there");
    }

    @Override public boolean onCreate() {
        pkg = getContext().getPackageName();
        return true;
    }

    @Override public String getType(Uri uri) {
        return "text/plain";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File log;
        try { log = file(uri); } catch (FileNotFoundException missing) { return null; }
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        cursor.addRow(new Object[] { log.getName(), log.length() });
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
