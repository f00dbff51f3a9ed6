/*
 * Shows a full-screen dialog with two share buttons that post a web-page link for the current user
 * to WeChat, one to a chat session and one to the timeline. onCreate creates the IWXAPI handle and
 * reads the user id from MainApp before initView and initEvent run, so both click handlers build
 * the link from values fixed when the dialog is created. Each handler checks that WeChat is
 * installed and builds a WXWebpageObject from server_url plus the user id. It then attaches a 150
 * by 150 thumbnail scaled from share.bmp in the app's files directory, sends the request and
 * dismisses the dialog. The background image and the mark_ok view both dismiss it.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.WXOperation.Constants;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;


public class SelectWxShareDialog extends BaseDialog {

    private static final String TAG = "SelectWxShareDialog";
    private Context mCtx;
    private MainApp mApp ;
    private IWXAPI api;
    private String userId;
    private ImageView share_to_wx_btn;
    private ImageView share_to_friend_btn;
    private RelativeLayout mrelativelayout;
    private ImageView btnBg;
    private int mTargetScene = 0;
    private static final String server_url =
            "http://ebook.example:5001/ebook-api/app/share?userId=";
    /**
     * Edge in pixels of the square thumbnail; the source bitmap is scaled to exactly this size
     * whatever its aspect ratio, so a 300 by 200 image becomes 150 by 150.
     */
    private static final int THUMB_SIZE = 150;
    private static final String TITLE_TEXT = "小小伴读郎 可互动的AI绘本 宝贝，你也来一起玩吧";

    public SelectWxShareDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);

        this.mCtx = context;
    }


    /**
     * Appends the current time in milliseconds to type, or uses the time alone when type is null;
     * for example "webpage" at time 12345 gives "webpage12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //set window to always bright
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_show_choice);
        // userId is read once here, so a user change while the dialog stays open does not change
        // the shared link.
        mApp = MainApp.getInstance();
        api = WXAPIFactory.createWXAPI(mCtx, "YOUR_WX_APP_ID", false);
        userId = mApp.getCurUserId();
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();

    }


    private void initView(){
        this.share_to_wx_btn = (ImageView) this.findViewById(R.id.share_dialog_btn_wx);
        this.share_to_friend_btn = (ImageView)this.findViewById(R.id.share_dialog_btn_friend);
        this.btnBg=this.findViewById(R.id.wx_share_iv_rl_bg);
        this.mrelativelayout=this.findViewById(R.id.wx_share_rl_bg);
        // mark_ok is wired here rather than in initEvent; like the background image, it dismisses
        // the dialog.
        View mark =  this.findViewById(R.id.mark_ok);

        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SelectWxShareDialog.this.dismiss();
            }
        });

    }

    private void initEvent(){

        // The empty listener makes the content layout clickable, so taps inside it are consumed
        // there rather than passed to the dismissing background beneath.
        this.mrelativelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        this.btnBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectWxShareDialog.this.dismiss();
            }
        });

        this.share_to_wx_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "-------Share to wx 好友---");
                // Both the SDK's own check and Constants.wxAppInstalledCheck must pass; if either
                // fails, only a toast is shown and the dialog stays open.
                if(api.isWXAppInstalled()&&Constants.wxAppInstalledCheck(mCtx)) {
                    // 初始化一个WXWebpageObject对象
                    String site_url = server_url + userId;
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = site_url;
                    Log.e(TAG, "share url =" + webpage.webpageUrl);
                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpage);

                    msg.title = TITLE_TEXT;
                    try {
                        InputStream is = new FileInputStream(MainApp.getInstance().getFilesDir().getAbsolutePath()+"/share.bmp");
                        Bitmap b = BitmapFactory.decodeStream(is);
                        // With filter true, createScaledBitmap smooths the downscale; the decoded
                        // original is recycled right after, since only the scaled copy is used.
                        Bitmap bmp = Bitmap.createScaledBitmap(b, THUMB_SIZE, THUMB_SIZE, true);
                        b.recycle();

                        // Util.bmpToByteArray turns the scaled bitmap into the byte array set as
                        // the message thumbnail; the true argument is passed through to that
                        // helper.
                        msg.thumbData = Util.bmpToByteArray(bmp, true);



                    } catch (FileNotFoundException e) {
                        Toast.makeText(mCtx,"分享的图片不存在",Toast.LENGTH_LONG).show();
                        SelectWxShareDialog.this.dismiss();
                        e.printStackTrace();
                    }


                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // WXSceneSession targets a chat conversation; the timeline handler below
                    // differs only in using WXSceneTimeline.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                    // The dialog is dismissed as soon as sendReq returns; the outcome of the share
                    // is not read here.
                    SelectWxShareDialog.this.dismiss();
                }else{
                    Toast.makeText(mCtx, "您还没有安装微信", Toast.LENGTH_LONG).show();
                }

            }

        });


        this.share_to_friend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "-------Share to wx 朋友圈---");
                if(api.isWXAppInstalled()&&Constants.wxAppInstalledCheck(mCtx)) {
                    // 初始化一个WXWebpageObject对象
                    String site_url = server_url + userId;

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = site_url;
                    Log.e(TAG, "share url =" + webpage.webpageUrl);
                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpage);

                    msg.title = TITLE_TEXT;
                    try {
                        InputStream is = new FileInputStream(MainApp.getInstance().getFilesDir().getAbsolutePath()+"/share.bmp");
                        Bitmap b = BitmapFactory.decodeStream(is);
                        Bitmap bmp = Bitmap.createScaledBitmap(b, THUMB_SIZE, THUMB_SIZE, true);
                        b.recycle();

                        msg.thumbData = Util.bmpToByteArray(bmp, true);



                    } catch (FileNotFoundException e) {
                        Toast.makeText(mCtx,"分享的图片不存在",Toast.LENGTH_LONG).show();

                        SelectWxShareDialog.this.dismiss();

                        e.printStackTrace();
                    }

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    // WXSceneTimeline posts to the timeline instead of a chat; every other step
                    // mirrors the session handler.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    api.sendReq(req);
                    SelectWxShareDialog.this.dismiss();
                }else{
                    Toast.makeText(mCtx, "您还没有安装微信", Toast.LENGTH_LONG).show();
                }



            }
        });

    }

    private void initData(){

    }



}
