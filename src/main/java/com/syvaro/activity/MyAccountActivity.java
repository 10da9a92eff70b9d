/*
 * Account menu screen where each row opens another activity, and two rows are gated. The binding
 * row opens BindingActivity only when the account is not yet bound and a location fix exists. The
 * abnormal-movement alarm row is hidden unless the located city code matches one value. Auto-lock
 * and alarm settings share BicycleSelectActiviity and differ only by the "type" extra, and key
 * presses are swallowed by onKeyDown.
 */
package com.syvaro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.syvaro.app.MyApplication;
import com.syvaro.utils.Utils;

/**
 * 我的账号
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read only for isBindingIDCard when the binding row is tapped.
     */
    private MyApplication application;

    private LinearLayout myaccount_binding;// 绑定车辆
    private LinearLayout myaccount_informationquery;// 信息查询
    private LinearLayout myaccount_infomodify;// 信息修改
    private LinearLayout myaccount_setting;// 设置 按钮
    private LinearLayout myaccount_my_evaluate;// 我的评价
    private LinearLayout myaccount_about;// 关于页面
    private LinearLayout myaccount_autolock;// 自动锁车
    private LinearLayout llyAbnormal;//异动报警设置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myaccount_activity);
        application = (MyApplication) getApplication();
        initWidget();
        settingGrid();
    }

    /**
     * 初始化控件
     */
    private void initWidget() {

        // initWidget must run before settingGrid, because settingGrid changes the visibility of
        // llyAbnormal, which is only assigned here.
        myaccount_binding = (LinearLayout) findViewById(R.id.myaccount_binding);
        myaccount_binding.setOnClickListener(this);
        myaccount_informationquery = (LinearLayout) findViewById(R.id.myaccount_informationquery);
        myaccount_informationquery.setOnClickListener(this);
        myaccount_setting = (LinearLayout) findViewById(R.id.myaccount_setting);
        myaccount_setting.setOnClickListener(this);
        myaccount_infomodify = (LinearLayout) findViewById(R.id.myaccount_infomodify);
        myaccount_infomodify.setOnClickListener(this);
        myaccount_my_evaluate = (LinearLayout) findViewById(R.id.myaccount_my_evaluate);
        myaccount_my_evaluate.setOnClickListener(this);
        myaccount_autolock = (LinearLayout) findViewById(R.id.myaccount_automatic_lock);
        myaccount_autolock.setOnClickListener(this);
        myaccount_about = (LinearLayout) findViewById(R.id.myaccount_about);
        myaccount_about.setOnClickListener(this);
        llyAbnormal = (LinearLayout) findViewById(R.id.llyAbnormal);
        llyAbnormal.setOnClickListener(this);


    }

    /**
     * 根据地区开放异动报警功能
     */

    private void settingGrid() {
        //初始化异动报警可见性
        llyAbnormal.setVisibility(View.GONE);
        //异动报警设置仅对特定地区开放
        if (Utils.aMapLocation != null
                && Utils.aMapLocation.getCityCode() != null
                && Utils.aMapLocation.getCityCode().equals("0310")) {
            // The row is hidden first and shown only when a location, its city code and the match
            // with "0310" all hold. Because settingGrid runs only from onCreate, a row hidden for
            // lack of a fix stays hidden for the life of this screen.
            llyAbnormal.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.myaccount_binding:// 绑定车辆

                // An already-bound account gets a toast instead of the binding screen. An unbound
                // account also needs Utils.aMapLocation; without it the locate_failure string is
                // shown and nothing opens.
                if (!application.isBindingIDCard()) { // 是否绑定
                    if (Utils.aMapLocation != null) {

                        intent = new Intent(MyAccountActivity.this, BindingActivity.class);
                        startActivity(intent);

                    } else {
                        Utils.promptToast(MyAccountActivity.this, getString(R.string.locate_failure));
                    }

                } else {
                    Utils.promptToast(
                            MyAccountActivity.this,
                            "当前账号已绑定车辆，如需绑定新的车辆，请重新注册账号！");
                }

                break;
            case R.id.myaccount_informationquery:// 信息查询
                intent = new Intent(MyAccountActivity.this,
                        InformationQueryActivity.class);
                startActivity(intent);
                break;
            case R.id.myaccount_infomodify:// 信息修改
                intent = new Intent(MyAccountActivity.this, InfomodifyActivity.class);
                startActivity(intent);
                break;
            case R.id.llyAbnormal://异动报警设置
                // Type 4 selects the alarm-setting use of the shared bicycle picker, and the
                // auto-lock row below passes 2 to the same activity.
                intent = new Intent(MyAccountActivity.this, BicycleSelectActiviity.class);
                intent.putExtra("type", 4);
                startActivity(intent);
                break;
            case R.id.myaccount_my_evaluate:// 我的评价
                intent = new Intent(MyAccountActivity.this, InstallationEvaluationListActivity.class);
                startActivity(intent);
                break;
            case R.id.myaccount_automatic_lock:// 自动锁车
                intent = new Intent(MyAccountActivity.this, BicycleSelectActiviity.class);
                intent.putExtra("type", 2);
                startActivity(intent);
                break;

            case R.id.myaccount_setting:// 设置

                intent = new Intent(MyAccountActivity.this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.myaccount_about:// 关于页面
                intent = new Intent(MyAccountActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Returning false without calling super skips Activity's default key handling, so pressing
     * back never finishes this screen by itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 不处理任何按键，包括返回键
        return false;
    }
}
