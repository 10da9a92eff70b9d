/*
 * Checks form input against fixed regular expressions. Every method returns false for null, and
 * Pattern.matches requires the whole text to match, not just part of it.
 */
package com.syvaro.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class MatchUtils {

	/** 姓名: 2 to 15 Chinese characters, a middle dot allowed between them. */
	public static boolean isUserName(String text) {
		// The trimmed text must be 2 to 15 characters: one first character, 0 to 13 middle ones
		// and one last one. A dot therefore cannot start or end the name.
		return text != null && Pattern.matches("[\\u4e00-\\u9fa5][\\u4e00-\\u9fa5·]{0,13}[\\u4e00-\\u9fa5]", text.trim());
	}

	/** 密码: at least 6 characters, no spaces. */
	public static boolean isPassword(String text) {
		// Unlike the name and ID checks, the text is not trimmed here, so a leading space fails.
		return text != null && Pattern.matches("\\S{6,}", text);
	}

	/** 身份证号: 15 digits, or 17 digits then a digit or X. */
	public static boolean isIDnumber(String text) {
		return text != null && Pattern.matches("\\d{15}|\\d{17}[\\dXx]", text.trim());
	}

	/** 标签号: exactly 10 digits. */
	public static boolean isTenDigits(String text) {
		return text != null && Pattern.matches("\\d{10}", text);
	}

	/** 价格: a whole number or one with up to 2 decimals. */
	public static boolean isPrice(String text) {
		return text != null && Pattern.matches("\\d+(\\.\\d{1,2})?", text.trim());
	}
}
