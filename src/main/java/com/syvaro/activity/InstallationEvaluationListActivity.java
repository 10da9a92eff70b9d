/*
 * Lists the locally stored bicycles that BicycleDao's evaluation filter returns, for the user to
 * evaluate, and reloads that list every time the screen comes back to the foreground. On creation
 * it broadcasts the delete-notification action and closes itself when no login is present.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaro.adapter.InstallationEvaluationAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class InstallationEvaluationListActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView back_title_img;
	private ListView evaluation_listview;
	private InstallationEvaluationAdapter adapter;
	private BicycleDao bicycleDao;
	private List<BicycleEntity> list;

	private final int REFERSH_DATA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.label_installation_evaluation);
		// Sent before the login check, so the broadcast goes out even when the screen closes at
		// once.
		sendBroadcast(new Intent("com.syvaro.deleteNotification"));
		ExitApplication.getInstance().addActivity(this);

		MyApplication myApplication = MyApplication.getInstance();
		// When finish is called in onCreate, Android skips onStart and onResume, so onResume can
		// rely on bicycleDao and evaluation_listview having been set by init.
		if (myApplication.isSuccessfulLogin()) {
			init();
		} else {
			Utils.promptToast(this, "未登录");
			InstallationEvaluationListActivity.this.finish();
		}
	}

	private void init() {
		back_title_img = (ImageView) findViewById(R.id.back_title_img);
		back_title_img.setOnClickListener(this);
		TextView appname = (TextView) findViewById(R.id.back_title_appname);
		appname.setText("评价");
		bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		list = bicycleDao.selectBicyleFilterNotAllowedEvaluate();

		evaluation_listview = (ListView) findViewById(R.id.evaluation_listview);

		adapter = new InstallationEvaluationAdapter(list, getLayoutInflater(),
				this);
		evaluation_listview.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("InstallationEvaluationListActivity");
		MobclickAgent.onResume(this);

		// The query runs again on every resume so that bicycles changed on other screens are shown
		// or removed. On first launch it runs right after the query in init.
		list = bicycleDao.selectBicyleFilterNotAllowedEvaluate();
		adapter = new InstallationEvaluationAdapter(list, getLayoutInflater(),
				this);
		evaluation_listview.setAdapter(adapter);
		// Posting REFERSH_DATA makes notifyDataSetChanged run after onResume returns, on the
		// thread that created the Handler.
		handler.sendEmptyMessage(REFERSH_DATA);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InstallationEvaluationListActivity");
		MobclickAgent.onPause(this);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFERSH_DATA:
				adapter.notifyDataSetChanged();
				break;
			}
		}

	};
}
