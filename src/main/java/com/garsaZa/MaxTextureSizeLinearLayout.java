/*
 * A LinearLayout that, on its first draw with a hardware-accelerated canvas on API 14 or later,
 * stores the canvas's maximum bitmap width and height in MaxTextureSize's static fields and then
 * stops drawing.
 */
package com.garsaZa;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without this the sizes would never be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Record the maximum bitmap size once, then stop drawing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            if (canvas.isHardwareAccelerated()) {
                MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
                MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
            }
        // This runs even when nothing was recorded, so a software-rendered first draw leaves the
        // sizes unset.
        setWillNotDraw(true);
    }
}
