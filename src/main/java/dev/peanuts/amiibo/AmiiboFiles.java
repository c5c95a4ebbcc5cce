package dev.peanuts.amiibo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Imports amiibo files from documents the user picked: .bin files as stored, .zip archives with
 * every .bin inside, and picked folders with their subfolders.
 */
public final class AmiiboFiles {

  /** How deep into subfolders we go. */
  static final int DEPTH = 6;

  private AmiiboFiles() {}

  /** The picker hands over files: one entry per pick. */
  public static AmiiboImport.Result files(Context context, List<Uri> uris) {
    AmiiboImport.Result result = new AmiiboImport.Result();
    // The name is looked up before the stream is opened, so one() can choose between zip, bin and
    // ignore by extension.
    for (Uri uri : uris) one(context, uri, name(context, uri), result);
    return result;
  }

  /** A picked folder, and every subfolder under it up to {@link #DEPTH}. */
  public static AmiiboImport.Result folder(Context context, Uri tree) {
    AmiiboImport.Result result = new AmiiboImport.Result();
    String root;
    try {
      root = DocumentsContract.getTreeDocumentId(tree);
    } catch (RuntimeException e) {
      // Not a tree URI: nothing is imported, and words() reports "No amiibo found there."
      return result;
    }
    walk(context, tree, root, 0, result);
    return result;
  }

  private static void walk(
      Context context, Uri tree, String documentId, int depth, AmiiboImport.Result result) {
    // The picked folder is depth 0, so folders up to six levels below it are read.
    if (depth > DEPTH) return;
    ContentResolver resolver = context.getContentResolver();
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
    String[] want = {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
    };
    try (Cursor cursor = resolver.query(children, want, null, null, null)) {
      // A null cursor means the provider gave no listing, and nothing is counted for it.
      while (cursor != null && cursor.moveToNext()) {
        String childId = cursor.getString(0);
        String name = cursor.getString(1);
        String mime = cursor.getString(2);
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          walk(context, tree, childId, depth + 1, result);
        } else {
          // Files are addressed through the tree so the grant on the picked folder covers them.
          // Order follows the provider, unsorted.
          one(context, DocumentsContract.buildDocumentUriUsingTree(tree, childId), name, result);
        }
      }
    } catch (RuntimeException ignored) {
      // A folder we will not read is skipped, not fatal. The rest of the import goes on.
    }
  }

  /** One document: a .bin as stored, a .zip expanded, anything else not ours. */
  private static void one(Context context, Uri uri, String name, AmiiboImport.Result result) {
    // A null name becomes "", which passes the .bin test below.
    String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // A provider may give no stream: counted as skipped.
      if (in == null) {
        result.skipped++;
        return;
      }
      if (lower.endsWith(".zip")) {
        AmiiboImport.zip(context.getFilesDir(), in, result);
        return;
      }
      // Other extensions are ignored without being counted as skipped.
      if (!lower.endsWith(".bin") && !lower.isEmpty()) return;
      // A document with no name is read as a .bin too. The read is bounded to 1 KB, because a
      // picked file may be anything.
      byte[] bytes = AmiiboImport.read(in, 1024);
      // Null means more than 1024 bytes.
      if (bytes == null) {
        result.skipped++;
        return;
      }
      AmiiboImport.bytes(context.getFilesDir(), name, bytes, result);
    } catch (IOException | RuntimeException e) {
      // A failing document costs one skip; the remaining picks still import.
      result.skipped++;
    }
  }

  /** A picked file's display name, or its last path segment when the provider gives none. */
  private static String name(Context context, Uri uri) {
    try (Cursor cursor =
        context
            .getContentResolver()
            .query(
                uri, new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                null, null, null)) {
      // The provider may return a null name here; one() treats that like an empty name.
      if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
    } catch (RuntimeException ignored) {
      // A provider that fails the query: the last path segment will do.
    }
    String last = uri.getLastPathSegment();
    // For example "Download/mario.bin" gives "mario.bin".
    return last == null ? "" : AmiiboImport.leaf(last);
  }
}
