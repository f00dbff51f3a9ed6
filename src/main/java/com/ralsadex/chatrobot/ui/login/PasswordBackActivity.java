/*
 * Runs a password-recovery screen. onClick checks the entered phone number with Util.checkTel; if
 * it passes, onClick shows the loading bar, starts VerifyInputActivity with the trimmed number
 * under the "phone" extra and finishes. A second path goes through PasswordBackHandler. A
 * GET_PASSWORD_SUCESS message carries a server reply to AnalysisResponse, which stores the
 * returned password and calls login_progress. That posts a login request whose result comes back
 * as PASSWORD_BACK_LOGIN_SUCESS or PASSWORD_BACK_LOGIN_FAILED and is parsed by LoginResponse. The
 * handler is created in onCreate, so its messages and the toasts and view changes they cause run
 * on the UI thread.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordBackActivity extends BaseActivity implements View.OnClickListener{
    private  ProgressBar loadingProgressBar;
    private final static String TAG = "PasswordBackActivity";
    private Context mContext;
    private MainApp mApp;
    private EditText phone_num;
    private String phoneStr;
    /**
     * Set only by a successful AnalysisResponse and sent unchanged as the login password by
     * login_progress; it is null before that.
     */
    private String fetchedPassword;
    private PasswordBackHandler mHandler;
    /**
     * These are the msg.what values PasswordBackHandler switches on: 1 and 2 belong to the
     * password fetch and 3 and 4 to the follow-up login. They must stay distinct because one
     * handler serves both requests.
     */
    private final static int GET_PASSWORD_SUCESS = 1;
    private final static int GET_PASSWORD_FAILED = 2;
    private final static int PASSWORD_BACK_LOGIN_SUCESS = 3;
    private final static int PASSWORD_BACK_LOGIN_FAILED = 4;

    private Button btn_next;
    /**
     * Re-reads and trims the phone field, overwriting phoneStr, and builds the login body from it,
     * fetchedPassword, MainApp's location and UUID, and fixed channel values. HttpPostTask2 gets
     * the two login codes, and the handler's branches for those codes read the reply from the
     * "HttpResponse" key.
     */
    private void login_progress()
    {
        phoneStr = phone_num.getText().toString().trim();
        Log.e(TAG,"--phone=" + phoneStr);
        String location = mApp.getUserLocation();
        String uuid = mApp.getUserUUID();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("phone", phoneStr);
            jsonObj.put("password", fetchedPassword);
            jsonObj.put("location", location);
            jsonObj.put("deviceIdentify", uuid);
            jsonObj.put("osType", LoginUtils.OSTYPE);
            jsonObj.put("channel", "0");
            jsonObj.put("channelId", "");
            jsonObj.put("app_ver", Util.getLocalVersion(this));
            new HttpPostTask2(mHandler,PASSWORD_BACK_LOGIN_SUCESS,PASSWORD_BACK_LOGIN_FAILED,mContext).execute(new String[]{"http://api.example:5001/ebook-api/auth/login", jsonObj.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException while building sends the failure code directly, so the handler still
            // hides the loading bar and shows the network error toast.
            mHandler.sendEmptyMessage(PASSWORD_BACK_LOGIN_FAILED);
        }
    }
    /**
     * Only returnCode "0" with a "password" key continues to login_progress. "0" without that key,
     * "203", any other code and unparsable JSON each end in a toast and post nothing. For example,
     * {"returnCode":"203"} shows the user-not-found toast.
     */
    private void AnalysisResponse(String response)
    {
        try {
            JSONObject jsonObj = new JSONObject(response);
            // getString throws JSONException when returnCode is absent, and the catch below then
            // shows the connection-failed toast.
            String codeStr = jsonObj.getString("returnCode");
            if(codeStr.equals("0")) {
                if(jsonObj.has("password")) {
                    fetchedPassword = jsonObj.getString("password");
                    login_progress();
                } else {
                    Toast.makeText(this,"网络参数错误",Toast.LENGTH_LONG).show();
                }
            } else {
                if(codeStr.equals("203")) {
                    Toast.makeText(this,"用户不存在",Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,"网络连接失败",Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            Toast.makeText(this,"网络连接失败",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    /**
     * On returnCode "0", token and userId are each checked on their own, so a reply missing either
     * one still opens VerifyInputActivity and finishes. Codes 203, 204 and 215 each show their own
     * toast; any other code passes through with no message.
     */
    private void LoginResponse(String response)
    {
        try {
            JSONObject jsonObj = new JSONObject(response);
            String codeStr = jsonObj.getString("returnCode");
            if (codeStr.equals("0")) {
                if(jsonObj.has("token")) {
                    String token = jsonObj.getString("token");
                    Log.e(TAG, "token received");
                    mApp.setCurUserToken(token);
                }
                if(jsonObj.has("userId")) {
                    String userId = jsonObj.getString("userId");
                    Log.e(TAG, "userId: " + userId);
                    mApp.setCurUserId(userId);
                    // phoneStr holds the number last read by login_progress or onClick, not a
                    // fresh read of the field.
                    mApp.setPhoneNum(phoneStr);
                }

                Intent intent = new Intent();
                intent.putExtra("phone", phone_num.getText().toString().trim());
                intent.setClass(this,VerifyInputActivity.class);
                startActivity(intent);
                finish();
            } else if(codeStr.equals("203")){
                Toast.makeText(this,"用户不存在",Toast.LENGTH_LONG).show();
            } else if(codeStr.equals("204")){
                Toast.makeText(this,"用户密码错误",Toast.LENGTH_LONG).show();
            } else if(codeStr.equals("215")){
                Toast.makeText(this,"用户登录数超限制",Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this,"登陆失败",Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_password_back);
        mContext = this;
        mApp = MainApp.getInstance();
        // The no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread in onCreate.
        mHandler = new PasswordBackHandler();

        btn_next = (Button) findViewById(R.id.next_step_btn);
        phone_num = (EditText) findViewById(R.id.password_back_name);
        loadingProgressBar = (ProgressBar) findViewById(R.id.password_back_loading);

        btn_next.setEnabled(true);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next_step_btn:   //  点击下一步
                phoneStr = phone_num.getText().toString().trim();
                // The text is trimmed first, so a field holding only spaces counts as empty.
                if (phoneStr.equals("")) {
                    // 请输入手机号码
                    Toast.makeText(this, "手机号不能为空",Toast.LENGTH_SHORT).show();
                } else {
                    // Only a number accepted by Util.checkTel moves on; the extra below reads the
                    // field again and gives the same trimmed text as phoneStr.
                    if(Util.checkTel(phoneStr)) {
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        // 跳转界面
                        Log.e(TAG," --phone=" + phoneStr);
                        Intent intent = new Intent();
                        intent.putExtra("phone", phone_num.getText().toString().trim());
                        intent.setClass(this,VerifyInputActivity.class);
                        startActivity(intent);
                        // finish removes this screen from the back stack, so Back from
                        // VerifyInputActivity does not return here.
                        finish();
                    } else {
                        Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Both success cases hide the loading bar before parsing, so the bar is gone however the parse
     * ends. Both failure cases show the same network error toast.
     */
    public class PasswordBackHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case GET_PASSWORD_SUCESS:
                    loadingProgressBar.setVisibility(View.GONE);
                    String httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG,"httpResponse: " + httpResponse );
                    AnalysisResponse(httpResponse);
                    break;
                case GET_PASSWORD_FAILED:
                    loadingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(PasswordBackActivity.this, "网络错误!",Toast.LENGTH_SHORT).show();
                    break;
                case PASSWORD_BACK_LOGIN_SUCESS:
                    loadingProgressBar.setVisibility(View.GONE);
                    String response = msg.getData().getString("HttpResponse");
                    Log.e(TAG,"httpResponse: " + response );
                    LoginResponse(response);
                    break;
                case PASSWORD_BACK_LOGIN_FAILED:
                    loadingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(PasswordBackActivity.this, "网络错误!",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
