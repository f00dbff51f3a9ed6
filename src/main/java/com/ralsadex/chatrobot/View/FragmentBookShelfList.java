package com.ralsadex.chatrobot.View;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.ralsadex.chatrobot.Book.BookShelfItem;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;

import java.util.List;

/**
 * The bookshelf: the text-book list laid out in two rows (each series padded to an even count,
 * so a series starts at the top row), with the AdapterItemBookShelf adapter and signed cover
 * URLs.
 */
public class FragmentBookShelfList extends FragmentTextBookList {
    private AdapterItemBookShelf mShelfAdapter = new AdapterItemBookShelf(new ViewPreloadSizeProvider<BookShelfItem>());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView.setAdapter(mShelfAdapter);
    }

    /**
     * The keys of the covers are signed here with OssUtil, as the other book lists do when their
     * data arrives; each call gets fresh items from BookShelfActivity.setBookClass.
     */
    public void setBookShellData(List<BookShelfItem> bookDATA, MainApp mainApp) {
        for (BookShelfItem item : bookDATA) {
            if (!item.getBookPadding()) {
                item.setCover_thumbnail1(OssUtil.getOssUrl(item.getCover_thumbnail1(), mainApp));
                item.setCover_thumbnail2(OssUtil.getOssUrl(item.getCover_thumbnail2(), mainApp));
            }
        }
        setBookShellData(bookDATA);
        mShelfAdapter.setmData(bookDATA);
        mShelfAdapter.notifyDataSetChanged();
    }

    public void setmOnItemClickListener(AdapterItemBookShelf.OnItemClickListener mOnItemClickListener) {
        mShelfAdapter.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Puts item position at the start (left) edge at once.
     */
    public void scrollToPositionWithOffset(int position) {
        ((GridLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    public static class BookShelfBookHolder extends FragmentTextBookList.BookShelfBookHolder {
        ImageView ivVipType;
        ImageView ivFreeType;

        public BookShelfBookHolder(View itemView) {
            super(itemView);
            ivVipType = (ImageView) itemView.findViewById(R.id.item_charge_type);
            ivFreeType = (ImageView) itemView.findViewById(R.id.item_free_type);
        }
    }
}
