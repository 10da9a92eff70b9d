/*
 * Application subclass that sets up process-wide state at startup and manages the stored login.
 * onCreate installs CrashHandler, publishes the instance for getInstance, and creates the database
 * helper, the preferences wrapper and the image loader; the other methods need it to have run
 * first. setUserInfoToXml writes user fields under "user.*" keys, with the name Base64-encoded and
 * the username, password, ID card and authorization code passed through AES.encrypt. getLoginInfo
 * reads them back, initLoginInfo sets the login flag from the result, and Logout blanks the same
 * keys and clears the related cached data.
 */
package com.syvaro.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.AES;
import com.syvaro.utils.SharedPreferencesUtil;
import com.syvaro.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class MyApplication extends Application {
	
	// 单个实例 
	private static MyApplication instance;
	// SharePreferences操作类
	private SharedPreferencesUtil spUtil;
	// 若当前状态非登录状态---会变为false
	private boolean login;
	// 为true可以正常登录
	private boolean successfulLogin;
	// 是否判断是否显示登录页面
	private boolean isShowLoginPage = false;

	// 当前的城市代码
	private String currentAreaCode = "0534";
	
	//--- 获取唯一的对象实例
	public static MyApplication getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isSuccessfulLogin() {
		return successfulLogin;
	}

	public void setSuccessfulLogin(boolean successfulLogin) {
		this.successfulLogin = successfulLogin;
	}

	public boolean isShowLoginPage() {
		return isShowLoginPage;
	}

	public void setShowLoginPage(boolean isShowLoginPage) {
		this.isShowLoginPage = isShowLoginPage;
	}

	public String getCurrentAreaCode() {
		return currentAreaCode;
	}

	public void setCurrentAreaCode(String currentAreaCode) {
		this.currentAreaCode = currentAreaCode;
	}
	

	@Override
	public void onCreate() {
		// spUtil is assigned only in this method, so getLoginInfo, Logout and setUserInfoToXml
		// called before it would find no preferences wrapper.
		super.onCreate();
		//--- 捕捉程序在运行过程中的全部异常
	    CrashHandler crashHandler = CrashHandler.getInstance();
	    //--- 注册  crashHandler 进行捕获异常信息
	    crashHandler.init( getApplicationContext() );
		//--- instance
		instance = this;
	    //--- 获取单例的 SQLiteOpenHelper 对象，创建数据库表
	    DBOpenHelper.getDbOpenHelper( getApplicationContext() );
	    
	    //--- 获取 SharedPreferencesUtil 实例并进行初始化
	    spUtil = new SharedPreferencesUtil( getApplicationContext(), "SyvaRo" );
	    
	    //--- 图片加载类
	    initImageLoader( getApplicationContext() );
	}

	/* 图片加载类 */
	public ImageLoader imageLoader;
	/**
	 * Shared display options: memory cache on, disk cache off, and no loading or failure image.
	 * RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
	 */
	public DisplayImageOptions options = new DisplayImageOptions.Builder()
	  										.cacheInMemory(true) // 内存缓存
											.showImageOnLoading(null) // 正在下载时显示图标
											.showImageOnFail(null)  // 下载失败时显示图标
											.cacheInMemory(true) // 内存缓存
											.cacheOnDisk(false) // 硬盘缓存
											.bitmapConfig(Bitmap.Config.RGB_565)
											.build();	
	
	/**
	 * Thread priority is NORM_PRIORITY - 2, that is 5 - 2 = 3. LIFO loads the most recently
	 * requested images first.
	 */
	public void initImageLoader(Context context) {
		//--- 创建配置ImageLoader，设置为全局的配置参数
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory() // 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5 加密
                .tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs() // Remove for release app
				.build();
		//--- Initialize ImageLoader with configuration.
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a singleton, so this config applies to every getInstance caller. It must
		// run before images are displayed.
		imageLoader.init(configuration);
	}	

	/* 判断该用户有没有登陆过，APP初始化时调用，通过此方法 */
	public void initLoginInfo() {
		UserInfoEntity userInfoEntity = getLoginInfo();
		// A missing user, or any blank required field, triggers a full Logout that wipes stored
		// data, not just the flag.
		if(userInfoEntity == null 
		   || userInfoEntity.getID().equals("") || userInfoEntity.getPassword().equals("")
		   || userInfoEntity.getUserName().equals("") || userInfoEntity.getCreateTime().equals("")){
		    Logout();
		}else{
			// Only login is set. successfulLogin keeps its current value.
			setLogin( true );
		}
	}
	
	/* 获取当前的UserInfo中的IDCard，判断是否绑定了身份证 */
	public boolean isBindingIDCard(){
		// True only when a stored ID card decodes to a non-empty value.
		return getLoginInfo().getIDCard() != null && !getLoginInfo().getIDCard().equals("") ;
	}
	
	/* 退出登录 */
	public void Logout() {
		// Both flags are cleared before stored data, so isLogin reports false from here on.
		setLogin(false);
		setSuccessfulLogin(false);
		//--- 清空所有的数据
		spUtil.putString("user.id", "");
		spUtil.putString("user.name", "");
		spUtil.putString("user.username", "");
		spUtil.putString("user.password", "");
		spUtil.putString("user.idcard", "");
		spUtil.putString("user.createTime", "");
		spUtil.putString("user.modified", "");
		spUtil.putInt("user.status", 0);
		spUtil.putString("user.authorizationcode", "");
		//--清空静态变量
		Utils.aMapLocation = null;
		Utils.cityEntity = null;
		
		// Uses the static database opened through DBOpenHelper in onCreate, and deletes every
		// bicycle row.
		BicycleDao bicycleDao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		bicycleDao.deleteAllData();
		//--- 删除图片目录
		Utils.deleteFilsPhoto(getFilesDir().getAbsolutePath() + "/photo/");
	}

	public UserInfoEntity getLoginInfo() {
		// Stays null when no user is stored or any step throws. The exception is printed and
		// swallowed, so callers must check for null.
		UserInfoEntity us = null;
		try {
			// The check runs on the raw stored, still encrypted, values.
			if(!spUtil.getString("user.username", "").equals("") && !spUtil.getString("user.password", "").equals("")){
				us = new UserInfoEntity();
				//--- 在这些有更改的地方进行解密与加密
				us.setID(spUtil.getString("user.id", ""));
				// The name only goes through Base64 decoding. The username and password are
				// decrypted, then passed through Utils.EncodeBase64ToString.
				us.setName(Utils.DcodeBase64ToString(spUtil.getString("user.name", "")));
				us.setUserName(Utils.EncodeBase64ToString( AES.decrypt("AES_KEY_PLACEHOLDER", spUtil.getString("user.username", ""))));
				us.setPassword(Utils.EncodeBase64ToString( AES.decrypt("AES_KEY_PLACEHOLDER", spUtil.getString("user.password", ""))));
				// A blank ID card stays blank without decrypting, matching the write side, which
				// stores a blank one as is.
				us.setIDCard( !"".equals(spUtil.getString("user.idcard", "")) ? Utils.EncodeBase64ToString( AES.decrypt("AES_KEY_PLACEHOLDER", spUtil.getString("user.idcard", ""))) : "");
				us.setCreateTime(spUtil.getString("user.createTime", ""));
				us.setModified(spUtil.getString("user.modified", ""));
				us.setStatus(spUtil.getInt("user.status", 0));
				// The authorization code is only decrypted, with no Base64 step.
				us.setAuthorizationCode( !"".equals(spUtil.getString("user.authorizationcode", "")) ? AES.decrypt("AES_KEY_PLACEHOLDER", spUtil.getString("user.authorizationcode", "")) : "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return us;
	}
	
	// 把信息写到xml中
	public void setUserInfoToXml(DataSyncEntity dataSyncEntity) {
		// All writes share one try, so if a step throws, keys written before it keep their new
		// values and later keys keep old ones.
		try {
			spUtil.putString("user.id", dataSyncEntity.getUserInfo().getID());
			// A null name is stored as the encoding of an empty string.
			spUtil.putString("user.name", Utils.EncodeBase64ToString( dataSyncEntity.getUserInfo().getName() == null ? "" : dataSyncEntity.getUserInfo().getName()));
			spUtil.putString("user.username", AES.encrypt("AES_KEY_PLACEHOLDER", dataSyncEntity.getUserInfo().getUserName()));
			spUtil.putString("user.password", AES.encrypt("AES_KEY_PLACEHOLDER", dataSyncEntity.getUserInfo().getPassword()));
			String idcard = dataSyncEntity.getUserInfo().getIDCard() == null ? "" : dataSyncEntity.getUserInfo().getIDCard();
			// A blank ID card is stored unencrypted so that getLoginInfo can skip decrypting it.
			spUtil.putString("user.idcard", idcard.equals("") ? idcard : AES.encrypt("AES_KEY_PLACEHOLDER", idcard));
			spUtil.putString("user.createTime", dataSyncEntity.getUserInfo().getCreateTime());
			spUtil.putString("user.modified", dataSyncEntity.getUserInfo().getModified());
			spUtil.putInt("user.status", dataSyncEntity.getUserInfo().getStatus());
			// The authorization code comes from the DataSyncEntity itself, not from its user info.
			spUtil.putString("user.authorizationcode", AES.encrypt("AES_KEY_PLACEHOLDER", dataSyncEntity.getAuthorizationCode()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
