/*
 * Lists BookSearchActivity.BookSearchItem results in a RecyclerView, filling
 * FragmentSearchBookList holders with a VIP or free badge, the cover from getCover_thumbnail1, and
 * the book name, series name and age level name. setmData keeps the caller's list by reference and
 * does not notify, so the caller must refresh the view. Only plain clicks are reported, with the
 * bound position, to an optional OnItemClickListener. Holders are recycled normally, because this
 * adapter neither gives each position its own view type nor blocks reuse.
 */
package com.ralsadex.chatrobot.View;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.chatrobot.BookSearchActivity;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.R;

import java.util.ArrayList;
import java.util.List;

public class AdapterItemSearchBook extends RecyclerView.Adapter<FragmentSearchBookList.SearchBookHolder> {
        private List<BookSearchActivity.BookSearchItem> mData;

        public void setmData(List<BookSearchActivity.BookSearchItem>data) {
            // Accepts null, and getItemCount then reports 0.
            mData = data;
        }

        public AdapterItemSearchBook() {
            this.mData = new ArrayList<BookSearchActivity.BookSearchItem>();
        }

        @Override
        @NonNull
        public FragmentSearchBookList.SearchBookHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item_search, parent, false);
            return new FragmentSearchBookList.SearchBookHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FragmentSearchBookList.SearchBookHolder holder, final int position) {
            BookSearchActivity.BookSearchItem book = mData.get(position);
            // A null entry returns before any view is touched, so a recycled holder keeps the
            // previous entry's content and listener.
            if (book == null)
                return;
            // Setting both badges on every bind keeps recycled holders correct, with exactly one
            // visible.
            if (book.getVipType() == 1) {
                holder.mVipImage.setVisibility(View.VISIBLE);
                holder.mFreeImage.setVisibility(View.INVISIBLE);
            } else {
                holder.mVipImage.setVisibility(View.INVISIBLE);
                holder.mFreeImage.setVisibility(View.VISIBLE);
            }

            GlideBox.getInstance().loadImage(book.getCover_thumbnail1(), holder.mBookSurface);
            holder.mBookName.setText(book.getBook_name());
            holder.mBookClass.setText(book.getmSeriesName());
            holder.mBookAgeLevel.setText(book.getmAgeLevelName());

            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the position captured at bind time.
                        mOnItemClickListener.onClick(position);
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        public interface OnItemClickListener {
            void onClick(int position);
        }

        public OnItemClickListener mOnItemClickListener;

        public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
        }

    }
