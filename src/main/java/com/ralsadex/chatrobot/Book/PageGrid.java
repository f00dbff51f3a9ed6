/*
 * Pairs a page area, made of the rectangles parsed from g_postion, with the questions asked for
 * it. girdField can be null when BookTools.extractBaseGrid rejected that position string.
 */
package com.ralsadex.chatrobot.Book;

import java.util.List;

public class PageGrid {

    List<BaseGrid> girdField;
    List<GridQuestion> listGridQuestion;

    public List<BaseGrid> getGirdField() {
        return girdField;
    }

    public void setGirdField(List<BaseGrid> girdField) {
        this.girdField = girdField;
    }

    public List<GridQuestion> getListGridQuestion() {
        return listGridQuestion;
    }

    public void setListGridQuestion(List<GridQuestion> listGridQuestion) {
        this.listGridQuestion = listGridQuestion;
    }
}
