package com.obnolix.passenger.DataUtils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its width on one line. The size set
 * in XML is the largest it uses; it grows back to it for a shorter text.
 */
public class FontFitTextView extends TextView {
    // Zero until the constructor has run, because TextView sets the XML text before that.
    float maxTextSize;
    float minTextSize;
    Paint testPaint;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    void initialise() {
        testPaint = new Paint();
        testPaint.set(getPaint());
        maxTextSize = getTextSize();
        // The text never gets smaller than 8sp.
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
    }

    /**
     * Halves the interval between the smallest and the largest size until it is under half a
     * pixel, keeping the larger end above the width and the smaller end within it.
     */
    void refitText(String text, int viewWidth) {
        if (viewWidth <= 0 || maxTextSize == 0)
            return;
        int targetWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        float hi = maxTextSize;
        float lo = minTextSize;
        testPaint.set(getPaint());
        testPaint.setTextSize(hi);
        if (testPaint.measureText(text) <= targetWidth) {
            lo = hi;
        } else {
            while (hi - lo > 0.5f) {
                float size = (hi + lo) / 2;
                testPaint.setTextSize(size);
                if (testPaint.measureText(text) >= targetWidth)
                    hi = size;
                else
                    lo = size;
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw)
            refitText(getText().toString(), w);
    }
}
