/*
 * Holds one chat sentence for a page: its order on the page, the text, an array of audio
 * references, the page number it belongs to, a lead-in line for context questions, and the context
 * questions themselves.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

/**
 * @ClassName     EV_PageContext
 * @Describe      电子纸内容 每页内容的闲聊句子
 * @Details       电子纸内容 每页内容的闲聊句子
 */
public class EV_PageContext {
	int order;//当前闲聊句子在该页面的序列号
	String contextString;//当前页面的闲聊文字
	/**
	 * An array, so one sentence can carry several audio references; it is returned by reference.
	 */
	String[] contextAudioUrl;//当前页面的闲聊音频
	private int ctxBelongPage;//当前闲聊所属页面的页码
	private String ctxContextQuestionTips;//页面情景问答引导句话术
	public String getCtxContextQuestionTips() {
		return ctxContextQuestionTips;
	}
	public void setCtxContextQuestionTips(String ctxContextQuestionTips) {
		this.ctxContextQuestionTips = ctxContextQuestionTips;
	}
	/**
	 * Declared after the methods but still package-private, so classes in this package can set it
	 * without the setter.
	 */
	List<EV_ContextQuestion> listContextQuestion;//当前页面的情景问答
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getContextString() {
		return contextString;
	}
	public void setContextString(String contextString) {
		this.contextString = contextString;
	}
	public String[] getContextAudioUrl() {
		return contextAudioUrl;
	}
	public void setContextAudioUrl(String[] contextAudioUrl) {
		this.contextAudioUrl = contextAudioUrl;
	}
	public List<EV_ContextQuestion> getListContextQuestion() {
		return listContextQuestion;
	}
	public void setListContextQuestion(
			List<EV_ContextQuestion> listContextQuestion) {
		this.listContextQuestion = listContextQuestion;
	}
	public int getCtxBelongPage() {
		return ctxBelongPage;
	}
	public void setCtxBelongPage(int ctxBelongPage) {
		this.ctxBelongPage = ctxBelongPage;
	}
	
}
