/*
 * Holds one context on a page: its text, audio URL and order, plus the questions from its qas
 * array, as built by BookTools.extractPageContext.
 */
package com.ralsadex.chatrobot.Book;

import java.util.List;

public class PageContext {
    /**
     * Read from the order key; nothing in the parser sorts contexts by it.
     */
    int order;

    String contextString;
    String contextAudioUrl;

    /**
     * Null until the whole qas array has been parsed.
     */
    List<ContextQuestion> listContextQuestion;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getContextString() {
        return contextString;
    }

    public void setContextString(String contextString) {
        this.contextString = contextString;
    }

    public String getContextAudioUrl() {
        return contextAudioUrl;
    }

    public void setContextAudioUrl(String contextAudioUrl) {
        this.contextAudioUrl = contextAudioUrl;
    }

    public List<ContextQuestion> getListContextQuestion() {
        return listContextQuestion;
    }

    public void setListContextQuestion(List<ContextQuestion> listContextQuestion) {
        this.listContextQuestion = listContextQuestion;
    }
}
