package dev.peanuts.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Custom theme's settings: the ground, the accent, a plain colour or a
 * picture as fill, and the dim painted over it; plus a zip bundle to export
 * and import them.
 */
final class CustomTheme {
  /** The longer edge nothing of the picture is stored above. */
  private static final int PICTURE_PX = 2048;
  private static final String PREFERENCES = "peanuts_custom";
  private static final String TAG = "PeanutsCustom";
  private static final String FILE = "custom.json";
  private static final String IMAGE = "picture.jpg";
  /** The most bytes read from any one stream. */
  private static final int MAX_BYTES = 40 * 1024 * 1024;
  /** The grounds' names, with their background and quiet colours in the same order. */
  static final String[] GROUNDS = {"charcoal", "midnight", "forest", "light"};
  static final int[] GROUND_BG = {0xFF0E0D0C, 0xFF0B1020, 0xFF0C1511, 0xFFF4F1EC};
  static final int[] GROUND_QUIET = {0xFFB8AFA3, 0xFFA9B4C8, 0xFFA6B8AD, 0xFF59606A};

  static final String[] ACCENTS = {
      "yellow", "orange", "coral", "pink", "violet", "blue", "cyan", "green", "lime", "silver"};
  /** The accents' colours, in the order {@link #ACCENTS} keeps them. */
  static final int[] ACCENT_COLOURS = {
      0xFFFFD43B, 0xFFFF9F5A, 0xFFFF8A7A, 0xFFFF8FC8,
      0xFFB9A4FF, 0xFF8DB8FF, 0xFF6FD8E8, 0xFF8EDDB0,
      0xFFCBE36A, 0xFFE4E0D8};

  static final String PICTURE = "picture";
  static final String COLOUR = "colour";

  /** The Custom page's colour swatches. */
  static final int[] COLOURS = {
      0xFF2B3A55, 0xFF1F4E5F, 0xFF2F5D3A, 0xFF5C4A1E,
      0xFF6B2E2E, 0xFF5A2D5E, 0xFF3B3355, 0xFF3A3A3A,
      0xFFC9D6E8, 0xFFE8D9C4, 0xFFD5E8D4, 0xFFF0D3DC};
  /** The swatches' English names, in the order {@link #COLOURS} keeps them. */
  static final String[] COLOUR_NAMES = {
      "Slate", "Teal", "Pine", "Bronze", "Brick", "Plum", "Iris", "Graphite",
      "Mist", "Sand", "Sage", "Rose"};

  private CustomTheme() {}

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static String ground(Context c) { return known(prefs(c).getString("ground", GROUNDS[0]), GROUNDS); }
  static String accent(Context c) { return known(prefs(c).getString("accent", "cyan"), ACCENTS); }
  static String kind(Context c) {
    // Anything other than PICTURE reads as COLOUR.
    return PICTURE.equals(prefs(c).getString("kind", COLOUR)) ? PICTURE : COLOUR;
  }

  /** The plain fill colour, always opaque. */
  static int colour(Context c) { return prefs(c).getInt("colour", COLOURS[0]) | 0xFF000000; }

  /** Whether one picture spans the whole page rather than each slot. */
  static boolean both(Context c) { return prefs(c).getBoolean("both", true); }

  /** Whether the light ground is chosen. */
  static boolean light(Context c) { return "light".equals(ground(c)); }

  static void ground(Context c, String ground) {
    prefs(c).edit().putString("ground", known(ground, GROUNDS)).apply();
  }

  static void accent(Context c, String accent) {
    prefs(c).edit().putString("accent", known(accent, ACCENTS)).apply();
  }

  static void kind(Context c, String kind) {
    prefs(c).edit().putString("kind", PICTURE.equals(kind) ? PICTURE : COLOUR).apply();
    changed();
  }

  static void colour(Context c, int colour) {
    // Choosing a colour also switches the fill to colour.
    prefs(c).edit().putInt("colour", colour).putString("kind", COLOUR).apply();
    changed();
  }

  static void both(Context c, boolean both) {
    prefs(c).edit().putBoolean("both", both).apply();
    changed();
  }

  /** The name with its first letter upper-cased. */
  static String style(String name) {
    // name must not be empty: substring(0, 1) throws on "".
    return name.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + name.substring(1);
  }

  static String known(String stored, String[] all) {
    for (String candidate : all) if (candidate.equals(stored)) return candidate;
    // null or unknown values fall back to the first entry.
    return all[0];
  }

  /** The chosen ground's index in {@link #GROUNDS}. */
  private static int groundIndex(Context c) {
    // Never -1, since ground() passes through known.
    return Arrays.asList(GROUNDS).indexOf(ground(c));
  }

  /** The dim painted over the fill: the stored one, never below {@link #least}. */
  static float dim(Context c) {
    // A stored dim below the ground's least is raised to it, not rejected.
    return Math.max(least(c), prefs(c).getFloat("dim", 0f));
  }

  /**
   * The least dim this ground needs over the fill so text over it stays
   * readable. For a picture it is measured once per ground and stored.
   */
  static float least(Context c) {
    int index = groundIndex(c);
    if (COLOUR.equals(kind(c))) {
      // A plain colour is measured on every call and never stored.
      return Shade.least(colour(c), GROUND_BG[index], GROUND_QUIET[index]);
    }
    String key = "least_" + GROUNDS[index];
    float stored = prefs(c).getFloat(key, -1f);
    // -1 marks a ground not yet measured. Any stored value of 0 or more is reused until setPicture
    // clears it.
    if (stored >= 0f) return stored;
    Bitmap picture = picture(c);
    // Nothing is stored while the picture can't be read, so it is measured once it reappears.
    if (picture == null) return 0f;
    float need = Shade.least(picture, GROUND_BG[index], GROUND_QUIET[index]);
    prefs(c).edit().putFloat(key, need).apply();
    return need;
  }

  /** Store the dim, clamped to 0..0.95. */
  static void dim(Context c, float dim) {
    // NaN survives both max and min and is stored as is.
    prefs(c).edit().putFloat("dim", Math.max(0f, Math.min(0.95f, dim))).apply();
    changed();
  }

  static File pictureFile(Context c) {
    return new File(new File(c.getFilesDir(), "peanuts-theme"), "custom.jpg");
  }

  /** The one bitmap, cached; nulled and rebuilt when the file changes under it. */
  private static Bitmap shown;
  /**
   * Starts at -1, which differs from the 0 of a missing file, so the first call sets shown.
   */
  private static long shownStamp = -1;

  /** Decoded again whenever the file's time or size changed. */
  static synchronized Bitmap picture(Context c) {
    File file = pictureFile(c);
    // A missing file gives stamp 0 and so a null bitmap. Any change to the file's time or size
    // gives a new stamp, and the file is decoded again.
    long stamp = file.isFile() ? file.lastModified() ^ file.length() : 0;
    if (stamp != shownStamp) {
      shownStamp = stamp;
      shown = stamp == 0 ? null : BitmapFactory.decodeFile(file.getPath());
    }
    return shown;
  }

  /**
   * Store a picture: decoded, its longer edge brought to {@link #PICTURE_PX},
   * written as JPEG and swapped in whole. The dim and the stored least values
   * start over.
   */
  static boolean setPicture(Context c, InputStream in) throws IOException {
    byte[] bytes = readCapped(in);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = 1;
    // Halves the decode while the halved edge still reaches PICTURE_PX, so the decoded edge never
    // drops below it before fit. A 9000 px edge gives 4500, then 2250, then stops at 1125:
    // inSampleSize 4 decodes 2250 px, and fit takes that to 2048.
    while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= PICTURE_PX)
      options.inSampleSize *= 2;
    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    if (image == null) return false;
    image = Shade.fit(image, PICTURE_PX);

    File file = pictureFile(c);
    // The JPEG goes to a .new file first and is renamed over the old one, so the file is swapped
    // in whole. If the rename fails, the old picture stays.
    File partial = new File(file.getPath() + ".new");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(partial)) {
      if (!image.compress(Bitmap.CompressFormat.JPEG, 90, out))
        throw new IOException("JPEG");
    }
    if (!partial.renameTo(file)) {
      partial.delete();
      throw new IOException("rename " + partial.getName());
    }

    // The dim and the least values belonged to the old picture, so they are dropped. missing_told
    // is reset so that a later loss of this picture is reported again.
    SharedPreferences.Editor edit = prefs(c).edit()
        .putString("kind", PICTURE)
        .remove("dim")
        .putBoolean("missing_told", false)
        .putBoolean("had_picture", true);
    for (String ground : GROUNDS) edit.remove("least_" + ground);
    edit.apply();
    changed();
    return true;
  }

  /** Read the whole stream, refusing more than {@link #MAX_BYTES}. */
  static byte[] readCapped(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int length;
    // read returns -1 at the end. The cap is checked after each chunk, so up to one 64 KB buffer
    // past MAX_BYTES is held before the throw.
    while ((length = in.read(buffer)) > 0) {
      out.write(buffer, 0, length);
      if (out.size() > MAX_BYTES) throw new IOException("larger than 40 MB");
    }
    return out.toByteArray();
  }

  /** Whether a picture was chosen before but its file can no longer be read. */
  static boolean missing(Context c) {
    return PICTURE.equals(kind(c)) && picture(c) == null
        && prefs(c).getBoolean("had_picture", false);
  }

  /**
   * The accents to offer for the picture: its most common saturated hues, up
   * to three, with silver added when none stands out or the picture is
   * mostly grey.
   */
  static List<String> suggested(Context c) {
    List<String> suggested = new ArrayList<>();
    Bitmap picture = picture(c);
    if (picture == null || !PICTURE.equals(kind(c))) return suggested;
    Bitmap small = Shade.fit(picture, 48);
    int width = small.getWidth();
    int height = small.getHeight();
    int[] pixels = new int[width * height];
    small.getPixels(pixels, 0, width, 0, 0, width, height);

    float[] hsv = new float[3];
    int[] votes = new int[ACCENTS.length];
    int greys = 0;
    for (int colour : pixels) {
      Color.colorToHSV(colour, hsv);
      // Pixels with saturation or brightness under 0.25 count as grey and never vote for a hue.
      if (hsv[1] < 0.25f || hsv[2] < 0.25f) greys++;
      else votes[nearest(hsv[0])]++;
    }
    // A hue must carry a real share of the image to be worth offering.
    for (int round = 0; round < 3; round++) {
      int top = -1;
      for (int i = 0; i < votes.length; i++)
        if (votes[i] > 0 && (top < 0 || votes[i] > votes[top])) top = i;
      // A hue needs at least 1/40 of the pixels. 1728 pixels, for example, need 43 votes.
      if (top < 0 || votes[top] < pixels.length / 40) break;
      suggested.add(ACCENTS[top]);
      votes[top] = 0;
    }
    // Silver is added when more than three quarters of the pixels are grey, even after other hues.
    if (suggested.isEmpty() || greys > pixels.length * 3 / 4)
      suggested.add("silver");
    return suggested;
  }

  /** The accent whose colour sits nearest the given hue. */
  private static int nearest(float hue) {
    float closest = 999, diff;
    float[] hsv = new float[3];
    int index = 0;
    for (int i = 0; i < ACCENT_COLOURS.length; i++) {
      if ("silver".equals(ACCENTS[i])) continue;             // greys are counted apart
      Color.colorToHSV(ACCENT_COLOURS[i], hsv);
      diff = Math.abs(hsv[0] - hue);
      // Hue wraps at 360, so 350 and 10 are 20 apart, not 340.
      diff = Math.min(diff, 360 - diff);
      if (diff < closest) { closest = diff; index = i; }
    }
    return index;
  }

  /** Paint the ground, the fill and the dim over one slot of the canvas. */
  static void paint(Canvas canvas, Context c, float x, float y,
      float pictureWidth, float pictureHeight, float width, float height) {
    int index = groundIndex(c);
    RectF slot = new RectF(x, y, x + width, y + height);
    fill.setColor(GROUND_BG[index]);
    // The ground goes down first, so it shows wherever the fill leaves gaps, or alone when the
    // picture is gone.
    canvas.drawRect(slot, fill);

    if (COLOUR.equals(kind(c))) {
      fill.setColor(colour(c));
      canvas.drawRect(slot, fill);
    } else {
      Bitmap picture = picture(c);
      if (picture == null) {
        if (missing(c)) toldMissing(c);                    // the paint is the ground's own
        return;
      }
      // With both, one picture spans the whole page; otherwise it covers this slot alone.
      if (both(c)) Shade.cover(canvas, picture, new RectF(0, 0, pictureWidth, pictureHeight), bitmapPaint);
      else Shade.cover(canvas, picture, slot, bitmapPaint);
    }
    // The dim becomes the alpha over the ground's own colour. A dim of 0.5 gives round(127.5) =
    // 128, alpha 0x80. The highest, 0.95, gives 242.
    fill.setColor((Math.round(dim(c) * 255f) << 24) | (GROUND_BG[index] & 0xFFFFFF));
    canvas.drawRect(slot, fill);
  }

  private static final Paint fill = new Paint();
  private static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

  /** Posts to the main thread. */
  private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());

  /** Tell the owner, once, that the picture is gone. */
  private static void toldMissing(Context c) {
    if (prefs(c).getBoolean("missing_told", false)) return;
    // The flag is stored before the toast is posted, so further paints don't post again.
    prefs(c).edit().putBoolean("missing_told", true).apply();
    android.util.Log.w(TAG, "Custom's picture is gone: " + pictureFile(c));
    // Only the application context goes into the posted toast.
    Context app = c.getApplicationContext();
    UI.post(() -> Toast.makeText(app,
        "Custom's picture is no longer here. Choose it again in Settings \u203a App \u203a Look \u203a "
            + "Theme.", Toast.LENGTH_LONG).show());
  }

  static void changed() { Backdrop.redraw(); }

  /** Write custom.json and, when the picture's file exists, picture.jpg into a zip. */
  static void export(Context c, OutputStream out) throws IOException {
    JSONObject meta = new JSONObject();
    try {
      meta.put("version", 1)
          .put("ground", ground(c))
          .put("accent", accent(c))
          .put("kind", kind(c))
          .put("colour", String.format(java.util.Locale.ROOT, "#%06X",
              colour(c) & 0xFFFFFF))
          .put("both", both(c))
          .put("dim", prefs(c).getFloat("dim", 0f));
    } catch (JSONException e) { throw new IOException(e); }
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      zip.putNextEntry(new ZipEntry(FILE));
      zip.write(meta.toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      zip.closeEntry();
      File picture = pictureFile(c);
      if (picture.isFile()) {
        zip.putNextEntry(new ZipEntry(IMAGE));
        java.nio.file.Files.copy(picture.toPath(), zip);
        zip.closeEntry();
      }
    } catch (JSONException e) { throw new IOException(e); }
  }

  /** Adopt a bundle's fields only when all of them are valid. */
  static boolean importFrom(Context c, InputStream source) throws IOException {
    JSONObject meta = null;
    byte[] image = null;
    try (ZipInputStream zip = new ZipInputStream(source)) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        // Entries with other names are skipped. A repeated name keeps its last copy.
        if (FILE.equals(entry.getName())) {
          meta = new JSONObject(new String(readCapped(zip),
              java.nio.charset.StandardCharsets.UTF_8));
        } else if (IMAGE.equals(entry.getName())) {
          image = readCapped(zip);
        }
      }
    } catch (JSONException | IllegalArgumentException e) {
      return false;
    }
    if (meta == null) return false;
    String ground = meta.optString("ground");
    String accent = meta.optString("accent");
    String kind = meta.optString("kind");
    // known falls back to the first entry, so only an exact match equals itself. A missing field
    // gives "" and is refused.
    if (!known(ground, GROUNDS).equals(ground)
        || !known(accent, ACCENTS).equals(accent)
        || (!PICTURE.equals(kind) && !COLOUR.equals(kind))) return false;
    int colour;
    try {
      // The fallback is the same as COLOURS[0]. Alpha is forced opaque, as colour() does.
      colour = android.graphics.Color.parseColor(meta.optString("colour", "#2B3A55"))
          | 0xFF000000;
    } catch (IllegalArgumentException e) {
      return false;
    }
    // A missing dim counts as 0. NaN is checked on its own because it fails every comparison.
    double dim = meta.optDouble("dim", 0);
    if (Double.isNaN(dim) || dim < 0 || dim > 0.95) return false;
    if (PICTURE.equals(kind)) {
      // setPicture runs before the edit below, so the bundle's dim overwrites the dim that
      // setPicture removed. A failed picture leaves every preference as it was.
      if (image == null || !setPicture(c, new ByteArrayInputStream(image))) return false;
    }
    prefs(c).edit()
        .putString("ground", ground)
        .putString("accent", accent)
        .putString("kind", kind)
        .putInt("colour", colour)
        .putBoolean("both", meta.optBoolean("both", true))
        .putFloat("dim", (float) dim)
        .apply();
    changed();
    return true;
  }
}
