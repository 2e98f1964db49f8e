/*
 * Darkens everything in the view except a cut-out shape. The subclass writes that shape into the
 * path in buildPath for the current size, onSizeChanged rebuilds it on every resize, and onDraw
 * fills the inverse of the path with translucent black. getMaskBounds reports the clear area.
 */
package io.dcloud.uniplugin.senseid.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the view outside the path that the subclass builds for its size.
 */
public abstract class AbstractOverlayView extends View {
    /**
     * Black with alpha 0x99, about 60% opaque, so what lies behind the view still shows through
     * the shade.
     */
    private static final int SHADE_COLOR = 0x99000000;

    protected Paint mPaint;
    private final Path mPath = new Path();

    public AbstractOverlayView(Context context) {
        super(context);
        init();
    }

    public AbstractOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    protected abstract void buildPath(Path path, int viewWidth, int viewHeight);

    /** The area left clear, in view coordinates. */
    public abstract Rect getMaskBounds();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset first, so shapes built for an earlier size don't stay in the path.
        mPath.reset();
        buildPath(mPath, w, h);
        // Set after buildPath, which overrides any fill type the subclass chose. Inverse filling
        // paints everything outside the shape and leaves the shape itself clear.
        mPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(SHADE_COLOR);
        canvas.drawPath(mPath, mPaint);
    }
}
