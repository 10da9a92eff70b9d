/*
 * Collects a vehicle registration in three panels shown one at a time: owner, vehicle, then
 * emergency contact. Each panel must pass its own check before the next one appears. Address
 * pickers and the camera return through onActivityResult, which writes address codes into the
 * shared entity and shows photos cached under REGISTER_PHOTO_CACHE_PATH. Submission fills the
 * entity and encodes photos on a worker thread, posts it as JSON, and on success fetches the
 * user's bicycles for DataSync. Every network and thread result comes back through the handler,
 * the only place that dismisses the progress dialog or finishes the page.
 */
package com.syvaro.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyDatePickerDialog;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.PoliceStationEntity;
import com.syvaro.entity.RegisterBicycleEntity;
import com.syvaro.entity.StreetEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.MatchUtils;
import com.syvaro.utils.Utils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.entity.StringEntity;

/**
 * 车辆登记（邯郸）：车主信息、车辆信息、紧急联系人三步填写后提交
 */
public class RegisterBicycleActivity extends BaseActivity implements View.OnClickListener {

	/** 户籍地址、现居住地址的选择请求码；0-2 是三张照片的请求码 */
	private static final int CHOOSE_RESIDENCE = 10, CHOOSE_LIVE = 11;

	/**
	 * Message codes for the handler; each one decides which toast shows and whether the dialog
	 * closes or the page finishes.
	 */
	private static final int REGISTER_SUCCEED = 1, REGISTER_STATE = 2, SYNC_END = 3, LOGOUT = 4;

	/**
	 * The chosen label text itself is sent as BicycleType, so changing a label changes the
	 * submitted value.
	 */
	private String[] bicycleTypes = { "电动自行车", "电动摩托车", "电动三轮车" };

	/**
	 * The label text is sent as InsuranceCompany, and only when the insured radio is checked.
	 */
	private String[] insuranceCompanies = { "中国人保", "中国平安", "太平洋保险" };

	/** 车辆、品牌、身份证照片 */
	private String[] photoNames = { "vehicle", "brand", "idcard" };

	/**
	 * Indexed like photoNames: 0 vehicle, 1 brand, 2 ID card. The index doubles as the request
	 * code, which is why the address request codes start at 10.
	 */
	private ImageView[] photos;

	private EditText edtUserName, edtIdCard, edtPhone, edtAccountResidence, edtLive, edtDetailAddress, edtVIN,
			edtElectricNo, edtBatteryNo, edtColorOne, edtColorTwo, edtBuyPrice, edtBuyAddress, edtBuyTime,
			edtEmergencyName, edtEmergencyPhone;

	private Spinner spStreet, spPoliceStation, spBicycleType, spBrand, spInsuranceCompany;

	private RadioButton radioInsure;

	/**
	 * One dialog serves both submit and sync. loadSyncData only changes its message, so it stays
	 * open from submit until SYNC_END.
	 */
	private MyProgressDialog progressDialog;

	private HttpUtils httpUtils;

	/**
	 * Read once in onCreate; submit and sync read its ID and authorization code, so both need a
	 * logged-in user.
	 */
	private UserInfoEntity user;

	/** 选择地址时写入的行政区划代码，提交时一并发送 */
	private RegisterBicycleEntity entity = new RegisterBicycleEntity();

	/**
	 * Created on the main thread, so messages sent from the submit worker thread and from the HTTP
	 * callbacks all do their UI work here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The dialog stays up here; loadSyncData changes its text, and the sync outcome
			// arrives later as SYNC_END.
			case REGISTER_SUCCEED:
				Utils.promptToast(RegisterBicycleActivity.this, "车辆登记成功！");
				loadSyncData();
				break;
			case REGISTER_STATE:
				progressDialog.dismiss();
				Utils.promptToast(RegisterBicycleActivity.this, String.valueOf(msg.obj));
				break;
			// The page finishes only after sync, whether it succeeded or not; the obj text says
			// which.
			case SYNC_END:
				progressDialog.dismiss();
				Utils.promptToast(RegisterBicycleActivity.this, String.valueOf(msg.obj));
				finish();
				break;
			// Sent for an HTTP 401 on submit, or for a -10 reply to either submit or sync.
			case LOGOUT:
				progressDialog.dismiss();
				ExitApplication.getInstance().logout(RegisterBicycleActivity.this, MyApplication.getInstance(),
						getString(R.string.repeat_login));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_bicycle);
		ExitApplication.getInstance().addActivity(this);
		user = MyApplication.getInstance().getLoginInfo();
		httpUtils = new HttpUtils();
		// Cache expiry of 0 makes every GET, including the station and street lists, go to the
		// server instead of reusing an earlier reply.
		httpUtils.configCurrentHttpCacheExpiry(0);
		progressDialog = new MyProgressDialog(this, "", "正在提交数据...");
		((TextView) findViewById(R.id.back_title_appname)).setText("车辆登记");
		// All listed views share onClick. The two address fields and the purchase-time field act
		// as buttons that open a picker.
		int[] clickable = { R.id.back_title_img, R.id.edtAccountResidence, R.id.edtLive, R.id.edtBuyTime,
				R.id.btnNextOne, R.id.btnNextTwo, R.id.btnSubmit, R.id.imgBicycleIco, R.id.imgBrandIco,
				R.id.imgIdcardIco, R.id.radioInsure, R.id.radioNoInsure };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(this);
		}
		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtIdCard = (EditText) findViewById(R.id.edtIdCard);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtAccountResidence = (EditText) findViewById(R.id.edtAccountResidence);
		edtLive = (EditText) findViewById(R.id.edtLive);
		edtDetailAddress = (EditText) findViewById(R.id.edtDetailAddress);
		edtVIN = (EditText) findViewById(R.id.edtVIN);
		edtElectricNo = (EditText) findViewById(R.id.edtElectricNo);
		edtBatteryNo = (EditText) findViewById(R.id.edtBatteryNo);
		edtColorOne = (EditText) findViewById(R.id.edtColorOne);
		edtColorTwo = (EditText) findViewById(R.id.edtColorTwo);
		edtBuyPrice = (EditText) findViewById(R.id.edtBuyPrice);
		edtBuyAddress = (EditText) findViewById(R.id.edtBuyAddress);
		edtBuyTime = (EditText) findViewById(R.id.edtBuyTime);
		edtEmergencyName = (EditText) findViewById(R.id.edtEmergencyName);
		edtEmergencyPhone = (EditText) findViewById(R.id.edtEmergencyPhone);
		spStreet = (Spinner) findViewById(R.id.spStreet);
		spPoliceStation = (Spinner) findViewById(R.id.spPoliceStation);
		spBicycleType = (Spinner) findViewById(R.id.spBicycleType);
		spBrand = (Spinner) findViewById(R.id.spBrand);
		spInsuranceCompany = (Spinner) findViewById(R.id.spInsuranceCompany);
		radioInsure = (RadioButton) findViewById(R.id.radioInsure);
		photos = new ImageView[] { (ImageView) findViewById(R.id.imgBicycleIco),
				(ImageView) findViewById(R.id.imgBrandIco), (ImageView) findViewById(R.id.imgIdcardIco) };
		setItems(spBicycleType, bicycleTypes);
		setItems(spBrand, BicycleRegisterActivity.item);
		setItems(spInsuranceCompany, insuranceCompanies);
		// 登录有获取到姓名和身份证则默认填充，不允许手动更改
		if (user != null && !user.getName().equals("") && !user.getIDCard().equals("")) {
			edtUserName.setText(user.getName());
			// The stored ID card is Base64 and is decoded for display; registerSubmit encodes it
			// again before sending.
			edtIdCard.setText(Utils.DcodeBase64ToString(user.getIDCard()));
			edtUserName.setEnabled(false);
			edtIdCard.setEnabled(false);
		}
		if (user != null) {
			// The Base64 user name is decoded into the phone field, which, unlike name and ID
			// card, stays editable.
			edtPhone.setText(Utils.DcodeBase64ToString(user.getUserName()));
		}
		// 清除上次留下的照片
		Utils.deleteFilsPhoto(Utils.REGISTER_PHOTO_CACHE_PATH);
		// Stations load at once from the current location, while the street list waits for a
		// current-address pick.
		loadPoliceStations();
	}

	/**
	 * Each spinner row shows its item's toString, and getSelectedItem later returns that same
	 * object, entity or String.
	 */
	private void setItems(Spinner spinner, Object[] items) {
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * 获取安装点，与防盗标签申请相同
	 */
	private void loadPoliceStations() {
		// The query carries the current fix's longitude, latitude, city code and district code.
		loadList("/api/PoliceStation/GetPoliceStationList?&Longitude=" + Utils.aMapLocation.getLongitude()
				+ "&Latitude=" + Utils.aMapLocation.getLatitude() + "&cityCode=" + Utils.aMapLocation.getCityCode()
				+ "&CountyCode=" + Utils.aMapLocation.getAdCode(), spPoliceStation,
				new TypeToken<List<PoliceStationEntity>>() {
				}.getType(), "安装点获取失败！");
	}

	/**
	 * 获取所选区县的街道
	 */
	private void loadStreets(String countyCode) {
		// The spinner is emptied first so the previous district's streets cannot stay selected
		// while the new list loads or if it fails; checkUserInfo then rejects the null selection.
		setItems(spStreet, new Object[0]);
		loadList("/api/Street/GetStreetList?countyCode=" + countyCode, spStreet, new TypeToken<List<StreetEntity>>() {
		}.getType(), "街道获取失败！");
	}

	/**
	 * 获取列表放入下拉框：安装点在返回对象的StationList中，街道直接是列表
	 */
	private void loadList(String path, final Spinner spinner, final Type type, final String failure) {
		RequestParams params = new RequestParams();
		// These list lookups send AuthHttp NoAuth, while submit and sync send UserID and
		// AuthorizationCode instead.
		params.setHeader("AuthHttp", "NoAuth");
		httpUtils.send(HttpRequest.HttpMethod.GET, HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, path),
				params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						Utils.promptToast(RegisterBicycleActivity.this, failure);
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						try {
							JsonElement json = JsonParser.parseString(result.result);
							// The station reply is an object holding StationList, while the street
							// reply is a bare array. Unwrapping the object lets one parser serve
							// both.
							if (json.isJsonObject()) {
								json = json.getAsJsonObject().get("StationList");
							}
							List<?> list = new Gson().fromJson(json, type);
							setItems(spinner, list.toArray());
						} catch (Exception e) {
							// Any parse or conversion error, including a reply of an unexpected
							// shape, shows the same failure toast and leaves the spinner as it
							// was.
							Utils.promptToast(RegisterBicycleActivity.this, failure);
						}
					}
				});
	}

	/**
	 * Returns true at the first field that is blank after trimming, so spaces alone count as
	 * empty; with no fields given it returns false.
	 */
	private boolean isEmpty(EditText... fields) {
		for (EditText field : fields) {
			if (field.getText().toString().trim().equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 第一步：车主信息
	 */
	private boolean checkUserInfo() {
		// Station and street are spinners, so a null selection means their list never loaded or
		// came back empty.
		if (isEmpty(edtUserName, edtIdCard, edtPhone, edtAccountResidence, edtLive, edtDetailAddress)
				|| spStreet.getSelectedItem() == null || spPoliceStation.getSelectedItem() == null) {
			Utils.promptToast(this, "必填项请填写完整！");
		} else if (!MatchUtils.isIDnumber(edtIdCard.getText().toString())) {
			Utils.promptToast(this, "身份证格式不正确！");
		} else if (edtPhone.getText().toString().trim().length() != 11) {
			Utils.promptToast(this, "手机号格式不正确！");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 第三步：紧急联系人
	 */
	private boolean checkEmergencyContact() {
		if (isEmpty(edtEmergencyName, edtEmergencyPhone)) {
			Utils.promptToast(this, "必填项请填写完整！");
		} else if (edtEmergencyPhone.getText().toString().trim().length() != 11) {
			Utils.promptToast(this, "紧急联系人手机号格式不正确！");
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Each slot has a fixed file name, so retaking a photo overwrites the same file.
	 */
	private File photoFile(int index) {
		return new File(Utils.REGISTER_PHOTO_CACHE_PATH + photoNames[index] + ".jpg");
	}

	/**
	 * 没有照片时拍照，有照片时查看大图（可重新拍照）
	 */
	private void photograph(int index) {
		File file = photoFile(index);
		// An existing file opens the large-image page under the same request code, so returning
		// from it also refreshes the thumbnail.
		if (file.exists()) {
			Intent intent = new Intent(this, RegisterBicycleBigImgActivity.class);
			intent.putExtra("imgUri", file.getPath());
			startActivityForResult(intent, index);
			return;
		}
		try {
			// The camera writes to EXTRA_OUTPUT, so the cache directory has to exist first.
			file.getParentFile().mkdirs();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, index);
		} catch (Exception e) {
			// Reached when starting the capture fails, for example when no activity can take the
			// intent.
			Utils.promptToast(this, "该设备没有照相机功能！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Photo requests are handled whatever the result code, because the file itself shows
		// whether a picture was saved. A cancelled capture leaves no file and the thumbnail
		// unchanged.
		if (requestCode < photos.length) {
			// 重新拍照保存在同一路径，先清除缓存再显示
			MyApplication.getInstance().imageLoader.clearMemoryCache();
			if (photoFile(requestCode).exists()) {
				MyApplication.getInstance().imageLoader.displayImage("file:///" + photoFile(requestCode).getPath(),
						photos[requestCode], MyApplication.getInstance().options);
			}
		} else if (resultCode == RESULT_OK) {
			// Only CHOOSE_RESIDENCE and CHOOSE_LIVE get here, and with RESULT_OK the data is
			// expected to carry the callBackValue bundle.
			Bundle b = data.getBundleExtra("callBackValue");
			// The shown text joins the province, city and district names with spaces, while the
			// matching codes go into the entity.
			String address = b.getString("provinceName") + " " + b.getString("cityName") + " "
					+ b.getString("childName");
			if (requestCode == CHOOSE_RESIDENCE) {
				edtAccountResidence.setText(address);
				entity.setProvinceIDHj(b.getString("provinceCode"));
				entity.setCityIDHj(b.getString("cityCode"));
				entity.setCountyIDHj(b.getString("childCode"));
			} else {
				edtLive.setText(address);
				entity.setProvinceID(b.getString("provinceCode"));
				entity.setCityID(b.getString("cityCode"));
				entity.setCountyID(b.getString("childCode"));
				// Only the current-address pick drives the street list, since StreetID is sent
				// alongside those codes.
				loadStreets(b.getString("childCode"));
			}
		}
	}

	private static String text(EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * 登记信息提交，照片编成Base64，耗时操作放在子线程
	 */
	private void registerSubmit() {
		// Shown before the thread starts; only the handler dismisses it.
		progressDialog.show();
		new Thread() {
			public void run() {
				try {
					// All values are copied into the shared entity on this worker thread, and the
					// address codes set earlier by the pickers stay in it.
					entity.setUserID(user.getID());
					entity.setAuthorizationCode(user.getAuthorizationCode());
					entity.setName(text(edtUserName));
					// ID card, phone and contact phone are sent Base64-encoded, while the name
					// goes as plain text.
					entity.setIDCard(Utils.EncodeBase64ToString(text(edtIdCard)));
					entity.setPhone(Utils.EncodeBase64ToString(text(edtPhone)));
					// The casts rely on the spinners holding the entities loaded by loadList;
					// checkUserInfo has already made sure neither selection is null.
					entity.setStreetID(((StreetEntity) spStreet.getSelectedItem()).getStreetID());
					entity.setAddress(text(edtDetailAddress));
					entity.setInstallStationNumber(
							((PoliceStationEntity) spPoliceStation.getSelectedItem()).getPoliceStationNumber());
					entity.setBicycleType(spBicycleType.getSelectedItem().toString());
					entity.setModel(spBrand.getSelectedItem().toString());
					entity.setVIN(text(edtVIN));
					entity.setMotorNumber(text(edtElectricNo));
					entity.setBatteryNumber(text(edtBatteryNo));
					// The two colour fields are joined with *, so red and blue become red*blue,
					// and a blank second colour gives red*.
					entity.setColor(text(edtColorOne) + "*" + text(edtColorTwo));
					entity.setPrice(text(edtBuyPrice));
					entity.setShoppingPoint(text(edtBuyAddress));
					entity.setShoppingTime(text(edtBuyTime));
					String[] pictures = new String[photos.length];
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoding at one eighth of each side turns a 4000 by 3000 photo into 500 by
					// 375 before encoding, which keeps the JSON body small.
					options.inSampleSize = 8;
					for (int i = 0; i < photos.length; i++) {
						// A missing photo leaves null in its slot, and the entity carries that
						// null.
						if (photoFile(i).exists()) {
							pictures[i] = BicycleRegisterActivity
									.conversionPhoto(BitmapFactory.decodeFile(photoFile(i).getPath(), options));
						}
					}
					// The slot order matches photoNames: vehicle, brand, ID card.
					entity.setVehiclePic(pictures[0]);
					entity.setBrandPic(pictures[1]);
					entity.setIDCardPIC(pictures[2]);
					// 1 means insured and 0 means not; the company is set only in the insured
					// case.
					entity.setIfBuyInsurance(radioInsure.isChecked() ? 1 : 0);
					if (radioInsure.isChecked()) {
						entity.setInsuranceCompany(spInsuranceCompany.getSelectedItem().toString());
					}
					entity.setContactName(text(edtEmergencyName));
					entity.setContactPhone(Utils.EncodeBase64ToString(text(edtEmergencyPhone)));
					// The push client id from PushManager is sent along with the registration.
					entity.setClientID(PushManager.getInstance().getClientid(RegisterBicycleActivity.this));
					entity.setSourceType("1");
					entity.setAreaCode(Utils.aMapLocation.getCityCode());

					// Auth travels in headers here, and the body is the whole entity as UTF-8
					// JSON.
					RequestParams params = new RequestParams();
					params.setHeader("UserID", user.getID());
					params.setHeader("AuthorizationCode", user.getAuthorizationCode());
					params.setHeader("Content-type", "application/json");
					params.setBodyEntity(new StringEntity(new Gson().toJson(entity), "UTF-8"));
					httpUtils.send(HttpRequest.HttpMethod.POST,
							HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/Bicycle/PostRegisterBicycle"),
							params, new RequestCallBack<String>() {
								@Override
								public void onFailure(HttpException arg0, String arg1) {
									// A 401 is handled like the -10 reply and logs the user out.
									if (arg0.getExceptionCode() == 401) {
										handler.sendEmptyMessage(LOGOUT);
									} else {
										handler.obtainMessage(REGISTER_STATE, getString(R.string.register_vehicle_failure))
												.sendToTarget();
									}
								}

								@Override
								public void onSuccess(ResponseInfo<String> arg0) {
									String result = arg0.result;
									// The reply body is a bare code: 1 is success, -10 logs out,
									// -5 means the frame number already exists, and anything else
									// is failure.
									if ("1".equals(result)) {
										handler.sendEmptyMessage(REGISTER_SUCCEED);
									} else if ("-10".equals(result)) {
										handler.sendEmptyMessage(LOGOUT);
									} else {
										// "-5" 车架号已存在，其余为登记失败
										handler.obtainMessage(REGISTER_STATE, getString("-5".equals(result)
												? R.string.frame_number_already_exists : R.string.register_vehicle_failure))
												.sendToTarget();
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
					// Any error while building the request, such as a failed decode, ends in the
					// generic failure, so the dialog is still dismissed.
					handler.obtainMessage(REGISTER_STATE, getString(R.string.register_vehicle_failure)).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * 登记成功后同步车辆数据
	 */
	private void loadSyncData() {
		// Runs from the handler after a successful submit; the dialog that is already open only
		// changes its text.
		progressDialog.setMessage("同步车辆数据...");
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
				"/api/Bicycle/GetBicyclesByUserID?userID=" + user.getID() + "&authorizationCode="
						+ user.getAuthorizationCode());
		RequestParams params = new RequestParams();
		params.setHeader("UserID", user.getID());
		params.setHeader("AuthorizationCode", user.getAuthorizationCode());
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				handler.obtainMessage(SYNC_END, getString(R.string.data_sycn_failure)).sendToTarget();
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// -10 is checked before parsing because it is a bare code, not a DataSyncEntity.
				if ("-10".equals(arg0.result)) {
					handler.sendEmptyMessage(LOGOUT);
					return;
				}
				try {
					DataSyncEntity dataSyncEntity = new Gson().fromJson(arg0.result, DataSyncEntity.class);
					// Only dataSyncSuccessful ends the page; the image callback is ignored.
					new DataSync(dataSyncEntity, RegisterBicycleActivity.this, new DataSync.Callback() {
						@Override
						public void iamgeSyncSuccessful(boolean isSuccess) {
						}

						@Override
						public void dataSyncSuccessful(boolean isSuccess) {
							handler.obtainMessage(SYNC_END,
									getString(isSuccess ? R.string.data_sycn_successful : R.string.data_sycn_failure))
									.sendToTarget();
						}
					}).sync();
				} catch (Exception e) {
					// A parse failure still sends SYNC_END, so the dialog closes and the page
					// finishes either way.
					handler.obtainMessage(SYNC_END, getString(R.string.data_sycn_failure)).sendToTarget();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.edtAccountResidence:
			startActivityForResult(new Intent(this, AdministrativeDivisionChooseActivity.class), CHOOSE_RESIDENCE);
			break;
		case R.id.edtLive:
			startActivityForResult(new Intent(this, AdministrativeDivisionChooseActivity.class), CHOOSE_LIVE);
			break;
		case R.id.edtBuyTime:
			new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int day) {
					// DatePicker months start at 0, so the month is shifted by one; the numbers
					// are not zero-padded.
					String time = year + "-" + (month + 1) + "-" + day;
					// Utils.dateCheck decides whether the date is accepted; a rejected date leaves
					// the earlier text in place.
					if (Utils.dateCheck(time)) {
						edtBuyTime.setText(time);
					} else {
						Utils.promptToast(RegisterBicycleActivity.this, "购买时间不能大于当前时间！");
					}
				}
			}, 0, 0, 0, "购买时间", edtBuyTime.getText().toString()).show();
			break;
		case R.id.btnNextOne:
			if (checkUserInfo()) {
				findViewById(R.id.llyUserInfo).setVisibility(View.GONE);
				findViewById(R.id.llyBicycleInfo).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnNextTwo:
			// The vehicle panel requires only the frame number, the motor number and the first
			// colour.
			if (isEmpty(edtVIN, edtElectricNo, edtColorOne)) {
				Utils.promptToast(this, "必填项请填写完整！");
			} else {
				findViewById(R.id.llyBicycleInfo).setVisibility(View.GONE);
				findViewById(R.id.llyEmergencyContact).setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btnSubmit:
			// The network is checked before the contact fields, so an offline user sees the
			// network toast first.
			if (!Utils.checkNetwork(this)) {
				Utils.promptToast(this, "请确保网络通畅！");
			} else if (checkEmergencyContact()) {
				registerSubmit();
			}
			break;
		case R.id.imgBicycleIco:
			photograph(0);
			break;
		case R.id.imgBrandIco:
			photograph(1);
			break;
		case R.id.imgIdcardIco:
			photograph(2);
			break;
		case R.id.radioInsure:
		case R.id.radioNoInsure:
			// Both radios run this, and the company row follows the insured radio's checked state
			// after the click.
			findViewById(R.id.llyInsuranceCompany).setVisibility(radioInsure.isChecked() ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cached photos are deleted when the page goes away, as onCreate also does, so none carry
		// over into the next registration.
		Utils.deleteFilsPhoto(Utils.REGISTER_PHOTO_CACHE_PATH);
	}
}
