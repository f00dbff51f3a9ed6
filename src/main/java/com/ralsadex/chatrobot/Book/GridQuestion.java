/*
 * Holds one question tied to a grid area: its text, audio URL and number, filled from g_ques,
 * g_ques_audio and g_ques_no by BookTools.extractGridQuestion.
 */
package com.ralsadex.chatrobot.Book;

public class GridQuestion {

    String questionString;
    String questionAudioUrl;

    int questionNo;

    public String getQuestionString() {
        return questionString;
    }

    public void setQuestionString(String questionString) {
        this.questionString = questionString;
    }

    public String getQuestionAudioUrl() {
        return questionAudioUrl;
    }

    public void setQuestionAudioUrl(String questionAudioUrl) {
        this.questionAudioUrl = questionAudioUrl;
    }

    public int getQuestionNo() {
        return questionNo;
    }

    public void setQuestionNo(int questionNo) {
        this.questionNo = questionNo;
    }
}
