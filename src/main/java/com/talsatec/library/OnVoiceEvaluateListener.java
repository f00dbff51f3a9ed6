/*
 * Combines the record and evaluation callbacks into one four-method listener.
 */
package com.talsatec.library;

/**
 * 录音与评测的回调（TalsaTecSdk.setCallbackListener）
 */
public interface OnVoiceEvaluateListener {
	void onEvaluateCallback(String json);

	void onEvaluating();

	void onBeginRecord();

	void onStopRecord();
}
