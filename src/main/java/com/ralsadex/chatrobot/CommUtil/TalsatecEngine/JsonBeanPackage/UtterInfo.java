/*
 * Holds metadata about one evaluated utterance: reference text, intensity, rtf, response time,
 * utterance id and api version. Only the reference text reaches the display, through toString,
 * which JsonRootBean.toString puts on its content line.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage;

import java.util.Date;

public class UtterInfo {

    private Intensity intensity;
    private String ref_text;
    private Double rtf;
    private Date response_time;
    private String utterance_id;
    private String api_version;

    public void setIntensity(Intensity intensity) {
        this.intensity = intensity;
    }

    public Intensity getIntensity() {
        return intensity;
    }

    public void setRef_text(String ref_text) {
        this.ref_text = ref_text;
    }

    public String getRef_text() {
        return ref_text;
    }

    public void setRtf(double rtf) {
        this.rtf = rtf;
    }

    /**
     * Unboxes rtf, so it throws NullPointerException until setRtf has run.
     */
    public double getRtf() {
        return rtf;
    }

    public void setResponse_time(Date response_time) {
        this.response_time = response_time;
    }

    public Date getResponse_time() {
        return response_time;
    }

    public void setUtterance_id(String utterance_id) {
        this.utterance_id = utterance_id;
    }

    public String getUtterance_id() {
        return utterance_id;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getApi_version() {
        return api_version;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A null ref_text renders as "", so the summary's content line shows its label with
        // nothing after it rather than "null".
        sb.append(getRef_text() == null ? "" : getRef_text());
        return sb.toString();
    }
}
