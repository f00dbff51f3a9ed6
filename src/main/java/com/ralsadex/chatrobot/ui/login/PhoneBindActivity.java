/*
 * Binds a phone number to an account reached through another sign-in channel, whose id arrives as
 * the "openid" extra and is sent as channelId. Requesting a code makes one locally with
 * genRandomCode, sends it by SMS on a background thread and locks the code button with TimeCount
 * for 60 seconds. The bind button checks the phone number, the password length and that the typed
 * code equals randomCode, then posts a register request carrying an MD5 of the password.
 * PhoneBindHandler passes the reply to AnalysisResponse, which saves the account details in
 * MainApp and opens InviteCodeActivity or MyElecBookActivity. A local PhoneError broadcast shows a
 * wrong-number tip.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindActivity extends BaseActivity implements  View.OnClickListener{
    private Context mContext;
    private final static String TAG = "PhoneBindActivity";
    private MainApp mApp;
    private EditText password_number;
    private EditText verify_number;
    private EditText phone_number;
    private String codeStr;
    private String phoneStr;
    private String passwordStr;
    private TextView verify_btn;
    private TimeCount timeCount;
    /**
     * Holds the code last generated for SMS. It is null before any request and is cleared whenever
     * the phone field changes. Because the trimmed input is never null, equals(null) is false, so
     * binding is refused until a new code is fetched.
     */
    private String randomCode;
    private Button register_button;
    private ImageView btn_eye;
    private ImageView back_img;
    private TextView input_tips;
    private PhoneBindHandler mHandler;
    /**
     * Taken from the "openid" extra; getStringExtra returns null when the extra is missing, and
     * the value is sent unchanged as channelId.
     */
    private String channelId;
    /**
     * The success code only carries the reply text to AnalysisResponse, which decides the outcome
     * from returnCode. The failure code always sends the user back to LoginActivity.
     */
    private final int USER_PHONE_BIND_SUCCESS = 0;
    private final int USER_PHONE_BIND_FAILED  = 1;
    private  ProgressBar loadingProgressBar;
    private PhoneErrorReceiver localReceiver;

    /**
     * Both "0" and "201" require token and userId; if either is missing, the parameter-error toast
     * shows, USER_PHONE_BIND_FAILED is posted and the method returns before any navigation. "0"
     * opens InviteCodeActivity with the register input type. "201" also calls InitUserInfo and
     * opens MyElecBookActivity. "213" and all other codes show a toast and post the failure. For
     * example, {"returnCode":"201","token":"t"} stores the token, then reaches the missing-userId
     * branch and returns to login.
     */
    private void AnalysisResponse(String response)
    {
        try {
            JSONObject jsonObj = new JSONObject(response);
            String returnCode = jsonObj.getString("returnCode");
            if(returnCode.equals("0")) {  // 注册成功
                if(jsonObj.has("token")) {
                    String token = jsonObj.getString("token");
                    Log.e(TAG, "Bind token received");
                    // The token is saved before userId is checked, so a reply with a token but no
                    // userId leaves that token in MainApp while the user is sent back to login.
                    mApp.setCurUserToken(token);
                } else {
                    Toast.makeText(this,"后台返回参数异常,请重新绑定",Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
                    return;
                }
                if (jsonObj.has("userId")) {
                    String userId = jsonObj.getString("userId");
                    mApp.setCurUserId(userId);
                    mApp.setPhoneNum(phoneStr);
                    // passwordStr is the plain trimmed input, not the hash that was sent in the
                    // request.
                    mApp.setPassword(passwordStr);
                } else {
                    Toast.makeText(this,"后台返回参数异常,请重新绑定",Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
                    return;
                }
                // 跳转到邀请码界面
                Intent intent = new Intent();
                intent.putExtra("input_type",LoginUtils.INVITE_INPUT_TYPE_REGISTER);
                intent.setClass(this,InviteCodeActivity.class);
                startActivity(intent);
                finish();
            } else if (returnCode.equals("201")) {
                if(jsonObj.has("token")) {
                    String token = jsonObj.getString("token");
                    mApp.setCurUserToken(token);
                } else {
                    Toast.makeText(this,"后台返回参数异常,请重新绑定",Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
                    return;
                }
                if (jsonObj.has("userId")) {
                    String userId = jsonObj.getString("userId");
                    mApp.setCurUserId(userId);
                    mApp.setPhoneNum(phoneStr);
                    mApp.setPassword(passwordStr);
                } else {
                    Toast.makeText(this,"后台返回参数异常,请重新绑定",Toast.LENGTH_LONG).show();
                    mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
                    return;
                }
                Log.e(TAG, "get token done");
                // Only the "201" path calls InitUserInfo, and it does so after the token and
                // userId are set.
                mApp.InitUserInfo();
                // 跳到电子书界面
                Intent intent = new Intent();
                intent.setClass(this,MyElecBookActivity.class);
                startActivity(intent);
                finish();
            } else if(returnCode.equals("213")){
                Toast.makeText(this,"已绑定过其他微信，请用手机号和密码登录！",Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
            } else {
                Toast.makeText(this,"绑定失败",Toast.LENGTH_LONG).show();
                mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
            }
        } catch (JSONException e) {
            Toast.makeText(this,"网络异常,绑定失败",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_phone_bind);
        mContext = this;
        mApp = MainApp.getInstance();
        mHandler = new PhoneBindHandler();
        channelId = getIntent().getStringExtra("openid");
        Log.e(TAG,"channelId=" + channelId);
        initView();
        IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.ralsadex.chatrobot.PhoneError");
        localReceiver = new PhoneErrorReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app reach PhoneErrorReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);
    }

    /**
     * After the default Back handling, this opens LoginActivity and finishes, so Back from this
     * screen leads to login.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this,LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void initView()
    {
        loadingProgressBar = (ProgressBar) findViewById(R.id.phone_bind_loading);
        back_img = (ImageView) findViewById(R.id.phone_bind_back_img);
        input_tips = (TextView) findViewById(R.id.phone_bind_tips);

        register_button = (Button) findViewById(R.id.phone_bind_btn);
        phone_number = (EditText) findViewById(R.id.phone_bind_username);
        password_number = (EditText) findViewById(R.id.phone_bind_password);
        verify_number = (EditText) findViewById(R.id.phone_bind_check_code);
        verify_btn = (TextView) findViewById(R.id.phone_bind_get_check_code_btn);
        btn_eye = (ImageView) findViewById(R.id.phone_bind_password_eye);

        // Any edit to the phone number clears the typed code and forgets randomCode. A code sent
        // to one number therefore cannot be used after switching to another number.
        phone_number.addTextChangedListener(new TextWatcher() {
            @Override//开始更改时调用
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override//更改完毕调用
            public void afterTextChanged(Editable s) {
                verify_number.setText("");
                randomCode = null;
            }
        });

        back_img.setOnClickListener(this);
        register_button.setOnClickListener(this);
        verify_btn.setOnClickListener(this);
        btn_eye.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Unlike Back and the failure handler, this opens LoginActivity without calling
            // finish, so this screen stays in the back stack.
            case R.id.phone_bind_back_img:   // 返回登录
                Intent tmpintent = new Intent();
                tmpintent.setClass(this,LoginActivity.class);
                startActivity(tmpintent);
                break;
            case R.id.phone_bind_btn:  // 绑定按钮
                Log.e(TAG,"------register button----");
                // The fields are read once here. The checks below run in order, and the first one
                // that fails writes its message to input_tips and nothing is sent.
                phoneStr =  phone_number.getText().toString().trim();
                passwordStr = password_number.getText().toString().trim();
                String location = mApp.getUserLocation();
                codeStr = verify_number.getText().toString().trim();
                String uuid = mApp.getUserUUID();
                if(phoneStr.equals("")) {
                    input_tips.setText("手机号不能为空");
                } else if(!Util.checkTel(phoneStr)) {
                    input_tips.setText("请输入正确的手机号");
                } else if((passwordStr==null) || (passwordStr.trim().length()<6) || (passwordStr.trim().length()>20)){
                    input_tips.setText(R.string.invalid_password);
                } else if(codeStr.equals("")) {
                    input_tips.setText("验证码不能为空");
                } else if(!codeStr.equals(randomCode)) {
                    input_tips.setText("验证码输入有误");
                } else {
                    Log.e(TAG,"--phone=" + phoneStr);
                    Log.e(TAG,"=====================location=" +location);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    // Shiro's Md5Hash(source, salt) hashes the password with the phone number as
                    // salt, so one password gives different hex for different numbers. Only the
                    // hex string goes into the request.
                    Md5Hash md5Hash = new Md5Hash(passwordStr, phoneStr);
                    String resultHex = md5Hash.toHex();
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("phone", phoneStr);
                        jsonObj.put("password", resultHex);
                        jsonObj.put("location", location);
                        jsonObj.put("deviceIdentify", uuid);  // 设备id
                        jsonObj.put("osType", LoginUtils.OSTYPE);  // 操作系统类型
                        jsonObj.put("channel", "1");   // 注册渠道
                        jsonObj.put("channelId", channelId);
                        jsonObj.put("app_ver", Util.getLocalVersion(this));
                        // The bind codes passed here make the reply come back through
                        // PhoneBindHandler. This call also passes two extra 16000 arguments that
                        // the login call in PasswordBackActivity omits.
                        new HttpPostTask2(mHandler, USER_PHONE_BIND_SUCCESS,USER_PHONE_BIND_FAILED,mContext,16000,16000).execute(new String[]{"http://api.example:5001/ebook-api/auth/register", jsonObj.toString()});
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "网络连接异常，绑定失败!", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessage(USER_PHONE_BIND_FAILED);
                    }
                }
                break;
            case R.id.phone_bind_get_check_code_btn:   //  点击获取验证码
                Log.e(TAG,"-------get code--------------");
                // tmp_phone is never reassigned, so it is effectively final, which lets the
                // anonymous Runnable below capture it.
                String tmp_phone =  phone_number.getText().toString().trim();
                if(!tmp_phone.equals("")) {
                    if(Util.checkTel(tmp_phone)) {
                        // A new code replaces the old one at once, so only the most recent SMS
                        // code will match at bind time.
                        randomCode = LoginUtils.genRandomCode();   // 获取验证码
                        // The timer runs for 60000 ms with 1000 ms ticks. It keeps the button
                        // unclickable and counts down the remaining seconds until onFinish.
                        timeCount = new TimeCount(60000, 1000);  // 构造CountDownTimer对象
                        timeCount.start();  // 开始计时
                        // The SMS is sent off the UI thread. run() reads the randomCode field when
                        // the thread executes, not at the time of the tap.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AaliSmsUtils.sendSms(tmp_phone, randomCode, "YOUR_SMS_TEMPLATE_CODE");
                            }
                        }).start();
                    } else {
                        input_tips.setText("请输入正确的手机号");
                    }
                } else {
                    input_tips.setText("请输入手机号码");
                }
                break;
            case R.id.phone_bind_password_eye:
                // Only the exact visible-password value counts as visible. The hidden state is set
                // as TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, so any other input type,
                // including the layout's initial one, is treated as hidden and switched to visible
                // on a tap.
                if(password_number.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD){
                    btn_eye.setBackground(getDrawable(R.drawable.password_eye));
                    password_number.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    btn_eye.setBackground(getDrawable(R.drawable.eyeopen));
                    password_number.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            default:
                break;
        }
    }

    /**
     * onTick disables the button and shows the remaining whole seconds; for example, 42500 ms left
     * shows 42. onFinish restores the label, the clickability and the colour.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval); //参数依次为总时长,和计时的时间间隔
        }
        @Override
        public void onFinish() {  //计时完毕时触发
            verify_btn.setText(getResources().getString(R.string.get_check_code));
            verify_btn.setClickable(true);
            verify_btn.setBackgroundColor(getResources().getColor(R.color.text_clock_visitor));
        }
        @Override
        public void onTick(long millisUntilFinished){  //计时过程显示
            verify_btn.setClickable(false);
            verify_btn.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            verify_btn.setBackgroundColor(getResources().getColor(R.color.verify_text_blue));
        }
    }

    /**
     * Created on the UI thread in onCreate. The success case leaves the loading bar visible while
     * AnalysisResponse navigates away or posts the failure code.
     */
    public class PhoneBindHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case USER_PHONE_BIND_SUCCESS:
                    String httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG,"bind success httpResponse: " + httpResponse);
                    AnalysisResponse(httpResponse);
                    break;
                case USER_PHONE_BIND_FAILED:
                    // The failure case hides the bar, opens LoginActivity and finishes, so every
                    // posted failure ends this screen.
                    loadingProgressBar.setVisibility(View.GONE);
                    Intent intent = new Intent();
                    intent.setClass(PhoneBindActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
    // 手机号错误的广播接收器
    private class PhoneErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This action only changes the tip text; the loading bar and the typed fields are left
            // as they are.
            if(action.equals("com.ralsadex.chatrobot.PhoneError")) {
                input_tips.setText("请输入正确的手机号");
            }
        }
    }
}
