/*
 * Holds a list of source and target word pairs; this class only stores them and does not apply
 * them.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

/**
 * 语音识别纠错词典：识别结果等于 source（忽略大小写）时替换为 target
 */
public class AsrDict {
    private List<Item> wordList;

    public List<Item> getWordList() {
        return wordList;
    }

    public void setWordList(List<Item> wordList) {
        this.wordList = wordList;
    }

    /**
     * Has no setters, so a pair cannot change after construction.
     */
    public static class Item {
        private String source;
        private String target;

        public Item(String source, String target) {
            this.source = source;
            this.target = target;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }
    }
}
