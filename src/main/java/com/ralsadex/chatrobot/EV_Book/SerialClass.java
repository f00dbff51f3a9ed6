/*
 * Pairs an integer series id with its display name, mirroring AgeLevel. Both fields are 0 and null
 * until set.
 */
package com.ralsadex.chatrobot.EV_Book;

public class SerialClass{
	int SeriesId;
	String SeriesName;
	public String getSeriesName() {
		return SeriesName;
	}
	public void setSeriesName(String seriesName) {
		SeriesName = seriesName;
	}
	public int getSeriesId() {
		return SeriesId;
	}
	public void setSeriesId(int seriesId) {
		SeriesId = seriesId;
	}
}
