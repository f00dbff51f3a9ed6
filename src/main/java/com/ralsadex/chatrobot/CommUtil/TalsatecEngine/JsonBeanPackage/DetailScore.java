/*
 * Holds six per-category score strings for one result and renders them as a single line, which
 * JsonRootBean.toString appends as the last line of its summary. Each field is a nullable String
 * set on its own, so the rendering skips whichever categories were never set.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

public class DetailScore {

    private String stress;
    private String integrity;
    private String tone;
    private String segment;
    private String fluency;
    private String overall;

    public void setStress(String stress) {
        this.stress = stress;
    }

    public String getStress() {
        return stress;
    }

    public void setIntegrity(String integrity) {
        this.integrity = integrity;
    }

    public String getIntegrity() {
        return integrity;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public String getTone() {
        return tone;
    }

    public void setSegment(String segment) {
        this.segment = segment;
    }

    public String getSegment() {
        return segment;
    }

    public void setFluency(String fluency) {
        this.fluency = fluency;
    }

    public String getFluency() {
        return fluency;
    }

    public void setOverall(String overall) {
        this.overall = overall;
    }

    public String getOverall() {
        return overall;
    }

    @Override
    public String toString() {
        // Categories come out in a fixed order (integrity, segment, fluency, stress, tone,
        // overall) that differs from the field order. Each present category is followed by two
        // spaces, so the result keeps trailing spaces and is empty when all six are null. For
        // example, with only tone "80" and overall "75" set, the result is "tone:80  overall:75
        // ".
        StringBuilder sb = new StringBuilder();
        if (getIntegrity() != null) {
            sb.append("integrity:" + getIntegrity() + "  ");
        }
        if (getSegment() != null) {
            sb.append("segment:" + getSegment() + "  ");
        }
        if (getFluency() != null) {
            sb.append("fluency:" + getFluency() + "  ");
        }
        if (getStress() != null) {
            sb.append("stress:" + getStress() + "  ");
        }
        if (getTone() != null) {
            sb.append("tone:" + getTone() + "  ");
        }
        if (getOverall() != null) {
            sb.append("overall:" + getOverall() + "  ");
        }
        return sb.toString();
    }
}
