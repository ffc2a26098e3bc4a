package com.pelronor.hybird.md.engine.update_app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水平进度条，已完成部分之后显示百分比
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        reachedPaint.setColor(Color.parseColor("#e94339"));
        unreachedPaint.setColor(Color.LTGRAY);
        textPaint.setColor(Color.parseColor("#e94339"));
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgressTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setReachedBarColor(int color) {
        reachedPaint.setColor(color);
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float barWidth = getWidth() - textWidth - 16;
        float reached = barWidth * progress / max;
        float cy = getHeight() / 2f;
        canvas.drawRect(0, cy - 3, reached, cy + 3, reachedPaint);
        canvas.drawText(text, reached + 8, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        canvas.drawRect(reached + textWidth + 16, cy - 2, getWidth(), cy + 2, unreachedPaint);
    }
}
