/*
 * Bundles the two catalogue filter lists, age levels and series. The setters keep the caller's
 * list reference and the getters hand back that same reference, which is null until set.
 */
package com.ralsadex.chatrobot.EV_Book;

import java.util.List;

public class BookCategary {
	
	List<AgeLevel> ListAgeLevel;
	List<SerialClass> listSeriesClass;
	
	public List<AgeLevel> getListAgeLevel() {
		return ListAgeLevel;
	}
	public void setListAgeLevel(List<AgeLevel> listAgeLevel) {
		ListAgeLevel = listAgeLevel;
	}
	public List<SerialClass> getListSeriesClass() {
		return listSeriesClass;
	}
	public void setListSeriesClass(List<SerialClass> listSeriesClass) {
		this.listSeriesClass = listSeriesClass;
	}

}
