/*
 * Feeds UserMessage entries to an AdapterView through BaseAdapter and uses a
 * RecyclerView.ViewHolder subclass only as a cache of row widgets stored in each row's tag.
 * setmData copies the list, records whether it is the summary list, and notifies observers.
 * getView then fills each row with the formatted creation time and the content. In summary mode
 * each row also shows a category label and the unread count for that category, picked from one of
 * four counters by mMsgType. Otherwise the label is removed and the count hidden.
 */
package com.ralsadex.chatrobot.View;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.DateUtil;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.data.UserMessage;

import java.util.ArrayList;
import java.util.List;

public class AdapterItemMessage extends BaseAdapter {
    private boolean mIsTotal;  //为true时显示消息类型与未读数量
    private Activity mActivity;
    private List<UserMessage> mMsgList;
    /**
     * Category labels for summary mode, chosen by mMsgType 0 to 3 in getView.
     */
    private static final String MSG_TYPE_0 = "系统通知";
    private static final String MSG_TYPE_1 = "个人动态";
    private static final String MSG_TYPE_2 = "班级消息";
    private static final String MSG_TYPE_3 = "活动通知";

    /**
     * Holds the four row TextViews so getView can reach them through the row's tag instead of
     * looking them up on every bind.
     */
    public static class UserMessageHolder extends RecyclerView.ViewHolder {
        public TextView mMsgCount;
        public TextView mMsgType;
        public TextView mMsgContent;
        public TextView mMsgCreateTime;

        public UserMessageHolder(View view) {
            super(view);
            mMsgCount = (TextView)view.findViewById(R.id.msg_count);
            mMsgType = (TextView)view.findViewById(R.id.msg_type);
            mMsgContent = (TextView)view.findViewById(R.id.msg_content);
            mMsgCreateTime = (TextView)view.findViewById(R.id.msg_create_time);
        }
    }

    /**
     * Copies the list, so later edits to the caller's list are not shown until the next call, and
     * refreshes the rows. A null list makes addAll throw.
     */
    public void setmData(List<UserMessage> data, boolean isTotalList) {
        if (mMsgList == null)
            mMsgList = new ArrayList<UserMessage>();
        mMsgList.clear();
        mMsgList.addAll(data);
        mIsTotal = isTotalList;
        notifyDataSetChanged();
    }

    public AdapterItemMessage(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        return mMsgList == null? 0 : mMsgList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the UserMessage at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserMessageHolder holder;
        // A row is inflated only when there is none to reuse, and a reused row already carries its
        // holder in the tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_message, null);
            holder = new UserMessageHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (UserMessageHolder)convertView.getTag() ;

        UserMessage msg = mMsgList.get(position);
        holder.mMsgCreateTime.setText(DateUtil.timeStamp2Date(msg.mMsgCreateTime));
        holder.mMsgContent.setText(msg.mMsgContent);
        // A TextView only runs a marquee while selected, so this lets long content scroll if the
        // layout uses marquee ellipsizing.
        holder.mMsgContent.setSelected(true);
        if (mIsTotal) {
            String s = "";
            holder.mMsgType.setVisibility(View.VISIBLE);
            // Both views are made visible first because a reused row may have had them hidden.
            // Each case below hides the count again when its unread total is 0.
            holder.mMsgCount.setVisibility(View.VISIBLE);
            // mMsgType picks which of the four unread counters is shown. A type 2 row with
            // mGraUnReadMsgSize 5 reads 【班级消息】 with 5, and the other three counters are ignored. A
            // type outside 0 to 3 matches no case, so s stays empty and the label reads 【】.
            switch (msg.mMsgType) {
                case 0:
                    s = MSG_TYPE_0;
                    if (msg.mSysUnReadMsgSize == 0)
                        holder.mMsgCount.setVisibility(View.INVISIBLE);
                    else {
                        holder.mMsgCount.setVisibility(View.VISIBLE);
                        holder.mMsgCount.setText("" + msg.mSysUnReadMsgSize);
                    }
                    break;
                case 1:
                    s = MSG_TYPE_1;
                    if (msg.mPerUnReadMsgSize == 0)
                        holder.mMsgCount.setVisibility(View.INVISIBLE);
                    else {
                        holder.mMsgCount.setVisibility(View.VISIBLE);
                        holder.mMsgCount.setText("" + msg.mPerUnReadMsgSize);
                    }
                    break;
                case 2:
                    s = MSG_TYPE_2;
                    if (msg.mGraUnReadMsgSize == 0)
                        holder.mMsgCount.setVisibility(View.INVISIBLE);
                    else {
                        holder.mMsgCount.setVisibility(View.VISIBLE);
                        holder.mMsgCount.setText("" + msg.mGraUnReadMsgSize);
                    }
                    break;
                case 3:
                    s = MSG_TYPE_3;
                    if (msg.mAcUnReadMsgSize == 0)
                        holder.mMsgCount.setVisibility(View.INVISIBLE);
                    else {
                        holder.mMsgCount.setVisibility(View.VISIBLE);
                        holder.mMsgCount.setText("" + msg.mAcUnReadMsgSize);
                    }
                    break;
            }
            holder.mMsgType.setText("【" + s + "】");
        } else {
            // GONE removes the label's space from the layout, while INVISIBLE keeps room for the
            // count.
            holder.mMsgType.setVisibility(View.GONE);
            holder.mMsgCount.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
