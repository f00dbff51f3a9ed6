/*
 * Holds one page of an e-book: picture, full text and audio, the text split into sentences with
 * parallel Chinese translation and audio arrays, the page number, its chat contexts and its
 * keywords. EV_Book holds these in pageList and also uses one for combined chat content.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

/**
 * @ClassName     EV_Page
 * @Describe      电子纸内容 每页内容的Model
 * @Details       电子纸内容 每页内容的Model
 */
public class EV_Page {
	private String pagePic;//页面图片url
	private String pageText;//页面文字
	private String pageTextAudio;//页面文字音频
	/**
	 * The four split-text arrays pair up by index per their comments, yet each is set separately
	 * and nothing checks that their lengths match. An index valid for one array may therefore
	 * overrun another.
	 */
	private String pageTextArray[];//分词后的句子
	private String pageTextArrayCN[];//对应分词的中文翻译
	private String pageTextAudioArray[];//分词后句子的音频
	private String pageTextAudioArrayCN[];//对应分词的中文音频翻译
	/**
	 * Defaults to 0 if never set. EV_PageContext and EV_ContextQuestion record their page
	 * separately, and nothing here ties those values to this one.
	 */
	private int pageNo;//页码
	List<EV_PageContext> listPageContexts;//页面情景问答
	List<EV_KeyWord> listWords_P;//页面关键词集合
	
	public String[] getPageTextAudioArrayCN() {
		return pageTextAudioArrayCN;
	}
	public void setPageTextAudioArrayCN(String[] pageTextAudioArrayCN) {
		this.pageTextAudioArrayCN = pageTextAudioArrayCN;
	}
	public void setPageTextArrayCN(String[] pageTextArrayCN) {
		this.pageTextArrayCN = pageTextArrayCN;
	}
	public String[] getPageTextArrayCN() {
		return pageTextArrayCN;
	}
	public String[] getPageTextArray() {
		return pageTextArray;
	}
	public void setPageTextArray(String[] pageTextArray) {
		this.pageTextArray = pageTextArray;
	}
	public String[] getPageTextAudioArray() {
		return pageTextAudioArray;
	}
	public void setPageTextAudioArray(String[] pageTextAudioArray) {
		this.pageTextAudioArray = pageTextAudioArray;
	}
	public String getPageText() {
		return pageText;
	}
	public void setPageText(String pageText) {
		this.pageText = pageText;
	}
	public String getPageTextAudio() {
		return pageTextAudio;
	}
	public void setPageTextAudio(String pageTextAudio) {
		this.pageTextAudio = pageTextAudio;
	}
	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public List<EV_PageContext> getListPageContexts() {
		return listPageContexts;
	}
	public void setListPageContexts(List<EV_PageContext> listPageContexts) {
		this.listPageContexts = listPageContexts;
	}
	public List<EV_KeyWord> getListWords_P() {
		return listWords_P;
	}
	public void setListWords_P(List<EV_KeyWord> listWords_P) {
		this.listWords_P = listWords_P;
	}
	public String getPagePic() {
		return pagePic;
	}
	public void setPagePic(String pagePic) {
		this.pagePic = pagePic;
	}

	 

}
