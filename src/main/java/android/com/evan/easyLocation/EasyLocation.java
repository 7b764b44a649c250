/*
 * Dispatches string action names from the web layer to native Android work through a Cordova
 * plugin. The work covers starting and stopping the background location services, one-shot
 * position lookups with an optional upload and fence check, and opening the dialer, browser,
 * settings or map. It also reports network and GPS state, controls screen brightness and returns
 * push data. execute matches the action against the constants below, drives the shared
 * ClientApplication singleton and MainActivity.instance, and answers through the CallbackContext
 * it was given. A getlocation request either reuses the cached memberLoc or registers a
 * MyLocationListener, and both routes end in getLocationData, which builds the reply and, when
 * isUpdate is set, uploads the point and runs checkRailEvent.
 */
package android.com.evan.easyLocation;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.galrifen.Tmsp7.MainActivity;
import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.bgservice.AutoTrackListModel;
import com.galrifen.Tmsp7.baidulocation.service.AutoTrackService;
import com.galrifen.Tmsp7.baidulocation.service.EasonService;
import com.galrifen.Tmsp7.baidulocation.service.EvanService;
import com.galrifen.Tmsp7.baidulocation.util.BDLocationUtil;
import com.galrifen.Tmsp7.baidulocation.util.ServerProxyImpl;
import com.galrifen.Tmsp7.baidulocation.util.Util;
import com.galrifen.plugins.QuantumPlugins;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyLocation extends CordovaPlugin {

	/**
	 * Overwritten on every execute call, so it always holds the context of the most recent call;
	 * the branches themselves reply through the parameter, not this field.
	 */
	public CallbackContext callbackContext;

	public LocationClient locationClient = null;
	public JSONObject jsonObj = new JSONObject();
	/**
	 * Set to true by MyLocationListener once it has delivered a location; nothing in this class
	 * resets it.
	 */
	public boolean result = false;
	/**
	 * These strings must equal the action names the JavaScript side passes to execute; an action
	 * matching none of them makes execute return false.
	 */
	private static final String START_ACTION = "start";
	private static final String GET_ACTION = "getCurrentPosition";
	private static final String STOP_ACTION = "stop";
	private static final String GET_LOCATION = "getlocation";
	private static final String GO_TELL = "goTell";
	private static final String GET_NEWREVISION = "getNewRevision";
	private static final String GO_TO_QUANTUM = "goToQuanTum";
	private static final String GET_GPSOPEN = "getGpsOpen";
	private static final String GO_SETTING = "goSetting";
	private static final String GO_BACKRUN = "goBackRun";
	private static final String SET_LIGHT = "setLight";
	private static final String GET_NETWORK = "getNetWork";
	private static final String GO_SETTING_NETWORK = "goSetting_Network";
	private static final String GO_SETTING_GPS = "goSetting_GPS";
	private static final String GET_DEVICE_TOKEN = "getDeviceToken";
	private static final String GO_APP_DETAIL = "goAppDetail";
	private static final String GET_START_ARGS = "getStartArgs";
	private static final String START_MAP = "startMap";
	private static final String GET_PHONE_NUMBER = "getPhoneNumber";
	private static final String OPEN_SCANNER = "openScanner";
	/**
	 * Replaced on each getlocation call that finds no cached location; a listener keeps the client
	 * that was current when it was built.
	 */
	private LocationClient mLocationClient;
	private BDLocationUtil bdLocationUtil;
	/**
	 * Shared between calls: getlocation sets it when it is given more than one argument, and
	 * getLocationData reads it and clears it after one use.
	 */
	private boolean isUpdate = false;
	private Context mContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		setCallbackContext(callbackContext);
		// The activity serves as the Context for every startService, stopService and startActivity
		// call below.
		mContext = this.cordova.getActivity();
		// A fresh reply object per call; branches that put nothing into it answer with an empty
		// JSON object.
		JSONObject jsonObj = new JSONObject();

		// Performs no location lookup: it only logs the first argument and answers with a fixed
		// message.
		if (GET_ACTION.equals(action)) {
			try {
				Log.d("====test", args.getString(0));
			} catch (JSONException e) {
				Log.d("====test", "");
			}
			try {
				jsonObj.put("message", "123");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.success(jsonObj);
			return true;
		}

		if (START_ACTION.equals(action)) {
			Log.d("====test", "start!!");
			// Clears the fence and route state from any earlier session before the services start
			// again.
			MainActivity.log = "";
			ClientApplication.getInstance().railTime = 0;
			ClientApplication.getInstance().railData = null;
			ClientApplication.getInstance().railList = null;
			ClientApplication.getInstance().clearWayList();
			ClientApplication.getInstance().startPhoneGpsLocation();// 重启GPS
			ClientApplication.getInstance().registerScreenActionReceiver(); // 注册锁屏广播监听器

			ClientApplication.getInstance().initBDLocationUtil(ClientApplication.getInstance().getApplicationContext());
			Log.i("[GPS]", "---------------------startService---------------------");
			Log.d("=========test", args + "");
			try {
				// The first argument is a JSON string; optString yields an empty string for a
				// missing key, so absent fields are stored as empty values.
				JSONObject arg = new JSONObject(args.getString(0));
				String tokenid = arg.optString("TOKENID");
				String phone = arg.optString("Phone");
				String server = arg.optString("Server");
				String relay = arg.optString("RELAY_TIME");
				arg.optString("TTID");
				String tts = arg.optString("TTS");
				// Only the exact value "speak" turns speech on; a missing or different value turns
				// it off.
				if (tts != null && tts.equals("speak")) {
					MainActivity.SPEAK_ON_OFF = true;
				} else {
					MainActivity.SPEAK_ON_OFF = false;
				}
				Log.d("======test", "try:");
				ClientApplication.getInstance().setCurLbsTokenID(tokenid);
				ClientApplication.getInstance().setUserServer(server);
				ClientApplication.getInstance().setUserName(phone);
				ClientApplication.getInstance().setRelayTime(relay);
				JSONArray dt = new JSONArray();
				for (int i = 1; i < args.length(); i++) {
					dt.put(args.get(i));
				}

			} catch (Exception e) {
				Log.d("====test", "Exception:" + e.toString());
			}

			ClientApplication.getInstance().stopAlarmManager();
			// Marked "false" while the services run; the stop action sets it back to "true".
			ClientApplication.getInstance().setIsSafeExit("false");

			mContext.startService(new Intent(mContext, EvanService.class));
			mContext.startService(new Intent(mContext, EasonService.class));

			ClientApplication.getInstance().startAlarmManager();
			MainActivity.instance.startMiniServer();

			try {
				jsonObj.put("message", "开服务开启");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("====test", "JSONException:" + e.toString());
			}

			callbackContext.success(jsonObj);
			return true;
		}

		// An args[0] of "stopRail" only switches off fence checking and returns early, leaving the
		// services, alarm and mini server running; any other call tears down what start set up.
		if (STOP_ACTION.equals(action)) {
			Log.i("[GPS]", "--------------------stopService---------------------");
			try {
				if (args.length() > 0) {
					String cmd = args.getString(0);
					if (cmd.equals("stopRail")) {
						AutoTrackService.isCheckRail = false;
						jsonObj.put("message", "电子围栏已关闭");
						callbackContext.success(jsonObj);
						return true;
					}
				}
				MainActivity.instance.stopMiniServer();
				ClientApplication.getInstance().stopAlarmManager();
				ClientApplication.getInstance().setIsSafeExit("true");

				mContext.stopService(new Intent(mContext, EvanService.class));
				mContext.stopService(new Intent(mContext, EasonService.class));

				ClientApplication.getInstance().unRegisterScreenActionReceiver();

				jsonObj.put("message", "定位服务已关闭");
			} catch (JSONException e) {
				Log.d("====test", "");

			}
			callbackContext.success(jsonObj);
			return true;
		}
		if (GET_LOCATION.equals(action)) {
			String lid = "";
			System.out.println("[GET_LOCATION] args = " + args.length());
			// More than one argument means the position should also be uploaded, and the last
			// argument is the location id. For example, ["x","L1"] gives isUpdate true and lid
			// "L1"; a single argument leaves lid "" and requests no upload.
			if (args.length() > 1) {
				isUpdate = true;
				try {
					lid = args.getString(args.length() - 1);
					System.out.println("[GET_LOCATION] lid = " + lid);
				} catch (JSONException e1) {
					System.out.println("[GET_LOCATION] args = null");
				}
			}
			Log.d("====test", " getlocation");

			// A cached location answers at once. Otherwise a new client is created, and the
			// listener is registered before start and requestLocation so the first result reaches
			// it.
			if (ClientApplication.getInstance().memberLoc != null) {
				getLocationData(lid, ClientApplication.getInstance().memberLoc, callbackContext);
			} else {
				bdLocationUtil = new BDLocationUtil(MainActivity.instance);
				mLocationClient = bdLocationUtil.mLocationClient;
				MyLocationListener listener = new MyLocationListener(lid, callbackContext);
				mLocationClient.registerLocationListener(listener);
				mLocationClient.start();
				mLocationClient.requestLocation();
			}
			return true;
		}
		if (GO_TELL.equals(action)) {
			Log.d("====test", "GO_TELL");
			// If the number argument is missing, the intent carries no data and the dialer opens
			// without a number.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			try {
				Uri data = Uri.parse("tel:" + args.getString(0));
				intent.setData(data);
			} catch (JSONException e) {
				Log.e("goTell", e.toString());
			}
			mContext.startActivity(intent);

			return true;
		} else if (GET_NEWREVISION.equals(action)) {
			Log.d("====test", "getNewResivion");
			try {
				JSONObject arg = new JSONObject(args.getString(0));
				String str = arg.optString("url");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(str);
				Log.d("getNewResivion", "content_url" + content_url);
				intent.setData(content_url);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else if (GO_TO_QUANTUM.equals(action)) {
			Log.d("====test", "getNewResivion");
			try {
				JSONObject arg = new JSONObject(args.getString(0));
				String str = arg.optString("url");
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(str);
				Log.d("goToQuanTum", "content_url" + content_url);
				intent.setData(content_url);
				mContext.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else if (GO_SETTING.equals(action)) {
			Intent settings = new Intent(android.provider.Settings.ACTION_SETTINGS);
			mContext.startActivity(settings);
			return true;
		} else if (GO_BACKRUN.equals(action)) {
			// 回到桌面，应用转入后台运行
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			mContext.startActivity(home);
			return true;
		} else if (GET_NETWORK.equals(action)) {
			System.out.println("[Util] isNetworkAvailable = " + Util.isNetworkAvailable(ClientApplication.getInstance()));
			if (Util.isNetworkAvailable(ClientApplication.getInstance())) {
				System.out.println("[Util] callbackContext = success");
				callbackContext.success(1);
			} else {
				System.out.println("[Util] callbackContext = error");
				callbackContext.success(0);
			}
			return true;
		} else if (GET_GPSOPEN.equals(action)) {
			System.out.println("[Util] isGPSOPen = " + Util.isGPSOPen(ClientApplication.getInstance()));
			if (Util.isGPSOPen(ClientApplication.getInstance())) {
				System.out.println("[Util] callbackContext = success");
				callbackContext.success(1);
			} else {
				System.out.println("[Util] callbackContext = error");
				callbackContext.success(0);
			}

			return true;
		} else if (GO_SETTING_NETWORK.equals(action)) {
			Intent intent = null;
			// On API levels above GINGERBREAD_MR1 the wireless settings action is used; older
			// levels address the settings component directly.
			int currentapiVersion = Build.VERSION.SDK_INT;
			if (currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
				intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			} else {
				intent = new Intent();
				ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
				intent.setComponent(component);
				intent.setAction(Intent.ACTION_VIEW);
			}
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				intent.setAction(android.provider.Settings.ACTION_SETTINGS);
				mContext.startActivity(intent);
			}
			callbackContext.success(jsonObj);
			return true;
		} else if (GO_SETTING_GPS.equals(action)) {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				intent.setAction(android.provider.Settings.ACTION_SETTINGS);
				mContext.startActivity(intent);
			}
			callbackContext.success(jsonObj);
			return true;
		} else if (GET_START_ARGS.equals(action)) {
			// A reply is sent only when push start arguments exist, so when they are null the
			// JavaScript call receives no answer.
			if (MainActivity.pushStartArgs != null) {
				callbackContext.success(MainActivity.pushStartArgs.toString());
			}
			return true;
		} else if (START_MAP.equals(action)) {
			// The arguments are name, latitude, longitude and a map label. The label selects
			// MAP_BAIDU or MAP_GAODE in QuantumPlugins; any other label or any exception ends in a
			// success reply with an empty string.
			String str = "";
			try {
				String name = args.getString(0);
				String latt = args.getString(1);
				String lonn = args.getString(2);
				String lbs = args.getString(3);
				if (lbs.equals("百度地图")) {
					str = ((QuantumPlugins) webView.getPluginManager().getPlugin("QuantumPlugins")).startMap(QuantumPlugins.MAP_BAIDU, name, latt, lonn);
				} else if (lbs.equals("高德地图")) {
					str = ((QuantumPlugins) webView.getPluginManager().getPlugin("QuantumPlugins")).startMap(QuantumPlugins.MAP_GAODE, name, latt, lonn);
				}
			} catch (Exception e) {
				System.out.println("[START_MAP] Exception");
			}
			callbackContext.success(str);
			return true;
		} else if (SET_LIGHT.equals(action)) {
			// With more than one argument, the current brightness state is saved and the screen is
			// set to 255. myLight becomes -1 when auto brightness was on, and otherwise it takes
			// the current level. For example, a manual level of 120 is saved as 120, and a later
			// one-argument call restores 120.
			if (args.length() > 1) {
				if (MainActivity.instance.isAutoBrightness()) {
					MainActivity.myLight = -1;
					MainActivity.instance.stopAutoBrightness();
				} else {
					MainActivity.myLight = MainActivity.instance.getScreenBrightness();
				}
				MainActivity.instance.setBrightness(255);
			} else {
				// In restore mode, 0 means no state was saved, so nothing changes; a negative
				// value restarts auto brightness and a positive value is applied again.
				if (MainActivity.myLight == 0) {

				} else {
					if (MainActivity.myLight < 0) {
						MainActivity.instance.startAutoBrightness();
					} else {
						MainActivity.instance.setBrightness(MainActivity.myLight);
					}
				}
			}
			callbackContext.success(jsonObj);
			return true;
		} else if (GET_DEVICE_TOKEN.equals(action)) {

			System.out.println("[GET_DEVICE_TOKEN] deviceToken = " + MainActivity.pushDeviceToken);
			callbackContext.success(MainActivity.pushDeviceToken);
			return true;
		} else if (GO_APP_DETAIL.equals(action)) {
			// Sends no reply to the JavaScript side.
			MainActivity.instance.gotoHuaweiPermission();
			return true;
		} else if (GET_PHONE_NUMBER.equals(action)) {
			Log.d("[EasyLocation]", "act = GET_PHONE_NUMBER");
			callbackContext.success(MainActivity.instance.getMyPhoneNumber());
			return true;
		} else if (OPEN_SCANNER.equals(action)) {
			try {
				// A missing argument is reported as the string "error" through success, not
				// through the error callback.
				MainActivity.instance.openScanner(args.getString(0));
				callbackContext.success("ok");
			} catch (JSONException e) {
				callbackContext.success("error");
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	/**
	 * Builds the reply from a location. A missing province, district or street becomes an empty
	 * string, and a missing city becomes a fixed text. addressFull joins only the parts that are
	 * present, with no separator between them.
	 */
	public void getLocationData(String lid, BDLocation location, CallbackContext callbackContext) {
		JSONObject jsonObj = new JSONObject();

		try {

			String addressFull = "";

			if (location.getProvince() != null) {
				jsonObj.put("provience", location.getProvince());
				addressFull += location.getProvince();
			} else {
				jsonObj.put("provience", "");
			}
			if (location.getCity() != null) {
				jsonObj.put("city", location.getCity());
				addressFull += location.getCity();
			} else {
				jsonObj.put("city", "未知城市");
			}

			if (location.getDistrict() != null) {
				jsonObj.put("area", location.getDistrict());
				addressFull += location.getDistrict();
			} else {
				jsonObj.put("area", "");
			}

			if (location.getStreet() != null) {
				jsonObj.put("address", location.getStreet() + location.getStreetNumber());
				addressFull += location.getStreet() + location.getStreetNumber();
			} else {
				jsonObj.put("address", "");
			}

			// The location type code is written under both "locationType" and "code".
			int num = location.getLocType();

			jsonObj.put("locationType", num);
			jsonObj.put("code", num);
			jsonObj.put("addressFull", addressFull);

			jsonObj.put("long", location.getLongitude());
			jsonObj.put("lat", location.getLatitude());

		} catch (JSONException e1) {

		}
		// Upload path: the single point is sent to the server through autoAddTracking. The fence
		// check runs only when a rail list is loaded and lid is non-empty; otherwise "act" is an
		// empty string. Any exception skips the "act" key, but the reply is still sent.
		if (isUpdate) {
			try {
				System.out.println("上传节点位置");
				List<AutoTrackListModel> posList = new ArrayList<>();
				AutoTrackListModel pos = AutoTrackService.setBDLocation(location);
				posList.add(pos);
				ServerProxyImpl sp = new ServerProxyImpl(MainActivity.instance);
				sp.autoAddTracking(posList);
				String act_str = "";
				if (ClientApplication.getInstance().railList != null && lid != null && lid.length() > 0) {
					act_str = checkRailEvent(lid, location);
				}
				jsonObj.put("act", act_str);
			} catch (Exception e2) {
				System.out.println("上传节点位置失败");
			}
			// Cleared on both success and failure, so the next request uploads only if it asks
			// again.
			isUpdate = false;
		}
		callbackContext.success(jsonObj);
	}

	/**
	 * One listener per request holds the lid and the callback to answer. It copies the outer util
	 * and client when it is constructed, so a later getlocation that replaces the outer fields
	 * still lets this listener stop its own client.
	 */
	public class MyLocationListener implements BDLocationListener {
		private String lid = null;
		private CallbackContext callbackContext;
		private BDLocationUtil bdLocationUtil = EasyLocation.this.bdLocationUtil;
		private LocationClient mLocationClient = EasyLocation.this.mLocationClient;

		public MyLocationListener(String id, CallbackContext callbackContext) {
			lid = id;
			this.callbackContext = callbackContext;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {

			System.out.println("[GPS] location" + location.getLocType());
			// A network or GPS fix is cached in memberLoc and returned. Failing that, the cached
			// location is returned; with no cache, the client stops and the error callback gets
			// the location type code.
			if (location != null && location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation) {
				ClientApplication.getInstance().memberLoc = location;
				bdLocationUtil.stopRequestLocation();
				getLocationData(lid, location, callbackContext);
				mLocationClient.stop();
				result = true;
			} else if (ClientApplication.getInstance().memberLoc != null) {
				getLocationData(lid, ClientApplication.getInstance().memberLoc, callbackContext);
				bdLocationUtil.stopRequestLocation();
				mLocationClient.stop();
				result = true;
			} else {
				mLocationClient.stop();
				callbackContext.error(location.getLocType());
			}
		}
	}

	/**
	 * Scans the rail list for entries whose LOCATION_GID equals lid. CIR uses the first point with
	 * ENCLOSURE_RADIUS through Util.getPlace, and REC or POL builds a polygon from all points and
	 * uses Util.rayCasting. If several entries match, the last match decides the result. No match,
	 * no fence data or an unknown model leaves the empty string.
	 */
	public String checkRailEvent(String lid, BDLocation location) {
		String act_str = "";
		AutoTrackListModel trackPos = AutoTrackService.setBDLocation(location);
		JSONArray rail = ClientApplication.getInstance().railList;
		try {
			for (int i = 0; i < rail.length(); i++) {
				JSONObject dt = rail.getJSONObject(i);
				String slid = dt.getString("LOCATION_GID");
				System.out.println("开始检测围栏【" + i + "】" + "  " + lid + " =?= " + slid);
				if (lid.equals(slid)) {
					String model = dt.getString("ENCLOSURE_MODEL");
					System.out.println("model = " + model);
					// Both a null value and the text "null" count as having no fence.
					if (model != null && !model.equals("null")) {
						String ps = dt.getString("ENCLOSURE_POINTS");
						JSONArray points = new JSONArray(ps);
						System.out.println("points = " + ps);
						if (model.equals("CIR")) {
							double radius = dt.getDouble("ENCLOSURE_RADIUS");
							JSONObject point = points.getJSONObject(0);
							AutoTrackListModel p = new AutoTrackListModel();
							// Coordinates are read as doubles and stored as strings, since the
							// model's setters take strings; the points use the keys "lat" and
							// "lng".
							p.setLATITUDE((String.valueOf(point.getDouble("lat"))));
							p.setLONGITUDE((String.valueOf(point.getDouble("lng"))));
							if (Util.getPlace(p, trackPos, radius)) {
								System.out.println("围栏[" + i + "] getPlace = true");
								act_str = "in";
							} else {
								System.out.println("围栏[" + i + "] getPlace = false");
								act_str = "out";
							}
						} else if (model.equals("REC") || model.equals("POL")) {
							ArrayList<AutoTrackListModel> pl = new ArrayList<>();
							for (int j = 0; j < points.length(); j++) {
								JSONObject point = points.getJSONObject(j);
								AutoTrackListModel p = new AutoTrackListModel();
								p.setLATITUDE((String.valueOf(point.getDouble("lat"))));
								p.setLONGITUDE((String.valueOf(point.getDouble("lng"))));
								pl.add(p);
							}
							if (Util.rayCasting(trackPos, pl)) {
								System.out.println("围栏[" + i + "] rayCasting = true");
								act_str = "in";
							} else {
								System.out.println("围栏[" + i + "] rayCasting = false");
								act_str = "out";
							}
						} else {
							System.out.println("未知围栏类型");
						}
					} else {
						System.out.println("没有围栏数据");
					}
				}
			}
		} catch (JSONException e) {

			System.out.println("检测围栏异常");
		}
		return act_str;
	}

}
