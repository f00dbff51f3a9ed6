/*
 * Shows related BookBriefInfo entries in a RecyclerView through FragmentOpenBookRelatedList
 * holders, inflating the same recycler_item_mybook row layout and loading the cover from
 * getCover_thumbnail2. Each bind sets a VIP or free badge. Clicks and long clicks pass the bound
 * position to an optional listener. setmData shares the caller's list rather than copying it, and
 * the caller is responsible for notifying the RecyclerView afterwards.
 */
package com.ralsadex.chatrobot.View;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterItemOpenBook extends RecyclerView.Adapter<FragmentOpenBookRelatedList.RelatedBookHolder> {
    public List<BookBriefInfo> getmData() {
        return mData;
    }

    public void setmData(List<BookBriefInfo> mData) {
        // Keeps the caller's list by reference and does not notify. Passing null would make
        // getItemCount throw on size().
        this.mData = mData;
    }

    private List<BookBriefInfo> mData;

    public AdapterItemOpenBook() {
        // An empty starting list lets getItemCount return 0 before data arrives.
        this.mData = new ArrayList<BookBriefInfo>();
    }

    @Override
    public void onViewDetachedFromWindow(FragmentOpenBookRelatedList.RelatedBookHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public FragmentOpenBookRelatedList.RelatedBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_mybook, parent, false);
        return new FragmentOpenBookRelatedList.RelatedBookHolder(view);
    }

    @Override
    public void onBindViewHolder(FragmentOpenBookRelatedList.RelatedBookHolder holder, final int position) {

        BookBriefInfo book = mData.get(position);

        // perform binding
        if (book.getVipType() == 1) {    //vip书籍
            // Setting both badges each time means exactly one shows, whatever state the holder
            // had.
            holder.ivVipType.setVisibility(View.VISIBLE);
            holder.ivFreeType.setVisibility(View.INVISIBLE);
        } else {
            holder.ivVipType.setVisibility(View.INVISIBLE);
            holder.ivFreeType.setVisibility(View.VISIBLE);
        }

        GlideBox.getInstance().loadImage(book.getCover_thumbnail2(), holder.ivBookSurface);

        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is the one fixed at bind time, so it can go stale if the list
                    // changes without a rebind.
                    mOnItemClickListener.onClick(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onLongClick(position);
                    // Returning false does not consume the long press, so a click can also follow
                    // on release.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getmData().size();  //返回待显示书籍列表数量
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
        // The viewType passed to onCreateViewHolder is not read, so these types only separate
        // holders by position.
        return position;   //每个位置使用独立的视图类型
    }
}
