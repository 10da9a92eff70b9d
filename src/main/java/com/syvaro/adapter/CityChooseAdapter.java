/*
 * Adds the letter-heading rule on top of SearchCityChooseAdapter, which holds the list.
 */
package com.syvaro.adapter;

import java.util.List;

import android.content.Context;

import com.syvaro.entity.CityEntity;

/**
 * 城市列表, grouped by the first letter of the pinyin: the first city of each letter shows the
 * letter above it.
 */
public class CityChooseAdapter extends SearchCityChooseAdapter {

	public CityChooseAdapter(Context context, List<CityEntity> list) {
		super(context, list);
	}

	/** 该字母的第一行, or -1 when no city is filed under it. */
	public int getPositionForSection(int section) {
		// A linear scan compares each first sort letter, as a char code, with section, so the list
		// has to be sorted by letter for the first match to head its block.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected boolean showCatalog(int position) {
		// With letters A, A, B at positions 0 to 2, positions 0 and 2 show a heading and position
		// 1 does not.
		return getPositionForSection(list.get(position).getSortLetters().charAt(0)) == position;
	}
}
