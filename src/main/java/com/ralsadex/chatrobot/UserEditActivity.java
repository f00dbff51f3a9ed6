/*
 * Edits the signed-in user's nickname, sex, birthday and head icon, and sends them to the server.
 * Values load from the application's current UserInfo into the views and into the fields nickName,
 * sex and birthday, which the listeners keep up to date. Save reads only those fields, not the
 * views. A new icon goes from the picture selector through ClipImageActivity into a downscaled
 * temporary JPEG. Save uploads that file and, once the server reports success, saves it again
 * under a folder named by the phone number. Both requests report back on OkHttp callbacks, which
 * update UserInfo or post toasts on the UI thread.
 */
package com.ralsadex.chatrobot;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.SelectConfirmDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG="UserEditActivity";

    private UserInfo mUserInfo;
    private MainApp mainApp;
    private Toast mToast;
    private ImageView btnExit;
    private ImageView btnCahngeIcon;
    private ImageView btnSave;
    private Button btnBoy;
    private Button btnGirl;
    private ImageButton btnClander;
    private TextView tvBirthday;
    private DatePicker datePicker;
    private EditText etName;
    private CircleImageView civIcon;
    private RelativeLayout rlName;

    /**
     * Holds 0 for the boy button and 1 for the girl button. initView first copies the stored value
     * here and then calls selectBoy or selectGirl, so any stored value other than 0 becomes 1.
     */
    private int sex;
    /**
     * Set from UserInfo, then updated only by the editor-action listener and by the global layout
     * listener when the keyboard looks hidden. postUpdateUserInfo sends the text captured at the
     * last of those events.
     */
    private String nickName;
    /**
     * Kept as yyyy-MM-dd text. It starts from UserInfo and is then replaced by the inline
     * DatePicker listener or by the DatePickerDialog.
     */
    private String birthday;

    private SelectConfirmDialog selectConfirmDialog;

    /**
     * Request codes that onActivityResult uses to tell gallery, camera and clipping results apart.
     */
    private final int Pic_OK =0;
    private final int Camera_OK=1;
    private final int CLIP=2;
    private Context mCtx;

    /**
     * bitmapSavePath holds the icon kept after a successful upload, under a directory named by the
     * phone number. bitmapTempPath holds the pending icon that has not yet been uploaded, and
     * onDestroy deletes it.
     */
    private String bitmapSavePath;
    private String bitmapTempPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_user_edit);
        mainApp = (MainApp)getApplication();
        // parseUpdateUserInfoResult writes the saved values back into this UserInfo object.
        mUserInfo = mainApp.getmCurUserInfo();
        mCtx = this;
        bitmapSavePath = mainApp.getFilesDir().getAbsolutePath()+"/"+mainApp.getPhoneNum() + "/head_icon.jpg";
        bitmapTempPath = mainApp.getFilesDir().getAbsolutePath()+"/tmp.jpg";

        initView();
    }

    private void initView(){
        btnExit = findViewById(R.id.btn_exit);
        btnCahngeIcon = findViewById(R.id.btn_change_icon);
        btnBoy = findViewById(R.id.btn_boy);
        btnGirl = findViewById(R.id.btn_girl);
        btnClander = findViewById(R.id.btn_calender);
        datePicker = findViewById(R.id.dp_date_picker);
        tvBirthday = findViewById(R.id.tv_set_birthday);
        etName = findViewById(R.id.et_nickname);
        civIcon = findViewById(R.id.civ_head_icon);
        rlName = findViewById(R.id.rl_name);
        btnSave = findViewById(R.id.btn_save);

        // Guest sessions show the default drawable instead of loading the remote picture URL.
        if(mainApp.getPhoneNum().equals("guest")){
            civIcon.setImageResource(R.drawable.uc_head_dft);
        }else {
            GlideBox.getInstance().loadHeadImage(
                    OssUtil.getOssUrl(mUserInfo.getPicture(),mainApp), civIcon, R.drawable.uc_head_dft);
        }

        // The stored birthday must parse as yyyy-MM-dd. Calendar.MONTH is zero-based, which is
        // what DatePicker.init expects, so no adjustment is made here.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = null;
        try {
            date = df.parse(mUserInfo.getBirthday());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),
                    onDateChangedListener);
            tvBirthday.setText(mUserInfo.getBirthday());
        } catch (ParseException e) {
            e.printStackTrace();
            datePicker.init(2019,0,1,onDateChangedListener);
            tvBirthday.setText("2019-1-1");
        }

        btnExit.setOnClickListener(this);
        btnCahngeIcon.setOnClickListener(this);
        btnBoy.setOnClickListener(this);
        btnGirl.setOnClickListener(this);
        btnClander.setOnClickListener(this);
        civIcon.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        etName.setText(mUserInfo.getNikeName());
        // Filters run in array order, each receiving the previous one's output. The length filter
        // first trims the insertion to six UTF-16 units, then inputFilter empties it if any
        // character is outside the allowed set.
        etName.setFilters(new InputFilter[]{
                new MyLengthFilter(6,mCtx),inputFilter
        });
        // Pressing the Done action copies the field into nickName. Returning false lets the
        // default action handling run as well.
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.e(TAG,"edit text input finish!");
                nickName = etName.getText().toString();
                return false;
            }
        });
        etName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN |EditorInfo.IME_ACTION_DONE);
        etName.setSingleLine();

        // The three fields start from UserInfo, so a Save without edits resends the stored values.
        nickName = mUserInfo.getNikeName();
        birthday = mUserInfo.getBirthday();
        sex = mUserInfo.getSex();
        if(sex==0){
            selectBoy();
        }else {
            selectGirl();
        }

        // Fires on every layout pass. Comparing the root view height with the bottom of the
        // visible frame detects the soft keyboard. Each pass where the keyboard looks hidden
        // copies the field into nickName, so the name is captured even when the keyboard closes
        // without Done.
        rlName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                rlName.getWindowVisibleDisplayFrame(r);
                int screenHeight = rlName.getRootView().getHeight();
                // Example: a 2000 px root with the visible frame ending at 1200 gives 800, read as
                // keyboard shown. A frame ending at 1950 gives 50, read as hidden.
                int heightDiff = screenHeight - (r.bottom );
                if(heightDiff>200){//如果高度相差超过200的话，说明键盘弹出了
                }else {
                    nickName = etName.getText().toString();
                    Log.e(TAG,"nickName:"+nickName);
                }
            }
        });
    }

    private void showPopSelectWindow(){
        // Each option launches its picker and then dismisses the dialog. Results come back through
        // onActivityResult with Pic_OK or Camera_OK.
        selectConfirmDialog = new SelectConfirmDialog(this,R.style.ExitConfirmDialog);
        selectConfirmDialog.setTakePicClickListener(new SelectConfirmDialog.TakePicOnClickListener() {
            @Override
            public void onClick() {
                takePic();
                selectConfirmDialog.dismiss();
            }
        });
        selectConfirmDialog.setStorageOnClickListener(new SelectConfirmDialog.StorageOnClickListener() {
            @Override
            public void onClick() {
                gallery();
                selectConfirmDialog.dismiss();
            }
        });
        selectConfirmDialog.show();
        // The window is stretched to match the parent in both directions after show().
        Window window = selectConfirmDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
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
     * selectBoy and selectGirl swap the selected and normal backgrounds and text colours between
     * the two buttons, and record the choice in sex.
     */
    private void selectBoy(){
        btnBoy.setBackgroundResource(R.drawable.ue_sex_select);
        btnBoy.setTextColor(getResources().getColor(R.color.white));
        btnGirl.setBackgroundResource(R.drawable.ue_sex_normal);
        btnGirl.setTextColor((getResources().getColor(R.color.user_edit_sex_color)));
        this.sex = 0;
    }

    private void selectGirl(){
        btnBoy.setBackgroundResource(R.drawable.ue_sex_normal);
        btnBoy.setTextColor((getResources().getColor(R.color.user_edit_sex_color)));
        btnGirl.setBackgroundResource(R.drawable.ue_sex_select);
        btnGirl.setTextColor(getResources().getColor(R.color.white));
        this.sex = 1;
    }

    /**
     * Checks run before anything is sent. With no token only a log is written, and an empty
     * nickname shows a toast; both return without a request. The body carries the user id, the
     * edited fields, the device UUID and the token.
     */
    private void postUpdateUserInfo(){
        JSONObject jsonObject = new JSONObject();
        try {
            if(mainApp.getCurUserToken() == null){
                Log.e(TAG,"user token null!");
                return;
            }

            if(nickName.isEmpty()){
                mToast = Util.showNoticeToast(this,getString(R.string.nick_name_empty));
                return;
            }

            jsonObject.put("user_id",mainApp.getCurUserId());
            jsonObject.put("nikeName",nickName);
            jsonObject.put("sex",sex);
            jsonObject.put("birthday",birthday);
            jsonObject.put("deviceIdentify",mainApp.getUserUUID());
            jsonObject.put("token",mainApp.getCurUserToken());

            // The result arrives in postUpdateUserInfoCallback, which hands a 200 body to
            // parseUpdateUserInfoResult.
            OkHttpUtil.doPostJsonAsync("http://ebook.example:5001/ebook-api/user/update",
                    jsonObject.toString(),postUpdateUserInfoCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads returnCode from the body. Only 0 copies nickName, sex and birthday into UserInfo and
     * shows the success toast. A non-zero code, malformed JSON or a missing returnCode all fall
     * through to the failure toast below. An empty body returns with only a log.
     */
    private void parseUpdateUserInfoResult(String str){
        if(str==null||str.isEmpty()||str==""){
            Log.e(TAG,"parseUpdateUserInfoResult json body null!");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(str);
            int resultCode = jsonObject.getInt("returnCode");
            if(resultCode==0){
                Log.d(TAG,"update user info success!");
                mUserInfo.setNikeName(nickName);
                mUserInfo.setSex(sex);
                mUserInfo.setBirthday(birthday);
                // Toasts go through runOnUiThread because this is called from the HTTP callback.
                // They are skipped once the activity is finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!UserEditActivity.this.isFinishing())
                            mToast = Util.showNoticeToast(UserEditActivity.this,getString(R.string.save_successful));
                    }
                });

                return;
            }else {
                Log.e(TAG,"parseUpdateUserInfoResult returnCode error! code:"+resultCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!UserEditActivity.this.isFinishing())
                    mToast = Util.showNoticeToast(UserEditActivity.this,getString(R.string.save_failed));
            }
        });
    }

    /**
     * Uploads the file only if it exists and a token is present. If no icon was picked since the
     * temp file was last deleted, only a log is written, and Save sends just the profile fields.
     * The reply goes to uploadIconCallback.
     */
    private void postUploadUserIcon(String filePath){
        File file = new File(filePath);
        if(mainApp.getCurUserToken() == null){
            Log.e(TAG,"user token null!");
            return;
        }
        if(file.exists()){
            Log.e(TAG,"postUploadUserIcon start ...");
            OkHttpUtil.doPostIconFileAsync("http://ebook.example:5001/ebook-api/user/updatePicture",mainApp.getCurUserId(),
                    mainApp.getCurUserToken(),mainApp.getUserUUID(),file,uploadIconCallback);

        }else {
            Log.e(TAG,"postUploadUserIcon: file not exist!");
        }
    }

    /**
     * On returnCode 0 the uploaded temp JPEG is copied through saveBitmap into bitmapSavePath,
     * which decodes and compresses it again. Any other result is only logged and shows no toast.
     */
    private void parseUploadIconResult(String str){
        if(str==null||str.isEmpty()||str==""){
            Log.e(TAG,"parseUploadIconResult json body null!");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(str);
            int resultCode = jsonObject.getInt("returnCode");
            if(resultCode==0){
                Log.d(TAG,"upload icon success!");
                saveBitmap(bitmapTempPath,bitmapSavePath);
                return;
            }else {
                Log.e(TAG,"parseUploadIconResult returnCode error! code:"+resultCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Any toast still showing from an earlier action is cancelled before the new click is
        // handled.
        if(mToast!=null){
            mToast.cancel();
            mToast = null;
        }
        switch (view.getId()){
            case R.id.btn_exit:
                // Exit returns to UserCenterActivity and finishes this screen. Edits not yet sent
                // by Save are dropped.
                Intent intent = new Intent();
                intent.setClass(this,UserCenterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_boy:
                selectBoy();
                break;
            case R.id.btn_girl:
                selectGirl();
                break;
            case R.id.btn_calender:
                // The dialog opens on the current birthday. If that does not parse, it opens on
                // today, since calendar keeps its current time.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
                Date date = null;
                try {
                    date = simpleDateFormat.parse(birthday);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar  calendar = Calendar.getInstance();
                if (date != null) {
                    calendar.setTime(date);
                }
                DatePickerDialog datePickerDialog = new DatePickerDialog(this , 3, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        String monthStr, yearStr, dayStr;
                        // %4d pads the year with spaces, not zeros, and month + 1 turns the
                        // zero-based month into 1 to 12. Example: 2001, month 2, day 9 gives
                        // 2001-03-09.
                        yearStr = String.format(Locale.US, "%4d", year);
                        monthStr = String.format(Locale.US, "%02d", month + 1);
                        dayStr = String.format(Locale.US, "%02d", dayOfMonth);
                        birthday = yearStr + "-" + monthStr + "-" + dayStr;
                        tvBirthday.setText(birthday);}
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
                break;

            case R.id.btn_save:
                // Both requests start without waiting for each other, so either may finish first.
                // The profile fields and the icon succeed or fail independently.
                postUpdateUserInfo();
                postUploadUserIcon(bitmapTempPath);

                break;
            case R.id.btn_change_icon:
            case R.id.civ_head_icon:
                showPopSelectWindow();
                break;
        }
    }

    /**
     * Opens the gallery for a single image, with no camera tile and no compression. The result
     * returns with request code Pic_OK.
     */
    private void gallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                .theme(R.style.picture_selector)// 选择主题
                .maxSelectNum(1)// 多选 maxSelectNum(9); 单选 maxSelectNum(1)
                .minSelectNum(1)// 图片最小选择数
                .isCamera(false)//true 在内部显示相机   false 在内部不显示相机
                .imageSpanCount(5)// 显示列数
                .compress(false)// 是否压缩
                .maxSelectNum(1)// 最大图片选择数
                .isZoomAnim(true)// 启动动画效果 是否开启点击缩放动画
                .synOrAsy(true)// 同步 or 异步加载 图片保存压缩时
                .glideOverride(120, 120)// 加载图片的分辨率(单位: px)
                .minimumCompressSize(100)// 压缩图片的最小值（KB）   超过此值的才进行压缩
                .forResult(Pic_OK);// 结果回调onActivityResult code
    }

    /**
     * Opens the camera directly for one image. The result returns with request code Camera_OK.
     */
    private void takePic() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .minSelectNum(1)
                .compress(false)
                .selectionMode(2)
                .isCamera(false)
                .glideOverride(120,120)
                .imageSpanCount(5)
                .maxSelectNum(1)
                .isZoomAnim(true)
                .synOrAsy(true)
                .minimumCompressSize(100)
                .forResult(Camera_OK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        Log.e(TAG,"requestCode : " +  requestCode);
        // Branches on requestCode alone. For the two picker cases, work is done only when the
        // returned selection is non-empty.
        switch (requestCode) {
            case Pic_OK:
                /**
                 * 图片选择结果回调
                 */
                // 使用 media.getPath() 原图path
                List<LocalMedia> selectList1 = PictureSelector.obtainMultipleResult(data);
                // The original picture is first written downscaled to the temp file and shown at
                // once, and ClipImageActivity is started with the original path. The clipped
                // result arrives later under CLIP and replaces both the temp file and the preview.
                if(selectList1!=null&&selectList1.size()>0)
                {
                    saveBitmap(selectList1.get(0).getPath(),bitmapTempPath);
                    startActivityForResult(new Intent(this, ClipImageActivity.class).putExtra("path", selectList1.get(0).getPath()), CLIP);
                    try {
                        // If saveBitmap wrote nothing, opening the temp file throws and the
                        // preview keeps its previous image.
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(bitmapTempPath));
                        civIcon.setImageBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }


                break;
            case Camera_OK:
                List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                if(selectList!=null&&selectList.size()>0)
                {
                    saveBitmap(selectList.get(0).getPath(),bitmapTempPath);
                    startActivityForResult(new Intent(this, ClipImageActivity.class).putExtra("path", selectList.get(0).getPath()), CLIP);
                    try {
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(bitmapTempPath));
                        civIcon.setImageBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                break;
            case CLIP:
                if (data != null) {
                    // result_path names the clipped image. It is saved over the temp file and
                    // shown in the preview, and then the picture selector's cache directory is
                    // cleared.
                    String path = data.getStringExtra("result_path");
                    Log.e("UserEditActivity","CLIP  path : " +  path);
                    saveBitmap(path, bitmapTempPath);
                    try {
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(path));
                        civIcon.setImageBitmap(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    PictureFileUtils.deleteCacheDirFile(this);
                }
                break;
        }
    }

    //压缩图片并保存到目标路径
    private void saveBitmap(String srcPath,String desPath){

        // Missing sources and undecodable files return without touching desPath. Otherwise the
        // image is downscaled, turned upright from its EXIF orientation, and written as a JPEG
        // that replaces any existing file.
        File srcFile = new File(srcPath);
        if(!srcFile.exists()){
            Log.e(TAG,"input file is not exists!!!");
            return;
        }

        // The orientation is read from the source file before decoding, because a decoded Bitmap
        // carries no EXIF data.
        int degree = readBitmapDegree(srcPath);

        Bitmap bp = createBitmap(srcPath);
        if(bp==null){
            Log.e(TAG,"input file is not a picture!!!");
            return;
        }

        if(bp!=null&&degree!=0){
            bp = rotateBitmap(degree, bp);
        }

        File file = new File(desPath);
        // Parent directories are created when needed, such as the per-phone folder of
        // bitmapSavePath. A mkdirs failure is only logged; opening the stream below then throws
        // into the catch.
        File dirs = file.getParentFile();
        if(!dirs.exists()){
            if(!dirs.mkdirs()){
                Log.e(TAG,"mkdirs error:"+dirs.toString());
            }
        }

        if(file.exists()){
            boolean isDeleted = file.delete();
            if(isDeleted)
                Log.d(TAG,"delete exist file!");
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality is 20 on JPEG's 0 to 100 scale.
            bp.compress(Bitmap.CompressFormat.JPEG, 20, fos);
            fos.flush();//刷新缓冲区
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //压缩图片尺寸
    private Bitmap createBitmap(String srcPath) {
        if (srcPath == null) {
            return null;
        }

        // Only the width is checked. A width over 1080 gives an integer ratio, which the decoder
        // rounds down to a power of two. Example: 4000 px gives 3, applied as 2, so the result is
        // 2000 px wide; 2000 px gives 1, so no reduction.
        int sampleSize  = 1;//inSampleSize
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions. For a file that is not an image outWidth is
        // -1, sampleSize stays 1, and the second decode returns null, which saveBitmap reports.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int width = options.outWidth;

        if (width > 1080) {
            sampleSize  = width / 1080;
        }

        options.inSampleSize  = sampleSize ;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        FileInputStream fis = null;
        Bitmap bitmap = null;


        try {
            fis = new FileInputStream(srcPath);
            // Decodes through the file descriptor of an open stream. The finally block closes that
            // stream whether or not decoding succeeds.
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    //读取文件旋转角度
    private int readBitmapDegree(String filePath) {
        // Only the three pure rotations map to a degree. Mirrored, transposed or missing
        // orientations, and any read error, give 0, so no rotation is applied.
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            //获取图片的旋转信息
            //参数1：表示拿到旋转信息
            //参数2：如果没有获取到，就赋值为参数2
            int orientation  = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation ) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Rotates the full source rectangle. For 90 and 270 the returned bitmap has its width and
     * height swapped.
     */
    private Bitmap rotateBitmap(int angle,Bitmap bp) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deleting the temp file here means an icon that was picked but never uploaded does not
        // outlast this activity.
        File tmpFile = new File(bitmapTempPath);
        if(tmpFile.exists())
            tmpFile.delete();
    }

    InputFilter inputFilter = new InputFilter() {
        private Toast toast;
        // Matches any character outside ASCII letters, digits, the underscore and the CJK range
        // U+4E00 to U+9FA5.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_]");
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher matcher = pattern.matcher(source);
            if(!matcher.find())//不含非法字符，则不替换
                return null;
            if(toast!=null){
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(UserEditActivity.this.mCtx,"只能输入汉字、英文、数字",Toast.LENGTH_SHORT);
            toast.show();
            return "";
        }
    };
 
    /*
     * 中文限制(长度)
     */
    class MyLengthFilter implements InputFilter {
        /**
         * Caps the field at mMax UTF-16 units. Insertions are trimmed rather than rejected, and
         * the toast appears only when nothing at all fits.
         */
        private Context context;
        private final int mMax;
        private Toast toast;

        public MyLengthFilter(int max,Context context) {
            this.mMax = max;
            this.context = context;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is how many new units fit: mMax minus the existing text that survives the
            // replacement. Example: with mMax 6, four characters present and xyz typed at the end
            // (dstart equals dend), keep is 2 and xy is inserted.
            int keep = mMax - (dest.length() - (dend - dstart));

            if (keep <= 0) {
                if(toast!=null){
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(this.context,"字数不能超过"+mMax+"个",Toast.LENGTH_SHORT);
                toast.show();
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // keep becomes an end index into source. If that cut would leave a high surrogate
                // without its low half, it moves back one so no pair is split. Example: one unit
                // of room and an emoji pair gives keep equal to start, so nothing is inserted.
                keep += start;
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

    /**
     * Fires when the inline picker changes. m is zero-based, so 2020, 0, 5 becomes 2020-01-05.
     */
    private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
            birthday = String.format(Locale.US, "%4d-%02d-%02d", y, m + 1, d);
            tvBirthday.setText(birthday);
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Transport failures and non-200 statuses both show the connect-error toast. Only a 200 body
     * reaches parseUpdateUserInfoResult.
     */
    private okhttp3.Callback postUpdateUserInfoCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG,"postUpdateUserInfoCallback http connect error!!!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing())
                        mToast = Util.showNoticeToast(UserEditActivity.this,getString(R.string.connect_error));
                }
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read as a string for every status, but only a 200 is parsed.
            String responseStr = response.body().string();
            if(response.code()==200){
                Log.d(TAG,"postUpdateUserInfoCallback connect success!");
                parseUpdateUserInfoResult(responseStr);
            }
            else {
                Log.e(TAG,"postUpdateUserInfo http response error code:" + response.code());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!isFinishing())
                            mToast = Util.showNoticeToast(UserEditActivity.this,getString(R.string.connect_error));
                    }
                });
            }
        }
    };

    /**
     * Upload failures of any kind are only logged. The user sees no message, and the icon is not
     * copied to bitmapSavePath.
     */
    private okhttp3.Callback uploadIconCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG,"uploadIconCallback connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseStr = response.body().string();
            if(response.code()==200){
                Log.e(TAG,"uploadIconCallback connect success!");
                parseUploadIconResult(responseStr);
            }
            else {
                Log.e(TAG,"uploadIcon http response error code:" + response.code());
            }
        }
    };
}
