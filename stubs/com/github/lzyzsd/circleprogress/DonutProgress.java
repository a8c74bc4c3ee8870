/*
 * Stand-in for the circleprogress library's DonutProgress, which no registry here serves: a view
 * that draws the unfinished ring, the finished arc for progress / max and the percentage inside.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DonutProgress extends View {
    private int m_max = 100;
    private int m_progress = 0;
    private final Paint m_finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_rect = new RectF();

    public DonutProgress(Context context) {
        super(context);
        m_finishedPaint.setStyle(Paint.Style.STROKE);
        m_unfinishedPaint.setStyle(Paint.Style.STROKE);
        m_finishedPaint.setColor(Color.DKGRAY);
        m_unfinishedPaint.setColor(Color.LTGRAY);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        if (max > 0) {
            m_max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamps into 0..max, so 150 of 100 becomes 100; the library's DonutProgress does not
        // clamp but takes a progress above max modulo max, which shows 50 there.
        m_progress = Math.max(0, Math.min(progress, m_max));
        invalidate();
    }

    public void setTextSize(float size) {
        m_textPaint.setTextSize(size);
        invalidate();
    }

    public void setTextColor(int color) {
        m_textPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        m_finishedPaint.setColor(color);
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        m_unfinishedPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        m_finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        m_unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = Math.max(m_finishedPaint.getStrokeWidth(), m_unfinishedPaint.getStrokeWidth()) / 2;
        m_rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float sweep = 360f * m_progress / m_max;
        canvas.drawArc(m_rect, -90 + sweep, 360 - sweep, false, m_unfinishedPaint);
        canvas.drawArc(m_rect, -90, sweep, false, m_finishedPaint);
        float baseline = getHeight() / 2f - (m_textPaint.descent() + m_textPaint.ascent()) / 2;
        canvas.drawText(m_progress * 100 / m_max + "%", getWidth() / 2f, baseline, m_textPaint);
    }
}
