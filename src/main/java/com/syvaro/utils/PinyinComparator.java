/*
 * Orders cities by their sort letters for the indexed list, with "#" always last. Any other two
 * strings are ordered by String.compareTo, so "A" comes before "B".
 */
package com.syvaro.utils;

import java.util.Comparator;

import com.syvaro.entity.CityEntity;

/**
 * 按拼音首字母排序, with "#" after the letters.
 */
public class PinyinComparator implements Comparator<CityEntity> {

	@Override
	public int compare(CityEntity o1, CityEntity o2) {
		if (o1.getSortLetters().equals(o2.getSortLetters())) {
			return 0;
		} else if (o1.getSortLetters().equals("#")) {
			return 1;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		}
		return o1.getSortLetters().compareTo(o2.getSortLetters());
	}
}
