package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reads that use {@code readAllBytes} and {@code readNBytes} from API 33 on, and a plain read loop below it.
 */
public final class Streams {
  private Streams() {}

  /** The platform's version, read once, reflectively. */
  static final int SDK = sdk();

  /**
   * On a plain JVM this answers Integer.MAX_VALUE, so every SDK >= 33 check takes the library
   * path.
   */
  private static int sdk() {
    try {
      return Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError unknown) {
      // no Android build class (a plain JVM): the stream methods are there, so take the newest path
      return Integer.MAX_VALUE;
    }
  }

  /** Like {@link InputStream#readAllBytes()}, at every API this ships to. */
  public static byte[] readAll(InputStream in) throws IOException {
    // readAllBytes and readNBytes are on Android only from API 33.
    if (SDK >= 33) return in.readAllBytes();
    return loop(in, Integer.MAX_VALUE);
  }

  /** Like {@link InputStream#readNBytes(int)}, at every API this ships to. */
  public static byte[] readUpTo(InputStream in, int len) throws IOException {
    if (SDK >= 33) return in.readNBytes(len);
    return loop(in, len);
  }

  /**
   * Like {@link InputStream#readNBytes(byte[], int, int)}, at every API this ships to. Fills
   * {@code buf[off..off+len)} exactly or to the end of the stream, and answers how much it read.
   */
  public static int readInto(InputStream in, byte[] buf, int off, int len) throws IOException {
    if (SDK >= 33) return in.readNBytes(buf, off, len);
    return loopInto(in, buf, off, len);
  }

  /** readInto's fallback loop for platforms before API 33. */
  static int loopInto(InputStream in, byte[] buf, int off, int len) throws IOException {
    // len > buf.length - off is used in place of off + len > buf.length, which could overflow.
    // With off >= 0 the subtraction cannot.
    if (off < 0 || len < 0 || len > buf.length - off) {
      throw new IndexOutOfBoundsException();
    }
    int done = 0;
    while (done < len) {
      int n = in.read(buf, off + done, len - done);
      // -1 ends the loop and the short count is returned. len 0 returns 0 without a read.
      if (n < 0) break;
      done += n;
    }
    return done;
  }

  /** Reads up to {@code len} bytes, or to the end of the stream, for platforms before API 33. */
  static byte[] loop(InputStream in, int len) throws IOException {
    // A negative len is refused here, as readNBytes(int) refuses it.
    if (len < 0) throw new IllegalArgumentException("len < 0");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int done = 0;
    while (done < len) {
      // Each read is capped at what is left. len 10000 reads at most 8192, then at most 1808.
      int n = in.read(buf, 0, Math.min(buf.length, len - done));
      if (n < 0) break;
      out.write(buf, 0, n);
      done += n;
    }
    return out.toByteArray();
  }
}
