/*
 * Shows the book shelf as a single horizontally scrolling row of BookShelfItem entries, or a
 * no-data text when the shelf is null or empty. onActivityCreated builds AdapterItemTextBook and
 * hooks a Glide preloader onto the recycler view, so cover thumbnails ahead of the scroll position
 * are fetched early. It also applies the data, click listener and scroll listener stored by the
 * setters. setBookShellData can run at any time and switches between the list and the no-data
 * text.
 */
package com.ralsadex.chatrobot.View;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.chatrobot.Book.BookShelfItem;
import com.ralsadex.chatrobot.R;

import java.util.List;

public class FragmentTextBookList extends Fragment {
    public AdapterItemTextBook mAdapter = null;
    private List<BookShelfItem> mBookShelfData = null;
    public TextView mNodataText;
    public AutoLoadRecyclerView mRecyclerView;
    public boolean mShouldScroll;
    public int mToPosition;
    public AdapterItemTextBook.OnItemClickListener mOnItemClickListener = null;
    public RecyclerView.OnScrollListener mOnScrollListener = null;

    public FragmentTextBookList() {

    }

    public AdapterItemTextBook.OnItemClickListener getmOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setmOnItemClickListener(AdapterItemTextBook.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
        if(mAdapter!=null)
            mAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * The listener is only stored here and is registered in onActivityCreated, so setting it
     * afterwards does not affect an already set-up list.
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.mOnScrollListener = scrollListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_textbook,container,false);
        mRecyclerView = (AutoLoadRecyclerView)rootView.findViewById(R.id.recycler_view);
        mNodataText = (TextView)rootView.findViewById(R.id.no_data_text);
        // A one-span grid turned horizontal gives a single row that scrolls sideways.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(),1);
        mGridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView.setOnPauseListenerParams(ImageLoader.getInstance(),false,true);

        // setup the Glide preloader
        ViewPreloadSizeProvider<BookShelfItem> sizeProvider = new ViewPreloadSizeProvider<>();
        // The same size provider goes to both the adapter and the preloader, so they share one
        // instance for the preload image size.
        mAdapter = new AdapterItemTextBook(sizeProvider);
        ListPreloader.PreloadModelProvider<BookShelfItem> modelProvider = new ListPreloader.PreloadModelProvider<BookShelfItem>() {
            @NonNull
            @Override
            public List<BookShelfItem> getPreloadItems(int position) {
                // Each adapter position maps to exactly one model, the shelf item at that
                // position, read from the current mBookShelfData.
                return mBookShelfData.subList(position, position + 1);
            }

            @Nullable
            @Override
            public RequestBuilder<?> getPreloadRequestBuilder(@NonNull BookShelfItem item) {
                // Requests the model from getCover_thumbnail2 through Glide, so a later load of
                // the same model can be served from Glide's cache.
                return Glide.with(getContext()).load(item.getCover_thumbnail2());
            }
        };

        // Up to 20 items beyond the visible range are preloaded in the direction of scrolling.
        RecyclerViewPreloader<BookShelfItem> preloader = new RecyclerViewPreloader<>(
                Glide.with(this.getContext()), modelProvider, sizeProvider, 20 /*maxPreload*/);
        mRecyclerView.addOnScrollListener(preloader);

        if(mBookShelfData!=null && mBookShelfData.size() > 0) {
            mNodataText.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mAdapter.setmData(mBookShelfData);
        }else {
            mNodataText.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }

        mRecyclerView.setAdapter(mAdapter);
        if(mOnItemClickListener!=null) {
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        }

        // The single-listener setter is separate from addOnScrollListener, so the preloader stays
        // registered alongside the caller's listener.
        mRecyclerView.setOnScrollListener(mOnScrollListener);
    }

    public void setBookShellData(List<BookShelfItem> bookDATA) {
        mBookShelfData = bookDATA;
        if(mBookShelfData!=null && mBookShelfData.size() > 0) {
            if(mRecyclerView!=null)
                mRecyclerView.setVisibility(View.VISIBLE);
            if(mNodataText!=null)
                mNodataText.setVisibility(View.GONE);

            if(mAdapter!=null) {
                mAdapter.setmData(mBookShelfData);
                mAdapter.notifyDataSetChanged();
            }

        }else {
            // An empty or null list hides the recycler view but leaves the adapter's previous data
            // in place.
            if(mRecyclerView!=null)
                mRecyclerView.setVisibility(View.GONE);
            if(mNodataText!=null)
                mNodataText.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Caches the views of one shelf item layout, looked up once per holder; the fields are
     * package-private, so the adapter in this package can bind them.
     */
    public static class BookShelfBookHolder extends RecyclerView.ViewHolder {
        TextView tvClass;
        ImageView ivBookSurface;
        RelativeLayout rlFramdBook;
        ImageView ivShadow;
        ImageView ivClassMark;
        TextView ivBookName;

        public BookShelfBookHolder(View itemView) {
            super(itemView);
            tvClass = (TextView)itemView.findViewById(R.id.item_class);
            ivBookSurface = (ImageView)itemView.findViewById(R.id.item_surface);
            rlFramdBook = (RelativeLayout)itemView.findViewById(R.id.frame_book);
            ivShadow = (ImageView)itemView.findViewById(R.id.item_bottom);
            ivClassMark = (ImageView)itemView.findViewById(R.id.item_class_start);
            ivBookName = (TextView)itemView.findViewById(R.id.book_name);
        }
    }

    /**
     * Takes a View visibility constant and needs onCreateView to have set mNodataText first.
     */
    public void setNoDataTextVisible(int visible) {
        mNodataText.setVisibility(visible);
    }

    public void smoothMoveToPosition(int n) {
        // The layout positions of the first and last attached children mark the range on screen;
        // for example, a row showing items 5 to 9 gives firstItem 5 and lastItem 9.
        int firstItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(0));
        int lastItem = mRecyclerView.getChildLayoutPosition(mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1));
        //然后区分情况
        if (n < firstItem) {
            //当要置顶的项在当前显示的第一个项的前面时
            mRecyclerView.smoothScrollToPosition(n);
        } else if (n <= lastItem) {
            //当要置顶的项已经在屏幕上显示时
            int index = n - firstItem;
            // index is the target's offset among the attached children: n 7 with firstItem 5 gives
            // child 2, and scrolling by that child's left edge brings it to the start of the row.
            if (index >= 0 && index < mRecyclerView.getChildCount()) {
                int left = mRecyclerView.getChildAt(index).getLeft();
                mRecyclerView.smoothScrollBy(left, 0);
            }
        } else {
            //当要置顶的项在当前显示的最后一项的后面时
            mRecyclerView.smoothScrollToPosition(n);
            // smoothScrollToPosition stops once the target is visible, usually at the trailing
            // edge rather than the start, so the target and a pending flag are kept in public
            // fields.
            mToPosition = n;
            mShouldScroll = true;
        }
    }
}
