/*
 * Holds one scoring response at the top level: an error code and message, an overall score, a
 * DetailScore, the word list, and user and utterance info. Word, Syllable and Phone sit below
 * words and render pronunciation detail, while toString here gives the short text summary.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

import java.util.List;

public class JsonRootBean {
    /**
     * Boxed so it can stay null, but setErr_code only takes an int, so once that setter runs the
     * field is never null again.
     */
    private Integer err_code;
    private String err_info;
    private String score;
    private DetailScore detail_score;
    private List<Word> words;
    private User user;
    private UtterInfo utter_info;

    public void setErr_code(int errCode) {
        this.err_code = errCode;
    }

    public Integer getErr_code() {
        return err_code;
    }

    public void setErr_info(String err_info) {
        this.err_info = err_info;
    }

    public String getErr_info() {
        return err_info;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

    public void setDetail_score(DetailScore detail_score) {
        this.detail_score = detail_score;
    }

    public DetailScore getDetail_score() {
        return detail_score;
    }

    public void setWords(List<Word> words) {
        this.words = words;
    }

    public List<Word> getWords() {
        return words;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUtter_info(UtterInfo utter_info) {
        this.utter_info = utter_info;
    }

    public UtterInfo getUtter_info() {
        return utter_info;
    }

    @Override
    public String toString() {
        // Any set code, even 0, suppresses the summary and yields an empty string. A null score or
        // detail_score prints as "null" through string concatenation.
        if (getErr_code() != null) {
            return "";
        }
        String utterInfo = getUtter_info() == null ? "" : getUtter_info().toString();
        return "总分：" + getScore() + "\n" +
                "评测内容：" + utterInfo + "\n" +
                getDetail_score();
    }
}
