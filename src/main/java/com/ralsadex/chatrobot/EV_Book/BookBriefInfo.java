/*
 * Holds one entry of the e-book list: id, name, summary, cover image references, publisher, age
 * level, VIP and series codes, and quiz counts. Several accessors use names that differ from the
 * fields they read and write, so bean-style property names and field names do not line up one to
 * one. BookDetailInfo extends it with related books.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.io.Serializable;

/**
 * @ClassName     BookBriefInfo
 * @Describe      电纸书列表数据Model
 * @Details       电纸书列表数据Model
 */
public class BookBriefInfo implements Serializable
{
	int book_id;
	String book_name;
	String book_summary_text;//简介
	String cover_small;//缩略图1
	String cover_small2;//缩略图2
	String cover_big;
	String press;
	int age_level;
	int is_vip;
	int book_series;
	int page_quiz;//单页测验的题目数目
	int all_quiz;//全部测验的题目数目
	String en_type;
	/**
	 * Starts at -1 rather than Java's default 0, so a record whose flag was never set can be told
	 * apart from one explicitly set to 0.
	 */
	int ready_flag = -1;
	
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
	
	public void setReady_flag(int ready_flag)
	{
		this.ready_flag = ready_flag;
	}
	public int getReady_flag()
	{
		return ready_flag;
	}
	/**
	 * Reads cover_small, not a field called cover_thumbnail1. Code that addresses the field by
	 * name must use cover_small, and the second thumbnail maps to cover_small2 the same way.
	 */
	public String getCover_thumbnail1() {
		return cover_small;
	}
	public void setCover_thumbnail1(String cover_thumbnail1) {
		this.cover_small = cover_thumbnail1;
	}
	public String getCover_thumbnail2() {
		return cover_small2;
	}
	public void setCover_thumbnail2(String cover_thumbnail2) {
		this.cover_small2 = cover_thumbnail2;
	}
	/**
	 * Reads and writes age_level under the name book_age_level, so the accessor name and field
	 * name differ here too.
	 */
	public int getBook_age_level() {
		return age_level;
	}
	public void setBook_age_level(int book_age_level) {
		this.age_level = book_age_level;
	}

	public int getBook_id() {
		return book_id;
	}
	public void setBook_id(int book_id) {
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
	
	public String getPress()
	{
		return press;
	}
	public void setPress(String press)
	{
		this.press = press;
	}
	
	public String getCoverBig()
	{
		return cover_big;
	}
	public void setCoverBig(String cover_big)
	{
		this.cover_big = cover_big;
	}
	
	/**
	 * Exposes is_vip under the name VipType and returns the raw integer; no value range is checked
	 * here.
	 */
	public int getVipType()
	{
		return is_vip;
	}
	public void setVipType( int is_vip)
	{
		this.is_vip = is_vip ;
	}
	
	public int getBookSeries()
	{
		return book_series;
	}
	public void setBookSeries( int book_series)
	{
		this.book_series = book_series ;
	}

	
	
}
