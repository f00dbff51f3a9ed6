/*
 * Static helpers and constants shared by the login screens: server returnCode strings compared
 * against reply JSON, guest credentials, VIP card type numbers and invite-code input types. The
 * methods are independent. One makes a four-digit random code, one reverse-geocodes a coordinate
 * down to a city name, one formats the wlan0 MAC address, and one passes through DeviceIdManager's
 * id. None of them keeps state between calls.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginUtils {
    private static final String TAG = "LoginUtils";

    //用于游客登录
    public static final String userid = "guest";
    public static final String password = "123456";
    public static final String phone = "guest";
    /**
     * These two, like OSTYPE, are not final, so any class can reassign them.
     */
    public static int INVITE_INPUT_TYPE_REGISTER = 1;   //invitecode input from register view
    public static int INVITE_INPUT_TYPE_WXPAY = 2;     //invitecode input from wxpay view

    //http错误码相关
    public static final String HTTP_RETURN_CODE = "returnCode";
    public static final String HTTP_USER_ID = "userId";
    public static final String HTTP_TOKEN = "token";

    /**
     * Codes are strings, so callers compare them with equals against the returnCode read by
     * getString.
     */
    public static final String HTTP_RETURN_OK = "0";
    public static final String HTTP_RETURN_ERROR = "-1";
    public static final String HTTP_ERROR_CODE_TOKEN_ERROR = "101";  //token验证失败
    public static final String HTTP_ERROR_CODE_PARAMETER_ERROR = "102"; //传入参数异常
    public static final String HTTP_ERROR_CODE_PHONE_EXIST = "201"; //手机号已存在
    public static final String HTTP_ERROR_CODE_ID_EXIT = "202"; //用户ID已存在
    public static final String HTTP_ERROR_CODE_USER_NOT_EXIT = "203"; //用户不存在
    public static final String HTTP_ERROR_CODE_PASSWORD_ERROR = "204"; //密码错误
    public static final String HTTP_ERROR_CODE_NUMBER_ERROR = "215"; //用户登录数超限制
    public static final String HTTP_ERROR_COUPON_CODE_NOT_EXIT = "301"; //邀请码不存在
    public static final String HTTP_ERROR_COUPON_CODE_USERED = "302"; //该邀请码已使用过
    public static final String HTTP_ERROR_COUPON_CODE_NOT_RELEASE = "303"; //该邀请码未发布
    public static final String HTTP_ERROR_COUPON_CODE_OUT_OF_DATE = "304"; //该邀请码已过期
    public static final String HTTP_ERROR_COUPON_CODE_NOT_BEGIN = "305"; //该邀请码未生效
    public static final String HTTP_ERROR_NOT_FIND_VIP_CARD = "501";  //没有找到相应的会员卡
    public static final String HTTP_ERROR_COUPON_CODE_NOT_INPUT = "210"; //未填写邀请码
    public static final String HTTP_ERROR_USERD_COUPON_CODE = "209"; //该用户已使用过邀请码
    public static final String HTTP_ERROR_WX_BIND_EXIT = "213"; // 用户已经绑定微信
    public static final String HTTP_ERROR_USER_CODE_NOT_USEED = "214"; //用户未绑定微信

    public static final String INVITE_CODE_INPUT_TYPE = "input_type";

    public static final int VIP_WEEK_CARD = 1;
    public static final int VIP_MONTH_CARD = 2;
    public static final int VIP_YEAR_CARD = 3;
    public static final int VIP_EXPERIENCE_CARD = 4;
    /**
     * Sent as the osType field in LoginActivity's login request.
     */
    public static String OSTYPE = "0";  //设置设备是IOS还是安卓

    /*
    生成4位的随机验证码,数字类型
     */
    public static String genRandomCode() {
        // Draws each digit from SecureRandom. nextInt(10) already yields 0..9, so the range check
        // always passes and the loop runs exactly four times. Digits are appended as characters,
        // so leading zeros are kept, e.g. "0482".
        StringBuffer result = new StringBuffer("");
        char[] c = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        Random random = new SecureRandom();
        int code_len = 4;
        for (int i = 0; i < code_len; ) {
            int digit = Math.abs(random.nextInt(10));
            if (digit >= 0 && digit < c.length) {
                result.append(c[digit]);
                i++;
            }
        }
        return result.toString();
    }

    public static String getaddress(double latitude, double longitude, Context context) {
        // Geocoder is asked for at most one result. If the lookup throws or finds nothing,
        // result_addr stays empty and both area fields stay null. A missing address line is turned
        // into an empty string so the regex still runs.
        String result_addr = "";
        String mstr_adminArea = null, mstr_locality = null;
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            //解析经纬度成中文地址信息
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {

            e.printStackTrace();
        }

        if (addresses != null && addresses.size() > 0) {
            //建立地址信息对象
            Address address = null;
            for (int i = 0; i < addresses.size(); i++) {
                address = addresses.get(i);
                //获取完整地址字符串信息
                result_addr = address.getAddressLine(0);
                if (result_addr == null) {  //没有地址行时按空串匹配，再取省份和城市
                    result_addr = "";
                }

                //获取省份和城市
                mstr_adminArea = address.getAdminArea();
                mstr_locality = address.getLocality();
            }

        }
        // The last match in the address line wins. Example: for 广东省深圳市南山区 the lazy .*?市 matches
        // 广东省深圳市, and nothing after it matches, so that value is returned.
        String zhPattern = "([^市]+自治州|.*?地区|.*?行政单位|.+盟|市辖区|.*?市|.*?县)";

        Matcher match;
        String para = result_addr;
        String mstr_readCityname = null;

        match = Pattern.compile(zhPattern).matcher(para);
        while (match.find()) {
            mstr_readCityname = match.group();
        }
        // With no match, it falls back to province plus city from the Address, or to a fixed
        // default when either is null, so the result is never null.
        if (mstr_readCityname == null) {
            if (mstr_adminArea == null || mstr_locality == null) {
                mstr_readCityname = "广东省深圳市";
            } else {
                mstr_readCityname = mstr_adminArea + mstr_locality;
            }
        }
        Log.e(TAG, "---cityname =" + mstr_readCityname);
        return mstr_readCityname;
    }

    public static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only an interface named wlan0 (any case) is read, and the method returns on the
                // first one found.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();

                if (macBytes == null) {
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {

                    // Each byte becomes two uppercase hex digits followed by a colon. Negative
                    // bytes print unsigned, so bytes 0x0A and 0xFF give "0A:FF" once the trailing
                    // colon is removed below.
                    mac.append(String.format("%02X:", b));
                }

                // Guards an empty address array, which yields an empty string.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached when no wlan0 interface exists or enumeration throws; a wlan0 without a hardware
        // address returns an empty string instead.
        return "02:00:00:00:00:00";
    }

    //获取设备唯一识别码
    public static String getDeviceId() {
        // Both branches return DeviceIdManager's value unchanged, so null passes through to the
        // caller.
        String device_id = DeviceIdManager.getDeviceID();
        Log.e(TAG, "========  get diviceid =" + device_id);
        if (device_id != null) {
            return device_id;
        } else {
            return null;
        }
    }

}
