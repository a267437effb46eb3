package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the RotateLoading library, which no registry here serves: a turning arc, shown
 * between start() and stop() and hidden otherwise.
 */
public class RotateLoading extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean started = false;
    private int angle = 0;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Color and width are fixed here and the XML attributes are ignored, unlike the library,
        // which reads them from its styleable attributes.
        paint.setColor(Color.parseColor("#16A085"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        setVisibility(INVISIBLE);
    }

    public void start() {
        started = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void stop() {
        started = false;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!started) {
            return;
        }
        bounds.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(bounds, angle, 270, false, paint);
        angle = (angle + 10) % 360;
        postInvalidateDelayed(30);
    }
}
