/*
 * Extends BookBriefInfo with shelf-layout data: a padding flag, a class-start flag and a series
 * name.
 */
package com.ralsadex.chatrobot.Book;

import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;

public class BookShelfItem extends BookBriefInfo {
    /**
     * The flags start false and seriesName starts null; the setters take a Boolean, so passing
     * null makes a getter return null, which throws if unboxed.
     */
    Boolean isBookPadding = false;
    Boolean isClassStart = false;
    String seriesName = null;

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public Boolean getBookPadding() {
        return isBookPadding;
    }

    public void setBookPadding(Boolean bookPadding) {
        isBookPadding = bookPadding;
    }

    public Boolean getClassStart() {
        return isClassStart;
    }

    public void setClassStart(Boolean classStart) {
        isClassStart = classStart;
    }
}
