/*
 * Presents a theft-report form for one bicycle, whose ID arrives in the launching Intent, and
 * passes the filled-in data on to SecondCallPoliceActivity. On creation it fills the vehicle
 * fields from the local BicycleDao record and asks the server, asynchronously through xUtils,
 * whether this bicycle may be reported. The callback posts codes to a Handler that shows or hides
 * a progress dialog, closes the screen, logs the user out or starts a resync of the user's
 * bicycles. That resync runs on a plain thread with Apache HttpClient and, through DataSync, may
 * start PollService and broadcast com.synchronous before closing. Submitting needs a loss date and
 * time, an 11-character phone, a name accepted by MatchUtils, and a loss moment not earlier than
 * the stored install time.
 */
package com.syvaro.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyDatePickerDialog;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.custom.MyTimePickerDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.CallPoliceEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.service.PollService;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CallPoliceActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private TextView call_police_model, call_police_color, call_police_register_timer, call_police_register_site, call_police_register_carnum;
    private EditText call_police_lose_date, call_police_lose_timer, call_police_describe,mEdtName,mEdtPhone;
    private Button call_police_submit;
    private MyDatePickerDialog datePickerDialog;
    /**
     * Starts as "0", which loadBicyleInfo treats like "null" and the empty string as meaning no
     * bicycle; onCreate overwrites it with the "BicycleNO" extra.
     */
    private String bicycleID = "0";
    private ImageView call_police_bicycleImg;
    private MyTimePickerDialog timePickerDialog;
    private ImageLoader imageLoader;
    /**
     * dialog covers the status query and syncDialog covers the resync; onDestroy dismisses both if
     * still showing.
     */
    private MyProgressDialog dialog,syncDialog;
    private MyApplication application;
    /**
     * Message codes for the Handler; the status callback maps server replies onto them, and the
     * raw value 1365 is also handled there.
     */
    private static final int GET_BICYCLE_STATUS_START = 1;
    private static final int GET_BICYCLE_STATUS_END = 2;
    private static final int NOT_CALL_POLCIE = 3;
    private static final int BICYCLE_NO_EXIST = 4;
    private static final int STATUS_EXCEPTION = 5;

    /*
     * display options
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(null).showImageOnFail(null).cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initWidget must run before the status query and the record load, because both write into
        // the views and dialogs it creates. getBicycleStatus only starts a request, so
        // loadBicyleInfo fills the form before any server reply arrives.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_police_activity);
        ExitApplication.getInstance().addActivity(this);
        application = MyApplication.getInstance();
        bicycleID = getIntent().getExtras().getString("BicycleNO");
        initWidget();
        getBicycleStatus();
        loadBicyleInfo();
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CallPoliceActivity");
        MobclickAgent.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CallPoliceActivity");
        MobclickAgent.onPause(this);
    }

    private void initWidget() {
        // header bar
        ImageView imageView = (ImageView) findViewById(R.id.back_title_img);
        imageView.setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.back_title_appname);
        textView.setText("报警");

        /**
         * 车辆信息初始化
         */
        //车辆型号
        call_police_model = (TextView) findViewById(R.id.call_police_model);
        //车辆颜色
        call_police_color = (TextView) findViewById(R.id.call_police_color);
        //登记时间
        call_police_register_timer = (TextView) findViewById(R.id.call_police_register_timer);
        //登记地点
        call_police_register_site = (TextView) findViewById(R.id.call_police_register_site);
        //车牌号码
        call_police_register_carnum = (TextView) findViewById(R.id.call_police_register_carnum);
        //车辆图像
        call_police_bicycleImg = (ImageView) findViewById(R.id.call_police_bicycleImg);

        //失窃日期
        call_police_lose_date = (EditText) findViewById(R.id.call_police_lose_date);
        call_police_lose_date.setOnClickListener(this);
        //失窃时间
        call_police_lose_timer = (EditText) findViewById(R.id.call_police_lose_timer);
        call_police_lose_timer.setOnClickListener(this);
        //电话号码
        mEdtPhone = (EditText)findViewById(R.id.edt_phone);
        // The phone box is pre-filled from the login user name run through
        // Utils.DcodeBase64ToString; on submit the typed phone goes through
        // Utils.EncodeBase64ToString instead.
        mEdtPhone.setText(Utils.DcodeBase64ToString(application.getLoginInfo().getUserName()));
        //车主姓名
        mEdtName = (EditText)findViewById(R.id.edt_name);
        mEdtName.setText(application.getLoginInfo().getName());
        call_police_describe = (EditText) findViewById(R.id.call_police_describe);
        // The touch listener lets the description box scroll its own text inside a scrolling
        // parent; see onTouch.
        call_police_describe.setOnTouchListener(this);

        call_police_submit = (Button) findViewById(R.id.call_police_submit);
        call_police_submit.setOnClickListener(this);

        imageLoader = ImageLoader.getInstance();
        //提示框
        dialog = new MyProgressDialog(this, "", "查询车辆状态");
        syncDialog = new MyProgressDialog(this, "", "正在同步数据");
    }

    /**
     * 加载车辆数据库信息
     */
    private void loadBicyleInfo() {
        // Only a real ID triggers a database read; "0", the text "null" and the empty string leave
        // every field blank.
        if (!bicycleID.equals("0") && !bicycleID.equals("null") && !bicycleID.equals("")) {
            BicycleDao dao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
            BicycleEntity entity = dao.selectBicyleByID(bicycleID);
            if (entity != null) {
                // Each text field shows the stored value unless it is null, the text "null" or
                // empty, in which case the field is set to the empty string.
                call_police_model.setText(entity.get_Model()!=null&&!entity.get_Model().equals("null")&&!entity.get_Model().equals("")?entity.get_Model():"");
                call_police_color.setText(entity.get_Color()!=null&&!entity.get_Color().equals("null")&&!entity.get_Color().equals("")?entity.get_Color():"");
                // Install times of at least 15 characters are cut to their first 10, so a value in
                // yyyy-MM-ddTHH:mm:ss form shows only the yyyy-MM-dd part; shorter values show
                // nothing.
                call_police_register_timer.setText(entity.get_InstallTime()!=null&&!entity.get_InstallTime().equals("null")&&entity.get_InstallTime().length()>=15?entity.get_InstallTime().substring(0, 10):"");
                call_police_register_site.setText(entity.get_RegisterPoliceName()!=null&&!entity.get_RegisterPoliceName().equals("null")&&!entity.get_RegisterPoliceName().equals("")?entity.get_RegisterPoliceName():"");
                call_police_register_carnum.setText(entity.get_Number()!=null&&!entity.get_Number().equals("null")&&!entity.get_Number().equals("")?entity.get_Number():"");
                if(new File(Utils.getLocalCachePhoto("", entity.get_ID(), CallPoliceActivity.this)).exists()){
                	imageLoader.displayImage(Utils.getLocalCachePhoto("file:///", entity.get_ID(), CallPoliceActivity.this),call_police_bicycleImg, options);
                }
                
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing showing dialogs here keeps them from outliving the activity's window.
        if (dialog.isShowing()) dialog.dismiss();
        if (syncDialog.isShowing()) syncDialog.dismiss();
    }

    /**
     * 输入信息验证
     */
    private boolean checkInputInfo() {

        SimpleDateFormat sdf;
        // Stays false on every failed check, so the method returns true only when all checks pass
        // and the loss moment is not before the install time.
        boolean isComplete = false;

        String call_police_lose_date_str = call_police_lose_date.getText().toString();
        String call_police_lose_timer_str = call_police_lose_timer.getText().toString();
        //失窃日期
        if (call_police_lose_date_str.equals("")) {
            Utils.promptToast(this, "请选择丢失日期！");
        } 
        //失窃时间
        else if(call_police_lose_timer_str.equals("")) {
            Utils.promptToast(this, "请选择丢失时间！");
        } 
        //电话号码不合法
        else if(mEdtPhone.getText().toString().trim().length()!=11){
        	Utils.promptToast(this, "请输入有效的手机号！");
        }
        //车主姓名不合法
        else if(!MatchUtils.isUserName(mEdtName.getText().toString().trim())){
        	Utils.promptToast(this, "请输入有效的车主姓名！");
        }
        else {
            try {
                // Both values go through the same yyyy-MM-dd HH:mm pattern; the loss string is the
                // date field, a space and the HH:mm time field.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date installDate = null;
                Date loseDate;

                BicycleDao dao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
                BicycleEntity entity = dao.selectBicyleByID(bicycleID);
                if (entity != null) {
                	// An install time longer than 16 characters is cut to 16 and its "T" replaced
                	// by a space, so a yyyy-MM-ddTHH:mm:ss value becomes "yyyy-MM-dd HH:mm". A
                	// missing record or a shorter value leaves installDate null.
                	if(entity.get_InstallTime().length()>16){
                		installDate = sdf.parse(entity.get_InstallTime().substring(0,16).replace("T", " "));	
                	}
                	
                }
               loseDate =  sdf.parse(call_police_lose_date_str+" "+call_police_lose_timer_str);
                
                // With installDate null the comparison cannot pass, so a missing or short install
                // time shows the same "loss time earlier than registration time" toast. Equal
                // times are accepted.
                if (loseDate != null && installDate!=null && loseDate.getTime() >= installDate.getTime()) {
                    isComplete = true;
                } else {
                    Utils.promptToast(this, "车辆丢失时间小于登记时间！");
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Utils.promptToast(this, "数据有误！");
            }
        }
        return isComplete;

    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_title_img://返回
                finish();
                break;
            case R.id.call_police_submit://提交数据
            	//验证不通过，提示
                if (checkInputInfo()) {
                    //跳转第二个页面
                    String date = call_police_lose_date.getText() + " " + call_police_lose_timer.getText();//丢失时间
                    String desc = call_police_describe.getText().toString();//描述信息
                    // The phone is passed through Utils.EncodeBase64ToString before it goes into
                    // the entity, while the name is only trimmed.
                    String phone = Utils.EncodeBase64ToString(mEdtPhone.getText().toString().trim());
                    String name = mEdtName.getText().toString().trim();
                    Intent intent = new Intent(this, SecondCallPoliceActivity.class);
                    // The arguments are the bicycle ID, the logged-in user's ID, the combined loss
                    // moment, three empty strings, the description, the encoded phone and the
                    // name; the entity goes to the next screen as the "callPoliceEntity" extra.
                    CallPoliceEntity callPoliceEntity = new CallPoliceEntity(bicycleID, application.getLoginInfo().getID(), date, "", "", "", desc, phone, name);
                    intent.putExtra("callPoliceEntity", callPoliceEntity);
                    // 打开一个新的Activity，等待其返回时finish当前Activity
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.call_police_lose_date://失窃日期
                //1- 日期对话框
                datePickerDialog = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                        // The picker's month is zero-based, hence +1; month and day are not
                        // zero-padded, so month index 2 and day 7 give "year-3-7".
                        call_police_lose_date.setText(year + "-" + (month + 1) + "-" + day);

                        //2- 判断是否合法
                        try {
                            // A false result from LockRuleTime.dateCompare on the date alone, or
                            // on date plus the current time text, clears both fields, so the user
                            // has to pick date and time again.
                            if (!LockRuleTime.dateCompare(call_police_lose_date.getText().toString())) {
                                Utils.promptToast(CallPoliceActivity.this, "丢失日期不能大于当前日期！");
                                call_police_lose_date.setText("");
                                call_police_lose_timer.setText("");
                            } else if (!LockRuleTime.dateCompare(call_police_lose_date.getText().toString() + " " + call_police_lose_timer.getText().toString())) {
                                Utils.promptToast(CallPoliceActivity.this, "丢失时间不能大于当前时间！");
                                call_police_lose_date.setText("");
                                call_police_lose_timer.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 0, 0, 0, "丢失日期", call_police_lose_date.getText().toString());
                datePickerDialog.show();

                break;
            case R.id.call_police_lose_timer://失窃时间
                //时间对话框
                timePickerDialog = new MyTimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Hour and minute are padded to two digits, so 9 and 5 give "09:05", which
                        // matches the HH:mm part of the parse pattern in checkInputInfo.
                        call_police_lose_timer.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));

                        try {
                            // The time is checked together with whatever date is in the date
                            // field; a false result clears both fields, not only the time.
                            if (!LockRuleTime.dateCompare(call_police_lose_date.getText().toString() + " " + call_police_lose_timer.getText().toString())) {
                                Utils.promptToast(CallPoliceActivity.this, "丢失时间不能大于当前时间！");
                                call_police_lose_date.setText("");
                                call_police_lose_timer.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 0, true, "丢失时间");
                timePickerDialog.show();
                break;
        }
    }

    /**
     * 接到【SecondCallPoliceActivity返回】 finish
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, including a back press on the next screen, leaves this form open
        // with its entries.
        if (resultCode == 200) {
            finish();
        }
    }

    /*
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.call_police_describe://编辑框
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                }
                break;

        }
        // Returning false lets the EditText still handle the touch itself, for focus and cursor
        // placement.
        return false;
    }

    /**
     * 查询车辆状态
     */
    private void getBicycleStatus() {
        // START is queued before the request is sent, so the progress dialog is shown once the
        // main thread processes its queue.
        handler.sendEmptyMessage(GET_BICYCLE_STATUS_START);
        String authorizationCode = MyApplication.getInstance().getLoginInfo().getAuthorizationCode();
        String userID = MyApplication.getInstance().getLoginInfo().getID();
        BicycleDao dao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
        BicycleEntity bicycleEntity = dao.selectBicyleByID(bicycleID);
        // The area code comes from the local bicycle record, trimmed, and is sent in the query
        // string beside the bicycle ID and credentials.
        String areaCode = bicycleEntity.get_AreaCode().trim();

        String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/CaseInfo/GetBicycleStatus?bicycleID=" + bicycleID + "&areaCode=" + areaCode + "&authorizationCode="
                + authorizationCode + "&userID=" + userID);

        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // The user ID and authorization code travel both in the query string and as request
        // headers.
        params.setHeader("UserID", userID);
        params.setHeader("AuthorizationCode", authorizationCode);
        params.setHeader("Content-type", "application/json");

        httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            public void onFailure(HttpException error, String msg) {
                // A failed request only hides the progress dialog; the form stays usable.
                handler.sendEmptyMessage(GET_BICYCLE_STATUS_END);

            }

            public void onSuccess(ResponseInfo<String> info) {
                try {
                    // An empty or "null" body sends only END; a body that is not an integer throws
                    // in parseInt and goes to the catch block.
                    if (info.result != null && !info.result.equals("null") && !info.result.equals("")) {
                        int status = Integer.parseInt(info.result);

                        // Status 1 allows the report; the plate-number row is shown only when
                        // Utils.IsShowPlateNO is nonzero. Status -1 and -5 close the screen, -2
                        // and -3 start a resync, -10 sends 1365 for a logout, and any other value
                        // closes with an error toast.
                        if (status == 1) {
                             //车牌号开关，不为0则显示车牌号
                            if (Utils.IsShowPlateNO != 0) {
                                LinearLayout carnumMarkLayout = (LinearLayout) findViewById(R.id.call_police_register_carnum_layout);
                                carnumMarkLayout.setVisibility(View.VISIBLE);
                            }

                        } else if (status == -1) {
                            handler.sendEmptyMessage(NOT_CALL_POLCIE);
                        } else if (status == -2) {
                            handler.sendEmptyMessage(BICYCLE_NO_EXIST);
                        } else if (status == -3) {
                            handler.sendEmptyMessage(BICYCLE_NO_EXIST);
                        } else if (status == -5) {
                            handler.sendEmptyMessage(NOT_CALL_POLCIE);
                        } else if (status == -10) {
                        	handler.sendEmptyMessage(1365);
                        } else {
                            handler.sendEmptyMessage(STATUS_EXCEPTION);
                        }
                    }

                    // END is sent after the status message, so for -1 the Handler runs finish
                    // first and then dismisses the dialog, in send order.
                    handler.sendEmptyMessage(GET_BICYCLE_STATUS_END);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(GET_BICYCLE_STATUS_END);
                    // On an exception the dialog is hidden first, then the screen closes with the
                    // status error toast.
                    handler.sendEmptyMessage(STATUS_EXCEPTION);
                }

            }
        });

    }

    /**
     * Built during field initialisation, so it is bound to the looper of the thread creating the
     * activity, the main thread; the network callbacks post to it to touch the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            	case 1365://重复登录
            		// Message 1365 calls ExitApplication.logout with the shown notice instead of
            		// closing this screen only.
            		ExitApplication.getInstance().logout(CallPoliceActivity.this, MyApplication.getInstance(), "您的账户已在其他设备登录，请确保用户名和密码安全！");
            	break;
                case GET_BICYCLE_STATUS_START:
                    dialog.show();
                break;
                case GET_BICYCLE_STATUS_END:
                    dialog.dismiss();
                break;

                case NOT_CALL_POLCIE: {
                    finish();
                    Utils.promptToast(CallPoliceActivity.this, "此辆车目前为非正常状态，不能报案!");
                }
                break;
                
                case BICYCLE_NO_EXIST:
                	// A missing bicycle does not close the screen here; the resync decides whether
                	// to finish.
                	loadSyncDataload();
                    Utils.promptToast(CallPoliceActivity.this, "车辆不存在");
                break;
                
                case STATUS_EXCEPTION:
                    finish();
                    Utils.promptToast(CallPoliceActivity.this, "车辆状态获取异常");
                break;
            }
        }
    };
    
    
    /**
     * 请求服务器同步数据
     */
    private void loadSyncDataload() {
    	
    	syncDialog.show();
        // The request URL carries the user ID and authorization code from the current login info,
        // which the thread below also puts into headers.
        application = MyApplication.getInstance();
        try {
            String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT, "/api/Bicycle/GetBicyclesByUserID?userID=" + application.getLoginInfo().getID() + "&authorizationCode="
                    + application.getLoginInfo().getAuthorizationCode());
            
            new Thread(new Runnable() {
                public void run() {
                    HttpGet httpGet = new HttpGet(url);
                    httpGet.setHeader("UserID", application.getLoginInfo().getID());
                    httpGet.setHeader("AuthorizationCode", application.getLoginInfo().getAuthorizationCode());
                    // Timeout Limit
                    httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
                    HttpResponse httpResponse;
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        httpResponse = client.execute(httpGet);
                        // 若状态码为200 ok
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                            try {
                                // 取出回应字符串
                                String strResult = EntityUtils.toString(httpResponse.getEntity());
                                // The strings "-1" and "-10" are handled as codes below; any other
                                // non-null body other than "null" is parsed with Gson as a
                                // DataSyncEntity.
                                if (strResult != null && !strResult.equals("null") && !strResult.equals("-10") && !strResult.equals("-1")) {

                                    DataSyncEntity dataSyncEntity = new Gson().fromJson(strResult,
                                            new TypeToken<DataSyncEntity>() {
                                            }.getType());

                                    // A non-empty bicycle list is handed to syncData; an empty or
                                    // missing list clears local data through Utils.deleteLocalData
                                    // and closes the screen.
                                    if (dataSyncEntity.getBicycleInfo() != null && dataSyncEntity.getBicycleInfo().size() > 0) {
                                          syncData(dataSyncEntity);
                                    } else {
                                        syncDialog.dismiss();
                                        Utils.deleteLocalData(CallPoliceActivity.this);
                                        finish();
                                    }

                                } else if (strResult.equals("-1")) {
                                	syncDialog.dismiss();
                                    Utils.deleteLocalData(CallPoliceActivity.this);
                                    finish();
                                }else if (strResult.equals("-10")) {
                                	// "-10" logs out with the R.string.repeat_login text, matching
                                	// the server status -10 path in getBicycleStatus.
                                	ExitApplication.getInstance().logout(CallPoliceActivity.this, application,getString(R.string.repeat_login));
                                } else {
                                	// The remaining case is the body "null", which only hides the
                                	// dialog.
                                	syncDialog.dismiss();
                                }

                            } catch (Exception e) {
                            	syncDialog.dismiss();
                            }

                        } else {
                        	syncDialog.dismiss();
                        }

                    } catch (Exception e) {
                    	syncDialog.dismiss();

                    } finally {
                        // Runs on both success and failure so the client's connections are
                        // released after each attempt.
                        client.getConnectionManager().shutdown();
                    }
                }

            }).start();
        } catch (Exception e1) {
        	syncDialog.dismiss();
            finish();
        }
    }
    
    private void syncData(DataSyncEntity dataSyncEntity) {
        // DataSync receives the parsed data and this activity; its callback decides what happens
        // after sync() runs.
        DataSync ds = new DataSync(dataSyncEntity, CallPoliceActivity.this, new DataSync.Callback() {
            public void dataSyncSuccessful(boolean flag) {
                if (flag) {
                	// On success the poll service is started and the com.synchronous broadcast
                	// sent before the screen closes. A false flag only hides the dialog.
                	syncDialog.dismiss();
                    // 同步数据成功后启动轮询服务
                    Intent intent = new Intent(CallPoliceActivity.this, PollService.class);
                    startService(intent);

                    //直接返回主界面 、开始同步数据
                    Intent synchronousIntent = new Intent();
                    synchronousIntent.setAction("com.synchronous");
                    sendBroadcast(synchronousIntent);
                    finish();

                } else {
                	syncDialog.dismiss();
                }
            }

            public void iamgeSyncSuccessful(boolean flag) {
            }
        });
        ds.sync();
    } 
}
