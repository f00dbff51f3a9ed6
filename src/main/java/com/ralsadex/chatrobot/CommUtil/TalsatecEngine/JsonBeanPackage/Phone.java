/*
 * Holds one phone of a syllable: its expected (dict) and recognized (rec) symbols, their
 * probabilities, a score, a type and alternative recognitions. Syllable reads getDict and getRec
 * to build its syllable strings. toString renders one phone, turning its dict symbol into display
 * text through the shared phonetic map from TalsatecEngineConstant.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngineConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Phone {

    private String score;
    private String rec;
    private Double prob_rec;
    private String dict;
    private String type;
    private Double prob_dict;
    private List<BestRec> n_best_rec;

    public void setScore(String score) {
        this.score = score;
    }

    public String getScore() {
        return score;
    }

    public void setRec(String rec) {
        this.rec = rec;
    }

    public String getRec() {
        return rec;
    }

    public void setProb_rec(double prob_rec) {
        this.prob_rec = prob_rec;
    }

    /**
     * Unboxes prob_rec, so it throws NullPointerException until setProb_rec has run; getProb_dict
     * behaves the same way.
     */
    public double getProb_rec() {
        return prob_rec;
    }

    public void setDict(String dict) {
        this.dict = dict;
    }

    public String getDict() {
        return dict;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setProb_dict(double prob_dict) {
        this.prob_dict = prob_dict;
    }

    public double getProb_dict() {
        return prob_dict;
    }

    public void setN_best_rec(List<BestRec> n_best_rec) {
        this.n_best_rec = n_best_rec;
    }

    public List<BestRec> getN_best_rec() {
        return n_best_rec;
    }

    /**
     * Returns "" for null. Otherwise it trims the symbol and returns the map value when the
     * trimmed text is a key, the trimmed text itself when it is not, and "-" when trimming leaves
     * nothing. Unlike Syllable.clearSyllable it keeps stress digits, so " AH0 " is looked up as
     * "AH0".
     */
    private String clearPhone(String phone) {
        String newPhone = "";
        if (phone != null) {
            HashMap<String, String> phoneticMap = TalsatecEngineConstant.getPhonetic();
            Set<String> keys = phoneticMap.keySet();

            String phoneTrim = phone.trim();
            if (!keys.contains(phoneTrim)) {
                newPhone = phoneTrim;
                if (newPhone.equals("")) {
                    newPhone = "-";
                }
            } else {
                newPhone = phoneticMap.get(phoneTrim);
            }

            return newPhone;
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        // Missing fields are skipped, so a phone with only a score renders as its labelled score
        // followed by two spaces.
        StringBuilder sb = new StringBuilder();
        if (getDict() != null) {
            sb.append("音素：" + clearPhone(getDict()) + "  ");
        }
        if (getScore() != null) {
            sb.append("得分：" + getScore() + "  ");
        }
        if (getType() != null) {
            sb.append("评价：" + getType());
        }

        return sb.toString();
    }
}
