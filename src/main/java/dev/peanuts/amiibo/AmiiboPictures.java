package dev.peanuts.amiibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Figure pictures, fetched on demand from the AmiiboAPI image folder. Pictures are opt-in
 * (AmiiboSwitch.picturesOn), stored as PNG files in the app cache and kept decoded in memory. A
 * failed or negative lookup is remembered briefly, so a card the image host does not have costs
 * one request per day, and no request at all while the watch is known to be offline.
 */
public final class AmiiboPictures {

  /**
   * The file the host stores this picture under: the id split after eight characters, with a dash.
   */
  static final String URL =
      "https://raw.githubusercontent.com/N3evin/AmiiboAPI/master/images/icon_%s-%s.png";

  /** Larger downloads are dropped. */
  static final int MAX_BYTES = 4 * 1024 * 1024;

  /** Decoded pictures, bounded by their byte count. */
  private static final LruCache<String, Bitmap> MEM =
      new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          // Counted in bytes, so a 256x256 ARGB_8888 bitmap (262144 bytes) lets about 96 fit in 24
          // MB.
          return value.getByteCount();
        }
      };

  /** Worker threads touch the network. */
  private static final ExecutorService IO = Executors.newFixedThreadPool(3);

  /**
   * Results from the workers are handed to the consumer on the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** One lock per key id, so two cards never fetch the same picture at once. */
  private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();
  /** A not-found picture is not asked again for this long. */
  static final long MISSING_MS = 24L * 60 * 60 * 1000;
  /** After a failure with no response code, every picture waits this long. */
  static final long OFFLINE_MS = 5L * 60 * 1000;

  private AmiiboPictures() {}

  static File dir(Context context) {
    return new File(context.getCacheDir(), "amiibo");
  }

  /**
   * The picture for {@code id10}, decoded for roughly {@code sizePx}. {@code consumer} gets null
   * when there is no picture.
   */
  public static void load(Context context, String id10, int sizePx, Consumer<Bitmap> consumer) {
    if (!AmiiboSwitch.picturesOn(context)) {
      // Off or a cache hit: the consumer runs at once on the calling thread. Otherwise it runs
      // later on the main thread.
      consumer.accept(null);
      return;
    }
    // The size is part of the key, so one picture at two sizes is cached twice.
    String memKey = id10 + "@" + sizePx;
    Bitmap cached = MEM.get(memKey);
    if (cached != null) {
      consumer.accept(cached);
      return;
    }
    // The worker keeps the application context, not the caller's.
    Context app = context.getApplicationContext();
    IO.execute(
        () -> {
          Bitmap bitmap = null;
          try {
            bitmap = decode(file(app, id10), sizePx);
          } catch (RuntimeException decodeFailure) {
            // Any runtime failure still ends in a null for the consumer, so it is always called
            // once.
            Log.w("peanuts", "amiibo picture " + id10, decodeFailure);
          }
          // Nulls are not cached; the next load asks again, limited by the marker files.
          if (bitmap != null) MEM.put(memKey, bitmap);
          final Bitmap result = bitmap;
          MAIN.post(() -> consumer.accept(result));
        });
  }

  /**
   * The picture file for {@code id10}, fetched and stored when needed; null when there is none.
   */
  static File file(Context context, String id10) {
    Object lock = LOCKS.computeIfAbsent(id10, key -> new Object());
    synchronized (lock) {
      File dir = dir(context);
      File image = new File(dir, id10 + ".png");
      File marker = new File(dir, id10 + ".none");
      File offline = new File(dir, ".offline");
      // A zero-length file counts as absent.
      if (image.isFile() && image.length() > 0) return image;
      if (marker.isFile() && System.currentTimeMillis() - marker.lastModified() < MISSING_MS) {
        return null;
      }
      // One marker for all ids: a single offline failure pauses every picture.
      if (offline.isFile() && System.currentTimeMillis() - offline.lastModified() < OFFLINE_MS) {
        return null;
      }
      if (!dir.isDirectory() && !dir.mkdirs()) return null;
      int code = -1;
      HttpURLConnection conn = null;
      try {
        // An id "abcd1234wxyz5678" becomes icon_abcd1234-wxyz5678.png.
        conn = (HttpURLConnection) new URL(String.format(URL, id10.substring(0, 8), id10.substring(8))).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000);
        // Throws with no code when the host cannot be reached, leaving code at -1.
        code = conn.getResponseCode();
        if (code == 404) {
          Files.write(marker.toPath(), new byte[0]);
          return null;
        }
        // Only 404 leaves a marker. Other codes, and an oversized body, are asked again next time.
        if (code != 200) return null;
        // Written under a temporary name and then renamed, so a half-written file never passes the
        // image check above.
        File part = new File(dir, id10 + ".part");
        try (InputStream in = conn.getInputStream()) {
          byte[] bytes = AmiiboImport.read(in, MAX_BYTES);
          if (bytes == null) return null;
          Files.write(part.toPath(), bytes);
        }
        return part.renameTo(image) ? image : null;
      } catch (IOException offlineCandidate) {
        // No response code means the host was not there: remember that for a while, so an amiibo
        // grid does not knock on a closed door for every card.
        if (code < 0) {
          try {
            Files.write(offline.toPath(), new byte[0]);
          } catch (IOException ignored) {
            // The marker is a convenience; without it the next card keeps asking.
          }
        }
        return null;
      } finally {
        if (conn != null) conn.disconnect();
      }
    }
  }

  /**
   * Decode with power-of-two subsampling while the height stays at least {@code targetPx} and the
   * width at least half of it.
   */
  static Bitmap decode(File file, int targetPx) {
    if (file == null) return null;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getPath(), bounds);
    // Height is not positive when the file cannot be decoded.
    if (bounds.outHeight <= 0) return null;
    int sample = 1;
    // For example, a 512x512 picture with targetPx 100 goes 2, then 4, and stops at 8 because 64 <
    // 100. It decodes as 128x128.
    while (bounds.outHeight / (sample * 2) >= targetPx && bounds.outWidth / (sample * 2) >= targetPx / 2) {
      sample *= 2;
    }
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getPath(), opts);
  }
}
