/*
 * Holds one parsed book page, either a content page or the summary page, with its text and audio
 * plus the contexts, grid areas and point areas read by BookTools.extractPage. The three lists
 * have no initial value, so each stays null until extractPage reads its array. If the contexts
 * array fails to parse, the grid and point lists stay null as well.
 */
package com.ralsadex.chatrobot.Book;

import java.util.List;

public class Page {
    /**
     * Taken from the page key; extractBook does not check it against the entry's position in the
     * array.
     */
    int pageNo;

    private String pageText;
    private String pageTextAudio;

    List<PageContext> listPageContexts;
    List<PageGrid> listPageGrid;
    List<PagePoint> listPagePoint;

    public String getPageText() {
        return pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    public String getPageTextAudio() {
        return pageTextAudio;
    }

    public void setPageTextAudio(String pageTextAudio) {
        this.pageTextAudio = pageTextAudio;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public List<PageContext> getListPageContexts() {
        return listPageContexts;
    }

    public void setListPageContexts(List<PageContext> listPageContexts) {
        this.listPageContexts = listPageContexts;
    }

    public List<PageGrid> getListPageGrid() {
        return listPageGrid;
    }

    public void setListPageGrid(List<PageGrid> listPageGrid) {
        this.listPageGrid = listPageGrid;
    }

    public List<PagePoint> getListPagePoint() {
        return listPagePoint;
    }

    public void setListPagePoint(List<PagePoint> listPagePoint) {
        this.listPagePoint = listPagePoint;
    }
}
