/*
 * Returns a device id that is read once from the SD card file and then cached in a static field.
 * When the file holds nothing, a random UUID is created and saved there first.
 */
package com.ralsadex.chatrobot.ui.login;

import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * 设备唯一标识：第一次生成后保存在 SD 卡（SDCardStorage），之后一直使用同一个
 */
public class DeviceIdManager {
    private static final String TAG = "DeviceIdManager";
    private static String sDeviceId;

    public static String getDeviceID() {
        if (sDeviceId == null) {
            String deviceId = SDCardStorage.readDataFromSDCard(SDCardStorage.DEVICE_ID_FILE_PATH).trim();
            // Because of the trim, a file holding only whitespace also counts as empty.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                Log.e(TAG, "new device id =" + deviceId);
                SDCardStorage.writeDataToSDCard(SDCardStorage.DEVICE_ID_FILE_PATH, deviceId);
            }
            sDeviceId = deviceId;
        }
        return sDeviceId;
    }
}
