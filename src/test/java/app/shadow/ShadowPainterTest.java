/*
 * Draws ShadowPainter edges and corners into a 40×40 bitmap and checks pixel alpha values and the
 * bounds the painter adjusts. NATIVE graphics mode makes Robolectric rasterize the drawing, so
 * pixels can be read back.
 */
package app.shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowPainterTest {

    private final Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(bitmap);
    private final ShadowPainter painter = new ShadowPainter();

    private int alpha(int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y));
    }

    @Test
    public void edgeGrowsUpwardAndDarkensToTheBottom() {
        // With a shadow width of 5, the top of the bounds moves up from 10 to 5, so the edge grows
        // upward.
        RectF bounds = new RectF(0, 10, 20, 20);
        painter.drawEdge(canvas, new Matrix(), bounds, 5);
        assertEquals(new RectF(0, 5, 20, 20), bounds);
        // Row 19 near the bottom is darker than row 12, row 6 near the new top is almost clear,
        // and row 25 below the bounds is untouched.
        assertTrue(alpha(10, 19) > alpha(10, 12));
        assertTrue(alpha(10, 6) < 0x10);
        assertEquals(0, alpha(10, 25));
    }

    @Test
    public void cornerDrawsRingOutsideTheWedge() {
        // A 20×20 box grows by 5 on each side to 5..35; start 180 with sweep 90 gives the top-left
        // quarter around the centre (20, 20).
        RectF bounds = new RectF(10, 10, 30, 30);
        painter.drawCorner(canvas, new Matrix(), bounds, 5, 180, 90);
        assertEquals(new RectF(5, 5, 35, 35), bounds);
        // (12, 12) is about 11.3 from the centre, inside the ring between radius 10 and 15; (16,
        // 16) is about 5.7 away, inside the wedge, so it stays clear; (28, 28) lies in another
        // quarter.
        assertTrue(alpha(12, 12) > 0x20);
        assertEquals(0, alpha(16, 16));
        assertEquals(0, alpha(28, 28));
    }

    @Test
    public void zeroWidthCornerDrawsNothing() {
        // Zero-width bounds with a zero shadow width must leave every pixel unset.
        painter.drawCorner(canvas, new Matrix(), new RectF(10, 10, 10, 30), 0, 0, 90);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                assertEquals(0, bitmap.getPixel(x, y));
            }
        }
    }

    @Test
    public void shadowColorSetsDarkestShade() {
        painter.setShadowColor(Color.RED);
        // The darkest shade is the colour at alpha 0x44, so red becomes 0x44FF0000.
        assertEquals(0x44FF0000, painter.getPaint().getColor());
    }
}
