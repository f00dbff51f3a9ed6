/*
 * Shows BookShelfItem entries in a RecyclerView through FragmentTextBookList holders, each with
 * its name, a cover loaded through GlideBox and, where a class starts, a mark and a series label.
 * setmData copies the caller's list, getItemCount reports its size, and onBindViewHolder binds one
 * position at a time. The caller must notify the RecyclerView after setting data. Holders are
 * never reused and each position has its own view type. Clicks and long clicks pass the bound
 * position to an optional listener.
 */
package com.ralsadex.chatrobot.View;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.ralsadex.chatrobot.Book.BookShelfItem;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterItemTextBook extends RecyclerView.Adapter<FragmentTextBookList.BookShelfBookHolder> {
    public List<BookShelfItem> getmData() {
        return mData;
    }

    /**
     * Copies the elements, so the caller's list can change afterwards without affecting the
     * adapter. No notification is sent, and a null argument makes addAll throw.
     */
    public void setmData(List<BookShelfItem> data) {
        if (mData == null)
            mData = new ArrayList<BookShelfItem>();
        mData.clear();
        mData.addAll(data);
    }

    private List<BookShelfItem> mData;
    private ViewPreloadSizeProvider mPreloadSizeProvider;

    public AdapterItemTextBook(ViewPreloadSizeProvider preloadSizeProvider) {
        this.mPreloadSizeProvider = preloadSizeProvider;
    }

    @Override
    public void onViewDetachedFromWindow(FragmentTextBookList.BookShelfBookHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public FragmentTextBookList.BookShelfBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textbook, parent, false);
        return new FragmentTextBookList.BookShelfBookHolder(view);
    }

    @Override
    public void onBindViewHolder(FragmentTextBookList.BookShelfBookHolder holder, final int position) {
        // Reuse is blocked because the class mark and label are only ever made visible here and
        // never hidden, so a recycled holder would keep them from another entry.
        holder.setIsRecyclable(false);  //禁止复用该ViewHolder

        BookShelfItem book = mData.get(position);
        // perform binding
        if (book.getClassStart() && (position != 0))
            holder.ivClassMark.setVisibility(View.VISIBLE);
        // The series label shows at every class start, while the mark above is skipped at position
        // 0. A class starting at position 0 gets only the label, and one at position 3 gets both.
        if (book.getClassStart()) {
            holder.tvClass.setVisibility(View.VISIBLE);
            holder.tvClass.setText(book.getSeriesName());
        }
        holder.ivBookName.setText(book.getBook_name());

        GlideBox.getInstance().loadImage(book.getCover_thumbnail2(), holder.ivBookSurface);

        // Hands the cover view to the preload size provider so Glide can size preloaded covers
        // from it.
        mPreloadSizeProvider.setView(holder.ivBookSurface);

        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position fixed when this holder was bound.
                    mOnItemClickListener.onClick(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onLongClick(position);
                    // Returning false leaves the long press unconsumed, so the click listener may
                    // also run.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getmData() != null ? getmData().size() : 0;
    }

    public interface OnItemClickListener {
        void onClick(int position);
        void onLongClick(int position);
    }

    public OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder does not read viewType, so these types only keep holders apart by
        // position.
        return position;   //每个位置使用独立的视图类型
    }
}
