/*
 * Callback pair for one evaluation: a progress signal and the result as JSON text.
 */
package com.talsatec.library;

/**
 * 单次评测的回调（TalsaTecSdk.doEvaluating(OnEvaluateListener)）
 */
public interface OnEvaluateListener {
	void onEvaluateCallback(String json);

	void onEvaluating();
}
