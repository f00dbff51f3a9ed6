/*
 * Shows book search results in a two-row, horizontally scrolling grid, or a no-data layout in
 * their place when there are none. Results and the click listener may arrive before the view
 * exists. The setters keep them, and onActivityCreated builds AdapterItemSearchBook and applies
 * what was kept. Later calls update the adapter and the two views directly. Whenever data is set
 * or the activity is created, one of the list or the no-data layout is made visible and the other
 * is set to GONE.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.chatrobot.BookSearchActivity;
import com.ralsadex.chatrobot.R;

import java.util.List;

public class FragmentSearchBookList extends Fragment {
    public AutoLoadRecyclerView mRecyclerView;
    private AdapterItemSearchBook mAdapter;
    private LinearLayout mNodataLayout;
    private List<BookSearchActivity.BookSearchItem> mSearchBookData = null;
    public AdapterItemSearchBook.OnItemClickListener mOnItemClickListener = null;


    public FragmentSearchBookList() {}

    public void setmOnItemClickListener(AdapterItemSearchBook.OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
        if(mAdapter!=null)
            mAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_book_list,container,false);
        mRecyclerView = (AutoLoadRecyclerView) rootView.findViewById(R.id.recycler_view);
        // Two spans in horizontal orientation give two rows of items that scroll sideways
        // together.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.HORIZONTAL));
        mNodataLayout = (LinearLayout)rootView.findViewById(R.id.no_data_layout);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRecyclerView.setOnPauseListenerParams(ImageLoader.getInstance(),false,true);
        mAdapter = new AdapterItemSearchBook();
        // A null or empty list counts as no results: the no-data layout is shown, and the adapter
        // is attached without any data from this fragment.
        if(mSearchBookData!=null && mSearchBookData.size() > 0) {
            mNodataLayout.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mAdapter.setmData(mSearchBookData);
        }else {
            mNodataLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
        if(mOnItemClickListener!=null) {
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        }

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * INVISIBLE hides the view but keeps its space in the layout, unlike the GONE used elsewhere
     * in this class.
     */
    public void setmNodataLayoutInvisible() {
        if(mNodataLayout!=null)
            mNodataLayout.setVisibility(View.INVISIBLE);
    }

    public void setmRecyclerViewInvisible() {
        if(mRecyclerView!=null)
            mRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * The null checks let this run before onCreateView or onActivityCreated; the list is stored
     * either way, and onActivityCreated applies it later.
     */
    public void setSearchBookData(List<BookSearchActivity.BookSearchItem> bookDATA) {
        mSearchBookData = bookDATA;
        if(mSearchBookData!=null && mSearchBookData.size() > 0) {
            if(mNodataLayout!=null)
                mNodataLayout.setVisibility(View.GONE);
            if(mRecyclerView!=null)
                mRecyclerView.setVisibility(View.VISIBLE);

            if(mAdapter!=null) {
                mAdapter.setmData(mSearchBookData);
                mAdapter.notifyDataSetChanged();
            }

        }else {
            // For an empty result the adapter is left unchanged, so its earlier rows stay bound
            // but are hidden together with the recycler view.
            if(mNodataLayout!=null)
                mNodataLayout.setVisibility(View.VISIBLE);
            if(mRecyclerView!=null)
                mRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Holds the item-layout views for one search result, found once when the holder is created;
     * the fields are public so that binding code can fill them directly.
     */
    public static class SearchBookHolder extends RecyclerView.ViewHolder {
        public ImageView mBookSurface;
        public ImageView mVipImage;
        public ImageView mFreeImage;
        public TextView mBookName;
        public TextView mBookClass;
        public TextView mBookAgeLevel;

        public SearchBookHolder(View itemView) {
            super(itemView);
            mBookSurface = (ImageView)itemView.findViewById(R.id.item_surface);
            mVipImage = (ImageView)itemView.findViewById(R.id.item_charge_type);
            mFreeImage = (ImageView)itemView.findViewById(R.id.item_free_type);
            mBookName = (TextView) itemView.findViewById(R.id.name_text);
            mBookClass = (TextView) itemView.findViewById(R.id.class_text);
            mBookAgeLevel = (TextView)itemView.findViewById(R.id.age_text);
        }
    }
}
