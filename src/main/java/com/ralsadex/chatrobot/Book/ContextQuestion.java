/*
 * Holds one question attached to a page context: its text, audio URL, string id and number, filled
 * from the question, question_audio, id and q_no keys by BookTools.extractContextQuestion.
 */
package com.ralsadex.chatrobot.Book;

public class ContextQuestion {

    String ctxQuestionstring;
    String ctxQuestionAudioUrl;
    /**
     * Kept as a string, unlike the numeric ctxQuestionNo, because the id key is read with
     * getString.
     */
    String ctxQuestionId;

    int ctxQuestionNo;

    public String getCtxQuestionstring() {
        return ctxQuestionstring;
    }

    public void setCtxQuestionstring(String contextQuestionstring) {
        this.ctxQuestionstring = contextQuestionstring;
    }

    public String getCtxQuestionAudioUrl() {
        return ctxQuestionAudioUrl;
    }

    public void setCtxQuestionAudioUrl(String contextQuestionAudioUrl) {
        this.ctxQuestionAudioUrl = contextQuestionAudioUrl;
    }

    public String getCtxQuestionId() {
        return ctxQuestionId;
    }

    public void setCtxQuestionId(String contextQuestionId) {
        this.ctxQuestionId = contextQuestionId;
    }

    public int getCtxQuestionNo() {
        return ctxQuestionNo;
    }

    public void setCtxQuestionNo(int contextQuestionNo) {
        this.ctxQuestionNo = contextQuestionNo;
    }
}
