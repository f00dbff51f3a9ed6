/*
 * Sets a new password for the phone number passed in the "phone" intent extra. onClick checks the
 * length, hashes the password salted with that number and posts the phone and the hash.
 * ResetPasswordHandler receives the result on the main thread, and AnalysisResponse decides what
 * to show. Every outcome, success or failure, ends by opening LoginActivity and finishing this
 * activity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ResetPasswordActivity";

    private EditText passwordEdit;
    private TextView setTips;
    private Button btn_next;
    private ProgressBar loadingProgressBar;

    private String phoneNum;
    private String token;
    private String userid;
    private ResetPasswordHandler mHandler;
    private Context mContext;
    private MainApp mApp;

    private final int USER_PASSWORD_RESET_SUCCESS = 0x00;
    private final int USER_PASSWORD_RESET_FAILED = 0x01;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_reset_password);

        Intent intent = getIntent();
        // This number both names the account in the request and salts the hash. RegisterActivity
        // salts with the phone number the same way, so the same password and number give the same
        // hex.
        phoneNum = intent.getStringExtra("phone");
        mContext = this;
        mHandler = new ResetPasswordHandler();
        mApp = MainApp.getInstance();

        userid = mApp.getCurUserId();
        btn_next = (Button)findViewById(R.id.reset_password_next_btn);
        btn_next.setEnabled(true);
        btn_next.setOnClickListener(this);
        passwordEdit = (EditText)findViewById(R.id.reset_password_edit);
        setTips = (TextView)findViewById(R.id.reset_password_tips);

        loadingProgressBar = (ProgressBar)findViewById(R.id.reset_password_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reset_password_next_btn) {
            String passwordStr = passwordEdit.getText().toString().trim();
            // Same 6 to 20 character rule as registration; a failing entry only shows a tip and
            // sends nothing.
            if (passwordStr == null || passwordStr.trim().length() <= 5 || passwordStr.trim().length() >= 21) {
                setTips.setText(getString(R.string.invalid_password));
            } else {
                loadingProgressBar.setVisibility(View.VISIBLE);
                Log.e(TAG, "phone = " + phoneNum);

                // the password is sent as an MD5 hash salted with the phone number
                Md5Hash passwordMd5 = new Md5Hash(passwordStr, phoneNum);
                // passwordStr is reused to hold the hex hash, so only the hash goes into the
                // request.
                passwordStr = passwordMd5.toHex();

                JSONObject inputJson = new JSONObject();
                try {
                    inputJson.put("phone", phoneNum);
                    inputJson.put("password", passwordStr);

                    // Results come back through mHandler with the two codes given here.
                    HttpPostTask2 httpPostTask = new HttpPostTask2(
                            mHandler,
                            USER_PASSWORD_RESET_SUCCESS,
                            USER_PASSWORD_RESET_FAILED,
                            mContext,
                            16000,
                            16000);
                    httpPostTask.execute("http://api.readerapp.example:5001/ebook-api/auth/updatePassword",inputJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this,"网络连接错误",Toast.LENGTH_SHORT).show();
                    // A failure to build the JSON shows a toast and then takes the failure path to
                    // LoginActivity.
                    mHandler.sendEmptyMessage(USER_PASSWORD_RESET_FAILED);
                }
            }
        }
    }

    /**
     * The response is read before the switch. For messages sent with sendEmptyMessage the data
     * bundle is empty, so the value is null, and only the success branch uses it.
     */
    public class ResetPasswordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String httpResponse = msg.getData().getString("HttpResponse");
            switch (msg.what) {
                case USER_PASSWORD_RESET_SUCCESS:
                    loadingProgressBar.setVisibility(View.GONE);
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    AnalysisResponse(httpResponse);
                    break;

                // Failure opens LoginActivity at once with no delay; hiding the progress bar is
                // left to the callers that need it.
                case USER_PASSWORD_RESET_FAILED:
                    Intent mIntent = new Intent();
                    mIntent.setClass(ResetPasswordActivity.this, LoginActivity.class);
                    startActivity(mIntent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * returnCode 0 shows success and opens LoginActivity directly; 203 means no such user; any
     * other code, or a reply that fails to parse, counts as a failure. The non-success branches
     * post USER_PASSWORD_RESET_FAILED instead of navigating themselves, so the handler's failure
     * case is the one place that leaves for login.
     */
    private void AnalysisResponse(String httpResponse) {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String returnCode = jsonObject.getString("returnCode");
            if (returnCode.equals("0")) {
                Toast.makeText(this,"密码修改成功",Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else if (returnCode.equals("203")) {
                Toast.makeText(this,"用户不存在",Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(USER_PASSWORD_RESET_FAILED);
            } else {
                Toast.makeText(this,"密码修改失败",Toast.LENGTH_LONG).show();
                loadingProgressBar.setVisibility(View.GONE);
                mHandler.sendEmptyMessage(USER_PASSWORD_RESET_FAILED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this,"密码修改失败",Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(USER_PASSWORD_RESET_FAILED);
        }
    }
}
