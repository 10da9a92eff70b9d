/*
 * Converts a string to pinyin one character at a time through pinyin4j. A single shared instance
 * is used, and its output format is fixed in the constructor to lower case without tone marks.
 * When a character has several readings, the first one in pinyin4j's array is used.
 */
package com.syvaro.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 汉字转拼音: each Chinese character becomes its (first) pinyin, lower case and without tones;
 * other characters stay as they are.
 */
public class CharacterParser {

	private static CharacterParser instance = new CharacterParser();
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static CharacterParser getInstance() {
		return instance;
	}

	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Characters that pinyin4j has no reading for, such as Latin letters and digits, give
			// null and are copied unchanged. When a conversion throws, the error is printed and
			// the character is kept as it is.
			buffer.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c));
		}
		return buffer.toString();
	}
}
