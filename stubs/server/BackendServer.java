package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's backend server, which can't be had: a small working server on the
 * JDK's com.sun.net.httpserver that answers every call the app makes (the /api/ calls, the pages
 * the app shows in a WebView, the update list and the files these point at) and keeps its state
 * in memory, so that a later call sees what an earlier one did.
 *
 * The seed data (caps and limits, police stations, appraisal and survey questions, weather,
 * pages, news, the update list, one user with a bicycle and one installed bicycle waiting to be
 * bound) comes from seed.json beside this class. Replies are bare text codes ("1", "-10", "null")
 * or JSON with the app's Gson field names. Phone, password and ID card numbers arrive
 * Base64-encoded and are kept plain. No SMS exists: each verification code is written to the log
 * and read back through verifyCode.
 *
 * Tests: start(0) binds a free port on 127.0.0.1, reset() goes back to the seed data, state()
 * is the live state tree (users, bicycles, rules, records, cases, applications, appraisals,
 * surveyAnswers, feedback, codes, config, ...).
 */
public class BackendServer {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String[] LISTS = { "users", "bicycles", "codes", "rules", "records", "cases",
			"applications", "appraisals", "feedback" };

	private interface Route {
		Object answer(Req r);
	}

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Random random = new Random();
	private final String seed;
	private JsonObject db;

	public static BackendServer start(int port) throws IOException {
		BackendServer server = new BackendServer(port);
		server.http.start();
		log("listening on 127.0.0.1:" + server.port());
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Thread.currentThread().join();
	}

	private BackendServer(int port) throws IOException {
		try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
			seed = new String(read(in), StandardCharsets.UTF_8);
		}
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		// User and account
		route("GET", "/api/User/GetUserLoginStatus", this::login);
		route("POST", "/api/VerifyCode/SendVerifyCode", this::sendCode);
		route("POST", "/api/User/PostRegister", this::register);
		route("GET", "/api/User/GetRegistCount", r -> obj("DayCount", cfg("DayCount"), "AllCount", cfg("AllCount")));
		route("POST", "/api/User/PostFindPassword", this::findPassword);
		route("POST", "/api/User/PostChangeInfo", this::changePassword);
		route("GET", "/api/User/GetRegistAgreement", r -> new JsonPrimitive(r.base() + s(db, "agreementPage")));
		route("POST", "/api/VerifyCode/SendBindVerifyCode", this::sendBindCode);
		route("POST", "/api/User/PostIDCardBind", this::bind);
		// Bicycles, locking and rules
		route("POST", "/api/Bicycle/PostRegisteAndInstallBicycle", this::registerBicycle);
		route("POST", "/api/Bicycle/PostRegisterBicycle", this::registerHandan);
		route("GET", "/api/Bicycle/GetBicyclesByUserID", this::bicycles);
		route("GET", "/api/Bicycle/GetIsShowPlateNO", r -> {
			user(r);
			return "" + plate(r.q("cityCode"), r.q("CountyCode"));
		});
		route("PUT", "/api/Bicycle/PutBicycleByID", this::setDefault);
		route("POST", "/api/BicycleLockStatus/PostLockBicycle", this::lock);
		route("POST", "/api/LockRule/PostAddLockRule", this::saveRule);
		route("PUT", "/api/LockRule/PutUpdateLockRule", this::saveRule);
		route("DELETE", "/api/LockRule/DeleteLockRule", this::deleteRule);
		// Cases and records
		route("GET", "/api/CaseInfo/GetBicycleStatus", this::caseStatus);
		route("POST", "/api/CaseInfo/PostCaseInfo", this::report);
		route("GET", "/api/LockExceptionTravel/GetLockExceptionTravelDataByBicycleID", this::records);
		route("POST", "/api/LockExceptionTravel/PostClearTravel", this::clearRecords);
		// Appraisal, survey, feedback
		route("GET", "/api/Appraise/GetQuestions", r -> {
			user(r);
			return db.get("appraiseQuestions");
		});
		route("POST", "/api/Appraise/AddAnswer", this::appraise);
		route("GET", "/api/Appraise/GetAppraise", this::appraisal);
		route("GET", "/api/Survey/getSurveyList", this::survey);
		route("POST", "/api/Survey/PostSurveyResult", this::surveyResult);
		route("POST", "/api/Feedback/PostAddFeedbackInfo", this::feedback);
		// Public data
		route("GET", "/api/WeatherInfo/GetWeather", this::weather);
		route("GET", "/api/PoliceStation/GetPoliceStationList", this::stations);
		route("GET", "/api/Street/GetStreetList", r -> {
			JsonElement streets = db.getAsJsonObject("streets").get(r.q("countyCode"));
			return streets == null ? new JsonArray() : streets;
		});
		route("POST", "/api/ApplyRFID/RegisterRequest", this::apply);
		// Pages and files
		route("GET", "/News/NewsList.html", this::newsList);
		route("GET", "/News/NewsDetail.html", this::newsDetail);
		route("GET", "/U8/AppUpgrade/UpdateList.xml", this::updateList);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Drops all state back to the seed data. */
	public synchronized void reset() {
		db = JsonParser.parseString(seed).getAsJsonObject();
		for (String name : LISTS) {
			if (!db.has(name)) {
				db.add(name, new JsonArray());
			}
		}
		db.add("surveyAnswers", new JsonObject());
	}

	/** The last verification code issued to this plain phone number, or null. */
	public synchronized String verifyCode(String phone) {
		String code = null;
		for (JsonObject c : all("codes")) {
			if (s(c, "Mobile").equals(phone)) {
				code = s(c, "Code");
			}
		}
		return code;
	}

	/** The live state tree; read or change it only while no request is being answered. */
	public synchronized JsonObject state() {
		return db;
	}

	// ---------------------------------------------------------------- users

	private Object login(Req r) {
		String phone = b64(first(r.q("userName"), decode(r.h("UserName"))));
		String password = b64(decode(r.h("PassWord")));
		JsonObject u = find("users", "UserName", phone);
		if (u == null || !s(u, "Password").equals(password)) {
			return "null";
		}
		// A manual login (sType=1) issues a new code, so devices holding the old one get -10.
		if (r.q("sType").equals("1") || s(u, "AuthorizationCode").isEmpty()) {
			u.addProperty("AuthorizationCode", UUID.randomUUID().toString().replace("-", ""));
		}
		if (!r.q("clientID").isEmpty()) {
			u.addProperty("ClientID", r.q("clientID"));
		}
		u.addProperty("IsShowPlateNO", plate(r.q("cityCode"), r.q("CountyCode")));
		return dataSync(u, r);
	}

	private Object sendCode(Req r) {
		String phone = b64(r.q("Mobile"));
		if (phone.isEmpty()) {
			return "0";
		}
		if (r.q("CodeType").equals("2") && find("users", "UserName", phone) == null) {
			return "-1";
		}
		return issueCode(phone, r.q("CodeType"));
	}

	private Object register(Req r) {
		JsonObject b = r.body();
		String phone = b64(s(b, "UserName"));
		String password = b64(s(b, "Password"));
		if (phone.isEmpty() || password.isEmpty()) {
			return "0";
		}
		if (find("users", "UserName", phone) != null) {
			return "-1";
		}
		int code = checkCode(phone, "1", s(b, "VerifyCode"));
		if (code != 0) {
			return code == 1 ? "-3" : "-2";
		}
		db.getAsJsonArray("users").add(obj("ID", "" + nextId("users"), "UserName", phone, "Password", password,
				"Name", "", "IDCard", "", "Mobile", "", "CreateTime", now(" "), "Modified", now(" "), "Status", 0,
				"IsShowPlateNO", cfg("plateDefault"), "AuthorizationCode", "", "ClientID", ""));
		return "1";
	}

	private Object findPassword(Req r) {
		JsonObject b = r.body();
		JsonObject u = find("users", "UserName", b64(s(b, "UserName")));
		if (u == null) {
			return "-1";
		}
		int code = checkCode(s(u, "UserName"), "2", s(b, "VerifyCode"));
		if (code != 0) {
			return code == 1 ? "-3" : "-2";
		}
		return setPassword(u, b64(s(b, "Password")));
	}

	private Object changePassword(Req r) {
		JsonObject u = user(r);
		if (!s(u, "Password").equals(b64(r.q("oldPassword")))) {
			return "-1";
		}
		return setPassword(u, b64(s(r.body(), "Password")));
	}

	private String setPassword(JsonObject u, String password) {
		if (password.isEmpty()) {
			return "0";
		}
		u.addProperty("Password", password);
		u.addProperty("Modified", now(" "));
		return "1";
	}

	private Object sendBindCode(Req r) {
		JsonObject u = user(r);
		if (!s(u, "IDCard").isEmpty()) {
			return "-3";
		}
		String phone = b64(r.q("Mobile"));
		String idCard = b64(r.q("IDCard"));
		List<JsonObject> bikes = installed(idCard, phone);
		if (bikes.isEmpty()) {
			return find("bicycles", "IDCard", idCard) != null || find("bicycles", "Phone", phone) != null ? "-6" : "-1";
		}
		if (unowned(bikes).isEmpty()) {
			return "-4";
		}
		return issueCode(phone, "3");
	}

	/** Binds the user to the installed bicycles of an ID card and phone. */
	private Object bind(Req r) {
		JsonObject u = user(r);
		if (!s(u, "IDCard").isEmpty()) {
			return "-1";
		}
		JsonObject b = r.body();
		String phone = b64(s(b, "Mobile"));
		String idCard = b64(s(b, "IDCard"));
		int code = checkCode(phone, "3", s(b, "VerifyCode"));
		if (code != 0) {
			return code == 1 ? "-2" : "-3";
		}
		List<JsonObject> bikes = installed(idCard, phone);
		if (bikes.isEmpty()) {
			return "0";
		}
		bikes = unowned(bikes);
		if (bikes.isEmpty()) {
			return "-4";
		}
		boolean hasDefault = false;
		for (JsonObject bike : owned(u)) {
			hasDefault |= s(bike, "IsDefault").equals("1");
		}
		for (JsonObject bike : bikes) {
			bike.addProperty("UserID", s(u, "ID"));
			bike.addProperty("IsDefault", hasDefault ? "0" : "1");
			hasDefault = true;
		}
		u.addProperty("IDCard", idCard);
		u.addProperty("Mobile", phone);
		u.addProperty("Name", s(bikes.get(0), "Name"));
		u.addProperty("Modified", now(" "));
		return dataSync(u, r);
	}

	private List<JsonObject> installed(String idCard, String phone) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject bike : all("bicycles")) {
			if (!idCard.isEmpty() && s(bike, "IDCard").equals(idCard) && s(bike, "Phone").equals(phone)) {
				list.add(bike);
			}
		}
		return list;
	}

	private List<JsonObject> unowned(List<JsonObject> bikes) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject bike : bikes) {
			if (s(bike, "UserID").isEmpty()) {
				list.add(bike);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- verification codes

	private String issueCode(String phone, String type) {
		long now = System.currentTimeMillis();
		int today = 0;
		JsonObject last = null;
		for (JsonObject c : all("codes")) {
			if (s(c, "Mobile").equals(phone)) {
				today += s(c, "Day").equals(LocalDate.now().toString()) ? 1 : 0;
				last = s(c, "Type").equals(type) ? c : last;
			}
		}
		if (last != null && !last.has("Used") && now - last.get("Time").getAsLong() < cfg("codeResendSeconds") * 1000L) {
			return "-5";
		}
		if (today >= cfg("codeDailyLimit")) {
			return "-2";
		}
		String code = String.format("%06d", random.nextInt(1000000));
		db.getAsJsonArray("codes").add(obj("Mobile", phone, "Type", type, "Code", code, "Time", now, "Day",
				LocalDate.now().toString()));
		log("verification code for " + phone + " (type " + type + "): " + code);
		return "1";
	}

	/** 0 = right (the code is used up), 1 = none issued, used or expired, 2 = wrong. */
	private int checkCode(String phone, String type, String code) {
		JsonObject last = null;
		for (JsonObject c : all("codes")) {
			if (s(c, "Mobile").equals(phone) && s(c, "Type").equals(type)) {
				last = c;
			}
		}
		if (last == null || last.has("Used")
				|| System.currentTimeMillis() - last.get("Time").getAsLong() > cfg("codeMinutes") * 60000L) {
			return 1;
		}
		if (!s(last, "Code").equals(code.trim())) {
			return 2;
		}
		last.addProperty("Used", true);
		return 0;
	}

	// ---------------------------------------------------------------- bicycles

	private Object registerBicycle(Req r) {
		JsonObject u = user(r);
		JsonObject b = r.body();
		String idCard = b64(s(b, "IDCard"));
		String phone = b64(s(b, "Phone"));
		String[][] unique = { { "RFID1", "-20" }, { "VIN", "-5" }, { "MotorNumber", "-6" }, { "BatteryNumber", "-7" } };
		for (String[] key : unique) {
			if (find("bicycles", key[0], s(b, key[0])) != null) {
				return key[1];
			}
		}
		int count = 0;
		for (JsonObject bike : all("bicycles")) {
			if (s(bike, "Phone").equals(phone) && !s(bike, "IDCard").equals(idCard)) {
				return "-8";
			}
			count += s(bike, "IDCard").equals(idCard) ? 1 : 0;
		}
		if (count >= cfg("maxBicyclesPerIDCard")) {
			return "-9";
		}
		if (s(b, "RFID1").isEmpty() || idCard.isEmpty()) {
			return "0";
		}
		JsonObject photos = new JsonObject();
		if (b.has("BicycleImg") && b.get("BicycleImg").isJsonObject()) {
			for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("BicycleImg").entrySet()) {
				photos.addProperty(e.getKey(), e.getValue().getAsString().replaceAll("\\s", ""));
			}
		}
		List<JsonObject> near = stations(s(b, "CityCode"), s(b, "CountyCode"), s(b, "Longitude"), s(b, "Latitude"));
		JsonObject bike = obj("ID", "" + nextId("bicycles"), "UserID", s(u, "ID"), "Name", s(b, "Name"), "IDCard", idCard,
				"Phone", phone, "Model", s(b, "Model"), "Color", s(b, "Color"), "Number", s(b, "Number"),
				"CityCode", s(b, "CityCode"), "CountyCode", s(b, "CountyCode"), "AreaCode", s(b, "CityCode"),
				"Longitude", s(b, "Longitude"), "Latitude", s(b, "Latitude"), "ClientID", s(b, "ClientID"),
				"RegisterPoliceName", near.isEmpty() ? "" : s(near.get(0), "Number"), "InstallTime", now("'T'"),
				"IsDefault", owned(u).isEmpty() ? "1" : "0", "Evaluated", 1, "Status", "0", "LockRuleIDs", "",
				"UpdateTime", now(" "), "Photos", photos);
		for (String[] key : unique) {
			bike.addProperty(key[0], s(b, key[0]));
		}
		db.getAsJsonArray("bicycles").add(bike);
		if (s(u, "Name").isEmpty()) {
			u.addProperty("Name", s(b, "Name"));
		}
		if (s(u, "IDCard").isEmpty()) {
			u.addProperty("IDCard", idCard);
		}
		return "1";
	}

	/**
	 * Handan's registration: the owner, addresses, install station, bicycle, photos (Base64) and
	 * emergency contact; the bicycle becomes the user's, its police the chosen station.
	 */
	private Object registerHandan(Req r) {
		JsonObject u = user(r);
		JsonObject b = r.body();
		if (find("bicycles", "VIN", s(b, "VIN")) != null) {
			return "-5";
		}
		JsonObject station = find("stations", "PoliceStationNumber", s(b, "InstallStationNumber"));
		JsonObject bike = b.deepCopy();
		JsonObject photos = new JsonObject();
		for (String key : new String[] { "VehiclePic", "BrandPic", "IDCardPIC" }) {
			bike.remove(key);
			if (!s(b, key).isEmpty()) {
				photos.addProperty(key, s(b, key).replaceAll("\\s", ""));
			}
		}
		bike.remove("AuthorizationCode");
		JsonObject stored = obj("ID", "" + nextId("bicycles"), "UserID", s(u, "ID"), "IDCard", b64(s(b, "IDCard")),
				"Phone", b64(s(b, "Phone")), "ContactPhone", b64(s(b, "ContactPhone")),
				"CityCode", s(b, "AreaCode"), "Number", "", "RegisterPoliceName", station == null ? "" : s(station, "Number"),
				"InstallTime", now("'T'"), "IsDefault", owned(u).isEmpty() ? "1" : "0", "Evaluated", 1, "Status", "0",
				"LockRuleIDs", "", "UpdateTime", now(" "), "Photos", photos);
		for (Map.Entry<String, JsonElement> e : stored.entrySet()) {
			bike.add(e.getKey(), e.getValue());
		}
		db.getAsJsonArray("bicycles").add(bike);
		return "1";
	}

	private Object bicycles(Req r) {
		JsonObject u = user(r);
		return owned(u).isEmpty() ? "-1" : dataSync(u, r);
	}

	private Object setDefault(Req r) {
		JsonObject u = user(r);
		bike(u, r.q("bicycleID"));
		for (JsonObject bike : owned(u)) {
			bike.addProperty("IsDefault", s(bike, "ID").equals(r.q("bicycleID")) ? "1" : "0");
		}
		return "1";
	}

	/** The full copy of the user's data the app syncs from (DataSyncEntity). */
	private JsonObject dataSync(JsonObject u, Req r) {
		JsonArray bikes = new JsonArray();
		JsonArray rules = new JsonArray();
		JsonArray weeks = new JsonArray();
		JsonArray status = new JsonArray();
		LocalDateTime now = LocalDateTime.now();
		for (JsonObject b : owned(u)) {
			String id = s(b, "ID");
			bikes.add(obj("_ID", id, "status", s(b, "Status"),
					"_ImageUrl", b.has("Photos") && b.getAsJsonObject("Photos").size() > 0 ? r.base() + "/Images/" + id + ".jpg" : "",
					"_Model", s(b, "Model"), "_Color", s(b, "Color"), "_RegisterPoliceName", s(b, "RegisterPoliceName"),
					"_InstallTime", s(b, "InstallTime"), "_IsDefaultBicycle", s(b, "IsDefault"), "_AreaCode", s(b, "AreaCode"),
					"_Number", s(b, "Number"), "_Evaluated", i(b, "Evaluated")));
			status.add(obj("BicycleID", id, "UpdateTime", s(b, "UpdateTime"), "Status", s(b, "Status"),
					"LockRuleIDs", s(b, "LockRuleIDs")));
			for (JsonObject rule : rules(id)) {
				boolean on = i(rule, "IsEnabled") == 1;
				rules.add(obj("ID", i(rule, "ID"), "BicycleID", id, "StartTime", s(rule, "StartTime"), "EndTime",
						s(rule, "EndTime"), "IsEnabled", on ? "1" : "0", "NextTakeEffect", on ? nextEffect(rule, now) : ""));
				for (String week : s(rule, "Weeks").split(",")) {
					if (!week.trim().isEmpty()) {
						weeks.add(obj("LockRuleID", s(rule, "ID"), "Week", week.trim()));
					}
				}
			}
		}
		JsonObject user = u.deepCopy();
		user.remove("ClientID");
		return obj("authorizationCode", s(u, "AuthorizationCode"), "userInfo", user, "bicycleInfo", bikes,
				"lockRuleInfo", rules, "lockRuleDetailInfo", weeks, "bicycleLockStatus", status);
	}

	// ---------------------------------------------------------------- locking and rules

	private Object lock(Req r) {
		JsonObject u = user(r);
		JsonObject bike = bike(u, r.q("BicycleID"));
		if (!r.q("Status").equals("1")) {
			setLock(bike, "", true);
			return "0";
		}
		if (!s(bike, "LockDay").equals(LocalDate.now().toString())) {
			bike.addProperty("LockDay", LocalDate.now().toString());
			bike.addProperty("LockCount", 0);
		}
		if (i(bike, "LockCount") >= cfg("dailyLockLimit")) {
			return "-1";
		}
		bike.addProperty("LockCount", i(bike, "LockCount") + 1);
		setLock(bike, "-1", true);
		return "1";
	}

	/** Sets the lock rule IDs ("-1" = by hand, "3,5" = by rules, "" = unlocked) and records the change. */
	private void setLock(JsonObject bike, String ids, boolean byHand) {
		boolean was = s(bike, "Status").equals("1");
		bike.addProperty("LockRuleIDs", ids);
		bike.addProperty("Status", ids.isEmpty() ? "0" : "1");
		bike.addProperty("UpdateTime", now(" "));
		if (byHand || was == ids.isEmpty()) {
			record(s(bike, "ID"), (ids.isEmpty() ? 2 : 1) + (byHand ? 0 : 2));
		}
	}

	private Object saveRule(Req r) {
		JsonObject u = user(r);
		JsonObject b = r.body();
		JsonObject bike = bike(u, s(b, "BicycleID"));
		JsonObject rule;
		if (r.method.equals("POST")) {
			if (rules(s(bike, "ID")).size() >= 5) {
				return "-2";
			}
			rule = obj("ID", nextId("rules"), "BicycleID", s(bike, "ID"));
			db.getAsJsonArray("rules").add(rule);
		} else {
			rule = find("rules", "ID", s(b, "ID"));
			if (rule == null || !s(rule, "BicycleID").equals(s(bike, "ID"))) {
				return "-3";
			}
		}
		for (String key : new String[] { "StartTime", "EndTime", "Weeks", "IsEnabled", "AreaCode" }) {
			if (b.has(key)) {
				rule.add(key, b.get(key));
			}
		}
		String id = s(rule, "ID");
		boolean in = i(rule, "IsEnabled") == 1 && inRule(rule, LocalDateTime.now());
		if (!s(bike, "LockRuleIDs").equals("-1")) {
			setLock(bike, ruleIds(bike, id, in), false);
		}
		return obj("ID", i(rule, "ID"), "Status", i(bike, "Status"));
	}

	private Object deleteRule(Req r) {
		JsonObject u = user(r);
		JsonObject rule = find("rules", "ID", r.q("lockRuleID"));
		if (rule == null) {
			return "-2";
		}
		JsonObject bike = bike(u, s(rule, "BicycleID"));
		db.getAsJsonArray("rules").remove(rule);
		if (!s(bike, "LockRuleIDs").equals("-1")) {
			setLock(bike, ruleIds(bike, s(rule, "ID"), false), false);
		}
		return "1";
	}

	/** The bicycle's rule lock IDs with this rule added (in) or taken out. */
	private static String ruleIds(JsonObject bike, String id, boolean in) {
		List<String> ids = new ArrayList<String>();
		for (String each : s(bike, "LockRuleIDs").split(",")) {
			if (!each.isEmpty() && !each.equals(id)) {
				ids.add(each);
			}
		}
		if (in) {
			ids.add(id);
		}
		return String.join(",", ids);
	}

	private List<JsonObject> rules(String bicycleID) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject rule : all("rules")) {
			if (s(rule, "BicycleID").equals(bicycleID)) {
				list.add(rule);
			}
		}
		return list;
	}

	/** As the app reckons it: weeks 1-7 (7 = Sunday); a window past midnight belongs to its start day. */
	private static boolean inRule(JsonObject rule, LocalDateTime now) {
		LocalTime start = time(s(rule, "StartTime"));
		LocalTime end = time(s(rule, "EndTime"));
		if (start == null || end == null) {
			return false;
		}
		List<String> weeks = Arrays.asList(s(rule, "Weeks").trim().split(","));
		LocalTime t = now.toLocalTime();
		boolean today = weeks.contains("" + now.getDayOfWeek().getValue());
		if (end.isAfter(start)) {
			return today && !t.isBefore(start) && t.isBefore(end);
		}
		return today && !t.isBefore(start) || weeks.contains("" + now.minusDays(1).getDayOfWeek().getValue()) && t.isBefore(end);
	}

	/** The next time the rule locks (its next start) or, while it holds, unlocks (its end). */
	private static String nextEffect(JsonObject rule, LocalDateTime now) {
		LocalTime start = time(s(rule, "StartTime"));
		LocalTime end = time(s(rule, "EndTime"));
		List<String> weeks = Arrays.asList(s(rule, "Weeks").trim().split(","));
		for (int d = -1; start != null && end != null && d <= 7; d++) {
			LocalDate day = now.toLocalDate().plusDays(d);
			if (weeks.contains("" + day.getDayOfWeek().getValue())) {
				LocalDateTime from = day.atTime(start);
				LocalDateTime to = (end.isAfter(start) ? day : day.plusDays(1)).atTime(end);
				if (!now.isBefore(from) && now.isBefore(to)) {
					return to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
				}
				if (from.isAfter(now)) {
					return from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
				}
			}
		}
		return "0001-01-01 00:00";
	}

	private static LocalTime time(String hhmm) {
		try {
			String[] parts = hhmm.trim().split(":");
			return LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- cases and records

	private Object caseStatus(Req r) {
		JsonObject u = user(r);
		JsonObject bike = bike(u, r.q("bicycleID"));
		for (JsonObject c : all("cases")) {
			if (s(c, "BicycleID").equals(s(bike, "ID")) && i(c, "Status") == 1) {
				return "-1";
			}
		}
		return "1";
	}

	/** The theft report (CallPoliceEntity); the case stays open (Status 1) until the police close it. */
	private Object report(Req r) {
		JsonObject u = user(r);
		JsonObject c = r.body().deepCopy();
		JsonObject bike = bike(u, s(c, "BicycleID"));
		c.addProperty("ID", nextId("cases"));
		c.addProperty("Phone", b64(s(c, "Phone")));
		c.addProperty("Status", 1);
		c.addProperty("CreateTime", now(" "));
		db.getAsJsonArray("cases").add(c);
		record(s(bike, "ID"), 6);
		return "1";
	}

	private void record(String bicycleID, int type) {
		db.getAsJsonArray("records").add(obj("BicycleID", bicycleID, "OperationTime", now("'T'"), "OperationType", type));
	}

	private Object records(Req r) {
		JsonObject u = user(r);
		JsonObject bike = bike(u, r.q("BicycleID"));
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject rec : all("records")) {
			if (s(rec, "BicycleID").equals(s(bike, "ID"))) {
				list.add(rec);
			}
		}
		// Locked hours: from each lock (types 1, 3) to the next unlock (2, 4) or now.
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime midnight = LocalDate.now().atStartOfDay();
		LocalDateTime since = null;
		double hours = 0, todayHours = 0;
		int travels = 0, todayTravels = 0;
		for (int k = 0; k <= list.size(); k++) {
			int type = k < list.size() ? i(list.get(k), "OperationType") : 2;
			LocalDateTime at = k < list.size() ? LocalDateTime.parse(s(list.get(k), "OperationTime")) : now;
			if ((type == 2 || type == 4) && since != null) {
				hours += Duration.between(since, at).getSeconds() / 3600.0;
				todayHours += at.isAfter(midnight)
						? Duration.between(since.isAfter(midnight) ? since : midnight, at).getSeconds() / 3600.0 : 0;
				since = null;
			} else if ((type == 1 || type == 3) && since == null) {
				since = at;
			} else if (type == 5) {
				travels++;
				todayTravels += at.isAfter(midnight) ? 1 : 0;
			}
		}
		JsonObject reply = obj("LockedHours", String.format(Locale.ROOT, "%.1f", hours), "ExceptionTravelCount", "" + travels,
				"TodayLockedHours", String.format(Locale.ROOT, "%.1f", todayHours), "TodayExceptionTravelCount", "" + todayTravels);
		int size = Math.max(1, i(r.query, "pagesize"));
		int from = (Math.max(1, i(r.query, "pageindex")) - 1) * size;
		if (from < list.size()) {
			JsonArray page = new JsonArray();
			for (int k = list.size() - 1 - from; k >= 0 && page.size() < size; k--) {
				page.add(obj("OperationTime", s(list.get(k), "OperationTime"), "OperationType", i(list.get(k), "OperationType")));
			}
			reply.add("info", page);
		}
		return reply;
	}

	private Object clearRecords(Req r) {
		JsonObject u = user(r);
		JsonObject bike = bike(u, r.q("bicycleID"));
		for (JsonObject rec : all("records")) {
			if (s(rec, "BicycleID").equals(s(bike, "ID"))) {
				db.getAsJsonArray("records").remove(rec);
			}
		}
		return "1";
	}

	// ---------------------------------------------------------------- appraisal, survey, feedback

	private Object appraise(Req r) {
		JsonObject u = user(r);
		JsonObject a = r.body().deepCopy();
		JsonObject bike = bike(u, s(a, "BicycleID"));
		if (!a.has("Answers")) {
			a.add("Answers", new JsonArray());
		}
		JsonObject old = find("appraisals", "BicycleID", s(bike, "ID"));
		if (old != null) {
			db.getAsJsonArray("appraisals").remove(old);
		}
		db.getAsJsonArray("appraisals").add(a);
		bike.addProperty("Evaluated", 2);
		return "1";
	}

	private Object appraisal(Req r) {
		JsonObject u = user(r);
		JsonObject bike = bike(u, r.q("bicycleID"));
		JsonObject a = find("appraisals", "BicycleID", s(bike, "ID"));
		return a == null ? "null" : a;
	}

	/** The survey questions, each with this user's answer (AnswerID "0" = not answered). */
	private Object survey(Req r) {
		JsonObject u = user(r);
		JsonObject answers = answers(u);
		JsonArray list = db.getAsJsonArray("survey").deepCopy();
		for (JsonElement q : list) {
			String id = s(answers, s(q.getAsJsonObject(), "Problem"));
			q.getAsJsonObject().addProperty("AnswerID", id.isEmpty() ? "0" : id);
		}
		return list;
	}

	private Object surveyResult(Req r) {
		JsonObject u = user(r);
		if (r.json == null || !r.json.isJsonArray()) {
			return "0";
		}
		JsonObject answers = answers(u);
		for (JsonElement q : r.json.getAsJsonArray()) {
			if (q.isJsonObject() && !s(q.getAsJsonObject(), "AnswerID").equals("0")) {
				answers.addProperty(s(q.getAsJsonObject(), "Problem"), s(q.getAsJsonObject(), "AnswerID"));
			}
		}
		return "1";
	}

	private JsonObject answers(JsonObject u) {
		JsonObject all = db.getAsJsonObject("surveyAnswers");
		if (!all.has(s(u, "ID"))) {
			all.add(s(u, "ID"), new JsonObject());
		}
		return all.getAsJsonObject(s(u, "ID"));
	}

	private Object feedback(Req r) {
		JsonObject u = user(r);
		JsonObject f = r.body().deepCopy();
		f.addProperty("UserID", s(u, "ID"));
		db.getAsJsonArray("feedback").add(f);
		return "1";
	}

	// ---------------------------------------------------------------- public data

	private Object weather(Req r) {
		JsonObject all = db.getAsJsonObject("weather");
		return all.has(r.q("areaCode")) ? all.get(r.q("areaCode")) : "";
	}

	private Object stations(Req r) {
		JsonArray list = new JsonArray();
		for (JsonObject station : stations(r.q("cityCode"), r.q("CountyCode"), r.q("Longitude"), r.q("Latitude"))) {
			list.add(station);
		}
		return obj("IsShowPlateNO", plate(r.q("cityCode"), r.q("CountyCode")), "StationList", list);
	}

	/** The stations of a city or county, nearest first. */
	private List<JsonObject> stations(String city, String county, String lon, String lat) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject station : all("stations")) {
			if (s(station, "AreaCode").equals(city) || !county.isEmpty() && s(station, "CountyCode").equals(county)) {
				list.add(station);
			}
		}
		try {
			double x = Double.parseDouble(lon);
			double y = Double.parseDouble(lat);
			list.sort((a, b) -> Double.compare(distance(a, x, y), distance(b, x, y)));
		} catch (NumberFormatException e) {
			// no position: keep the seed order
		}
		return list;
	}

	private static double distance(JsonObject station, double lon, double lat) {
		double dx = station.get("Longitude").getAsDouble() - lon;
		double dy = station.get("Latitude").getAsDouble() - lat;
		return dx * dx + dy * dy;
	}

	/** A security-label installation request (ApplyRFIDEntity); no login needed. */
	private Object apply(Req r) {
		JsonObject a = r.body().deepCopy();
		for (String key : new String[] { "IDCard", "Mobile", "ContactPhone" }) {
			a.addProperty(key, b64(s(a, key)));
		}
		String[][] unique = { { "VIN", "-5" }, { "MotorNumber", "-6" }, { "BatteryNumber", "-7" } };
		for (String[] key : unique) {
			if (find("bicycles", key[0], s(a, key[0])) != null || find("applications", key[0], s(a, key[0])) != null) {
				return key[1];
			}
		}
		int count = 0;
		for (JsonObject other : all("applications")) {
			if (s(other, "Mobile").equals(s(a, "Mobile")) && !s(other, "IDCard").equals(s(a, "IDCard"))) {
				return "-8";
			}
			count += s(other, "IDCard").equals(s(a, "IDCard")) ? 1 : 0;
		}
		JsonObject bike = find("bicycles", "Phone", s(a, "Mobile"));
		if (bike != null && !s(bike, "IDCard").equals(s(a, "IDCard"))) {
			return "-8";
		}
		if (count >= cfg("maxApplicationsPerIDCard")) {
			return "-9";
		}
		if (s(a, "Name").isEmpty() || s(a, "IDCard").isEmpty()) {
			return "0";
		}
		a.addProperty("ID", "" + nextId("applications"));
		db.getAsJsonArray("applications").add(a);
		return "1";
	}

	// ---------------------------------------------------------------- pages and files

	private Object newsList(Req r) {
		StringBuilder html = new StringBuilder("<ul>");
		for (JsonObject n : all("news")) {
			html.append("<li><a href=\"NewsDetail.html?newsID=").append(s(n, "ID")).append("&dataSource=1&userID=")
					.append(r.q("UserID")).append("\">").append(s(n, "Title")).append("</a></li>");
		}
		return page(r, "新闻", html.append("</ul>").toString());
	}

	private Object newsDetail(Req r) {
		JsonObject n = find("news", "ID", r.q("newsID"));
		return n == null ? null : page(r, s(n, "Title"), "<h1>" + s(n, "Title") + "</h1><p>" + s(n, "Content") + "</p>");
	}

	private static String page(Req r, String title, String body) {
		r.type = "text/html; charset=utf-8";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
				+ "</body></html>";
	}

	/** The list UpgradeApp reads, one entry in the form the app's parser expects. */
	private Object updateList(Req r) {
		JsonObject update = db.getAsJsonObject("update");
		r.type = "text/xml; charset=utf-8";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Files>\n<File path=\"SyvaRo.apk.rar\" url=\"" + r.base()
				+ "/U8/AppUpgrade/" + s(update, "file") + "\" lastver=\"" + s(update, "version")
				+ "\" needRestart=\"" + s(update, "needRestart") + "\" />\n</Files>\n";
	}

	/** Bicycle photos, the update file and the seed pages. */
	private Object file(Req r) {
		if (!r.method.equals("GET")) {
			return null;
		}
		String path = r.path;
		JsonObject update = db.getAsJsonObject("update");
		if (path.equals("/U8/AppUpgrade/" + s(update, "file"))) {
			r.type = "application/octet-stream";
			return s(update, "content").getBytes(StandardCharsets.UTF_8);
		}
		if (path.startsWith("/Images/") && path.endsWith(".jpg")) {
			JsonObject bike = find("bicycles", "ID", path.substring(8, path.length() - 4));
			JsonObject photos = bike == null ? null : bike.getAsJsonObject("Photos");
			if (photos == null || photos.size() == 0) {
				return null;
			}
			String photo = photos.has("register_bicycle_photo") ? s(photos, "register_bicycle_photo")
					: photos.entrySet().iterator().next().getValue().getAsString();
			r.type = "image/jpeg";
			return Base64.getDecoder().decode(photo);
		}
		JsonObject pages = db.getAsJsonObject("pages");
		if (pages.has(path)) {
			r.type = "text/html; charset=utf-8";
			return s(pages, path);
		}
		return null;
	}

	// ---------------------------------------------------------------- plumbing

	/** One request: query keys lower-cased, the body parsed as JSON whatever its content type. */
	private static final class Req {
		final String method;
		final String path;
		final HttpExchange ex;
		final JsonObject query = new JsonObject();
		final JsonElement json;
		String type = "text/plain; charset=utf-8";

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.addProperty(pair.substring(0, eq).toLowerCase(Locale.ROOT), decode(pair.substring(eq + 1)));
				}
			}
			String text = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			JsonElement parsed = null;
			try {
				parsed = text.isEmpty() ? null : JsonParser.parseString(text);
			} catch (RuntimeException e) {
				// not JSON: no body
			}
			json = parsed;
		}

		String q(String key) {
			return s(query, key.toLowerCase(Locale.ROOT)).trim();
		}

		String h(String key) {
			String value = ex.getRequestHeaders().getFirst(key);
			return value == null ? "" : value.trim();
		}

		JsonObject body() {
			return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		}

		/** http://host:port as the app addressed this server. */
		String base() {
			String host = h("Host");
			return "http://" + (host.isEmpty() ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
		}
	}

	private void route(String method, String path, Route route) {
		routes.put(method + " " + path.toLowerCase(Locale.ROOT), route);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type;
		try {
			Req r = new Req(ex);
			Object reply;
			synchronized (this) {
				Route route = routes.get(r.method + " " + r.path.toLowerCase(Locale.ROOT));
				try {
					reply = route == null ? file(r) : route.answer(r);
				} catch (Refusal e) {
					reply = e.getMessage();
				}
			}
			if (reply instanceof JsonElement) {
				reply = GSON.toJson((JsonElement) reply);
				r.type = "application/json; charset=utf-8";
			}
			if (reply == null) {
				status = 404;
				reply = "";
			}
			out = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes(StandardCharsets.UTF_8);
			type = r.type;
			if (!(reply instanceof byte[])) {
				String text = (String) reply;
				log(r.method + " " + ex.getRequestURI() + " -> " + status + " "
						+ (text.length() > 120 ? text.substring(0, 120) + "..." : text));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = new byte[0];
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/** Ends a request early with a bare reply code: "-10" stale login, "-3" unknown bicycle. */
	private static final class Refusal extends RuntimeException {
		Refusal(String code) {
			super(code, null, false, false);
		}
	}

	/** The user the query (or, failing it, the headers or body) names, if its authorization code is current. */
	private JsonObject user(Req r) {
		JsonObject b = r.body();
		String id = first(r.q("userID"), r.h("UserID"), s(b, "UserID"), s(b, "ID"));
		String code = first(r.q("authorizationCode"), r.h("AuthorizationCode"), s(b, "AuthorizationCode"));
		JsonObject u = find("users", "ID", id);
		if (u == null || code.isEmpty() || !code.equals(s(u, "AuthorizationCode"))) {
			throw new Refusal("-10");
		}
		return u;
	}

	/** The user's bicycle with this ID. */
	private JsonObject bike(JsonObject u, String id) {
		JsonObject bike = find("bicycles", "ID", id);
		if (bike == null || !s(bike, "UserID").equals(s(u, "ID"))) {
			throw new Refusal("-3");
		}
		return bike;
	}

	private List<JsonObject> owned(JsonObject u) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject bike : all("bicycles")) {
			if (s(bike, "UserID").equals(s(u, "ID"))) {
				list.add(bike);
			}
		}
		return list;
	}

	/** Plate numbers shown (1) or not (0): by county, then city, then the default. */
	private int plate(String city, String county) {
		JsonObject plate = db.getAsJsonObject("config").getAsJsonObject("plate");
		return plate.has(county) ? i(plate, county) : plate.has(city) ? i(plate, city) : cfg("plateDefault");
	}

	private int cfg(String key) {
		return i(db.getAsJsonObject("config"), key);
	}

	private List<JsonObject> all(String name) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : db.getAsJsonArray(name)) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private JsonObject find(String name, String key, String value) {
		for (JsonObject o : all(name)) {
			if (!value.isEmpty() && s(o, key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private int nextId(String name) {
		int max = 0;
		for (JsonObject o : all(name)) {
			max = Math.max(max, i(o, "ID"));
		}
		return max + 1;
	}

	private static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int k = 0; k < pairs.length; k += 2) {
			Object v = pairs[k + 1];
			if (v instanceof JsonElement) {
				o.add((String) pairs[k], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) pairs[k], (Number) v);
			} else {
				o.addProperty((String) pairs[k], String.valueOf(v));
			}
		}
		return o;
	}

	private static String s(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
	}

	private static int i(JsonObject o, String key) {
		try {
			return Integer.parseInt(s(o, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String first(String... values) {
		for (String v : values) {
			if (!v.isEmpty()) {
				return v;
			}
		}
		return "";
	}

	/** A Base64 value from the app, with whitespace (and '+' read as space in a query) undone. */
	private static String b64(String value) {
		try {
			return new String(Base64.getDecoder().decode(value.replace(' ', '+').replaceAll("\\s", "")),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	private static String now(String separator) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd" + separator + "HH:mm:ss"));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void log(String line) {
		System.out.println("[server] " + line);
	}
}
