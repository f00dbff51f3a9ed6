/*
 * Pairs an integer age-level id with its display name. Both fields are 0 and null until set.
 */
package com.ralsadex.chatrobot.EV_Book;

public class AgeLevel{
	int AgeId;
	String AgeName;
	
	public String getAgeName() {
		return AgeName;
	}
	public void setAgeName(String ageName) {
		AgeName = ageName;
	}
	public int getAgeId() {
		return AgeId;
	}
	public void setAgeId(int ageId) {
		AgeId = ageId;
	}
	
	
}
