/*
 * Static helpers shared across the app. They cover typed access to one private preferences file,
 * string checks, toasts, pixel conversion and text measuring. They also cover view placement, text
 * cleaning for evaluation, bitmap and text file I/O, recursive delete and logcat capture. The only
 * state kept is the last custom toast, so that a new one can replace it.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Util {
    /**
     * Every saveValueToLocal and ...FromLocal call uses this one file, so keys share a single
     * namespace across the app.
     */
    private static final String PREFS_NAME = "data_save";
    private static Toast mCustomToast;

    /**
     * 应用版本名，作为接口参数 app_ver
     */
    public static String getLocalVersion(Context context) {
        return UpgradeManager.getVersionName(context);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveValueToLocal(Context context, String key, boolean value) {
        // commit writes synchronously and returns after the value is stored.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static void saveValueToLocal(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static void saveValueToLocal(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * Defaults for a missing key are false here, -1 for ints and "" for strings; a stored -1
     * cannot be told apart from a missing int.
     */
    public static boolean getBoolValueFromLocal(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static int getIntValueFromLocal(Context context, String key) {
        return getPrefs(context).getInt(key, -1);
    }

    public static String getStringValueFromLocal(Context context, String key) {
        String value = getPrefs(context).getString(key, "");
        // Callers get "" instead of null.
        return value == null ? "" : value;
    }

    public static boolean stringIsEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean ignoreCaseEquals(String str1, String str2) {
        // Two nulls count as equal; a null and a non-null string never do.
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /**
     * 大陆手机号：1开头的11位数字
     */
    public static boolean checkTel(String tel) {
        // "13800138000" passes, while "+8613800138000" and 10-digit numbers fail.
        return tel != null && tel.matches("^1\\d{10}$");
    }

    public static Toast showNoticeToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * 居中显示的大字提示，hideCustomToast 可以取消
     */
    public static void showCustomToast(Activity activity, Context context, String msg) {
        // Only the last custom toast is tracked, so cancelling it first keeps at most one of these
        // on screen.
        hideCustomToast(activity);
        TextView tv = new TextView(context);
        tv.setText(msg);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = dp2px(context, 16);
        tv.setPadding(padding, padding / 2, padding, padding / 2);
        tv.setBackgroundColor(0xCC333333);
        Toast toast = new Toast(context);
        toast.setView(tv);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
        mCustomToast = toast;
    }

    public static void hideCustomToast(Activity activity) {
        if (mCustomToast != null) {
            mCustomToast.cancel();
            mCustomToast = null;
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 is 4.5, which gives
        // 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static float getTextWidth(String text, Paint paint) {
        return paint.measureText(text);
    }

    public static float getTextHeight(String text, Paint paint) {
        // measureText gives the advance width, while this height comes from the glyph bounds of
        // this exact text, so "ace" measures shorter than "Ag".
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    /**
     * 把 view 的中心放到窗口坐标 (x, y) 上
     */
    public static void setViewPos(View view, Context context, int x, int y) {
        // Window coordinates become parent-relative, then half the view's size is subtracted. With
        // the parent at (100, 200), a 50×40 view and the point (300, 400), x is 175 and y is 180.
        // The view must already be laid out, otherwise its width and height are 0.
        int[] parentPos = new int[2];
        ((View) view.getParent()).getLocationInWindow(parentPos);
        view.setX(x - parentPos[0] - view.getWidth() / 2f);
        view.setY(y - parentPos[1] - view.getHeight() / 2f);
    }

    /**
     * 去掉评测不接受的字符，只留英文字母、数字、撇号和常用标点
     */
    public static String englistClean(String text) {
        if (text == null) return "";
        // Curly quotes become ', other characters outside the set become spaces, and whitespace
        // runs collapse: "It’s  fun—really!" gives "It's fun really!".
        return text.replace('\u2019', '\'').replace('\u2018', '\'')
                .replaceAll("[^A-Za-z0-9' .,?!-]", " ")
                .replaceAll("\\s+", " ").trim();
    }

    public static Bitmap getBitmapFormResources(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static boolean saveBitmapFile(Bitmap bitmap, int quality, String path) {
        File file = new File(path);
        // Parent directories are created first; the result is compress's own success flag, or
        // false on an I/O error.
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG quality is fixed at 90, and recycling happens after compression, so the bitmap
        // cannot be used afterwards when needRecycle is true.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static void writeTxtToFile(String content, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.exists()) folder.mkdirs();
        // false opens the file in overwrite mode; errors are only printed, so callers get no
        // signal of a failed write.
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName), false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readTxtFromFile(String path) {
        File file = new File(path);
        // A missing file and an unreadable one both give "", the same as an empty file.
        if (!file.exists()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deleteDir(String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Depth first, so children go before their directory; for a plain file listFiles
                // is null and only the delete runs.
                deleteDir(f.getAbsolutePath());
            }
        }
        dir.delete();
    }

    /**
     * 把 logcat 输出写到 path，调用者负责 destroy 返回的进程
     */
    public static Process startWriteLog(String path) {
        try {
            // Returns null when the process cannot be started.
            return Runtime.getRuntime().exec(new String[]{"logcat", "-f", path});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
