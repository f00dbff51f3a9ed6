/*
 * Reports whether the package named by WX_PACKAGE_NAME is installed, by asking the PackageManager
 * for its info.
 */
package com.ralsadex.chatrobot.WXOperation;

import android.content.Context;
import android.content.pm.PackageManager;

public class Constants {
    private static final String WX_PACKAGE_NAME = "com.tencent.mm";

    /**
     * 手机上是否安装了微信
     */
    public static boolean wxAppInstalledCheck(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which yields
            // false.
            context.getPackageManager().getPackageInfo(WX_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
