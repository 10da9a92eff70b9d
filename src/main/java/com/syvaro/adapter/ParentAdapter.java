/*
 * Remembers the open city of each province in openCities, because the nested city list is built or
 * reused anew each time getChildView runs. The expand and collapse listeners update that map and
 * resize the list, and getChildView reads the map back before sizing. Only one city per province
 * stays open, since expanding one collapses the others. citiesByProvince only decides whether a
 * province gets a nested list; the rows themselves come from each ParentEntity's childs.
 */
package com.syvaro.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.syvaro.activity.R;
import com.syvaro.entity.ChildEntity;
import com.syvaro.entity.ParentEntity;

/**
 * 省市区三级列表: each province row expands into one nested list of its cities, and a city row
 * of that list expands into its districts. Picking a district tells the listener the province,
 * city and district positions. The nested list is sized to its open rows, since a list inside a
 * list cannot measure itself.
 */
public class ParentAdapter extends BaseExpandableListAdapter {

	public interface OnChildTreeViewClickListener {
		void onClickPosition(int parentPosition, int groupPosition, int childPosition);
	}

	private Context context;
	private ArrayList<ParentEntity> parents;
	/**
	 * Keyed by province group name and used only to decide whether a province gets its nested
	 * list.
	 */
	private Map<String, String[]> citiesByProvince;
	/**
	 * Optional; with none set, district clicks are still consumed but nothing is reported.
	 */
	private OnChildTreeViewClickListener listener;
	/** 各省展开的城市 (province position → city position) */
	private Map<Integer, Integer> openCities = new HashMap<Integer, Integer>();

	public ParentAdapter(Context context, ArrayList<ParentEntity> parents,
			Map<String, String[]> citiesByProvince) {
		this.context = context;
		this.parents = parents;
		this.citiesByProvince = citiesByProvince;
	}

	public void setOnChildTreeViewClickListener(OnChildTreeViewClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getGroupCount() {
		return parents.size();
	}

	/** One nested city list per province that has cities. */
	@Override
	public int getChildrenCount(int groupPosition) {
		String[] cities = citiesByProvince.get(parents.get(groupPosition).getGroupName());
		// A null or empty array gives 0 children, so the province expands to nothing.
		return cities != null && cities.length > 0 ? 1 : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The single child is the province's whole city list, and childPosition is ignored.
		return parents.get(groupPosition).getChilds();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.parent_group_item, parent, false);
		}
		ParentEntity entity = parents.get(groupPosition);
		TextView tv = (TextView) convertView.findViewById(R.id.parentGroupTV);
		tv.setText(entity.getGroupName());
		tv.setTextSize(entity.getTextSize());
		convertView.setBackgroundColor(entity.getGroupColor());
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Reuses a recycled nested list when one is given, or else makes a new one. Either way the
		// adapter and listeners are replaced, so they capture this groupPosition.
		final ExpandableListView cityList = convertView instanceof ExpandableListView
				? (ExpandableListView) convertView : new ExpandableListView(context);
		final ArrayList<ChildEntity> cities = parents.get(groupPosition).getChilds();
		cityList.setAdapter(new ChildAdapter(cities));
		cityList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int cityPosition) {
				// Collapsing every other city keeps at most one city open per province, which the
				// single map entry relies on.
				for (int i = 0; i < cities.size(); i++) {
					if (i != cityPosition) {
						cityList.collapseGroup(i);
					}
				}
				// Stored after the loop, so a collapse fired by that loop cannot erase the new
				// city.
				openCities.put(groupPosition, cityPosition);
				resize(cityList, cities);
			}
		});
		cityList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int cityPosition) {
				// The entry is removed only when the closing city is the remembered one, so
				// collapsing another row leaves it in place.
				if (Integer.valueOf(cityPosition).equals(openCities.get(groupPosition))) {
					openCities.remove(groupPosition);
				}
				resize(cityList, cities);
			}
		});
		cityList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView list, View v, int cityPosition,
					int districtPosition, long id) {
				if (listener != null) {
					listener.onClickPosition(groupPosition, cityPosition, districtPosition);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
		// Restoring the remembered city keeps the open row when the outer list recycles or
		// rebuilds this view.
		Integer open = openCities.get(groupPosition);
		if (open != null) {
			cityList.expandGroup(open);
		}
		// Resizing after the restore makes the height count the districts that were just expanded.
		resize(cityList, cities);
		return cityList;
	}

	/** 按展开的行数设置高度: the city rows plus the districts of the open city. */
	private void resize(ExpandableListView cityList, ArrayList<ChildEntity> cities) {
		// Rows are the cities plus the districts of expanded cities, so 3 cities with one open
		// city of 5 districts give 8 rows.
		int rows = cities.size();
		for (int i = 0; i < cities.size(); i++) {
			if (cityList.isGroupExpanded(i)) {
				rows += cities.get(i).getChildNames().size();
			}
		}
		// Each row counts as the dimen height plus one divider, so 8 rows of 40 px with 1 px
		// dividers make the list 328 px high. Every row is assumed to have this same height.
		int rowHeight = context.getResources().getDimensionPixelSize(R.dimen.parent_expandable_list_height)
				+ cityList.getDividerHeight();
		// AbsListView params are used because the nested list sits as a row inside the outer list.
		cityList.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rows * rowHeight));
	}

	/** 城市 → 区县 */
	private class ChildAdapter extends BaseExpandableListAdapter {
		private ArrayList<ChildEntity> cities;

		ChildAdapter(ArrayList<ChildEntity> cities) {
			this.cities = cities;
		}

		@Override
		public int getGroupCount() {
			return cities.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The district rows come from each city's child-name list.
			return cities.get(groupPosition).getChildNames().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return cities.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return cities.get(groupPosition).getChildNames().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.child_group_item, parent, false);
			}
			ChildEntity entity = cities.get(groupPosition);
			TextView tv = (TextView) convertView.findViewById(R.id.childGroupTV);
			tv.setText(entity.getGroupName());
			tv.setTextSize(entity.getTextSize());
			convertView.setBackgroundColor(entity.getGroupColor());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.child_child_item, parent, false);
			}
			((TextView) convertView.findViewById(R.id.childChildTV))
					.setText(cities.get(groupPosition).getChildNames().get(childPosition));
			return convertView;
		}
	}
}
