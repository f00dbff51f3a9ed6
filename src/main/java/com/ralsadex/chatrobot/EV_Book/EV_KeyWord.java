/*
 * Describes one keyword on a page: its text, audio and picture, an id and a sequence number kept
 * as strings, and the grid positions where it appears. A repeated word can have several positions.
 */
package com.ralsadex.chatrobot.EV_Book;

import com.ralsadex.chatrobot.Book.BaseGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName     EV_KeyWord
 * @Describe      电纸书的读取的关键词
 * @Details       电纸书的读取的关键词
 */
public class EV_KeyWord {

	private String word;//关键词
	private String word_audio;//关键词音频
	private String w_no;//页面关键词序号 相邻关键词不存在序号连续情况 
	private String w_id;//页面关键词ID 用于接口返回正确与错误的关键词id集合
	private String word_pic;//关键词图片url
	List<BaseGrid> word_pos;//关键词坐标 相同关键词坐标可能存在多个
	
	public String getW_id() {
		return w_id;
	}
	public void setW_id(String w_id) {
		this.w_id = w_id;
	}
	public String getW_no() {
		return w_no;
	}
	public void setW_no(String w_no) {
		this.w_no = w_no;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public String getWord_audio() {
		return word_audio;
	}
	public void setWord_audio(String word_audio) {
		this.word_audio = word_audio;
	}
	public String getWord_pic() {
		return word_pic;
	}
	public void setWord_pic(String word_pic) {
		this.word_pic = word_pic;
	}
	public List<BaseGrid> getWord_pos() {
		return word_pos;
	}
	/**
	 * Accepts only an ArrayList even though the getter returns List, so a caller holding another
	 * List type must copy it into an ArrayList first.
	 */
	public void setWord_pos(ArrayList<BaseGrid> word_pos) {
		this.word_pos = word_pos;
	}
	
}
