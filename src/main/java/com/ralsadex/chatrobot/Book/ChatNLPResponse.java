package com.ralsadex.chatrobot.Book;

import com.ralsadex.chatrobot.EV_Book.EV_ChatNLPResponse;

/**
 * 闲聊 nlp 接口的返回，与 EV_Book.EV_ChatNLPResponse 相同
 */
public class ChatNLPResponse extends EV_ChatNLPResponse {
}
