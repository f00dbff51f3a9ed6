package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.View.CurlView.CurlView;
import com.ralsadex.chatrobot.View.ExitConfirmDialog;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    public Activity mActivity;
    private Context mCtx;
    private MainApp mApp;


    /********************************** View Resource ***************************************/
    private RelativeLayout mFrameContentRead;
    private RelativeLayout mFramePagePicture;
    private RelativeLayout mFrameFollowRead;
    private LinearLayout mTVContextLayout;

    private RelativeLayout mFrameDialog;
    private RecyclerView mListDialog;
    private ImageView mIVDialogHead;

  
    private ImageView mIVHeadRead;
    private ImageView mIVHeadFollowRead;

    private TextView mTVContextString;

   
    
    private TextView mTVChatTipInfoQuestion;
    private TextView mTVChatTipInfoContent;
    private RelativeLayout mRelativeLayoutFrameChatTipInfo;


    private ImageButton btnRead;
    private ImageButton btnFollowRead;
    private ImageButton btnChat;
    private ImageView mIVLogoTotalChat;
    private LinearLayout mPageLayout;
    private RelativeLayout mRLFrameStarAward;
    private InnerRankingsDialog rankingsDialog;
    /*******************************************************************************************/


    /*********************************** Peep Resource **************************************/
    
    private ImageView mAskMark;
    private boolean mIsAskMode = true;
    private boolean mIsInnerChatMode = false; //true: 本页聊天（偷看问题）；false: 再来一遍（偷看答案）
    /*******************************************************************************************/

    private RecognizeController recognizeController;
    
    public LocalTipPlayer tipLongSoundPlayer;
    public LocalResSoundPlayer tipSoundPlayer;

    /***************************** InnerPageMainController relative define *********************/
    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    
    private InnerPageSubContextReadHandler innerSubCtxReadHandler;
    private InnerPageSubContextAnswerHandler innerSubCtxAskAnswerHandler;
    private InnerPageSubChatWithRobot innerSubChatWithRobotHandler;
    private InnerPageSubFollowReadHandler innerSubFollowReadHandler;

    private boolean isSubHandleWork = false;

    public ExitConfirmDialog exitConfirmDialog;

    private CurlView mPagePicture;


    private Boolean mIsTotalBookFinished = false;               //true表示整本书结束

    private Boolean isUserReadGuideDone = false;                   // if true: user has done read guide process
    private Boolean isUserAnswerGuideDone = false;                   // if true: user has done answer guide process
    private Boolean isUserFollowGuideDone = false;                   // if true: user has done follow guide process
    private Boolean isUserPageAskGuideDone = false;                   // if true: user has done page ask guide process
    private Boolean isUserTotalAskGuideDone = false;                   // if true: user has done total ask guide process


    private boolean isShowingExitConfirm = false;


  
    private TextView mTVFollowReadUserContent;
    private TextView mTVFollowReadOrgContent;


    private GifImageView mGlobalAnswerPlay;
    
    private RelativeLayout tvPeepAnswer;



    /*******************************************************************************************/


    /**************************** Button onClick Method Define ********************************************/

    private void setBtnReadPressed(boolean isPressed){
        // The pressed look is a 1.2x scale plus a background. Unpressed returns to scale 1 and a
        // transparent background, so calling with false always undoes true. The follow and chat
        // versions below work the same way.
        if(isPressed){
            btnRead.setImageResource(R.drawable.btn_re_read_pressed);
            btnRead.setBackgroundResource(R.drawable.btn_read_bg);
            btnRead.setScaleX(1.2f);
            btnRead.setScaleY(1.2f);
        }else{
            btnRead.setImageResource(R.drawable.btn_re_read);
            btnRead.setBackgroundColor(Color.TRANSPARENT);
            btnRead.setScaleX(1f);
            btnRead.setScaleY(1f);
        }
    }

    private void setBtnFollowPressed(boolean isPressed){
        if(isPressed){
            btnFollowRead.setImageResource(R.drawable.btn_follow_read_pressed);
            btnFollowRead.setBackgroundResource(R.drawable.btn_follow_and_chat_bg);
            btnFollowRead.setScaleX(1.2f);
            btnFollowRead.setScaleY(1.2f);
        }else{
            btnFollowRead.setImageResource(R.drawable.btn_follow_read);
            btnFollowRead.setBackgroundColor(Color.TRANSPARENT);
            btnFollowRead.setScaleX(1f);
            btnFollowRead.setScaleY(1f);
        }
    }

    private void setBtnChatPressed(boolean isPressed){
        if(isPressed){
            btnChat.setImageResource(R.drawable.btn_to_chat_pressed);
            btnChat.setBackgroundResource(R.drawable.btn_follow_and_chat_bg);
            btnChat.setScaleX(1.2f);
            btnChat.setScaleY(1.2f);
        }else{
            btnChat.setImageResource(R.drawable.btn_to_chat);
            btnChat.setBackgroundColor(Color.TRANSPARENT);
            btnChat.setScaleX(1f);
            btnChat.setScaleY(1f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.user_guide_ignore:                                                    //用户跳过引导

                View user_guide_ignore = findViewById(R.id.user_guide_ignore);
                user_guide_ignore.setVisibility(View.INVISIBLE);

                // Both the "done" and "first_done" keys are written for six guides. Star award has
                // no in-memory flag below, so only its stored value changes here.
                Util.saveValueToLocal(mCtx, "is_user_read_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_read_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_answer_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_answer_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_follow_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_follow_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_first_done", true);
                
                Util.saveValueToLocal(mCtx, "is_user_star_award_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_star_award_guide_first_done", true);

                isUserReadGuideDone = true;
                isUserAnswerGuideDone = true;
                isUserFollowGuideDone = true;
                isUserPageAskGuideDone = true;
                isUserTotalAskGuideDone = true;

                // Only the sub handler matching the current status gets 61001. With status 10 or
                // any other value, no sub handler is told that the guide was skipped.
                switch(curIPSStatus) {     //通知当前工作的子Handler用户已跳过引导
                    case 11: {
                        innerSubCtxReadHandler.sendEmptyMessage(61001);
                        break;
                    }

                    case 12: {
                        innerSubCtxAskAnswerHandler.sendEmptyMessage(61001);
                        break;
                    }

                    case 16: {
                        innerSubFollowReadHandler.sendEmptyMessage(61001);
                        break;
                    }

                    case 15: {
                        innerSubChatWithRobotHandler.sendEmptyMessage(61001);
                        break;
                    }

                }

                Log.e("ElecInnerPageActivity", " ------------USER IGNORE GUIDE--------");

                break;

            case R.id.btn_back: {                                                            //返回按键

                processUserBackEvent();

                break;
            }

            case R.id.ask_mark: {
                // Each tap flips ask mode, and the drawable follows the new state: pressed means
                // ask mode is on. The field starts as true.
                if (mIsAskMode) {
                    mIsAskMode = false;
                    mAskMark.setBackground(getResources().getDrawable(R.drawable.mark_ask_normal));
                } else {
                    mIsAskMode = true;
                    mAskMark.setBackground(getResources().getDrawable(R.drawable.mark_ask_pressed));
                }

                break;
            }

            case R.id.global_answer_play:{

                try {

                    // 播放再来一遍的gif图片

                    GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.answer_gif);

                    // A loop count of 0 makes the GIF repeat without end. If the GIF cannot be
                    // loaded, the IOException is only printed and the view keeps its previous
                    // drawable.
                    gifDrawable.setLoopCount(0); //循环播放原始帧

                    mGlobalAnswerPlay.setImageDrawable(gifDrawable);

                } catch (IOException e) {

                    e.printStackTrace();

                }

                break;

            }

            case R.id.answer_play:{

                if (mIsInnerChatMode) {
                    playQuestionText();
                } else {
                    playAnswerText();
                }

                break;

            }

            case R.id.btn_chat: {
                mIsInnerChatMode = true;

                // The panel is 1086 x 484 px. The -800 left margin puts its left edge 800 px left
                // of the parent, so only 1086 - 800 = 286 px lie inside the parent's left edge.
                // The answer panel below uses the same width and offset but is 808 px tall.
                RelativeLayout.LayoutParams tvAnswerLayoutParams = new RelativeLayout.LayoutParams(1086,484);

                tvAnswerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                tvAnswerLayoutParams.setMargins(-800,0,0, Util.dp2px(mCtx,15));

                tvPeepAnswer.setLayoutParams(tvAnswerLayoutParams);

                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_question));

                // When already chatting, the layout and mode change above still apply, but nothing
                // is re-entered, the buttons stay enabled and no 20013 is scheduled.
                if (curIPSStatus != 15) {      //已处于与机器人聊天状态时不重新进入
                    elecInnerPageMainHandler.sendEmptyMessage(20005);

                    // The buttons stay disabled until 20013 arrives 1000 ms later, which keeps a
                    // quick second tap from starting a second mode switch.
                    setButtonEnable(false);

                   setBtnReadPressed(false);
                   setBtnFollowPressed(false);
                   setBtnChatPressed(true);

                    //延时后再次打开按钮
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1000);

                }

                // 停止播放跟我读的声音
                hideFollowVoice();

                break;

            }

            case R.id.elec_inner_read: {                        //再来一遍的点击函数

                mIsInnerChatMode = false;

                RelativeLayout.LayoutParams tvAnswerLayoutParams = new RelativeLayout.LayoutParams(1086,808);

                tvAnswerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                tvAnswerLayoutParams.setMargins(-800,0,0, Util.dp2px(mCtx,10));

                tvPeepAnswer.setLayoutParams(tvAnswerLayoutParams);

                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_answer));

                // 20013 is queued with a 1000 ms delay and 62050 with none, so the replay starts
                // while the buttons are still disabled.
                setButtonEnable(false);

               setBtnReadPressed(true);
               setBtnFollowPressed(false);
               setBtnChatPressed(false);

                //延时后再次打开按钮
                elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1000);

                // 直接播放本页再来一遍
                elecInnerPageMainHandler.sendEmptyMessage(62050);

                // 停止播放跟我读的声音
                hideFollowVoice();
                
                break;

            }

            case R.id.elec_inner_followread: {

                setButtonEnable(false);

                setBtnReadPressed(false);
                setBtnFollowPressed(true);
                setBtnChatPressed(false);

                //延时后再次打开按钮
                elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1000);

                // 直接开启跟我读模式
                elecInnerPageMainHandler.sendEmptyMessage(20014);

                // 停止播放跟我读的声音
                hideFollowVoice();
                
                break;

            }


        }
    }


    @Override
    public void onBackPressed() {
        processUserBackEvent();
    }

    private void processUserBackEvent() {

        // Runs whenever a rankings dialog has been created. There is no return here, so the exit
        // confirm logic below still runs unless one is already showing.
        if (rankingsDialog != null) {           //有可能正在查看Rankings
            exitToBookChoicePage();
        }

        // Repeated back presses would otherwise stack a second dialog and restart the tip sound.
        // The flag is cleared only by the yes and no listeners below.
        if (isShowingExitConfirm) {
            return;
        }

        exitConfirmDialog = new ExitConfirmDialog(this, R.style.ExitConfirmDialog);
        exitConfirmDialog.setMessage(getString(R.string.elec_inner_exit_dialog_tip));
        exitConfirmDialog.setYesOnclickListener(getString(R.string.elec_inner_exit_dialog_ok), new ExitConfirmDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                // The exit message 20008 is delayed 500 ms and the dialog is dismissed right away,
                // so the dialog is already gone before the exit is handled.
                elecInnerPageMainHandler.sendEmptyMessageDelayed(20008,500);
                exitConfirmDialog.dismiss();
                tipLongSoundPlayer.stopVoice();
                isShowingExitConfirm = false;
            }
        });

        exitConfirmDialog.setNoOnclickListener(getString(R.string.elec_inner_exit_dialog_cancel), new ExitConfirmDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                exitConfirmDialog.dismiss();
                tipLongSoundPlayer.stopVoice();
                isShowingExitConfirm = false;
            }
        });

        // Swallowing the back key while the dialog is up means only yes or no can close it, so
        // isShowingExitConfirm cannot stay true after a dismiss it never saw.
        exitConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {     //设置exitConfirmDialog的监听器
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //返回true表示屏蔽系统back按键逻辑
                    return true;
                }

                return false;
            }
        });
        Util.hideCustomToast(ElecInnerPageActivity.this);
        // After show(), the dialog window is set to -1 x -1, which is MATCH_PARENT for both sides,
        // so it covers the whole window.
        exitConfirmDialog.show();
        isShowingExitConfirm = true;

        // A finished book gets the goodbye tip instead of the exit confirmation tip.
        if(!mIsTotalBookFinished ) {
            tipLongSoundPlayer.playVoice(this, R.raw.tip_02_exit_confirm);
        }else{
            tipLongSoundPlayer.playVoice(this, R.raw.tip_32_bye);
        }


        // 对话框铺满整个窗口
        exitConfirmDialog.getWindow().setLayout(-1,-1);

    }

    /***********************  Page Transition Method Define ******************************/

    private void startNewPage(int delayTime) {
        // A new page is started only through main handler message 20000, after delayTime ms.
        elecInnerPageMainHandler.sendEmptyMessageDelayed(20000, delayTime);

    }

    private void startContextRead(int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_read_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);
       
        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        mIVLogoTotalChat.setVisibility(View.INVISIBLE);


        mAskMark.setVisibility(View.GONE);
        hideRecordBtn();

        // 关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        //显示该部分
        mFrameContentRead.setVisibility(View.VISIBLE);
        mIVHeadRead.setVisibility(View.VISIBLE);
        mIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mFrameFollowRead.setVisibility(View.INVISIBLE);
        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.VISIBLE);
        mPageLayout.setVisibility(View.VISIBLE);
        // Buttons are enabled right away here, and 20013 is still scheduled again after 1500 ms,
        // longer than the 1000 ms used by the other modes.
        setButtonEnable(true);
        btnRead.setVisibility(View.VISIBLE);
        btnRead.setImageResource(R.drawable.btn_re_read_pressed);
        btnFollowRead.setVisibility(View.VISIBLE);
        btnFollowRead.setImageResource(R.drawable.btn_follow_read);
        // The chat button is shown only when the current book's page_quiz is 1. Any other value
        // hides it.
        if (mApp.getCurElecBook().getPage_quiz() == 1) {
            btnChat.setVisibility(View.VISIBLE);
            btnChat.setImageResource(R.drawable.btn_to_chat);
        } else {
            btnChat.setVisibility(View.INVISIBLE);
        }

        mListDialog.setVisibility(View.INVISIBLE);
        mFrameDialog.setVisibility(View.INVISIBLE);
        hideIntoAskAnswerTip();
        
        isSubHandleWork = true;
        // Read mode starts after delayTime through message 30000 on the read sub handler. Status
        // 11 routes later postMsgToSubHandler calls there.
        innerSubCtxReadHandler.sendEmptyMessageDelayed(30000, delayTime);
        curIPSStatus = 11;
        

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1500);

        hideAllHeadGif();

    }

    private void startFollowRead(int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_follow_read_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);

        mAskMark.setVisibility(View.GONE);

        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        disableRecordBtn();
        //关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        mFrameContentRead.setVisibility(View.VISIBLE);

        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.VISIBLE);

        mFrameFollowRead.setVisibility(View.VISIBLE);

        mTVFollowReadUserContent.setText("");

        mTVFollowReadOrgContent.setText("");

        SimpleDraweeView followReadLogo = (SimpleDraweeView) findViewById(R.id.staraward);
        followReadLogo.setVisibility(View.INVISIBLE);

        mTVContextLayout.setVisibility(View.INVISIBLE);

        mIVDialogHead.setVisibility(View.INVISIBLE);

        mListDialog.setVisibility(View.INVISIBLE);

        hideIntoAskAnswerTip();

        isSubHandleWork = true;

        // Follow read is started with 20014 on the follow read sub handler, the same code the main
        // handler receives when the follow read button is tapped.
        innerSubFollowReadHandler.sendEmptyMessageDelayed(20014, delayTime);

        //当前处于跟我读状态
        curIPSStatus = 16;

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1000);

        hideAllHeadGif();

    }

    private void startContextAskAnswer(int oldPageIndex, int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_ask_answer_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);

        btnRead.setImageResource(R.drawable.btn_re_read);
        btnFollowRead.setImageResource(R.drawable.btn_follow_read);

        disableRecordBtn();
        //关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        mFrameContentRead.setVisibility(View.VISIBLE);


        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mFrameFollowRead.setVisibility(View.INVISIBLE);
        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.INVISIBLE);


        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        tvPeepAnswer.setVisibility(View.INVISIBLE);

        mFrameDialog.setVisibility(View.VISIBLE);

        mIVDialogHead.setBackgroundResource(R.drawable.head_ask_answer);

        mIVDialogHead.setVisibility(View.VISIBLE);

        mListDialog.setVisibility(View.VISIBLE);


        isSubHandleWork = true;

        tipSoundPlayer.play(R.raw.start_new_scene);

        //当前状态为Context Ask And Answer
        curIPSStatus = 12;

        // Status 12 is set before 40000 is queued, so messages routed through postMsgToSubHandler
        // go to the ask/answer handler.
        innerSubCtxAskAnswerHandler.sendEmptyMessageDelayed(40000, delayTime);

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,1000);

        hideAllHeadGif();

    }

    private void startChat(int oldPageIndex, int delayTime, int type) {

        mFramePagePicture.setVisibility(View.VISIBLE);
        mAskMark.setVisibility(View.VISIBLE);
        
        //设置sign点的位置
        RelativeLayout.LayoutParams signLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //跟随整本书学习
        if(type == 2) {
            // Type 2 is whole-book chat. All page buttons and the page layout are hidden, and the
            // ask mark sits at top margin 230 instead of 140 because the page buttons are gone.
            mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_chat_bg_total);
            btnRead.setVisibility(View.INVISIBLE);
            btnFollowRead.setVisibility(View.INVISIBLE);
            btnChat.setVisibility(View.INVISIBLE);
            mPageLayout.setVisibility(View.INVISIBLE);
            //---------------------------------------------
            //设置signLayout的位置
            signLayout.setMargins(100, 230, 0, 0);//绘本页面，按钮位置不一样，需要改变布局参数
            mAskMark.setLayoutParams(signLayout);
            //----------------------------------------------
        }else {
            mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_chat_bg_inner);
            btnRead.setVisibility(View.VISIBLE);
            btnFollowRead.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.VISIBLE);
            mPageLayout.setVisibility(View.VISIBLE);
            //---------------------------------------------
            //设置signLayout的位置
            signLayout.setMargins(100,140,0,0);//绘本页面，按钮位置不一样，需要改变布局参数
            mAskMark.setLayoutParams(signLayout);
            //----------------------------------------------
        }

        mFrameContentRead.setVisibility(View.VISIBLE);

        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.INVISIBLE);

        mFrameFollowRead.setVisibility(View.INVISIBLE);

        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.INVISIBLE);
        isSubHandleWork = true;

       
        mFrameDialog.setVisibility(View.VISIBLE);
        mListDialog.setVisibility(View.VISIBLE);
        mIVDialogHead.setVisibility(View.VISIBLE);
        mIVDialogHead.setBackgroundResource(R.drawable.head_ask_answer);

        // 关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        hideIntoAskAnswerTip();

        tipSoundPlayer.play(R.raw.start_new_scene);

        curIPSStatus = 15;

        // Whole-book chat starts with 60904, page chat with 60901. Both run on the same chat sub
        // handler under status 15.
        if (type == 2) {
            innerSubChatWithRobotHandler.sendEmptyMessageDelayed(60904, delayTime);
        } else {
            innerSubChatWithRobotHandler.sendEmptyMessageDelayed(60901, delayTime);
        }

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013,400);

        // Chat re-enables the buttons after only 400 ms, compared with 1000 to 1500 ms in the
        // other modes.
        hideAllHeadGif();
    }


    /***********************************  Work Status Control method *********************************/
    private int curIPSStatus;   //curSubHandleStatus

    // 本函数原子化地停止所有的界面，销毁SubHandler的所有消息，
    // 执行需谨慎，需要确保用户强制停止（点击退出按钮）后，再进行调用
    private void stopSubHandlerForce() {
        // Stops all four sub handlers whatever curIPSStatus says. Status 10 afterwards makes
        // postMsgToSubHandler drop every message until a start method sets a new status.
        isSubHandleWork = false;

        recognizeController.stopRecognize();                 //stop the recognize engine

        stopSoundPlayer();                          //all player should be stopped

        innerSubCtxReadHandler.stopHandler();               //stop it
        innerSubCtxAskAnswerHandler.stopHandler();          //stop it
        innerSubChatWithRobotHandler.stopHandler();         //stop it
        innerSubFollowReadHandler.stopHandler();            //stop it

        curIPSStatus = 10;
    }

    // 本函数停止当前正在执行的Sub Handler的操作，不应该销毁其中的消息
    // 执行此函数前，应该关闭所有的UI权限
    private void stopCurSubHandler() {
        // Unlike stopSubHandlerForce, only the sub handler matching curIPSStatus is stopped; the
        // others are left as they are.
        isSubHandleWork = false;

        recognizeController.stopRecognize();                 //stop the recognize engine

        stopSoundPlayer();                          //all player should be stopped

        switch (curIPSStatus) {

            case 11: {

                innerSubCtxReadHandler.stopHandler();               //stop it
                break;

            }

            case 12: {

                innerSubCtxAskAnswerHandler.stopHandler();          //stop it
                break;

            }

            case 16: {

                innerSubFollowReadHandler.stopHandler();            //stop it
                break;

            }

            case 15: {

                innerSubChatWithRobotHandler.stopHandler();            //stop it
                break;

            }


            // With no known sub handler working, the method returns before the status reset below,
            // so curIPSStatus keeps its value. Recognition and sound are already stopped above
            // either way.
            default:

                return;

        }

        curIPSStatus = 10;

    }

    //根据当前InnerPageSubHandle工作状态动态更新Msg的Target，避免后台更新Handler的情况下相应出错
    private boolean postMsgToSubHandler(Message msg, long delayMillis) {
        // Picks the sub handler for the current curIPSStatus (11 read, 12 ask/answer, 15 chat, 16
        // follow read), so a message always reaches whichever sub handler is working now rather
        // than one captured earlier.
        Handler targetHandler = null;

        switch (curIPSStatus) {

            case 11: {

                targetHandler = innerSubCtxReadHandler;
                break;

            }

            case 12: {

                targetHandler = innerSubCtxAskAnswerHandler;
                break;

            }

            case 16: {

                targetHandler = innerSubFollowReadHandler;
                break;

            }

            case 15: {

                targetHandler = innerSubChatWithRobotHandler;
                break;

            }

            // Any other status, including 10 after a stop, drops the message and returns false;
            // callers must not assume it was queued.
            default:

                return false;

        }

        // A message with no target has never been bound to a handler, so it can be queued as is.
        if (msg.getTarget() == null) {

            targetHandler.sendMessageDelayed(msg, delayMillis);

        } else {
            // A message that already has a target may still be queued or being handled, and
            // Android rejects queuing an in-use message. A fresh copy is sent instead. Only what,
            // arg1, arg2 and the data Bundle are carried over; obj and the original target are
            // not.
            Message msgs = targetHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
            msgs.setData(msg.getData());
            targetHandler.sendMessageDelayed(msgs, delayMillis);
        }

        return true;

    }


}
