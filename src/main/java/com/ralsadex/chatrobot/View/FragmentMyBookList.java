/*
 * Reuses the related-books row but uses its own adapter, which is kept in step with each
 * setBookShellData call.
 */
package com.ralsadex.chatrobot.View;

import android.os.Bundle;
import android.view.View;

import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;

import java.util.List;

/**
 * The user's books (history, favourites) in one horizontal row: the related-books list with the
 * AdapterItemMyBook adapter in place of AdapterItemOpenBook.
 */
public class FragmentMyBookList extends FragmentOpenBookRelatedList {
    /**
     * Created with the fragment, so a click listener can be set before the view exists.
     */
    private AdapterItemMyBook mMyBookAdapter = new AdapterItemMyBook();

    public void setmOnItemClickListener(AdapterItemMyBook.OnItemClickListener mOnItemClickListener) {
        mMyBookAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public void setBookShellData(List<BookBriefInfo> bookDATA) {
        // The parent handles the list first; the adapter then receives the same list and redraws.
        super.setBookShellData(bookDATA);
        mMyBookAdapter.setmData(bookDATA);
        mMyBookAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated, so this adapter is the one left attached to
        // mRecyclerView.
        mRecyclerView.setAdapter(mMyBookAdapter);
    }

    public static class ReadedBookHolder extends RelatedBookHolder {
        public ReadedBookHolder(View itemView) {
            super(itemView);
        }
    }
}
