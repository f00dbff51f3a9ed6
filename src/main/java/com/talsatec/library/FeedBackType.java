/*
 * Two feedback levels, simple before detail; the constants carry no data.
 */
package com.talsatec.library;

/**
 * 评测结果反馈的详细程度
 */
public enum FeedBackType {
	simple,
	detail
}
