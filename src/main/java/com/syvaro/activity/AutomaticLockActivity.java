/*
 * Lists the lock rules stored locally for one bicycle, named by the "BicycleNO" intent extra. From
 * this list the user can edit a rule, add one (at most five) or delete one after a confirmation
 * dialog. A deletion is sent to the server by the DeleteLockRule AsyncTask. When the server
 * accepts it, the rule, its details and its lock status are removed from the local database and
 * PollService is started. All dialog and list updates go through numbered messages to one handler.
 * A "bicycle not exists" result or a set isNeedSyncData flag at resume triggers a full resync of
 * the user's bicycles from the server. Every resync outcome ends by finishing the activity.
 */
package com.syvaro.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvaro.adapter.AutomaticLockRulesAdapter;
import com.syvaro.app.ExitApplication;
import com.syvaro.app.MyApplication;
import com.syvaro.custom.MyProgressDialog;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.BicycleLockStatusDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.db.LockRuleDao;
import com.syvaro.db.LockRuleDetailDao;
import com.syvaro.entity.AutomaticLockEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.LockRulesInfoEntity;
import com.syvaro.service.PollService;
import com.syvaro.utils.Constants;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.HttpClientUtil;
import com.syvaro.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class AutomaticLockActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    /**
     * Handler code that rereads the rule list from the database and redraws the rows.
     */
    private static final int REFERSH_DATA = 6;

    /**
     * 开始提交
     */
    public static final int SUBMIT_START = 1;

    /**
     * 结束提交
     */
    public static final int SUBMIT_END = 2;

    /**
     * 自行车不存在
     */
    public static final int BICYCLE_NOT_EXISTS = 3;

    /**
     * 开始同步数据
     */
    private static final int SYNC_DATA_START = 4;

    /**
     * 结束同步数据
     */
    private static final int SYNC_DATA_END = 5;

    /**
     * Checked in onResume: false refreshes the list, true starts a server resync. This class only
     * ever sets it to false, before it opens the rule editor.
     */
    public static boolean isNeedSyncData = false;

    /**
     * Static list of this bicycle's rules. It is replaced, not edited, on each refresh, and list
     * row positions index into it.
     */
    public static List<AutomaticLockEntity> list;

    /**
     * Bicycle number from the intent; it is the key for every DAO query and the delete request on
     * this screen.
     */
    public String BicycleNO;

    private AutomaticLockRulesAdapter adapter;

    private Button btnCancel;

    private Button btnOK;

    private ImageView back, add;

    /**
     * Position of the row last long-pressed or opened. DeleteLockRule.onPostExecute reads it again
     * to find which rule to remove locally, so it must still point at the same row when the
     * request returns.
     */
    private int currentIndex;

    private AlertDialog dialog;

    private TextView dialog_msg;

    private MyApplication application;

    private LayoutInflater inflater;

    private Intent intent;

    private RelativeLayout layout;

    private ListView listView;

    private MyProgressDialog progressDialog;

    /**
     * Set by a long press so that the item click which follows it (the long-click handler returns
     * false) does not open the editor. It is cleared when either dialog button is pressed.
     */
    private boolean isLongFirst = false;

    /**
     * 同步进度条
     */
    private MyProgressDialog syncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.automatic_lock);
        ExitApplication.getInstance().addActivity(this);
        init();
        // The adapter exists only after init(), so it is attached here.
        listView.setAdapter(adapter);

    }

    private void init() {
        application = (MyApplication) getApplication();
        progressDialog = new MyProgressDialog(this, "", "正在提交...");
        syncDialog = new MyProgressDialog(this, "", "正在同步数据");
        intent = this.getIntent();
        BicycleNO = intent.getStringExtra("BicycleNO");
        ((TextView) findViewById(R.id.back_title_appname)).setText("锁车规则");
        // The list is loaded before the adapter is built, so the first draw already has data.
        list = new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRule(BicycleNO);
        listView = (ListView) findViewById(R.id.automatic_lock_listview);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The adapter receives this activity's handler as well as the inflater.
        adapter = new AutomaticLockRulesAdapter(getLayoutInflater(), this, handler);
        back = (ImageView) findViewById(R.id.back_title_img);
        back.setOnClickListener(this);
        add = (ImageView) findViewById(R.id.add_title_img);
        add.setOnClickListener(this);
        inflater = LayoutInflater.from(this);
        // The confirmation layout and its dialog are built once and reused for every long press;
        // only the message text changes.
        layout = (RelativeLayout) inflater.inflate(R.layout.delete_rules_dailog, null);
        dialog = new AlertDialog.Builder(this).create();
        dialog_msg = (TextView) layout.findViewById(R.id.dialog_msg);
        btnOK = (Button) layout.findViewById(R.id.dialog_ok);
        btnOK.setOnClickListener(this);
        btnCancel = (Button) layout.findViewById(R.id.dialog_cancel);
        btnCancel.setOnClickListener(this);
        // Not cancelable, so the dialog closes only through its OK or Cancel button, and both
        // reset isLongFirst.
        dialog.setCancelable(false);
    }

    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUBMIT_START:
                    progressDialog.show();
                    break;

                case SUBMIT_END:
                    progressDialog.dismiss();
                    break;

                case BICYCLE_NOT_EXISTS:
                    Utils.promptToast(AutomaticLockActivity.this,
                            getString(R.string.bicycle_not_exists));
                    // After telling the user the bicycle is gone, the app reloads all bicycle data
                    // from the server; that path ends in SYNC_DATA_END, which closes this screen.
                    loadSyncDataload();
                    break;

                case SYNC_DATA_START:
                    syncDialog.show();
                    break;

                case SYNC_DATA_END:
                    syncDialog.dismiss();
                    // Every resync outcome posts this message, so a resync always leaves this
                    // screen.
                    finish();
                    break;

                case REFERSH_DATA:
                    list = new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRule(BicycleNO);
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        isLongFirst = true;
        currentIndex = position;
        // Comma-separated IDs of the rules currently recorded in this bicycle's lock status.
        String IDS = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase)
                .selectBicyleLockRuleIDS(BicycleNO);
        String ID = new StringBuilder().append(list.get(currentIndex).getID()).toString();
        // Wrapping both sides in commas matches whole entries only. For example, with IDS "3,12"
        // and ID "2", ",3,12," does not contain ",2,", whereas a plain contains would match inside
        // "12". A rule gets the "in use" warning only if it is listed and the current time also
        // falls inside it.
        if (IDS != null && ("," + IDS + ",").contains("," + ID + ",") && isLockTime(ID)) {
            dialog_msg.setText(getString(R.string.automatic_lock_delete_rules_isusing));
        } else {
            dialog_msg.setText(getString(R.string.automatic_lock_delete_rules));
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The custom layout is placed in the dialog window after show(), replacing the default
        // alert content.
        dialog.getWindow().setContentView(layout);
        // Returning false lets the normal item click fire as well; isLongFirst makes onItemClick
        // ignore it.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isLongFirst) {
            // Whether a rule is enabled is read from the row's toggle, not from the list entry.
            ToggleButton button = (ToggleButton) view.findViewById(R.id.automatic_lock_isenable);
            if (button.isChecked()) {
                currentIndex = position;
                isNeedSyncData = false;
                Intent intent = new Intent(this, RulesContentActivity.class);
                // Only the position is passed for editing; adding a rule passes the bicycle number
                // instead.
                intent.putExtra("position", currentIndex);
                AutomaticLockActivity.this.startActivity(intent);
            } else {
                Toast.makeText(AutomaticLockActivity.this, "禁用的规则不能编辑", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_title_img:
                this.finish();
                break;

            case R.id.add_title_img:
                // Both messages are queued to the handler and handled after this click returns,
                // around a database count that runs synchronously.
                handler.sendEmptyMessage(SUBMIT_START);
                // Limit of five rules: a count of 4 still opens the editor, a count of 5 shows the
                // maximum-rules toast.
                if (new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRuleCount(BicycleNO) < 5) {
                    isNeedSyncData = false;
                    Intent intent = new Intent(this, RulesContentActivity.class);
                    intent.putExtra("BicycleNO", BicycleNO);
                    startActivity(intent);
                } else {
                    Toast.makeText(AutomaticLockActivity.this,
                            getString(R.string.automatic_lock_max_rules), Toast.LENGTH_LONG).show();
                }
                handler.sendEmptyMessage(SUBMIT_END);
                break;

            case R.id.dialog_ok:
                if (Utils.checkNetwork(AutomaticLockActivity.this)) {
                    handler.sendEmptyMessage(SUBMIT_START);
                    // The ID of the long-pressed rule is sent to the background task; SUBMIT_END
                    // is posted when the task finishes.
                    new DeleteLockRule().execute(list.get(currentIndex).getID());
                } else {
                    Toast.makeText(AutomaticLockActivity.this,
                            getString(R.string.automatic_lock_check_network), Toast.LENGTH_LONG)
                            .show();
                }
                // The dialog closes in both branches, so without a network the user must
                // long-press again to retry.
                dialog.dismiss();
                isLongFirst = false;
                break;

            case R.id.dialog_cancel:
                dialog.dismiss();
                isLongFirst = false;
                break;


            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("AutomaticLockActivity");
        MobclickAgent.onResume(this);
        // The list is reread on every return to this screen, so rules added or edited elsewhere
        // appear without a restart.
        if (!isNeedSyncData) {
            handler.sendEmptyMessage(REFERSH_DATA);
        } else {
            handler.sendEmptyMessage(BICYCLE_NOT_EXISTS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("AutomaticLockActivity");
        MobclickAgent.onPause(this);
    }

    class DeleteLockRule extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread: it reads the area code from the database and sends the
            // delete request, returning the raw response text.
            int LockRuleID = params[0];

            String areaCode = new BicycleDao(DBOpenHelper.sqLiteDatabase)
                    .selectBicyleAreaCode(BicycleNO);
            String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
                    "/api/LockRule/DeleteLockRule?authorizationCode="
                            + application.getLoginInfo().getAuthorizationCode() + "&areaCode="
                            + areaCode.trim() + "&userID=" + application.getLoginInfo().getID()
                            + "&lockRuleID=" + LockRuleID);
            // The response is a number as text; onPostExecute decides from it whether the deletion
            // took effect.
            return HttpClientUtil.httpDelete(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // Null, empty or the text "null" count as failure; otherwise the value is parsed as an
            // integer code.
            if (result != null && !result.equals("null") && !"".equals(result)) {
                // Negative codes are failures except -2, which is handled like success along with
                // zero and positive values. Among failures, -10 logs the user out, -3 means the
                // bicycle no longer exists and starts a resync, and any other code shows a toast.
                if (Integer.parseInt(result) < 0 && Integer.parseInt(result) != -2) {
                    if (Integer.parseInt(result) == -10) {
                        ExitApplication.getInstance().logout(AutomaticLockActivity.this,
                                application, getString(R.string.repeat_login));
                    } else if (Integer.parseInt(result) == -3) {
                        handler.sendEmptyMessage(BICYCLE_NOT_EXISTS);
                    } else {
                        Toast.makeText(AutomaticLockActivity.this,
                                getString(R.string.automatic_lock_delete_rules_failure),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Rule, details and list are updated in this order so the adapter is notified
                    // only after the rule is gone from the database.
                    int rid = list.get(currentIndex).getID();
                    new LockRuleDao(DBOpenHelper.sqLiteDatabase).deleteLockRule(rid);
                    new LockRuleDetailDao(DBOpenHelper.sqLiteDatabase).deleteLockRuleDetail(rid);
                    list = new LockRuleDao(DBOpenHelper.sqLiteDatabase).selectLockRule(BicycleNO);
                    adapter.notifyDataSetChanged();
                    BicycleLockStatusDao bicycleLockStatusDao = new BicycleLockStatusDao(DBOpenHelper.sqLiteDatabase);
                    // Clears this rule's entry in the bicycle's lock status, then starts
                    // PollService.
                    bicycleLockStatusDao.updateToUnlock(BicycleNO, String.valueOf(rid));
                    Intent intent = new Intent(AutomaticLockActivity.this, PollService.class);
                    AutomaticLockActivity.this.startService(intent);
                }
            } else {
                Toast.makeText(AutomaticLockActivity.this,
                        getString(R.string.automatic_lock_delete_rules_failure), Toast.LENGTH_LONG)
                        .show();
            }
            // Posted on every outcome, so the progress dialog opened by the OK button is always
            // closed.
            handler.sendEmptyMessage(SUBMIT_END);
        }
    }

    /**
     * Returns true when the current time falls inside one of rule ID's time spans. The spans are
     * looked up for this bicycle and for today's weekday as returned by Utils.getWeekday; the
     * value "error" yields false.
     */
    private boolean isLockTime(String ID) {
        boolean flag = false;
        Date date = new Date();
        String today = Utils.getWeekday(date);
        if (!"error".equals(today)) {
            List<LockRulesInfoEntity> list = new LockRuleDao(DBOpenHelper.sqLiteDatabase)
                    .selectLockRuleInfo(BicycleNO, Integer.parseInt(today), ID);
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            try {
                // Now, start and end are all parsed from HH:mm text, so they share one base date
                // and compare by time of day only.
                long currentTime = format.parse(format.format(date)).getTime();
                for (LockRulesInfoEntity lockRulesInfoEntity : list) {
                    long startTime = format.parse(lockRulesInfoEntity.getStartTime()).getTime();
                    long endTime = format.parse(lockRulesInfoEntity.getEndTime()).getTime();
                    // For a row on today's weekday, a span with start before end counts when start
                    // <= now < end; otherwise (start >= end, such as 22:00 to 06:00) it counts
                    // when now >= start. At 23:10 that rule is active, at 05:30 it is not.
                    if (lockRulesInfoEntity.getWeek() == Integer.parseInt(today)) {
                        if (startTime < endTime) {
                            if (currentTime >= startTime && currentTime < endTime) {
                                flag = true;
                            }
                        } else {
                            if (currentTime >= startTime) {
                                flag = true;
                            }
                        }

                    } else {
                        // For a row whose week differs from today, only the part before the end
                        // time counts; with end 06:00, 05:30 returns true and 07:00 does not.
                        if (currentTime < endTime) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        break;
                    }
                }
            } catch (ParseException e) {
                // A bad time string ends the loop early and, since the loop breaks as soon as the
                // flag is set, the result is false.
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * 重新加载同步数据
     */
    private void loadSyncDataload() {
        // The sync dialog is queued first; the request then runs on its own thread, and all
        // results return through the handler.
        handler.sendEmptyMessage(SYNC_DATA_START);
        try {
            final String url = HttpClientUtil.combinatForUrl(Constants.IP, Constants.PORT,
                    "/api/Bicycle/GetBicyclesByUserID?userID="
                            + application.getLoginInfo().getID() + "&authorizationCode="
                            + application.getLoginInfo().getAuthorizationCode());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpGet httpGet = new HttpGet(url);
                    // Besides the query string, the user ID and authorization code are also sent
                    // as headers; the connection timeout is 15 seconds.
                    httpGet.setHeader("UserID", application.getLoginInfo().getID());
                    httpGet.setHeader("AuthorizationCode", application.getLoginInfo()
                            .getAuthorizationCode());
                    httpGet.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                            15000);
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        HttpResponse httpResponse = client.execute(httpGet);
                        // Only 200 and 201 are read; any other status, or any exception, just
                        // posts SYNC_DATA_END.
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                                || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
                            try {
                                String strResult = EntityUtils.toString(httpResponse.getEntity());
                                // Text codes are checked before JSON parsing. "-1", or a reply
                                // with no bicycles, wipes the local data and queues a list
                                // refresh. "-10" logs the user out, and "null" just ends the sync.
                                if (strResult != null && !strResult.equals("null")
                                        && !strResult.equals("-10") && !strResult.equals("-1")) {
                                    DataSyncEntity dataSyncEntity = new Gson().fromJson(strResult,
                                            new TypeToken<DataSyncEntity>() {
                                            }.getType());
                                    if (dataSyncEntity.getBicycleInfo() != null
                                            && dataSyncEntity.getBicycleInfo().size() > 0) {
                                        // At least one bicycle came back, so the local database is
                                        // rebuilt from the reply; the DataSync callback ends the
                                        // sync.
                                        syncData(dataSyncEntity);
                                    } else {
                                        handler.sendEmptyMessage(SYNC_DATA_END);
                                        Utils.deleteLocalData(AutomaticLockActivity.this);
                                        handler.sendEmptyMessage(REFERSH_DATA);
                                    }
                                } else if (strResult.equals("-1")) {
                                    handler.sendEmptyMessage(SYNC_DATA_END);
                                    Utils.deleteLocalData(AutomaticLockActivity.this);
                                    handler.sendEmptyMessage(REFERSH_DATA);
                                } else if (strResult.equals("-10")) {
                                    ExitApplication.getInstance().logout(AutomaticLockActivity.this,
                                            application, getString(R.string.repeat_login));
                                } else {
                                    handler.sendEmptyMessage(SYNC_DATA_END);
                                }
                            } catch (Exception e) {
                                handler.sendEmptyMessage(SYNC_DATA_END);
                            }
                        } else {
                            handler.sendEmptyMessage(SYNC_DATA_END);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(SYNC_DATA_END);
                    } finally {
                        // The client is shut down on every path, including failures.
                        client.getConnectionManager().shutdown();
                    }
                }
            }).start();
        } catch (Exception e) {
            handler.sendEmptyMessage(SYNC_DATA_END);
        }
    }

    private void syncData(DataSyncEntity syncEntity) {
        // The image sync result is ignored; only the data result matters.
        DataSync sync = new DataSync(syncEntity, this, new DataSync.Callback() {
            @Override
            public void iamgeSyncSuccessful(boolean result) {
            }

            @Override
            public void dataSyncSuccessful(boolean result) {
                // Both outcomes end the sync, and therefore close the screen. Only a successful
                // sync also starts PollService.
                if (result) {
                    handler.sendEmptyMessage(SYNC_DATA_END);
                    Intent intent = new Intent(AutomaticLockActivity.this, PollService.class);
                    AutomaticLockActivity.this.startService(intent);
                } else {
                    handler.sendEmptyMessage(SYNC_DATA_END);
                }
            }

        });
        // Starts the sync built above, which reports back through the callback.
        sync.sync();
    }

}
