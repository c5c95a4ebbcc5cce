/*
 * Builds the square that shows a user's picture inside the app, and puts icons on settings rows.
 * box lays a rounded square in the user's background colour and fills it with the first source
 * that works: the decoded firmware picture, else the Mii drawn asynchronously, else the name's
 * first character. It takes the same Picture that UserImages.render turns into the game's image,
 * and tries the firmware picture and the Mii in the same order.
 */
package dev.peanuts.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dev.daltavik.android.R;
import dev.peanuts.mii.MiiGl;
import dev.peanuts.mii.MiiStore;
import dev.peanuts.ui.Feel;
import dev.peanuts.ui.Icons;
import dev.peanuts.ui.PUi;

import java.io.File;

/** A user's picture square, and the user icons of setting rows. */
public final class UserFace {
    private UserFace() {}

    /**
     * The picture on its rounded background: the firmware picture, else the Mii when its parts
     * are there, else the name's first letter. {@code fill} stretches the width to the parent.
     */
    public static View box(Context ctx, String name, UserPictures.Picture picture, int dp,
                           int corner, boolean fill) {
        // The frame clips to its rounded outline so a picture's corners follow the background's.
        FrameLayout place = new FrameLayout(ctx);
        // BACKGROUNDS holds plain RGB; the OR makes the colour opaque.
        place.setBackground(PUi.round(0xFF000000 | UserPictures.BACKGROUNDS[picture.background()],
                PUi.dp(ctx, corner), 0, 0));
        place.setClipToOutline(true);
        // With fill the width matches the parent; the height is always the given size.
        place.setLayoutParams(new ViewGroup.LayoutParams(
                fill ? ViewGroup.LayoutParams.MATCH_PARENT : PUi.dp(ctx, dp), PUi.dp(ctx, dp)));
        ImageView image = new ImageView(ctx);
        // FIT_CENTER suits the Mii render; it changes to CENTER_CROP only for a firmware picture,
        // so that one fills the square.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        place.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (picture.firmware() != null) {
            Bitmap bm = BitmapFactory.decodeFile(
                    new File(FirmwarePictures.dir(ctx), picture.firmware()).getPath());
            // A firmware file that no longer decodes falls through to the Mii or the initial
            // instead of an empty square.
            if (bm != null) {
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bm);
                return place;
            }
        }
        MiiStore.Mii mii = UserImages.find(ctx, picture.mii());
        if (mii != null && MiiGl.available(ctx)) {
            // The Mii is drawn asynchronously: the callback sets the bitmap on a view that has
            // already been returned, and a null bitmap leaves only the background.
            MiiGl.get(ctx).picture(mii, PUi.dp(ctx, dp), 0, bm -> {
                if (bm != null) { image.setImageBitmap(bm); Feel.appeared(image); }
            });
            return place;
        }
        // offsetByCodePoints takes the whole first code point, so a character outside the BMP is
        // not cut in half; a null or empty name shows "?".
        String shown = name == null || name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
        // The text size is 0.4 of the square's size, e.g. 48 for a 120 square.
        TextView initial = PUi.text(ctx, shown, dp * 0.4f, R.color.bn_text, 800);
        initial.setTextColor(0xE6FFF1D2);
        initial.setGravity(Gravity.CENTER);
        place.addView(initial, new FrameLayout.LayoutParams(-1, -1));
        return place;
    }

    /** Puts the icon pi_&lt;icon&gt; on a setting row's leading tile. */
    public static void rowIcon(Context ctx, View row, String icon) {
        // Does nothing unless the row is a ViewGroup whose first child is a TextView.
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0
                && ((ViewGroup) row).getChildAt(0) instanceof TextView) {
            Icons.tile((TextView) ((ViewGroup) row).getChildAt(0), icon);
        }
    }
}
