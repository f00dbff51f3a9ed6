/*
 * Keeps a small string in a file named did.dt inside a caller-given directory on external storage.
 * writeDataToSDCard creates the directory and file as needed and overwrites the contents.
 * readDataFromSDCard reads the whole file back. Both first check isSdCardAvailable and swallow any
 * exception, so a failure shows up only as a skipped write or an empty result.
 */
package com.ralsadex.chatrobot.ui.login;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 向外部存储空间（SD卡）读写数据
 * 增加向外部存储空间（SD卡）读写时是否存在异常处理
 */
public class SDCardStorage {
    private static final String TAG = "SDCardStorage";

    /**
     * Resolved once when the class loads, so a later change of the storage root is not picked up.
     */
    public static final String SD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String DEVICE_ID_FILE = "did.dt";
    /**
     * A dot-prefixed directory directly under the storage root, usable as the path argument of
     * both methods.
     */
    public static final String DEVICE_ID_FILE_PATH = SD_DIR + "/.bdl";

    /**
     * 向SD卡写入数据
     *
     * @param path
     * @param data
     */
    public static void writeDataToSDCard(String path, String data) {
        Log.e(TAG, "write SD_DIR =" + DEVICE_ID_FILE_PATH);
        try {
            if (isSdCardAvailable()) {
                File sdrFile = new File(path);
                if (!sdrFile.exists()) {
                    if (!sdrFile.mkdir()) {
                        sdrFile.createNewFile();
                        Log.e(TAG, "file create new file =");
                    }
                }
                File dtFile = new File(sdrFile, DEVICE_ID_FILE);
                if (!dtFile.exists()) {
                    dtFile.createNewFile();
                }
                // Opening without append truncates the file, so each write replaces the previous
                // contents rather than adding to them.
                FileOutputStream fos = new FileOutputStream(dtFile);
                fos.write(data.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 向SD卡读取数据
     */
    public static String readDataFromSDCard(String path) {
        String dir = path + "/" + DEVICE_ID_FILE;
        Log.e(TAG, "read SD_DIR =" + dir);

        try {
            if (isSdCardAvailable()) {
                File dtFile = new File(dir);
                if (dtFile.exists()) {
                    FileInputStream fis = new FileInputStream(dtFile);
                    byte[] data = new byte[fis.available()];
                    fis.read(data);
                    fis.close();
                    return new String(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned when storage is not mounted, when the file is missing or when reading throws,
        // so callers cannot tell these cases apart from a stored empty string.
        return "";
    }


    /**
     * 判断SD卡是否可用
     */
    public static boolean isSdCardAvailable() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts, and that state means readable and writable; read-only
        // media gives false.
        if (!TextUtils.isEmpty(state)
                && state.equals(Environment.MEDIA_MOUNTED)
                && Environment.getExternalStorageDirectory() != null) {
            return true;
        } else {
            return false;
        }
    }
}
