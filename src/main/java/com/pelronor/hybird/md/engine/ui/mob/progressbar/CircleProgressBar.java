package com.pelronor.hybird.md.engine.ui.mob.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度：一圈进度弧，中间主文字（百分比）与其下的副文字（应用名）
 */
public class CircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private String mainContent = "";
    private String subContent = "";
    private int mainContentSize = 84;
    private int subContentSize = 48;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMainContent(String mainContent) {
        this.mainContent = mainContent;
        invalidate();
    }

    public void setMainContentSize(int size) {
        mainContentSize = size;
        invalidate();
    }

    public void setSubContent(String subContent) {
        this.subContent = subContent == null ? "" : subContent;
        invalidate();
    }

    public void setSubContentSize(int size) {
        subContentSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.parseColor("#03a9f4"));
        canvas.drawArc(oval, -90, progress * 3.6f, false, ringPaint);
        textPaint.setTextSize(mainContentSize);
        canvas.drawText(mainContent, getWidth() / 2f, getHeight() / 2f, textPaint);
        textPaint.setTextSize(subContentSize);
        canvas.drawText(subContent, getWidth() / 2f, getHeight() / 2f + subContentSize * 1.5f, textPaint);
    }
}
