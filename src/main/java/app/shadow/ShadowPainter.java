/*
 * Paints soft shadow gradients for the corners and straight edges of a shape onto a canvas.
 * setShadowColor derives three alpha levels of one color, dark, mid and clear, which the radial
 * corner gradient and the linear edge gradient fade between. Each draw applies the caller's matrix
 * inside a save and restore pair, so the canvas state is unchanged afterward. The color and stop
 * arrays are static, so every instance shares them and each draw overwrites them.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * This helper class allows us to draw a shadow under arbitrary shapes.
 */
public class ShadowPainter {
    // colors for the radial gradient of a corner
    private static final int[] radialColors = new int[4];

    // positions for radial gradient. [1] and [2] are set before drawing
    private static final float[] radialStops = new float[]{0.0f, 0.0f, 0.5f, 1.0f};

    // colors for the linear gradient of an edge
    private static final int[] linearColors = new int[3];

    // positions for linear gradient
    private static final float[] linearStops = new float[]{0.0f, 0.5f, 1.0f};

    // cache to hold a path
    private final Path cornerPath = new Path();

    // color settings
    private int darkColor;
    private int midColor;
    private int clearColor;

    // transparent paint used to clear the corner path
    private Paint clearPaint = new Paint();

    // pieces needed for canvas drawing
    private final Paint shadowPaint;
    /**
     * Dithered fill paint whose radial shader is replaced on every corner draw.
     */
    private final Paint cornerPaint;
    /**
     * Copies cornerPaint's dither flag and fill style; its shader is set per edge.
     */
    private final Paint edgePaint;

    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int shadowColor) {
        shadowPaint = new Paint();
        setShadowColor(shadowColor);

        // Color 0 is fully transparent.
        clearPaint.setColor(0);

        cornerPaint = new Paint(Paint.DITHER_FLAG);

        cornerPaint.setStyle(Paint.Style.FILL);
        edgePaint = new Paint(cornerPaint);
    }

    public void drawCorner(
            Canvas canvas,
            Matrix matrix,
            RectF bounds,
            int offset,
            float startAngle,
            float sweepAngle) {
        // A negative sweep reverses the fade so it is dark at the outer rim, and skips building
        // the corner path, growing the bounds and clipping.
        boolean reversedGradient = sweepAngle < 0;
        Path corner = cornerPath;
        RadialGradient radialGradient;
        if (reversedGradient) {
            radialColors[0] = 0;
            radialColors[1] = clearColor;
            radialColors[2] = midColor;
            radialColors[3] = darkColor;
        } else {
            // Builds a pie slice of the shape's own corner before the bounds grow, so it marks the
            // area the shadow must not cover.
            corner.rewind();
            corner.moveTo(bounds.centerX(), bounds.centerY());
            corner.arcTo(bounds, startAngle, sweepAngle);
            corner.close();
            // Grows the bounds by offset on every side so the gradient reaches past the shape;
            // this changes the caller's RectF.
            bounds.inset(-offset, -offset);
            radialColors[0] = 0;
            radialColors[1] = darkColor;
            radialColors[2] = midColor;
            radialColors[3] = clearColor;
        }
        float radius = bounds.width() / 2;
        // Empty bounds draw nothing, which also avoids dividing by a zero radius.
        if (radius <= 0) {
            return;
        }
        // Places the shadow band in the outer offset of the radius, e.g. width 40 after growing
        // gives radius 20, and offset 4 gives ratio 0.8, so the stops become 0, 0.8, 0.9, 1:
        // transparent inside, dark at 0.8, mid at 0.9, clear at the rim.
        float radiusRatio = 1 - (offset / radius);
        radialStops[1] = radiusRatio;
        radialStops[2] = radiusRatio + (1 - radiusRatio) / 2;
        radialGradient = new RadialGradient(
                bounds.centerX(),
                bounds.centerY(),
                radius,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP);
        cornerPaint.setShader(radialGradient);
        canvas.save();
        canvas.concat(matrix);
        // Scales vertically by height over width so the circular gradient follows bounds that are
        // not square.
        canvas.scale(1, bounds.height() / bounds.width());

        if (!reversedGradient) {
            // Clipping out the slice keeps the shadow from painting over the shape itself.
            canvas.clipPath(corner, Region.Op.DIFFERENCE);
            canvas.drawPath(corner, clearPaint);
        }

        // useCenter true draws a filled wedge from the center rather than a thin arc.
        canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);
        canvas.restore();
    }

    public void drawEdge(
            Canvas canvas,
            Matrix matrix,
            final RectF bounds,
            int offset) {
        // Moves the top up by offset while the bottom ends where it began, e.g. top 0, bottom 10,
        // offset 4 becomes top -4, bottom 10; the caller's RectF is changed.
        bounds.bottom += offset;
        bounds.offset(0, -offset);

        // draw the edge
        linearColors[0] = clearColor;
        linearColors[1] = midColor;
        linearColors[2] = darkColor;

        // The gradient runs straight down the rect, clear at the top to dark at the bottom; the
        // matrix turns it to face the edge being shaded.
        edgePaint.setShader(
                new LinearGradient(
                        bounds.left,
                        bounds.top,
                        bounds.left,
                        bounds.bottom,
                        linearColors, linearStops,
                        Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, edgePaint);
        canvas.restore();
    }

    public Paint getPaint() {
        return shadowPaint;
    }

    public void setShadowColor(int shadowColor) {
        // Only the alpha is replaced, so all three shades keep the given RGB and the dark shade is
        // the most opaque.
        darkColor = ColorUtils.setAlphaComponent(shadowColor, 0x44);
        midColor = ColorUtils.setAlphaComponent(shadowColor, 0x14);
        clearColor = ColorUtils.setAlphaComponent(shadowColor, 0x00);
        shadowPaint.setColor(darkColor);
    }
}
