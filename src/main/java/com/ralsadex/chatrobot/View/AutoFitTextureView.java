/*
 * A TextureView that measures itself to a chosen width-to-height ratio, shrinking one side so it
 * fits inside the space its parent offers. setAspectRatio stores the ratio and requests a layout,
 * which runs onMeasure again. Until both ratio parts are non-zero, the view takes the full
 * measured size.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public AutoFitTextureView(Context context) {
        this(context, null);
    }
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    //设置TextureView的宽高比
    public void setAspectRatio(int widthRatio, int heightRatio) {
        // Zero is allowed and means no ratio, because onMeasure treats a zero in either part as
        // unset.
        if (widthRatio < 0 || heightRatio < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = widthRatio;
        mRatioHeight = heightRatio;
        requestLayout();
    }

    //按设定的宽高比测量控件尺寸
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With ratio 4:3 in a 1080×1920 space, 1080 < 1920*4/3 = 2560, so the view measures
        // 1080×810. In a 1920×1080 space, 1920 ≥ 1440, so it measures 1440×1080. Integer division
        // truncates, so a side can come out a pixel short.
        if ((mRatioWidth == 0) || (mRatioHeight == 0))  //未设置宽高比，则直接原样返回
            setMeasuredDimension(width, height);
        else {
            //调整TextureView的宽高比
            if (width < height * mRatioWidth / mRatioHeight)
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            else
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        }
    }
}
