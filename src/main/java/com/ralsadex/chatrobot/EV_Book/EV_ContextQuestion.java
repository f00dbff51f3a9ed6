/*
 * Describes one context question asked about a page: the prompt text, audio and picture, its
 * keywords, the expected answer, and the child's possible answers as text and audio keyword
 * arrays. ctxQuestionBelongPage and ctxQuestionNo place it within the book. The accessors keep and
 * return arrays and lists by reference.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

/**
 * @ClassName     EV_ContextQuestion
 * @Describe      电子纸内容 删减后的页面上下文问答Model
 * @Details       电子纸内容 删减后的页面上下文问答Model
 */
public class EV_ContextQuestion {
	/**
	 * Kept as a String, while the sequence number ctxQuestionNo is an int.
	 */
	private String ctxQuestionId;
	private int ctxQuestionNo;//页面情景问答序号
	private List<EV_KeyWord> ctxQuestionWords_Q;//页面情景问答关键词
	private String ctxQuestionAnswer;//答案
	private String ctxQuestionAnswerAudio;//答案音频
	private int ctxQuestionBelongPage ;//所属页面ID
	/**
	 * Defaults to 0 when never set, which under the coding in the comment is the parent role, so
	 * an unfilled question reads as parent rather than teacher.
	 */
	private int ctxQuestionRoleType;//ChatBot角色类型 0代表父母 1代表老师
	private String ctxQuestionString;//页面情景问答文字
	private String ctxQuestionAudioUrl;//页面情节问答音频
	private String ctxQuestionTipsPic;//页面情景问答图片
	private String ctxQuestionTipsString;//页面情景问答提示音频
	/**
	 * The text and audio answer arrays are set separately, and nothing here checks that they line
	 * up or are non-null.
	 */
	private String ctxQuestionAnswerList[];//页面情景问答孩子可能回答的文本关键词集合(分词后的结果)
	private String ctxAudioQuestionAnswerList[];//页面情节问答孩子可能回答的音频关键词集合
    /**
     * Like the role, this defaults to 0 if never set, which under its comment's coding is the
     * negative-answer mode.
     */
    private int  ctxQuestionRelation;//孩子回答所对应的正确回答方式 1代表肯定回答(Y,N只能选其中一个作为答案) 0代表否定回答(Y,N都必须选中才算对)
    private String ctxQuestionKeyword;//页面情境问答关键词 暂时包括“难了”“看不懂”“不会”
	
    public String getCtxQuestionKeyword() {
		return ctxQuestionKeyword;
	}
	public void setCtxQuestionKeyword(String ctxQuestionKeyword) {
		this.ctxQuestionKeyword = ctxQuestionKeyword;
	}
	public int getCtxQuestionRelation() {
		return ctxQuestionRelation;
	}
	public void setCtxQuestionRelation(int ctxQuestionRelation) {
		this.ctxQuestionRelation = ctxQuestionRelation;
	}
	/**
	 * Returns the stored array itself, so writing into it changes this question's answer list.
	 */
	public String[] getCtxQuestionAnswerList() {
		return ctxQuestionAnswerList;
	}
	public void setCtxQuestionAnswerList(String[] ctxQuestionAnswerList) {
		this.ctxQuestionAnswerList = ctxQuestionAnswerList;
	}
	/**
	 * Returns the field ctxAudioQuestionAnswerList. The getter and setter put Audio after Question
	 * while the field puts it first, so lookups by field name must use the field's spelling.
	 */
	public String[] getCtxQuestionAudioAnswerList() {
		return ctxAudioQuestionAnswerList;
	}
	public void setCtxQuestionAudioAnswerList(String[] ctxAudioQuestionAnswerList) {
		this.ctxAudioQuestionAnswerList = ctxAudioQuestionAnswerList;
	}
	public String getCtxQuestionTipsPic() {
		return ctxQuestionTipsPic;
	}
	public void setCtxQuestionTipsPic(String ctxQuestionTipsPic) {
		this.ctxQuestionTipsPic = ctxQuestionTipsPic;
	}
	public String getCtxQuestionTipsString() {
		return ctxQuestionTipsString;
	}
	public void setCtxQuestionTipsString(String ctxQuestionTipsString) {
		this.ctxQuestionTipsString = ctxQuestionTipsString;
	}
	public String getCtxQuestionAnswer() {
		return ctxQuestionAnswer;
	}
	public void setCtxQuestionAnswer(String ctxQuestionAnswer) {
		this.ctxQuestionAnswer = ctxQuestionAnswer;
	}
	public String getCtxQuestionAnswerAudio() {
		return ctxQuestionAnswerAudio;
	}
	public void setCtxQuestionAnswerAudio(String ctxQuestionAnswerAudio) {
		this.ctxQuestionAnswerAudio = ctxQuestionAnswerAudio;
	}
	public int getCtxQuestionRoleType() {
		return ctxQuestionRoleType;
	}
	public void setCtxQuestionRoleType(int ctxQuestionRoleType) {
		this.ctxQuestionRoleType = ctxQuestionRoleType;
	}
	public int getCtxQuestionBelongPage() {
		return ctxQuestionBelongPage;
	}
	public void setCtxQuestionBelongPage(int ctxQuestionBelongPage) {
		this.ctxQuestionBelongPage = ctxQuestionBelongPage;
	}
	public String getCtxQuestionString() {
		return ctxQuestionString;
	}
	public void setCtxQuestionString(String ctxQuestionString) {
		this.ctxQuestionString = ctxQuestionString;
	}
	public String getCtxQuestionAudioUrl() {
		return ctxQuestionAudioUrl;
	}
	public void setCtxQuestionAudioUrl(String ctxQuestionAudioUrl) {
		this.ctxQuestionAudioUrl = ctxQuestionAudioUrl;
	}
	public String getCtxQuestionId() {
		return ctxQuestionId;
	}
	public void setCtxQuestionId(String ctxQuestionId) {
		this.ctxQuestionId = ctxQuestionId;
	}
	public int getCtxQuestionNo() {
		return ctxQuestionNo;
	}
	public void setCtxQuestionNo(int ctxQuestionNo) {
		this.ctxQuestionNo = ctxQuestionNo;
	}
	public List<EV_KeyWord> getCtxQuestionWords_Q() {
		return ctxQuestionWords_Q;
	}
	public void setCtxQuestionWords_Q(List<EV_KeyWord> ctxQuestionWords_Q) {
		this.ctxQuestionWords_Q = ctxQuestionWords_Q;
	}
	
}
