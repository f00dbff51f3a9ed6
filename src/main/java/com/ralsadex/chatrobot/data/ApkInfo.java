/*
 * Plain public-field holder with no behaviour; readers use the fields directly.
 */
package com.ralsadex.chatrobot.data;

/**
 * 升级接口（apkupdate_ebook）返回的新版本信息
 * mIsForce：0 可选升级，1 强制升级
 */
public class ApkInfo {
    public boolean hasNewVersion;
    public int mIsForce;
    public String mVersion;
    public String mDesc;
    public String mApkUrl;
    public String mApkMd5;
    public String mPkgName;
}
