/*
 * Holds one evaluated word: its name, score, an mdd value, start and end integers, and its
 * syllables. getWordDict and getWordRec build the expected and recognized pronunciation lines by
 * appending each named syllable's colored span from Syllable inside a labelled bracket. toString
 * gives a plain one-line summary.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

import android.text.SpannableStringBuilder;

import java.util.List;

public class Word {

    private String score;
    private Integer start;
    private String name;
    private Integer end;
    private String mdd;
    private List<Syllable> syllables;

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public Integer getStart() {
        return start;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public Integer getEnd() {
        return end;
    }

    public void setMdd(String mdd) {
        this.mdd = mdd;
    }

    public String getMdd() {
        return mdd;
    }

    public void setSyllables(List<Syllable> syllables) {
        this.syllables = syllables;
    }

    public List<Syllable> getSyllables() {
        return syllables;
    }

    /**
     * 获取单词注释
     */
    public SpannableStringBuilder getWordDict() {
        List<Syllable> syllables = getSyllables();
        // Returns null rather than an empty bracket when syllables is null. An empty list still
        // yields the label followed directly by " ]".
        if (syllables == null) {
            return null;
        }
        SpannableStringBuilder wordSpannableStrBuilder = new SpannableStringBuilder();
        wordSpannableStrBuilder.append("正确读音： [ ");
        Syllable syllable;
        for (int i = 0; i < syllables.size(); i++) {
            syllable = syllables.get(i);
            // Unnamed syllables are skipped because Syllable.getSyllableDict calls replaceAll on
            // the name. Appending a SpannableString keeps its color span, so stressed syllables
            // stay red inside the bracket.
            if (syllable.getName() != null) {
                wordSpannableStrBuilder.append(syllable.getSyllableDict());
            }
        }
        wordSpannableStrBuilder.append(" ]");
        return wordSpannableStrBuilder;
    }

    /**
     * 获取单词注释
     */
    public SpannableStringBuilder getWordRec() {
        List<Syllable> syllables = getSyllables();
        // Works like getWordDict, but each syllable renders its recognized symbols, colored by
        // recognized stress.
        if (syllables == null) {
            return null;
        }
        SpannableStringBuilder wordSpannableStrBuilder = new SpannableStringBuilder();
        wordSpannableStrBuilder.append("你的读音： [ ");
        Syllable syllable;
        for (int i = 0; i < syllables.size(); i++) {
            syllable = syllables.get(i);
            if (syllable.getName() != null) {
                wordSpannableStrBuilder.append(syllable.getSyllableRec());
            }
        }
        wordSpannableStrBuilder.append(" ]");
        return wordSpannableStrBuilder;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Missing fields are skipped; each present field except mdd is followed by three spaces.
        if (getName() != null) {
            sb.append("单词： " + getName() + "   ");
        }
        if (getScore() != null) {
            sb.append("得分： " + getScore() + "   ");
        }
        if (getMdd() != null) {
            sb.append("评价： " + getMdd());
        }

        return sb.toString();
    }
}
