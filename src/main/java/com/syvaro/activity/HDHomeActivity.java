/*
 * Home screen that shows the signed-in user's bikes as swipeable pages, a one-day weather row, and
 * four feature tiles. onCreate binds views, attaches an adapter to the shared
 * mViewPagerChildrenLayouts list and registers a broadcast receiver; onResume requests a weather
 * forecast and, when logged in, rebuilds the bike pages from the database. initBicycleViewPager is
 * the single rebuild path, reached from onResume and from the receiver on login, sync and logout
 * broadcasts. The rebuilt list feeds both the pager pages and the brand/colour row, and oldIndex
 * carries the selected page from one rebuild to the next. Tile taps are gated on login state and
 * on whether Utils.aMapLocation has been set.
 */
package com.syvaro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocalDayWeatherForecast;
import com.amap.api.location.AMapLocalWeatherForecast;
import com.amap.api.location.AMapLocalWeatherListener;
import com.amap.api.location.AMapLocalWeatherLive;
import com.amap.api.location.LocationManagerProxy;
import com.syvaro.adapter.BicycleLockAdapter;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.utils.Utils;
import com.syvaro.view.LockViewPagerChildrenLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：首页
 */
public class HDHomeActivity extends BaseActivity implements View.OnClickListener, AMapLocalWeatherListener {

    private MyApplication application;

    private LocationManagerProxy mLocationManagerProxy;

    /**
     * Page views backing the pager; the adapter holds this same list, so it is cleared and
     * refilled in place and the adapter notified after each change.
     */
    private ArrayList<LockViewPagerChildrenLayout> mViewPagerChildrenLayouts;
    private ViewPager home_viewpager_layout;
    private TextView tvBrand;
    private TextView tvColor;
    private LinearLayout llyBrandColor;
    private LinearLayout linearLayout;
    /**
     * One indicator dot per bike, recreated on every rebuild and read by the page-change listener
     * to recolour the dots.
     */
    private ImageView[] point;
    private BicycleLockAdapter bicycleLockAdapter;
    private LinearLayout home_viewpager_default_layout;
    private LinearLayout home_abnormal_travel_layout, home_security_label_layout, home_register_layout, home_call_police_layout;
    //天气
    private ImageView imgWeatherIco;
    private TextView tvCity;
    private TextView tvTemperature;
    private TextView tvWeather;
    private LinearLayout llyWeather;
    private AMapLocalWeatherForecast aMapLocalWeatherForecast;
    private BicycleDao bicycleDao;
    /**
     * Index of the selected bike page, kept across rebuilds so the pager reopens on the same bike;
     * reset to 0 on logout.
     */
    private int oldIndex = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_home_activity);

        application = (MyApplication) getApplication();


        home_viewpager_layout = (ViewPager) findViewById(R.id.home_viewpager_layout);
        linearLayout = (LinearLayout) findViewById(R.id.home_viewpager_layout_point);
        home_viewpager_default_layout = (LinearLayout) findViewById(R.id.home_viewpager_default_layout);
        tvBrand = (TextView) findViewById(R.id.tvBrand);
        tvColor = (TextView) findViewById(R.id.tvColor);
        llyBrandColor = (LinearLayout) findViewById(R.id.llyBrandColor);
        home_viewpager_default_layout.setOnClickListener(this);

        mViewPagerChildrenLayouts = new ArrayList<LockViewPagerChildrenLayout>();
        // Uses the shared static database from DBOpenHelper, so that database must already be open
        // when this activity is created.
        bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);

        bicycleLockAdapter = new BicycleLockAdapter(mViewPagerChildrenLayouts);
        home_viewpager_layout.setAdapter(bicycleLockAdapter);

        // Both init calls must run before any rebuild or weather callback, since those touch the
        // views they look up.
        initWeather();

        initGrid();

        IntentFilter filter = new IntentFilter();
        filter.addAction("syvaro-login");
        filter.addAction("syvaro-logout");
        filter.addAction("com.synchronous");//同步车锁数据
        filter.addAction("com.syvaro.LocationState");
        receiver = new MyReceiver();
        // Registration happens after the pager and adapter exist, because a broadcast triggers an
        // immediate rebuild.
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HDHomeActivity"); //统计页面
        MobclickAgent.onResume(this);   //统计时长
        // A proxy from an earlier resume is destroyed first, so only one weather request is active
        // at a time.
        if (mLocationManagerProxy != null){
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // Asks for a forecast rather than live weather; the result arrives in
        // onWeatherForecaseSearched.
        mLocationManagerProxy.requestWeatherUpdates(
                LocationManagerProxy.WEATHER_TYPE_FORECAST, this);
        // The pager is rebuilt on every resume, so bikes added in other screens appear on return.
        if (application.isSuccessfulLogin())
            initBicycleViewPager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HDHomeActivity"); //统计页面
        MobclickAgent.onPause(this);    //统计时长
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate; it is not tied to onPause, so
        // broadcasts still rebuild the pager while the activity is in the background.
        unregisterReceiver(receiver);
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.destroy();
        }
    }


    /**
     * 加载车辆页
     */
    private void initBicycleViewPager() {
        // Any exception while rebuilding is only printed, which can leave the pager cleared or
        // half filled.
        try {
            // The dots, pager children and page list are cleared and the adapter notified before
            // loading, so the pager briefly has zero pages and no stale page survives.
            linearLayout.removeAllViews();
            home_viewpager_layout.removeAllViews();
            mViewPagerChildrenLayouts.clear();
            bicycleLockAdapter.notifyDataSetChanged();
            final List<BicycleEntity> bicycleEntities = bicycleDao.selectBicyle();
            if (bicycleEntities != null && bicycleEntities.size() > 0) {
                // A list shorter than the remembered page (a login or sync dropped bikes) starts
                // again at the first bike, as the logout branch of the receiver does.
                if (oldIndex >= bicycleEntities.size()) {
                    oldIndex = 0;
                }
                // The brand/colour row starts from the remembered bike, not always the first; an
                // empty colour is shown as a placeholder text.
                BicycleEntity topEntity = bicycleEntities.get(oldIndex);
                String color;
                if (TextUtils.isEmpty(topEntity.get_Color())) {
                    color = "无";
                } else {
                    color = topEntity.get_Color();
                }
                llyBrandColor.setVisibility(View.VISIBLE);
                tvBrand.setText(String.format("车辆品牌：%s", topEntity.get_Model()));
                tvColor.setText(String.format("颜色：%s", color));
                // For 3 bikes with oldIndex 1, point[1] gets dot_normal, point[0] and point[2] get
                // dot_focused, and three page layouts are appended in database order.
                point = new ImageView[bicycleEntities.size()];
                for (int i = 0; i < bicycleEntities.size(); i++) {
                    ImageView imageView = new ImageView(this);
                    // Dot size and right margin are raw pixel values, not density-scaled.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
                    layoutParams.setMargins(0, 0, 10, 0);
                    imageView.setLayoutParams(layoutParams);
                    point[i] = imageView;
                    if (i == oldIndex) {
                        point[i].setBackgroundResource(R.drawable.dot_normal);
                    } else {
                        point[i].setBackgroundResource(R.drawable.dot_focused);
                    }
                    linearLayout.addView(point[i]);
                    LockViewPagerChildrenLayout innerLayout = new LockViewPagerChildrenLayout(this, bicycleEntities.get(i));
                    mViewPagerChildrenLayouts.add(innerLayout);
                }

                // The adapter is told about the new pages only after the loop has filled the list.
                bicycleLockAdapter.notifyDataSetChanged();
                // A new listener replaces the previous one each rebuild; it reads the final
                // bicycleEntities list captured here, which has the same order and size as the
                // pages just built.
                home_viewpager_layout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // The position indexes the captured list, which matches the page order, so
                        // the brand/colour row follows the visible page.
                        BicycleEntity bicycleEntity = bicycleEntities.get(position);
                        String color;
                        if (TextUtils.isEmpty(bicycleEntity.get_Color())) {
                            color = "无";
                        } else {
                            color = bicycleEntity.get_Color();
                        }
                        tvBrand.setText(String.format("车辆品牌：%s", bicycleEntity.get_Model()));
                        tvColor.setText(String.format("颜色：%s", color));
                        // Every pass marks the selected dot as dot_normal and all other dots as
                        // dot_focused, the same scheme the rebuild uses.
                        for (int i = 0; i < point.length; i++) {
                            point[position].setBackgroundResource(R.drawable.dot_normal);
                            if (position != i) {
                                point[i].setBackgroundResource(R.drawable.dot_focused);
                            }
                        }
                        // Stored so the next rebuild (resume, login or sync) reopens on this page.
                        oldIndex = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                });
                // Jumps without animation to the remembered page after the pages exist; selecting
                // page 0 may not fire onPageSelected, which is why the rebuild already filled the
                // brand row itself.
                home_viewpager_layout.setCurrentItem(oldIndex, false);
            } else {
                // With no bikes the brand/colour row is hidden and the pager stays empty.
                llyBrandColor.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 初始化功能模块
     */
    private void initGrid() {
        // The four tiles share this activity as listener; onClick tells them apart by view id.
        home_abnormal_travel_layout = (LinearLayout) findViewById(R.id.home_abnormal_travel_layout);
        home_security_label_layout = (LinearLayout) findViewById(R.id.home_security_label_layout);
        home_register_layout = (LinearLayout) findViewById(R.id.home_register_layout);
        home_call_police_layout = (LinearLayout) findViewById(R.id.home_call_police_layout);
        home_abnormal_travel_layout.setOnClickListener(this);
        home_security_label_layout.setOnClickListener(this);
        home_register_layout.setOnClickListener(this);
        home_call_police_layout.setOnClickListener(this);


    }


    /**
     * 初始化天气
     */

    private void initWeather() {
        imgWeatherIco = (ImageView) findViewById(R.id.imgWeatherIco);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        tvWeather = (TextView) findViewById(R.id.tvWeather);
        llyWeather = (LinearLayout) findViewById(R.id.llyWeather);
    }


    /**
     * 监听事件
     */
    @Override
    public void onClick(View v) {
        // Built once up front and used by every branch that sends a logged-out user to the login
        // screen.
        Intent intentLogin = new Intent(HDHomeActivity.this, LoginActivity.class);
        switch (v.getId()) {

            case R.id.home_viewpager_default_layout:
                // Binding needs login, an account without an ID card binding, and a known
                // location, checked in that order; each failure shows its own toast or opens
                // login.
                if (application.isSuccessfulLogin()) {
                    if (!application.isBindingIDCard()) {
                        if (Utils.aMapLocation != null) {
                            Intent intentBinding = new Intent(HDHomeActivity.this,
                                    BindingActivity.class);
                            startActivity(intentBinding);
                        } else {
                            Utils.promptToast(this, getString(R.string.locate_failure));
                        }
                    } else {
                        Utils.promptToast(this, "当前账号已绑定车辆，如需绑定新的车辆，请重新注册账号！");
                    }

                } else {
                    startActivity(intentLogin);
                }
                break;
            // Requires login; shows a toast and then opens the news screen.
            case R.id.home_abnormal_travel_layout:
                if (application.isSuccessfulLogin()) {
                    Utils.promptToast(HDHomeActivity.this, "新闻头条");
                    Intent intentRregister = new Intent(HDHomeActivity.this, NewsParentActivity.class);
                    startActivity(intentRregister);
                } else {
                    startActivity(intentLogin);
                }
                break;
            // Only this tile skips the login check; it needs a known location alone.
            case R.id.home_security_label_layout:
                if (Utils.aMapLocation != null) {
                    Intent intentSecurity = new Intent(HDHomeActivity.this, SecurityApplicationActivity.class);
                    startActivity(intentSecurity);
                } else {
                    Utils.promptToast(this, getString(R.string.locate_failure));
                }
                break;
            // Registering a bike needs login first, then a known location.
            case R.id.home_register_layout:
                if (application.isSuccessfulLogin()) {
                    if (Utils.aMapLocation != null) {
                        Intent intentRregister = new Intent(HDHomeActivity.this, RegisterBicycleActivity.class);
                        startActivity(intentRregister);
                    } else {
                        Utils.promptToast(this, getString(R.string.locate_failure));
                    }
                } else {

                    startActivity(intentLogin);
                }

                break;
            case R.id.home_call_police_layout:
                if (application.isSuccessfulLogin()) {
                    // Opens the bike selection screen with the "type" extra set to 3; the value is
                    // read by that screen.
                    Intent intentPolice = new Intent(HDHomeActivity.this, BicycleSelectActiviity.class);
                    intentPolice.putExtra("type", 3);
                    startActivity(intentPolice);
                } else {
                    startActivity(intentLogin);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the superclass, so the activity's default key-down
        // handling is skipped and every key event is reported as not handled here.
        return false;
    }


    @Override
    public void onWeatherForecaseSearched(AMapLocalWeatherForecast aMapLocalWeatherForecast) {
        // The latest result is stored even when it is null or carries an error.
        this.aMapLocalWeatherForecast = aMapLocalWeatherForecast;

        // Only a non-null result whose error code is 0 is shown; otherwise the weather row keeps
        // whatever state it had.
        if (aMapLocalWeatherForecast != null
                && aMapLocalWeatherForecast.getAMapException().getErrorCode() == 0) {
            List<AMapLocalDayWeatherForecast> forecastList = aMapLocalWeatherForecast
                    .getWeatherForecast();
            // Only the first forecast day is shown; an empty list would throw here.
            AMapLocalDayWeatherForecast aMapLocalDayWeatherForecast = forecastList
                    .get(0);
            // An empty daytime temperature hides the whole weather row instead of showing partial
            // data.
            if (TextUtils.isEmpty(aMapLocalDayWeatherForecast.getDayTemp())) {
                llyWeather.setVisibility(View.GONE);
            } else {
                llyWeather.setVisibility(View.VISIBLE);
                String city = aMapLocalDayWeatherForecast.getCity();
                String weather = aMapLocalDayWeatherForecast.getDayWeather();
                // The day's weather text is matched exactly against fixed strings to pick one of
                // eighteen icons; text that matches none leaves the previous icon in place.
                if (weather.equals("暴雨") || weather.equals("大雨-暴雨")
                        || weather.equals("大雨-暴雨")
                        || weather.equals("大暴雨-特大暴雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_1);
                } else if (weather.equals("大雪") || weather.equals("中雪-大雪")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_2);
                } else if (weather.equals("大雨") || weather.equals("中雨-大雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_3);
                } else if (weather.equals("冻雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_4);
                } else if (weather.equals("多云")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_5);
                } else if (weather.equals("雷阵雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_6);
                } else if (weather.equals("雷阵雨并伴有冰雹")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_7);
                } else if (weather.equals("强沙尘暴")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_8);
                } else if (weather.equals("晴")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_9);
                } else if (weather.equals("沙尘暴")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_10);
                } else if (weather.equals("雾") || weather.equals("霾")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_11);
                } else if (weather.equals("小雪") || weather.equals("弱高吹雪")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_12);
                } else if (weather.equals("小雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_13);
                } else if (weather.equals("扬沙") || weather.equals("浮尘")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_14);
                } else if (weather.equals("阴")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_15);
                } else if (weather.equals("雨夹雪")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_16);
                } else if (weather.equals("中雪") || weather.equals("小雪-中雪")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_17);
                } else if (weather.equals("中雨") || weather.equals("小雨-中雨")) {
                    imgWeatherIco.setImageResource(R.drawable.weather_18);
                }

                // Every occurrence of that character is removed from the city name before display.
                tvCity.setText(city.replace("市", ""));
                // For a day temperature of 25 and night temperature of 18 the text reads "25 ~
                // 18°C".
                tvTemperature.setText(aMapLocalDayWeatherForecast.getDayTemp()
                        + " ~ "
                        + aMapLocalDayWeatherForecast.getNightTemp() + "°C");
                tvWeather.setText(weather);
            }

        }
    }

    @Override
    public void onWeatherLiveSearched(AMapLocalWeatherLive aMapLocalWeatherLive) {
        // Only forecast updates are requested in onResume; this live-weather callback only writes
        // a log entry.
        Log.e("错误", "错误");
    }


    //接收广播
    class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Login and sync broadcasts rebuild the pager while keeping the remembered page.
            if (intent.getAction().equals("syvaro-login") ||
                    intent.getAction().equals("com.synchronous")) {
                initBicycleViewPager();
            } else if (intent.getAction().equals("syvaro-logout")) {
                // On logout the remembered page and the pager position go back to the first page
                // before rebuilding, so a later login starts on the first bike.
                oldIndex = 0;
                home_viewpager_layout.setCurrentItem(0, false);
                initBicycleViewPager();
            }

        }

    }

}
