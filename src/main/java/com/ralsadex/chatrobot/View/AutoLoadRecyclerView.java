/*
 * Extends RecyclerView with a one-shot load-more trigger and an optional listener that pauses
 * image loading while scrolling. onScrolled fires loadMore when the last laid-out child is the
 * adapter's last item. It then stays silent until loadFinish clears mIsLoadingMore, so the owner
 * must call loadFinish after each load, whether the load succeeded or not.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView that asks its onLoadMoreListener for more items once the last item is on screen,
 * and not again until loadFinish is called.
 */
public class AutoLoadRecyclerView extends RecyclerView implements LoadFinishCallBack {
    private onLoadMoreListener mLoadMoreListener;
    private boolean mIsLoadingMore = false;

    public AutoLoadRecyclerView(Context context) {
        this(context, null);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadMoreListener(onLoadMoreListener loadMoreListener) {
        mLoadMoreListener = loadMoreListener;
    }

    /**
     * 滑动（拖动）或惯性滑动时暂停 Universal Image Loader 的加载，停下后恢复
     */
    public void setOnPauseListenerParams(final ImageLoader imageLoader, final boolean pauseOnScroll, final boolean pauseOnFling) {
        // Each call adds another listener, and the idle state resumes the loader whatever the
        // flags say.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    imageLoader.resume();
                } else if ((newState == SCROLL_STATE_DRAGGING && pauseOnScroll)
                        || (newState == SCROLL_STATE_SETTLING && pauseOnFling)) {
                    imageLoader.pause();
                }
            }
        });
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // An empty list has no children, so nothing fires; getChildAt on the last index gives the
        // last child in layout order.
        if (mLoadMoreListener != null && !mIsLoadingMore && getAdapter() != null && getChildCount() > 0
                && getChildAdapterPosition(getChildAt(getChildCount() - 1)) == getAdapter().getItemCount() - 1) {
            mIsLoadingMore = true;
            mLoadMoreListener.loadMore();
        }
    }

    @Override
    public void loadFinish(Object obj) {
        // The argument is ignored; only the flag is reset.
        mIsLoadingMore = false;
    }

    public interface onLoadMoreListener {
        void loadMore();
    }
}
