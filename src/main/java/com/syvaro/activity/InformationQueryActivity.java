/*
 * Shows the user's name, their decoded login name, and a list of bicycles read from the local
 * database, and can sync bicycles from the server on request. Database reads and the HTTP call run
 * on plain background threads and pass results to the Handler by message code. The loader thread
 * writes the shared list field before posting, and the Handler builds the adapter from that field.
 * A sync reply is parsed into DataSyncEntity and handed to DataSync, whose callbacks trigger list
 * reloads. A finished sync also starts PollService, and an empty or "-1" reply wipes the local
 * data.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.InformationQueryAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class InformationQueryActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView information_query_username;
	private TextView information_query_phone;
	private TextView back_title_sync;
	private MyProgressDialog dialog;
	private ListView information_query_listview;
	/**
	 * Shared between the loader thread and the Handler. It is replaced as a whole rather than
	 * changed in place, and the Handler reads it only after the loader has posted.
	 */
	private List<BicycleEntity> list = new ArrayList<BicycleEntity>();

	/**
	 * The literal codes 3, 4 and 1365 are used alongside these: sync finished, sync failed, and
	 * the session-ended logout.
	 */
	private final int LOCAL_LOAD_DATA = 1;
	private final int LOCAL_NOT_DATA = 2;
	private final int IMAGE_SYNC_SUCCESSFUL = 5;
	private final int NOT_BICYCLE_DATA = 6;
	private MyApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_query_activity);

		ExitApplication.getInstance().addActivity(this);
		initWidget();
		loadLocalData();

	}

	private void initWidget() {
		application = (MyApplication) getApplication();
		dialog = new MyProgressDialog(this, "", "同步车辆中...");
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView appname = (TextView) findViewById(R.id.back_title_appname);
		appname.setText("信息查询");
		information_query_listview = (ListView) findViewById(R.id.information_query_listview);
		information_query_listview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		back_title_sync = (TextView) findViewById(R.id.back_title_sync);
		back_title_sync.setVisibility(View.VISIBLE);
		back_title_sync.setOnClickListener(this);

		information_query_username = (TextView) findViewById(R.id.information_query_username);
		information_query_phone = (TextView) findViewById(R.id.information_query_phone);
		information_query_username.setText(application.getLoginInfo().getName());
		// The login name is kept Base64-encoded in the login info and is decoded only for display.
		information_query_phone.setText(Utils.DcodeBase64ToString(application
				.getLoginInfo().getUserName()));

	}

	/**
	 * 加载本地数据
	 */
	private void loadLocalData() {
		// The database query runs off the main thread. The result comes back through the Handler,
		// which is the only place the adapter is set.
		new Thread() {
			public void run() {
				BicycleDao bicycleDao = new BicycleDao(
						DBOpenHelper.sqLiteDatabase);
				list = bicycleDao.selectBicyle();
				if (list != null && list.size() > 0) {
					handler.sendEmptyMessage(LOCAL_LOAD_DATA);
				} else {
					handler.sendEmptyMessage(LOCAL_NOT_DATA);
				}

			};
		}.start();
	}

	/**
	 * 点击同步查询最新数据
	 */
	private void loadSyncData() {
		try {
			// The progress dialog is shown before anything can throw, and every failure path posts
			// 4 so that it is dismissed.
			dialog.show();
			final String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT, "/api/Bicycle/GetBicyclesByUserID"
							+ "?userID="
							+ application.getLoginInfo().getID()
							+ "&authorizationCode="
							+ application.getLoginInfo().getAuthorizationCode());
			// The blocking DefaultHttpClient call runs on its own thread because Android does not
			// allow network I/O on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpGet httpGet = new HttpGet(url);
					httpGet.setHeader("UserID", application.getLoginInfo()
							.getID());
					httpGet.setHeader("AuthorizationCode", application
							.getLoginInfo().getAuthorizationCode());
					// Sets a connection timeout of 60000 ms, which is 60 seconds.
					httpGet.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
					HttpResponse response = null;
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						response = client.execute(httpGet);
						// Both 200 and 201 count as success. Any other status posts 4.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
								|| response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
							try {
								String strResult = EntityUtils
										.toString(response.getEntity());
								// Reply mapping: "-1" posts NOT_BICYCLE_DATA, "-10" posts 1365,
								// and "null" posts 4. Any other body is treated as JSON.
								if (strResult == null
										|| strResult.equals("null")
										|| strResult.equals("-10")
										|| strResult.equals("-1")) {
									if (strResult.equals("-1")) {
										handler.sendEmptyMessage(NOT_BICYCLE_DATA);
									} else if (strResult.equals("-10")) {
										handler.sendEmptyMessage(1365);
									} else {
										handler.sendEmptyMessage(4);
									}
								} else {
									// If the JSON does not parse, the exception falls into the
									// inner catch and posts 4.
									DataSyncEntity dataSyncEntity = new Gson()
											.fromJson(
													strResult,
													new TypeToken<DataSyncEntity>() {
													}.getType());
									// A reply whose bicycle list is missing or empty is handled
									// the same way as "-1", so the local data is wiped.
									if (dataSyncEntity.getBicycleInfo() != null
											&& dataSyncEntity.getBicycleInfo()
													.size() > 0) {
										syncData(dataSyncEntity);
									} else {
										handler.sendEmptyMessage(NOT_BICYCLE_DATA);
									}
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(4);
							}
						} else {
							handler.sendEmptyMessage(4);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(4);
					} finally {
						// Runs on every path, including failures, so the client's connections are
						// released after each sync.
						client.getConnectionManager().shutdown();
					}
				}
			}).start();
		} catch (Exception e) {
			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * 同步数据
	 * 
	 * @param dataSyncEntity
	 *            数据实体
	 */
	private void syncData(DataSyncEntity dataSyncEntity) {
		// DataSync reports twice. The data callback posts 3 or 4 according to its flag. The image
		// callback always posts IMAGE_SYNC_SUCCESSFUL, whatever its flag, which reloads the list
		// so that new images appear.
		new DataSync(dataSyncEntity, this, new DataSync.Callback() {

			@Override
			public void dataSyncSuccessful(boolean bool) {
				if (bool) {
					handler.sendEmptyMessage(3);
				} else {
					handler.sendEmptyMessage(4);
				}
			}

			@Override
			public void iamgeSyncSuccessful(boolean bool) {
				handler.sendEmptyMessage(IMAGE_SYNC_SUCCESSFUL);
			}
		}).sync();

	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A new adapter is built on each load instead of changing the old one, because the
			// loader replaces the list reference.
			case LOCAL_LOAD_DATA:
				information_query_listview.setAdapter(new InformationQueryAdapter(
						InformationQueryActivity.this, list));
				information_query_listview.requestLayout();
				break;
			case IMAGE_SYNC_SUCCESSFUL:
				// Reloads without touching the progress dialog, which belongs to the data sync.
				loadLocalData();
				break;
			// The progress dialog is dismissed only here or on a failure or empty case.
			// PollService is started only after a successful data sync.
			case 3:
				dialog.dismiss();
				loadLocalData();
				Utils.promptToast(InformationQueryActivity.this, "车辆数据同步完成！");
				Intent intent = new Intent(InformationQueryActivity.this,
						PollService.class);
				startService(intent);
				break;
			case 4:
				dialog.dismiss();
				Utils.promptToast(InformationQueryActivity.this, "车辆数据同步失败！");
				break;
			// Deletes the local data and shows an empty list, so the screen and the database match
			// a server reply of no bicycles.
			case NOT_BICYCLE_DATA:
				dialog.dismiss();
				Utils.deleteLocalData(InformationQueryActivity.this);
				list = new ArrayList<BicycleEntity>();
				information_query_listview.setAdapter(new InformationQueryAdapter(
						InformationQueryActivity.this, list));
				information_query_listview.requestLayout();
				Utils.promptToast(InformationQueryActivity.this, "暂无车辆数据！");
				break;
			case 1365:
				dialog.dismiss();
				ExitApplication
						.getInstance()
						.logout(InformationQueryActivity.this,
								application,
								"您的账户已在其他设备登录，请确保用户名和密码安全！");
				break;
			}
		}

	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.back_title_sync:
			// The network is checked before the progress dialog is shown, so offline clicks only
			// show a toast.
			if (Utils.checkNetwork(this)) {
				loadSyncData();
			} else {
				Utils.promptToast(this, "请确保网络通畅！");
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("InformationQueryActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("InformationQueryActivity");
		MobclickAgent.onPause(this);
	}
}
