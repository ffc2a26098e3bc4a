/*
 * Stand-in for the face-verification and OCR SDK that the app bundles and that cannot be had
 * here. Called members only.
 * A dimmed overlay with a rounded clear rectangle where the document goes.
 */
package com.veldavan.face.ocr.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RectMaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rectLeft;
    private int rectTop;
    private int rectWidth;
    private int rectHeight;
    private int rectRoundCx;

    public RectMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
    }

    public float getRectLeft() {
        return rectLeft;
    }

    public float getRectTop() {
        return rectTop;
    }

    public float getRectWidth() {
        return rectWidth;
    }

    public float getRectHeigth() {
        return rectHeight;
    }

    public void setRectLeft(int left) {
        rectLeft = left;
        invalidate();
    }

    public void setRectTop(int top) {
        rectTop = top;
        invalidate();
    }

    public void setRectWidth(int width) {
        rectWidth = width;
        invalidate();
    }

    public void setRectHeight(int height) {
        rectHeight = height;
        invalidate();
    }

    public void setRectRoundCx(int roundCx) {
        rectRoundCx = roundCx;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRoundRect(new RectF(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight),
                rectRoundCx, rectRoundCx, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
