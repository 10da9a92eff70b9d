/*
 * Lets the user pick a province, city and district from a two-level expandable list, then returns
 * the names and their codes to the caller through setResult. onCreate must call getData, loadData
 * and initWidget in that order. getData parses the area.txt asset into province, city, district
 * and code maps, and loadData turns them into group entities for the adapter. initWidget builds
 * the list and opens the group of the located province. Expanding a group collapses all others and
 * restyles it; tapping a district looks up the city's codes in a JSON string resource and
 * finishes.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.ParentAdapter;
import com.syvaro.entity.ChildEntity;
import com.syvaro.entity.CityEntity;
import com.syvaro.entity.ParentEntity;
import com.syvaro.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class AdministrativeDivisionChooseActivity extends Activity implements ExpandableListView.OnGroupExpandListener,ParentAdapter.OnChildTreeViewClickListener,ExpandableListView.OnGroupClickListener,View.OnClickListener,ExpandableListView.OnGroupCollapseListener {

	private ExpandableListView eList;
	
	private ArrayList<ParentEntity> parents;
	private ParentAdapter adapter;
	private ImageView back_title_img;
	
	public static boolean firstFlag = false;

	/**
	 * Province names in the parsed map's iteration order; list group indices follow this array
	 * because loadData builds parents in the same order.
	 */
	protected String[] mProvinceDatas;
	/**
	 * The maps are keyed by joined names: cities by province, districts by province+city, and each
	 * district's value by province+city+district, so "P", "C" and "D" give the key "PCD".
	 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
	
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_administrative_division);
		getData();
		loadData();
		initWidget();
	}

	private void initWidget() {
		back_title_img = (ImageView) findViewById(R.id.back_title_img);
		back_title_img.setOnClickListener(this);
		initEList();
		// Uses the province array index as the group index, which matches because parents was
		// built in that order.
		if (Utils.aMapLocation != null) {
			for (int i = 0; i < mProvinceDatas.length; i++) {
				if (Utils.aMapLocation.getProvince().equals(mProvinceDatas[i])) {
					eList.setSelectedGroup(i);
					eList.expandGroup(i);
					break;
				}
			}
		}
	}

	 /**
     * 解析省市区的JSON数据
     */

    private void getData() {
    	// read file to string
      String json = getDataFromTxt("area.txt");
      
      // convert json to class
      Gson gson = new Gson();
      // The asset is a three-level object of province, then city, then district mapped to a value;
      // it is read as HashMaps, so provinces, cities and districts follow HashMap iteration order,
      // not file order.
      HashMap<String, HashMap<String, HashMap<String, String>>> areaEntity = gson.fromJson(json, new TypeToken<HashMap<String, HashMap<String, HashMap<String, String>>>>(){}.getType());
      
     Iterator<?> provinceIter1 = areaEntity.entrySet().iterator();

      mProvinceDatas = new String[areaEntity.size()];
      int i = 0;
      while (provinceIter1.hasNext()) {
       Map.Entry<String, HashMap<String, HashMap<String, String>>> STEntry = (Map.Entry<String, HashMap<String, HashMap<String, String>>>) provinceIter1
         .next();
       mProvinceDatas[i] = STEntry.getKey();

       HashMap<String, HashMap<String, String>> citisMap = STEntry.getValue();

       Iterator<?> citisIter1 = citisMap.entrySet().iterator();

       String[] citis = new String[citisMap.size()];
       int i2 = 0;
       while (citisIter1.hasNext()) {
        Map.Entry<String, HashMap<String, String>> CTentry = (Map.Entry<String, HashMap<String, String>>) citisIter1
          .next();
        citis[i2] = CTentry.getKey();
        HashMap<String, String> district = CTentry.getValue();
        Iterator<?> districts = district.entrySet().iterator();
        String[] dis = new String[district.size()];
        int i3 = 0;
        while (districts.hasNext()) {
         Map.Entry<String, String> distric = (Map.Entry<String, String>) districts
           .next();
         dis[i3] = distric.getKey();
         // The counters i, i2 and i3 index the arrays being filled, advancing in step with their
         // iterators.
         mZipcodeDatasMap.put(mProvinceDatas[i] + citis[i2] + dis[i3], distric.getValue());
         i3++;
        }

        mDistrictDatasMap.put(mProvinceDatas[i] + citis[i2], dis);
        i2++;
       }

       mCitisDatasMap.put(mProvinceDatas[i], citis);
       i++;
      }

         }
    
	 private void loadData() {
		parents = new ArrayList<ParentEntity>();
		for (int i = 0; i < mProvinceDatas.length; i++) {
			ParentEntity parent = new ParentEntity();
			parent.setGroupName(mProvinceDatas[i]);
			parent.setGroupColor(Color.parseColor("#edecec"));
			parent.setTextSize(16);
			ArrayList<ChildEntity> childs = new ArrayList<ChildEntity>();
			String[] citis = mCitisDatasMap.get(mProvinceDatas[i]);
			for (int j = 0; j < citis.length; j++) {
				ChildEntity child = new ChildEntity();
				child.setGroupName(citis[j]);
				child.setGroupColor(Color.parseColor("#edecec"));
				child.setTextSize(16);
				String[] DistrictDatas = mDistrictDatasMap.get(mProvinceDatas[i] + citis[j]);
				ArrayList<String> childNames = new ArrayList<String>();
				for (int k = 0; k < DistrictDatas.length; k++) {
					childNames.add(DistrictDatas[k]);
				}
				child.setChildNames(childNames);
				childs.add(child);
			}
			parent.setChilds(childs);
			parents.add(parent);
		}
		// Moves the located city to the top of its province. Adding at 0 shifts the match from j
		// to j+1, which is then removed: for [X, Y, Z] with Y at 1, add gives [Y, X, Y, Z] and
		// remove(2) gives [Y, X, Z].
		if (Utils.aMapLocation != null) {
			for (int i = 0; i < parents.size(); i++) {
				if (parents.get(i).getGroupName().equals(Utils.aMapLocation.getProvince())) {
					ArrayList<ChildEntity> childEntities = parents.get(i).getChilds();
					for (int j = 0; j < childEntities.size(); j++) {
						if (childEntities.get(j).getGroupName().equals(Utils.aMapLocation.getCity())) {
							childEntities.add(0, childEntities.get(j));
							childEntities.remove(j+1);
							break;
						}
					}
					break;
				}
			}
		}
	}

	private void initEList() {
		eList = (ExpandableListView) findViewById(R.id.eList);
		eList.setOnGroupClickListener(this);
		eList.setOnGroupExpandListener(this);
		eList.setOnGroupCollapseListener(this);
		adapter = new ParentAdapter(mContext, parents,mCitisDatasMap);
		eList.setAdapter(adapter);
		adapter.setOnChildTreeViewClickListener(this);
	}
	
	@Override
	public void onClickPosition(int parentPosition, int groupPosition,
			int childPosition) {
		
		Gson gson = new Gson();
		
		// The city list from the string resource supplies the province and city codes. It is
		// matched by city name only; if no entry matches, nothing is returned and the screen stays
		// open.
		List<CityEntity> cityList = gson.fromJson(getString(R.string.city_json),new TypeToken<List<CityEntity>>(){}.getType());
		
		String childName = parents.get(parentPosition).getChilds().get(groupPosition).getChildNames().get(childPosition);
		
		String provinceName = parents.get(parentPosition).getGroupName();
		String cityName = parents.get(parentPosition).getChilds().get(groupPosition).getGroupName();
		for (CityEntity cityEntity : cityList) {
			if(cityEntity.getName().equals(cityName)){
				Intent callBackIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("provinceName", provinceName);
				bundle.putString("provinceCode", cityEntity.getProviceCode());
				bundle.putString("cityName", cityName);
				bundle.putString("cityCode", cityEntity.getCode());
				bundle.putString("childName", childName);
				// The district's value comes from the map filled in getData, keyed by the three
				// names joined.
				bundle.putString("childCode", mZipcodeDatasMap.get(provinceName + cityName + childName));
				callBackIntent.putExtra("callBackValue", bundle);
				setResult(RESULT_OK, callBackIntent);
				finish();
				break;
			}
		}
	}

	/**
	 * group 展开监听
	 */
	@Override
	public void onGroupExpand(int groupPosition) {

		// Collapsing every other group keeps at most one open, so each earlier group is a single
		// row and this group's flat position equals groupPosition, which getItemAtPosition below
		// relies on.
		for(int i = 0; i < parents.size(); i++){
			if (i == groupPosition) {

			} else {
				eList.collapseGroup(i);
			}
		}
		
		ParentEntity ParentEntity;
		if (eList.getItemAtPosition(groupPosition) instanceof ParentEntity) {
			ParentEntity = (ParentEntity) eList.getItemAtPosition(groupPosition);
			// An expanded group gets the darker colour and size 14; onGroupCollapse restores the
			// defaults set in loadData.
			ParentEntity.setGroupColor(Color.parseColor("#d8d8d8"));
			ParentEntity.setTextSize(14);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * group 合并监听
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		
		ParentEntity ParentEntity;
		if (eList.getItemAtPosition(groupPosition) instanceof ParentEntity) {
			ParentEntity = (ParentEntity) eList.getItemAtPosition(groupPosition);
			ParentEntity.setGroupColor(Color.parseColor("#edecec"));
			ParentEntity.setTextSize(16);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * group 点击监听
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false lets the list perform its normal expand or collapse.
		return false;
	}
	
	/**
	 * 读取assets中的文本文件
	 */
	public String getDataFromTxt(String fileName) {
		String res = "";
		try {
			// Reads the whole asset in one read sized by available(); on any exception the empty
			// string is returned.
			InputStream in = getResources().getAssets().open(fileName);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_title_img:
			finish();
			break;

		default:
			break;
		}
	}

}
