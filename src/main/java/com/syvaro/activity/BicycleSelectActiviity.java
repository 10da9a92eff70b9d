/*
 * Chooses which stored bicycle a feature screen should act on, where the integer extra "type"
 * picks the target: 2 opens automatic lock, 3 opens call police and 4 opens travel records. The
 * bicycle list is read from the local database when the screen is created. With no bicycles it
 * shows a toast and closes; with exactly one it opens the target directly and closes; with more it
 * shows a list whose tapped row opens the target. Each target receives the chosen bicycle's ID
 * under "BicycleNO".
 */
package com.syvaro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvaro.adapter.BicycleSelectAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 车辆选择界面
 */
public class BicycleSelectActiviity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ImageView back;
	private ListView listView;
	private BicycleSelectAdapter adapter;
	private List<BicycleEntity> list;
	private Intent intent;
	private Context context;
	/**
	 * Taken from the "type" extra and defaults to -1 when it is absent, in which case no target
	 * screen is opened.
	 */
	private int type ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bicycle_select);
		//将当前Activity添加到集合中
		ExitApplication.getInstance().addActivity(this);
		init();
		// finish() does not return early, but the size checks that follow are mutually exclusive,
		// so only one of these branches runs.
		if(list.size()==0){
			Toast.makeText(BicycleSelectActiviity.this, getString(R.string.bicycle_select_no_bicycle), Toast.LENGTH_LONG).show();
			finish();
		}	
		if(list.size()==1){
			Intent skipIntent = null;
			switch(type){
				case 2://自动上锁
					skipIntent = new Intent(context,AutomaticLockActivity.class);
					break;
				case 3://呼叫报警
					skipIntent = new Intent(context,CallPoliceActivity.class);
					break;
				case 4://出行记录
					skipIntent = new Intent(context,OperationRecordsActivity.class);
					break;
			}
			// A type other than 2, 3 or 4 leaves skipIntent null, so nothing is opened and the
			// screen still closes.
			if(skipIntent != null){
				skipIntent.putExtra("BicycleNO", list.get(0).get_ID());
				startActivity(skipIntent);
			}
			finish();
		}
		if(list.size()>1){
			adapter = new BicycleSelectAdapter(list, getLayoutInflater(),type,context);
			listView.setAdapter(adapter);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(BicycleSelectActiviity.class.getSimpleName());
		MobclickAgent.onResume(this); 
		// Re-queries the database on each resume so changes made elsewhere show up. When one
		// bicycle or none was found, adapter was never created, so a null adapter is set.
		if(list.size()>1){
			list = new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle();
			adapter = new BicycleSelectAdapter(list, getLayoutInflater(),type,context);
		}
		listView.setAdapter(adapter);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(BicycleSelectActiviity.class.getSimpleName());
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	private void init() {
		intent = getIntent();
		type = intent.getIntExtra("type", -1);
		context = this;
		TextView title = (TextView) findViewById(R.id.back_title_appname);
		// Only type 4 gets its own title; every other value, including the default -1, shows the
		// generic selection title.
		switch (type) {
		case 4://出行记录
			title.setText("出行记录");
			break;
		default:
			title.setText("车辆选择");
			break;
		}
		back = (ImageView) findViewById(R.id.back_title_img);
		back.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.bicycle_select_listview);
		listView.setOnItemClickListener(this);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// Filled before onCreate checks the list size, so init must run first.
		list = new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent skipIntent = null;
		switch(type){
			case 2://自动上锁
				skipIntent = new Intent(context,AutomaticLockActivity.class);
				break;
			case 3://呼叫报警
				skipIntent = new Intent(context,CallPoliceActivity.class);
				break;
			case 4://出行记录
				skipIntent = new Intent(context,OperationRecordsActivity.class);
				break;
		}
		if(skipIntent != null){
			// position indexes the same list that backs the adapter, so the row tapped maps to
			// that bicycle's ID.
			skipIntent.putExtra("BicycleNO", list.get(position).get_ID());
			startActivity(skipIntent);
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_title_img:
			finish();
			break;
		}
	}
}
