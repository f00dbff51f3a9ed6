/*
 * Extends the list-entry model with related books, each a BookBriefInfo, and inherits every brief
 * field, including the -1 default of ready_flag.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.io.Serializable;
import java.util.List;

public class BookDetailInfo extends BookBriefInfo implements Serializable
{
	List<BookBriefInfo> listRelatedBooks;

	public List<BookBriefInfo> getListRelatedBooks() {
		return listRelatedBooks;
	}

	public void setListRelatedBooks(List<BookBriefInfo> listRelatedBooks) {
		this.listRelatedBooks = listRelatedBooks;
	}
}
