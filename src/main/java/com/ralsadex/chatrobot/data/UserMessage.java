/*
 * Public-field record of one message with no behaviour; the last four fields hold unread counts.
 */
package com.ralsadex.chatrobot.data;

/**
 * 消息中心的一条消息；代表一类消息的行上另记该类的未读数
 */
public class UserMessage {
    public int mMsgType;
    public long mMsgCreateTime;
    public String mMsgContent;
    public int mIsRead;
    public String mMsgId;
    public String mReceiverId;
    public int mSubType;
    public int mToAll;

    public int mSysUnReadMsgSize;
    public int mPerUnReadMsgSize;
    public int mGraUnReadMsgSize;
    public int mAcUnReadMsgSize;
}
