package com.belnonor.agile.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An ImageSpan whose drawable is drawn vertically centred on the text line, e.g. an icon in front
 * of a menu title.
 */
public class CenteredImageSpan extends ImageSpan {
    private static final String TAG = "CenteredImageSpan";

    public CenteredImageSpan(Context context, int drawableRes) {
        super(context, drawableRes);
    }

    public CenteredImageSpan(Context context, int drawableRes, int verticalAlignment) {
        super(context, drawableRes, verticalAlignment);
    }

    /**
     * Width of the drawable; when the drawable is taller than the text, the line's metrics grow
     * evenly above and below the text's centre so the whole image fits.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
            int textHeight = textFm.descent - textFm.ascent;
            int imageHeight = bounds.height();
            if (imageHeight > textHeight) {
                int centre = textFm.ascent + textHeight / 2;
                fm.ascent = centre - imageHeight / 2;
                fm.descent = fm.ascent + imageHeight;
            } else {
                fm.ascent = textFm.ascent;
                fm.descent = textFm.descent;
            }
            fm.top = Math.min(fm.ascent, textFm.top);
            fm.bottom = Math.max(fm.descent, textFm.bottom);
        }
        return bounds.right;
    }

    /** Draws the drawable with its centre on the centre of the text's ascent and descent. */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Rect bounds = drawable.getBounds();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int centre = y + (fm.ascent + fm.descent) / 2;
        canvas.save();
        canvas.translate(x, centre - bounds.top - bounds.height() / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
