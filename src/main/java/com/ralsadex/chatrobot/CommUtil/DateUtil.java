/*
 * Formats a millisecond epoch timestamp as "yyyy-MM-dd HH:mm" in the device's default time zone.
 */
package com.ralsadex.chatrobot.CommUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 将毫秒为单位的时间戳转化为日期
     */
    public static String timeStamp2Date(long timeStamp) {
        String datetime = "";
        // A timestamp of 0 returns "" rather than the epoch date.
        if (0 == timeStamp) return datetime;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        datetime = formatter.format(new Date(timeStamp));

        return datetime;
    }
}
