/*
 * Stand-in for the image cropper view com.theartofdev.edmodo.cropper.CropImageView
 * (android-image-cropper), which no registry here serves. Only the members the app calls are
 * written: it shows a bitmap, really rotates it, keeps a crop window (of a fixed ratio when asked)
 * that one finger moves over the image, and returns the crop rectangle in pixels of the rotated
 * image and the cropped bitmap.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap mOriginal;
    private Bitmap mRotated;
    private int mDegrees = 0;
    private int mAspectX = 1;
    private int mAspectY = 1;
    private boolean mFixedAspectRatio = false;
    private final Rect mCropRect = new Rect();
    private final Paint mBorder = new Paint();
    private float mLastX;
    private float mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mBorder.setColor(Color.WHITE);
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(3);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        mFixedAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mOriginal = bitmap;
        mDegrees = 0;
        mRotated = bitmap;
        super.setImageBitmap(bitmap);
        resetCropRect();
    }

    /**
     * Turns the image clockwise by the given degrees (negative turns it back) and puts the crop
     * window back in the middle of the turned image.
     */
    public void rotateImage(int degrees) {
        if (mOriginal == null) return;
        mDegrees = ((mDegrees + degrees) % 360 + 360) % 360;
        Matrix matrix = new Matrix();
        matrix.setRotate(mDegrees);
        mRotated = Bitmap.createBitmap(mOriginal, 0, 0, mOriginal.getWidth(), mOriginal.getHeight(), matrix, true);
        super.setImageBitmap(mRotated);
        resetCropRect();
    }

    public int getRotatedDegrees() {
        return mDegrees;
    }

    public Rect getCropRect() {
        return new Rect(mCropRect);
    }

    public Bitmap getCroppedImage() {
        if (mRotated == null || mCropRect.isEmpty()) return null;
        return Bitmap.createBitmap(mRotated, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
    }

    /**
     * The largest window of the asked ratio (or the whole image) centred on the image.
     */
    private void resetCropRect() {
        if (mRotated == null) {
            mCropRect.setEmpty();
            return;
        }
        int width = mRotated.getWidth();
        int height = mRotated.getHeight();
        if (mFixedAspectRatio && mAspectX > 0 && mAspectY > 0) {
            if (width * mAspectY > height * mAspectX) {
                width = height * mAspectX / mAspectY;
            } else {
                height = width * mAspectY / mAspectX;
            }
        }
        int left = (mRotated.getWidth() - width) / 2;
        int top = (mRotated.getHeight() - height) / 2;
        mCropRect.set(left, top, left + width, top + height);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRotated == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float[] scale = new float[9];
            getImageMatrix().getValues(scale);
            float factor = scale[Matrix.MSCALE_X] > 0 ? scale[Matrix.MSCALE_X] : 1f;
            int dx = Math.round((event.getX() - mLastX) / factor);
            int dy = Math.round((event.getY() - mLastY) / factor);
            dx = Math.max(-mCropRect.left, Math.min(dx, mRotated.getWidth() - mCropRect.right));
            dy = Math.max(-mCropRect.top, Math.min(dy, mRotated.getHeight() - mCropRect.bottom));
            mCropRect.offset(dx, dy);
            invalidate();
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRotated == null || mCropRect.isEmpty()) return;
        RectF window = new RectF(mCropRect);
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(window, mBorder);
    }
}
