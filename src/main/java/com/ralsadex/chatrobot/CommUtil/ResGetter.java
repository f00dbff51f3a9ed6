/*
 * Maps a prompt type code to a pair of resource ids, a raw voice clip and a string, packed in a
 * VoiceAndString. Each known code sets both ids; any other code, including 0, returns the pair
 * still at -1.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.util.Log;

import com.ralsadex.chatrobot.R;

public class ResGetter {

    /**
     * Star-rating codes run from 100 to 102; the ask and follow-read codes use 130, 131 and 120,
     * and the surface-load default uses 110, so no two share a value.
     */
    public static final int RES_GETTER_STAR_LEVEL1 = 100;
    public static final int RES_GETTER_STAR_LEVEL2 = 101;
    public static final int RES_GETTER_STAR_LEVEL3 = 102;

    public static final int RES_GETTER_ASK_STAR_LEVEL1 = 130;
    public static final int RES_GETTER_ASK_STAR_LEVEL3 = 131;

    public static final int RES_GETTER_FOLLOW_READ_STAR_LEVEL1 = 120;

    public static final int RES_GETTER_SURFACE_LOAD_DEF = 110;

    // 根据类型返回对应的提示语音和文字资源，未知类型返回 (-1, -1)
    public static VoiceAndString getVoiceAndString(int type) {
        VoiceAndString voiceAndString = new VoiceAndString(-1, -1);

        Log.e("ResGetter", "VoiceAndString:" + type );

        // For example, type 101 yields star_level2_tip1 as the string and star_level02_well_done
        // as the voice; type 103 matches no case and returns (-1, -1).
        switch (type) {
        case RES_GETTER_SURFACE_LOAD_DEF:
            voiceAndString.setVoice_id(R.raw.cover_load_start_00);
            voiceAndString.setString_id(R.string.cover_load_start_00);
            break;

        case RES_GETTER_STAR_LEVEL1:
            voiceAndString.setString_id(R.string.star_level1_tip1);
            voiceAndString.setVoice_id(R.raw.star_level01_please_try_again);
            break;
        case RES_GETTER_STAR_LEVEL2:
            voiceAndString.setString_id(R.string.star_level2_tip1);
            voiceAndString.setVoice_id(R.raw.star_level02_well_done);
            break;
        case RES_GETTER_STAR_LEVEL3:
            voiceAndString.setString_id(R.string.star_level3_tip2);
            voiceAndString.setVoice_id(R.raw.star_level03_you_are_a_genius);
            break;

        case RES_GETTER_FOLLOW_READ_STAR_LEVEL1:
            voiceAndString.setString_id(R.string.star_follow_level1_tip);
            voiceAndString.setVoice_id(R.raw.tip_110_follow_1star_nice);
            break;

        case RES_GETTER_ASK_STAR_LEVEL1:
            voiceAndString.setVoice_id(R.raw.tip_121_ask_1star_not_bad_pls_try_again);
            voiceAndString.setString_id(R.string.star_ask_level1_tip);
            break;
        case RES_GETTER_ASK_STAR_LEVEL3:
            voiceAndString.setVoice_id(R.raw.tip_120_ask_3star_great_question);
            voiceAndString.setString_id(R.string.star_ask_level3_tip);
            break;
        default:
            break;
        }
        return voiceAndString;
    }
}
