/*
 * Groups one shelf series, holding its name, its id and the list of brief book entries shown under
 * it.
 */
package com.ralsadex.chatrobot.Book;

import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;

import java.util.List;

/**
 * 书架上的一个分组（系列）及其绘本
 */
public class BookSubClass {
    public String seriesName;
    public int seriesId;
    public List<BookBriefInfo> subClass;

    public void setSubClass(List<BookBriefInfo> subClass) {
        this.subClass = subClass;
    }
}
