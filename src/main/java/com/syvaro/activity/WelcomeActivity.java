/*
 * Splash screen that decides which home page HomeFrameworkActivity opens. onCreate starts a
 * fade-in, PollService and push setup, while preparations works on a background thread. That
 * thread resolves an area code from the database, the current location or saved preferences. It
 * makes sure the matching HTML bundle from assets is copied to external storage, reads its
 * info.xml, sets Constants.LOAD_URL and starts HomeFrameworkActivity with isNative false. A
 * missing area code, storage or asset folder, or any exception, falls back to startNativeActivity
 * with isNative true, and the handler moves dialog work for the optional update flow onto the main
 * thread.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.igexin.sdk.PushManager;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.HTMLInfo;
import com.syvaro.handler.HTMLInfoSaxHandler;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WelcomeActivity extends BaseActivity {

	/**
	 * Area code picked by preparations; it names the assets folder that holds the bundle and is
	 * saved to preferences under "UseAreaCode".
	 */
	private String UseAreaCode;
	/**
	 * External storage root, set only when storage is mounted; the update paths read it.
	 */
	private String sdPath;
	private MyProgressDialog versionUpdateDialog;

	private ArrayList<HTMLInfo> infoList = new ArrayList<HTMLInfo>();
	private SharedPreferencesUtil spUtil;
	/**
	 * Set to true when the stored copy is missing or belongs to another area; the page then loads
	 * straight from assets while a background thread refreshes the stored copy.
	 */
	private boolean useAssets = false;
	/**
	 * Marker file that shows a copy on storage is complete; it is created only after copying or
	 * unzipping returns.
	 */
	private File finishFlag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		spUtil = new SharedPreferencesUtil(getApplicationContext(),
				"SyvaRo");
		versionUpdateDialog = new MyProgressDialog(this, "", "更新版本中");
		// preparations runs on its own thread and may start the next activity before the 3-second
		// animation ends.
		preparations();

		View view = View.inflate(this, R.layout.welcome_activity, null);

		setContentView(view);
		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(3000);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
		Intent startServiceIntent = new Intent(this, PollService.class);
		startService(startServiceIntent);
		//初始化個推
		PushManager.getInstance().initialize(this.getApplicationContext());
		PushManager.getInstance().getClientid(this);
		LogUtils.e(PushManager.getInstance().getClientid(this)+"推送");
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WelcomeActivity");
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WelcomeActivity");
		MobclickAgent.onPause(this);
	}

	private void redirectTo() {
		Intent intent = new Intent(this, HomeFrameworkActivity.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Message codes for handler; worker threads post them because dialogs must be shown from the
	 * main thread the handler was created on.
	 */
	private final int SHOW_UPDATE_DIALOG = 3;
	private final int VERSION_UPDATE_START = 4;
	private final int VERSION_UPDATE_END = 5;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SHOW_UPDATE_DIALOG:
				updateDialog((HTMLInfo) msg.obj).show();
				break;
			case VERSION_UPDATE_START:
				versionUpdateDialog.show();
				break;
			case VERSION_UPDATE_END:
				versionUpdateDialog.dismiss();
				break;
			}

		}
	};

	private void preparations() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
				UseAreaCode = bicycleDao.selectDefaultBicycleAreaCode();
				if (UseAreaCode != null){
					UseAreaCode = UseAreaCode.trim();
				}
				// Location is consulted only when no default bicycle has an area code; the chosen
				// value is saved, so a later launch without a location fix reuses it.
				if (UseAreaCode == null) {
					boolean startLocationSerivce = startLocationService();
					if (startLocationSerivce) {
						// Polls up to 50 times, 50 ms apart (about 2.5 s), for Utils.aMapLocation.
						// The city code is used when assets hold a non-empty folder of that name;
						// otherwise the ad code is used.
						for (int i = 1; i <= 50; i++) {
							try {
								if (Utils.aMapLocation != null) {
									String[] assetsList = null;
									if (Utils.aMapLocation.getCityCode() != null){
										assetsList = getAssets().list(
												Utils.aMapLocation.getCityCode());
									}
									if (assetsList != null
											&& assetsList.length > 0) {
										UseAreaCode = Utils.aMapLocation.getCityCode();
									} else {
										UseAreaCode = Utils.aMapLocation
												.getAdCode();
									}
									if (UseAreaCode != null) {
										break;
									}
								}
								Thread.sleep(50);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Without a location result, the last saved area code is used.
					if (UseAreaCode == null) {
						UseAreaCode = spUtil.getString("UseAreaCode", null);
					}
					spUtil.putString("UseAreaCode", UseAreaCode);
				}
				if (UseAreaCode != null) {
					try {
						// An empty listing means assets have no bundle for this area, which leads
						// to the native page.
						String[] assetsList = getAssets().list(UseAreaCode);
						if (Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							sdPath = Environment.getExternalStorageDirectory()
									.getAbsolutePath();
							if (assetsList.length > 0) {
								String HTMLPath = sdPath + File.separator
										+ "HomePage" + File.separator + "www"
										+ File.separator + "main.html";
								File HTMLfile = new File(HTMLPath);
								String InfoPath = sdPath + File.separator
										+ "HomePage" + File.separator + "www"
										+ File.separator + "info.xml";
								File Infofile = new File(InfoPath);
								finishFlag = new File(sdPath + File.separator
										+ "HomePage" + File.separator + "www"
										+ File.separator+"finishFlag.txt");
								// All three files must exist; the flag is created only after a
								// full copy, so a copy that stopped midway counts as missing.
								if (HTMLfile.exists() && Infofile.exists()
										& finishFlag.exists()) {
									InputStream isinfo = new FileInputStream(
											InfoPath);
									InputSource infoinputSource = new InputSource(
											isinfo);
									SAXParserFactory infofactory = SAXParserFactory
											.newInstance();
									SAXParser infoparser = infofactory
											.newSAXParser();
									XMLReader infoReader = infoparser
											.getXMLReader();
									HTMLInfoSaxHandler infoHandler = new HTMLInfoSaxHandler(
											infoList);
									infoReader.setContentHandler(infoHandler);
									infoReader.parse(infoinputSource);
									isinfo.close();
									// Only the first entry of the stored info.xml is checked; an
									// absent or different area code means the stored bundle is for
									// another area.
									HTMLInfo localInfo = infoList.get(0);
									if (localInfo.getHTMLAreaCode() == null
											|| !localInfo.getHTMLAreaCode()
													.equals(UseAreaCode)) {
										// The page is served from assets at once while this thread
										// deletes HomePage and copies the area folder into it,
										// creating the flag only after copying returns.
										useAssets = true;
										new Thread(new Runnable() {
											@Override
											public void run() {
												File sdHomePage = new File(
														sdPath
																+ File.separator
																+ "HomePage");
												Utils.RecursionDeleteFile(sdHomePage);
												Utils.copyFilesFassets(
														WelcomeActivity.this,
														UseAreaCode,
														sdHomePage.getAbsolutePath());
												if (!finishFlag.exists()) {
													try {
														finishFlag.createNewFile();
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
											}
										}).start();
									}
								} else {
									// Stored copy is incomplete, so the same asset copy runs as
									// for an area mismatch.
									useAssets = true;
									new Thread(new Runnable() {
										@Override
										public void run() {
											File sdHomePage = new File(sdPath
													+ File.separator + "HomePage");
											Utils.RecursionDeleteFile(sdHomePage);
											Utils.copyFilesFassets(
													WelcomeActivity.this,
													UseAreaCode,
													sdHomePage.getAbsolutePath());
											if (!finishFlag.exists()) {
												try {
													finishFlag.createNewFile();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
									}).start();
								}
								// The second parse reads the info.xml matching where the page will
								// load from. The list is cleared first because the earlier parse
								// filled it.
								infoList.clear();
								InputStream is = null;
								if (useAssets) {
									is = getAssets().open(
											UseAreaCode + "/www/info.xml");
								} else {
									is = new FileInputStream(InfoPath);
								}
								InputSource inputSource = new InputSource(is);
								SAXParserFactory factory = SAXParserFactory
										.newInstance();
								SAXParser parser = factory.newSAXParser();
								XMLReader reader = parser.getXMLReader();
								HTMLInfoSaxHandler saxHandler = new HTMLInfoSaxHandler(
										infoList);
								reader.setContentHandler(saxHandler);
								reader.parse(inputSource);
								is.close();
								// An info.xml with no entries makes get(0) throw, which lands in
								// the catch below and opens the native page.
								HTMLInfo localInfo = infoList.get(0);
								// Waits up to about 2.5 s more for a location before
								// getDownLoadUrl reads it.
								for (int i = 1; i <= 50; i++) {
									if (Utils.aMapLocation != null) {
										break;
									}
									Thread.sleep(50);
								}
								String downLoadUrl = getDownLoadUrl();
								// The update check runs only for a non-empty URL. The remote list
								// is parsed into the cleared infoList, and the entry whose area
								// code matches the local one has its version compared as a double.
								// For example, local 1.2 against remote 1.3 posts the dialog and
								// returns without starting an activity, so the dialog buttons
								// decide navigation.
								if (!downLoadUrl.equals("")) {
									HttpResponse httpResponse = HttpClientUtil
											.httpGetData(downLoadUrl);
									if (httpResponse != null
											&& httpResponse.getStatusLine()
													.getStatusCode() == HttpStatus.SC_OK) {
										infoList.clear();
										InputSource inputNetSource = new InputSource(
												httpResponse.getEntity()
														.getContent());
										reader.setContentHandler(saxHandler);
										reader.parse(inputNetSource);
										for (HTMLInfo htmlInfo : infoList) {
											if (localInfo.getHTMLAreaCode()
													.equals(htmlInfo
															.getHTMLAreaCode())) {
												double localVersion = Double
														.parseDouble(localInfo
																.getHTMLVersion());
												double netVersion = Double
														.parseDouble(htmlInfo
																.getHTMLVersion());
												if (localVersion < netVersion) {
													Message msg = new Message();
													msg.obj = htmlInfo;
													msg.what = SHOW_UPDATE_DIALOG;
													handler.sendMessage(msg);
													return;
												}
											}
										}
									}
								}
								Intent intent = new Intent(
										WelcomeActivity.this,
										HomeFrameworkActivity.class);
								intent.putExtra("isNative", false);
								// LOAD_URL follows useAssets, so it points at whichever copy is
								// complete right now.
								if (useAssets) {
									Constants.LOAD_URL = "file:///android_asset/"
											+ UseAreaCode
											+ "/www/main.html";
								} else {
									Constants.LOAD_URL = "file://" + sdPath + "/HomePage/www/main.html";
								}
								startActivity(intent);
								finish();
							} else {
								startNativeActivity();
							}
						} else {
							startNativeActivity();
						}
					} catch (Exception e) {
						e.printStackTrace();
						startNativeActivity();
					}
				} else {
					startNativeActivity();
				}
			}
		}).start();

	}

	/**
	 * Returns true once startService does not throw, which does not mean a location exists yet;
	 * that is why callers poll Utils.aMapLocation.
	 */
	private boolean startLocationService() {
		try {
			Intent intent = new Intent();
			intent.setAction("com.syvaro.service.LocationService");
			intent.setPackage("com.syvaro.activity");
			startService(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Streams the archive from getHTMLUrl in 1 MB chunks into HomePage/Html.zip, deletes the old
	 * www folder, unzips, removes the zip and creates finishFlag.txt so the next launch accepts
	 * the copy. A non-200 status skips installing but still opens the stored page. It runs off the
	 * main thread from updateDialog.
	 */
	private void downloadAndUpZip(HTMLInfo htmlInfo, final String homePagePath)
			throws Exception {
		HttpResponse httpResponse = HttpClientUtil.httpGetData(htmlInfo
				.getHTMLUrl());
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream is = httpResponse.getEntity().getContent();
			byte[] data = new byte[1048576];
			int len = 0;
			FileOutputStream fos = new FileOutputStream(homePagePath
					+ File.separator + "Html.zip");
			while ((len = is.read(data)) != -1) {
				fos.write(data, 0, len);
			}
			fos.close();
			is.close();
			File htmlZip = new File(homePagePath + File.separator + "Html.zip");
			if (htmlZip.exists()) {
				File sdWWW = new File(homePagePath + File.separator + "www");
				Utils.RecursionDeleteFile(sdWWW);
				Utils.upZipFile(htmlZip, homePagePath);
				htmlZip.delete();
				File flag = new File(homePagePath + File.separator + "www"
						+ File.separator + "finishFlag.txt");
				if (!flag.exists()) {
					flag.createNewFile();
				}
				File tempWWW = new File(homePagePath + "www");
				if (tempWWW.exists()) {
					Utils.RecursionDeleteFile(tempWWW);
				}
			}
		}
		Intent intent = new Intent(WelcomeActivity.this,
				HomeFrameworkActivity.class);
		intent.putExtra("isNative", false);
		Constants.LOAD_URL = "file://" + sdPath + "/HomePage/www/main.html";
		startActivity(intent);
	}

	private String getDownLoadUrl() {
		if (Utils.aMapLocation != null && Utils.aMapLocation.getCityCode() != null
				&& Utils.aMapLocation.getCityCode().equals("029")) {
		}
		return "";
	}

	/**
	 * Builds the update prompt without showing it; handler shows it. "Yes" downloads on a new
	 * thread between the progress-dialog messages and falls back to the native page with a toast
	 * if that throws. "No" opens the current page the same way preparations would.
	 */
	private AlertDialog.Builder updateDialog(final HTMLInfo info) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle("升级")
				.setMessage(
						"首页有更新,更新大小" + info.getHTMLSize() + "M,是否升级？")
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								new Thread(new Runnable() {
									@Override
									public void run() {
										handler.sendEmptyMessage(VERSION_UPDATE_START);
										try {
											downloadAndUpZip(info, sdPath
													+ File.separator
													+ "HomePage");
										} catch (Exception e) {
											e.printStackTrace();
											Utils.promptToast(
													WelcomeActivity.this,
													"更新版本出错");
											Intent intent = new Intent(
													WelcomeActivity.this,
													HomeFrameworkActivity.class);
											intent.putExtra("isNative", true);
											startActivity(intent);
										}
										handler.sendEmptyMessage(VERSION_UPDATE_END);
										// Closes the splash whether the update succeeded or
										// failed, after the progress dialog is dismissed.
										finish();
									}
								}).start();
							}
						})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(WelcomeActivity.this,
								HomeFrameworkActivity.class);
						intent.putExtra("isNative", false);
						if (useAssets) {
							Constants.LOAD_URL = "file:///android_asset/"
									+ UseAreaCode + "/www/main.html";
						} else {
							Constants.LOAD_URL = "file://" + sdPath + "/HomePage/www/main.html";
						}
						startActivity(intent);
						dialog.dismiss();
						finish();
					}
				});
		return dialog;
	}

	/**
	 * Shared fallback for every failure path: it opens HomeFrameworkActivity with isNative true
	 * and leaves LOAD_URL unchanged.
	 */
	private void startNativeActivity() {
		Intent intent = new Intent(WelcomeActivity.this,
				HomeFrameworkActivity.class);
		intent.putExtra("isNative", true);
		startActivity(intent);
		finish();
	}
}
