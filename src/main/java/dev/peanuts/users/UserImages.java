/*
 * Keeps one JPEG per user that the game shows as that user's image. render picks the same source
 * as the in-app picture (firmware picture, then Mii, then the plain background) and always ends in
 * write, sometimes from a callback after the Mii is drawn. miiGone and miiChanged find the
 * affected users by Mii id through UserPictures and redraw their images. write saves through a
 * temporary file and a rename, and only logs on failure, so callers are never told of an error.
 */
package dev.peanuts.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import dev.peanuts.mii.MiiGl;
import dev.peanuts.mii.MiiStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The users' pictures as the game sees them: one 256 by 256 JPEG a user, files/users/images/
 * &lt;uid&gt;.jpg, handed to the game as DM_USER_IMAGES. A user with no image gets the game's own.
 */
public final class UserImages {
    private static final String TAG = "peanuts";
    /**
     * The side in pixels of every image written and of the Mii render requested.
     */
    static final int SIZE = 256;

    private UserImages() {}

    public static File dir(Context c) {
        return new File(new File(c.getFilesDir(), "users"), "images");
    }

    static File of(Context c, String uid) {
        return new File(dir(c), uid + ".jpg");
    }

    /** Drops a removed user's image. */
    public static void removed(Context c, String uid) {
        // The result of delete is ignored, so a user who never had an image is no problem.
        of(c, uid).delete();
    }

    /** Images of a deleted Mii are drawn again on their background alone. */
    public static void miiGone(Context c, String miiHex) {
        // Users are found by the Mii id still stored in their rows, so once UserPictures.forgetMii
        // has cleared that id this finds no one.
        for (String uid : UserPictures.usersOf(c.getFilesDir(), miiHex)) {
            // Every uid from usersOf has a row, so the index 0 fallback never decides the colour
            // here.
            UserPictures.Picture p = UserPictures.of(c.getFilesDir(), uid, 0);
            write(c, uid, plain(UserPictures.BACKGROUNDS[p.background()]));
        }
    }

    /** Images of an edited Mii are drawn again. */
    public static void miiChanged(Context c, String miiHex) {
        List<UsersPort.User> users = UsersPort.list(c);
        for (String uid : UserPictures.usersOf(c.getFilesDir(), miiHex)) {
            int index = 0;
            // The last match wins and a missing uid leaves 0, but since every uid here has a row,
            // the index never changes the result.
            for (int i = 0; i < users.size(); i++) if (users.get(i).uid.equals(uid)) index = i;
            render(c, uid, UserPictures.of(c.getFilesDir(), uid, index));
        }
    }

    /** Draws the user's image from their picture; the Mii arrives later when it is drawn. */
    static void render(Context c, String uid, UserPictures.Picture p) {
        if (p.firmware() != null) {
            Bitmap bm = BitmapFactory.decodeFile(new File(FirmwarePictures.dir(c), p.firmware()).getPath());
            if (bm != null) {
                // A white base under the firmware picture, so any transparent parts come out
                // white, as JPEG keeps no alpha.
                Bitmap out = plain(0xFFFFFF);
                // A null source rect and a full-size destination stretch the whole picture to 256
                // by 256, with no cropping, unlike the CENTER_CROP used in UserFace.box.
                new Canvas(out).drawBitmap(bm, null, new Rect(0, 0, SIZE, SIZE), null);
                write(c, uid, out);
                return;
            }
        }
        // The background comes first; it is written on its own when there is no Mii or Mii drawing
        // is unavailable.
        Bitmap out = plain(UserPictures.BACKGROUNDS[p.background()]);
        MiiStore.Mii mii = find(c, p.mii());
        if (mii == null || !MiiGl.available(c)) {
            write(c, uid, out);
            return;
        }
        // The write happens in the callback, after render has returned; a failed Mii render still
        // writes the plain background.
        MiiGl.get(c).picture(mii, SIZE, 0, bm -> {
            if (bm != null) new Canvas(out).drawBitmap(bm, null, new Rect(0, 0, SIZE, SIZE), null);
            write(c, uid, out);
        });
    }

    /**
     * Loads the whole Mii store on each call and compares hex ids case-insensitively; a null id or
     * no match gives null.
     */
    static MiiStore.Mii find(Context c, String hex) {
        if (hex == null) return null;
        for (MiiStore.Mii m : MiiStore.load(c.getFilesDir())) {
            if (MiiStore.hex(m.createId).equalsIgnoreCase(hex)) return m;
        }
        return null;
    }

    private static Bitmap plain(int rgb) {
        Bitmap b = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // BACKGROUNDS holds plain RGB, so full alpha is added here.
        b.eraseColor(0xFF000000 | rgb);
        return b;
    }

    private static void write(Context c, String uid, Bitmap b) {
        File f = of(c, uid);
        // The JPEG goes to a .tmp file beside the image and takes the image's place only by the
        // rename; if the rename fails the temp file is dropped and the earlier image stays.
        File tmp = new File(f.getPath() + ".tmp");
        File d = f.getParentFile();
        // Failures are only logged; nothing is passed back to the caller.
        if (!d.isDirectory() && !d.mkdirs()) {
            Log.w(TAG, "user image: cannot create " + d);
            return;
        }
        try (OutputStream out = new FileOutputStream(tmp)) {
            // JPEG at quality 92; the boolean result of compress is not checked.
            b.compress(Bitmap.CompressFormat.JPEG, 92, out);
        } catch (IOException e) {
            Log.w(TAG, "user image: " + e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(f)) tmp.delete();
    }
}
