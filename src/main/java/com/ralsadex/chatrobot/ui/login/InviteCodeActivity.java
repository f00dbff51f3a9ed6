/*
 * Lets the signed-in user redeem an invite code for VIP discount rights and reports the server's
 * verdict. Pressing confirm shows the spinner and builds a JSON body from the app's device UUID,
 * user id, token and the trimmed code. It passes that body, the inner handler and the two message
 * codes to HttpPostTask2. The handler hides the spinner and either parses the reply in
 * AnalysisResponse or shows a generic error tip. The "input_type" intent extra decides whether the
 * screen shows a skip icon that leads on to MyElecBookActivity or a plain back icon.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "InviteCodeActivity";
    /**
     * Rule text placed in explain_text in onCreate; it is never changed afterwards.
     */
    private static final String INVITE_EXPLAIN = "1.输入邀请码成功确认后，可免费获取VIP优惠权限，购买VIP可享受折扣优惠\n" +
            "2.优惠权限有时长限制，请在规定时间内使用，过期自动失效\n" +
            "3.每个邀请码每个用户仅可使用一次\n" +
            "4.若无邀请码可找销售人员获取。";
    /**
     * These two values are handed to HttpPostTask2 and matched against msg.what in
     * InviteCodeHandler, so they must stay distinct.
     */
    private static final int INVITE_CODE_UPDATE_SUCESS = 1;
    private static final int INVITE_CODE_UPDATE_FAILED = 2;

    private Context mctx;
    private MainApp mApp;

    /**
     * Compared with LoginUtils.INVITE_INPUT_TYPE_REGISTER in three places (layout setup, skip
     * icon, success path); it is 0 when the caller sets no "input_type" extra.
     */
    private int inputType;
    
    private EditText code_edit;
    private Button confirm_btn;
    private ImageView invite_jump;
    private ImageView invite_back_btn;
    private TextView explain_text;
    private TextView invite_tips;
    private InviteCodeHandler mHandler;
    private ProgressBar loadingProgressBar;

    private String user_id;
    private String userToken;
    private String invite_code;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which is the UI
     * thread in onCreate, so the view updates below run there.
     */
    private class InviteCodeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case INVITE_CODE_UPDATE_SUCESS:
                    loadingProgressBar.setVisibility(View.GONE);  //取消显示等待框
                    // The success message must carry the raw server body in its data Bundle under
                    // the key "HttpResponse".
                    String httpResponse =  msg.getData().getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    AnalysisResponse(httpResponse);
                    break;
                case INVITE_CODE_UPDATE_FAILED :
                    // Transport failures and request-building failures end here with one generic
                    // tip, unlike the per-code tips in AnalysisResponse.
                    invite_tips.setText("错误的邀请码,请重新输入");
                    invite_tips.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);  //取消显示等待框
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_invite_code);
        mctx = this;
        mApp = MainApp.getInstance();
        mHandler = new InviteCodeHandler();
        inputType = getIntent().getIntExtra("input_type", 0); // 输入类型
        Log.e(TAG, "inputType =" + inputType);
        loadingProgressBar = (ProgressBar) findViewById(R.id.invite_code_progress);
        invite_tips = findViewById(R.id.invite_tips);
        code_edit = findViewById(R.id.invite_code_edit);
        explain_text = findViewById(R.id.invite_explain_text);
        confirm_btn = findViewById(R.id.invite_confirm_btn);
        invite_jump = findViewById(R.id.invite_jump_img);
        invite_back_btn = findViewById(R.id.invite_code_back_img);

        invite_back_btn.setOnClickListener(this);
        invite_jump.setOnClickListener(this);
        confirm_btn.setOnClickListener(this);

        explain_text.setText(INVITE_EXPLAIN);
        // Opened from registration, the user may skip past this screen, so the skip icon replaces
        // the back icon; every other entry shows only the back icon.
        if(inputType == LoginUtils.INVITE_INPUT_TYPE_REGISTER){
            invite_jump.setVisibility(View.VISIBLE);
            invite_back_btn.setVisibility(View.GONE);
        }else{
            invite_jump.setVisibility(View.GONE);
            invite_back_btn.setVisibility(View.VISIBLE);
        }
        code_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text restyles and enables the confirm button; this watcher has no
                // branch for an empty field.
                if (s.toString().length() > 0){
                    confirm_btn.setBackground(getDrawable(R.drawable.button_style));
                    confirm_btn.setText("确认");
                    confirm_btn.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Only the skip-icon case uses this Intent.
        Intent it = new Intent();
        switch (view.getId()) {
            case R.id.invite_confirm_btn:
                // The spinner stays visible until the handler receives either message code or
                // AnalysisResponse fails to parse the reply.
                loadingProgressBar.setVisibility(View.VISIBLE);
                // Surrounding whitespace is removed before sending; an empty code is still posted.
                invite_code = code_edit.getText().toString().trim();
                userToken = mApp.getCurUserToken();
                user_id = mApp.getCurUserId();
                Log.e(TAG, "--userid = "+user_id+"    code="+invite_code);
                JSONObject jsonObject = new JSONObject();
                try {
                    // The server identifies the caller by deviceIdentify, user_id and token, and
                    // the code travels as "ccCode".
                    jsonObject.put("deviceIdentify",mApp.getUserUUID());
                    jsonObject.put("user_id",user_id);
                    jsonObject.put("token",userToken);
                    jsonObject.put("ccCode",invite_code);
                    // The array holds the endpoint URL first and the JSON body second.
                    new HttpPostTask2(
                            mHandler,
                            INVITE_CODE_UPDATE_SUCESS,
                            INVITE_CODE_UPDATE_FAILED,
                            mctx,
                            16000, 16000).execute(new String[]{"http://api.example:5001/ebook-api/user/updateCouponcode",jsonObject.toString()});
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Routing a JSON-building error to the failure code hides the spinner and
                    // shows the same tip as a failed request.
                    mHandler.sendEmptyMessage(INVITE_CODE_UPDATE_FAILED);
                }
            break;
            case R.id.invite_code_back_img:
                finish();
                break;
            case R.id.invite_jump_img:
                // Skipping from registration continues to the e-book screen; from any other entry
                // it just closes this screen.
                if(inputType == LoginUtils.INVITE_INPUT_TYPE_REGISTER){
                    it.setClass(this, MyElecBookActivity.class);
                    startActivity(it);
                }
                finish();
                break;
        }
    }

    // 解析邀请码网络回调数据
    private void AnalysisResponse(String responese) {
        // Reads "returnCode" as a string and compares it with fixed values. "0" means success;
        // every other value keeps the screen open so the user can enter another code.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responese);
            // A reply that is not JSON, or one without "returnCode", throws here and falls into
            // the catch block below.
            String returnCode = jsonObject.getString("returnCode");
            if(returnCode.equals("0")){ // success
                Toast.makeText(this, "恭喜，您已成功获得VIP优惠权限", Toast.LENGTH_LONG).show();
                // Success mirrors the skip icon: registration goes on to the e-book screen, and
                // every entry then finishes.
                if(inputType == LoginUtils.INVITE_INPUT_TYPE_REGISTER){ //注册页调用，跳转到电子书界面
                    Intent it = new Intent();
                    it.setClass(this, MyElecBookActivity.class);
                    startActivity(it);
                }
                finish();
            }else if(returnCode.equals("301")){
                // Each recognised failure code writes its own tip and makes the hidden tip view
                // visible.
                invite_tips.setText("邀请码不存在,请重新输入");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("302")){
                invite_tips.setText("邀请码已使用,请重新输入");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("303")){
                invite_tips.setText("邀请码未发布,请重新输入");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("304")){
                invite_tips.setText("邀请码已过期,请重新输入");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("305")){
                invite_tips.setText("邀请码未开始,请等待开放");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("209")){
                invite_tips.setText("已使用过邀请码，请关注其他优惠");
                invite_tips.setVisibility(View.VISIBLE);
            }else if(returnCode.equals("214")){
                invite_tips.setText("已上报邀请码，请前往购买页面");
                invite_tips.setVisibility(View.VISIBLE);
            }else {
                // Any unrecognised code, for example "500", gets the same text as "301".
                invite_tips.setText("邀请码不存在,请重新输入");
                invite_tips.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Hiding the spinner again keeps this path safe to reach even when the handler has not
            // hidden it first.
            Toast.makeText(this, "上报邀请码失败", Toast.LENGTH_LONG).show();
            loadingProgressBar.setVisibility(View.GONE);
        }
    }
}
