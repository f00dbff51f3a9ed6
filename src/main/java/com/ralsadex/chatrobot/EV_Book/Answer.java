package com.ralsadex.chatrobot.EV_Book;

/**
 * 问题的一个答案（EV_BookTools 中只作为未填充列表的元素类型）
 */
public class Answer {
}
