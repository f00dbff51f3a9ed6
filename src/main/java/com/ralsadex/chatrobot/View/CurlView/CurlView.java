/*
 * Shows one page picture at a time and steps through pages with horizontal swipes. The
 * PageProvider supplies the page count and fills the single reused CurlPage for the current index
 * whenever the provider, index or size changes. onDraw paints that page's colour and fits its
 * bitmap inside the view. A swipe is detected by comparing touch down with touch up; userCurl then
 * moves the index within bounds, repaints only on a real turn, and posts the result message.
 */
package com.ralsadex.chatrobot.View.CurlView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page picture of the reading screen. It draws the current page as the PageProvider fills
 * it and turns pages on a horizontal swipe (right to left = next page). Each swipe is reported
 * to the Handler given to setUserCurlMsgHanler: arg1 0 turned forward, 1 turned back, 2 tried
 * forward at the last page, 3 tried back at the first page; arg2 the current index afterwards.
 */
public class CurlView extends View {
    /**
     * At density 3, a swipe needs more than 150 px of horizontal travel.
     */
    private static final int SWIPE_MIN_DP = 50;

    private PageProvider mPageProvider;
    private SizeChangedObserver mSizeChangedObserver;
    private int mCurrentIndex = 0;
    private int mViewMode = 1;
    private Handler mCurlMsgHandler;
    private int mCurlMsgWhat;

    private final CurlPage mPage = new CurlPage();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mDrawRect = new RectF();
    private final float mSwipeMin;
    private float mDownX;
    private float mDownY;

    public CurlView(Context context) {
        this(context, null);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipeMin = SWIPE_MIN_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        updatePage();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    /**
     * Shows the page at index without sending a message.
     */
    public void setCurrentIndex(int index) {
        // The index is not clamped; an index outside the page count leaves the previous page
        // content on screen.
        mCurrentIndex = index;
        updatePage();
    }

    /**
     * 1 = one page. Only the one-page mode is drawn, so the mode is just kept.
     */
    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    public void setUserCurlMsgHanler(Handler handler, int what) {
        mCurlMsgHandler = handler;
        mCurlMsgWhat = what;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The page is refilled at the new size before the observer is told about it.
        updatePage();
        if (mSizeChangedObserver != null) {
            mSizeChangedObserver.onSizeChanged(w, h);
        }
    }

    // 让 PageProvider 按当前尺寸填充当前页
    private void updatePage() {
        // Filling needs a provider, a laid-out size and an index from 0 to count-1. Otherwise the
        // page keeps its last texture and colour, but invalidate still runs.
        if (mPageProvider != null && getWidth() > 0 && getHeight() > 0
                && mCurrentIndex >= 0 && mCurrentIndex < mPageProvider.getPageCount()) {
            mPageProvider.updatePage(mPage, getWidth(), getHeight(), mCurrentIndex);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mPage.mColor);
        Bitmap bitmap = mPage.mTexture;
        if (bitmap == null) {
            return;
        }
        // 等比缩放居中
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        // Math.min fits the whole bitmap inside the view. A 1000x1000 bitmap in a 1080x1920 view
        // scales by 1.08 to 1080x1080 and sits from y 420 to 1500, with the rest in the page
        // colour.
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        mDrawRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(bitmap, null, mDrawRect, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - mDownX;
            // A swipe must be longer than mSwipeMin and more horizontal than vertical; dx below 0
            // (a leftward move) means forward.
            if (mPageProvider != null && Math.abs(dx) > mSwipeMin && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                userCurl(dx < 0);
            }
        }
        // Returns true so that the up event arrives after the down.
        return true;
    }

    // 用户翻页：翻到下一页(0)/前一页(1)，已是最后一页(2)/第一页(3)
    private void userCurl(boolean forward) {
        int result;
        if (forward) {
            if (mCurrentIndex < mPageProvider.getPageCount() - 1) {
                mCurrentIndex++;
                result = 0;
            } else {
                result = 2;
            }
        } else {
            if (mCurrentIndex > 0) {
                mCurrentIndex--;
                result = 1;
            } else {
                result = 3;
            }
        }
        // Results 2 and 3 leave the index unchanged, so the page is not refilled.
        if (result < 2) {
            updatePage();
        }
        if (mCurlMsgHandler != null) {
            // arg2 is the index after the move. With 6 pages, a forward swipe from index 4 sends 0
            // and 5; the next forward swipe sends 2 and 5.
            mCurlMsgHandler.obtainMessage(mCurlMsgWhat, result, mCurrentIndex).sendToTarget();
        }
    }

    public interface PageProvider {
        int getPageCount();

        /**
         * Fills page in place for the given size and index; it is called only with an index inside
         * the page count.
         */
        void updatePage(CurlPage page, int width, int height, int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }
}
