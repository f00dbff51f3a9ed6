/*
 * Plain data holder for one book: ids, name, summary text and audio, grid settings, a page count,
 * an inside-page feature string, the list of Page objects and an optional summary page. Each field
 * has a matching getter and setter that store or return it unchanged, and no method here checks,
 * converts or derives a value.
 */
package com.ralsadex.chatrobot.Book;

import java.util.List;

public class Book {
    String book_id;
    String book_name;
    String book_summary_text;
    String book_summary_audio;
    String grid_mode;
    int grid_pixel;
    int page_count;
    String inside_page_feature;
    /**
     * Null until setPageList is called; the getter returns this same list object, and nothing here
     * keeps page_count in step with the list's size.
     */
    List<Page> pageList;
    /**
     * Null by default and stays null for a book that never has a summary page set.
     */
    Page summaryPage = null;

    public int getPage_count() {
        return page_count;
    }

    public void setPage_count(int page_count) {
        this.page_count = page_count;
    }

    public int getGrid_pixel() {
        return grid_pixel;
    }

    public void setGrid_pixel(int grid_pixel) {
        this.grid_pixel = grid_pixel;
    }

    public String getBook_id() {
        return book_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getBook_summary_text() {
        return book_summary_text;
    }

    public void setBook_summary_text(String book_summary_text) {
        this.book_summary_text = book_summary_text;
    }

    public String getBook_summary_audio() {
        return book_summary_audio;
    }

    public void setBook_summary_audio(String book_summary_audio) {
        this.book_summary_audio = book_summary_audio;
    }

    public String getGrid_mode() {
        return grid_mode;
    }

    public void setGrid_mode(String grid_mode) {
        this.grid_mode = grid_mode;
    }

    public String getInside_page_feature() {
        return inside_page_feature;
    }

    public void setInside_page_feature(String inside_page_feature) {
        this.inside_page_feature = inside_page_feature;
    }

    public List<Page> getPageList() {
        return pageList;
    }

    public void setPageList(List<Page> pageList) {
        this.pageList = pageList;
    }

    public Page getSummaryPage() {
        return summaryPage;
    }

    public void setSummaryPage(Page summaryPage) {
        this.summaryPage = summaryPage;
    }
}
