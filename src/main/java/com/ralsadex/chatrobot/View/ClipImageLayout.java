/*
 * Lets the user place a picture under a fixed square frame and cut out what lies inside it. A
 * matrix-scaled ImageView sits under a FrameView overlay, and both use getFrameRect, so the dimmed
 * frame and the cut region match. fitImage resets the single mMatrix whenever a bitmap is set or
 * the size changes. Pinch scaling and dragging then change that matrix in place, so each gesture
 * builds on the last. clip() renders the ImageView at the layout's size and crops the frame
 * rectangle from it.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Head picture cropping: the picture can be zoomed with two fingers and moved with one under a
 * fixed square frame in the middle; clip() returns the part inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {
    private final ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private float mLastX;
    private float mLastY;
    /**
     * Pointer count of the last event. When it changes, the drag start is reset, so adding or
     * lifting a finger does not make the picture jump.
     */
    private int mLastPointerCount;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(new FrameView(context), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales around the pinch focus point, so the spot between the fingers stays where
                // it is.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                mImageView.setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        fitImage();
    }

    /**
     * 截取裁剪框内的图片
     */
    public Bitmap clip() {
        // Only the picture is drawn, not the frame overlay. Any part of the frame the picture no
        // longer covers stays transparent in the result.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mImageView.draw(new Canvas(bitmap));
        Rect frame = getFrameRect();
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    // 图片等比缩放到刚好盖满裁剪框，并居中
    private void fitImage() {
        Drawable drawable = mImageView.getDrawable();
        // Before the first layout the width is 0 and the frame would be empty; onSizeChanged calls
        // this again once the size is known.
        if (drawable == null || getWidth() == 0) {
            return;
        }
        int side = getFrameRect().width();
        // Math.max makes the picture cover the frame. With a frame side of 864, a 2000x1000
        // picture gives scales 0.432 and 0.864, so 0.864 is used and the picture becomes 1728x864.
        // On a 1080x1920 layout it is then shifted by (-324, 528).
        float scale = Math.max((float) side / drawable.getIntrinsicWidth(), (float) side / drawable.getIntrinsicHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2,
                (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
        mImageView.setImageMatrix(mMatrix);
    }

    // 居中的正方形裁剪框，边长为短边的 4/5
    private Rect getFrameRect() {
        // On a 1080x1920 layout the side is 864, left is 108 and top is 528.
        int side = Math.min(getWidth(), getHeight()) * 4 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // 以所有手指的中点拖动，手指数变化时重新取起点
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        // With one finger at (100,100), a second finger at (300,100) moves the midpoint to
        // (200,100). Resetting the start point here keeps that 100 px step from being applied as a
        // drag.
        if (count != mLastPointerCount) {
            mLastPointerCount = count;
            mLastX = x;
            mLastY = y;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            mImageView.setImageMatrix(mMatrix);
            mLastX = x;
            mLastY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Zero makes the next touch-down reset the start point, whatever its pointer count.
            mLastPointerCount = 0;
        }
        // Consuming every event keeps the later move and up events coming to this view.
        return true;
    }

    /**
     * 裁剪框：框外变暗，框线为白色
     */
    private class FrameView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        FrameView(Context context) {
            super(context);
            mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Rect frame = getFrameRect();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xAA000000);
            // Four bands around the frame: full-width bands above and below, then left and right
            // bands between them, so no area is dimmed twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, mPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(frame, mPaint);
        }
    }
}
