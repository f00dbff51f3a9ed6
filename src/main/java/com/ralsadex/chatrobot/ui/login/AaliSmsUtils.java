/*
 * Sends one verification code by SMS through the SDK's SendSms request and turns a rejected number
 * into a local broadcast. sendSms builds the profile and HTTP client settings, sends the request,
 * and reads the Code field from the JSON reply. Only a code containing MOBILE_NUMBER triggers the
 * PhoneError broadcast. Any failure while sending or parsing is logged, and the method returns
 * without a broadcast. The call blocks on the network, so it must run off the main thread.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.dysmsapi.model.v20170525.SendSmsRequest;
import com.aliyuncs.http.HttpClientConfig;
import com.aliyuncs.http.HttpClientType;
import com.aliyuncs.http.HttpResponse;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;
import com.ralsadex.chatrobot.MainApp;

import org.json.JSONObject;

/**
 * 阿里云短信服务发送验证码
 */
public class AaliSmsUtils {
    private static final String TAG = "AaliSmsUtils";
    //短信API产品域名
    private static final String DOMAIN = "dysmsapi.aliyuncs.com";
    private static final String ACCESS_KEY_ID = "YOUR_ALIYUN_ACCESS_KEY_ID";
    private static final String ACCESS_KEY_SECRET = "YOUR_ALIYUN_ACCESS_KEY_SECRET";
    private static final String SIGN_NAME = "YOUR_SMS_SIGN_NAME";

    /**
     * 用短信模板 templateCode 把验证码 code 发送到 phone；号码被拒时发送本地广播 PhoneError
     */
    public static void sendSms(String phone, String code, String templateCode) {
        String resultCode;
        try {
            DefaultProfile profile = DefaultProfile.getProfile("cn-hangzhou", ACCESS_KEY_ID, ACCESS_KEY_SECRET);
            HttpClientConfig clientConfig = HttpClientConfig.getDefault();
            // 用 HttpURLConnection 实现的客户端：默认的 Apache 客户端与 Android 自带的旧版 org.apache.http 冲突
            clientConfig.setClientType(HttpClientType.Compatible);
            // SDK 只认自己的代理设置，不读 JVM 的 http.proxyHost
            String proxyHost = System.getProperty("http.proxyHost");
            if (proxyHost != null) {
                // The port falls back to 80 when only the host is set.
                clientConfig.setHttpProxy("http://" + proxyHost + ":" + System.getProperty("http.proxyPort", "80"));
            }
            profile.setHttpClientConfig(clientConfig);
            IAcsClient acsClient = new DefaultAcsClient(profile);
            SendSmsRequest request = new SendSmsRequest();
            request.setSysEndpoint(DOMAIN);
            request.setSysProtocol(ProtocolType.HTTP);
            request.setSysMethod(MethodType.POST);
            request.setPhoneNumbers(phone);
            request.setSignName(SIGN_NAME);
            request.setTemplateCode(templateCode);
            // The template's code variable receives code; for example, code 1234 gives
            // {"code":"1234"}.
            request.setTemplateParam("{\"code\":\"" + code + "\"}");
            // 应答（出错时也是）为带 Code 的 JSON，直接解析，不依赖应答头 Content-Type 的大小写
            HttpResponse httpResponse = acsClient.doAction(request);
            // optString avoids an exception when Code is missing, and such a reply sends no
            // broadcast.
            resultCode = new JSONObject(httpResponse.getHttpContentString()).optString("Code");
        } catch (Exception e) {
            Log.e(TAG, "send sms failed: " + e);
            return;
        }
        Log.e(TAG, "send sms to " + phone + " result: " + resultCode);
        // Only codes naming the mobile number trigger the broadcast; other result codes are just
        // logged.
        if (resultCode.contains("MOBILE_NUMBER")) {
            LocalBroadcastManager.getInstance(MainApp.getInstance())
                    .sendBroadcast(new Intent("com.ralsadex.chatrobot.PhoneError"));
        }
    }
}
