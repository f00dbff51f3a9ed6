/*
 * Three levels in rising order, so ordinal() rises with the level.
 */
package com.talsatec.library;

/**
 * 用户英语水平
 */
public enum EnglishLevel {
	beginner,
	intermediate,
	advanced
}
