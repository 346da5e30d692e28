/*
 * Paints the bounds as a grid of cellSize squares that starts at the top-left corner and
 * alternates two translucent greys by cell parity; the last row and column are clipped to the
 * bounds.
 */
package yo.lib.radar.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Translucent light and dark grey squares of cellSize pixels over the bounds.
 */
public class ChessBoardDrawable extends Drawable {
    private final int myCellSize;
    private final Paint myLightPaint = new Paint();
    private final Paint myDarkPaint = new Paint();

    public ChessBoardDrawable(int cellSize) {
        // cellSize must be positive: the loops step by it and the parity check divides by it.
        myCellSize = cellSize;
        myLightPaint.setColor(0x40C0C0C0);
        myDarkPaint.setColor(0x40606060);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int top = bounds.top; top < bounds.bottom; top += myCellSize) {
            for (int left = bounds.left; left < bounds.right; left += myCellSize) {
                // Parity of the column plus the row, counted from the bounds origin: with cell
                // size 10, the square at offset (10, 0) is column 1, row 0, so it is dark.
                boolean light = ((left - bounds.left) / myCellSize + (top - bounds.top) / myCellSize) % 2 == 0;
                canvas.drawRect(left, top, Math.min(left + myCellSize, bounds.right),
                        Math.min(top + myCellSize, bounds.bottom), light ? myLightPaint : myDarkPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Replaces the alpha of both paints, including the translucency set in the constructor.
        myLightPaint.setAlpha(alpha);
        myDarkPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        myLightPaint.setColorFilter(colorFilter);
        myDarkPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
