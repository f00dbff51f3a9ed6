/*
 * Enumerates the recording file formats; m4a is the only constant.
 */
package com.talsatec.library;

/**
 * 录音文件格式
 */
public enum TalsaTecAudioFormat {
	m4a
}
