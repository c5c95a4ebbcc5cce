package dev.peanuts.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The peanut in its shell, drawn in code on a 108x108 canvas. It can be
 * drawn whole, with a crack growing down its seam, or split into two halves
 * with the kernels falling out.
 */
final class PeanutArt {

    // The seam's zigzag as x,y pairs, from top to bottom.
    static final float[] ZIG = {
        54,18, 57,27, 51,36, 57,45, 52,54, 57,63, 51,72, 56,81, 54,92
    };

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shell = new Path();
    private final Path shade = new Path();
    private final Path left = new Path();
    private final Path right = new Path();
    private final Path crack = new Path();
    /**
     * Alpha for every part of the shell; half() lowers it while a half shakes off and puts it back
     * to 0xFF afterwards.
     */
    private int ink = 0xFF;

    PeanutArt() {
        // The shell outline: two lobes pinched together at the middle.
        shell.moveTo(54, 20);
        shell.cubicTo(65, 20, 71, 29, 69, 39);
        shell.cubicTo(68, 46, 62, 50, 58, 54);
        shell.cubicTo(62, 58, 69, 62, 70, 71);
        shell.cubicTo(72, 82, 65, 90, 54, 90);
        shell.cubicTo(43, 90, 36, 82, 38, 71);
        shell.cubicTo(39, 62, 46, 58, 50, 54);
        shell.cubicTo(46, 50, 40, 46, 39, 39);
        shell.cubicTo(37, 29, 43, 20, 54, 20);
        shell.close();
        // The shaded right side of the lower lobe.
        shade.moveTo(58, 54);
        shade.cubicTo(62, 58, 69, 62, 70, 71);
        shade.cubicTo(72, 82, 65, 90, 54, 90);
        shade.cubicTo(49, 90, 45, 88, 42, 85);
        shade.cubicTo(50, 85, 59, 80, 61, 70);
        shade.cubicTo(63, 62, 60, 56, 58, 54);
        shade.close();
        // Clip regions left and right of the seam.
        left.moveTo(0, 0);
        right.moveTo(108, 0);
        for (int i = 0; i < ZIG.length; i += 2) {
            left.lineTo(ZIG[i], ZIG[i + 1]);
            right.lineTo(ZIG[i], ZIG[i + 1]);
        }
        left.lineTo(0, 108);
        left.close();
        right.lineTo(108, 108);
        right.close();
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Draws without shake and without kernel motion. */
    void draw(Canvas c, float strain, float split, float gap, int alpha) {
        draw(c, strain, split, gap, alpha, 0f, 0f, 0f);
    }

    void draw(Canvas c, float strain, float split,
              float gap, int alpha, float shake,
              float k1, float k2) {
        // Only a partly transparent draw gets an offscreen layer, so overlapping parts fade as one
        // image. -1 marks that no layer was saved. A negative alpha is clamped to 0.
        int layer = alpha < 255
                ? c.saveLayerAlpha(0, 0, 108, 108, Math.max(0, alpha))
                : -1;
        if (split > 0f) {
            // Kernels first, so the shell halves are drawn over them.
            kernel(c, split, k1, 45, 27, 63, 51, 49, 30, 54, 40);
            kernel(c, split, k2, 44, 58, 64, 84, 48, 62, 54, 73);
            // kernel() leaves the shared fill at the kernel's alpha, so reset it before the shell
            // is drawn.
            fill.setAlpha(255);
        }
        // Any split or gap draws two clipped halves instead of the whole shell.
        if (split <= 0f && gap == 0f) {
            whole(c);
        } else {
            // The tilt is in degrees. The halves turn in opposite directions about the bottom of
            // the shell, so the seam opens from the top.
            half(c, left, -gap, -1, shake);
            half(c, right, gap, 1, shake);
        }
        if (strain > 0f && split < 1f) {
            // The crack reaches further down the seam with strain and fades
            // out as the halves part.
            crack.rewind();
            // Maps strain 0..1 onto the seam's height, from 18 to 92. For example, strain 0.5
            // gives 55.
            float reach = 18 + (92 - 18) * strain;
            crack.moveTo(ZIG[0], ZIG[1]);
            for (int i = 2; i < ZIG.length; i += 2) {
                // The seam's y values only increase, so the previous point is at or above reach
                // and q - p is positive. The last segment is cut at reach by linear interpolation.
                // For example, reach 55 between (52,54) and (57,63) gives x = 52 + 5 * 1/9, about
                // 52.6.
                if (ZIG[i + 1] > reach) {
                    float p = ZIG[i - 1];
                    float q = ZIG[i + 1];
                    crack.lineTo(ZIG[i - 2]
                            + (ZIG[i] - ZIG[i - 2])
                            * ((reach - p) / (q - p)), reach);
                    break;
                }
                crack.lineTo(ZIG[i], ZIG[i + 1]);
            }
            line.setColor(0xFF5E3A17);
            line.setStrokeWidth(1.8f);
            // The split < 1 guard keeps this alpha above 0.
            line.setAlpha((int) (255 * (1f - split)));
            c.save();
            c.clipPath(shell);     // the mark never sticks out past the shell
            c.drawPath(crack, line);
            c.restore();
            line.setAlpha(255);
        }
        if (layer >= 0) c.restoreToCount(layer);
    }

    private void kernel(Canvas c, float split, float k,
                        float l1, float t1, float r1, float b1,
                        float l2, float t2, float r2, float b2) {
        // A kernel whose drop has finished is not drawn.
        if (k >= 1f) return;
        // Fades in with the split and out over the second half of the drop.
        int a = (int) (255 * Math.min(1f, split * 2f)
                * (k > 0.5f ? 1f - (k - 0.5f) * 2f : 1f));
        c.save();
        // The kernel drops and turns as it falls.
        c.translate(0, 40 * k * k);
        // Turns about the centre of the outer oval.
        c.rotate(18 * k, (l1 + r1) / 2, (t1 + b1) / 2);
        fill.setColor(0xFFB5532A);   // skin
        fill.setAlpha(a);
        c.drawOval(l1, t1, r1, b1, fill);
        fill.setColor(0xFFD9825A);   // highlight
        fill.setAlpha(a);
        c.drawOval(l2, t2, r2, b2, fill);
        c.restore();
    }

    private void half(Canvas c, Path clip, float tilt, int dir, float shake) {
        // Pushed outward and dropped as it shakes off.
        float nudge = 12 * shake;
        float drop = 44 * shake * shake;
        // Fades out over the last part of the shake.
        ink = shake > 0.3f ? (int) (255 * (1f - (shake - 0.3f) / 0.7f)) : 255;
        c.save();
        if (shake > 0f) c.translate(dir * nudge, drop);
        c.rotate(tilt + dir * (22 * shake), 54, 90);
        // The clip is set after the transform, so it moves and turns with the half.
        c.clipPath(clip);
        shellOnly(c);
        c.restore();
        ink = 0xFF;
    }

    private void whole(Canvas c) {
        c.save();
        shellOnly(c);
        c.restore();
    }

    /**
     * Every part takes the current ink. Both paints are shared, so their alpha is put back to 255
     * at the end.
     */
    private void shellOnly(Canvas c) {
        fill.setColor(0xFFD9A066);   // shell
        fill.setAlpha(ink);
        c.drawPath(shell, fill);
        fill.setColor(0xFFC08A52);   // shaded side
        fill.setAlpha(ink);
        c.drawPath(shade, fill);
        line.setColor(0xFF8C5A2B);   // outline
        line.setAlpha(ink);
        line.setStrokeWidth(2f);
        c.drawPath(shell, line);
        fill.setColor(0xFF8C5A2B);
        fill.setAlpha(ink);
        c.drawOval(48f, 27.2f, 52.4f, 32.8f, fill);
        c.drawOval(60f, 30.7f, 63.6f, 35.3f, fill);
        c.drawOval(46f, 65.7f, 49.6f, 70.3f, fill);
        c.drawOval(59f, 72.2f, 63.4f, 77.8f, fill);
        fill.setAlpha(255);
        line.setAlpha(255);
    }
}
