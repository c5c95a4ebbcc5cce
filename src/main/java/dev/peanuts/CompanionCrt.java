package dev.peanuts;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

/** Optional CRT look for the companion's bottom screen page: one runtime shader painted over the
 *  picture inside the ImageView, chosen by look index (0 is off). */
public final class CompanionCrt {

    /**
     * Set after the first failure and never cleared, so apply() does nothing for every view for
     * the rest of the process.
     */
    private static boolean failed;

    /** One row per look: scanline row cap, scanline strength, mask strength, curvature,
     *  vignette, brightness, pattern (0 scanlines, 1 and 2 the two other patterns). Look 0 is off. */
    static final float[][] LOOKS = {
        {0f},
        {360f, 0.55f, 0f, 0f, 0f, 1.2f, 0f},
        {270f, 0.70f, 0.30f, 0f, 0.20f, 1.4f, 0f},
        {270f, 0.70f, 0.30f, 0.035f, 0.40f, 1.45f, 0f},
        {270f, 0f, 0f, 0f, 0f, 1.0f, 1f},
        {180f, 0f, 0f, 0f, 0f, 1.0f, 2f},
    };

    /**
     * Uniforms: rect is the picture's left, top, width and height in view pixels; k is rows,
     * scanline strength, mask strength and curvature; k2 is vignette, brightness, mask pitch and
     * pattern. The names must match the setFloatUniform calls in apply(). Curvature 0 leaves the
     * lookup flat, and edge fades to black over about one pixel at the curved border.
     */
    private static final String AGSL = ""
        + "uniform shader content;\n"
        + "uniform float4 rect;\n"
        + "uniform float4 k;\n"
        + "uniform float4 k2;\n"
        + "half4 main(float2 fc) {\n"
        // Outside the picture the page is left as it is; inside, the barrel lookup.
        + "  float2 p = fc - rect.xy;\n"
        + "  float2 l = p / rect.zw;\n"
        + "  if (l.x < 0.0 || l.y < 0.0 || l.x > 1.0 || l.y > 1.0) return content.eval(fc);\n"
        + "  float2 c = l * 2.0 - 1.0;\n"
        + "  c *= 1.0 + k.w * c.yx * c.yx;\n"
        + "  l = c * 0.5 + 0.5;\n"
        + "  float2 e = clamp((0.5 - abs(l - 0.5)) * rect.zw, 0.0, 1.0);\n"
        + "  float edge = e.x * e.y;\n"
        // Past the curved border it is black.
        + "  if (edge <= 0.0) return half4(0.0, 0.0, 0.0, 1.0);\n"
        + "  float3 col = content.eval(rect.xy + l * rect.zw).rgb;\n"
        + "  if (k2.w > 1.5) {\n"
        + "    float2 a = p * (k.x / rect.w) * 6.2831853;\n"
        + "    float yf = (16.0 + sin(a.y)) / 17.0;\n"
        + "    float3 xf = (4.0 + sin(a.x + 3.1415927 * float3(0.5, 0.5 - 2.0 / 3.0, 0.5 - 4.0 / 3.0))) / 5.0;\n"
        + "    return half4(half3(clamp(col * yf * xf, 0.0, 1.0) * edge), 1.0);\n"
        + "  }\n"
        + "  if (k2.w > 0.5) {\n"
        + "    float2 f = fract(p * (k.x / rect.w));\n"
        + "    float b = mix(1.05, 0.95, dot(col, float3(0.30, 0.59, 0.11)));\n"
        + "    float w = 0.0;\n"
        + "    for (int y = -1; y <= 1; y++) { for (int x = -1; x <= 1; x++) { w += exp(-2.4 * length(f - float2(float(x), float(y)) - 0.5) * b); } }\n"
        + "    float3 mid = col * exp(-2.4 * length(f - 0.5) * b);\n"
        + "    return half4(half3(clamp(mix(1.2 * mid, col * w, 0.65), 0.0, 1.0) * edge), 1.0);\n"
        + "  }\n"
        + "  col = col * col;\n"               // approximate gamma decode
        + "  float lum = dot(col, float3(0.299, 0.587, 0.114));\n"
        + "  float f = fract(l.y * k.x) - 0.5;\n"
        + "  float sigma = mix(0.22, 0.42, sqrt(lum));\n"
        + "  float beam = exp(-0.5 * (f * f) / (sigma * sigma));\n"
        + "  col *= mix(1.0, beam * 1.25, k.y);\n"
        + "  if (k.z > 0.0) {\n"
        + "    float s = fract(p.x / k2.z) * 3.0;\n"
        + "    float3 mk = float3(s < 1.0 ? 1.0 : 0.0, (s >= 1.0 && s < 2.0) ? 1.0 : 0.0, s >= 2.0 ? 1.0 : 0.0);\n"
        + "    col *= mix(float3(1.0), mk * 2.0 + 0.25, k.z);\n"
        + "  }\n"
        + "  float v = 16.0 * l.x * l.y * (1.0 - l.x) * (1.0 - l.y);\n"
        + "  col *= mix(1.0, pow(clamp(v, 0.0, 1.0), 0.35), k2.x);\n"
        + "  col = sqrt(clamp(col * k2.y, 0.0, 1.0));\n"   // back to gamma space
        + "  return half4(half3(col * edge), 1.0);\n"
        + "}\n";

    private CompanionCrt() {}

    public static boolean supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** The scanline row count for a look: the look's cap, but no more than one row per three
     *  pixels of picture height and at least one row. */
    static float rows(int look, float panelHeight) {
        // Example: a 600 px tall picture gives min(360, 200) = 200 rows for look 1, and a 2 px
        // picture would give 1 row rather than 0.67.
        return Math.max(1f, Math.min(LOOKS[look][0], panelHeight / 3f));
    }

    /** Binds the look's shader to the page, or clears it for look 0, an unknown look or a page
     *  without a picture. Does nothing where the shader is unsupported or has failed before. */
    static void apply(ImageView view, int look) {
        // The SDK check comes first because setRenderEffect and RuntimeShader need Android 13
        // (TIRAMISU).
        if (!supported() || failed) return;
        if (look <= 0 || look >= LOOKS.length) {
            view.setRenderEffect(null);
            return;
        }
        RectF image = picture(view);
        // A picture under 3 px in either direction is shown without the shader.
        if (image == null || image.width() < 3 || image.height() < 3) {
            view.setRenderEffect(null);
            return;
        }
        try {
            // The shader is built again on every call, and setting the effect replaces whatever
            // the view had before.
            RuntimeShader shader = new RuntimeShader(AGSL);
            float[] k = LOOKS[look];
            shader.setFloatUniform("rect", image.left, image.top, image.width(), image.height());
            // The row count comes from the picture height, not the view height, so the look's cap
            // only applies on tall pictures.
            shader.setFloatUniform("k", rows(look, image.height()), k[1], k[2], k[3]);
            shader.setFloatUniform("k2", k[4], k[5], maskPitch(image.width(), image.height()), k[6]);
            view.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader, "content"));
        } catch (RuntimeException e) {
            // One failure turns the filter off for good; the page is shown plain.
            failed = true;
            view.setRenderEffect(null);
            Log.w("peanuts", "[RED] CRT filter on the bottom screen: the shader could not be made (" + e + "); the page is shown without it");
        }
    }

    /** The drawable's bounds in view coordinates, or null when the view shows no picture. */
    private static RectF picture(ImageView view) {
        Drawable d = view.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
        RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix mapping = view.getImageMatrix();
        // The image matrix places the drawable within the padded content area, so the padding is
        // added after mapping to reach view coordinates.
        if (mapping != null) mapping.mapRect(bounds);
        bounds.offset(view.getPaddingLeft(), view.getPaddingTop());
        return bounds;
    }

    /** Width of one mask triad in pixels: wider on large frames. */
    static float maskPitch(float frameWidth, float frameHeight) {
        // Example: a 2560x1440 picture gets a 4 px triad and a 1920x1080 one gets 3 px.
        return frameWidth >= 2400f || frameHeight >= 1400f ? 4f : 3f;
    }

}
