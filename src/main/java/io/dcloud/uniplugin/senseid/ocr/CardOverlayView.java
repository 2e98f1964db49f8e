/*
 * Overlay over the camera preview that marks the card-shaped scan window. buildPath computes a
 * centred rounded rectangle, keeps it in mRectF and adds it to the given path. getMaskBounds
 * returns that rectangle in whole pixels, and IdCardActivity maps it to picture coordinates for
 * every frame. onDraw adds cyan corner brackets and a guide picture: a portrait for side 1 and an
 * emblem for any other side. Both pictures are prepared in init and recycled on detach.
 */
package io.dcloud.uniplugin.senseid.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.senseid.common.AbstractOverlayView;

public class CardOverlayView extends AbstractOverlayView {

    /**
     * Width-to-height ratio, used only in horizontal mode.
     */
    private final static float CARD_RATIO = 1.2f;
    public final static int ORIENTATION_HORIZONTAL = 1;
    public final static int ORIENTATION_VERTICAL = 2;
    private int mOrientation = ORIENTATION_VERTICAL;
    private RectF mRectF = new RectF();

    private Bitmap personBitmap;
    private Bitmap emblemBitmap;
    /**
     * Length in pixels of each corner bracket arm.
     */
    private static final int CORNER_LENGTH = 60;
    /**
     * Defaults to 2, so the emblem is drawn unless setSideType(1) is called.
     */
    protected int sideType = 2;

    public CardOverlayView(Context context) {
        super(context);
    }

    public CardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        // One Matrix serves both pictures: each is rotated 90° about its own centre and then
        // scaled by 1.2. The reset between them keeps the second transform from compounding the
        // first.
        Matrix matrix = new Matrix();
        personBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person, null);
        emblemBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emblem, null);
        matrix.setRotate(90,personBitmap.getWidth()/2,personBitmap.getHeight()/2);
        matrix.postScale(1.2f,1.2f);
        personBitmap = Bitmap.createBitmap(personBitmap, 0, 0, personBitmap.getWidth(), personBitmap.getHeight(), matrix, true);
        matrix.reset();
        matrix.setRotate(90,emblemBitmap.getWidth()/2,emblemBitmap.getHeight()/2);
        matrix.postScale(1.2f,1.2f);
        emblemBitmap = Bitmap.createBitmap(emblemBitmap, 0, 0, emblemBitmap.getWidth(), emblemBitmap.getHeight(), matrix, true);

    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        invalidate();
    }

    /**
     * Does not invalidate, so the change shows on the next draw; onCreate sets it before the view
     * is first drawn.
     */
    public void setSideType(int sideType) {
        this.sideType = sideType;
    }

    @Override
    protected void buildPath(Path path, int viewWidth, int viewHeight) {
        Log.e("viewWidth",""+ viewWidth);
        Log.e("viewHeight",""+ viewHeight);
        // Any orientation value other than the two constants leaves width and height at 0, which
        // collapses the window to the view centre.
        int width = 0, height = 0;
        if (mOrientation == ORIENTATION_HORIZONTAL) {
            // Example for a 1080-wide view: width 864, height 864 / 1.2 = 720.
            width = (int) (viewWidth * 0.8f);
            height = (int) (width / CARD_RATIO);
        } else if (mOrientation == ORIENTATION_VERTICAL) {
            // Vertical mode takes 60% of each side independently, so the shape follows the view
            // rather than CARD_RATIO. For 1080×1920 this gives 648×1152, paddings 216 and 384, and
            // the rectangle (216,384)-(864,1536).
            height = (int) (viewHeight * 0.6f);
            width = (int) (viewWidth * 0.6f);
        }
        // Halving with >>1 and subtracting the padding on both sides makes an odd leftover widen
        // the rectangle by one pixel: 1081 − 648 = 433 gives padding 216 and width 649.
        int widthPadding = (viewWidth - width) >> 1;
        int heightPadding = (viewHeight - height) >> 1;
        Log.e("widthPadding",""+ widthPadding);
        mRectF.set(widthPadding, heightPadding, viewWidth - widthPadding, viewHeight - heightPadding);
        path.addRoundRect(mRectF, 20,20, Path.Direction.CW);
    }

    /**
     * Returns a new Rect each call, rounded from mRectF. It stays empty (all zero) until buildPath
     * has run.
     */
    @Override
    public Rect getMaskBounds() {
        Rect rect = new Rect();
        mRectF.round(rect);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mPaint is inherited; its colour and stroke are set again after super.onDraw on every
        // draw.
        mPaint.setColor(Color.parseColor("#65E9FF"));
        mPaint.setStrokeWidth(3);
        // Eight segments, two per corner, each CORNER_LENGTH long. They are drawn after
        // super.onDraw so they sit on top of the mask.
        canvas.drawLines(new float[]{getMaskBounds().left, getMaskBounds().top, getMaskBounds().left + CORNER_LENGTH, getMaskBounds().top, //top left
                getMaskBounds().left, getMaskBounds().top, getMaskBounds().left, getMaskBounds().top + CORNER_LENGTH,//top left
                getMaskBounds().right, getMaskBounds().top, getMaskBounds().right - CORNER_LENGTH, getMaskBounds().top,// top right
                getMaskBounds().right, getMaskBounds().top, getMaskBounds().right, getMaskBounds().top + CORNER_LENGTH,// top right
                getMaskBounds().left, getMaskBounds().bottom, getMaskBounds().left, getMaskBounds().bottom - CORNER_LENGTH,// bottom left
                getMaskBounds().left, getMaskBounds().bottom, getMaskBounds().left + CORNER_LENGTH, getMaskBounds().bottom,// bottom left
                getMaskBounds().right, getMaskBounds().bottom, getMaskBounds().right, getMaskBounds().bottom - CORNER_LENGTH,//bottom right
                getMaskBounds().right, getMaskBounds().bottom, getMaskBounds().right - CORNER_LENGTH, getMaskBounds().bottom,}, mPaint);
        // With the mask from 216 to 864, the portrait's left edge is 216 + 648/3 = 432 and its top
        // sits its width plus 60 px above the bottom. The emblem's left edge is 216 + 648*3/5 =
        // 604, 30 px below the top.
        if (sideType == 1) {
            canvas.drawBitmap(personBitmap, getMaskBounds().left + (getMaskBounds().right - getMaskBounds().left) / 3, getMaskBounds().bottom - personBitmap.getWidth() - 60, mPaint);
        } else {
            canvas.drawBitmap(emblemBitmap, getMaskBounds().left + (getMaskBounds().right - getMaskBounds().left) * 3 / 5, getMaskBounds().top + 30, mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmaps are only created in init, so after this they are not drawn again by this
        // class.
        personBitmap.recycle();
        emblemBitmap.recycle();
    }

}
