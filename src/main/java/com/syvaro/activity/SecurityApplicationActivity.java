/*
 * Collects an owner's vehicle details for an anti-theft tag installation request and posts them as
 * JSON. On creation it binds the form widgets and fetches nearby install stations from
 * Utils.aMapLocation's position. The station result fills the station spinner and decides whether
 * the plate number row is shown. The save button runs a network check, form validation and a
 * location check, asks for confirmation, and then submits. Both network callbacks post message
 * codes to the shared handler, which updates dialogs, toasts and the save button. The back key and
 * the title back image ask for confirmation only when some field holds text.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.syvaro.app.ExitApplication;
import com.syvaro.custom.MyDatePickerDialog;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.ApplyRFIDEntity;
import com.syvaro.entity.PoliceStationEntity;
import com.syvaro.entity.SecurityApplicationGetDateEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.MatchUtils;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.entity.StringEntity;

/**
 * The activity is the click listener for the title back image and the save button, and the text
 * watcher for the two colour fields.
 */
public class SecurityApplicationActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {
	private EditText security_application_name,// 车主姓名
			security_application_idcard,// 公民身份证号
			security_application_phone,// 车主手机号
			security_application_address,// 车主地址
			security_application_framenum,// 车架号
			security_application_motornum,// 电机号
			security_application_batterynum,// 电池号
			security_application_carnum,// 车牌号
			security_application_price,// 价格
			security_application_buyaddress;// 购买地点

	private RadioGroup security_application_emergencygender;// 紧急联系人性别

	private EditText security_application_emergencyname,// 紧急联系人姓名
			security_application_emergencyphone,// 紧急联系人手机号
			security_application_buytime;// 购买时间

	private Spinner security_application_installstation,// 安装点
			security_application_brand;// 品牌

	/**
	 * Held in fields so their own button listeners can dismiss them; each dialog is rebuilt every
	 * time it is shown.
	 */
	private AlertDialog alertDialog, backDialog;// 提示对话框

	private Button back_title_savebtn;// 保存按钮

	/**
	 * loadDialog covers the station fetch and is dismissed on every station outcome;
	 * progressDialog is shown from the confirm dialog and dismissed on APPLY_SUCCESSFUL or
	 * APPLY_STATUS.
	 */
	private MyProgressDialog loadDialog,// 正在获取附近安装点时的进度条
			progressDialog; // 提交数据进度条
	
	private MyDatePickerDialog datePickerDialog;
	// 品牌数组
	private String item[] = { "爱玛", "澳柯玛", "艾美达", "阿米尼", "ARM", "奥斯", "安逸",
			"宝岛", "邦德", "比德文", "倍尔捷", "长征", "富士达", "洪都", "红旗", "鸿秧", "立马",
			"珑玥", "美耐", "欧派", "清美", "斯波兹曼", "上海永久", "塞克", "三枪", "踏浪", "新奥斯",
			"小刀", "喜德盛", "小羚羊", "小鸟", "新日", "雅迪", "英克莱", "雅马哈", "追风鸟", "其它" };

	/**
	 * Set from the station response. Any nonzero value reveals the plate row, makes the plate
	 * required in formInformationCheck and counts it in whetherWritingTable. It starts at 1, so
	 * the plate is treated as required until a response says otherwise.
	 */
	private int IsShowPlateNO = 1;// 是否显示车牌号，默认显示
	
	/**
	 * Filtered in onTextChanged to letters and Chinese characters only, and sent joined by "*" in
	 * addDataSubmit.
	 */
	private EditText mEdtMainColor,mEdtAuxiliaryColor;

	/**
	 * Message codes posted by the network callbacks, so all dialog, toast and button changes
	 * happen inside handleMessage.
	 */
	private final int APPLY_SUCCESSFUL = 1; // 申请成功
	private final int APPLY_STATUS = 2; // 申请状态判断

	private final int INSTALL_POINT_OBTAIN_SUCCESSFUL = 4;// 安装点获取成功
	private final int INSTALL_POINT_OBTAIN_FAILURE = 5;// 安装点获取失败
	private final int INSTALL_POINT_OBTAIN_NULL = 6;// 安装点为空

	private HttpUtils httpUtils;

	/**
	 * A Handler built without a Looper argument binds to the thread that creates the activity,
	 * which is the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The form is cleared before the progress dialog is dismissed, and the station list is
			// kept, so another request can be entered straight away.
			case APPLY_SUCCESSFUL:
				clearValue();
				progressDialog.dismiss();
				Utils.promptToast(SecurityApplicationActivity.this,
						"申请成功，稍后会有民警与您取得联系，确定安装时间！");
				break;

			// msg.obj carries the text the submit callback chose, either a generic failure or a
			// specific duplicate or limit message.
			case APPLY_STATUS:
				progressDialog.dismiss();
				Utils.promptToast(SecurityApplicationActivity.this,
						String.valueOf(msg.obj));
				break;

			// ArrayAdapter shows each PoliceStationEntity through its toString; save is enabled
			// only on this path, once at least one station exists.
			case INSTALL_POINT_OBTAIN_SUCCESSFUL:
				ArrayAdapter<PoliceStationEntity> adapter = new ArrayAdapter<PoliceStationEntity>(
						SecurityApplicationActivity.this,
						android.R.layout.simple_spinner_item, policeStationList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				security_application_installstation.setAdapter(adapter);
				loadDialog.dismiss();
				back_title_savebtn.setEnabled(true);
				break;

			// Save stays disabled, so a request can't be submitted without a station list.
			case INSTALL_POINT_OBTAIN_FAILURE:
				loadDialog.dismiss();
				back_title_savebtn.setEnabled(false);
				Utils.promptToast(SecurityApplicationActivity.this, "安装点获取失败！");
				break;
			case INSTALL_POINT_OBTAIN_NULL:
				loadDialog.dismiss();
				back_title_savebtn.setEnabled(false);
				Utils.promptToast(SecurityApplicationActivity.this, "暂无安装点！");
				break;
			}
		}
	};

	/**
	 * Replaced wholesale by the station response; it is read by the handler's adapter, by the size
	 * check in validation and, through the spinner's selected item, by addDataSubmit.
	 */
	private List<PoliceStationEntity> policeStationList = new ArrayList<PoliceStationEntity>(); // 民警站点列表信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_application_activity);
		ExitApplication.getInstance().addActivity(this);

		httpUtils = new HttpUtils();
		// A cache expiry of 0 makes each GET fetch a fresh station list instead of reusing a
		// cached response.
		httpUtils.configCurrentHttpCacheExpiry(0);

		// initWidget also starts the station load, so the widgets and dialogs are bound before any
		// callback can reach the handler.
		initWidget();
	}

	private void initWidget() {
		// Both dialogs must exist before loadInstallationList calls loadDialog.show at the end of
		// this method.
		progressDialog = new MyProgressDialog(this, "", "正在提交数据...");
		loadDialog = new MyProgressDialog(this, "", "正在获取附近安装点...");
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView titleName = (TextView) findViewById(R.id.back_title_appname);
		titleName.setText("防盗标签安装申请");
		back_title_savebtn = (Button) findViewById(R.id.back_title_savebtn);
		back_title_savebtn.setOnClickListener(this);

		//主颜色和辅助颜色
		mEdtMainColor = (EditText) findViewById(R.id.edt_main_color);
		// Both colour fields share this activity as their watcher; onTextChanged tells them apart
		// by the focused view's id.
		mEdtMainColor.addTextChangedListener(this);
		mEdtAuxiliaryColor = (EditText) findViewById(R.id.edt_auxiliary_color);
		mEdtAuxiliaryColor.addTextChangedListener(this);
		
		// 车主姓名
		security_application_name = (EditText) findViewById(R.id.security_application_name);
		// 公民身份证号
		security_application_idcard = (EditText) findViewById(R.id.security_application_idcard);
		// 车主手机号
		security_application_phone = (EditText) findViewById(R.id.security_application_phone);
		// 车主地址
		security_application_address = (EditText) findViewById(R.id.security_application_address);
		// 车架号
		security_application_framenum = (EditText) findViewById(R.id.security_application_framenum);
		// 电机号
		security_application_motornum = (EditText) findViewById(R.id.security_application_motornum);
		// 电池号
		security_application_batterynum = (EditText) findViewById(R.id.security_application_batterynum);
		// 价格
		security_application_price = (EditText) findViewById(R.id.security_application_price);
		// 购买地点
		security_application_buyaddress = (EditText) findViewById(R.id.security_application_buyaddress);
		// 紧急联系人姓名
		security_application_emergencyname = (EditText) findViewById(R.id.security_application_emergencyname);
		// 紧急联系人性别
		security_application_emergencygender = (RadioGroup) findViewById(R.id.security_application_emergencygender);
		// 紧急联系人电话
		security_application_emergencyphone = (EditText) findViewById(R.id.security_application_emergencyphone);
		security_application_installstation = (Spinner) findViewById(R.id.security_application_installstation);
		// 车牌号
		security_application_carnum = (EditText) findViewById(R.id.security_application_carnum);
		// 品牌
		security_application_brand = (Spinner) findViewById(R.id.security_application_brand);
		// The brand spinner is backed by the fixed item array; clearValue resets it to index 0.
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		security_application_brand.setAdapter(adapter1);

		// 购买时间
		security_application_buytime = (EditText) findViewById(R.id.security_application_buytime);
		// Not focusable, so a tap opens the date picker instead of the keyboard; the text is only
		// ever set from the picker.
		security_application_buytime.setFocusable(false);
		security_application_buytime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialog = new MyDatePickerDialog(
						SecurityApplicationActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker,
									int selectedYear, int selectedMonth,
									int selectedDay) {
								// DatePicker months are zero-based, hence the +1, and nothing is
								// zero-padded: month 0 and day 7 give "year-1-7".
								String time = selectedYear + "-"
										+ (selectedMonth + 1) + "-"
										+ selectedDay;
								// 购买时间不能大于当前时间
								boolean flag = Utils.dateCheck(time);
								// When Utils.dateCheck rejects the date, the field keeps its
								// previous value and only a toast is shown.
								if (flag) {
									security_application_buytime.setText(time);
								} else {
									Utils.promptToast(SecurityApplicationActivity.this,
											"购买时间不能大于当前时间！");
								}
							}
						}, 0, 0, 0, "购买时间",
						security_application_buytime.getText().toString());
				datePickerDialog.show();
			}
		});

		// Runs once per activity creation; nothing here retries after a failure.
		loadInstallationList();
	}

	/**
	 * 获取安装点
	 */
	private void loadInstallationList() {
		loadDialog.show();
		// Utils.aMapLocation is dereferenced with no null check, so it must be set before this
		// activity is created.
		String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
						"/api/PoliceStation/GetPoliceStationList?&Longitude="
										+ String.valueOf(Utils.aMapLocation
												.getLongitude())
										+ "&Latitude="
										+ String.valueOf(Utils.aMapLocation
												.getLatitude()) + "&cityCode="
										+ Utils.aMapLocation.getCityCode()
										+ "&CountyCode="
										+ Utils.aMapLocation.getAdCode());
		RequestParams params = new RequestParams();
		// The same "AuthHttp: NoAuth" header is sent on both requests in this activity.
		params.setHeader("AuthHttp", "NoAuth");
		httpUtils.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						handler.sendEmptyMessage(INSTALL_POINT_OBTAIN_FAILURE);
					}
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						String results = result.result;
						Gson gson = new Gson();
						// A null body or the literal text "null" is treated like a network error.
						if (results == null || results.equals("null")) {
							handler.sendEmptyMessage(INSTALL_POINT_OBTAIN_FAILURE);
						} else {
							try {
								SecurityApplicationGetDateEntity entity = gson
										.fromJson(results,
												SecurityApplicationGetDateEntity.class);
								// Any parse error lands in the catch and posts a failure; a null
								// station list does too, because the size call below throws.
								policeStationList = entity.getStationList();
								IsShowPlateNO = entity.getIsShowPlateNO();
								// This only reveals the row; a zero leaves the row as the layout
								// declares it.
								if (IsShowPlateNO != 0) {
									LinearLayout mCarNum = (LinearLayout) findViewById(R.id.security_application_carnum_layout);
									mCarNum.setVisibility(View.VISIBLE);
								}
								// An empty list posts INSTALL_POINT_OBTAIN_NULL, which keeps save
								// disabled.
								if (policeStationList.size() > 0) {
									handler.sendEmptyMessage(INSTALL_POINT_OBTAIN_SUCCESSFUL);
								} else {
									handler.sendEmptyMessage(INSTALL_POINT_OBTAIN_NULL);
								}
							} catch (Exception e) {
								handler.sendEmptyMessage(INSTALL_POINT_OBTAIN_FAILURE);
							}
						}
					}
				});
	}

	/**
	 * 表单信息判断
	 * 
	 * @return
	 */
	private boolean formInformationCheck() {
		// Checks run in order and stop at the first failure, so the user sees one toast at a time;
		// true only when every check passes.
		boolean flags = false;
		// The plate is required only while the plate row is shown.
		if (IsShowPlateNO != 0) {
			if (security_application_carnum.getText().toString().trim()
					.equals("")) {
				Utils.promptToast(SecurityApplicationActivity.this, "必填项请填写完整！");
				return flags;
			}
		}
		// The required fields are tested after trimming; address, battery number, price, buying
		// place, buying time, emergency contact and the auxiliary colour are optional here.
		if (security_application_name.getText().toString().trim().equals("")
				|| security_application_idcard.getText().toString().trim()
						.equals("")
				|| security_application_phone.getText().toString().trim()
						.equals("")
				|| security_application_framenum.getText().toString().trim()
						.equals("")
				|| security_application_motornum.getText().toString().trim()
						.equals("")
				|| mEdtMainColor.getText().toString().trim().equals("")) {
			Utils.promptToast(SecurityApplicationActivity.this, "必填项请填写完整！");
		} else if (!MatchUtils.isUserName(security_application_name.getText().toString())) {
			Utils.promptToast(SecurityApplicationActivity.this, "请填写正确的姓名！");
		} else if (!MatchUtils.isIDnumber(security_application_idcard.getText().toString())) {
			Utils.promptToast(SecurityApplicationActivity.this, "身份证格式不正确！");
		} else if (security_application_phone.getText().toString().trim()
				.length() != 11) {
			Utils.promptToast(SecurityApplicationActivity.this, "手机号格式不正确！");
		} else if (policeStationList.size() <= 0) {
			Utils.promptToast(SecurityApplicationActivity.this, "暂无安装点！");
		} else if (!security_application_price.getText().toString()
				.equals("")
				&& !MatchUtils.isPrice(security_application_price.getText()
						.toString())) {
			Utils.promptToast(SecurityApplicationActivity.this, "请填写正确的价格！");
		} else if (!security_application_emergencyname.getText().toString()
				.equals("")
				&& !MatchUtils.isUserName(security_application_emergencyname
						.getText().toString())) {
			Utils.promptToast(SecurityApplicationActivity.this, "请填写正确的紧急联系人姓名！");
		} else if (!security_application_emergencyphone.getText().toString()
				.equals("")
				&& security_application_emergencyphone.getText().toString()
						.trim().length() != 11) {
			Utils.promptToast(SecurityApplicationActivity.this, "紧急联系人手机号格式不正确！");
		} else {
			flags = true;
		}
		return flags;
	}

	/**
	 * 判断表格是否为空，未填写则可直接退出
	 * 
	 * @return
	 */
	private boolean whetherWritingTable() {
		// True only when every listed field is empty, which lets the back paths close without
		// asking. The plate is ignored while its row is hidden; the auxiliary colour, gender and
		// spinners are not checked.
		boolean flags = false;
		if ((IsShowPlateNO == 0 || security_application_carnum.getText().toString().trim().equals(""))
				&& security_application_name.getText().toString().equals("")
				&& security_application_idcard.getText().toString().equals("")
				&& security_application_phone.getText().toString().equals("")
				&& security_application_address.getText().toString().equals("")
				&& security_application_framenum.getText().toString().equals("")
				&& security_application_motornum.getText().toString().equals("")
				&& security_application_batterynum.getText().toString().equals("")
				&& security_application_price.getText().toString().equals("")
				&& security_application_buyaddress.getText().toString().equals("")
				&& security_application_buytime.getText().toString().equals("")
				&& security_application_emergencyname.getText().toString().equals("")
				&& security_application_emergencyphone.getText().toString().equals("")
				&& mEdtMainColor.getText().toString().equals("")) {
			flags = true;
		}
		return flags;
	}

	/**
	 * 添加信息提交到服务器
	 */
	private void addDataSubmit() {
		// If any step here throws, such as parsing the price or the date, only the stack trace is
		// printed and no handler message is posted.
		try {
			String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
							"/api/ApplyRFID/RegisterRequest");
			// 封装到实体中
			ApplyRFIDEntity applyRFIDEntity = new ApplyRFIDEntity();
			applyRFIDEntity.setName(security_application_name.getText()
					.toString());// 车主姓名
			// The ID card, mobile and emergency contact phone are Base64-encoded through Utils;
			// the other text fields are sent as typed.
			applyRFIDEntity.setIDCard(Utils.EncodeBase64ToString(security_application_idcard.getText()
							.toString()));// 公民身份证号
			applyRFIDEntity.setMobile(Utils.EncodeBase64ToString(security_application_phone.getText()
							.toString()));// 车主手机号
			// Main and auxiliary colours are joined by "*", so main "红" with an empty auxiliary
			// field is sent as "红*".
			applyRFIDEntity.setColor(mEdtMainColor.getText()
					.toString().trim()+"*"+mEdtAuxiliaryColor.getText().toString().trim());// 车辆颜色
			applyRFIDEntity.setAddress(security_application_address.getText()
					.toString());// 车主地址
			applyRFIDEntity.setVIN(security_application_framenum.getText()
					.toString());// 车架号
			applyRFIDEntity.setMotorNumber(security_application_motornum
					.getText().toString());// 电机号
			applyRFIDEntity.setModel(security_application_brand
					.getSelectedItem().toString());// 车辆品牌
			applyRFIDEntity.setBatteryNumber(security_application_batterynum
					.getText().toString());// 电池号
			// Parsed only when non-empty; formInformationCheck has already passed it through
			// MatchUtils.isPrice.
			String price = security_application_price.getText().toString();
			// The plate number is sent whether or not its row is shown.
			applyRFIDEntity.setNumber(security_application_carnum.getText().toString());
			if (!price.equals("")) {
				// 购买价格
				applyRFIDEntity.setPrice(Double.parseDouble(price));
			}
			applyRFIDEntity
					.setShoppingPoint(security_application_buyaddress.getText()
							.toString());// 购买地点
			String buyTime = security_application_buytime.getText().toString();
			if (!buyTime.equals("")) {
				// yyyy-MM-dd also parses the picker's unpadded month and day, because
				// SimpleDateFormat accepts fewer digits for numeric fields.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = sdf.parse(buyTime);
				// 购买时间
				applyRFIDEntity.setShoppingTime(date);
			}
			applyRFIDEntity.setContactName(security_application_emergencyname
					.getText().toString());// 紧急联系人车主姓名

			// Man maps to 1 and woman to 0; with no selection, the contact gender is never set on
			// the entity.
			switch (security_application_emergencygender
					.getCheckedRadioButtonId()) {
			case R.id.security_application_emergencygender_man:// 男
				applyRFIDEntity.setContactGender(1);
				break;
			case R.id.security_application_emergencygender_woman:// 女
				applyRFIDEntity.setContactGender(0);
				break;
			}
			// 紧急联系人车主手机号
			applyRFIDEntity
					.setContactPhone(Utils.EncodeBase64ToString(security_application_emergencyphone.getText()
							.toString()));
			// 申请时间
			applyRFIDEntity.setApplyTime(Utils.getNowDate());

			// The selected station supplies both the install station number and the area code;
			// validation has already ensured the list is not empty.
			applyRFIDEntity
					.setInstallStationNumber(((PoliceStationEntity) security_application_installstation
							.getSelectedItem()).getPoliceStationNumber());// 安装点编号
																			// ID
			applyRFIDEntity.setClientID(PushManager.getInstance().getClientid(
					this));
			applyRFIDEntity
					.setAreaCode(((PoliceStationEntity) security_application_installstation
							.getSelectedItem()).getAreaCode());
			applyRFIDEntity
					.setSourceType("1");
			Gson gson = new Gson();
			String jsonData = gson.toJson(applyRFIDEntity);

			RequestParams params = new RequestParams();
			params.setHeader("AuthHttp", "NoAuth");
			// The JSON body is encoded as UTF-8 so Chinese text survives the request.
			params.setHeader("Content-type", "application/json");
			StringEntity entity = new StringEntity(jsonData, "UTF-8");
			params.setBodyEntity(entity);

			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							Message msg = new Message();
							msg.what = APPLY_STATUS;
							msg.obj = getString(R.string.apply_failure);
							handler.sendMessage(msg);
						}

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							String results = result.result;
							Message msg = new Message();
							msg.what = APPLY_STATUS;
							// The generic failure text is the default and is replaced only for the
							// codes handled below.
							msg.obj = getString(R.string.apply_failure);
							if (results == null || results.equals("null")) {
								handler.sendMessage(msg);
							} else {
								// "1" means success; "0" and "-5" to "-9" pick specific messages;
								// any other body keeps the generic failure text.
								if (results.equals("1")) {// 申请成功
									msg.what = APPLY_SUCCESSFUL;
								} else {
									if (results.equals("0")) {// 申请失败
										msg.obj = getString(R.string.apply_failure);
									} else if (results.equals("-5")) {// 车架号已经存在
										msg.obj = getString(R.string.frame_number_already_exists);
									} else if (results.equals("-6")) {// 电机号已经存在
										msg.obj = getString(R.string.motor_number_already_exists);
									} else if (results.equals("-7")) {// 电池号已经存在
										msg.obj = getString(R.string.battery_number_already_exists);
									} else if (results.equals("-8")) {// 该手机号码已被使用，请重新输入
										msg.obj = getString(R.string.phone_hasbeen_used);
									} else if (results.equals("-9")) {// 您已经达到申请标签阈值
										msg.obj = getString(R.string.apply_achieve_threshold);
									}
								}
								// Exactly one message is posted per non-null response, so
								// progressDialog is always dismissed on this path.
								handler.sendMessage(msg);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提示是否要立即安装对话框
	 */
	private void dialogMessage() {
		// Built again on every save; choosing yes shows the progress dialog before the
		// asynchronous submit starts.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("是否立即申请安装防盗系统？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {// 取消
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								alertDialog.dismiss();
							}
						})
				.setPositiveButton("是", new DialogInterface.OnClickListener() {// 确定
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								alertDialog.dismiss();
								progressDialog.show();
								addDataSubmit();
							}
						}).create();
		// This stops only outside touches from closing the dialog; the back key can still cancel
		// it.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * 提示是否确认退出对话框
	 */
	private void backDialogMessage() {
		backDialog = new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("退出后填写的信息将会丢失，是否继续退出？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {// 取消
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								backDialog.dismiss();
							}
						})
				.setPositiveButton("是", new DialogInterface.OnClickListener() {// 确定
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								backDialog.dismiss();
								// Finishing here discards everything typed, as the dialog text
								// warns.
								SecurityApplicationActivity.this.finish();
							}
						}).create();
		backDialog.setCanceledOnTouchOutside(false);
		backDialog.show();
	}

	/**
	 * 清空所有控件数据
	 */
	private void clearValue() {
		// Also resets the gender to man and both spinners to their first item; the fetched station
		// list itself is kept.
		mEdtMainColor.getText().clear();
		mEdtAuxiliaryColor.getText().clear();
		security_application_name.getText().clear();
		security_application_idcard.getText().clear();
		security_application_phone.getText().clear();
		security_application_address.getText().clear();
		security_application_framenum.getText().clear();
		security_application_motornum.getText().clear();
		security_application_batterynum.getText().clear();
		security_application_price.getText().clear();
		security_application_buyaddress.getText().clear();
		security_application_emergencyname.getText().clear();
		security_application_emergencyphone.getText().clear();
		security_application_buytime.getText().clear();
		// The plate is cleared even when its row is hidden.
		security_application_carnum.getText().clear();
		security_application_emergencygender
				.check(R.id.security_application_emergencygender_man);
		security_application_installstation.setSelection(0);
		security_application_brand.setSelection(0);
	}

	/**
	 * 字符串过滤，只能为字母或汉字
	 */
	public String stringFilter(String str) throws PatternSyntaxException {
		// Removes every character outside the CJK range U+4E00 to U+9FA5 and ASCII letters, so
		// "红1色!" becomes "红色"; spaces are removed along with the rest.
		String regEx = "[^\u4E00-\u9FA5a-zA-Z]";// 要过滤掉的字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// A repeat count of 0 makes a held back key act only once.
		if (KeyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (!whetherWritingTable()) {
				backDialogMessage();
			} else {
				finish();
			}
		}
		// super.onKeyDown is never called and false is returned for every key, so this method
		// closes the activity only through finish or the dialog above.
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:// 返回按钮
			if (!whetherWritingTable()) {
				backDialogMessage();
			} else {
				finish();
			}
			break;
		case R.id.back_title_savebtn:// 保存按钮
			// Checks run in the order network, form, then location; because of &&, the location
			// check runs only after the form passes.
			if (Utils.checkNetwork(this)) {
				if (formInformationCheck() && Utils.isLocationInfo(this, Utils.aMapLocation)) {
					dialogMessage();
				}
			} else {
				Utils.promptToast(SecurityApplicationActivity.this, "请确保网络通畅！");
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics page tracking; it must stay paired with the onPageEnd and onPause calls below.
		MobclickAgent.onPageStart("SecurityApplicationActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SecurityApplicationActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {

	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		Editable editable;
		String str;
		String s;
		// Both colour fields share this watcher, so the focused view's id decides which field to
		// filter.
		View view = getWindow().getDecorView();
		int editId = view.findFocus().getId();
		switch (editId) {
		case R.id.edt_main_color:
			editable = mEdtMainColor.getText();
			str = editable.toString();
			s = stringFilter(editable.toString());
			// Text is replaced only when filtering changed it. The setText call re-enters this
			// callback, where the filtered text matches, so the recursion stops; the cursor is
			// then moved to the end.
			if (!str.equals(s)) {
				mEdtMainColor.setText(s);
				mEdtMainColor.setSelection(s.length());
			}
			break;
		case R.id.edt_auxiliary_color:
			editable = mEdtAuxiliaryColor.getText();
			str = editable.toString();
			s = stringFilter(editable.toString());
			if (!str.equals(s)) {
				mEdtAuxiliaryColor.setText(s);
				mEdtAuxiliaryColor.setSelection(s.length());
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}
}
