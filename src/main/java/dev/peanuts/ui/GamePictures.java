package dev.peanuts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.PeanutsPrefs;
import dev.peanuts.folders.FrontendMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The cover and banner chosen for a game, either picked on the device or
 * taken from a frontend's media folders. The cover becomes the game's icon;
 * the banner is drawn behind both screens in Game art.
 */
public final class GamePictures {

    /** One side of the stored square cover. */
    private static final int COVER_PX = 512;
    /** Longest side a banner is kept at. */
    private static final int BANNER_PX = 1920;
    private static final String TAG = "PeanutsPictures";

    /**
     * Request codes for the picker. They must not clash with other requests the activity handles,
     * since result claims these two.
     */
    static final int REQ_COVER = 88;
    static final int REQ_BANNER = 89;
    /** Largest picture taken at all. */
    private static final int MAX_BYTES = 40 << 20;

    private GamePictures() {}

    // --- Where they live ------------------------------------------------

    /** Every picture kept for one game. */
    private static File dir(Context c, String titleId) {
        // Upper-casing with Locale.ROOT makes ids that differ only in case share one folder,
        // whatever the device language.
        return new File(new File(c.getFilesDir(), "peanuts-pictures"),
                titleId.toUpperCase(Locale.ROOT));
    }

    static File banner(Context c, String titleId) {
        return new File(dir(c, titleId), "banner.jpg");
    }

    /** The icon the game had before a cover was set, kept aside so it can be put back. */
    private static File gameCover(Context c, String titleId) {
        return new File(dir(c, titleId), "game-cover.png");
    }

    /** The game's own cover when one has been set aside, else the icon shown now. */
    static File gameIcon(Context c, String titleId) {
        return ownCover(c, titleId) ? gameCover(c, titleId) : shown(c, titleId);
    }

    /** The copy the library is showing right now (the icon override). */
    private static File shown(Context c, String titleId) {
        return new File(PeanutsPrefs.iconsDir(c), titleId.toUpperCase(Locale.ROOT) + ".png");
    }

    /** Whether a cover has been set, so the game's own one is kept aside (a game without an icon
     *  file has none to keep: its note says a cover was set and not put back). */
    public static boolean ownCover(Context c, String titleId) {
        String note = mark(from(c, titleId, "cover"));
        return gameCover(c, titleId).isFile() || (note != null && !note.equals("game"));
    }

    /** A small note of where a picture came from, read so a frontend picture is
     *  only taken again when its file has changed. */
    private static File from(Context c, String titleId, String kind) {
        return new File(dir(c, titleId), kind + ".from");
    }

    private static String mark(File note) {
        // A missing or unreadable note reads as null, the same as no note.
        try {
            return note.isFile()
                    ? new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8)
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void mark(File note, String value) throws IOException {
        // A null value removes the note.
        if (value == null) {
            Files.deleteIfExists(note.toPath());
            return;
        }
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), value.getBytes(StandardCharsets.UTF_8));
    }

    /** The frontend layout a fetch came from, or null for anything else. */
    private static String frontendOf(String mark) {
        // The split is limited to three fields, so a tab inside the signature stays in the last
        // one. The prefix guarantees a second field, even if it is empty.
        return mark != null && mark.startsWith(FRONTEND) ? mark.split("\t", 3)[1] : null;
    }

    /** Prefix of the note left by a frontend fetch. */
    private static final String FRONTEND = "frontend\t";
    /** Menu entry that takes the picture from the frontend again. */
    private static final String FETCH = "Fetch from the frontend again";

    // --- Settings page rows ---------------------------------------------

    /** The Cover and Banner rows on a game's page. */
    static void rows(Activity a, LinearLayout host, String titleId, Runnable refresh) {
        PUi.add(host, PUi.section(a, "Pictures"),
                host.getChildCount() == 0 ? 6 : 18);
        LinearLayout box = PUi.add(host, PUi.listCard(a), 6);
        // Each row names where the shown picture came from: the frontend by
        // name, "Your picture" for one that was chosen, or "From the game".
        String cover = frontendOf(mark(from(a, titleId, "cover")));
        String banner = frontendOf(mark(from(a, titleId, "banner")));
        PUi.Setting c = new PUi.Setting(a, "", "Cover",
                Haptics.on(Haptics.Word.TICK, v -> coverChoice(a, titleId, refresh)))
                .value(cover != null ? "From " + cover
                        : ownCover(a, titleId) ? "Your picture" : "From the game")
                .chevron(a);
        look(c.view, "picture");
        box.addView(c.view);
        PUi.Setting b = new PUi.Setting(a, "", "Banner",
                Haptics.on(Haptics.Word.TICK, v -> bannerChoice(a, titleId, refresh)))
                .value(!banner(a, titleId).isFile() ? "None"
                        : (banner != null ? "From " + banner : "Your picture")
                        + ", behind both screens in Game art")
                .chevron(a);
        look(b.view, "screen_landscape");
        box.addView(b.view);
        // The footnote only talks about a frontend once a media folder has
        // been added.
        PUi.add(host, PUi.small(a, PeanutsPrefs.mediaDirs(a).isEmpty()
                ? "Pictures from this device. They stay in the app and only change how "
                        + "the game is shown. Settings › Library › Add folder › "
                        + "Frontend pictures takes them from ES-DE or Cocoon."
                : "Your frontend's pictures come first. A picture you choose here stays "
                        + "until you fetch from the frontend again."), 6);
    }

    /** Restyles a setting row: a tinted icon tile and tighter padding. */
    private static void look(LinearLayout row, String folderIcon) {
        Context c = row.getContext();
        // Expects the row built by PUi.Setting: an icon tile TextView first, then a LinearLayout
        // whose first child is the title TextView.
        View tile = row.getChildAt(0);
        ViewGroup.LayoutParams lp = tile.getLayoutParams();
        lp.width = lp.height = PUi.dp(c, 36f);
        tile.setLayoutParams(lp);
        tile.setBackground(PUi.round(PUi.col(c, R.color.bn_tint),
                PUi.dp(c, 11f), 0, 0));
        row.setPadding(PUi.dp(c, 10f), PUi.dp(c, 7f),
                PUi.dp(c, 10f), PUi.dp(c, 7f));
        row.setMinimumHeight(PUi.dp(c, 52f));
        row.setFocusable(true);
        LinearLayout words = (LinearLayout) row.getChildAt(1);
        words.setPadding(PUi.dp(c, 12f), 0, PUi.dp(c, 8f), 0);
        ((TextView) words.getChildAt(0)).setTextSize(15f);
        Icons.tile((TextView) tile, folderIcon);
    }

    /** Cover: choose one, fetch again, or put the game's own back. */
    private static void coverChoice(Activity a, String titleId, Runnable refresh) {
        List<String> options = new ArrayList<>(Collections.singletonList("Choose a picture…"));
        if (!PeanutsPrefs.mediaDirs(a).isEmpty()) {
            options.add(FETCH);
        }
        // Only offered when the game's own cover has been kept aside.
        if (ownCover(a, titleId)) {
            options.add("From the game");
        }
        new AlertDialog.Builder(a).setTitle("Cover")
                .setItems(options.toArray(new String[0]), (d, which) -> {
                    String choice = options.get(which);
                    // Index 0 is always "Choose a picture…". The last branch can only be "From the
                    // game".
                    if (which == 0) {
                        pick(a, titleId, REQ_COVER);
                    } else if (choice.equals(FETCH)) {
                        fetch(a, titleId, true, refresh);
                    } else {
                        work(a, refresh, () -> fromGame(a, titleId), null);
                    }
                }).show();
    }

    /** Banner: choose one, fetch again, or take it away. */
    private static void bannerChoice(Activity a, String titleId, Runnable refresh) {
        List<String> options = new ArrayList<>(Collections.singletonList("Choose a picture…"));
        if (!PeanutsPrefs.mediaDirs(a).isEmpty()) {
            options.add(FETCH);
        }
        if (banner(a, titleId).isFile()) {
            options.add("Remove");
        }
        new AlertDialog.Builder(a).setTitle("Banner")
                .setItems(options.toArray(new String[0]), (d, which) -> {
                    String choice = options.get(which);
                    if (which == 0) {
                        pick(a, titleId, REQ_BANNER);
                    } else if (choice.equals(FETCH)) {
                        fetch(a, titleId, false, refresh);
                    } else {
                        // The only other option here is "Remove".
                        work(a, refresh, () -> {
                            Files.deleteIfExists(banner(a, titleId).toPath());
                            // Recorded, so a later sync does not bring it back.
                            mark(from(a, titleId, "banner"), "none");
                            GameArt.pictureChanged(titleId);
                        }, null);
                    }
                }).show();
    }

    // --- Frontend pictures ----------------------------------------------

    /** Look for one picture among the frontend media folders and put it where
     *  the library looks for it. */
    private static void fetch(Activity a, String titleId, boolean cover, Runnable refresh) {
        // An array, so the worker thread can hand its result to the redraw that runs after it on
        // the UI thread.
        boolean[] found = {false};
        work(a, () -> {
            // "Not found" also covers a fetch that threw, since work is given no failure message.
            // The toast is skipped along with the redraw when the activity is finishing.
            if (!found[0]) {
                Toast.makeText(a, "No " + (cover ? "cover" : "banner") + " for this game"
                        + " in your frontend yet.", Toast.LENGTH_LONG).show();
            }
            if (refresh != null) {
                refresh.run();
            }
        }, () -> {
            // The last matching game wins.
            LibraryScanner.Title found0 = null;
            for (LibraryScanner.Title x : games(Library.titlesNow(), Upstream.games(a))) {
                if (x.titleId.equalsIgnoreCase(titleId)) {
                    found0 = x;
                }
            }
            // Called without a note, so a fetch always takes the file again, even when it is
            // unchanged.
            found[0] = frontend(a, titleId, found0 == null ? "" : found0.name,
                    names(found0), cover, null, roots(a, cover ? FrontendMedia.COVER
                            : FrontendMedia.BANNER));
        }, null);
    }

    /** The library's games, plus upstream entries with a title id and a game
     *  folder that the library does not already have. */
    static List<LibraryScanner.Title> games(List<LibraryScanner.Title> list,
            List<Upstream.Entry> upstream) {
        List<LibraryScanner.Title> out = new ArrayList<>(list);
        for (Upstream.Entry e : upstream) {
            // Entries without a title id or game folder start as already present and are never
            // added.
            boolean already = e.titleId == null || e.titleId.isEmpty() || e.gameDir == null;
            for (LibraryScanner.Title k : out) {
                // Also compared against entries added from upstream, so an id listed twice
                // upstream is taken once.
                already |= k.titleId.equalsIgnoreCase(e.titleId);
            }
            if (!already) {
                LibraryScanner.Title g = new LibraryScanner.Title(e.titleId);
                g.name = e.name;
                g.home = new File(e.gameDir);
                out.add(g);
            }
        }
        return out;
    }

    /** Every name a game answers to: the stems of its files, then its folder
     *  name as is and as a stem. */
    private static List<String> names(LibraryScanner.Title t) {
        List<String> names = new ArrayList<>();
        if (t != null) {
            // Names come in this order: original files, base, updates, then the folder name as is
            // and as a stem.
            List<LibraryScanner.Source> parts = new ArrayList<>(t.originals);
            if (t.base != null) {
                parts.add(t.base);
            }
            parts.addAll(t.updates);
            for (LibraryScanner.Source source : parts) {
                names.add(FrontendMedia.stem(source.file.getName()));
            }
            if (t.home != null) {
                names.add(t.home.getName());
                names.add(FrontendMedia.stem(t.home.getName()));
            }
        }
        return names;
    }

    /** One index per media folder that has a system folder. */
    private static List<FrontendMedia.Index> roots(Context c, List<String> names) {
        List<FrontendMedia.Index> starts = new ArrayList<>();
        for (String path : PeanutsPrefs.mediaDirs(c)) {
            File system = FrontendMedia.systemDir(new File(path));
            if (system != null) {
                starts.add(new FrontendMedia.Index(system, names));
            }
        }
        return starts;
    }

    /** Take the frontend's picture for a game if it has one and it is not the
     *  one already taken. True when a picture was found, taken now or before. */
    private static boolean frontend(Context c, String titleId, String name, List<String> names,
            boolean cover, String mark, List<FrontendMedia.Index> roots) throws IOException {
        for (FrontendMedia.Index root : roots) {
            File src = FrontendMedia.find(root, titleId, name, names);
            if (src == null) {
                continue;
            }
            // The note is "frontend", the layout and the file's signature, separated by tabs.
            // frontendOf reads the layout back as the second field.
            String value = FRONTEND + root.layout + "\t" + FrontendMedia.signature(src);
            if (value.equals(mark)) {
                return true;
            }
            try (InputStream in = new FileInputStream(src)) {
                if (cover) {
                    setCover(c, titleId, in);
                } else {
                    setBanner(c, titleId, in);
                }
            }
            mark(from(c, titleId, cover ? "cover" : "banner"), value);
            return true;
        }
        return false;
    }

    /** Take every game's cover and banner from the frontend, unless one was
     *  chosen by hand or removed. */
    static void sync(Context c, List<LibraryScanner.Title> list, List<Upstream.Entry> upstream) {
        if (PeanutsPrefs.mediaDirs(c).isEmpty()) {
            return;
        }
        List<FrontendMedia.Index> covers = roots(c, FrontendMedia.COVER);
        List<FrontendMedia.Index> banners = roots(c, FrontendMedia.BANNER);
        // Covers and banners come from the same media folders and system folders, so no cover
        // roots means no banner roots either.
        if (covers.isEmpty()) {
            return;
        }
        for (LibraryScanner.Title t : games(list, upstream)) {
            String titleId = t.titleId.toUpperCase(Locale.ROOT);
            List<String> names = names(t);
            try {
                String mark = mark(from(c, titleId, "cover"));
                // A cover is taken from the frontend in two cases: there is no note and no game
                // cover has been kept aside, or the last cover came from the frontend. Notes of
                // "own", "game" and "none" keep a chosen, restored or removed picture from being
                // replaced.
                if ((mark == null ? !gameCover(c, titleId).isFile() : mark.startsWith(FRONTEND))) {
                    // Passing the note lets frontend skip a file whose layout and signature match
                    // what was taken last time.
                    frontend(c, titleId, t.name, names, true, mark, covers);
                }
                mark = mark(from(c, titleId, "banner"));
                // Same rule for the banner, except that with no note an existing banner file is
                // left alone.
                if ((mark == null ? !banner(c, titleId).isFile() : mark.startsWith(FRONTEND))) {
                    frontend(c, titleId, t.name, names, false, mark, banners);
                }
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "frontend pictures of " + titleId + ": " + e);
            }
        }
    }

    // --- Choosing a file ------------------------------------------------

    private static String pending;
    private static Runnable pendingAgain;

    private interface Job { void run() throws IOException; }

    private static void pick(Activity a, String titleId, int request) {
        // Kept in static fields because the picker's answer arrives later in onActivityResult.
        pending = titleId;
        pendingAgain = GamePage.again();
        // So that a result arriving on a process which no longer has these
        // fields still knows who it was for.
        PeanutsPrefs.pictureFor(a, titleId);
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*"), request);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, "No app on this device can pick a picture.", Toast.LENGTH_LONG).show();
        }
    }

    /** Called from {@code onActivityResult}: true when it was ours. */
    static boolean result(Activity a, int request, int result, Intent data) {
        if (request != REQ_COVER && request != REQ_BANNER) {
            return false;
        }
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        // The fields are empty when the process was restarted while the picker was open. The id
        // saved in prefs is used then, and there is no redraw to run.
        String titleId = pending != null ? pending : PeanutsPrefs.pictureFor(a);
        Runnable again = pendingAgain;
        // Cleared on every result, so a later result cannot reuse this target.
        pending = null;
        pendingAgain = null;
        if (uri == null || titleId == null || titleId.isEmpty()) {
            // Still ours, so a cancelled pick or a result with no game id is consumed without
            // doing anything.
            return true;
        }
        work(a, again, () -> {
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("no stream");
                }
                if (request == REQ_COVER) {
                    setCover(a, titleId, in);
                } else {
                    setBanner(a, titleId, in);
                }
                // Written only after the picture was stored. A file that fails to decode leaves
                // the old note as it was.
                mark(from(a, titleId, request == REQ_COVER ? "cover" : "banner"), "own");
            }
        }, "That file is not a picture this phone can read.");
        return true;
    }

    /** Run {@code job} on a thread, then on the UI thread show {@code failure}
     *  if it failed and redraw unless the activity is finishing. */
    private static void work(Activity a, Runnable redraw, Job job, String failure) {
        new Thread(() -> {
            boolean ok;
            try {
                job.run();
                ok = true;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "pictures: " + e);
                ok = false;
            }
            final boolean done = ok;
            // The redraw runs after the job whether it succeeded or not. Only a finishing activity
            // skips it.
            a.runOnUiThread(() -> {
                if (!done && failure != null) {
                    Toast.makeText(a, failure, Toast.LENGTH_LONG).show();
                }
                if (redraw != null) {
                    if (!a.isFinishing()) {
                        redraw.run();
                    }
                }
            });
        }, "peanuts-pictures").start();
    }

    /** Store a cover: cropped about its centre, one side of {@value COVER_PX}. */
    static void setCover(Context c, String titleId, InputStream in) throws IOException {
        // A cover is measured on its shorter side, so the centre square stays at least 512 after
        // sampling whenever the source is that large.
        Bitmap src = decode(in, COVER_PX, false);
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(COVER_PX, COVER_PX, Bitmap.Config.ARGB_8888);
        // Takes the centred square of the decoded picture and scales it to 512. A 750×1000 decode
        // uses rows 125 to 875 across the full width.
        new Canvas(out).drawBitmap(src,
                new Rect((src.getWidth() - side) / 2, (src.getHeight() - side) / 2,
                        (src.getWidth() + side) / 2, (src.getHeight() + side) / 2),
                new RectF(0, 0, COVER_PX, COVER_PX), new Paint(Paint.FILTER_BITMAP_FLAG));
        File icon = shown(c, titleId);
        File own = gameCover(c, titleId);
        own.getParentFile().mkdirs();
        // The icon the game had is kept aside the first time, so that
        // "From the game" can put it back.
        if (!own.isFile() && icon.isFile()) {
            Files.copy(icon.toPath(), own.toPath());
        }
        // Must come after the copy above, or the game's icon would be overwritten before it was
        // kept.
        write(out, Bitmap.CompressFormat.PNG, icon);
        changed(c, titleId, out);
    }

    /** Put the game's own cover back, if one was kept aside. */
    static void fromGame(Context c, String titleId) throws IOException {
        File own = gameCover(c, titleId);
        File icon = shown(c, titleId);
        // Recorded before the check, so sync leaves the cover alone even when no own cover was
        // kept aside.
        mark(from(c, titleId, "cover"), "game");
        if (!own.isFile()) {
            // Nothing was kept aside: the game had no icon file, so the set cover goes.
            if (Files.deleteIfExists(icon.toPath())) changed(c, titleId, null);
            return;
        }
        // Moving rather than copying removes the kept-aside file, so ownCover is false afterwards.
        Files.move(own.toPath(), icon.toPath(), StandardCopyOption.REPLACE_EXISTING);
        changed(c, titleId, BitmapFactory.decodeFile(icon.getPath()));
    }

    /** Store a banner: fitted inside {@value BANNER_PX}, never cropped. */
    static void setBanner(Context c, String titleId, InputStream in) throws IOException {
        // A banner is measured on its longer side.
        Bitmap out = Shade.fit(decode(in, BANNER_PX, true), BANNER_PX);
        File file = banner(c, titleId);
        file.getParentFile().mkdirs();
        write(out, Bitmap.CompressFormat.JPEG, file);
        GameArt.pictureChanged(titleId);
    }

    /** The cover has changed: shown now, not on the next launch. */
    private static void changed(Context c, String titleId, Bitmap cover) {
        Library.coverChanged(titleId.toUpperCase(Locale.ROOT), cover);
        GameArt.pictureChanged(titleId);
    }

    /** Decode the full picture, sampled down while the measured side stays at
     *  least {@code side}; {@code width} measures the longer side, else the shorter. */
    private static Bitmap decode(InputStream in, int side, boolean width) throws IOException {
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        // Ends at end of stream, when read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            held.write(buf, 0, n);
            // Checked after each chunk, so reading stops soon after passing 40 MB (41,943,040
            // bytes) instead of holding an endless stream in memory.
            if (held.size() > MAX_BYTES) {
                throw new IOException("larger than 40 MB");
            }
        }
        byte[] data = held.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are decoded. Only outWidth and outHeight are filled,
        // and they stay at or below zero when the bytes are not a picture the platform can read.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        int span = width ? Math.max(bounds.outWidth, bounds.outHeight)
                : Math.min(bounds.outWidth, bounds.outHeight);
        // Halves the decode while the result keeps the measured side at or above side. A 4000 px
        // longer side for a banner (side 1920) gets inSampleSize 2 and decodes at 2000. A 3000 px
        // shorter side for a cover (side 512) gets 4 and decodes at 750, since 8 would give 375.
        while (span / (opts.inSampleSize * 2) >= side) {
            opts.inSampleSize *= 2;
        }
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (bmp == null) {
            throw new IOException("not a picture");
        }
        return bmp;
    }

    private static void write(Bitmap bmp, Bitmap.CompressFormat fmt, File dst) throws IOException {
        File tmp = new File(dst.getPath() + ".new");
        dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(tmp)) {
            // PNG ignores the quality of 90. It only applies to the JPEG banner.
            if (!bmp.compress(fmt, 90, out)) {
                throw new IOException("compress");
            }
        }
        // Written to a ".new" file and then moved over, so a failed compress leaves the previous
        // picture in place.
        Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
