/*
 * Two locale-style constants; name() returns them as written, for example en_us.
 */
package com.talsatec.library;

/**
 * 评测语言
 */
public enum Language {
	en_us,
	en_gb
}
