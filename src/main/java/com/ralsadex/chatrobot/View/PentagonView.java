/*
 * Draws two nested five-point outlines centred on the screen width, marks the outer outline's
 * vertices with dots and writes up to five labels beside those vertices. Callers set line colour,
 * label text, colour and size, dot colouring and a top margin through the setters; onDraw reads
 * those fields plus the screen metrics. On each draw it moves itself, inside a FrameLayout parent,
 * to 75dp above the configured margin, then rebuilds both paths, the paint and every vertex
 * position from scratch. Before each label is drawn, getDebugMarginByTextLength writes that
 * label's offsets into shared fields.
 */
package com.ralsadex.chatrobot.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * description： 画正五边形
 */
public class PentagonView extends View {
    private Path path, pathTwo;
    private Paint paint;
    private int mHeadLayoutTopMargin;
    private int mPentagonTextSize;
    private int mExpainTextColor;
    private String mPointOneText, mPointTowText, mPointThereText, mPointFourText, mPointFiveText;//五个点位的文字
    /**
     * Label offsets in pixels, rewritten before each label is drawn: the top label uses
     * mDebugTopTextMargin, left-side labels use mDebugTextLeftMargin and right-side labels use
     * mDebugTextRightMargin.
     */
    private int mDebugTopTextMargin, mDebugTextLeftMargin, mDebugTextRightMargin;
    private int mFirstRecHeight;
    private int mSecondRecHight;
    private int mFirstMarginTop;
    private int mSecondMarginTop;
    /**
     * Reassigned in onDraw; its width plus fixed dp amounts gives the sizes of the two outlines.
     */
    private FrameLayout mHeaderImageView;
    private int mLinesColor;
    private Context mContext;
    /**
     * Java runs field initializers after View's constructor, so getResources() already works here;
     * 8dp comes to 24px at density 3.
     */
    private int mDebugMargin = dp2px(8);
    /**
     * Chooses in onDraw between per-vertex colours with halos and plain white dots.
     */
    private boolean mIsSetPointColor;

    public PentagonView(Context context) {
        super(context);
        mContext = context;
    }

    public PentagonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PentagonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /*
         控制正五边形的位置
         */
        mHeaderImageView = new FrameLayout(mContext);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = mHeadLayoutTopMargin;
        lp1.gravity = Gravity.CENTER_HORIZONTAL;
        mHeaderImageView.setLayoutParams(lp1);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view itself sits 75dp above the header margin; with a 300px margin at density 2 its
        // top margin becomes 300 - 150 = 150px.
        lp.topMargin = mHeadLayoutTopMargin - dp2px(75);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // These are FrameLayout params, so they are set only in a FrameLayout, and only when the
        // margin changes: setting them requests a layout, and with it another draw.
        if (getParent() instanceof FrameLayout && ((FrameLayout.LayoutParams) getLayoutParams()).topMargin != lp.topMargin) {
            this.setLayoutParams(lp);// 正五边形
        }
        mFirstMarginTop = dp2px(25);
        mSecondMarginTop = mFirstMarginTop + dp2px(15);
        // Outer and inner sizes are the frame width plus 60dp and plus 35dp, so the inner outline
        // is 25dp smaller and its top starts 15dp lower.
        mFirstRecHeight = mHeaderImageView.getWidth() + dp2px(60);
        mSecondRecHight = mHeaderImageView.getWidth() + dp2px(35);
        paint = new Paint();
        //画五边形的颜色
        paint.setColor(mLinesColor);
        //抗锯齿
        paint.setAntiAlias(true);
        //线的宽度
        paint.setStrokeWidth(2);
        //只画线条
        paint.setStyle(Paint.Style.STROKE);
        //得到手机的宽度
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Uses the screen width, not this view's width, so the shape centres on the display; every
        // x below is an offset from width / 2.
        int width = dm.widthPixels;
        // Vertices run top, upper left, lower left, lower right, upper right, with h =
        // mFirstRecHeight: the top one on the centre line, the side ones h/2 out and h/2 down, the
        // bottom ones h/3 out and h + mDebugMargin down.
        path = new Path();
        /*
            正五边形的第一个小圆点的位置
         */
        path.moveTo(width / 2, mFirstMarginTop + mDebugMargin + dp2px(8));
        /*
            正五边形的第二个小圆点的位置
         */
        path.lineTo(width / 2 - mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop);
        /*
            正五边形的第三个小圆点的位置
         */
        path.lineTo(width / 2 - mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin);
        /*
            正五边形的第四个小圆点的位置
         */
        path.lineTo(width / 2 + mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin);
        /*
            正五边形的第五个小圆点的位置
         */
        path.lineTo(width / 2 + mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop);

        //close()将路径终点连回起始点
        path.close();
        //五边形画线
        canvas.drawPath(path, paint);

        // Same vertex pattern built from mSecondRecHight and mSecondMarginTop; its top vertex sits
        // 5dp rather than 8dp below the margin.
        pathTwo = new Path();
        /*
            正五边形的第一个小圆点的位置
         */
        pathTwo.moveTo(width / 2, mSecondMarginTop + mDebugMargin + dp2px(5));
        /*
            正五边形的第二个小圆点的位置
         */
        pathTwo.lineTo(width / 2 - mSecondRecHight / 2, mSecondRecHight / 2 + mSecondMarginTop);
        /*
            正五边形的第三个小圆点的位置
         */
        pathTwo.lineTo(width / 2 - mSecondRecHight / 3, mSecondMarginTop + mSecondRecHight + mDebugMargin);
        /*
            正五边形的第四个小圆点的位置
         */
        pathTwo.lineTo(width / 2 + mSecondRecHight / 3, mSecondMarginTop + mSecondRecHight + mDebugMargin);
        /*
            正五边形的第五个小圆点的位置
         */
        pathTwo.lineTo(width / 2 + mSecondRecHight / 2, mSecondRecHight / 2 + mSecondMarginTop);
        //close()将路径终点连回起始点
        pathTwo.close();
        //五边形画线
        canvas.drawPath(pathTwo, paint);
        // 小圆点填充
        paint.setStyle(Paint.Style.FILL);
        // Each vertex gets a 4dp dot in its own colour and an 8dp halo at alpha 30. The next
        // setColor takes a full-alpha colour, and that is what makes the following dot opaque
        // again.
        if (mIsSetPointColor) {
            paint.setColor(Color.parseColor("#C84D17"));
            canvas.drawCircle(width / 2, mFirstMarginTop + mDebugMargin + dp2px(8), dp2px(4), paint);
            paint.setAlpha(30);
            canvas.drawCircle(width / 2, mFirstMarginTop + mDebugMargin + dp2px(8), dp2px(8), paint);
            paint.setColor(Color.parseColor("#F9B89B"));
            canvas.drawCircle(width / 2 - mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(4), paint);
            paint.setAlpha(30);
            canvas.drawCircle(width / 2 - mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(8), paint);
            paint.setColor(Color.parseColor("#F19A74"));
            canvas.drawCircle(width / 2 - mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(4), paint);
            paint.setAlpha(30);
            canvas.drawCircle(width / 2 - mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(8), paint);
            paint.setColor(Color.parseColor("#E7865B"));
            canvas.drawCircle(width / 2 + mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(4), paint);
            paint.setAlpha(30);
            canvas.drawCircle(width / 2 + mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(8), paint);
            paint.setColor(Color.parseColor("#E07140"));
            canvas.drawCircle(width / 2 + mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(4), paint);
            paint.setAlpha(30);
            canvas.drawCircle(width / 2 + mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(8), paint);
        } else {
            // Without per-point colours, only 4dp white dots are drawn, with no halos.
            paint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2, mFirstMarginTop + mDebugMargin + dp2px(8), dp2px(4), paint);
            canvas.drawCircle(width / 2 - mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(4), paint);
            canvas.drawCircle(width / 2 - mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(4), paint);
            canvas.drawCircle(width / 2 + mFirstRecHeight / 3, mFirstMarginTop + mFirstRecHeight + mDebugMargin, dp2px(4), paint);
            canvas.drawCircle(width / 2 + mFirstRecHeight / 2, mFirstRecHeight / 2 + mFirstMarginTop, dp2px(4), paint);
        }


        // Labels reuse the FILL paint. Each label is skipped when null or empty, and its margins
        // are recomputed from its own length first because all labels share the offset fields.
        paint.setColor(mExpainTextColor);
        paint.setTextSize(mPentagonTextSize);
        if (!"".equals(mPointOneText) && mPointOneText != null) {
            getDebugMarginByTextLength(mPointOneText);
            // The top label starts 20dp plus mDebugTopTextMargin left of centre, for example 22dp
            // for three characters. Its baseline is at margin + 3dp, which is 13dp above the top
            // dot's centre.
            canvas.drawText(mPointOneText, width / 2 - (dp2px(20) + mDebugTopTextMargin), mFirstMarginTop + dp2px(8) - dp2px(5), paint);
        }
        if (!"".equals(mPointTowText) && (mPointTowText != null)) {
            getDebugMarginByTextLength(mPointTowText);
            // Left-side labels start left of the vertex by a length-dependent amount, for example
            // 39dp for two characters; the added 3dp drops the baseline just below the vertex.
            canvas.drawText(mPointTowText, width / 2 - mFirstRecHeight / 2 - mDebugTextLeftMargin, mFirstRecHeight / 2 + mFirstMarginTop + dp2px(3), paint);
        }
        if (!"".equals(mPointThereText) && (mPointThereText != null)) {
            getDebugMarginByTextLength(mPointThereText);
            // The lower-left label is measured from the upper-left vertex's x (h/2 out) and moved
            // 20dp back, not from its own vertex at h/3.
            canvas.drawText(mPointThereText, width / 2 - mFirstRecHeight / 2 - mDebugTextLeftMargin + dp2px(20), mFirstMarginTop + mFirstRecHeight + mDebugMargin + dp2px(3), paint);
        }
        if (!"".equals(mPointFourText) && (mPointFourText != null)) {
            getDebugMarginByTextLength(mPointFourText);
            // Right-side labels start a fixed 10dp past their vertex, whatever their length.
            canvas.drawText(mPointFourText, +width / 2 + mFirstRecHeight / 3 + mDebugTextRightMargin, mFirstMarginTop + mFirstRecHeight + mDebugMargin + dp2px(3), paint);
        }
        if (!"".equals(mPointFiveText) && (mPointFiveText != null)) {
            getDebugMarginByTextLength(mPointFiveText);
            canvas.drawText(mPointFiveText, +width / 2 + mFirstRecHeight / 2 + mDebugTextRightMargin, mFirstRecHeight / 2 + mFirstMarginTop + dp2px(3), paint);
        }
    }

    /**
     * Sets all three offsets from the string's length: 2, 3 and 4 characters each have their own
     * values, and longer strings share one set. A one-character string matches no case and keeps
     * the offsets left by the previous label.
     */
    private void getDebugMarginByTextLength(String str) {
        switch (str.length()) {
            case 2:
                mDebugTopTextMargin = dp2px(-2);
                mDebugTextLeftMargin = dp2px(39);
                mDebugTextRightMargin = dp2px(10);
                break;
            case 3:
                mDebugTopTextMargin = dp2px(2);
                mDebugTextLeftMargin = dp2px(52);
                mDebugTextRightMargin = dp2px(10);
                break;
            case 4:
                mDebugTopTextMargin = dp2px(5);
                mDebugTextLeftMargin = dp2px(68);
                mDebugTextRightMargin = dp2px(10);
                break;
            default:
                if (str.length() > 4) {
                    mDebugTopTextMargin = dp2px(30);
                    mDebugTextLeftMargin = dp2px(107);
                    mDebugTextRightMargin = dp2px(10);
                }

        }

    }

    /**
     * dp转px
     */
    protected int dp2px(int dp) {
        // Multiplies by the display density and truncates the result, so 4dp at density 2.75 gives
        // 11px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Only stores the values; onDraw later replaces mHeaderImageView with its own frame and
     * derives this view's top margin from the stored margin.
     */
    public void setHeadPictureMarginTop(FrameLayout headerImageView, int headLayoutTopMargin) {
        mHeaderImageView = headerImageView;
        mHeadLayoutTopMargin = headLayoutTopMargin;
    }

    /**
     * None of the setters invalidate the view, so a change shows on the next draw.
     */
    public void setPentagonLinesColor(int pentagonLinesColor) {
        mLinesColor = pentagonLinesColor;
    }

    /**
     * Assigns labels clockwise from the top: index 0 top, 1 upper right, 2 lower right, 3 lower
     * left, 4 upper left. A shorter array leaves the remaining labels as they were, and entries
     * past five are ignored.
     */
    public void setPentagonViewText(String[] pentagonViewText) {
        if (pentagonViewText.length >= 1) {
            mPointOneText = pentagonViewText[0];
            if (pentagonViewText.length >= 2) {
                mPointFiveText = pentagonViewText[1];
                if (pentagonViewText.length >= 3) {
                    mPointFourText = pentagonViewText[2];
                    if (pentagonViewText.length >= 4) {
                        mPointThereText = pentagonViewText[3];
                        if (pentagonViewText.length >= 5) {
                            mPointTowText = pentagonViewText[4];
                        }
                    }
                }
            }
        }
    }

    public void setPentagonTextColor(int expainTextColor) {
        mExpainTextColor = expainTextColor;
    }

    public void setPentagonTextSize(int pentagonTextSize) {
        mPentagonTextSize = pentagonTextSize;
    }

    public void isSetFivePointDifferentColor(boolean isSetPointColor) {
        mIsSetPointColor = isSetPointColor;
    }
}
