/*
 * Shows and edits one mailing address (name, phone, address) for the signed-in user. On creation,
 * initView wires the views, caps field lengths with MyLengthFilter and calls getUserAddr, whose
 * async OkHttp callback parses the reply and fills the fields on the UI thread. Pressing save runs
 * saveAddressInfo, which validates the fields into strName, strPhone and strAddress before
 * postUpdateUserAddr sends them; its callback reports the outcome with a toast. Only address
 * entries of type 0 are read, and saves are sent as type 0.
 */
package com.ralsadex.chatrobot;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAddressInfoActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = "UserAddressInfoActivity";

    /**
     * Latest notice toast; each showNoticeToast call replaces it, and onClick and onStop cancel it
     * so old messages do not linger.
     */
    private Toast mToast;
    private Context mCtx;

    private ImageView btnExit;
    private EditText etName;
    private EditText etPhone;
    private EditText etAddr;
    private ImageView btnSave;

    /**
     * Shared between the two requests: filled from the server reply or from the EditTexts in
     * saveAddressInfo, then read by postUpdateUserAddr when it builds the save request.
     */
    private String strName;
    private String strPhone;
    private String strAddress;

    private MainApp mainApp;
    private UserInfo mUserInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_user_address_info);

        // mainApp and mCtx must be set before initView, because initView builds the filters with
        // mCtx and immediately calls getUserAddr, which reads the token and ids from mainApp.
        mainApp = (MainApp) getApplication();
        mUserInfo = mainApp.getmCurUserInfo();
        mCtx = UserAddressInfoActivity.this;
        initView();
    }

    private void initView(){
        btnExit = (ImageView) findViewById(R.id.btn_exit);
        etName = (EditText) findViewById(R.id.ea_name);
        etPhone = (EditText) findViewById(R.id.ea_phone);
        etAddr = (EditText) findViewById(R.id.ea_address);
        btnSave = (ImageView) findViewById(R.id.btn_save);

        btnExit.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        etName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        etName.setSingleLine();
        // Limits are name 20, phone 11 and address 50 characters; setText also runs through these
        // filters, so longer values loaded from the server are cut to the limit.
        etName.setFilters(new InputFilter[]{new MyLengthFilter(20, mCtx)});
        etPhone.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        etPhone.setSingleLine();
        etPhone.setFilters(new InputFilter[]{new MyLengthFilter(11, mCtx)});
        // The address field is not single-line, so it can wrap, and it uses DONE because it is the
        // last input.
        etAddr.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
        etAddr.setFilters(new InputFilter[]{new MyLengthFilter(50, mCtx)});

        getUserAddr();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * OkHttp runs these callbacks on a background thread, so the parser must switch to the UI
     * thread before touching views; a connection failure is only logged and the fields stay empty.
     */
    private okhttp3.Callback getUserAddrCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserAddrCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String strResult = response.body().string();
            if (response.code() == 200) {
                Log.e(TAG, "getUserAddr json: " + strResult);
                parseGetUserAddrResult(strResult);
            } else {
                Log.e(TAG, "getUserAddrCallback response error code:"
                        + response.code());
            }
        }
    };

    private void getUserAddr() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Without a token no request is made and the form stays blank, with no message to the
            // user.
            if (mainApp.getCurUserToken() == null){
                Log.e(TAG, "user token null!");
                return;
            }
            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("deviceIdentify", mainApp.getUserUUID()); //设备ID
            jsonObject.put("token", mainApp.getCurUserToken());

            Log.e(TAG, "get address, user_id:" + mainApp.getCurUserId());
            OkHttpUtil.doPostJsonAsync(
                    "http://ebook.example:5001/ebook-api/user/getAddress",
                    jsonObject.toString(), getUserAddrCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseGetUserAddrResult(String resJson){
        if (resJson == null || resJson.isEmpty() || resJson == "") {
            Log.e(TAG, "parseGetUserAddrResult json body null!");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resJson);
            // getInt and get throw JSONException when a key is missing or has the wrong type; that
            // is caught below and nothing is shown.
            if (jsonObject.getInt("returnCode") == 0){
                JSONArray array = (JSONArray)jsonObject.get("addresses");
                if(array != null) {
                    int length = array.length();
                    // If several entries have type 0 the last one wins; if none does, the three
                    // strings keep whatever they held before, which is null on the first load.
                    for(int i=0; i<length; i++) {
                        JSONObject jsonObj = array.getJSONObject(i);
                        if(jsonObj != null) {
                            if(jsonObj.getInt("type") == 0) { //只提取地址栏中此类型为0的成员
                                strName = jsonObj.getString("name");
                                strPhone = jsonObj.getString("phone");
                                strAddress = jsonObj.getString("address");
                            }
                        }
                    }
                }

                // Runs even when no type-0 entry was found, so the fields are set from whatever
                // values the strings currently hold.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        etName.setText(strName);
                        etPhone.setText(strPhone);
                        etAddr.setText(strAddress);
                    }
                });
            }else{
                // A non-zero returnCode is only logged; the user sees no message.
                Log.e(TAG, "parseUpdateUserInfoResult returnCode error! code:"
                                + jsonObject.getInt("returnCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed connection and a non-200 reply both show connect_error; the isFinishing check skips
     * the toast when the activity is already closing.
     */
    private okhttp3.Callback postUpdateUserAddrCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "postUpdateUserAddrCallback http connect error!!!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!UserAddressInfoActivity.this.isFinishing()) {
                        mToast = Util.showNoticeToast(UserAddressInfoActivity.this,
                                getString(R.string.connect_error));
                    }
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String strResult = response.body().string();
            if (response.code() == 200) {
                Log.e(TAG, "postUpdateUserAddrCallback connect success!");
                parseUpdateUserAddrResult(strResult);
            } else {
                Log.e(TAG, "postUpdateUserAddrCallback response error code:"
                        + response.code());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            mToast = Util.showNoticeToast(UserAddressInfoActivity.this,
                                    getString(R.string.connect_error));
                        }
                    }
                });
            }
        }
    };

    /**
     * Expects saveAddressInfo to have filled strName, strPhone and strAddress first; type is fixed
     * at 0, the same type getUserAddr reads back, so a saved address appears on the next load.
     */
    private void postUpdateUserAddr() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With no token nothing is sent and no toast is shown, so the save press has no
            // visible effect.
            if (mainApp.getCurUserToken() == null){
                Log.e(TAG, "user token null!");
                return;
            }
            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("deviceIdentify", mainApp.getUserUUID());
            jsonObject.put("token", mainApp.getCurUserToken());
            jsonObject.put("name", strName);
            jsonObject.put("phone", strPhone);
            jsonObject.put("address", strAddress);
            jsonObject.put("type", 0);

            Log.e(TAG, "address, user_id:" + mainApp.getCurUserId());
            OkHttpUtil.doPostJsonAsync(
                    "http://ebook.example:5001/ebook-api/user/saveAddress",
                    jsonObject.toString(), postUpdateUserAddrCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty body returns with no toast, returnCode 0 shows save_successful and returns,
     * and a non-zero code or unparsable JSON falls through to the save_failed toast at the end.
     */
    private void parseUpdateUserAddrResult(String resJson){
        if (resJson == null || resJson.isEmpty() || resJson == "") {
            Log.e(TAG, "parseUpdateUserInfoResult json body null!");
            return;
        }else{
            try {
                JSONObject jsonObject = new JSONObject(resJson);
                if (jsonObject.getInt("returnCode") == 0){
                    Log.e(TAG, "update user info success!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mToast = Util.showNoticeToast(UserAddressInfoActivity.this,
                                        getString(R.string.save_successful));
                            }
                        }
                    });
                    return;
                }else{
                    Log.e(TAG, "parseUpdateUserInfoResult returnCode error! code:"
                            + jsonObject.getInt("returnCode"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reached only after a non-zero returnCode or a JSONException.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UserAddressInfoActivity.this.isFinishing()) {
                    mToast = Util.showNoticeToast(UserAddressInfoActivity.this,
                            getString(R.string.save_failed));
                }
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure with its own toast, so one press shows
     * at most one message and sends nothing unless all three pass.
     */
    private void saveAddressInfo() {
        strName = etName.getText().toString();
        // isEmpty does not trim, so a name made only of spaces passes.
        if (strName.isEmpty()){
            mToast = Util.showNoticeToast(this, getString(R.string.mail_name_empty));
            return;
        }

        strPhone = etPhone.getText().toString();
        // The phone must be exactly 11 characters after trimming; 12345678901 passes, but with a
        // leading space the 11-character filter leaves room for only 10 digits, so the trimmed
        // length is 10 and it fails.
        if (strPhone.trim().length() != 11){
            mToast = Util.showNoticeToast(this, getString(R.string.mail_phone_error));
            return;
        }

        strAddress = etAddr.getText().toString();
        if (strAddress.isEmpty()){
            mToast = Util.showNoticeToast(this, getString(R.string.mail_address_empty));
            return;
        }

        postUpdateUserAddr();
    }

    @Override
    public void onClick(View v) {

        // 每次点击屏幕，都需要取消上一次显示的Toast
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        switch (v.getId()) {
            case R.id.btn_exit:
                this.finish();
                break;
            case R.id.btn_save:
                saveAddressInfo();
                break;

        }
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // 取消前一个显示的Toast
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Caps the text length at mMax characters; Android calls filter with source[start,end) about
     * to replace dest[dstart,dend), where returning null accepts the input unchanged and returning
     * a CharSequence inserts that instead.
     */
    class MyLengthFilter implements InputFilter {
        private Context context;
        private final int mMax;
        /**
         * Separate from mToast and cancelled before each new overflow notice, so repeated
         * keystrokes show one message rather than a queue.
         */
        private Toast toast = null;

        public MyLengthFilter(int max, Context ctx) {
            mMax = max;
            context = ctx;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // keep is the room left once the replaced range is removed; with mMax 11, dest length
            // 9 and 12345 typed with no selection, keep = 11 - (9 - 0) = 2.
            int keep = mMax - (dest.length() - (dend - dstart));


            // No room at all: reject the input and tell the user the limit.
            if (keep <= 0) {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(context, "字数不能超过" + mMax + "个", Toast.LENGTH_SHORT);
                toast.show();

                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // Partial fit: keep becomes an end index into source, so in the example start 0
                // gives keep 2 and the field receives 12, with no toast.
                keep += start;
                // If the cut would fall between a high and a low surrogate, the high one is
                // dropped so no broken character is inserted; if that leaves nothing, nothing is
                // inserted.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                return source.subSequence(start, keep);
            }
        }

        public int getMax() {
            return mMax;
        }
    }

}
