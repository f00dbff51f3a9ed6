/*
 * Drives the phone-and-password sign-in screen. onCreate finds the views and prefills the last
 * saved phone number. onClick validates the input before LoginProce hashes the password and posts
 * a JSON body through HttpPostTask2. The task reports back to LoginHandler with one of two message
 * codes, and AnalysisResponse parses the reply, stores token, user id, phone and password in the
 * shared MainApp, then opens MyElecBookActivity and finishes. The guest and WeChat buttons skip
 * the HTTP path. mToast is only created in onResume, so the validation messages in onClick rely on
 * onResume having run first.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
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

/**
 * 用户登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "LoginActivity";
    private MainApp mApp;
    private Context mContext;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;

    private ProgressBar loadingProgressBar;
    /**
     * Receives the outcome of the HTTP post; it is built in onCreate and handed to HttpPostTask2
     * in LoginProce.
     */
    private LoginHandler mHandler;

    //各控件赋值
    private TextView btn_forget;
    private TextView btn_register;
    private TextView btn_visitor;
    private ImageView btn_eye;
    private ImageButton wx_login;
    private CheckBox checkBox;
    private TextView text_declare;
    /**
     * Reassigned for the second span; setSpan keeps each instance it was given, so replacing the
     * field does not affect the first span.
     */
    private TextSpan textStringSpan;  //链接点击设置
    private IWXAPI wxApi;

    /**
     * Message what codes passed to HttpPostTask2 and switched on in LoginHandler, so the two
     * values must stay distinct.
     */
    private final int USER_LOGIN_SUCCESS = 0;
    private final int USER_LOGIN_FAILED = 1;

    /**
     * Both are read from the input fields on submit, and AnalysisResponse later saves these same
     * trimmed values into MainApp on success.
     */
    private String phoneStr;
    private String passwordStr;

    /**
     * One toast reused by the validation messages, so repeated taps replace its text instead of
     * queuing new toasts.
     */
    private Toast mToast;

    /**
     * Created with no looper argument inside onCreate, so it runs on the main thread and may touch
     * views; both branches hide the progress bar that LoginProce showed.
     */
    public class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case USER_LOGIN_SUCCESS:
                    Bundle bundle = msg.getData();
                    // The success message carries the raw response body in its data bundle under
                    // the key HttpResponse.
                    String result = bundle.getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + result);
                    AnalysisResponse(result);
                    loadingProgressBar.setVisibility(View.GONE);
                    break;
                case USER_LOGIN_FAILED:
                    Toast.makeText(LoginActivity.this, "网络异常,请检查网络重新登录", Toast.LENGTH_SHORT).show();
                    loadingProgressBar.setVisibility(View.GONE);
                    break;
            }
        }
    }

    //#JSON格式转换
    private void AnalysisResponse(String resJson) {
        // Treats returnCode "0" as success, and then both token and userId must be present;
        // otherwise the user is told to retry and stays on this screen. Example:
        // {"returnCode":"204"} shows the wrong-password toast. A missing returnCode or a non-JSON
        // body throws JSONException, which is caught below.
        try {
            JSONObject httpResponse = new JSONObject(resJson);
            String return_code = httpResponse.getString(LoginUtils.HTTP_RETURN_CODE);
            if (return_code.equals(LoginUtils.HTTP_RETURN_OK)) {
                String token, userId;
                if (httpResponse.has(LoginUtils.HTTP_TOKEN)) {
                    token = httpResponse.getString(LoginUtils.HTTP_TOKEN);
                    // The token is stored before userId is checked, so a reply with a token but no
                    // userId leaves the new token in MainApp while the login still fails.
                    mApp.setCurUserToken(token);
                } else {
                    Toast.makeText(LoginActivity.this, "后台返回参数异常,请重新登录", Toast.LENGTH_LONG).show();
                    return;
                }
                if (httpResponse.has(LoginUtils.HTTP_USER_ID)) {
                    userId = httpResponse.getString(LoginUtils.HTTP_USER_ID);
                    Log.e(TAG, "userId: " + userId);

                    mApp.setCurUserId(userId);
                    mApp.setPhoneNum(phoneStr);
                    mApp.setPassword(passwordStr);
                    mApp.InitUserInfo(); //用户信息初始化
                } else {
                    Toast.makeText(LoginActivity.this, "后台返回参数异常,请重新登录", Toast.LENGTH_LONG).show();
                    return;
                }
                //跳转至主页面
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, com.ralsadex.chatrobot.MyElecBookActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so Back from the main page does not return
                // here.
                finish();
            } else {
                // Only codes 203, 204, 215 and -1 get their own messages; any other non-zero code
                // falls through to the generic one.
                if (return_code.equals(LoginUtils.HTTP_ERROR_CODE_USER_NOT_EXIT)) {
                    Toast.makeText(LoginActivity.this, "用户不存在", Toast.LENGTH_LONG).show();
                } else if (return_code.equals(LoginUtils.HTTP_ERROR_CODE_PASSWORD_ERROR)) {
                    Toast.makeText(LoginActivity.this, "用户密码错误", Toast.LENGTH_LONG).show();
                } else if (return_code.equals(LoginUtils.HTTP_ERROR_CODE_NUMBER_ERROR)) {
                    Toast.makeText(LoginActivity.this, "用户登录数超限制", Toast.LENGTH_LONG).show();
                } else if (return_code.equals(LoginUtils.HTTP_RETURN_ERROR)) {
                    Toast.makeText(LoginActivity.this, "接口响应系统错误,登陆失败", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, "接口响应错误，登陆失败", Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    //赋值各控件
    private void initView() {
        // wx_init runs before the WeChat button gets its listener, so wxApi is set by the time
        // wx_login_process can be reached.
        wx_init();
        wx_login = findViewById(R.id.login_wx_btn);
        btn_eye = (ImageView) findViewById(R.id.password_eye);
        btn_forget = (TextView) findViewById(R.id.login_forget);
        btn_register = (TextView) findViewById(R.id.register_text);
        btn_visitor = (TextView) findViewById(R.id.text_visitor);
        checkBox = (CheckBox) findViewById(R.id.login_checkbox);

        btn_eye.setOnClickListener(this);
        btn_forget.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        btn_visitor.setOnClickListener(this);
        wx_login.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_login);
        mContext = this;
        mHandler = new LoginHandler();
        mApp = MainApp.getInstance();

        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);

        // Prefills the stored phone number unless it is null or the guest marker, then moves focus
        // to the password field.
        phoneStr = mApp.getPhoneNum();
        if (phoneStr != null && !phoneStr.equals("guest")) {
            usernameEditText.setText(phoneStr);
            passwordEditText.requestFocus();
        }
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setEnabled(true);
        // Runs after both EditTexts are found, and onClick reads those fields.
        initView();

        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);

        loginButton.setOnClickListener(this);

        text_declare = (TextView) findViewById(R.id.text_declare);
        // Span offsets count characters of this 14-character string: [5,9) covers 使用条款 and [10,14)
        // covers the last four characters, so any change to the text means recomputing both
        // ranges.
        SpannableString test_SpanableInfo = new SpannableString("阅读并同意使用条款和隐私策略");
        textStringSpan = new TextSpan("使用条款", mContext);
        test_SpanableInfo.setSpan(textStringSpan, 5, 9, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textStringSpan = new TextSpan("隐私政策", mContext);
        test_SpanableInfo.setSpan(textStringSpan, 10, 14, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the text are not dispatched to the clickable spans.
        text_declare.setMovementMethod(LinkMovementMethod.getInstance());
        text_declare.setHighlightColor(getResources().getColor(R.color.colorPrimary));
        text_declare.setText(test_SpanableInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApp.setOssVipCardFlag(true);
        // Recreated on every resume; it is null until onResume first runs.
        mToast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the progress bar, re-reads both fields, and sends the location and UUID held by
     * MainApp together with the app version and LoginUtils.OSTYPE.
     */
    private void LoginProce() {
        loadingProgressBar.setVisibility(View.VISIBLE);

        passwordStr = passwordEditText.getText().toString().trim();
        phoneStr = usernameEditText.getText().toString().trim();
        String location = mApp.getUserLocation();
        String uuid = mApp.getUserUUID();
        Log.e(TAG, "=====================uuid=" + uuid);
        Log.e(TAG, "phone=" + phoneStr);
        Log.e(TAG, "=====================location=" + location);

        // Shiro's Md5Hash(source, salt) uses the phone number as the salt, so the same password
        // yields a different hex digest for each phone.
        Md5Hash md5 = new Md5Hash(passwordStr, phoneStr);
        String md5Hex = md5.toHex();
        JSONObject jsobj = new JSONObject();
        try {
            jsobj.put("phone", phoneStr);
            jsobj.put("password", md5Hex);
            jsobj.put("location", location);
            jsobj.put("deviceIdentify", uuid);
            jsobj.put("osType", LoginUtils.OSTYPE);
            jsobj.put("channel", "0");
            jsobj.put("channelId", "");
            jsobj.put("app_ver", Util.getLocalVersion(this));
            //http登录处理
            new HttpPostTask2(mHandler, USER_LOGIN_SUCCESS, USER_LOGIN_FAILED,
                    mContext, 15000, 15000).execute("http://ebook.example:5001/ebook-api/auth/login",
                    jsobj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the JSON goes through the same handler path as a network
            // failure, so the progress bar is still hidden.
            mHandler.sendEmptyMessage(USER_LOGIN_FAILED);
        }
    }

    //各控件的功能响应
    @Override
    public void onClick(View v) {
        // One listener serves every button and dispatches on the view id; the Intent is only used
        // by the branches that navigate.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login://登入
                phoneStr = usernameEditText.getText().toString().trim();//去除输入空格
                passwordStr = passwordEditText.getText().toString().trim();
                // Checks run in order and stop at the first failure: empty phone, format via
                // Util.checkTel, password of five or fewer characters after trimming, then the
                // agreement checkbox. Example: a valid phone with password "abc12" (5 chars) shows
                // invalid_password.
                if (phoneStr.equals("")) {
                    mToast.setText("手机号不能为空");
                    mToast.show();
                } else if (!Util.checkTel(phoneStr)) {
                    mToast.setText("请输入正确的手机号");
                    mToast.show();
                } else if (passwordStr == null || passwordStr.trim().length() <= 5) {
                    mToast.setText(R.string.invalid_password);
                    mToast.show();
                } else if (!checkBox.isChecked()) {
                    mToast.setText("您还未同意用户协议");
                    mToast.show();
                } else {
                    LoginProce();
                }
                break;
            case R.id.password_eye://密码可视
                // Compares the whole input type with the bare visible variation; the hidden state
                // sets class text plus the password variation, so it never matches and the next
                // tap shows the password.
                if (passwordEditText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    btn_eye.setBackground(getDrawable(R.drawable.password_eye));
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    btn_eye.setBackground(getDrawable(R.drawable.eyeopen));
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.login_forget:  //忘记密码
                intent.setClass(LoginActivity.this, PasswordBackActivity.class);
                startActivity(intent);
                break;
            case R.id.register_text:  //注册
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // Register finishes this screen, while forgot-password leaves it on the back
                // stack.
                finish();

                break;
            case R.id.login_wx_btn:  //微信登录
                wx_login_process();
                break;
            case R.id.text_visitor: //游客
                //赋值guest账号的信息用于体验使用
                mApp.setCurUserId("ff8081816ddcc546016ddd69f7c50000");
                mApp.setPhoneNum("guest");
                mApp.setPassword("123456");
                mApp.setCurUserToken("111");
                mApp.InitUserInfo();
                intent.setClass(LoginActivity.this, com.ralsadex.chatrobot.MyElecBookActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void wx_init() { //微信登录相关
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    }

    private void wx_login_process() {
        // Both the SDK check and Constants.wxAppInstalledCheck must pass before a request is sent.
        if (wxApi.isWXAppInstalled() && Constants.wxAppInstalledCheck(this)) {
            SendAuth.Req req = new SendAuth.Req();
            // The scope requests user profile access, and state is sent with the request so it can
            // be matched when WeChat replies.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_login_demoapp";
            wxApi.sendReq(req);

            finish();
        } else {
            Toast.makeText(this, "您还没有安装微信", Toast.LENGTH_LONG).show();
        }
    }

}
