/*
 * Declares four JNI methods with no Java bodies: two take an audio frame, rate and length and
 * return a boolean, and one returns a PageInfo.
 */
package com.ralsadex.chatrobot.CommUtil;

import com.ralsadex.chatrobot.Book.PageInfo;

public class InnerPageNative {
	public native boolean webRtcVad_Process_short(short[] audio_frame, int rate, int length);
	public native boolean webRtcVad_Process_byte(byte[] audio_frame, int rate,int length);
	public native boolean Native_IP_stubCreateFeatures(String file);
	public native PageInfo Native_IP_detectPageByMat(long matAddr, String conf, int page_numbers, String valid_pages);
}
