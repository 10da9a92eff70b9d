/*
 * Tests the application object, the stored login, DataSync into the local tables and the
 * MatchUtils rules without any activity. user() and bicycle() build entities in memory, so a login
 * or a sync here does not depend on the server's seed data.
 */
package com.syvaro;

import static org.junit.Assert.*;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvaro.app.CrashHandler;
import com.syvaro.app.MyApplication;
import com.syvaro.db.BicycleDao;
import com.syvaro.db.DBOpenHelper;
import com.syvaro.entity.BicycleEntity;
import com.syvaro.entity.BicycleLockStatusEntity;
import com.syvaro.entity.DataSyncEntity;
import com.syvaro.entity.LockRuleDetailEntity;
import com.syvaro.entity.LockRuleEntity;
import com.syvaro.entity.UserInfoEntity;
import com.syvaro.utils.DBUtils;
import com.syvaro.utils.DataSync;
import com.syvaro.utils.MatchUtils;
import com.syvaro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoreTest extends AppTestBase {

	/**
	 * The first DataSyncEntity argument is the authorization code, which later comes back from
	 * getLoginInfo; the four list arguments are null because only the user matters here.
	 */
	static DataSyncEntity user(String phone, String password, String idCard) {
		UserInfoEntity u = new UserInfoEntity();
		u.setID("7");
		u.setName("张三");
		u.setUserName(phone);
		u.setPassword(password);
		u.setIDCard(idCard);
		u.setCreateTime("2026-01-02 03:04:05");
		u.setModified("2026-01-02 03:04:05");
		u.setStatus(1);
		return new DataSyncEntity("ab12cd", u, null, null, null, null);
	}

	/**
	 * Only the id, default flag, area code and evaluated count vary; the police station stays
	 * fixed, so the test can read it back.
	 */
	static BicycleEntity bicycle(String id, String isDefault, String area, int evaluated) {
		return new BicycleEntity(id, "", "雅迪", "红", "城关派出所", "2026-01-01", isDefault, area, null, "", evaluated);
	}

	@Test
	public void applicationStartsAndTellsAStoredLoginFromNone() {
		assertSame(app, MyApplication.getInstance());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(DBOpenHelper.sqLiteDatabase.isOpen());
		assertTrue(ImageLoader.getInstance().isInited());

		app.initLoginInfo();
		assertFalse(app.isLogin());
		// An empty ID card string is enough for a stored login; binding is checked separately,
		// further down.
		app.setUserInfoToXml(user("13800138000", "secret1", ""));
		app.initLoginInfo();
		assertTrue(app.isLogin());
	}

	@Test
	public void loginInfoRoundTripsAndLogoutClearsIt() throws Exception {
		app.setUserInfoToXml(user("13800138000", "secret1", "110101199001011234"));
		String stored = app.getSharedPreferences("SyvaRo", 0).getString("user.username", "");
		// The stored username must not contain the plain phone; getLoginInfo returns the Base64
		// forms, which the lines below decode.
		assertFalse(stored.contains("13800138000"));

		UserInfoEntity u = app.getLoginInfo();
		assertEquals("7", u.getID());
		assertEquals("张三", u.getName());
		assertEquals("13800138000", Utils.DcodeBase64ToString(u.getUserName()));
		assertEquals("secret1", Utils.DcodeBase64ToString(u.getPassword()));
		assertEquals("110101199001011234", Utils.DcodeBase64ToString(u.getIDCard()));
		assertEquals("ab12cd", u.getAuthorizationCode());
		assertTrue(app.isBindingIDCard());

		new BicycleDao(DBOpenHelper.sqLiteDatabase).addBicycle(Arrays.asList(bicycle("11", "1", "0534", 0)));
		// A cached photo file for bicycle 11 is created so that Logout can be shown removing it
		// together with the table rows.
		File photo = new File(Utils.getLocalCachePhoto("", "11", app));
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());

		app.Logout();
		assertNull(app.getLoginInfo());
		assertFalse(app.isLogin());
		assertTrue(new BicycleDao(DBOpenHelper.sqLiteDatabase).selectBicyle().isEmpty());
		assertFalse(photo.exists());
	}

	@Test
	public void dataSyncReplacesTheLocalTablesAndBicycleDaoReadsThem() throws Exception {
		List<BicycleEntity> bikes = new ArrayList<BicycleEntity>(Arrays.asList(
				bicycle("11", "0", "0534", 0), bicycle("12", "1", "0310", 1), bicycle("13", "0", "0534", 2)));
		DataSyncEntity entity = new DataSyncEntity("ab12cd", null, bikes,
				Arrays.asList(new LockRuleEntity(5, "12", "22:00", "06:00", "1", "0001-01-01 00:00")),
				Arrays.asList(new LockRuleDetailEntity("5", "1"), new LockRuleDetailEntity("5", "7")),
				Arrays.asList(new BicycleLockStatusEntity("12", "2026-01-01 00:00", "1", "-1")));
		final boolean[] result = new boolean[2];
		DataSync.Callback callback = new DataSync.Callback() {
			public void dataSyncSuccessful(boolean ok) {
				result[0] = ok;
			}

			public void iamgeSyncSuccessful(boolean ok) {
				result[1] = ok;
			}
		};
		new DataSync(entity, app, callback).sync();
		// A second sync of the same entity still leaves 3 rows, which shows that sync replaces the
		// tables rather than appending to them.
		new DataSync(entity, app, callback).sync();
		assertTrue(result[0]);
		// The data callback has fired by the time sync returns, but the image callback comes
		// later, so it is waited for.
		waitFor(() -> result[1]);

		BicycleDao dao = new BicycleDao(DBOpenHelper.sqLiteDatabase);
		List<BicycleEntity> list = dao.selectBicyle();
		assertEquals(3, list.size());
		// Bicycle 12 is the only one created with isDefault "1", so it is the default, with area
		// code 0310.
		assertEquals("12", dao.selectDefalutBicyleID());
		assertEquals("0310", dao.selectDefaultBicycleAreaCode());
		assertEquals("0534", dao.selectBicyleAreaCode("13"));
		assertTrue(dao.isDefaultByID("12"));
		// Status "1" is not on the BicycleEntity; it comes from the lock-status row given for
		// bicycle 12.
		assertEquals("1", dao.selectBicyleByID("12").getStatus());
		assertEquals("城关派出所", dao.selectBicyleByID("11").get_RegisterPoliceName());
		assertNull(dao.selectBicyleByID("99"));
		assertEquals("1", DBUtils.inquiryDefalutBikeStatus());
		// The evaluated values are 0, 1 and 2, and only two of the three bicycles pass this
		// filter.
		assertEquals(2, dao.selectBicyleFilterNotAllowedEvaluate().size());

		dao.updateBicycle("12");
		// updateBicycle moves bicycle 12's evaluated count from 1 to 2.
		assertEquals(2, dao.selectBicyleByID("12").get_Evaluated());
		dao.updateBicycleDefault("11");
		assertEquals("11", dao.selectDefalutBicyleID());
		assertFalse(dao.isDefaultByID("12"));
		// Bicycle 11, now the default, has no lock-status row, so the default bicycle's status is
		// null.
		assertNull(DBUtils.inquiryDefalutBikeStatus());
	}

	@Test
	public void matchUtilsRules() {
		// Names must have at least two Chinese characters, may include the middle dot, and may not
		// be Latin letters.
		assertTrue(MatchUtils.isUserName("张三"));
		assertTrue(MatchUtils.isUserName("买买提·艾力"));
		assertFalse(MatchUtils.isUserName("张"));
		assertFalse(MatchUtils.isUserName("Zhang San"));

		// Six characters pass and five do not.
		assertTrue(MatchUtils.isPassword("abc123"));
		assertFalse(MatchUtils.isPassword("abc12"));

		// 18-character numbers, including a final X, and 15-digit numbers pass; 16 digits fail.
		assertTrue(MatchUtils.isIDnumber("11010119900101123X"));
		assertTrue(MatchUtils.isIDnumber("110101900101123"));
		assertFalse(MatchUtils.isIDnumber("1101011990010112"));

		assertTrue(MatchUtils.isTenDigits("0123456789"));
		assertFalse(MatchUtils.isTenDigits("012345678"));
		assertFalse(MatchUtils.isTenDigits("012345678a"));

		// A price with three decimal places or with letters fails.
		assertTrue(MatchUtils.isPrice("2999.5"));
		assertFalse(MatchUtils.isPrice("29.999"));
		assertFalse(MatchUtils.isPrice("abc"));
	}
}
