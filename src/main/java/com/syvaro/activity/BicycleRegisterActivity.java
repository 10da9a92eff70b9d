/*
 * Runs the bicycle registration screen: the user fills in the form, scans a ten-digit tag and adds
 * photos that another screen saves to a shared cache directory. On create the screen clears that
 * directory and asks the server whether a plate number is required. On submit it validates, asks
 * for confirmation, then a worker thread encodes the cached photos and posts the whole form as
 * JSON. On success code "1" it fetches the user's bicycles and hands them to DataSync. Worker
 * threads and HTTP callbacks report back only through the handler's message codes, which close
 * dialogs, show toasts, finish the screen or log the user out.
 */
package com.syvaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.BicycleRegisterEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.AES;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.MatchUtils;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.syvaro.utils.zxing.activity.BarcodeCameraActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.entity.StringEntity;

/**
 * Serves as its own click listener for the back icon, tag field, photo area and submit button, and
 * as the text watcher shared by both color fields.
 */
public class BicycleRegisterActivity extends BaseActivity implements
		OnClickListener, TextWatcher {
	private EditText bicycle_register_rfid;
	private EditText bicycle_register_name;
	private EditText bicycle_register_idcard;
	private EditText bicycle_register_main_color;
	private EditText bicycle_register_auxiliary_color;
	private EditText bicycle_register_framenum;
	private EditText bicycle_register_motornum;
	private EditText bicycle_register_batterynum;
	private LinearLayout bicycle_register_Images;
	private LinearLayout bicycle_register_layoutImage;
	private Button bicycle_register_submitBtn;
	private Spinner bicycle_register_brand;
	private EditText bicycle_register_carnum;
	private AlertDialog alertDialog;
	private AlertDialog backDialog;
	private HttpUtils httpUtils;
	private SharedPreferencesUtil spUtil;
	private MyProgressDialog progressDialog;
	private MyProgressDialog getDataDialog;
	/**
	 * Handler codes for the submit outcome; REFRESH_PHOTOS expects an ImageView in obj and a
	 * "path" string in the data bundle.
	 */
	private static final int REGISTER_SUCCEED = 512;
	private static final int REGISTER_STATE = 513;
	private static final int REFRESH_PHOTOS = 514;
	/** 不存在电子车表数据 **/
	private final int NOT_BICYCLE_DATA = 6;
	/** 获取是否显示车牌号 **/
	private final int GET_WHETHER_DISPLAY_CARNUM_START = 7;
	/**
	 * START and END bracket the plate-number request so the initializing dialog is shown and
	 * dismissed through the handler.
	 */
	private final int GET_WHETHER_DISPLAY_CARNUM_END = 8;
	/** 用来接收是否显示车牌信息 **/
	private int IsShowPlateNO = 1;

	/** 车辆品牌 **/
	static String[] item = { "爱玛", "澳柯玛", "艾美达", "阿米尼", "ARM", "奥斯", "安逸", "宝岛",
			"邦德", "比德文", "倍尔捷", "长征", "富士达", "洪都", "红旗", "鸿禧", "立马", "珑玥", "美耐",
			"欧派", "清美", "斯波兹曼", "上海永久", "塞克", "三枪", "踏浪", "新奥斯", "小刀", "喜德盛",
			"小羚羊", "小鸟", "新日", "雅迪", "英克莱", "雅马哈", "追风鸟", "其它" };
	private ExitApplication exitApplication;

	private UserInfoEntity userEntity;

	/**
	 * Created with no looper argument, so it binds to the thread that builds the activity, which
	 * is the main thread; the submit worker thread relies on this to touch dialogs and views
	 * safely.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_SUCCEED:
				progressDialog.dismiss();
				Utils.promptToast(BicycleRegisterActivity.this,
						getString(R.string.register_vehicle_succes));
				// The submit dialog is dismissed first, and loadSyncData then shows it again with
				// the sync text, so the user sees one continuous progress dialog.
				loadSyncData();
				break;
			case REGISTER_STATE:
				progressDialog.dismiss();
				Utils.promptToast(BicycleRegisterActivity.this,
						String.valueOf(msg.obj));
				break;
			case REFRESH_PHOTOS:
				// The strip holds at most four thumbnails, so a fifth message is ignored.
				if(bicycle_register_Images.getChildCount() < 4){
					ImageView iv_image = (ImageView) msg.obj;
					bicycle_register_Images.addView(iv_image);
					MyApplication.getInstance().imageLoader.displayImage(msg.getData().getString("path") , iv_image, MyApplication.getInstance().options);			
				}
				break;
			// Code 3 is sync success and 4 is sync failure; those two and "no bicycle data" all
			// end the screen after the toast, so registration cannot be repeated from here.
			case 3:
			case 4:
			case NOT_BICYCLE_DATA:
				progressDialog.dismiss();
				Utils.promptToast(BicycleRegisterActivity.this,
						String.valueOf(msg.obj));
				finish();
				break;
			// Sent on HTTP 401 or on server result "-10"; it ends the session from the shared exit
			// helper instead of just finishing this screen.
			case 1365:
				progressDialog.dismiss();
				exitApplication.logout(BicycleRegisterActivity.this,
						MyApplication.getInstance(),"您的账户已在其他设备登录，请确保用户名和密码安全！");
				break;
			case GET_WHETHER_DISPLAY_CARNUM_START: // 正在获取是否显示车牌
				getDataDialog.show();
				break;
			case GET_WHETHER_DISPLAY_CARNUM_END:
				getDataDialog.dismiss();
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bicycle_register_activity);
		// Registering with the exit helper lets the forced logout close this activity together
		// with the others.
		exitApplication = ExitApplication.getInstance();
		exitApplication.addActivity(this);
		spUtil = new SharedPreferencesUtil(this.getApplicationContext(),
				"SyvaRo");
		userEntity = MyApplication.getInstance().getLoginInfo();

		ImageView back_title_img = (ImageView) findViewById(R.id.back_title_img);
		back_title_img.setOnClickListener(this);
		TextView app_name = (TextView) findViewById(R.id.back_title_appname);
		// The title text is fixed here, not taken from resources.
		app_name.setText("车辆登记");

		bicycle_register_rfid = (EditText) findViewById(R.id.bicycle_register_rfid);
		// The tag field opens the barcode scanner on click; the scanned value comes back in
		// onActivityResult.
		bicycle_register_rfid.setOnClickListener(this);
		bicycle_register_name = (EditText) findViewById(R.id.bicycle_register_name);
		bicycle_register_idcard = (EditText) findViewById(R.id.bicycle_register_idcard);
		bicycle_register_main_color = (EditText) findViewById(R.id.bicycle_register_main_color);
		// Both color fields share this watcher, which strips everything but Chinese characters and
		// Latin letters.
		bicycle_register_main_color.addTextChangedListener(this);
		bicycle_register_auxiliary_color = (EditText) findViewById(R.id.bicycle_register_auxiliary_color);
		bicycle_register_auxiliary_color.addTextChangedListener(this);
		bicycle_register_framenum = (EditText) findViewById(R.id.bicycle_register_framenum);
		bicycle_register_motornum = (EditText) findViewById(R.id.bicycle_register_motornum);
		bicycle_register_batterynum = (EditText) findViewById(R.id.bicycle_register_batterynum);
		bicycle_register_carnum = (EditText) findViewById(R.id.bicycle_register_carnum);

		bicycle_register_submitBtn = (Button) findViewById(R.id.bicycle_register_submitBtn);
		bicycle_register_submitBtn.setOnClickListener(this);
		bicycle_register_submitBtn.setEnabled(true);

		bicycle_register_brand = (Spinner) findViewById(R.id.bicycle_register_brand);
		// The spinner shows the static brand list, and the selected string itself is sent as the
		// model, so its entries are the values the server receives.
		ArrayAdapter<String> positionArr = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, item);
		positionArr
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bicycle_register_brand.setAdapter(positionArr);

		bicycle_register_Images = (LinearLayout) findViewById(R.id.bicycle_register_Images);
		bicycle_register_layoutImage = (LinearLayout) findViewById(R.id.bicycle_register_layoutImage);
		bicycle_register_layoutImage.setOnClickListener(this);
		// 登录有获取到姓名则默认填充资料，不允许手动更改
		UserInfoEntity user = MyApplication.getInstance().getLoginInfo();
		// Only when the login has both a name and an ID card are they filled in and locked; the
		// stored ID card is Base64, so it is decoded before display. Because these fields are then
		// non-empty, pressing back always asks for confirmation.
		if (user != null && !user.getName().equals("")
				&& !user.getIDCard().equals("")) {
			bicycle_register_name.setText(user.getName());
			bicycle_register_idcard.setText(Utils.DcodeBase64ToString(user
					.getIDCard()));
			bicycle_register_name.setEnabled(false);
			bicycle_register_idcard.setEnabled(false);
		}
		progressDialog = new MyProgressDialog(BicycleRegisterActivity.this, "",
				"正在提交数据...");
		getDataDialog = new MyProgressDialog(BicycleRegisterActivity.this, "",
				"正在初始化页面...");
		httpUtils = new HttpUtils();
		// An expiry of zero keeps responses from being served from the HTTP cache.
		httpUtils.configCurrentHttpCacheExpiry(0);
		// Clearing the photo cache here means each registration starts with no photos left over
		// from an earlier one.
		Utils.deleteFilsPhoto(Utils.REGISTER_PHOTO_CACHE_PATH);
		// 获取GET_WHETHER_DISPLAY_CARNUM 判断是否显示车牌号
		getWhetherDisplayCarnum();
	}

	/**
	 * 加载缓存照片
	 */
	private void refreshPhotos() {
		// Rebuilds the thumbnail strip from the cache directory and shows up to four files, even
		// though submitting requires exactly six.
		try {
			bicycle_register_Images.removeAllViews();
			File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
			// The existence check runs first because listFiles returns null for a missing
			// directory.
			if (file != null && file.exists()) {
				if (file.listFiles().length > 0) {
					File[] files = file.listFiles();
					// Each thumbnail is a 50 dp square with a 5 dp right gap; one params object is
					// shared by all of them.
					int dp = Utils.dip2px(this, 50);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							dp, dp);
					int margin = Utils.dip2px(this, 5);
					params.setMargins(0, 0, margin, 0);
					for (File f : files) {					
						ImageView iv_image = new ImageView(this);
						iv_image.setLayoutParams(params);
						iv_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						if(bicycle_register_Images.getChildCount() < 4){
							bicycle_register_Images.addView(iv_image);
							MyApplication.getInstance().imageLoader.displayImage("file:///" + f.getPath() , iv_image, MyApplication.getInstance().options);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查所填写的表单信息
	 */
	private boolean formInformationCheck() {
		// Runs three checks in order and stops at the first failure: the plate number, then every
		// required field together with the six-photo rule, then the formats of the tag, name and
		// ID card.
		boolean flag = false;
		// IsShowPlateNO starts at 1, so the plate is required unless the server has answered 0;
		// any other parsed value also requires it.
		if (IsShowPlateNO == 0) { // 判断是否需要显示车牌号
		} else if (bicycle_register_carnum.getText().toString().trim()
				.equals("")) { // 车牌号为必填项
			Utils.promptToast(BicycleRegisterActivity.this, "必填项请填写完整！");
			return false;
		}
		// The auxiliary color is optional and is not checked here; a missing or extra photo gives
		// the same toast as an empty field.
		if (bicycle_register_rfid.getText().toString().trim().equals("")
				|| bicycle_register_name.getText().toString().trim().equals("")
				|| bicycle_register_idcard.getText().toString().trim()
						.equals("")
				|| bicycle_register_main_color.getText().toString().trim()
						.equals("")
				|| bicycle_register_framenum.getText().toString().trim()
						.equals("")
				|| bicycle_register_motornum.getText().toString().trim()
						.equals("")
				|| bicycle_register_batterynum.getText().toString().trim()
						.equals("") || !photosAmount()) {
			Utils.promptToast(BicycleRegisterActivity.this, "必填项请填写完整！");
			return false;
		}

		// The tag must be ten digits, the same rule used when a scan result is accepted.
		if (!MatchUtils.isTenDigits(bicycle_register_rfid.getText().toString())) {
			Utils.promptToast(BicycleRegisterActivity.this, "请填写正确的标签号！");
			return false;
		} else if (!MatchUtils.isUserName(bicycle_register_name.getText()
				.toString())) {
			Utils.promptToast(BicycleRegisterActivity.this, "请填写正确的姓名！");
			return false;
		} else if (!MatchUtils.isIDnumber(bicycle_register_idcard.getText()
				.toString())) {
			Utils.promptToast(BicycleRegisterActivity.this, "身份证格式不正确！");
			return false;
		}
		flag = true;
		return flag;
	}

	/**
	 * 检查是否有填写表单
	 */
	private boolean whetherWritingTable() {
		// Reports whether leaving would lose input: the plate field counts only when it is shown,
		// and a single cached photo is enough to return true.
		boolean flag = false;
		if (IsShowPlateNO == 0) { // 判断是否需要显示车牌
		} else if (!bicycle_register_carnum.getText().toString().trim()
				.equals("")) { // 已填写车牌号
			return true;
		}
		if (!bicycle_register_rfid.getText().toString().trim().equals("")
				|| !bicycle_register_name.getText().toString().trim()
						.equals("")
				|| !bicycle_register_idcard.getText().toString().trim()
						.equals("")
				|| !bicycle_register_main_color.getText().toString().trim()
						.equals("")
				|| !bicycle_register_auxiliary_color.getText().toString()
						.trim().equals("")
				|| !bicycle_register_framenum.getText().toString().trim()
						.equals("")
				|| !bicycle_register_motornum.getText().toString().trim()
						.equals("")
				|| !bicycle_register_batterynum.getText().toString().trim()
						.equals("") || isExistsPhotos()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 立即申请安装提示
	 */
	private void dialogMessage() {
		// Submission starts only from the positive button, so a validated form can still be
		// abandoned with no request sent.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否立即申请安装防盗系统？")
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						})
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
								// registerSumbit shows the same dialog again, which is harmless
								// because it is one instance.
								progressDialog.show();
								registerSumbit();
							}
						}).create();
		// Touching outside is disabled so the user must choose one of the two buttons.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * 退出当前页面提示
	 */
	private void backDialogMessage() {
		// Finishing here does not clear the photo cache directly; onDestroy removes it.
		backDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("退出后填写的信息将会丢失，是否继续退出？")
				.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								backDialog.dismiss();
							}
						})
				.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								backDialog.dismiss();
								finish();
							}
						}).create();
		backDialog.setCanceledOnTouchOutside(false);
		backDialog.show();
	}

	/**
	 * 电子车表数据提交
	 */
	private void registerSumbit() {
		// Decoding and encoding up to six photos is slow, so the work runs on a new thread and
		// reports back only through the handler and the HTTP callback.
		progressDialog.show();
		new Thread() {
			public void run() {
				super.run();
				try {
					File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
					if (file != null) {
						if (file.listFiles() != null
								&& file.listFiles().length >= 0) {
							AMapLocation aMapLocation = Utils.aMapLocation;
							BitmapFactory.Options options = new BitmapFactory.Options();
							// A sample size of 8 decodes each photo at one eighth of its width and
							// height, e.g. 4000x3000 becomes 500x375, which conversionPhoto then
							// scales to 900x600.
							options.inSampleSize = 8;
							Map<String, String> photoMap = new HashMap<String, String>();						
							for (File f : file.listFiles()) {
								// The map key is the file name without its extension, e.g. "2.jpg"
								// becomes "2"; a name with no dot makes substring throw, the outer
								// catch takes it and no request goes out.
								String phtoName = f.getName().substring(0, f.getName().lastIndexOf("."));
								// 将照片编成Base64后添加到Map里并上传
								photoMap.put(phtoName, conversionPhoto(BitmapFactory.decodeFile(f.getPath(),options)));
							}
							// 创建实体Entity并赋值
							BicycleRegisterEntity entity = new BicycleRegisterEntity();
							entity.setUserID(userEntity.getID());
							entity.setAuthorizationCode(userEntity.getAuthorizationCode());
							// Position, city code and county code come from the last stored
							// location, which the submit button checks before showing the
							// confirmation.
							entity.setLongitude(String.valueOf(aMapLocation.getLongitude()));
							entity.setLatitude(String.valueOf(aMapLocation.getLatitude()));
							entity.setCityCode(aMapLocation.getCityCode());
							entity.setCountyCode(aMapLocation.getAdCode());
							entity.setRFID1(bicycle_register_rfid.getText() .toString().trim());
							entity.setName(bicycle_register_name.getText() .toString().trim());
							// The ID card is sent Base64 encoded, matching the encoded form
							// decoded in onCreate.
							entity.setIDCard(Utils.EncodeBase64ToString(bicycle_register_idcard.getText().toString().trim()));
							entity.setModel(bicycle_register_brand.getSelectedItem().toString());
							// The two colors are joined with "*", e.g. "red" and an empty
							// auxiliary color give "red*".
							entity.setColor(bicycle_register_main_color.getText().toString().trim()+ "*"
									+ bicycle_register_auxiliary_color.getText().toString().trim());
							entity.setVIN(bicycle_register_framenum.getText() .toString().trim());
							entity.setMotorNumber(bicycle_register_motornum.getText().toString().trim());
							entity.setBatteryNumber(bicycle_register_batterynum.getText().toString().trim());
							entity.setBicycleImg(photoMap);
							// The phone number sent is the account's user name.
							entity.setPhone(userEntity.getUserName());
							entity.setClientID(PushManager.getInstance().getClientid(BicycleRegisterActivity.this));
							entity.setSourceType("1");
							// The plate number is sent untrimmed and is sent even when the plate
							// row is hidden, in which case it is empty.
							entity.setNumber(bicycle_register_carnum.getText().toString());
							Gson gson = new Gson();
							String body = gson.toJson(entity);

							RequestParams params = new RequestParams();
							// The credentials travel both in the headers and inside the JSON body.
							params.setHeader("UserID", userEntity.getID());
							params.setHeader("AuthorizationCode", userEntity.getAuthorizationCode());
							String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,"/api/Bicycle/PostRegisteAndInstallBicycle");
							params.setHeader("Content-type", "application/json");
							// The body is encoded as UTF-8 so Chinese names and colors reach the
							// server intact.
							params.setBodyEntity(new StringEntity(body,"UTF-8"));
							httpUtils.send(HttpRequest.HttpMethod.POST, url,
									params, new RequestCallBack<String>() {

										@Override
										public void onFailure(HttpException arg0, String arg1) {
											// HTTP 401 means the session was taken over elsewhere,
											// so the user is logged out instead of seeing a
											// failure toast.
											if (arg0.getExceptionCode() == 401) {
												handler.sendEmptyMessage(1365);
											} else {
												Message msg = new Message();
												msg.what = REGISTER_STATE;
												msg.obj = getString(R.string.register_vehicle_failure);
												handler.sendMessage(msg);
											}
										}

										@Override
										public void onSuccess(
												ResponseInfo<String> arg0) {
											// The message defaults to a generic failure, so null,
											// "null", "0" and any unknown code all give that
											// toast; "1" switches to success and "-10" to logout.
											String result = arg0.result;
											Message msg = new Message();
											msg.what = REGISTER_STATE;
											msg.obj = getString(R.string.register_vehicle_failure);
											try {
												// Each other negative code replaces only the text,
												// e.g. "-5" keeps REGISTER_STATE and shows the
												// frame-number-exists message.
												if (result != null && !result.equals("null")) {
													if (result.equals("1")) { // 注册成功
														msg.what = REGISTER_SUCCEED;
													} else if (result.equals("0")) { // 注册失败
														msg.obj = getString(R.string.register_vehicle_failure);
													} else if (result.equals("-5")) { // 车架号已存在
														msg.obj = getString(R.string.frame_number_already_exists);
													} else if (result.equals("-6")) { // 电机号已存在
														msg.obj = getString(R.string.motor_number_already_exists);
													} else if (result.equals("-7")) { // 电池号已存在
														msg.obj = getString(R.string.battery_number_already_exists);
													} else if (result.equals("-8")) { // 手机号已使用
														msg.obj = getString(R.string.phone_hasbeen_used);
													} else if (result.equals("-9")) { // 达到上限
														msg.obj = getString(R.string.achieve_threshold);
													} else if (result
															.equals("-20")) { // 标签号已使用
														msg.obj = getString(R.string.label_has_been_used);
													} else if(result.equals("-10")){
														msg.what = 1365;
													}
												}
												handler.sendMessage(msg);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 注册成功同步数据
	 */
	private void loadSyncData() {
		try {
			// Reuses the submit dialog with new text, so the one dialog covers both requests.
			progressDialog.setMessage("同步车辆数据...");
			progressDialog.show();
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.configCurrentHttpCacheExpiry(0);
			// The credentials are sent in the query string as well as in the headers.
			String url = HttpClientUtil.combinatForUrl(Constants.IP,
					Constants.PORT,
					"/api/Bicycle/GetBicyclesByUserID?userID="
							+ userEntity.getID() + "&authorizationCode="
							+ userEntity.getAuthorizationCode());

			RequestParams params = new RequestParams();
			params.setHeader("UserID", userEntity.getID());
			params.setHeader("AuthorizationCode",
					userEntity.getAuthorizationCode());

			httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							if (arg0.getExceptionCode() == 401) {
								handler.sendEmptyMessage(1365);
							} else {
								Message msg = new Message();
								msg.what = 4;
								msg.obj = getString(R.string.data_sycn_failure);
								handler.sendMessage(msg);
							}
						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							String result = arg0.result;
							Message msg = new Message();
							// Code 4 and the sync-failure text are the default outcome, so every
							// path not handled below ends the screen with that toast.
							msg.what = 4;
							msg.obj = getString(R.string.data_sycn_failure);
							try {
								// "-1" means the user has no bicycles and "-10" a session
								// conflict; everything else is parsed as JSON.
								if (result != null && !result.equals("null")
										&& !result.equals("-10")
										&& !result.equals("-1")) {
									Gson gson = new Gson();
									DataSyncEntity dataSyncEntity = gson
											.fromJson(
													result,
													new TypeToken<DataSyncEntity>() {
													}.getType());
									// The stored profile is refreshed before the bicycles are
									// checked, so it is updated even when the list turns out
									// empty.
									if (dataSyncEntity.getUserInfo() != null) {
										updateUserInfo(dataSyncEntity
												.getUserInfo());
									}
									// An empty or missing bicycle list is treated like "-1" and
									// ends the screen with the no-data toast.
									if (dataSyncEntity.getBicycleInfo() != null
											&& dataSyncEntity.getBicycleInfo()
													.size() > 0) {
										syncData(dataSyncEntity);
									} else {
										msg.what = NOT_BICYCLE_DATA;
										msg.obj = getString(R.string.not_bicycle_data);
										handler.sendMessage(msg);
									}
								} else {
									// A null result also reaches this branch; calling equals on it
									// throws, and the catch below sends the default failure
									// message, code 4.
									if (result.equals("-1")) { // 没有车辆数据
										msg.what = NOT_BICYCLE_DATA;
										msg.obj = getString(R.string.not_bicycle_data);
										handler.sendMessage(msg);
									} else if (result.equals("-10")) {
										handler.sendEmptyMessage(1365);
									} else {
										handler.sendMessage(msg);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendMessage(msg);
							}
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the profile as the rest of the app expects it: the name Base64 encoded, the user name
	 * AES encrypted, and the ID card AES encrypted unless it is empty, in which case an empty
	 * string is stored.
	 */
	private void updateUserInfo(UserInfoEntity userInfo) {
		try {
			spUtil.putString("user.name", Utils
					.EncodeBase64ToString(((userInfo.getName() == null) ? "" : userInfo.getName())));
			spUtil.putString("user.username", AES.encrypt(
					"AES_KEY_PLACEHOLDER", userInfo.getUserName()));
			spUtil.putString("user.idcard" , userInfo.getIDCard().equals("") ? ""
									: AES.encrypt("AES_KEY_PLACEHOLDER",userInfo.getIDCard()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DataSync does the local storage and reports through its callback; only the data result is
	 * used, and either outcome ends the screen through code 3 or 4.
	 */
	private void syncData(DataSyncEntity dataSyncEntity) {
		DataSync dataSync = new DataSync(dataSyncEntity,
				BicycleRegisterActivity.this, new DataSync.Callback() {
					Message msg;
					{
						// The message is created once in the instance initializer and filled in by
						// whichever callback branch runs.
						msg = new Message();
					}

					@Override
					public void iamgeSyncSuccessful(boolean isSuccess) {

					}

					@Override
					public void dataSyncSuccessful(boolean isSuccess) {
						if (isSuccess) {
							msg.what = 3;
							msg.obj = getString(R.string.data_sycn_successful);
							handler.sendMessage(msg);
						} else {
							msg.what = 4;
							msg.obj = getString(R.string.data_sycn_failure);
							handler.sendMessage(msg);
						}
					}
				});
		dataSync.sync();
	}

	/**
	 * Turns a bitmap into Base64 JPEG text for the request body, or returns null if anything
	 * fails, e.g. a null bitmap from a file that cannot be decoded.
	 */
	public static String conversionPhoto(Bitmap bmp) {
		String value = null;
		try {
			Bitmap newBitmap;
			int BMP_WIDTH = 900;
			int BMP_HEIGHT = 600;
			// Only orientation is kept: landscape becomes 900x600, while portrait or square
			// becomes 600x900, so a 375x500 portrait also ends up 600x900.
			if (bmp.getWidth() > bmp.getHeight()) {
				newBitmap = Bitmap.createScaledBitmap(bmp, BMP_WIDTH, BMP_HEIGHT, true);
			} else {
				newBitmap = Bitmap.createScaledBitmap(bmp, BMP_HEIGHT, BMP_WIDTH, true);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			// Base64.DEFAULT inserts line breaks in the output; these end up inside the JSON
			// strings.
			value = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			if (baos != null) {
				baos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so a scan that is backed out of leaves the tag field as
		// it was.
		if (resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras();
			String result = b.getString("result");
			// The scanned text is accepted only if it is ten digits; otherwise the field is
			// cleared, so a bad scan cannot leave an old value behind.
			if (MatchUtils.isTenDigits(result)) {
				bicycle_register_rfid.setText(result);
			} else {
				bicycle_register_rfid.setText("");
				Utils.promptToast(BicycleRegisterActivity.this,
						"标签号码格式不正确，请重新扫描！");
			}
		}
	}

	/**
	 * True as soon as the cache directory holds any file; a missing directory gives null from
	 * listFiles and counts as none.
	 */
	private boolean isExistsPhotos() {
		File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
		if (file != null) {
			if (file.listFiles() != null && file.listFiles().length > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean photosAmount() {
		File file = new File(Utils.REGISTER_PHOTO_CACHE_PATH);
		if (file != null) {
			// Exactly six files are needed, so five or seven both fail the form check.
			if (file.listFiles() != null && file.listFiles().length == 6) {
				return true;
			}
		}
		return false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BicycleRegisterActivity");
		MobclickAgent.onResume(this);
		// The thumbnails are rebuilt on every resume, which covers returning from the photo screen
		// with new files.
		refreshPhotos();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BicycleRegisterActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deleting the cache on destroy means photos never carry over to the next time this screen
		// opens.
		Utils.deleteFilsPhoto(Utils.REGISTER_PHOTO_CACHE_PATH);
		MyApplication.getInstance().imageLoader.clearMemoryCache();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event of a press is handled, so holding back does not stack
		// confirmation dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (whetherWritingTable()) {
				backDialogMessage();
			} else {
				finish();
			}
		}
		// Returning false still lets the default back handling run as well.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			if (whetherWritingTable()) {
				backDialogMessage();
			} else {
				finish();
			}
			break;
		case R.id.bicycle_register_rfid:
			Intent openCameraIntent = new Intent(BicycleRegisterActivity.this,
					BarcodeCameraActivity.class);
			startActivityForResult(openCameraIntent, 1);
			break;
		case R.id.bicycle_register_layoutImage:
			Intent openImageIntent = new Intent(BicycleRegisterActivity.this,
					BicycleRegisterImagesActivity.class);
			startActivityForResult(openImageIntent, 1);
			break;
		case R.id.bicycle_register_submitBtn:
			// Order matters: no network means no validation, and a missing location stops the flow
			// after validation but before the confirmation dialog.
			if (Utils.checkNetwork(this)) {
				if (formInformationCheck()) {
					if (Utils.isLocationInfo(this, Utils.aMapLocation)) {
						dialogMessage();
					}
				}
			} else {
				Utils.promptToast(this, "请确保网络通畅！");
			}

			break;

		default:
			break;
		}

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the focused color field is filtered, since both color fields share this watcher;
		// with no focused view (e.g. while state is restored) nothing is filtered.
		// Calling setText fires this method again, but the filtered text is then unchanged, which
		// stops the loop.
		View view = BicycleRegisterActivity.this.getWindow().getDecorView().findFocus();
		String editTXT = null;
		// The view with focus decides which field is filtered; a null focus maps to NO_ID, which
		// matches neither case.
		switch (view == null ? View.NO_ID : view.getId()) {
		case R.id.bicycle_register_main_color:
			editTXT = bicycle_register_main_color.getText().toString();
			String editTXT1 = stringFilter(editTXT);
			if (!editTXT.equals(editTXT1)) {
				bicycle_register_main_color.setText(editTXT1);
				bicycle_register_main_color.setSelection(editTXT1.length());
			}
			break;
		case R.id.bicycle_register_auxiliary_color:
			editTXT = bicycle_register_auxiliary_color.getText().toString();
			String editTXT2 = stringFilter(editTXT);
			if (!editTXT.equals(editTXT2)) {
				bicycle_register_auxiliary_color.setText(editTXT2);
				bicycle_register_auxiliary_color.setSelection(editTXT2.length());
			}
			break;
		}
	}

	/**
	 * 过滤非中文及英文字母的字符
	 * 
	 * @param str
	 * @return
	 * @throws PatternSyntaxException
	 */
	public String stringFilter(String str) throws PatternSyntaxException {
		// The class matches anything outside the CJK ideograph range U+4E00 to U+9FA5 and the
		// ASCII letters, so "Red 2!" becomes "Red".
		String reg = "[^\u4e00-\u9fa5a-zA-Z]";
		Pattern p = Pattern.compile(reg);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	/** 获取是否显示车牌的接口 **/
	private void getWhetherDisplayCarnum() {

		String authorizationcode = MyApplication.getInstance().getLoginInfo()
				.getAuthorizationCode();
		String userId = MyApplication.getInstance().getLoginInfo().getID();
		// The location's city and county codes decide the answer, so it can differ by region.
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/Bicycle/GetIsShowPlateNO?cityCode="
						+ Utils.aMapLocation.getCityCode() + "&CountyCode="
						+ Utils.aMapLocation.getAdCode()
						+ "&authorizationCode=" + authorizationcode
						+ "&userID=" + userId);
		httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.setHeader("UserID", userId);
		params.setHeader("AuthorizationCode", authorizationcode);
		params.setHeader("Content-type", "application/json");

		// Goes through the handler so the initializing dialog is shown from the main thread before
		// the request starts.
		handler.sendEmptyMessage(GET_WHETHER_DISPLAY_CARNUM_START);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// On failure IsShowPlateNO keeps its value, which is the default 1 on
						// first load, so the plate row is shown and the plate remains required.
						if (IsShowPlateNO != 0) {
							LinearLayout linCarnum = (LinearLayout) findViewById(R.id.bicycle_register_carnum_layout);
							linCarnum.setVisibility(View.VISIBLE);
						}
						handler.sendEmptyMessage(GET_WHETHER_DISPLAY_CARNUM_END);
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						try {
							// A non-numeric answer leaves the previous value, 1 by default, so the
							// plate stays required.
							IsShowPlateNO = Integer.parseInt(result.result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// An answer of 0 leaves the row as the layout sets it and skips the plate
						// check in both form checks.
						if (IsShowPlateNO != 0) {
							LinearLayout linCarnum = (LinearLayout) findViewById(R.id.bicycle_register_carnum_layout);
							linCarnum.setVisibility(View.VISIBLE);
						}
						handler.sendEmptyMessage(GET_WHETHER_DISPLAY_CARNUM_END);
					}
				});
	}

}
