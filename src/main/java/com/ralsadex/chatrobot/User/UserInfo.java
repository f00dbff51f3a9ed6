/*
 * Holds one user's profile and statistics as plain fields with guest defaults. It also provides
 * three helpers: loading the head icon bitmap, resetting the fields on logout, and counting whole
 * days between two timestamp strings. Setters are filled by other code, such as
 * UserTools.extractUserInfo from a server JSON reply. getIconBitmap reads the current phone number
 * from MainApp, not from this object's phone field.
 */
package com.ralsadex.chatrobot.User;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UserInfo {
	private static final String TAG = "UserInfo";


	/**
	 * logoutResetDefault restores "guest", the same value getIconBitmap checks on MainApp to skip
	 * looking for a stored icon.
	 */
	private String phone = "guest";
	private String memberId; 
	private String nikeName = "宝贝";
	private int sex = 0; 
	private String birthday = "2016-1-1"; 
	private String picture;
	private String vipEndDate = ""; 
	private int isVip = 0; 
	private int vipDays = 0; 
	private int weekRedBooks = 0; 
	private int weekGotStars=0; 
	private int weekRankRise=0; 
	/**
	 * The defeat-opponent figures are doubles, unlike the other counters; UserTools reads the
	 * total with getDouble.
	 */
	private double weekDefeatOpponent=0;
	private int totalRedBooks = 0; 
	private int totalGotStars=0; 
	private int totalRankRise=0;
	private double totalDefeatOpponent=0; 

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getNikeName() {
		return nikeName;
	}

	public void setNikeName(String nikeName) {
		this.nikeName = nikeName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public int getIsVip() {
		return isVip;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public int getVipDays() {
		return vipDays;
	}
	
	public void setVipEndDate(String vipEndDate) {
		this.vipEndDate = vipEndDate;
	}
	
	public String getVipEndDate() {
		return vipEndDate;
	}

	public void setVipDays(int vipDays) {
		this.vipDays = vipDays;
	}

	public void setWeekGotStars(int weekGotStars) {
		this.weekGotStars = weekGotStars;
	}

	public int getWeekGotStars() {
		return weekGotStars;
	}

	public void setTotalGotStars(int totalGotStars) {
		this.totalGotStars = totalGotStars;
	}

	public int getTotalGotStars() {
		return totalGotStars;
	}

	public void setWeekRankRise(int weekRankRise) {
		this.weekRankRise = weekRankRise;
	}

	public int getWeekRankRise() {
		return weekRankRise;
	}
	
	public void setTotalRankRise(int totalRankRise) {
		this.totalRankRise = totalRankRise;
	}

	public int getTotalRankRise() {
		return totalRankRise;
	}

	public void setWeekDefeatOpponent(double weekDefeatOpponent) {
		this.weekDefeatOpponent = weekDefeatOpponent;
	}

	public double getWeekDefeatOpponent() {
		return weekDefeatOpponent;
	}

	public void setTotalDefeatOpponent(double totalDefeatOpponent) {
		this.totalDefeatOpponent = totalDefeatOpponent;
	}

	public double getTotalDefeatOpponent() {
		return totalDefeatOpponent;
	}

	public void setWeekRedBooks(int weekRedBooks) {
		this.weekRedBooks = weekRedBooks;
	}

	public int getWeekRedBooks() {
		return weekRedBooks;
	}

	public void setTotalRedBooks(int totalRedBooks) {
		this.totalRedBooks = totalRedBooks;
	}

	public int getTotalRedBooks() {
		return totalRedBooks;
	}

	public Bitmap getIconBitmap(Resources resources) 
	{
		MainApp app = MainApp.getInstance();
		Bitmap headBitmap = null;
		
		// Builds <files dir>/<phone number>/head_icon.jpg; for phone number 123 this is <files
		// dir>/123/head_icon.jpg.
		String pathString = app.getFilesDir().getAbsolutePath() + "/" + app.getPhoneNum() + "/" + "head_icon.jpg";
		
		// Guest users get the bundled default drawable; other users get their stored icon if the
		// file exists, and the same default otherwise.
		if (!app.getPhoneNum().equals("guest")) {

			File f = new File(pathString);
			FileInputStream fis = null;
			try {
				if (f.exists()) {
					fis = new FileInputStream(pathString);
					// BitmapFactory.decodeStream returns null for data it cannot decode, so the
					// result can be null even when the file exists.
					headBitmap = BitmapFactory.decodeStream(fis);
					fis.close();
				} else {
					headBitmap = BitmapFactory.decodeResource(resources,R.drawable.uc_head_dft);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A file that vanishes between the exists check and opening, or a read or close
				// failure, returns null rather than the default icon.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			headBitmap = BitmapFactory.decodeResource(resources,R.drawable.uc_head_dft);
		}
		return headBitmap;
	}

	/**
	 * Restores guest defaults for every field except picture and vipEndDate, which keep whatever
	 * the previous account set.
	 */
	public void logoutResetDefault(){
		phone = "guest";
		memberId = null; 
		nikeName = "宝贝";
		sex = 0; 
		birthday = "2018-1-1"; 
		isVip = 0; 
		vipDays = 0; 
		weekGotStars=0; 
		weekRedBooks = 0;
		weekDefeatOpponent=0.00; 
		weekRankRise=0; 
		totalGotStars=0;
		totalRedBooks = 0;
		totalDefeatOpponent=0.00; 
		totalRankRise=0;
	}
	
	
	/**
	 * Both strings must match yyyy-MM-dd HH:mm:ss in the default time zone; if either fails to
	 * parse the result is 0, the same as two times less than a day apart.
	 */
	public static int getDaysBetweenDate(String dateStr1,String dateStr2){
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    Date date1, date2;
	    Calendar c;
	    long ms1,ms2;
		try {
			date1 = format.parse(dateStr1);
			date2 = format.parse(dateStr2);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e(TAG, "date string format error");
			return 0;
		}
	    // The Calendar only supplies the logged year, month and day; ms1 and ms2 equal the parsed
	    // Dates' epoch milliseconds, and the logged month is zero-based.
	    c = Calendar.getInstance();
	    
	    //start date
	    c.setTime(date1);
		ms1 = c.getTimeInMillis();
		Log.e(TAG, "start time:");
		Log.e(TAG,""+c.get(Calendar.YEAR)+", "+ c.get(Calendar.MONTH) + ", "+ c.get(Calendar.DAY_OF_MONTH));
		Log.e(TAG, "timeMs"+ms1);
		
		//end date
	    c.setTime(date2);
		ms2 = c.getTimeInMillis();
		Log.e(TAG, "end time:");
		Log.e(TAG,""+c.get(Calendar.YEAR)+", "+ c.get(Calendar.MONTH) + ", "+ c.get(Calendar.DAY_OF_MONTH));
		Log.e(TAG, "timeMs"+ms2);

		Log.e(TAG, "MS1:"+ms1+", MS2:"+ms2);
		// Divides the millisecond gap by 86,400,000 and truncates toward zero: 36 hours apart
		// gives 1, 23 hours gives 0, and a second time 36 hours earlier gives -1.
		return (int)((ms2-ms1)/(24*3600*1000));
	}
}
