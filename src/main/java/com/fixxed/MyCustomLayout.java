package com.fixxed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The wallpaper layer of the lock screen: draws a dark layer over its background and under its
 * children, as dark as the ratio set (0 to 1) while the lock screen is slid away.
 */
public class MyCustomLayout extends RelativeLayout {
    // the darkest the layer gets, at ratio 1
    private static final int MAX_DARK_ALPHA = 0xB0;

    private final Paint darkPaint = new Paint();
    private boolean darkPaintEnabled = false;
    private float ratio = 0f;

    public MyCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableDarkPaint(boolean enabled) {
        darkPaintEnabled = enabled;
        invalidate();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (darkPaintEnabled) {
            // The alpha follows the ratio: at 0.5 it is 0xB0 x 0.5 = 88 of 255.
            darkPaint.setARGB((int) (MAX_DARK_ALPHA * ratio), 0, 0, 0);
            canvas.drawRect(0, 0, getWidth(), getHeight(), darkPaint);
        }
        // Drawing before super puts the layer over the background but under the children.
        super.dispatchDraw(canvas);
    }
}
