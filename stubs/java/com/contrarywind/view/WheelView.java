// Stand-in for the WheelView library's WheelView (not served): a vertical picker drawn as rows of labels around the current item.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {

    public enum DividerType {
        FILL, WRAP
    }

    // Rows drawn: the current item in the middle and three on each side.
    private static final int VISIBLE_ROWS = 7;
    private static final int HALF_ROWS = VISIBLE_ROWS / 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private int currentItem;
    private boolean cyclic = true;
    private float textSize;
    private Typeface typeface = Typeface.MONOSPACE;
    private boolean centerLabel = true;
    private DividerType dividerType = DividerType.FILL;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(20);
        setTypeface(typeface);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * Shows the item; the listener is not told, as only the user's picks reach it.
     */
    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    /**
     * size is in dp.
     */
    public void setTextSize(float size) {
        textSize = getResources().getDisplayMetrics().density * size;
        paint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        paint.setTypeface(typeface);
        invalidate();
    }

    public void isCenterLabel(boolean isCenterLabel) {
        // The flag is stored but never read, because this stub draws no labels, while the library
        // uses it to decide whether only the centre item carries its label.
        centerLabel = isCenterLabel;
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
        invalidate();
    }

    private float rowHeight() {
        return textSize * 2;
    }

    /**
     * The adapter index shown at offset rows from the current item, or -1 for an empty row.
     */
    private int itemAt(int offset) {
        if (adapter == null || adapter.getItemsCount() == 0) return -1;
        int count = adapter.getItemsCount();
        int index = currentItem + offset;
        if (cyclic) return ((index % count) + count) % count;
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (rowHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float row = rowHeight();
        float baselineShift = -(paint.ascent() + paint.descent()) / 2;
        for (int offset = -HALF_ROWS; offset <= HALF_ROWS; offset++) {
            int index = itemAt(offset);
            if (index < 0) continue;
            paint.setColor(offset == 0 ? 0xFF2A2A2A : 0xFFA8A8A8);
            canvas.drawText(String.valueOf(adapter.getItem(index)), centerX,
                    centerY + offset * row + baselineShift, paint);
        }

        float left = 0;
        float right = getWidth();
        if (dividerType == DividerType.WRAP && itemAt(0) >= 0) {
            float half = paint.measureText(String.valueOf(adapter.getItem(itemAt(0)))) / 2 + textSize;
            left = centerX - half;
            right = centerX + half;
        }
        paint.setColor(0xFFD5D5D5);
        canvas.drawLine(left, centerY - row / 2, right, centerY - row / 2, paint);
        canvas.drawLine(left, centerY + row / 2, right, centerY + row / 2, paint);
    }

    /**
     * A tap, or a drag that ends, on a row above or below the centre makes that row's item
     * current and tells the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is acted on. The library's WheelView scrolls and flings as the user
        // drags, but this stub never scrolls and jumps straight to the row under the finger.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int offset = Math.round((event.getY() - getHeight() / 2f) / rowHeight());
            int index = itemAt(offset);
            if (offset != 0 && Math.abs(offset) <= HALF_ROWS && index >= 0) {
                currentItem = index;
                invalidate();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(index);
                }
            }
        }
        return true;
    }
}
