/*
 * Builds a fresh recording path under the app's private files directory, named by the current time
 * in milliseconds.
 */
package com.talsatec.library;

import android.content.Context;

import java.io.File;

/**
 * 录音文件路径
 */
public class HandleFileWhenRecord {

	/**
	 * 新录音文件的路径：<files>/talsatec/<时间戳>.m4a（目录不存在则创建）
	 */
	public static String generate_sDkFileName(Context context) {
		File dir = new File(context.getFilesDir(), "talsatec");
		// A false result, for example when the folder already exists, is ignored.
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + "." + TalsaTecAudioFormat.m4a.name()).getAbsolutePath();
	}
}
