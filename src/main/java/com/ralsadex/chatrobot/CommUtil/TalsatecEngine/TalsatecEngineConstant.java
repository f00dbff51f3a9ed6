/*
 * Provides a lazily built lookup table from the phoneme codes in evaluation results to phonetic
 * symbols.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine;

import java.util.HashMap;

/**
 * 评测引擎常量
 */
public class TalsatecEngineConstant {
    private static HashMap<String, String> phonetic;

    /**
     * 评测结果中的音素（ARPAbet，去掉重音数字）到音标的对照表
     */
    public static HashMap<String, String> getPhonetic() {
        // Built on the first call and kept for later ones; the same map object is returned each
        // time, so any change a caller makes is seen by every later caller.
        if (phonetic == null) {
            // 39 pairs keyed by upper-case codes, so a code like "AH0" must be cut to "AH" before
            // lookup; an unknown code gives null.
            String[][] pairs = {
                    {"AA", "ɑː"}, {"AE", "æ"}, {"AH", "ʌ"}, {"AO", "ɔː"}, {"AW", "aʊ"}, {"AY", "aɪ"},
                    {"B", "b"}, {"CH", "tʃ"}, {"D", "d"}, {"DH", "ð"}, {"EH", "e"}, {"ER", "ɜː"},
                    {"EY", "eɪ"}, {"F", "f"}, {"G", "g"}, {"HH", "h"}, {"IH", "ɪ"}, {"IY", "iː"},
                    {"JH", "dʒ"}, {"K", "k"}, {"L", "l"}, {"M", "m"}, {"N", "n"}, {"NG", "ŋ"},
                    {"OW", "əʊ"}, {"OY", "ɔɪ"}, {"P", "p"}, {"R", "r"}, {"S", "s"}, {"SH", "ʃ"},
                    {"T", "t"}, {"TH", "θ"}, {"UH", "ʊ"}, {"UW", "uː"}, {"V", "v"}, {"W", "w"},
                    {"Y", "j"}, {"Z", "z"}, {"ZH", "ʒ"}};
            HashMap<String, String> map = new HashMap<String, String>();
            for (String[] pair : pairs) {
                map.put(pair[0], pair[1]);
            }
            phonetic = map;
        }
        return phonetic;
    }
}
