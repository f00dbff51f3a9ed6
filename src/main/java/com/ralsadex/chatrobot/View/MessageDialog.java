/*
 * Shows a user's messages at two levels inside a fixed-size dialog: a summary list with one row
 * per message type, and, after a row is tapped, that type's full list. The constructor splits the
 * incoming list by mMsgType into four lists and counts unread items. It then builds the summary
 * from the first message of each non-empty list, so each summary row is the same object as its
 * list's first message and carries the unread count in its fields. Opening a type that has unread
 * items sends its ids to MyElecBookActivity.reportRead. The reply comes back through
 * MessageHandler and clears that type's count on the summary row. Closing the dialog asks the
 * activity to load messages again.
 */
package com.ralsadex.chatrobot.View;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.data.UserMessage;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = MessageDialog.class.getSimpleName();
    private ImageView btnBg;
    private RelativeLayout mrelativelayout;
    /**
     * Replaced by the constructor argument and read only by divideMsg; a null or empty list leaves
     * every per-type list empty.
     */
    private List<UserMessage> messageList = new ArrayList<>();

    /**
     * Per-type lists that divideMsg fills for mMsgType 0, 1, 2 and 3 in that order; the last list
     * holds the summary rows shown while mIsTotal is true.
     */
    private List<UserMessage> mSysMsgList = new ArrayList<>();
    private List<UserMessage> mPerMsgList = new ArrayList<>();
    private List<UserMessage> mGraderMsgList = new ArrayList<>();
    private List<UserMessage> mAcMsgList = new ArrayList<>();
    private List<UserMessage> mTotalTypeMsgList = new ArrayList<>();

    /**
     * True while the summary is shown and false while one type's list is shown; item taps are
     * ignored unless it is true, and Back sets it again.
     */
    private boolean mIsTotal = true;

    private ImageView mBack;
    private TextView mTitle;
    private TextView mNoDataTextView;
    private ListView mMsgListview;
    /**
     * Type of the group opened most recently; setUnReadMsgToZero uses it to choose which summary
     * row and which count to clear.
     */
    private int mMsgType;

    /**
     * Codes passed to reportRead so the activity can signal the outcome to mMsgHandler; only the
     * success code is acted on.
     */
    private static final int REPORT_MESSAGE_READ_SUCCESS = 1001;
    private static final int REPORT_MESSAGE_READ_FAILED = 1002;

    private MessageHandler mMsgHandler;

    private AdapterItemMessage adapter;

    /**
     * Titles for types 0 to 3, shown in brackets above a single type's list.
     */
    private static final String MSG_TYPE_0 = "系统通知";
    private static final String MSG_TYPE_1 = "个人动态";
    private static final String MSG_TYPE_2 = "班级消息";
    private static final String MSG_TYPE_3 = "活动通知";

    /**
     * Unread totals per type, counted by divideMsg and copied once onto the matching summary row.
     */
    private int mSysUnReadMsgSize = 0;
    private int mPerUnReadMsgSize = 0;
    private int mGradeUnReadMsgSize = 0;
    private int mAcUnReadMsgSize = 0;
    private Context mContext;

    /**
     * Splits the list and builds the summary before onCreate runs, so initView can already choose
     * between the list and the no-data text.
     */
    public MessageDialog(@NonNull Context context, int themeResId, List<UserMessage> messageList) {
        super(context, themeResId);
        mMsgHandler = new MessageHandler();
        mContext = context;
        this.messageList = messageList;
        divideMsg();
        initTotalTypeMsglist();
    }

    /**
     * Walks every summary row whose type equals mMsgType and sets only that type's unread field to
     * 0; rows of other types keep their counts.
     */
    private void setUnReadMsgToZero() {
        for (int i = 0; i < mTotalTypeMsgList.size(); i++) {
            if (mTotalTypeMsgList.get(i).mMsgType == mMsgType) {
                switch (mMsgType) {
                    case 0:
                        mTotalTypeMsgList.get(i).mSysUnReadMsgSize = 0;
                        break;
                    case 1:
                        mTotalTypeMsgList.get(i).mPerUnReadMsgSize = 0;
                        break;
                    case 2:
                        mTotalTypeMsgList.get(i).mGraUnReadMsgSize = 0;
                        break;
                    case 3:
                        mTotalTypeMsgList.get(i).mAcUnReadMsgSize = 0;
                        break;
                }
            }
        }
    }

    /**
     * Passes theme 0 to the main constructor.
     */
    public MessageDialog(@NonNull Context context, List<UserMessage> list) {
        this(context, 0, list);
    }

    /**
     * Skips the split and summary steps, so all lists stay empty and initView shows only the
     * no-data text.
     */
    protected MessageDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views and attaches listeners to them.
        setContentView(R.layout.dialog_message);
        initView();
        initEvent();
    }

    private void initEvent() {
        // Tapping the background image closes the dialog, which also runs the reload step in
        // dismiss.
        btnBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.this.dismiss();
            }
        });
        // An empty listener makes the panel consume taps so that they do nothing.
        mrelativelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void initView() {
        btnBg = (ImageView) findViewById(R.id.iv_rl_bg);
        mrelativelayout = (RelativeLayout) findViewById(R.id.message_rl_bg);
        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mNoDataTextView = (TextView) findViewById(R.id.no_data_text);
        mMsgListview = (ListView) findViewById(R.id.msg_list);
        findViewById(R.id.mark_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.this.dismiss();
            }
        });
        // With no summary rows there is nothing to browse, so the no-data text replaces the list
        // and no adapter is created.
        if (mTotalTypeMsgList == null || mTotalTypeMsgList.size() == 0) {
            mNoDataTextView.setVisibility(View.VISIBLE);
            mMsgListview.setVisibility(View.GONE);
        } else {
            mNoDataTextView.setVisibility(View.GONE);
            mMsgListview.setVisibility(View.VISIBLE);
            // The adapter is given an Activity, so the context passed to the constructor must be
            // one.
            adapter = new AdapterItemMessage((Activity) mContext);
            adapter.setmData(mTotalTypeMsgList, mIsTotal);
            mMsgListview.setAdapter(adapter);
            mMsgListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on rows of a single type's list do nothing; only the summary switches
                    // views.
                    if (!mIsTotal) {
                        return;
                    }
                    mIsTotal = false;
                    mBack.setVisibility(View.VISIBLE);
                    mTitle.setVisibility(View.VISIBLE);
                    UserMessage userMessage = mTotalTypeMsgList.get(position);
                    // Checked before the switch so the server is told only about groups that still
                    // have an unread item; for example, a group whose messages all have mIsRead 1
                    // sends nothing.
                    boolean hasUnReadMsg = hasUnreadMsg(userMessage.mMsgType);
                    String title = "";
                    mMsgType = userMessage.mMsgType;
                    switch (userMessage.mMsgType) {
                        case 0:
                            adapter.setmData(mSysMsgList, mIsTotal);
                            if (hasUnReadMsg) {
                                reportRead(mSysMsgList);
                            }
                            title = MSG_TYPE_0;
                            break;
                        case 1:
                            adapter.setmData(mPerMsgList, mIsTotal);
                            if (hasUnReadMsg) {
                                reportRead(mPerMsgList);
                            }
                            title = MSG_TYPE_1;
                            break;
                        case 2:
                            adapter.setmData(mGraderMsgList, mIsTotal);
                            if (hasUnReadMsg) {
                                reportRead(mGraderMsgList);
                            }
                            title = MSG_TYPE_2;
                            break;
                        case 3:
                            adapter.setmData(mAcMsgList, mIsTotal);
                            if (hasUnReadMsg) {
                                reportRead(mAcMsgList);
                            }
                            title = MSG_TYPE_3;
                            break;
                        default:
                            break;
                    }
                    // A type outside 0 to 3 sets no list and leaves the title as an empty pair of
                    // brackets.
                    mTitle.setText("【" + title + "】");
                }
            });
        }
    }

    /**
     * Returns true when at least one message of the given type has mIsRead 0; the scan does not
     * stop early, and a type outside 0 to 3 returns false.
     */
    private boolean hasUnreadMsg(int msgType) {
        boolean hasUnReadMsg = false;
        switch (msgType) {
            case 0:
                if (mSysMsgList != null) {
                    for (int i = 0; i < mSysMsgList.size(); i++) {
                        if (mSysMsgList.get(i).mIsRead == 0) {
                            hasUnReadMsg = true;
                        }
                    }
                }
                break;
            case 1:
                if (mPerMsgList != null) {
                    for (int i = 0; i < mPerMsgList.size(); i++) {
                        if (mPerMsgList.get(i).mIsRead == 0) {
                            hasUnReadMsg = true;
                        }
                    }
                }
                break;
            case 2:
                if (mGraderMsgList != null) {
                    for (int i = 0; i < mGraderMsgList.size(); i++) {
                        if (mGraderMsgList.get(i).mIsRead == 0) {
                            hasUnReadMsg = true;
                        }
                    }
                }
                break;
            case 3:
                if (mAcMsgList != null) {
                    for (int i = 0; i < mAcMsgList.size(); i++) {
                        if (mAcMsgList.get(i).mIsRead == 0) {
                            hasUnReadMsg = true;
                        }
                    }
                }
                break;
        }
        return hasUnReadMsg;
    }

    /**
     * Builds a map from each message id to its mToAll value, so a repeated id keeps the value from
     * its last occurrence. It then hands the map, mMsgHandler and both codes to the activity, so
     * the context must be a MyElecBookActivity.
     */
    private void reportRead(List<UserMessage> mMsgList) {
        if (mMsgList == null) {
            return;
        }
        Map<String, Integer> msgMap = new HashMap<>();
        for (int i = 0; i < mMsgList.size(); i++) {
            UserMessage userMessage = mMsgList.get(i);
            msgMap.put(userMessage.mMsgId, userMessage.mToAll);
        }

        ((MyElecBookActivity) mContext).reportRead(msgMap, mMsgHandler, REPORT_MESSAGE_READ_SUCCESS, REPORT_MESSAGE_READ_FAILED);
    }

    /**
     * Receives the outcome of reportRead. On success it reads the string stored under HttpResponse
     * and clears the current type's unread count only when returnCode is 0; JSON that can't be
     * parsed, or that lacks returnCode, is printed and leaves the counts unchanged.
     */
    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REPORT_MESSAGE_READ_SUCCESS) {
                String response = msg.getData().getString("HttpResponse");
                Log.d(TAG, "reportRead : response = " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int returnCode = jsonObject.getInt("returnCode");
                    if (returnCode == 0) {
                        setUnReadMsgToZero();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: types 0, 0, 2 with mIsRead 0, 1, 0 give two system messages with one unread and one
     * class message with one unread; types outside 0 to 3 are dropped.
     */
    private void divideMsg() {
        if (messageList == null || messageList.size() == 0) {
            return;
        }
        for (int i = 0; i < messageList.size(); i++) {
            UserMessage userMessage = messageList.get(i);
            switch (userMessage.mMsgType) {
                case 0:
                    mSysMsgList.add(userMessage);
                    if (userMessage.mIsRead == 0) {
                        mSysUnReadMsgSize++;
                    }
                    break;
                case 1:
                    mPerMsgList.add(userMessage);
                    if (userMessage.mIsRead == 0) {
                        mPerUnReadMsgSize++;
                    }
                    break;
                case 2:
                    mGraderMsgList.add(userMessage);
                    if (userMessage.mIsRead == 0) {
                        mGradeUnReadMsgSize++;
                    }
                    break;
                case 3:
                    mAcMsgList.add(userMessage);
                    if (userMessage.mIsRead == 0) {
                        mAcUnReadMsgSize++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Summary order is system, personal, activity, then class. Each row is the first message of
     * its list, so its unread field is written onto that shared object.
     */
    private void initTotalTypeMsglist() {
        if (mSysMsgList != null && mSysMsgList.size() > 0) {
            UserMessage userMessage = mSysMsgList.get(0);
            userMessage.mSysUnReadMsgSize = mSysUnReadMsgSize;
            mTotalTypeMsgList.add(userMessage);
        }

        if (mPerMsgList != null && mPerMsgList.size() > 0) {
            UserMessage userMessage = mPerMsgList.get(0);
            userMessage.mPerUnReadMsgSize = mPerUnReadMsgSize;
            mTotalTypeMsgList.add(userMessage);
        }
        if (mAcMsgList != null && mAcMsgList.size() > 0) {
            UserMessage userMessage = mAcMsgList.get(0);
            userMessage.mAcUnReadMsgSize = mAcUnReadMsgSize;
            mTotalTypeMsgList.add(userMessage);
        }
        if (mGraderMsgList != null && mGraderMsgList.size() > 0) {
            UserMessage userMessage = mGraderMsgList.get(0);
            userMessage.mGraUnReadMsgSize = mGradeUnReadMsgSize;
            mTotalTypeMsgList.add(userMessage);
        }
    }

    /**
     * After closing, a MyElecBookActivity context is flagged as returning from this dialog and
     * asked to load messages again; any other context gets only the plain dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (mContext instanceof MyElecBookActivity) {
            ((MyElecBookActivity) mContext).setmIsBackFromMessageDialog(true);
            ((MyElecBookActivity) mContext).loadUserMessage();
        }
    }

    /**
     * The size is applied after super.show so it overrides the window's attributes; the width and
     * height come from Util.dp2px with 518 and 301.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        int width = Util.dp2px(mContext, 518);
        int height = Util.dp2px(mContext, 301);
        attributes.width = width;
        attributes.height = height;
        getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            mIsTotal = true;
            mBack.setVisibility(View.INVISIBLE);
            mTitle.setVisibility(View.INVISIBLE);
            adapter.setmData(mTotalTypeMsgList, mIsTotal);
        }
    }
}
