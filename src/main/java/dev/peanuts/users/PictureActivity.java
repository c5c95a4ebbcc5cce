/*
 * Shows a page where one user, given by uid, picks a picture, and stores each tap at once.
 * onCreate reads the uid and list index, then build() reads the stored choice through UserPictures
 * and lays out three grids of tiles (Miis, background colours, firmware pictures), outlining the
 * tile that matches the choice. Each tap goes to keep(), which writes the new Picture, redraws the
 * game's image through UserImages.render and then rebuilds the whole page from disk, so the
 * outlines always follow what was actually stored.
 */
package dev.peanuts.users;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import dev.daltavik.android.R;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.PUi;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Picks a user's picture: one of the Miis on a background colour, or a picture from the
 * firmware. Extras: dev.peanuts.user.uid and dev.peanuts.user.index (the place in the list).
 * Every pick is kept at once and the game's image of the user drawn again.
 */
public final class PictureActivity extends Activity {
    public static final String EXTRA_UID = "dev.peanuts.user.uid";
    public static final String EXTRA_INDEX = "dev.peanuts.user.index";

    /**
     * The uid keys the user's row in the pictures file and is matched against UsersPort to find
     * the shown name.
     */
    private String uid;
    /**
     * Only used as the fallback background when the user has no stored row yet; it defaults to 0,
     * which gives the first colour.
     */
    private int index;
    /**
     * The root whose children build() clears and lays out again after every pick.
     */
    private FrameLayout frame;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        uid = getIntent().getStringExtra(EXTRA_UID);
        index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        // Without a uid there is no row to read or write, so the activity closes before any view
        // is made.
        if (uid == null) {
            finish();
            return;
        }
        frame = new FrameLayout(this);
        frame.setBackgroundColor(PUi.col(this, R.color.bn_bg));
        setContentView(frame);
        build();
    }

    /**
     * Linear search of the user list; a uid that is not in it gives "", which UserFace.box shows
     * as "?".
     */
    private String name() {
        for (UsersPort.User u : UsersPort.list(this)) if (u.uid.equals(uid)) return u.name;
        return "";
    }

    private void build() {
        // Every rebuild starts from an empty frame so tiles and outlines from the last pick do not
        // stay behind.
        frame.removeAllViews();
        // Read again from disk on each build, so a pick whose save failed still shows the old
        // choice.
        UserPictures.Picture now = UserPictures.of(getFilesDir(), uid, index);
        LinearLayout c = PUi.page(this, frame, 760);
        c.addView(PUi.header(this, PUi.back(this, v -> finish()), "Picture", null));
        PUi.add(c, UserFace.box(this, name(), now, 120, 16, false), 12);

        PUi.add(c, PUi.section(this, "Mii"), 16);
        GridLayout miis = grid();
        // "None" is outlined only when neither a Mii nor a firmware picture is set; tapping it
        // keeps the background and clears both.
        miis.addView(tile(now.mii() == null && now.firmware() == null, PUi.body(this, "None"),
                v -> keep(new UserPictures.Picture(now.background(), null, null))));
        List<MiiStore.Mii> all = MiiStore.load(getFilesDir());
        for (MiiStore.Mii m : all) {
            String hex = MiiStore.hex(m.createId);
            // Each Mii tile previews on the current background, and picking it clears any firmware
            // picture because the Picture is built with null there.
            UserPictures.Picture p = new UserPictures.Picture(now.background(), hex, null);
            // Case is ignored here, as it is in UserImages.find and UserPictures.usersOf, so
            // stored ids of either case still match.
            miis.addView(tile(hex.equalsIgnoreCase(now.mii()), UserFace.box(this, m.name, p, 72, 12, false),
                    v -> keep(p)));
        }
        PUi.add(c, miis, 8);
        if (all.isEmpty()) PUi.add(c, PUi.small(this, "Make or import Miis under Users › Miis."), 6);

        PUi.add(c, PUi.section(this, "Background"), 16);
        GridLayout colours = grid();
        for (int i = 0; i < UserPictures.BACKGROUNDS.length; i++) {
            // A final copy of i for the click lambda to capture.
            int bg = i;
            View swatch = new View(this);
            // BACKGROUNDS holds plain RGB; OR-ing in 0xFF000000 makes the swatch opaque.
            swatch.setBackground(PUi.round(0xFF000000 | UserPictures.BACKGROUNDS[i], PUi.dp(this, 12), 0, 0));
            swatch.setContentDescription("Background " + (i + 1));
            // A colour counts as picked only while no firmware picture is set; picking one keeps
            // the current Mii and drops the firmware picture.
            colours.addView(tile(now.firmware() == null && now.background() == i, swatch,
                    v -> keep(new UserPictures.Picture(bg, now.mii(), null))));
        }
        PUi.add(c, colours, 8);

        File[] pictures = FirmwarePictures.list(this);
        PUi.add(c, PUi.section(this, "From your firmware"), 16);
        if (pictures.length == 0) {
            PUi.add(c, PUi.small(this, "Add your firmware under Console in Settings to pick its pictures."), 6);
        } else {
            GridLayout fw = grid();
            for (File f : pictures) {
                Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                // A file that does not decode as an image is left out rather than shown as an
                // empty tile.
                if (bm == null) continue;
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bm);
                image.setContentDescription(f.getName());
                // Firmware pictures are kept by file name only, looked up later in
                // FirmwarePictures.dir; picking one clears the Mii.
                fw.addView(tile(f.getName().equals(now.firmware()), image,
                        v -> keep(new UserPictures.Picture(now.background(), null, f.getName()))));
            }
            PUi.add(c, fw, 8);
        }
        PUi.add(c, PUi.button(this, "Done", PUi.Kind.PRIMARY, Feel.button(v -> finish())), 20);
    }

    private GridLayout grid() {
        GridLayout g = new GridLayout(this);
        // Screen width less 32dp, divided by 88dp per tile: a 392dp wide screen gives (392 - 32) /
        // 88 = 4 columns, and max keeps at least one on very narrow screens.
        g.setColumnCount(Math.max(1, (getResources().getConfiguration().screenWidthDp - 32) / 88));
        return g;
    }

    /** A 72dp square with the picked one outlined. */
    private View tile(boolean picked, View inside, View.OnClickListener click) {
        FrameLayout t = new FrameLayout(this);
        int pad = PUi.dp(this, 3);
        t.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = PUi.round(0, PUi.dp(this, 14),
                PUi.col(this, picked ? R.color.bn_banana : R.color.bn_card_stroke), PUi.dp(this, picked ? 2 : 1));
        t.setBackground(PUi.ripple(this, bg));
        t.setFocusable(true);
        t.setClickable(true);
        t.setOnClickListener(Feel.row(click));
        // A clickable inner view would take the touch itself, so it is made unclickable and every
        // tap reaches the tile's listener.
        inside.setClickable(false);
        t.addView(inside, new FrameLayout.LayoutParams(PUi.dp(this, 72), PUi.dp(this, 72)));
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        int m = PUi.dp(this, 4);
        lp.setMargins(m, m, m, m);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * The choice is written first so that render and the rebuilt page both see it; if writing
     * fails, nothing is redrawn and the page keeps the old outline.
     */
    private void keep(UserPictures.Picture p) {
        try {
            UserPictures.set(getFilesDir(), uid, p);
        } catch (IOException e) {
            Toast.makeText(this, "The picture was not kept: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // When a Mii has to be drawn, render returns before the image file is written; build does
        // not wait for it.
        UserImages.render(this, uid, p);
        build();
    }
}
