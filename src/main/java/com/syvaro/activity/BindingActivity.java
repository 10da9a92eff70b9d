/*
 * Binds an ID card and mobile number to the logged-in user through a two-step SMS flow: the user
 * picks an area, requests a verification code with getNoteCode, then submits everything with
 * bindingDataSubmitThread. Both requests read the area from locationInfo, which draws on the
 * static Utils.aMapLocation and Utils.cityEntity, with a chosen city taking precedence over the
 * located one. Network callbacks never touch views directly; they post Message objects to handler,
 * which shows toasts, dismisses the progress dialog, starts the 120-second resend countdown, or
 * logs the user out on the -10 reply.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class BindingActivity extends BaseActivity implements View.OnClickListener
{
	private TextView back_title_sync;
	private EditText binding_idcard;
	private HttpUtils httpUtils;
	private MyApplication application;
	private Button binding_button;
	/**
	 * Message what codes for handler; they share one switch with the literal codes 3, 4 and 0x555
	 * (1365), so a new code must not reuse any of these values.
	 */
	private final int BINDING_FAILURE=0;
	private final int BINDING_SUCCESS=1;
	private final int BINDING_STATUS=2;
	private final int MESSAGE_CODE_STATUS = 5;
	private final int MESSAGE_CODE_SUCCESSFUL = 0x200;
	private EditText mEdtInputCode,mEdtTeleNum;
	private Button mBtnGetCode;
	/**
	 * Created once in onCreate, started only when a code send is reported as successful, and
	 * cancelled in clearValue and onDestroy.
	 */
	private CodeButtonStateThread codeButtonStateThread;
	/**
	 * Shown just before the binding request and dismissed by the handler for BINDING_STATUS,
	 * BINDING_SUCCESS and 0x555.
	 */
	private MyProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_activity);
		ExitApplication.getInstance().addActivity(this);
		application = (MyApplication) getApplication();
		httpUtils = new HttpUtils();
		progressDialog=new MyProgressDialog(this, "", "正在提交数据...");
		ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
		imageView.setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.back_title_appname);
		textView.setText("绑定");
		back_title_sync=(TextView) findViewById(R.id.back_title_sync);
		back_title_sync.setText("请选择区域");
		back_title_sync.setOnClickListener(this);
		back_title_sync.setVisibility(View.VISIBLE);
		binding_idcard=(EditText) findViewById(R.id.binding_idcard);
		binding_button=(Button) findViewById(R.id.binding_button);
		binding_button.setOnClickListener(this);
		mEdtInputCode = (EditText) this.findViewById(R.id.edt_input_code);
		mEdtTeleNum = (EditText) this.findViewById(R.id.edt_tele_number);
		mBtnGetCode = (Button) this.findViewById(R.id.btn_bind_get_code);
		mBtnGetCode.setOnClickListener(this);
		// 120000 ms in total with a tick every 1000 ms, so the resend button stays locked for two
		// minutes after a code is sent.
		codeButtonStateThread = new CodeButtonStateThread(120*1000, 1000);
		// Same precedence as locationInfo: the located city is written first, then a chosen city
		// overwrites it.
		if(Utils.aMapLocation!=null){
			back_title_sync.setText(Utils.aMapLocation.getCity());
		}
		if(Utils.cityEntity!=null){
			back_title_sync.setText(Utils.cityEntity.getName());
		}
	}
	/**
	 * Posts the binding as JSON with the user ID and authorization code as headers and the area
	 * codes and authorization code in the query; the reply is turned into a handler message and
	 * never handled on the calling path.
	 */
	private void bindingDataSubmitThread()
	{
		try
		{
			String url=HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/User/PostIDCardBind?&cityCode="+
					locationInfo().get("CityCode")+"&CountyCode="+locationInfo().get("Country")+
					"&authorizationCode="+application.getLoginInfo().getAuthorizationCode());
			// Fields are set on the entity returned by getLoginInfo and the whole entity is
			// serialized as the body; mobile and ID card are Base64 encoded, the verification code
			// is sent as typed.
			UserInfoEntity entity=application.getLoginInfo();
			entity.setMobile(Utils.EncodeBase64ToString(mEdtTeleNum.getText().toString().trim()));
			entity.setVerifyCode(mEdtInputCode.getText().toString().trim());
			entity.setIDCard(Utils.EncodeBase64ToString(binding_idcard.getText().toString().trim()));
			RequestParams params=new RequestParams();
			params.setHeader("UserID", application.getLoginInfo().getID());
			params.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
			params.setHeader("Content-type", "application/json");
			String json =new Gson().toJson(entity);
			params.setBodyEntity(new StringEntity(json, "UTF-8"));
			// The socket timeout is set on the shared httpUtils, so it also holds for any later
			// getNoteCode send.
			httpUtils.configSoTimeout(60*1000);
			httpUtils.send(HttpRequest.HttpMethod.POST, url,params, new RequestCallBack<String>()
					{
				@Override
				public void onFailure(HttpException exception, String msg)
				{
					// Any transport failure shows the generic binding failure text and, through
					// BINDING_STATUS, dismisses the dialog.
					Message message = new Message();
					message.what = BINDING_STATUS;
					message.obj=getString(R.string.binding_failure);
					handler.sendMessage(message);
				}
				@Override
				public void onSuccess(ResponseInfo<String> result)
				{
					// A reply with no body reads as "null".
					String results=String.valueOf(result.result);
					Message message = new Message();
					message.what = BINDING_STATUS;
					message.obj=getString(R.string.binding_failure);
					// Only a JSON object reply is taken as a DataSyncEntity body and counts as a
					// successful binding; any other reply is a code.
					if(results!=null&&!results.equals("null")&&!results.equals("-10")&&!results.equals("-4")&&!results.equals("-3")
							&&!results.equals("-2")&&!results.equals("-1")&&!results.equals("0")&&results.startsWith("{")){
						Gson gsons=new Gson();
						DataSyncEntity dataSyncEntity=gsons.fromJson(results, new TypeToken<DataSyncEntity>() {}.getType());
						// The reply is stored before the optional vehicle sync, so it is kept even
						// if that sync later fails.
						application.setUserInfoToXml(dataSyncEntity);
						if(dataSyncEntity.getBicycleInfo()!=null&&dataSyncEntity.getBicycleInfo().size()>0){
							syncData(dataSyncEntity);
						}
						message.what = BINDING_SUCCESS;
					}else 	if(results.equals("-10")){
						message.what = 0x555;
					}else	if(results.equals("-3")){
						message.obj=getString(R.string.binding_msgcode_error);
					}else	if(results.equals("-4")){
						message.obj=getString(R.string.bicycle_have_binding);
					}else	if(results.equals("-2")){
						message.obj=getString(R.string.binding_msgcode_failure);
					}else	if(results.equals("-1")){
						message.obj=getString(R.string.is_binding);
					}else	if(results.equals("0")){
						message.obj=getString(R.string.binding_failure);
					}
					handler.sendMessage(message);
				}
					});
		}
		catch (Exception e)
		{
			// Exceptions thrown while building or sending the request are only printed; no handler
			// message is posted for them.
			e.printStackTrace();
		}
	}
	private void syncData(DataSyncEntity syncEntity) {
		DataSync sync = new DataSync(syncEntity, this, new DataSync.Callback() {

			@Override
			public void iamgeSyncSuccessful(boolean result) {
			}

			@Override
			public void dataSyncSuccessful(boolean result) {
				// Only a failed data sync is reported, as code 4; a successful one posts nothing.
				if (!result) {
					handler.sendEmptyMessage(4);
				}
			}
		});
		sync.sync();
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_title_img:
			finish();
			break;
		case R.id.back_title_sync:
			Intent intent=new Intent(this,CityChooseActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.btn_bind_get_code:
			// Checks run in order (network, ID card, 11-character mobile, a known location) and
			// the first that fails shows its toast and leaves the switch.
			boolean network= Utils.checkNetwork(this);
			if (network) {
				if(!MatchUtils.isIDnumber(binding_idcard.getText().toString().trim())){
					Utils.promptToast(this, "请输入有效的身份证");
					break;
				}
				if (mEdtTeleNum.getText().toString().trim().length() != 11) {
					Utils.promptToast(this, "请输入有效的手机号");
					break;
				}
				if(Utils.aMapLocation==null&&Utils.cityEntity==null){
					Utils.promptToast(this, "未获取到定位信息！");
					break;
				}
				if (Utils.checkNetwork(this)) {
					// Disabled before the request so repeated taps cannot send twice;
					// MESSAGE_CODE_STATUS re-enables it, while a successful send leaves it to the
					// countdown.
					mBtnGetCode.setEnabled(false);
					getNoteCode();
				} else {
					Utils.promptToast(this, getResources().getString(R.string.registered_abnormal));

				}
			} else {
				Utils.promptToast(this, "请确保网络通畅！");
			}
			break;
		case R.id.binding_button:
			 // Empty fields are checked first on untrimmed text, then the code, ID card format,
			 // mobile length and location; the first failure toasts and stops.
			 network= Utils.checkNetwork(this);
			if (network) {
				if(binding_idcard.getText().toString().equals("")||mEdtTeleNum.getText().toString().equals("")){
					Utils.promptToast(this, "绑定信息请填写完整！");
					break;
				}
				if(mEdtInputCode.getText().toString().equals("")){
					Utils.promptToast(this, "请填写验证码！");
					break;
				}
				if(!MatchUtils.isIDnumber(binding_idcard.getText().toString().trim())){
					Utils.promptToast(this, "请输入有效的身份证");
					break;
				}
				if (mEdtTeleNum.getText().toString().trim().length() != 11) {
					Utils.promptToast(this, "请输入正确手机号！");
					break;
				}
				if(Utils.aMapLocation==null&&Utils.cityEntity==null){
					Utils.promptToast(this, "未获取到定位信息！");
					break;
				}
				// Shown before sending; every reply path of the request dismisses it through the
				// handler.
				progressDialog.show();
				bindingDataSubmitThread();
			} else {
				Utils.promptToast(this, "请确保网络通畅！");
			}
			
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the area used in both request URLs, starting from empty codes and the placeholder
	 * name, then overwriting with the located city and finally with a chosen city. With both set,
	 * the chosen city's area code and name win and Country becomes empty.
	 */
	private Map<String, String> locationInfo(){
		Map<String, String> locationMap=new HashMap<String, String>();
		locationMap.put("CityCode", "");
		locationMap.put("Country", "");
		locationMap.put("CityName", "请选择区域");
		if(Utils.aMapLocation!=null){
			locationMap.put("CityCode", Utils.aMapLocation.getCityCode());
			locationMap.put("Country", Utils.aMapLocation.getAdCode());
			locationMap.put("CityName", Utils.aMapLocation.getCity());
		}
		if(Utils.cityEntity!=null){
			locationMap.put("CityCode", Utils.cityEntity.getAreaCode());
			locationMap.put("Country", "");
			locationMap.put("CityName", Utils.cityEntity.getName());
		}
		return locationMap;
	}
	/**
	 * 获取验证码
	 */
	private void getNoteCode() {
			// Base64 output can contain characters such as plus, slash and equals that must be
			// escaped in a query string, so both values are URL-encoded here, unlike the JSON body
			// of the binding request.
			String mobile =URLEncoder.encode(Utils.EncodeBase64ToString(mEdtTeleNum.getText().toString().trim()));
			String idcard=URLEncoder.encode(Utils.EncodeBase64ToString(binding_idcard.getText().toString().trim()));
			String url = HttpClientUtil.combinatForUrl(Constants.IP,Constants.PORT,"/api/VerifyCode/SendBindVerifyCode?Mobile="+mobile+"&IDCard="+idcard+"&userID="+application.getLoginInfo().getID()
					+"&authorizationCode="+application.getLoginInfo().getAuthorizationCode()+"&cityCode="+locationInfo().get("CityCode")+
					"&CountyCode="+locationInfo().get("Country"));
			RequestParams params=new RequestParams();
			params.setHeader("UserID", application.getLoginInfo().getID());
			params.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
			httpUtils.send(HttpRequest.HttpMethod.POST, url,params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException exception, String msg) {
					Message message = new Message();
					// An HTTP 500 gets its own text; every other failure gets the general SMS
					// service text, and both re-enable the button through MESSAGE_CODE_STATUS.
					switch (exception.getExceptionCode()) {
					case 500:
						message.obj = getString(R.string.sms_service_internal_sever_error);
						message.what = MESSAGE_CODE_STATUS;
						handler.sendMessage(message);
						break;
					default:
						message.obj = getString(R.string.sms_service_exceptions);
						message.what = MESSAGE_CODE_STATUS;
						handler.sendMessage(message);
						break;
					}
				}
				@Override
				public void onSuccess(ResponseInfo<String> result) {
					String results =  result.result;
					Message message = new Message();
					// Empty, "null", non-numeric replies and state codes with no branch below all
					// keep this default failure text and re-enable the button.
					message.obj = getString(R.string.sms_service_exceptions);
					message.what = MESSAGE_CODE_STATUS;
					// Only an optional minus sign followed by digits is parsed, so a reply such as
					// "abc" keeps the default failure; "-5" parses to -5.
					if (results==null||results.equals("null")||results.equals("")||!results.matches("-?\\d+")) {
						// keep the default failure message
					} else {
					int state  = Integer.parseInt(results);
					if (state == 1) {
					message.what = MESSAGE_CODE_SUCCESSFUL;
					message.obj = getString(R.string.sms_send_succ);
					} else if (state == 0) {
					message.obj = getString(R.string.sms_send_failure);
					} else if (state == -1) {
					message.obj = getString(R.string.not_installed_vehicle_labels);
					} else if (state == -2) {
					message.obj = getString(R.string.sms_beyond_number);
					} else if (state == -3) {
					message.obj = getString(R.string.is_binding);
					} else if (state == -4) {
					message.obj = getString(R.string.bicycle_have_binding);
					} else if (state == -5) {
					// -5 is handled like a successful send, starting the countdown, but with a
					// reminder text in place of the success text.
					message.what = MESSAGE_CODE_SUCCESSFUL;
					message.obj = getString(R.string.sms_send_remind);
					} else if (state == -6) {
					message.obj = getString(R.string.binding_idcard_or_phone_error);
					}  else if (state == -10) {
					// -10 keeps the default text but switches to the code that logs the user out.
					message.what = 0x555;
					}
					}
					handler.sendMessage(message);
				}
			});
	}
	/**
	 * Built as a field with the default constructor, so it binds to the thread that creates the
	 * activity and runs all UI updates posted by the request callbacks there.
	 */
	private Handler handler = new Handler() {
	    public void handleMessage(android.os.Message msg) {
	    	super.handleMessage(msg);
	    	switch (msg.what) {
			case BINDING_FAILURE:
				Utils.promptToast(BindingActivity.this, "绑定失败！");
				break;
			case BINDING_SUCCESS:
				// Clearing also cancels the countdown and resets the code button before the
				// activity finishes.
				clearValue();
				progressDialog.dismiss();
				Utils.promptToast(BindingActivity.this, "绑定成功！");
				finish();
				break;
			case BINDING_STATUS:
				progressDialog.dismiss();
				Utils.promptToast(BindingActivity.this, msg.obj+"");
				break;
	    	case 3:
				Utils.promptToast(BindingActivity.this, "车辆数据同步完成！");
				break;
			case MESSAGE_CODE_STATUS:
				mBtnGetCode.setEnabled(true);
				Utils.promptToast(BindingActivity.this, msg.obj+"");
				break;
			case 4:
				Utils.promptToast(BindingActivity.this, "车辆数据同步失败！");
				break;
			case MESSAGE_CODE_SUCCESSFUL:
				// Starts the countdown, whose ticks keep the button disabled; the button was
				// already disabled when the request was sent.
				codeButtonStateThread.start();
				Utils.promptToast(BindingActivity.this, msg.obj+"");
				break;
			case 0x555:
				progressDialog.dismiss();
				// Dismisses the dialog first, then hands the logout with its message to
				// ExitApplication.
				ExitApplication.getInstance().logout(BindingActivity.this, application,"您的账户已在其他设备登录，请确保用户名和密码安全！");
				break;
			default:
				break;
			}
	    };
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The title is rebuilt from the shared location fields, not from the returned Intent.
		if(resultCode==RESULT_OK){
			back_title_sync.setText(locationInfo().get("CityName"));
		}
	}
	/**
	 * 清除输入框的值
	 */
	private void clearValue() {
		// Empties the three inputs and returns the code button to its idle text and enabled state,
		// cancelling any running countdown.
		binding_idcard.getText().clear();
		mEdtTeleNum.getText().clear();
		mEdtInputCode.getText().clear();
		codeButtonStateThread.cancel();
		mBtnGetCode.setText("获取验证码");
		mBtnGetCode.setEnabled(true);
	}

	/**
	 * 获取验证码按钮的倒计时
	 */
	class CodeButtonStateThread extends CountDownTimer {

		public CodeButtonStateThread(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			mBtnGetCode.setText("获取验证码");
			mBtnGetCode.setEnabled(true);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 45999 ms left shows 45 seconds; the button
			// is disabled again on every tick.
			mBtnGetCode.setText(millisUntilFinished / 1000 + "秒后重新获取");
			mBtnGetCode.setEnabled(false);
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// Page and session tracking for the analytics library, paired with the end calls in
		// onPause.
		MobclickAgent.onPageStart("BindingActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("BindingActivity");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling here stops further ticks from updating the button after the activity is gone.
		codeButtonStateThread.cancel();
	}
}
