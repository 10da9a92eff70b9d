/*
 * Screen for creating or editing one automatic lock rule: a start time, an end time and a set of
 * weekdays for a bicycle. init reads the intent, where a position index picks an existing rule
 * from AutomaticLockActivity.list to prefill and later update, and position -1 means a new rule
 * for the BicycleNO extra with all seven days checked. One TimePickerDialog fills both time
 * fields, steered by two flags, and the weekday toggles are mirrored into weekArr. Confirming
 * validates the form and runs SendRulesContentTask, which PUTs or POSTs JSON and, on a success
 * body, writes the rule, its weekday rows and the lock status to local tables, starts PollService
 * and finishes.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleDetailDao;
import com.syvaro.db.LockRuleTime;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.entity.LockRuleDetailEntity;
import com.syvaro.entity.LockRuleEntity;
import com.syvaro.entity.ReportLockRuleResultEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.lidroid.xutils.util.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 加锁规则
 */
public class RulesContentActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Index i holds weekday i+1 (toggle rules_week_{i+1}); onCheckedChanged keeps it in sync, and
	 * validation and the submit task read only this array, never the toggles themselves.
	 */
	private boolean[] weekArr = new boolean[7]; // 记录复选框
	private RelativeLayout layout;
	private ImageView back, complete;
	private TextView startTime, overTime;
	private Button btnOK, btnCancel;
	private TextView dialog_msg;
	/**
	 * -1 when creating a rule; otherwise the index into AutomaticLockActivity.list of the rule
	 * being edited, which also picks PUT over POST in the task.
	 */
	private int position;
	private ToggleButton toggleButton1;
	private ToggleButton toggleButton2;
	private ToggleButton toggleButton3;
	private ToggleButton toggleButton4;
	private ToggleButton toggleButton5;
	private ToggleButton toggleButton6;
	private ToggleButton toggleButton7;
	private AlertDialog dialog;
	/**
	 * Read from the intent only when position is -1, so it is null while editing.
	 */
	private String BicycleNO;
	private LayoutInflater inflater;
	private Context context;
	private MyApplication application;
	// 时
	private int mHour;
	// 分
	private int mMinute;

	/** start time is run */
	private boolean startTime_Flag = false;
	/** end time is run */
	private boolean overTime_Flag = false;
	/**
	 * Message codes for handler: SUBMIT_START shows the progress dialog, SUBMIT_END dismisses it.
	 */
	private final int SUBMIT_START = 1;
	private final int SUBMIT_END = 2;
	private MyProgressDialog progressDialog;
	/**
	 * Created during field initialisation on the UI thread, so both messages are handled on the
	 * main thread even if sent from elsewhere.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBMIT_START:
				progressDialog.show();
				break;
			case SUBMIT_END:
				progressDialog.dismiss();
				break;
			}
		};
	};
	// 为弹出的对话框加监听器
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// 获取对话框中设置的时和分
			mHour = hourOfDay;
			// The listener only stores the picked values; updateTimeDisplay decides from the flags
			// which field receives them.
			mMinute = minute;
			// 更新文本框上的时间显示
			updateTimeDisplay();
		}
	};

	/**
	 * Id passed to showDialog; the dialog built in onCreateDialog is kept and reused, and
	 * onPrepareDialog runs before every showing.
	 */
	private static final int TIME_DIALOG_ID = 3;

	// 当对话框初建或调用removeDailog方法再次出现，都会调用/成员覆盖（重写）此方法
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Resets the reused picker to mHour/mMinute each time, which is the current time at start
		// and afterwards the last picked time.
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		}
	}

	// 成员覆盖（重写）方法,用于创建在整个程序生命周期中持久存在的对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TIME_DIALOG_ID:
			// The final true selects 24-hour mode, so hourOfDay arrives as 0 to 23.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, true);
			break;
		}
		return dialog;
	}

	/** 显示所设置的时间 */
	private void updateTimeDisplay() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Hours and minutes are zero-padded to HH:mm, e.g. hour 7 and minute 5 give "07:05". If
		// the new start equals the end text, start is cleared and a toast shown, so the two fields
		// never hold the same time; the flag is then cleared so a later pick without a new click
		// changes nothing.
		if (startTime_Flag) {
			startTime.setText(new StringBuilder().append((mHour < 10) ? "0" + mHour : mHour).append(":")
					.append((mMinute < 10) ? "0" + mMinute : mMinute));
			if (startTime.getText().toString().trim().equals(overTime.getText().toString().trim())) {
				startTime.setText("");
				Toast.makeText(context, getString(R.string.rules_content_time_is_equles), Toast.LENGTH_LONG).show();
			}
			startTime_Flag = false;
		}
		// Mirror of the start branch for the end field; since onClick sets only one flag, at most
		// one branch runs per pick.
		if (overTime_Flag) {
			overTime.setText(new StringBuilder().append((mHour < 10) ? "0" + mHour : mHour).append(":")
					.append((mMinute < 10) ? "0" + mMinute : mMinute));
			if (overTime.getText().toString().trim().equals(startTime.getText().toString().trim())) {
				overTime.setText("");
				Toast.makeText(context, getString(R.string.rules_content_time_is_equles), Toast.LENGTH_LONG).show();
			}
			overTime_Flag = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rules_content_activity);
		// Registers this screen with ExitApplication's activity list.
		ExitApplication.getInstance().addActivity(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking; onPageStart here is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("RulesContentActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RulesContentActivity");
		MobclickAgent.onPause(this);
	}

	private void init() {
		application = (MyApplication) getApplication();
		Intent intent = getIntent();
		position = intent.getIntExtra("position", -1);
		// BicycleNO is needed only for a new rule; an edit takes the bicycle ID from the list
		// entry.
		if (position == -1) {
			BicycleNO = intent.getStringExtra("BicycleNO");
		}
		context = this;
		progressDialog = new MyProgressDialog(this, "", "正在提交...");
		back = (ImageView) findViewById(R.id.back_title_img);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.back_title_appname)).setText("加锁时间设置");
		inflater = LayoutInflater.from(this);
		// Builds a confirmation layout whose OK and Cancel buttons are routed to this activity's
		// onClick.
		layout = (RelativeLayout) inflater.inflate(R.layout.delete_rules_dailog, null);
		dialog = new AlertDialog.Builder(this).create();
		dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
		btnOK = (Button) layout.findViewById(R.id.dialog_ok);
		btnOK.setOnClickListener(this);
		btnCancel = (Button) layout.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(this);
		// With both set, neither the back key nor a touch outside can dismiss the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog_msg.setText("是否舍弃电子锁的设置");
		startTime = (TextView) findViewById(R.id.rules_startTime);
		startTime.setOnClickListener(this);
		overTime = (TextView) findViewById(R.id.rules_overTime);
		overTime.setOnClickListener(this);

		// The picker starts at the current wall-clock time until the user picks one.
		final Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		complete = (ImageView) findViewById(R.id.rules_complete_button);
		complete.setVisibility(View.VISIBLE);
		complete.setOnClickListener(this);
		// Listeners are attached before any setChecked call below, so prefilling the toggles also
		// fills weekArr through onCheckedChanged.
		toggleButton1 = (ToggleButton) findViewById(R.id.rules_week_1);
		toggleButton1.setOnCheckedChangeListener(this);
		toggleButton2 = (ToggleButton) findViewById(R.id.rules_week_2);
		toggleButton2.setOnCheckedChangeListener(this);
		toggleButton3 = (ToggleButton) findViewById(R.id.rules_week_3);
		toggleButton3.setOnCheckedChangeListener(this);
		toggleButton4 = (ToggleButton) findViewById(R.id.rules_week_4);
		toggleButton4.setOnCheckedChangeListener(this);
		toggleButton5 = (ToggleButton) findViewById(R.id.rules_week_5);
		toggleButton5.setOnCheckedChangeListener(this);
		toggleButton6 = (ToggleButton) findViewById(R.id.rules_week_6);
		toggleButton6.setOnCheckedChangeListener(this);
		toggleButton7 = (ToggleButton) findViewById(R.id.rules_week_7);
		toggleButton7.setOnCheckedChangeListener(this);
		// Editing: the weeks string, e.g. "1,3,5", is split and each number checks its toggle;
		// numbers outside 1 to 7 are ignored, and a non-numeric or empty piece makes parseInt
		// throw NumberFormatException.
		if (position != -1) {
			startTime.setText(AutomaticLockActivity.list.get(position).getStartTime());
			overTime.setText(AutomaticLockActivity.list.get(position).getEndTime());
			String sArray[] = AutomaticLockActivity.list.get(position).getWeeks().split(",");
			for (String s : sArray) {
				switch (Integer.parseInt(s)) {
				case 1:
					toggleButton1.setChecked(true);
					break;
				case 2:
					toggleButton2.setChecked(true);
					break;
				case 3:
					toggleButton3.setChecked(true);
					break;
				case 4:
					toggleButton4.setChecked(true);
					break;
				case 5:
					toggleButton5.setChecked(true);
					break;
				case 6:
					toggleButton6.setChecked(true);
					break;
				case 7:
					toggleButton7.setChecked(true);
					break;
				}
			}
		} else {
			// A new rule defaults to every day of the week.
			toggleButton1.setChecked(true);
			toggleButton2.setChecked(true);
			toggleButton3.setChecked(true);
			toggleButton4.setChecked(true);
			toggleButton5.setChecked(true);
			toggleButton6.setChecked(true);
			toggleButton7.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_title_img:
			finish();
			break;
		case R.id.rules_complete_button:
			// Network is checked first, then in order: a start time, an end time and at least one
			// weekday; flag becomes true as soon as any weekArr entry is true.
			if (Utils.checkNetwork(this)) {
				boolean flag = false;
				for (boolean b : weekArr) {
					if (b) {
						flag = true;
						break;
					}
				}
				if ("".equals(startTime.getText().toString().trim())) {
					Utils.promptToast(this, getString(R.string.please_select_start_time));
				} else if ("".equals(overTime.getText().toString().trim())) {
					Utils.promptToast(this, getString(R.string.please_select_end_time));
				} else if (!flag) {
					Toast.makeText(this, getString(R.string.rules_content_please_set_week), Toast.LENGTH_LONG).show();
				} else {
					// The progress dialog is shown before the task starts; onPostExecute dismisses
					// it on every outcome.
					handler.sendEmptyMessage(SUBMIT_START);
					new SendRulesContentTask().execute();
				}
			} else {
				Toast.makeText(this, getString(R.string.rules_content_check_network), Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.rules_startTime:
			// One picker dialog serves both fields. This flag tells updateTimeDisplay which field
			// gets the picked time, and it is reset after use or when the other field is opened.
			startTime_Flag = true;
			overTime_Flag = false;
			showDialog(TIME_DIALOG_ID);
			break;
		case R.id.rules_overTime:
			// Mirror of the start case, so only the end field takes the next picked time.
			overTime_Flag = true;
			startTime_Flag = false;
			showDialog(TIME_DIALOG_ID);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Each case copies the checked state into weekArr, with rules_week_n mapped to index n-1.
		switch (arg0.getId()) {
		case R.id.rules_week_1:
			if (arg1) {
				weekArr[0] = true;
			} else {
				weekArr[0] = false;
			}
			break;
		case R.id.rules_week_2:
			if (arg1) {
				weekArr[1] = true;
			} else {
				weekArr[1] = false;
			}
			break;
		case R.id.rules_week_3:
			if (arg1) {
				weekArr[2] = true;
			} else {
				weekArr[2] = false;
			}
			break;
		case R.id.rules_week_4:
			if (arg1) {
				weekArr[3] = true;
			} else {
				weekArr[3] = false;
			}
			break;
		case R.id.rules_week_5:
			if (arg1) {
				weekArr[4] = true;
			} else {
				weekArr[4] = false;
			}
			break;
		case R.id.rules_week_6:
			if (arg1) {
				weekArr[5] = true;
			} else {
				weekArr[5] = false;
			}
			break;
		case R.id.rules_week_7:
			if (arg1) {
				weekArr[6] = true;
			} else {
				weekArr[6] = false;
			}
			break;
		}
	}

	/**
	 * doInBackground builds Week and does the network call; onPostExecute runs on the UI thread,
	 * reuses Week and writes the local tables.
	 */
	class SendRulesContentTask extends AsyncTask<Void, String, String> {
		private String Week;

		@Override
		protected String doInBackground(Void... arg0) {
			StringBuilder temp = new StringBuilder();
			// Trace: weekArr true at indexes 0, 2 and 4 gives "1,3,5,", and the substring drops
			// the trailing comma to give "1,3,5". The onClick check guarantees at least one day;
			// with none, substring(0, -1) would throw.
			for (int i = 0; i < weekArr.length; i++) {
				if (weekArr[i]) {
					temp.append((i + 1) + ",");
				}
			}
			Week = temp.substring(0, temp.length() - 1);
			String result = "";
			// Editing sends a PUT whose body carries the rule's ID, bicycle ID and area code from
			// the list entry; the authorization code and user ID go in the query string.
			if (position != -1) {
				String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
						"/api/LockRule/PutUpdateLockRule?authorizationCode="
						+ application.getLoginInfo().getAuthorizationCode() + "&userID="
						+ application.getLoginInfo().getID());
				AutomaticLockEntity automaticLockEntity2 = new AutomaticLockEntity(startTime.getText().toString()
						.trim(), overTime.getText().toString().trim(), Week, 1, AutomaticLockActivity.list.get(position)
						.getID(), AutomaticLockActivity.list.get(position).getBicycleID(), AutomaticLockActivity.list
						.get(position).getAreaCode().trim());
				result = HttpClientUtil.httpPut(url, new Gson().toJson(automaticLockEntity2));
			} else {
				// A new rule looks up the area code locally by BicycleNO and sends ID -1 in a
				// POST.
				String areaCode = new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyleAreaCode(BicycleNO);
				String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
						"/api/LockRule/PostAddLockRule?authorizationCode="
						+ application.getLoginInfo().getAuthorizationCode() + "&userID="
						+ application.getLoginInfo().getID());
				AutomaticLockEntity automaticLockEntity = new AutomaticLockEntity(startTime.getText().toString()
						.trim(), overTime.getText().toString().trim(), Week, 1, -1, BicycleNO, areaCode.trim());
				result = HttpClientUtil.httpPost(url, new Gson().toJson(automaticLockEntity));
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null, "null" or empty body means the request failed and only the generic failure
			// toast is shown.
			if (result != null && !"null".equals(result) && !"".equals(result)) {
				// Built from the form values only to feed LockRuleTime.isInRule and GetNextTime
				// below.
				AutomaticLockEntity automaticLockEntity = new AutomaticLockEntity(startTime.getText().toString().trim(),
						overTime.getText().toString().trim(), Week, 1, 0, "", "");
				// A body with "-" is read as a negative error code: -10 logs out with the
				// repeat-login message, -2 reports the rule limit, -3 sets isNeedSyncData and
				// closes, any other shows failure. A body with "-" that is not an integer makes
				// parseInt throw. Any other body is parsed as ReportLockRuleResultEntity JSON.
				if (!result.contains("-")) {
					ReportLockRuleResultEntity model = new Gson().fromJson(result,
							new TypeToken<ReportLockRuleResultEntity>() {
							}.getType());
					List<LockRuleEntity> list = new ArrayList<LockRuleEntity>();
					List<LockRuleDetailEntity> list1 = new ArrayList<LockRuleDetailEntity>();
					// Edit: the rule row gets the next time from GetNextTime, and the bicycle is
					// set to locked if the current time lies inside the rule, else unlocked, both
					// keyed by the server's rule ID. An exception is only printed, so the writes
					// below still run, possibly with an empty list.
					if (position != -1) {
						try {
							list.add(new LockRuleEntity(model.getID(),
									AutomaticLockActivity.list.get(position).getBicycleID(), startTime.getText()
											.toString().trim(), overTime.getText().toString().trim(), "1",
									LockRuleTime.GetNextTime(automaticLockEntity,
											LockRuleTime.isInRule(automaticLockEntity))));
							BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
									DBOpenHelper.sqLiteDatabase);
							if (LockRuleTime.isInRule(automaticLockEntity)) {
								bicycleLockStatusDao.updateToLock(
										AutomaticLockActivity.list.get(position).getBicycleID(), false, model.getID());
							} else {
								bicycleLockStatusDao.updateToUnlock(AutomaticLockActivity.list.get(position)
										.getBicycleID(), model.getID()+"");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						new LockRuleDao(DBOpenHelper.sqLiteDatabase).updateLockRule(list);
						// One detail row per weekday: Week "1,3,5" gives three rows for the rule
						// ID, "4" gives one.
						if (Week.contains(",")) {
							String[] wks = Week.split(",");
							for (int i = 0; i < wks.length; i++) {
								list1.add(new LockRuleDetailEntity(model.getID() + "", wks[i]));
							}
						} else {
							list1.add(new LockRuleDetailEntity(model.getID() + "", Week));
						}
						// Old detail rows are deleted first, so days dropped in the edit do not
						// remain.
						new LockRuleDetailDao(DBOpenHelper.sqLiteDatabase).deleteLockRuleDetail(model.getID());
						new LockRuleDetailDao(DBOpenHelper.sqLiteDatabase).addLockRuleDetail(list1);
					} else {
						// Create: BicycleNO fills the bicycle field. If the bicycle has no status
						// row yet, one is inserted with the server's status and rule ID before it
						// may be locked; unlike the edit path there is no unlock call.
						LogUtils.e("lockID" + model.getID());
						try {
							list.add(new LockRuleEntity(model.getID(), BicycleNO, startTime.getText().toString().trim(),
									overTime.getText().toString().trim(), "1", LockRuleTime.GetNextTime(
											automaticLockEntity, LockRuleTime.isInRule(automaticLockEntity))));
							BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(
									DBOpenHelper.sqLiteDatabase);
							String bicycleLockStatus = bicycleLockStatusDao
									.selectBicyleStatus(BicycleNO);
							if (bicycleLockStatus == null) {
								List<BicycleLockStatusEntity> StatusList = new ArrayList<BicycleLockStatusEntity>();
								StatusList.add(new BicycleLockStatusEntity(BicycleNO, "", model.getStatus() + "", model
										.getID() + ""));
								bicycleLockStatusDao.addBicycleLockStatus(StatusList);
							}
							if (LockRuleTime.isInRule(automaticLockEntity)) {
								bicycleLockStatusDao.updateToLock(BicycleNO, false, model.getID());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Inserts the new rule, while the edit path updates the existing one.
						new LockRuleDao(DBOpenHelper.sqLiteDatabase).addLockRule(list);
						if (Week.contains(",")) {
							String[] wks = Week.split(",");
							for (int i = 0; i < wks.length; i++) {

								list1.add(new LockRuleDetailEntity(model.getID() + "", wks[i]));
							}
						} else {
							list1.add(new LockRuleDetailEntity(model.getID() + "", Week));
						}
						new LockRuleDetailDao(DBOpenHelper.sqLiteDatabase).addLockRuleDetail(list1);
					}
					// PollService is started only after the local tables are written, then the
					// screen closes.
					Intent intent = new Intent(RulesContentActivity.this, PollService.class);
					startService(intent);
					Toast.makeText(context, getString(R.string.rules_content_submit_success), Toast.LENGTH_LONG).show();
					finish();
				} else if (Integer.parseInt(result) == -10) {
					ExitApplication.getInstance().logout(context, application, getString(R.string.repeat_login));
				} else if (Integer.parseInt(result) == -2) {
					Toast.makeText(context, getString(R.string.rules_content_submit_max), Toast.LENGTH_LONG).show();
				} else if (Integer.parseInt(result) == -3) {
					AutomaticLockActivity.isNeedSyncData = true;
					finish();
				} else {
					Toast.makeText(context, getString(R.string.rules_content_submit_failure), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, "提交失败", Toast.LENGTH_LONG).show();
			}
			// Sent on every path, including those that already called finish, so the progress
			// dialog never stays open.
			handler.sendEmptyMessage(SUBMIT_END);
		}

	}

}
