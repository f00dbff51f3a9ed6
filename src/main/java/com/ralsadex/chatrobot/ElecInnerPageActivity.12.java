package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.AsrDict;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * One flag per page, where 1 means finished, indexed by curPageNum.
	 */
	private int[] arrayFinishedPages;
	private int curIPSStatus;
	public ElecInnerPageMainHandler elecInnerPageMainHandler;
	public Activity mActivity;
	private MainApp mApp;
	private Context mCtx;
	public MediaPlayer mediaPlayer;
	
	private InnerRankingsDialog rankingsDialog;
	private RecognizeController recognizeController;
	public SoundPlayer soundPlayer;
	public LocalResSoundPlayer tipSoundPlayer;
	
	private TextView tvTotalAward;
	
	private boolean isActivityPause = false;
	private boolean mAsrToSubHandler = false;
	private boolean isSubHandleWork = false;
	private int curPageNum = 0;
	private int curBookPageTotal = 0;
	private int totalAward = 0;
	private boolean isCurrentPageFinish = false;
	private Boolean mIsTotalBookFinished = false;
	private AsrDict mAsrDict = null;
	private int mGetStarTotalRetry = 0;
	private int mGetAsrDictRetry = 0;
	public boolean isTotalChatting = false;

	private final class InnerPageSubContextReadHandler extends Handler {
	}

	public final class ElecInnerPageMainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive while paused are dropped, not deferred, so nothing resumes them
			// later.
			if(isActivityPause){//页面不在前台时不主动进行操作
				Log.e("ElecInnerPageActivity", "Activity is onPause, handle nothing msg!");
				return;
			}
			// Clamp to the last valid index before any case reads curPageNum; with 5 pages, a
			// stale 7 becomes 4.
			if(curPageNum >= mApp.getCurElecBook().getPageList().size()){
				curPageNum = mApp.getCurElecBook().getPageList().size()-1;
			}

			switch (msg.what) {
			case 5001:
			case 5002:
				// Recognition restarts unless results go to a working sub handler; a rejected post
				// also restarts it so listening never stalls.
				if(!mAsrToSubHandler || !isSubHandleWork){// 识别结果不交给子处理器时直接重新开始识别
					recognizeController.startRecognize();
				} else { // 交给子处理器处理，投递失败则重新开始识别
					if (!postMsgToSubHandler(msg, 0)) {
						recognizeController.startRecognize();
					}
				}
				break;
				
			case 62051:
                if(msg.arg1 == 0){ // 当前翻到下一页
                    Log.e("ElecInnerPageActivity", "------------\u7ffb\u5230\u4e0b\u4e00\u9875");
                    int pageNum = msg.arg2;
                    // arg2 at or past the page total means the reader turned beyond the last page;
                    // only books with all_quiz 1 then enter whole-book chat.
                    if(pageNum >= curBookPageTotal){ // 课文最后一页
                    	mIsTotalBookFinished = true;
                    	if(mApp.getCurElecBook().getAll_quiz() == 1){
    						    		isTotalChatting = true;
    						    		curIPSStatus = 10;
    	        				        elecInnerPageMainHandler.sendEmptyMessageDelayed(20050, 0);
    	        				        setButtonEnable(false);
                                    // Buttons stay disabled until 20013 arrives 200 ms later, so a
                                    // page turn can't be repeated at once.
                                    elecInnerPageMainHandler.sendEmptyMessageDelayed(20013, 200);
                    	}
    				}else{ // 还不是最后一页
    					curPageNum = pageNum;
    					startNewPage(0);
    					setButtonEnable(false);
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013, 200);
    					
    					// Reaching the last index already counts as finishing the book, which the
    					// rankings dialog shows.
    					if(curPageNum >= curBookPageTotal - 1){
    						mIsTotalBookFinished = true;
    					}
    				}
                } else if(msg.arg1 == 1) {// 当前翻到前一页
                    Log.e("ElecInnerPageActivity", "------------\u7ffb\u5230\u524d\u4e00\u9875");
					// While in whole-book chat, turning back always returns to the last page and
					// ignores arg2.
					if(isTotalChatting){//最后一页语音答题
						isTotalChatting = false;
						curPageNum = curBookPageTotal - 1;
    					startNewPage(0);
    					setButtonEnable(false);
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013, 200);
						return;
					}
                    int pageNum = msg.arg2;
                    if(pageNum>=0 ){  
                        curPageNum = pageNum;  
                        startNewPage(0);  
                        setButtonEnable(false);  
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(20013, 200);
                    }
                } else if(msg.arg1 == 3) {//已经翻到第一页了
                	Log.e("ElecInnerPageActivity", "------------\u5411\u524d\u7ffb\u9875\uff0c\u5f53\u524d\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875");
                	Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_first_page_tip));
                } else if(msg.arg1 == 2) {//已经翻到最后一页了
                	Log.e("ElecInnerPageActivity", "------------\u5411\u540e\u7ffb\u9875\uff0c\u5f53\u524d\u5df2\u7ecf\u662f\u6700\u540e\u9875");
                	Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_last_page_tip));
                }
                break;
			case 20000:

				setCurPageShow();
				tipSoundPlayer.play(R.raw.inner_start_new_page);
				
				// Clears every pending message on this handler, delayed ones included, before the
				// new page's reading is scheduled.
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();
				
				stopCurSubHandler();

				stopSoundPlayer();

				startContextRead(500);
				break;
			case 20013:
				setButtonEnable(true);
				break;
			case 20014:
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();

				stopCurSubHandler();
				
				startFollowRead(400);
				tipSoundPlayer.play(R.raw.start_new_scene);
				break;
			case 62050:
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();

				stopCurSubHandler();

				stopSoundPlayer();
				
				startContextRead(300);
				tipSoundPlayer.play(R.raw.start_new_scene);
				break;
			case 20003:
				
				// Status 12 blocks a second start of the page questions.
				if ( 12 == curIPSStatus) {
					break;
				}
					
				stopCurSubHandler();
				
				removeCallbacksAndMessages(null);
				
				startContextAskAnswer(curPageNum, 100);
				break;
			case 30900:
				//开始语音问答

				removeCallbacksAndMessages(null);
				
				hideIntoAskAnswerTip();

				// The page is marked done before questions start; curPageNum must be inside the
				// array.
				arrayFinishedPages[curPageNum] = 1 ;
				
				sendEmptyMessageDelayed(20003, 0);
				break;
			case 31900:
				
				removeCallbacksAndMessages(null);
				
				stopCurSubHandler();
				
				sendEmptyMessageDelayed(20003, 0);
				break;
			case 40000:
				stopCurSubHandler();
				startContextAskAnswer(curPageNum, 0);
				break;
			case 20005:
				removeCallbacksAndMessages(null);
				disableRecordBtn();

				// The queue is cleared and recording disabled even when status 15 stops the rest.
				if ( 15 == curIPSStatus) {
					break;
				}
				stopSoundPlayer();

				stopCurSubHandler();
				
				tipSoundPlayer.play(R.raw.interval);
				
				startChat(curPageNum, 1000, 1);
				
				break;
			case 20050:
				removeCallbacksAndMessages(null);
				disableRecordBtn();

				if ( 15 == curIPSStatus) {
					break;
				}
				stopCurSubHandler();

				stopSoundPlayer();
				
				tipSoundPlayer.play(R.raw.interval);
				
				// Type 2 is the whole-book chat; 20005 uses type 1 for the current page.
				startChat(curPageNum, 200, 2);
				
				break;
			case 20007:

				Log.e("ElecInnerPageActivity", "MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK----");
				
				stopCurSubHandler();
				break;
			case 20008:
                removeCallbacksAndMessages(null);

                stopSubHandlerForce();
                // The sound player is released here, so the rest of this screen's flow can't play
                // through it.
                soundPlayer.release();
                mediaPlayer = null;
				// Guest users leave directly without the rankings dialog; getPhoneNum must not
				// return null.
				if (mApp.getPhoneNum().equals("guest")) {
					exitToBookChoicePage();
                    return;
				}
				rankingsDialog = new InnerRankingsDialog(ElecInnerPageActivity.this,
						R.style.ExitConfirmDialog, mIsTotalBookFinished);
				rankingsDialog.setOnClickListener(rankOnclickListener);
				rankingsDialog.show();
				rankingsDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

				break;
			case 20017:
				exitToBookChoicePage();
				break;
			case 40900:

				isCurrentPageFinish = true;
				Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_context_ask_finished_tip));
				// Only the last page ends the book; other pages continue with 20001.
				if(curPageNum == curBookPageTotal - 1){
					sendEmptyMessageDelayed(20007, 0);
				}else{
					elecInnerPageMainHandler.sendEmptyMessageDelayed(20001, 0);
				}				
				break;
			case 40901:

				isCurrentPageFinish = true;
				Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_context_ask_no_question_tip));
				if(curPageNum == curBookPageTotal - 1){
					sendEmptyMessageDelayed(20007, 0);
				}else{
					elecInnerPageMainHandler.sendEmptyMessageDelayed(20001, 0);
				}				
				
				break;
			case 62000:			// 课文时添加星星成功		
				String response = msg.getData().getString("HttpResponse");
				Log.e("ElecInnerPageActivity","----MAIN MSG: MSG_ELCE_UPLOAD_STAR_SUCCESS:" + response);
				JSONObject object;
				int returnCode;
				try {
					object = new JSONObject(response);
					returnCode = object.getInt("returnCode");
					// These reads only check that the keys exist; a missing key throws and skips
					// the limit toast.
					object.getInt("bookNumbers");
					object.getInt("totalNumbers");
					object.getDouble("totalDefeatOpponent");
					object.getInt("bookNumbers");
					// Codes 211 and 212 mean the star limit is reached.
					if (returnCode == 211 || returnCode == 212) { // 星星已达上限提示
						Util.showCustomToast(mActivity, mCtx, getResources().getString(R.string.elec_book_star_top));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 62002:
				String response1 = msg.getData().getString("HttpResponse");
				Log.e("ElecInnerPageActivity","----MAIN MSG: MSG_GET_USER_STAR_TOTAL_SUCCESS:" + response1);
				try {
					JSONObject object1 = new JSONObject(response1);
					object1.getInt("returnCode");
					int numbers = object1.getInt("numbers");
					totalAward = numbers;
					// The server total replaces the local count rather than adding to it.
					tvTotalAward.setText(totalAward+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 62003:
				// Retries only while the counter is at most 3; passing 62002 and 62003 routes the
				// reply back to these cases.
				if (mGetStarTotalRetry <= 3) {
					getUserStarTotal(this, 62002, 62003);
				}
				break;
			case 62004: {
				String response3 = msg.getData().getString("HttpResponse");
				try {
					JSONObject obj = new JSONObject(response3);
					String json = obj.toString();

					// Malformed JSON throws before this line, leaving the previous dictionary in
					// place.
					mAsrDict = EV_BookTools.extractAsrDict(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case 62005:
				if (mGetAsrDictRetry <= 3) {
					getAsrDict(elecInnerPageMainHandler, 62004, 62005);
				}
				break;
			default:
				break;
			}
		}
	}
	private InnerRankingsDialog.OnClickListener rankOnclickListener = new InnerRankingsDialog.OnClickListener() {

		@Override
		public void exitOnClick() {
			exitToBookChoicePage();
		}

	};
}
