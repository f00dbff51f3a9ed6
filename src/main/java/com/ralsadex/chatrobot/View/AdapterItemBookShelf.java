/*
 * Supplies bookshelf entries to a RecyclerView, drawing each position into a holder declared in
 * FragmentBookShelfList. setmData copies a caller's list into the adapter's own list, getItemCount
 * reports its size, and onBindViewHolder turns one BookShelfItem into badge visibilities, a series
 * label and a cover loaded through GlideBox. Padding entries become invisible placeholders with no
 * click handling. Clicks and long clicks pass the bound position to an OnItemClickListener, which
 * only affects items bound after it is set.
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

public class AdapterItemBookShelf extends RecyclerView.Adapter<FragmentBookShelfList.BookShelfBookHolder> {
    public List<BookShelfItem> getmData() {
        return mData;
    }

    /**
     * Copies the elements rather than keeping the caller's list, so later edits to that list are
     * not seen here. It does not call notifyDataSetChanged, so the caller must, and a null
     * argument makes addAll throw.
     */
    public void setmData(List<BookShelfItem> data) {
        if (mData == null)
            mData = new ArrayList<BookShelfItem>();
        mData.clear();
        mData.addAll(data);
    }

    /**
     * Stays null until the first setmData call, and getItemCount reports 0 until then.
     */
    private List<BookShelfItem> mData;
    /**
     * Receives the cover ImageView on every bind, so Glide preloading can take its target size
     * from a real view.
     */
    private ViewPreloadSizeProvider mPreloadSizeProvider;
    public AdapterItemBookShelf(ViewPreloadSizeProvider preloadSizeProvider) {
        this.mPreloadSizeProvider = preloadSizeProvider;
    }

    @Override
    public void onViewDetachedFromWindow(FragmentBookShelfList.BookShelfBookHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public FragmentBookShelfList.BookShelfBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookshelf, parent, false);
        return new FragmentBookShelfList.BookShelfBookHolder(view);
    }

    @Override
    public void onBindViewHolder(FragmentBookShelfList.BookShelfBookHolder holder, final int position) {
        // Each holder is limited to one bind because ivClassMark and tvClass are only ever made
        // visible below and never hidden again, so a reused holder would keep them from another
        // entry.
        holder.setIsRecyclable(false);  //禁止复用该ViewHolder

        BookShelfItem book = mData.get(position);
        // A padding entry hides its frame and shadow and gets no badges, cover or listeners.
        if (book.getBookPadding()) {
            holder.rlFramdBook.setVisibility(View.INVISIBLE);
            holder.ivShadow.setVisibility(View.INVISIBLE);
        } else {
            // perform binding
            if (book.getClassStart() && (position != 0) && (position != 1)) {
                holder.ivClassMark.setVisibility(View.VISIBLE);
            }
            if (book.getVipType() == 1) {    //vip书籍
                holder.ivVipType.setVisibility(View.VISIBLE);
                holder.ivFreeType.setVisibility(View.INVISIBLE);
            } else {
                holder.ivVipType.setVisibility(View.INVISIBLE);
                holder.ivFreeType.setVisibility(View.VISIBLE);
            }
            // The series label also needs an even position, so a class start at position 3 gets
            // the mark but no label.
            if (book.getClassStart() && (position % 2 == 0)) {
                holder.tvClass.setVisibility(View.VISIBLE);
                holder.tvClass.setText(book.getSeriesName());
            }

            //加载封面缩略图
            GlideBox.getInstance().loadImage(book.getCover_thumbnail2(), holder.ivBookSurface);

            mPreloadSizeProvider.setView(holder.ivBookSurface);

            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the position captured at bind time, so if the list changes
                        // without a rebind the number can point at a different entry.
                        mOnItemClickListener.onClick(position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mOnItemClickListener.onLongClick(position);
                        // Returning false leaves the long press unconsumed, so releasing it can
                        // also fire the click listener.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return getmData() != null ? getmData().size():0;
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
        // onCreateViewHolder ignores viewType, so the distinct types only keep holders from being
        // shared between positions.
        return position;   //每个位置使用独立的视图类型
    }
}
