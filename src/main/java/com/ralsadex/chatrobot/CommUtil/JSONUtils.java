/*
 * Wraps org.json getters so that a missing key, wrong type or out-of-range index yields a default
 * instead of an exception: an empty JSONObject or JSONArray, an empty string, 0, 0.0 or false.
 * Callers therefore cannot tell an absent value from a stored default.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * to simplify the JSONObject and JSONArray usage
 */
public class JSONUtils {

    private static final String TAG = "JSONUtils";

    /**
     * Only JSONException is caught here, unlike the other getters, which catch every Exception, so
     * a null jsonArray throws instead of returning an empty object.
     */
    public static JSONObject getJsonObject(JSONArray jsonArray, int position) {
        try {
            return jsonArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static JSONObject getJsonObject(JSONObject json, String name) {
        try {
            return json.getJSONObject(name);
        }catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONArray getJsonArray(JSONArray jsonArray, int position) {
        try {
            return jsonArray.getJSONArray(position);
        }catch (Exception e) {
            return new JSONArray();
        }
    }

    public static JSONArray getJsonArray(JSONObject json, String name) {
        try {
            return json.getJSONArray(name);
        }catch (Exception e) {
            return new JSONArray();
        }
    }

    public static String getString(JSONObject json, String name) {
        try {
            return json.getString(name);
        }catch(Exception e){
            return "";
        }
    }

    /**
     * For example, {"n":"x"} gives 0 for "n", the same result as a missing "n".
     */
    public static int getInt(JSONObject json, String name) {
        try {
            return json.getInt(name);
        }catch(Exception e){
            return 0;
        }
    }

    public static double getDouble(JSONObject jsonObject,String name){

        try {
            return  jsonObject.getDouble(name);
        }catch(Exception e){
            return  0.0;
        }
    }

    /**
     * Failures are logged before returning false; the other getters return their default silently.
     */
    public static boolean getBoolean(JSONObject json, String name) {
        try {
            return json.getBoolean(name);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return false;
    }
}
