package com.obnolix.passenger.DataUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn on a filled circle, e.g. a message-count badge. The view is made square, so the
 * circle fills it; a stroke width above 0 draws a ring in the text colour around the fill.
 */
public class CircularTextView extends TextView {
    float strokeWidth;
    int solidColor;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint circlePaint = new Paint();
        circlePaint.setColor(solidColor);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (strokeWidth > 0) {
            Paint strokePaint = new Paint();
            strokePaint.setColor(getCurrentTextColor());
            strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, strokePaint);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - strokeWidth, circlePaint);
        super.draw(canvas);
    }

    // Pixels.
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        invalidate();
    }

    // A colour text as Color.parseColor takes it, e.g. "#FF3D00".
    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
        invalidate();
    }
}
