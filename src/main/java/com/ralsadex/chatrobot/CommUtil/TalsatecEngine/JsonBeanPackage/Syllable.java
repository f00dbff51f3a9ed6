/*
 * Holds one syllable of a word, with its expected and recognized stress marks and its phones, and
 * renders it as colored display text. getSyllableDict and getSyllableRec take phone symbols (dict
 * or rec) from the phones, or fall back to the syllable name when phones are missing. They pass
 * these through clearSyllable to map each symbol via TalsatecEngineConstant's phonetic map, then
 * color the whole result by stress. Word calls them for each syllable and joins the spans into its
 * bracketed pronunciation lines.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngineConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Syllable {

    private String score;
    private String name;
    private Integer stress_dict;
    private Double stress_prob_ps;
    private Integer stress_rec;
    private Double loud;
    private List<Phone> phones;

    public void setLoud(double loud) {
        this.loud = loud;
    }

    /**
     * Unboxes loud, so it throws NullPointerException until setLoud has run.
     */
    public double getLoud() {
        return loud;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

    public void setStress_dict(int stress_dict) {
        this.stress_dict = stress_dict;
    }

    public Integer getStress_dict() {
        return stress_dict;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public void setStress_prob_ps(Double stress_prob_ps) {
        this.stress_prob_ps = stress_prob_ps;
    }

    public Double getStress_prob_ps() {
        return stress_prob_ps;
    }

    public void setStress_rec(int stress_rec) {
        this.stress_rec = stress_rec;
    }

    public Integer getStress_rec() {
        return stress_rec;
    }

    public SpannableString getSyllableDict() {
        // getName must be non-null here, and Word only calls this for named syllables. Digits are
        // removed before splitting on whitespace, so a name "AH0  B" becomes ["AH","B"].
        String clearSyllable = clearSyllable(getName().replaceAll("\\d+", "").split("\\s+"));
        List<Phone> phones = getPhones();
        if (getPhones() == null) {
            return addColorToSyllableDict(clearSyllable);
        }
        // Has one slot per phone. A phone with a null dict leaves its slot null, which
        // clearSyllable renders as "-", so a phone without a dict still shows as a dash.
        String[] splitPhone = new String[phones.size()];
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).getDict() != null) {
                splitPhone[i] = phones.get(i).getDict().trim(); // 音素
            }
        }
        return addColorToSyllableDict(clearSyllable(splitPhone));
    }

    public SpannableString getSyllableRec() {
        String clearSyllable = clearSyllable(getName().replaceAll("\\d+", "").split("\\s+"));
        List<Phone> phones = getPhones();
        if (getPhones() == null) {
            return addColorToSyllableRec(clearSyllable);
        }
        // Only records whether any phone has a rec. When none does, the syllable falls back to its
        // stripped name instead of a row of dashes.
        StringBuilder word = null;
        String[] splitPhone = new String[phones.size()];
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).getRec() != null) {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(phones.get(i).getRec());
                splitPhone[i] = phones.get(i).getRec().trim(); // 音素
            }
        }
        if (word == null) {
            return addColorToSyllableRec(clearSyllable);
        }
        return addColorToSyllableRec(clearSyllable(splitPhone));
    }

    /**
     * Colors the whole text red when stress_dict is positive and black when it is zero or
     * negative. With a null stress_dict no span is set and the text keeps the default color.
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended next to it from taking the color.
     */
    private SpannableString addColorToSyllableDict(String dict) {
        SpannableString syllableSp = new SpannableString(dict);
        if (getStress_dict() != null) {
            ForegroundColorSpan dictColor = new ForegroundColorSpan(Color.BLACK);
            if (getStress_dict() > 0) {
                dictColor = new ForegroundColorSpan(Color.RED); // 重音
            }
            syllableSp.setSpan(dictColor, 0, syllableSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return syllableSp;
    }

    /**
     * Colors the text the same way as addColorToSyllableDict, but by stress_rec, the recognized
     * stress.
     */
    private SpannableString addColorToSyllableRec(String rec) {
        SpannableString syllableSp = new SpannableString(rec);
        if (getStress_rec() != null) {
            ForegroundColorSpan recColor = new ForegroundColorSpan(Color.BLACK);
            if (getStress_rec() > 0) {
                recColor = new ForegroundColorSpan(Color.RED); // 重音
            }
            syllableSp.setSpan(recColor, 0, syllableSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return syllableSp;
    }


    /**
     * Returns "" for a null array. Otherwise each part is digit-trimmed, looked up and appended
     * with no separator between parts.
     */
    private String clearSyllable(String[] wordSplit) {
        String wordClear = "";
        if (wordSplit != null) {

            HashMap<String, String> phoneticMap = TalsatecEngineConstant.getPhonetic();
            Set<String> keys = phoneticMap.keySet();
            SpannableStringBuilder syllableSpannableStrBuilder = new SpannableStringBuilder();
            String oneSyllable;
            for (int i = 0; i < wordSplit.length; i++) {
                // A phone without a dict or rec leaves its slot null; it shows as "-" like an
                // empty part.
                oneSyllable = wordSplit[i] == null ? "" : wordSplit[i];
                //处理数字音标
                if (oneSyllable.contains("0") || oneSyllable.contains("1")) {
                    // Drops the last character whenever the part contains a 0 or 1 anywhere, so
                    // "EY1" becomes "EY", while "EY2" is kept whole.
                    oneSyllable = oneSyllable.substring(0, oneSyllable.length() - 1);
                }
                //音标注释
                String newPhone;
                // An unmapped part shows as its own text, and an empty or null part shows as "-".
                if (!keys.contains(oneSyllable)) {
                    //没有找到匹配的标注
                    newPhone = oneSyllable;
                    if (newPhone.equals("")) {
                        newPhone = "-";
                    }
                } else {
                    newPhone = phoneticMap.get(oneSyllable);
                }
                syllableSpannableStrBuilder.append(newPhone);
            }

            wordClear  = syllableSpannableStrBuilder.toString();
        }
        return wordClear;
    }
}
