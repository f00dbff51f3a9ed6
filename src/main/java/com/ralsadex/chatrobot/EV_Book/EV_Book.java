/*
 * Holds the full content of one e-book: catalogue fields like those of BookBriefInfo, a resource
 * version and creation time, the ordered page list, and a page that gathers all chat content.
 * Unlike the list models, book_id is a String here, so ids need converting when matched against
 * BookBriefInfo's int ids. The accessors store and return references as given, with no checks and
 * no derived values.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

public class EV_Book {
	String book_id;
	String book_name;
	String cover;//封面大图
	String cover_small;//封面小图
	String cover_small2;//封面小图2
	String book_summary_text;//简介
	String book_summary_audio;//简介音频
	String press;
	String resource;//资源库版本
	String en_type;
	/**
	 * Kept as raw text; nothing here parses or orders it.
	 */
	String resource_create_time;
	
	int age_level;
	int is_vip;
	int book_series;
	
	/**
	 * Set on its own through setPage_count. Nothing here keeps it equal to the size of pageList,
	 * so the two can disagree if only one is updated.
	 */
	int page_count;
	int page_quiz;//单页测验的题目数目
	int all_quiz;//全部测验的题目数目
	
	/**
	 * summaryPage and chatPage start null and have no accessors here, so only code in this package
	 * can reach them directly.
	 */
	EV_Page summaryPage = null;
	EV_Page chatPage = null;//回忆句子的纯对话，不可作为展示使用
	EV_Page totalChatContent;//全部的闲聊内容集合，用于闲聊模式
	
	/**
	 * Stays null until setPageList is called. getPageList returns the stored list itself, so
	 * changes made through it alter the book's pages.
	 */
	List<EV_Page> pageList;
	
	public EV_Page getTotalChatContent() {
		return totalChatContent;
	}
	public void setTotalChatContent(EV_Page totalChatContent) {
		this.totalChatContent = totalChatContent;
	}
	
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getCover_small() {
		return cover_small;
	}
	public void setCover_small(String cover_small) {
		this.cover_small = cover_small;
	}
	public String getCover_small2() {
		return cover_small2;
	}
	public void setCover_small2(String cover_small2) {
		this.cover_small2 = cover_small2;
	}
	public int getIs_vip() {
		return is_vip;
	}
	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}
	public int getAge_level() {
		return age_level;
	}
	public void setAge_level(int age_level) {
		this.age_level = age_level;
	}
	public int getBook_series() {
		return book_series;
	}
	public void setBook_series(int book_series) {
		this.book_series = book_series;
	}
	public int getPage_quiz() {
		return page_quiz;
	}
	public void setPage_quiz(int page_quiz) {
		this.page_quiz = page_quiz;
	}
	public int getAll_quiz() {
		return all_quiz;
	}
	public void setAll_quiz(int all_quiz) {
		this.all_quiz = all_quiz;
	}
	public String getEn_type() {
		return en_type;
	}
	public void setEn_type(String en_type) {
		this.en_type = en_type;
	}
	public String getResource() {
		return resource;
	}
	public void setResource(String resource) {
		this.resource = resource;
	}
	public String getPress() {
		return press;
	}
	public void setPress(String press) {
		this.press = press;
	}
	public int getPage_count() {
		return page_count;
	}
	public void setPage_count(int page_count) {
		this.page_count = page_count;
	}
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getBook_name() {
		return book_name;
	}
	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}
	public String getBook_summary_text() {
		return book_summary_text;
	}
	public void setBook_summary_text(String book_summary_text) {
		this.book_summary_text = book_summary_text;
	}
	public String getBook_summary_audio() {
		return book_summary_audio;
	}
	public void setBook_summary_audio(String book_summary_audio) {
		this.book_summary_audio = book_summary_audio;
	}

	public List<EV_Page> getPageList() {
		return pageList;
	}
	public void setPageList(List<EV_Page> pageList) {
		this.pageList = pageList;
	}
	public String getResource_create_time() {
		return resource_create_time;
	}
	public void setResource_create_time(String resource_create_time) {
		this.resource_create_time = resource_create_time;
	}
}
