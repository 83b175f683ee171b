/*
 * Draws a filled bar of set width, height and color, centered horizontally in the bounds and
 * offset by a margin from the top or bottom edge, with a centered text line below the bar's bottom
 * edge. Both setBounds overloads recompute the horizontal center. The setters only store values,
 * so changes show on the next draw. Alpha and color filters are ignored, and the drawable reports
 * itself opaque.
 */
package pl.gov.tornetix.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class OverscrollDrawable extends Drawable {
    private final Paint mPaint;
    private final RectF mRect;
    private int height;
    private int margin;
    private int width;
    private int color;
    private int center;
    private boolean onBottom;
    private String text;
    private int textSizePx;

    public OverscrollDrawable(String text, int textSizePx) {
        mPaint = new Paint();
        mRect = new RectF();
        this.text = text;
        this.textSizePx = textSizePx;
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        // On the bottom, mRect.bottom ends up above mRect.top. Bounds bottom 1000, margin 20 and
        // height 50 give top 980 and bottom 930. At the top, bounds top 0 gives top 20 and bottom
        // 70.
        if (onBottom) {
            mRect.top = getBounds().bottom - margin;
            mRect.bottom = getBounds().bottom - margin - height;
        } else {
            mRect.top = getBounds().top + margin;
            mRect.bottom = getBounds().top + margin + height;
        }
        // width / 2 is integer division, so center 540 and width 301 give left 390 and right 691.
        mRect.left = center - width / 2;
        mRect.right = mRect.left + width;
        canvas.drawRect(mRect, mPaint);

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(textSizePx);
        // The text baseline is three text sizes below mRect.bottom. With bottom 70 and 40 px text,
        // it sits at 190.
        canvas.drawText(text, center, mRect.bottom + textSizePx * 3, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // center is kept in the bounds' coordinates, so left 100 and right 500 give 300.
        center = (right + left) / 2;
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
        center = (bounds.right + bounds.left) / 2;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setOnBottom(boolean onBottom) {
        this.onBottom = onBottom;
    }

}
