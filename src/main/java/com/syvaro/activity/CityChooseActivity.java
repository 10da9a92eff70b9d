/*
 * Shows a city picker: a background thread parses the bundled city JSON, tags each city with an
 * initial letter and sorts it, then hands the list to the main-thread handler. The handler fills
 * the list and the letter sidebar. Typing in the search box swaps the full list for a filtered
 * list. AMap network positioning runs at the same time to fill the current-city label. Any
 * selection is handed back through static fields on Utils, and the activity finishes with
 * RESULT_OK.
 */
package com.syvaro.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.CityChooseAdapter;
import com.syvaro.adapter.SearchCityChooseAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.entity.CityEntity;
import com.syvaro.utils.CharacterParser;
import com.syvaro.utils.PinyinComparator;
import com.syvaro.utils.Utils;
import com.syvaro.view.SideBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CityChooseActivity extends BaseActivity implements View.OnClickListener,AMapLocationListener{
	private ListView city_choose_listview;
	private TextView tvCityLocationName;
	/**
	 * Empty until message 1 replaces it, so searches and item clicks before loading see no cities.
	 */
	private List<CityEntity> cityList=new ArrayList<CityEntity>();
	private CityChooseAdapter adapter;
	private SideBar city_choose_sidrbar;
	private TextView dialog;
	private EditText edtCityName;
	private FrameLayout frmLayout;

	private List<CityEntity> searchList;
	private SearchCityChooseAdapter searchAdapter;
	private ListView lvSearchCity;

	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private LocationManagerProxy locationManagerProxy;
	/**
	 * Set only after a fix succeeds; it is what makes the location label clickable.
	 */
	private AMapLocation aMapLocation;

	/**
	 * LoadCourierThread sends message 1 with the parsed and sorted list. cityList, the adapter and
	 * sidebar are set here on the main thread, and a query typed meanwhile is searched again.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				cityList=(List<CityEntity>) msg.obj;
				if (edtCityName.length()>0) {
					searchCityName(edtCityName.getText().toString());
				}
				city_choose_sidrbar.setVisibility(View.VISIBLE);
				adapter=new CityChooseAdapter(CityChooseActivity.this,cityList);
				city_choose_listview.setAdapter(adapter);
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_choose_activity);
		ExitApplication.getInstance().addActivity(this);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		searchList=new ArrayList<CityEntity>();
		((TextView)findViewById(R.id.back_title_appname)).setText("选择城市");

		tvCityLocationName = (TextView) findViewById(R.id.tvCityLocationName);
		tvCityLocationName.setOnClickListener(this);
		ImageView home_title_back = (ImageView) findViewById(R.id.back_title_img);
		home_title_back.setOnClickListener(this);

		edtCityName=(EditText) findViewById(R.id.edtCityName);
		// The listener only toggles views, so frmLayout being assigned later is fine; it is set
		// before any text can be typed.
		edtCityName.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp=s;
				if (s.length()>0) {
					frmLayout.setVisibility(View.GONE);
					lvSearchCity.setVisibility(View.VISIBLE);
				}else {
					frmLayout.setVisibility(View.VISIBLE);
					lvSearchCity.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty query only restores the full list; searchList keeps its old results
				// while hidden.
				if (temp.length()>0) {
					searchCityName(temp.toString());
				}
			}
		});
		frmLayout=(FrameLayout) findViewById(R.id.frmLayout);
		city_choose_listview=(ListView) findViewById(R.id.city_choose_listview);
		city_choose_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The selection is handed back through a static field rather than result extras.
				Utils.cityEntity=cityList.get(position);
				setResult(RESULT_OK);
				finish();
			}
		});

		searchAdapter=new SearchCityChooseAdapter(this, searchList);
		lvSearchCity=(ListView) findViewById(R.id.lvSearchCity);
		lvSearchCity.setAdapter(searchAdapter);
		lvSearchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utils.cityEntity=searchList.get(position);
				setResult(RESULT_OK);
				finish();
			}
		});
		// handleMessage runs on the main looper, so it cannot run before onCreate returns and the
		// sidebar below is found.
		new LoadCourierThread().start();

		city_choose_sidrbar=(SideBar) findViewById(R.id.city_choose_sidrbar);
		// Hidden until message 1 arrives, so no letter touch can reach adapter while it is still
		// null.
		city_choose_sidrbar.setVisibility(View.GONE);
		dialog=(TextView) findViewById(R.id.dialog);
		city_choose_sidrbar.setTextView(dialog);
		city_choose_sidrbar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Returns -1 when no city carries that letter, and the jump is then skipped.
				int position=adapter.getPositionForSection(s.charAt(0));
				if (position!=-1) {
					city_choose_listview.setSelection(position);
				}
			}
		});
		startLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("CityChooseActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CityChooseActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * 搜索改变时调用
	 * @param name
	 */
	private void searchCityName(String  name){
		// Plain substring match against the pinyin-sorted cityList, so results keep that order;
		// for example "州" matches every name containing that character.
		searchList.clear();
		for (int i = 0; i < cityList.size(); i++) {
			CityEntity temp=cityList.get(i);
			if (temp.getName().contains(name)) {
				searchList.add(temp);
			}
		}
		searchAdapter.updateListView(searchList);
	}

	/**
	 * 为ListView填充数据
	 * @param list
	 * @return
	 */
	private List<CityEntity> filledData(List<CityEntity> list){
		// Changes the given entities in place and copies the references into a new list.
		List<CityEntity> clist=new ArrayList<CityEntity>();
		for(int i=0; i<list.size(); i++){
			CityEntity cEntity=list.get(i);
			//汉字转换成拼音
			String pinyin = characterParser.getSelling(cEntity.getName());
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")){
				cEntity.setSortLetters(sortString.toUpperCase());
			}else{
				cEntity.setSortLetters("#");
			}
			clist.add(cEntity);
		}
		return clist;

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			// Back finishes with RESULT_OK too, leaving Utils.cityEntity unchanged, so the caller
			// cannot tell a cancel by result code.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.tvCityLocationName:
			if(aMapLocation!=null){
				setResult(RESULT_OK);
				// Choosing the located city clears any list choice, leaving Utils.aMapLocation as
				// the value set for the caller.
				Utils.cityEntity=null;
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopLocation();
	}

	/**
	 * 开始定位
	 */
	public void startLocation(){
		if(locationManagerProxy == null){
			locationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// GPS is turned off on the next line, so fixes come from network positioning only.
		locationManagerProxy.requestLocationData("lbs",-1,15,this);
		locationManagerProxy.setGpsEnable(false);
		tvCityLocationName.setText("当前定位城市：定位中...");
	}

	/**
	 * 停止定位
	 */
	public void stopLocation(){
		if (locationManagerProxy!=null) {
			locationManagerProxy.removeUpdates(this);
			locationManagerProxy.destroy();
		}
		// Cleared so a later startLocation builds a new proxy; the null check makes repeated calls
		// harmless, e.g. after a success and again in onDestroy.
		locationManagerProxy = null;
	}

	/**
	 * The platform LocationListener callbacks stay empty; fixes arrive through the AMapLocation
	 * overload.
	 */
	@Override
	public void onLocationChanged(Location arg0) {}

	@Override
	public void onProviderDisabled(String arg0) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			// Error code 0 means success; only then are the static and field copies set and
			// updates stopped.
			if(amapLocation.getAMapException().getErrorCode() == 0){
				Utils.aMapLocation=amapLocation;
				aMapLocation=amapLocation;
				if(Utils.aMapLocation!=null){
					tvCityLocationName.setText("当前定位城市："+Utils.aMapLocation.getCity());
				}
				stopLocation();//停止定位
			}else{
				// Failure leaves updates running, so a later successful fix can still replace this
				// text.
				aMapLocation=null;
				tvCityLocationName.setText("当前定位城市：定位失败");
				Utils.promptToast(CityChooseActivity.this, "定位失败！");
			}
		}else {
			aMapLocation=null;
			tvCityLocationName.setText("当前定位城市：定位失败");
			Utils.promptToast(CityChooseActivity.this, "定位失败！");
		}
	}

	/**
	 * Runs the parsing and sorting off the main thread; on any exception the stack trace is
	 * printed, no message is sent, and the list and sidebar stay empty.
	 */
	private class LoadCourierThread extends Thread{
		public void run() {
			super.run();
			try {
				Gson gson=new Gson();
				List<CityEntity> list=gson.fromJson(getString(R.string.city_json),
						new TypeToken<List<CityEntity>>() {}.getType());
				List<CityEntity> sorted=filledData(list);
				Collections.sort(sorted, pinyinComparator);
				handler.obtainMessage(1, sorted).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
