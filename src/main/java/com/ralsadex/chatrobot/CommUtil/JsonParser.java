/*
 * Turns one dictation JSON result into plain text by joining the first candidate word of every
 * segment.
 */
package com.ralsadex.chatrobot.CommUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讯飞听写结果解析
 */
public class JsonParser {

    /**
     * 拼接一段听写结果中识别出的词：ws[*].cw[0].w
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONArray words = new JSONObject(json).getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                // Only the first candidate is kept: {"ws":[{"cw":[{"w":"hi"}]},{"cw":[{"w":"
                // there"}]}]} yields "hi there". On malformed JSON, the words appended before the
                // error are still returned.
                ret.append(items.getJSONObject(0).getString("w"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
