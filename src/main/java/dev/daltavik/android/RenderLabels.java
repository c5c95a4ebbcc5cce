package dev.daltavik.android;

import android.content.Context;

/** The texts of the render rows (output size, upscaling quality, graphics quality) from the
 *  render_* resources. */
final class RenderLabels {
    final String resTitle;
    final String upscaleTitle;
    final String gfxTitle;
    final String restartNote;
    /** Quality on, then off. */
    final String[] gfx;
    /** Parallel to Profile.RENDER_PCTS. */
    private final String[] upscale;
    /** "%d"-style format of an output height, of the original one, and the "%s" wrap of a
     *  heavy pick (an output above the original, the full percentage). */
    private final String height;
    private final String original;
    private final String heavy;

    RenderLabels(Context c) {
        resTitle = c.getString(R.string.render_res_title);
        upscaleTitle = c.getString(R.string.render_upscale_title);
        gfxTitle = c.getString(R.string.render_gfx_title);
        restartNote = c.getString(R.string.render_restart_note);
        gfx = c.getResources().getStringArray(R.array.render_gfx);
        upscale = c.getResources().getStringArray(R.array.render_upscale);
        height = c.getString(R.string.render_res_height);
        original = c.getString(R.string.render_res_original);
        heavy = c.getString(R.string.render_heavy);
    }

    String out(Profile p, String o) {
        return p.renderOutLabel(o, height, original, heavy);
    }

    String pct(int pct) {
        return Profile.renderPctLabel(pct, upscale, heavy);
    }
}
