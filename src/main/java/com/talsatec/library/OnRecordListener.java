/*
 * Two callbacks marking where a recording begins and where it ends.
 */
package com.talsatec.library;

/**
 * 录音开始/结束的回调（TalsaTecSdk.setRecordListener）
 */
public interface OnRecordListener {
	void onBeginRecord();

	void onStopRecord();
}
