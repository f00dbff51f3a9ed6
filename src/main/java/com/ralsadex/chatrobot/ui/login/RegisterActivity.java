/*
 * Registers a new account with a phone number, a password and an SMS verification code, and also
 * offers WeChat sign-in, a guest entry and a link back to login. onClick checks the form, hashes
 * the password and posts a JSON request. The result comes back through RegisterHandler on the main
 * thread, and AnalysisResponse then stores the returned token and user id in MainApp. After three
 * seconds it opens the invite-code screen, or LoginActivity on failure. The verification code is
 * generated here and kept in randomCode, and the phone field's watcher clears it on every edit, so
 * a code must be requested after the final number is typed.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.WXOperation.Constants;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RegisterActivity";

    private static final String TEXT_USER_INSTRUCTIONS = "使用条款";
    private static final String TEXT_SECRET = "隐私政策";

    private EditText phone_number,verify_number,password_number;
    private TextView verify_btn,input_tips,go_login,declare,visitor_txt;
    private Button register_button;
    private ImageView btn_eye;
    private ImageButton wx_login;
    private CheckBox mCheckBox;

    private TextSpan textStringSpan;
    private TimeCount timeCount;
    /**
     * Holds the code from the last successful request. It is null until then and again after any
     * edit of the phone number, and while it is null registration cannot pass the code check.
     */
    private String randomCode = null;
    private String codeStr = null;private ProgressBar loadingProgressBar;

    private Context mContext;
    private MainApp mApp;

    /**
     * Message codes given to HttpPostTask2 and matched in RegisterHandler; they only need to
     * differ from each other.
     */
    private final int USER_REGISTER_SUCCESS = 0x00;
    private final int USER_REGISTER_FAILED = 0x01;
    /**
     * Kept as fields because AnalysisResponse stores these same values in MainApp once the server
     * answers.
     */
    private String phoneStr;
    private String passwordStr;
    private RegisterHandler mHandler;
    private PhoneErrorReceiver localReceiver;

    private IWXAPI wxApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_register);

        mContext = this;
        // Created on the main thread here, so its messages, and the view updates done in
        // handleMessage, run on the UI thread.
        mHandler = new RegisterHandler();
        mApp = MainApp.getInstance();

        initView();

        // Listens for the local broadcast with this action and shows the invalid-number tip. Any
        // sender must use exactly this action string.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsadex.chatrobot.PhoneError");
        localReceiver = new PhoneErrorReceiver();
        LocalBroadcastManager.getInstance(RegisterActivity.this).registerReceiver(
                localReceiver,intentFilter);
    }

    private void initView() {
        wx_login = (ImageButton)findViewById(R.id.register_wx_btn);
        go_login = (TextView)findViewById(R.id.login_text);
        loadingProgressBar = (ProgressBar)findViewById(R.id.register_loading);
        mCheckBox = (CheckBox) findViewById(R.id.register__checkbox);
        verify_btn = (TextView)findViewById(R.id.get_check_code_btn);
        phone_number = (EditText)findViewById(R.id.register_username);
        verify_number = (EditText)findViewById(R.id.register_check_code);
        password_number = (EditText)findViewById(R.id.register_password);
        input_tips = (TextView)findViewById(R.id.register_tips);
        register_button = (Button)findViewById(R.id.register_btn);
        visitor_txt = (TextView) findViewById(R.id.register_text_visitor);

        btn_eye = (ImageView)findViewById(R.id.register_password_eye);

        wx_login.setOnClickListener(this);
        btn_eye.setOnClickListener(this);
        verify_btn.setOnClickListener(this);
        register_button.setOnClickListener(this);
        go_login.setOnClickListener(this);
        visitor_txt.setOnClickListener(this);

        phone_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the number clears the typed code and randomCode, so a code sent to
                // an earlier number is rejected with the code-error tip until a new code is
                // requested.
                verify_number.setText("");
                randomCode = null;
            }
        });

        declare = (TextView)findViewById(R.id.register_text_declare);
        // The span offsets are hard-coded against this text. The 5-character prefix puts the first
        // span at 5 to 9, and one joining character at index 9 puts the second span at 10 to 14.
        // Changing any part of the sentence means recomputing these numbers.
        SpannableString msp = new SpannableString("阅读并同意" + TEXT_USER_INSTRUCTIONS + "和隐私策略");
        textStringSpan = new TextSpan(TEXT_USER_INSTRUCTIONS, this);
        msp.setSpan(textStringSpan, 5,
                5 + (TEXT_USER_INSTRUCTIONS).length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textStringSpan = new TextSpan(TEXT_SECRET, this);
        msp.setSpan(textStringSpan,
                10,
                (10 + (TEXT_SECRET).length()),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the clickable spans receive taps; without it the text renders
        // but does not respond.
        declare.setMovementMethod(LinkMovementMethod.getInstance());
        declare.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        declare.setText(msp);

        // wx_login_process relies on wxApi, so it is created here, before any click can reach that
        // method.
        wx_init();
    }


    @Override
    protected void onResume() {

        super.onResume();
        // Sets the shared MainApp flag on every return to the foreground, not only on first
        // creation.
        mApp.setOssVipCardFlag(true);
    }
   @Override
   public void onClick(View v) {
       switch (v.getId()) {
           case R.id.register_wx_btn:
               wx_login_process();
               break;
           case R.id.register_btn:
               Log.e(TAG,"------register button----");
               // Values are trimmed and kept in fields so AnalysisResponse can later store the
               // same phone and password.
               phoneStr = phone_number.getText().toString().trim();
               passwordStr = password_number.getText().toString().trim();
               codeStr = verify_number.getText().toString().trim();

               String location = mApp.getUserLocation();
               String deviceIdentify = mApp.getUserUUID();
               Log.e(TAG,"=====================uuid="+deviceIdentify);
               // The checks run in a fixed order and stop at the first failure, writing one tip:
               // empty phone, bad format, password length, empty code, wrong code, then the
               // unticked agreement box.
               if (phoneStr.equals("")){
                   input_tips.setText("手机号不能为空");
                   return;
               }
               if (!Util.checkTel(phoneStr)) {
                   input_tips.setText("请输入正确的手机号");
                   return;
               }else if (passwordStr == null || passwordStr.trim().length() <= 5 || passwordStr.trim().length() >= 21) {
                   input_tips.setText(getString(R.string.invalid_password));
                   return;
               }else if (codeStr.equals("")) {
                   input_tips.setText("验证码不能为空");
                   return;
               }else if (!codeStr.equals(randomCode)) {
                   input_tips.setText("验证码输入有误");
                   return;
               }else if (!mCheckBox.isChecked()) {
                   input_tips.setText("您还未同意用户协议");
                   return;
               }

               Log.e(TAG,"phone="+phoneStr);
               Log.e(TAG,"=====================location="+location);
               // The progress bar stays visible until RegisterHandler receives one of the two
               // result codes.
               loadingProgressBar.setVisibility(View.VISIBLE);

               // the password is sent as an MD5 hash salted with the phone number
               Md5Hash passwordMd5 = new Md5Hash(passwordStr, phoneStr);
               // With the phone number as salt, the same password gives a different hex string for
               // each number. ResetPasswordActivity builds its hash the same way.
               String passwordHex = passwordMd5.toHex();

               // Request body: phone, hashed password, location and device id from MainApp, OS
               // type, fixed channel values and the app version.
               JSONObject inputJson = new JSONObject();
               try {
                   inputJson.put("phone", phoneStr);
                   inputJson.put("password", passwordHex);
                   inputJson.put("location",location);
                   inputJson.put("deviceIdentify",deviceIdentify);
                   inputJson.put("osType", LoginUtils.OSTYPE);
                   inputJson.put("channel","0");
                   inputJson.put("channelId","");
                   inputJson.put("app_ver", Util.getLocalVersion(this));

                   // The task reports back through mHandler with either the success or the failure
                   // code passed here.
                   HttpPostTask2 httpPostTask = new HttpPostTask2(
                           mHandler,
                           USER_REGISTER_SUCCESS,
                           USER_REGISTER_FAILED,
                           mContext,
                           16000,
                           16000);
                   httpPostTask.execute("http://api.readerapp.example:5001/ebook-api/auth/register",inputJson.toString());
               } catch (JSONException e) {
                   e.printStackTrace();
                   // A failure to build the JSON takes the same path as a network failure: a
                   // toast, then LoginActivity after three seconds.
                   mHandler.sendEmptyMessage(USER_REGISTER_FAILED);
                   return;
               }
               break;
           case R.id.register_password_eye:

               // The visible state is stored as the bare variation with no class flag, so this
               // equality holds only after the else branch below has run. Any other input type,
               // including the hidden text-class-plus-password value, makes the next click reveal
               // the password.
               if (password_number.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                   btn_eye.setBackground(getDrawable(R.drawable.password_eye));
                   password_number.setInputType(InputType.TYPE_CLASS_TEXT |
                           InputType.TYPE_TEXT_VARIATION_PASSWORD);
               }else {
                   btn_eye.setBackground(getDrawable(R.drawable.eyeopen));
                   password_number.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
               }

               break;
           case R.id.register_text_visitor:

               Intent intent = new Intent();
               // Guest entry writes a fixed identity into MainApp before InitUserInfo runs, so
               // that call sees the guest values. No server request is made, and finish removes
               // this screen from the back stack.
               mApp.setCurUserId("ff8081816ddcc546016ddd69f7c50000");
               mApp.setPhoneNum("guest");
               mApp.setPassword("123456");
               mApp.setCurUserToken("111");
               mApp.InitUserInfo();
               intent.setClass(RegisterActivity.this, MyElecBookActivity.class);
               startActivity(intent);
               finish();
               break;
           case R.id.get_check_code_btn:
               Log.e(TAG,"-------get code--------------");
               final String tmp_phone = phone_number.getText().toString().trim();
               // A code is generated and the countdown started only for a non-empty number that
               // passes Util.checkTel; otherwise only a tip is shown.
               if (!tmp_phone.equals("")) {
                   if (Util.checkTel(tmp_phone)) {
                       // Generated before the thread starts, so randomCode already holds the value
                       // that is sent and that the register check compares against.
                       randomCode = LoginUtils.genRandomCode();
                       // 60000 ms in 1000 ms ticks: the button stays unclickable for about a
                       // minute and shows the seconds left.
                       timeCount = new TimeCount(60000, 1000);
                       timeCount.start();
                       // Sending runs off the main thread. tmp_phone is final so the runnable can
                       // capture it, while randomCode is read from the field when the thread runs.
                       new Thread(new Runnable() {
                           @Override
                           public void run() {
                               AaliSmsUtils.sendSms(tmp_phone,randomCode,"SMS_175538935");
                           }
                       }).start();
                   }else {
                       input_tips.setText("请输入正确的手机号");
                   }
               }else {
                   input_tips.setText("请输入手机号码");
               }

               break;
           case R.id.login_text:
               Intent loginIntent= new Intent();
               loginIntent.setClass(this, LoginActivity.class);
               startActivity(loginIntent);
               finish();
               break;
       }
   }


    /**
     * Reacts to the two codes given to HttpPostTask2. On success the server reply is read from the
     * HttpResponse key of the message data.
     */
    public class RegisterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String httpResponse = null;
            switch (msg.what) {
                case USER_REGISTER_SUCCESS:
                    loadingProgressBar.setVisibility(View.GONE);
                    httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    AnalysisResponse(httpResponse);
                    break;

                // Network failure: the user sees a toast, and after 3000 ms LoginActivity opens
                // and this activity finishes.
                case USER_REGISTER_FAILED:
                    loadingProgressBar.setVisibility(View.GONE);
                    Toast.makeText(RegisterActivity.this,"网络连接异常,注册失败!",Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            Intent mIntent = new Intent();
                            mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                            startActivity(mIntent);
                            finish();
                        }
                    }, 3000);
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Countdown for the resend button. Each tick re-disables it and shows whole seconds left
     * (59999 ms remaining shows 59). onFinish restores the label, the colour and clickability.
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            verify_btn.setClickable(false);
            verify_btn.setText("重新获取("+millisUntilFinished /1000 + ")");
            verify_btn.setBackgroundColor(getResources().getColor(R.color.verify_text_blue));
        }
        @Override
        public void onFinish() {
            verify_btn.setClickable(true);
            verify_btn.setText(getResources().getString(R.string.get_check_code));
            verify_btn.setBackgroundColor(getResources().getColor(R.color.text_clock_visitor));
        }
    }

    /**
     * Handles the local phone-error broadcast registered in onCreate by showing the invalid-number
     * tip.
     */
    private class PhoneErrorReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralsadex.chatrobot.PhoneError")){
                input_tips.setText("请输入正确的手机号");
            }
        }
    }
    /**
     * Parses the server reply. returnCode 0 needs both token and userId, 201 means the number is
     * already registered, and any other code is a failure. Every branch leaves this activity,
     * after 3000 ms except on a parse error, which opens LoginActivity at once; a missing
     * returnCode key also throws JSONException and lands there.
     */
    private void AnalysisResponse(String httpResponse) {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String returnCode = jsonObject.getString("returnCode");
            if (returnCode.equals("0")) {
                // The token is stored before userId is checked, so a reply with a token but no
                // userId still leaves that token in MainApp while routing to login.
                if(jsonObject.has("token")){
                    String token = jsonObject.getString("token");
                    mApp.setCurUserToken(token);
                } else {
                    Toast.makeText(RegisterActivity.this,"网络异常,请确认网络连接",Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            Intent mIntent = new Intent();
                            mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                            startActivity(mIntent);
                            finish();
                        }
                    }, 3000);
                    return;
                }

                if(jsonObject.has("userId")){
                    String userId = jsonObject.getString("userId");
                    mApp.setCurUserId(userId);
                    // The phone and password stored here are the trimmed input values from the
                    // click, not the hash that was sent.
                    mApp.setPhoneNum(phoneStr);
                    mApp.setPassword(passwordStr);
                } else {
                    Toast.makeText(RegisterActivity.this,"网络异常,请确认网络连接",Toast.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            Intent mIntent = new Intent();
                            mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                            startActivity(mIntent);
                            finish();
                        }
                    }, 3000);
                    return;
                }

                input_tips.setText("注册成功");
                // Disabling these buttons stops another registration, WeChat or guest flow from
                // starting during the three-second delay.
                register_button.setEnabled(false);
                wx_login.setEnabled(false);
                visitor_txt.setEnabled(false);

                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        Intent intent = new Intent();
                        // The input_type extra tells the invite-code screen it was opened from
                        // registration.
                        intent.putExtra("input_type", LoginUtils.INVITE_INPUT_TYPE_REGISTER);
                        intent.setClass(RegisterActivity.this, InviteCodeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 3000);


            } else if (returnCode.equals("201")) {
                // returnCode 201: the number already has an account, so the user is sent to login
                // after the delay.
                input_tips.setText("该手机用户已注册，请登陆");
                register_button.setEnabled(false);
                wx_login.setEnabled(false);
                visitor_txt.setEnabled(false);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        Intent mIntent = new Intent();
                        mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                        startActivity(mIntent);
                        finish();
                    }
                }, 3000);
            } else {
                // Any other returnCode shows a failure tip and routes to login after the same
                // delay.
                input_tips.setText("注册失败");
                register_button.setEnabled(false);
                wx_login.setEnabled(false);
                visitor_txt.setEnabled(false);
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        Intent mIntent = new Intent();
                        mIntent.setClass(RegisterActivity.this, LoginActivity.class);
                        startActivity(mIntent);
                        finish();
                    }
                }, 3000);
            }

        }catch (JSONException e) {
            // Parse errors skip the delay and go straight to LoginActivity.
            Toast.makeText(this,"网络异常",Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void wx_init(){
        // The third argument false turns off the SDK's signature check.
        wxApi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
    }

    private void wx_login_process() {
        // Both the SDK's own check and Constants.wxAppInstalledCheck must report the app as
        // installed; if either says no, only a toast is shown.
        if (!wxApi.isWXAppInstalled() || !Constants.wxAppInstalledCheck(this))
        {
            Toast.makeText(this,"您还没有安装微信",Toast.LENGTH_LONG).show();
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // Requests the user-info scope and attaches a fixed state string to the authorization
        // request handed to the WeChat app.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login_readerapp";
        wxApi.sendReq(req);
    }


}
