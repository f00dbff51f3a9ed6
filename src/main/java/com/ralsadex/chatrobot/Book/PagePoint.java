/*
 * Holds a single question for a page area: the rectangles parsed from p_postion plus the question
 * text, audio URL and number, as built by BookTools.extractPagePoint. girdField is null when the
 * position string had a grid without two corners, and isBelongGrid then reports false for any
 * point.
 */
package com.ralsadex.chatrobot.Book;

import java.util.List;

public class PagePoint {

    List<BaseGrid> girdField;
    String questString;
    String questAudioUrl;
    int questionNo;

    public List<BaseGrid> getGirdField() {
        return girdField;
    }

    public void setGirdField(List<BaseGrid> girdField) {
        this.girdField = girdField;
    }

    public String getQuestString() {
        return questString;
    }

    public void setQuestString(String questString) {
        this.questString = questString;
    }

    public String getQuestAudioUrl() {
        return questAudioUrl;
    }

    public void setQuestAudioUrl(String questAudioUrl) {
        this.questAudioUrl = questAudioUrl;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }
}
