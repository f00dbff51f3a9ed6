/*
 * Shows a list of BookBriefInfo items as a single horizontally scrolling row in a fragment, backed
 * by AdapterItemOpenBook. The data and the click listener can be handed in before or after the
 * views exist. The setters store them in fields, and onActivityCreated builds the adapter and
 * applies whatever was stored. From then on, each setter also pushes its value straight to the
 * adapter. RelatedBookHolder caches the child views of one item layout for that adapter.
 */
package com.ralsadex.chatrobot.View;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.R;

import java.util.List;

public class FragmentOpenBookRelatedList extends Fragment {
    public AutoLoadRecyclerView mRecyclerView = null;
    private LoadFinishCallBack mLoadFinisCallBack = null;
    public AdapterItemOpenBook mAdapter = null;
    private List<BookBriefInfo> mBookShelfData = null;
    public AdapterItemOpenBook.OnItemClickListener mOnItemClickListener = null;

    public FragmentOpenBookRelatedList() {

    }

    public AdapterItemOpenBook.OnItemClickListener getmOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Until onActivityCreated has built the adapter, the listener is only kept here and attached
     * later; after that it reaches the adapter at once.
     */
    public void setmOnItemClickListener(AdapterItemOpenBook.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
        if(mAdapter!=null)
            mAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_open_book_related_list,container,false);
        mRecyclerView = (AutoLoadRecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The recycler view itself serves as the load-finish callback, which compiles only because
        // AutoLoadRecyclerView is a LoadFinishCallBack.
        mLoadFinisCallBack = mRecyclerView;
        mRecyclerView.setLoadMoreListener(new AutoLoadRecyclerView.onLoadMoreListener() {
            @Override
            public void loadMore() {

            }
        });
        // One span in horizontal orientation puts every item in a single row that scrolls
        // sideways.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL));
        return rootView;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView.setOnPauseListenerParams(ImageLoader.getInstance(),false,true);
        mAdapter = new AdapterItemOpenBook();
        // Applies data that arrived through setBookShellData before the adapter existed; if
        // nothing was stored, the adapter is attached without data from this fragment.
        if(mBookShelfData!=null)
            mAdapter.setmData(mBookShelfData);
        if(mOnItemClickListener!=null)
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    public void setBookShellData(List<BookBriefInfo> bookDATA) {
        mBookShelfData = bookDATA;
        // Before onActivityCreated there is no adapter, so the list is only stored here and picked
        // up when the adapter is made; a null list is stored in the same way.
        if(mAdapter!=null) {
            mAdapter.setmData(mBookShelfData);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Looks up each child view of one item layout once, so binding code can reuse the references
     * instead of searching the view tree on every bind.
     */
    public static class RelatedBookHolder extends RecyclerView.ViewHolder {
        TextView tvClass;
        ImageView ivBookSurface;
        RelativeLayout rlFramdBook;
        ImageView ivShadow;
        ImageView ivClassMark;
        Boolean isPaddint;
        Boolean isClassStart;

        ImageView ivVipType;
        ImageView ivFreeType;

        public RelatedBookHolder(View itemView) {
            super(itemView);
            tvClass = (TextView)itemView.findViewById(R.id.item_class);
            ivBookSurface = (ImageView)itemView.findViewById(R.id.item_surface);
            rlFramdBook = (RelativeLayout)itemView.findViewById(R.id.frame_book);
            ivShadow = (ImageView)itemView.findViewById(R.id.item_bottom);
            ivClassMark = (ImageView)itemView.findViewById(R.id.item_class_start);
            ivVipType = (ImageView)itemView.findViewById(R.id.item_charge_type);
            ivFreeType = (ImageView)itemView.findViewById(R.id.item_free_type) ;
        }
    }
}
