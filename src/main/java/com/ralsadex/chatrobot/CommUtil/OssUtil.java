package com.ralsadex.chatrobot.CommUtil;

import com.alibaba.sdk.android.oss.OSS;
import com.ralsadex.chatrobot.MainApp;

public class OssUtil {

    /**
     * Returns an empty string if signing throws, so callers must check for "" before using the
     * URL.
     */
    public static String getOssUrl(String objectKey, MainApp mainApp) {
        // 有效时长（分钟）由 MainApp 提供
        String signedUrl = "";
        try {
            OSS oss = mainApp.getOss();
            String bucket = mainApp.getOssBucketName();
            // The duration is in minutes; the SDK takes the validity in seconds from now.
            long expiration = mainApp.getOssDuration() * 60L;
            signedUrl = oss.presignConstrainedObjectURL(bucket, objectKey, expiration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signedUrl;
    }
}
