/*
 * Feeds BookBriefInfo entries into FragmentMyBookList holders for a RecyclerView and shows a VIP
 * or free badge and the cover from getCover_thumbnail1 for each position. setmData keeps the
 * caller's list itself, so adapter and caller share one list and changes appear once the
 * RecyclerView is notified. Clicks and long clicks report the bound position to an optional
 * listener, which must be set before binding.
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

public class AdapterItemMyBook extends RecyclerView.Adapter<FragmentMyBookList.ReadedBookHolder> {
    public List<BookBriefInfo> getmData() {
        return mData;
    }

    public void setmData(List<BookBriefInfo> mData) {
        // Stores the reference without copying or notifying. A null list would make getItemCount
        // throw, because that method calls size() without a check.
        this.mData = mData;
    }

    private List<BookBriefInfo> mData;

    public AdapterItemMyBook() {
        // Starts with an empty list so getItemCount returns 0 before any data is set.
        this.mData = new ArrayList<BookBriefInfo>();
    }

    @Override
    public void onViewDetachedFromWindow(FragmentMyBookList.ReadedBookHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public FragmentMyBookList.ReadedBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_mybook, parent, false);
        return new FragmentMyBookList.ReadedBookHolder(view);
    }

    @Override
    public void onBindViewHolder(FragmentMyBookList.ReadedBookHolder holder, final int position) {

        BookBriefInfo book = mData.get(position);

        // perform binding
        if (book.getVipType() == 1) {    //vip书籍
            // Both badges are set on every bind, so exactly one shows whatever an earlier bind
            // left.
            holder.ivVipType.setVisibility(View.VISIBLE);
            holder.ivFreeType.setVisibility(View.INVISIBLE);
        } else {
            holder.ivVipType.setVisibility(View.INVISIBLE);
            holder.ivFreeType.setVisibility(View.VISIBLE);
        }

        GlideBox.getInstance().loadImage(book.getCover_thumbnail1(), holder.ivBookSurface);

        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when this holder was bound, not one looked up
                    // at click time.
                    mOnItemClickListener.onClick(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onLongClick(position);
                    // Returning false leaves the long press unconsumed, so the click listener can
                    // fire as well on release.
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
        // onCreateViewHolder ignores viewType, so distinct types only keep a holder from being
        // reused at another position.
        return position;   //每个位置使用独立的视图类型
    }
}
