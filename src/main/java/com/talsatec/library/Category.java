/*
 * Plain enum of the two test item types; the constants carry no data.
 */
package com.talsatec.library;

/**
 * 评测题型
 */
public enum Category {
	word,
	sentence
}
