/*
 * Copies fields from a server JSON reply into an existing UserInfo and returns that same object. A
 * nonzero returnCode returns it unchanged; every other key is optional, and only present keys
 * overwrite fields.
 */
package com.ralsadex.chatrobot.User;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTools {
	private static final String TAG = "UserTools";

	public static UserInfo extractUserInfo(UserInfo userInfo, String json) 
	{
		
		
		Log.e(TAG, "extractUserInfo:----------->" + json);
	
		// Malformed JSON, a missing returnCode or a wrongly typed value throws JSONException and
		// returns null, though setters called before the failure keep their changes.
		try{
			JSONObject obj = new JSONObject(json);
			int returnCode = obj.getInt("returnCode");
			if (returnCode != 0) {
				Log.e(TAG, "Fail for returnCode :" + obj.getInt("returnCode"));
				return userInfo;
			}

			
			if (obj.has("phone"))
				userInfo.setPhone(obj.getString("phone"));

			if (obj.has("memberId"))
				userInfo.setMemberId(obj.getString("memberId"));

			if (obj.has("nikeName"))
			userInfo.setNikeName(obj.getString("nikeName"));

			if (obj.has("sex"))
				userInfo.setSex(obj.getInt("sex"));

			if (obj.has("birthday"))
				userInfo.setBirthday(obj.getString("birthday"));

			if (obj.has("picture"))
			userInfo.setPicture(obj.getString("picture"));

			if (obj.has("vip"))
				userInfo.setIsVip(obj.getInt("vip"));
			
			if (obj.has("vipEndDate"))
				userInfo.setVipEndDate(obj.getString("vipEndDate"));
			Log.e(TAG,"VIP ="+userInfo.getIsVip());

			if (obj.has("vipDays"))
				userInfo.setVipDays(obj.getInt("vipDays"));

			// Server keys map to totals: bookNumbers to totalRedBooks, starNumbers to
			// totalGotStars, starDefeatOpponent to totalDefeatOpponent; no weekly field is read.
			if (obj.has("bookNumbers"))
				userInfo.setTotalRedBooks(obj.getInt("bookNumbers"));

			if (obj.has("starNumbers"))
				userInfo.setTotalGotStars(obj.getInt("starNumbers"));

			if (obj.has("starDefeatOpponent"))
				userInfo.setTotalDefeatOpponent(obj.getDouble("starDefeatOpponent"));
			
			return userInfo;
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
	}
}
