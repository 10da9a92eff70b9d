/*
 * Feeds a list view with city rows. getView inflates a row or reuses a recycled one, puts the city
 * name in the title and its sortLetters in a catalog header, and lets showCatalog decide whether
 * that header shows. updateListView swaps in a new list and asks the view to redraw, so later
 * counts and rows come from that list.
 */
package com.syvaro.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvaro.activity.R;
import com.syvaro.entity.CityEntity;

/**
 * 城市搜索结果列表: one row per city, in the order of the list it is given.
 */
public class SearchCityChooseAdapter extends BaseAdapter {

	protected Context context;
	protected List<CityEntity> list;

	public SearchCityChooseAdapter(Context context, List<CityEntity> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to that list show at the next
	 * redraw.
	 */
	public void updateListView(List<CityEntity> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.city_choose_item, parent, false);
		}
		TextView catalog = (TextView) convertView.findViewById(R.id.city_info_catalog);
		// Visibility is set on every call because a recycled row may still carry the header state
		// of another position.
		catalog.setVisibility(showCatalog(position) ? View.VISIBLE : View.GONE);
		catalog.setText(list.get(position).getSortLetters());
		((TextView) convertView.findViewById(R.id.city_info_title)).setText(list.get(position).getName());
		return convertView;
	}

	/** 搜索结果不分组 */
	protected boolean showCatalog(int position) {
		return false;
	}
}
