/*
 * Pairs two integer ids, a voice id and a string id, and exposes a getter and a setter for each of
 * them; no other logic is included.
 */
package com.ralsadex.chatrobot.CommUtil;

/**朗读字符串和真人语音索引匹配类*/
public class VoiceAndString {
    private int voice_id;
    private int string_id;

    public VoiceAndString(int voice_id, int string_id){
        this.voice_id = voice_id;
        this.string_id = string_id;
    }

    public int getString_id() {
        return string_id;
    }

    public void setString_id(int string_id) {
        this.string_id = string_id;
    }

    public int getVoice_id() {
        return voice_id;
    }

    public void setVoice_id(int voice_id) {
        this.voice_id = voice_id;
    }
}
