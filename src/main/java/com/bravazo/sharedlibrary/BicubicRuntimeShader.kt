/*
 * Draws a scaled bitmap through a Catmull-Rom bicubic filter and a light unsharp mask, using a
 * RuntimeShader set on a Paint. callShader compiles the shader on the first call and caches it in
 * mShader. Each later call only rebinds the bitmap input and uniforms on that same instance, so a
 * Paint set up earlier sees the newest values. Output alpha is always forced to 1.0.
 */
package com.bravazo.sharedlibrary

import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.RuntimeShader

class BicubicRuntimeShader {
    var mShader: Any? = null

    /**
     * sw and sh give the source size in pixels, s gives one scale in destination pixels per source
     * pixel, and dx and dy give where source (0,0) lands. For example, with s = 2 and dx = 10, a
     * fragment at x = 30 maps to source x = 10.
     */
    fun callShader(paint: Paint, bmShader: BitmapShader, sw: Float, sh: Float, s: Float, dx: Float, dy: Float, sharpenAmount: Float, sharpenRadius: Float) {
        // In sampleBicubic, srcPx.x = 3.7 gives p = floor(3.2) + 0.5 = 3.5 and f = 0.2, so the
        // taps at 2.5, 3.5, 4.5 and 5.5 are weighted for distances 1.2, 0.2, 0.8 and 1.8, then
        // divided by wsum. Sharpening computes c + amount * (c - blur): with c = 0.6, blur = 0.5
        // and amount = 0.5 the result is 0.65, clamped to 0..1.
        val sksl = """
            uniform shader img;
            uniform float2 srcSize;
            uniform float2 scale;    // dest px per src px
            uniform float2 offset;   // where src(0,0) maps in dest
            uniform float  amount;   // unsharp amount (0..1)
            uniform float  radius;   // neighbor offset in src px for unsharp

            float wCubic(float x) {
                x = abs(x);
                const float B = 0.0;   // Catmull-Rom: B=0, C=0.5
                const float C = 0.5;
                if (x < 1.0) {
                    return ((12.0 - 9.0*B - 6.0*C)*x*x*x +
                            (-18.0 + 12.0*B + 6.0*C)*x*x +
                            ( 6.0 -  2.0*B)) / 6.0;
                } else if (x < 2.0) {
                    return ((-B - 6.0*C)*x*x*x +
                            (6.0*B + 30.0*C)*x*x +
                            (-12.0*B - 48.0*C)*x +
                            ( 8.0*B + 24.0*C)) / 6.0;
                } else {
                    return 0.0;
                }
            }

            half3 sampleBicubic(float2 srcPx) {
                // clamp to source bounds (pixel centers)
                srcPx = clamp(srcPx, float2(0.5), srcSize - float2(0.5));
                float2 p = floor(srcPx - float2(0.5)) + float2(0.5);
                float2 f = srcPx - p;

                half3 acc = half3(0.0);
                float wsum = 0.0;
                for (int j = -1; j <= 2; ++j) {
                    float wy = wCubic(float(j) - f.y);
                    float y = p.y + float(j);
                    for (int i = -1; i <= 2; ++i) {
                        float wx = wCubic(f.x - float(i));
                        float x = p.x + float(i);
                        float2 sp = clamp(float2(x,y), float2(0.5), srcSize - float2(0.5));
                        half4 c = img.eval(sp);
                        float w = wx * wy;
                        acc += half3(c.rgb) * half(w);
                        wsum += w;
                    }
                }
                return acc / half(max(wsum, 1e-5));
            }

            half4 main(float2 fragCoord) {
                // map destination pixel to source pixel coordinates
                float2 srcPx = (fragCoord - offset) / scale;

                half3 c = sampleBicubic(srcPx);

                // Subtle unsharp via 5-tap Laplacian
                float r = max(radius, 0.0001);
                half3 cL = sampleBicubic(srcPx + float2(-r, 0.0));
                half3 cR = sampleBicubic(srcPx + float2( r, 0.0));
                half3 cT = sampleBicubic(srcPx + float2(0.0, -r));
                half3 cB = sampleBicubic(srcPx + float2(0.0,  r));
                half3 blur = (cL + cR + cT + cB) * 0.25;

                half3 sharp = clamp(c + half(amount) * (c - blur), 0.0, 1.0);
                return half4(sharp, 1.0);
            }
        """.trimIndent()

        // The source string is rebuilt on every call but compiled only here, on the first call.
        if (mShader == null)
            mShader = RuntimeShader(sksl)
        val shader = mShader as RuntimeShader
        shader.setInputShader("img", bmShader)
        shader.setFloatUniform("srcSize", sw, sh)
        shader.setFloatUniform("scale", s, s)
        shader.setFloatUniform("offset", dx, dy)
        shader.setFloatUniform("amount", sharpenAmount)
        // The radius is floored here as well as in the shader, so the four neighbour taps never
        // sit exactly on the centre sample.
        shader.setFloatUniform("radius", Math.max(0.0001f, sharpenRadius))
        paint.setShader(shader)
    }
}
