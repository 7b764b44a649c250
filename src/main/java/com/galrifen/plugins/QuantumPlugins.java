/*
 * Bridges the Cordova web layer to native Android features: execute() maps each action string to a
 * private handler, and each handler reads its inputs by position from the JSON argument array and
 * answers through the supplied callback, usually with "OK", 1/0 or the string "Exception" on any
 * thrown error. The activity captured in initialize() is kept in the static field main and is used
 * by every handler that starts an intent or queries a system service. Background tracking settings
 * go into static fields of LongRunningService and MainActivity, and the per-shipment value map
 * lives in MainActivity. The yspt_ actions need a prior yspt_auth call, which creates the shared
 * YsptOpenApi instance they all use.
 */
package com.galrifen.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.MainActivity;
import com.galrifen.Tmsp7.bgservice.LongRunningService;
import com.galrifen.Tmsp7.baidulocation.util.FileUtil;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuantumPlugins extends CordovaPlugin {
	
	/**
	 * Host activity set in initialize(); static, so it is shared by every instance of this plugin
	 * and is used by the intent launchers and system-service lookups below.
	 */
	public static Activity main;
	public static Intent intent;
	/**
	 * Created only by ysptAuth; until then every other yspt_ action fails with an initialization
	 * error.
	 */
	public static YsptOpenApi yspt;
	
    /**
     * Package names passed to startMap; the routing there compares against these same constant
     * references.
     */
    public static final String MAP_BAIDU = "com.baidu.BaiduMap";
    public static final String MAP_GAODE = "com.autonavi.minimap";
    /**
     * Both helpers are built in initialize() from the activity, so they are null before Cordova
     * initializes the plugin.
     */
    public BTPrinter btPrinter = null;
    public BloockBusiness block = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Capture the activity before building the helpers, which take it as their context.
        main = cordova.getActivity();
        btPrinter = new BTPrinter(main);
        block = new BloockBusiness(main);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Returning true tells Cordova the action was handled; the handler then delivers the
        // result through callbackContext. Most handlers answer once, but some only store the
        // callback or hand it on, and stopBackgroundServer answers nothing.
        if (action.equals("startBackgroundServer")) {
            this.startBackgroundServer(args, callbackContext);
            return true;
        } else if (action.equals("stopBackgroundServer")) {
            this.stopBackgroundServer(args, callbackContext);
            return true;
        } else if (action.equals("update_GLS")) {
            this.update_GLS(args, callbackContext);
            return true;
        } else if (action.equals("getBTDevice")) {
            this.getBTDevice(args, callbackContext);
            return true;
        } else if (action.equals("getDeviceList")) {
            this.getDeviceList(args, callbackContext);
            return true;
        } else if (action.equals("printBTLabel")) {
            this.printBTLabel(args, callbackContext);
            return true;
        } else if (action.equals("showBTSetting")) {
            this.showBTSetting(args, callbackContext);
            return true;
        } else if (action.equals("getDeviceToken")) {
            this.getDeviceToken(args, callbackContext);
            return true;
        } else if (action.equals("getStartArgs")) {
            this.getStartArgs(args, callbackContext);
            return true;
        } else if (action.equals("getPhoneNumber")) {
            this.getPhoneNumber(args, callbackContext);
            return true;
        } else if (action.equals("goTell")) {
            this.goTell(args, callbackContext);
            return true;
        } else if (action.equals("goAppDetail")) {
            this.goAppDetail(args, callbackContext);
            return true;
        } else if (action.equals("getGpsOpen")) {
            this.getGpsOpen(args, callbackContext);
            return true;
        } else if (action.equals("goSetting_GPS")) {
            this.goSetting_GPS(args, callbackContext);
            return true;
        } else if (action.equals("getNewRevision")) {
            this.getNewRevision(args, callbackContext);
            return true;
        } else if (action.equals("goBackRun")) {
            this.goBackRun(args, callbackContext);
            return true;
        } else if (action.equals("goToQuanTum")) {
            this.goToQuanTum(args, callbackContext);
            return true;
        } else if (action.equals("goSetting")) {
            this.goSetting(args, callbackContext);
            return true;
        } else if (action.equals("startMap")) {
            this.startMap(args, callbackContext);
            return true;
        } else if (action.equals("printLog")) {
            this.printLog(args, callbackContext);
            return true;
        } else if (action.equals("isExists")) {
            this.isExists(args, callbackContext);
            return true;
        } else if (action.equals("delFile")) {
            this.delFile(args, callbackContext);
            return true;
        } else if (action.equals("speak")) {
            this.speak(args, callbackContext);
            return true;
        } else if (action.equals("blockStart")) {
            this.blockStart(args, callbackContext);
            return true;
        } else if (action.equals("blockStop")) {
            this.blockStop(args, callbackContext);
            return true;
        }else if (action.equals("yspt_auth")) {
            this.ysptAuth(args, callbackContext);
            return true;
        } else if (action.startsWith("yspt_")) {
            // The text after the first underscore picks the operation, e.g. "yspt_start" gives
            // "start"; anything past a second underscore is dropped.
            this.ysptOpt(action.split("_")[1], args, callbackContext);
            return true;
        }
        // Unknown actions return false so Cordova reports the call as invalid to the web side.
        return false;
    }

    /**
     * Expects four string arguments: vehicle number, driver, remark and shipments. Each call
     * replaces any earlier YsptOpenApi instance, so later yspt_ operations use the most recent
     * values.
     */
    private void ysptAuth(JSONArray args, CallbackContext callbackContext){
        try{
            String carNo = args.getString(0);
            String driver = args.getString(1);
            String remark = args.getString(2);
            String shipments = args.getString(3);
            yspt = new YsptOpenApi(cordova.getActivity(), carNo, driver, remark, shipments);
            callbackContext.success("");
        }catch (JSONException e){
            callbackContext.error("");
        }
    }
    /**
     * Reads the same four arguments as ysptAuth, then runs the chosen operation on the UI thread
     * and hands it the callback, so the result is reported later by YsptOpenApi rather than here.
     * An act other than the five listed schedules nothing and sends no result.
     */
    private void ysptOpt(String act, JSONArray args, final CallbackContext callbackContext){
        System.out.println("【YSPT】 act = " + act);
        if(yspt == null){
            System.out.println("【YSPT】 null");
            callbackContext.error("初始化失败");
            return;
        }
        try{
            final String carNo = args.getString(0);
            final String driver = args.getString(1);
            final String remark = args.getString(2);
            // Shipment ids arrive as one semicolon-separated string, e.g. "S1;S2" gives an array
            // of two ids.
            final String[] shipments = args.getString(3).split(";");

            System.out.println("【YSPT】 carNo = " + carNo);
            System.out.println("【YSPT】 driver = " + driver);
            System.out.println("【YSPT】 remark = " + remark);
            System.out.println("【YSPT】 shipments = " + shipments.length);

            if (act.equals("start")){
                // Values used inside the Runnable are final locals so the anonymous class can
                // capture them.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yspt.start(carNo, driver, remark, shipments, callbackContext);
                    }
                });
            }else if (act.equals("send")){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yspt.send(callbackContext);
                    }
                });
            }else if (act.equals("pause")){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yspt.pause(carNo, driver, remark, shipments, callbackContext);
                    }
                });
            }else if (act.equals("stop")){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yspt.stop(carNo, driver, remark, shipments, callbackContext);
                    }
                });
            }else if (act.equals("restart")){
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        yspt.restart(carNo, driver, remark, shipments, callbackContext);
                    }
                });
            }
        }catch (JSONException e){
            System.out.println("【YSPT】 Exception");
            callbackContext.error("");
        }
    }
    /**
     * Arguments are positional, thirteen in all (indexes 0 to 12); a missing or mistyped one
     * throws JSONException and the call ends with error("Exception") before the service is
     * started.
     */
    private void startBackgroundServer(JSONArray args, CallbackContext callBack) {
        System.out.println("[startBackgroundServer] args = " + args.length());


        try {
            // Index 0 is read but its value is not kept; an empty array therefore still fails here
            // into the error path.
            args.getString(0);
            // The callback is stored for the background service to report through, so no success
            // is sent from this method.
            LongRunningService.lbsCallBack = callBack;
            LongRunningService.lbsCallBackTimer = args.getInt(1);
            LongRunningService.getRailUrl = args.getString(2);
            LongRunningService.postGPSUrl = args.getString(3);
            LongRunningService.postEvtUrl = args.getString(4);
            LongRunningService.userName = args.getString(5);
            LongRunningService.tokenID = args.getString(6);
            LongRunningService.railSet = args.getString(7);
            // Voice prompts are enabled only when argument 8 is exactly "speak".
            MainActivity.SPEAK_ON_OFF = args.getString(8).equals("speak");
            LongRunningService.relayTime = args.getString(9);
            LongRunningService.spGid = args.getString(10);
            LongRunningService.messageUrl = args.getString(11);
            MainActivity.USER_TTID = args.getString(12);

            // User type "JH" or "jh" skips the broadcast receiver setup; any other value,
            // including other casings, registers it.
            if(!"JH".equals(MainActivity.USER_TTID) && !"jh".equals(MainActivity.USER_TTID))
                MainActivity.instance.initBroadcastReciever();

            System.out.println("[startBackgroundServer] OK");
        } catch (JSONException e) {
            System.out.println("[startBackgroundServer] Exception");
            callBack.error("Exception");
            return;
        }

        // The wake lock is taken before the alarm starts, and stopBackgroundServer releases them
        // in the reverse order.
        ClientApplication.getInstance().acquireWakeLock();
        ClientApplication.getInstance().startLBSAlarm(1000);
    }

    private void stopBackgroundServer(JSONArray args, CallbackContext callBack) {
        ClientApplication.getInstance().stopLBSAlarm();
        ClientApplication.getInstance().releaseWakeLock();
    }

    /**
     * Type "pickup" creates an entry for the shipment, "arrival" reads it back, and any other type
     * removes it. After the callback the whole map is saved to preferences under "GLS".
     */
    private void update_GLS(JSONArray args, CallbackContext callback) {
        try {
            String type = args.getString(0);
            String shipmentID = args.getString(1);

            if (type.equals("pickup")) {
                Log.d("[updateTask]", "pickup = " + shipmentID + ": 0.0");

                // An existing entry is kept, so a repeated pickup does not reset a value already
                // accumulated for that shipment.
                if(!MainActivity.shipmentGLS.has(shipmentID))
                    MainActivity.shipmentGLS.put(shipmentID, 0.0);

                callback.success("");
            } else if (type.equals("arrival")) {
                // optDouble returns NaN when the id is absent, which only affects this log line.
                Log.d("[updateTask]", "arrival = " + shipmentID + ":" + MainActivity.shipmentGLS.optDouble(shipmentID));
                // getString converts the stored number to text, so a fresh pickup entry is
                // returned as "0.0"; an unknown shipment answers "0".
                if (MainActivity.shipmentGLS.has(shipmentID))
                    callback.success(MainActivity.shipmentGLS.getString(shipmentID));
                else
                    callback.success("0");
            } else {
                Log.d("[updateTask]", "remove = " + shipmentID);
                if (MainActivity.shipmentGLS.has(shipmentID))
                    MainActivity.shipmentGLS.remove(shipmentID);

                callback.success("");
            }

            // The full map is written as one JSON string on every call, including arrival reads,
            // and commit() writes synchronously.
            SharedPreferences.Editor editor = MainActivity.sp.edit();
            editor.putString("GLS", MainActivity.shipmentGLS.toString());
            editor.commit();

        } catch (JSONException e) {
            callback.error("Exception");
        }
    }

    /**
     * Returns the device list as a JSON array string; a null list from the printer helper becomes
     * error("Error").
     */
    private void getBTDevice(JSONArray args, CallbackContext callback) {
        try {
            JSONArray list = btPrinter.ListBluetoothDevice();
            if (list != null)
                callback.success(list.toString());
            else
                callback.error("Error");
        } catch (Exception err) {
            callback.error("Exception");
        }
    }

    /**
     * Same lookup and responses as getBTDevice, exposed under a second action name.
     */
    private void getDeviceList(JSONArray args, CallbackContext callback) {
        try {
            JSONArray list = btPrinter.ListBluetoothDevice();
            if (list != null)
                callback.success(list.toString());
            else
                callback.error("Error");
        } catch (Exception err) {
            callback.error("Exception");
        }
    }

    /**
     * Argument 0 is the printer address and argument 1 a JSON array encoded as a string, which is
     * parsed before printing.
     */
    private void printBTLabel(JSONArray args, CallbackContext callback) {
        try {
            String mac = args.getString(0);
            JSONArray cmds = new JSONArray(args.getString(1));

            if (mac != null) {
                String rs = btPrinter.PrintLabel(mac, cmds);
                // Success is recognized only by the printer's exact completion message; any other
                // returned text is passed to the web side as the error.
                if (rs.equals("打印标签完成"))
                    callback.success("Sucess");
                else
                    callback.error(rs);
            } else
                callback.error("Error");

        } catch (Exception err) {
            callback.error("Exception");
        }
    }

    private void showBTSetting(JSONArray args, CallbackContext callback) {
        try {
            btPrinter.openBlueToothSetting();
            callback.success("Sucess");
        } catch (Exception err) {
            callback.error("Exception");
        }
    }

    private void getDeviceToken(JSONArray args, CallbackContext callback) {
        try {
            // The push token comes from MainActivity; if it is still null the callback receives
            // null rather than an error.
            System.out.println("[getDeviceToken] deviceToken = " + MainActivity.pushDeviceToken);
            callback.success(MainActivity.pushDeviceToken);
        } catch (Exception err) {
            callback.error("Exception");
        }
    }

    private void getStartArgs(JSONArray args, CallbackContext callback) {
        try {
            // A null pushStartArgs throws here and is reported as error("Exception").
            callback.success(MainActivity.pushStartArgs.toString());
        } catch (Exception err) {
            callback.error("Exception");
        }
    }
    private void getPhoneNumber(JSONArray args, CallbackContext callback) {
        try {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);

            // The empty answer is sent only when none of the three permissions is granted; holding
            // any one of them lets the code try getLine1Number.
            if (ActivityCompat.checkSelfPermission(main, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(main, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(main, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // 权限没开，回调空值
                callback.success("");
                return;
            }
            String phoneNumber = mTelephonyMgr.getLine1Number();


            // Null or empty numbers both come back as "", so the web side sees one empty value for
            // every case where no number is available.
            if (phoneNumber!=null && phoneNumber.length()>0)
                callback.success(phoneNumber);
            else
                callback.success("");
        } catch (Exception err) {
            callback.error("Exception");
        }
    }
    /**
     * ACTION_DIAL opens the dialer with argument 0 prefilled after "tel:", leaving the user to
     * place the call.
     */
    private void goTell(JSONArray args, CallbackContext callback){
        try{
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:"+args.getString(0));
            intent.setData(data);
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }
    private void goAppDetail(JSONArray args, CallbackContext callback){
        try{
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Gingerbread and later use the app details settings screen addressed by package URI;
            // Froyo and earlier open the legacy installed-app component with the package as an
            // extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", main.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", main.getPackageName());
            }
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }

    private void getGpsOpen(JSONArray args, CallbackContext callback) {
        try {
            // Answers 1 when the GPS provider is enabled and 0 otherwise; network-based location
            // is not considered.
            LocationManager locationManager = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
                callback.success(1);
            }else {
                callback.success(0);
            }

        }catch (Exception err) {
            callback.error("Exception");
        }
    }

    private void goSetting_GPS(JSONArray args, CallbackContext callback) {
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Falls back to the general settings screen when no activity handles the location
            // settings action, reusing the same intent and its new-task flag.
            try {
                main.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent.setAction(Settings.ACTION_SETTINGS);
                main.startActivity(intent);
            }
            callback.success(1);
        }catch (Exception err){
            callback.error("Exception");
        }
    }
    /**
     * Argument 0 is a JSON object string whose "url" field is opened with ACTION_VIEW; a missing
     * field yields an empty URI and whatever startActivity then does decides the callback.
     */
    private void getNewRevision(JSONArray args, CallbackContext callback){
        try{
            JSONObject info = new JSONObject(args.getString(0));
            String url = info.optString("url");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }
    private void goBackRun(JSONArray args, CallbackContext callback){
        try{
            // Launching the home category sends the user to the launcher, leaving this app running
            // in the background.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }
    /**
     * Same flow as getNewRevision: the "url" field of the JSON in argument 0 is opened with
     * ACTION_VIEW.
     */
    private void goToQuanTum(JSONArray args, CallbackContext callback){
        try{
            JSONObject info = new JSONObject(args.getString(0));
            String url = info.optString("url");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }
    private void goSetting(JSONArray args,CallbackContext callback){
        try{
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            main.startActivity(intent);
            callback.success("OK");
        }catch (Exception err){
            callback.error("Exception");
        }
    }

    /**
     * 判断程序是否安装
     */
    public boolean isInstallByread(String packageName) {
        // Treats the package as installed when its data directory under /data/data exists.
        return new File("/data/data/" + packageName).exists();
    }

    /**
     * 使用地图进行导航
     */
    public String startMap(String map_pkg, String to, String lat, String lng) {
        // Returns one of three status texts shown to the user: navigation started, data error, or
        // app not installed.
        System.out.println("[startMap] " + map_pkg + " - " + to + " - " + lat + " - " + lng);

        if (isInstallByread(map_pkg)) {
            String goMapUri = null;

            Intent intent = new Intent();

            // Compared by reference, which matches because the JSON wrapper passes the MAP_GAODE
            // and MAP_BAIDU constants themselves.
            if(map_pkg == MAP_GAODE) {
                intent.setPackage(MAP_GAODE);
                intent.setAction(Intent.ACTION_VIEW);
                // The Gaode intent is bound to that package with ACTION_VIEW and carries
                // coordinates only; the destination name is not used.
                goMapUri = "androidamap://navi?sourceApplication=ITMS7&lat=" + lat + "&lon=" + lng + "&dev=0&style=0";
            } else if(map_pkg == MAP_BAIDU) {
                // The Baidu branch sets neither package nor action; the target is carried in the
                // URI, with the destination name URI-encoded as the marker title.
                goMapUri = "baidumap://map/marker?location=" + lat + "," + lng + "&title=" + Uri.encode(to) + "&content=目的地&src=ITMS7#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
            }

            if(goMapUri != null) {
                intent.setData(Uri.parse(goMapUri));
                main.startActivity(intent);
                return "开始导航";
            }

            // Reached when the package exists but matches neither constant, so no URI was built.
            return "数据异常";
        }

        return "程序未安装";
    }
    /**
     * Arguments are destination name, latitude, longitude and the chosen map's display name. A
     * choice other than the two Chinese map names leaves rs empty and still answers success("").
     */
    private void startMap(JSONArray args, CallbackContext callback){
        try{
            String to = args.getString(0);
            String lat = args.getString(1);
            String lng = args.getString(2);
            String select = args.getString(3);
            String rs = "";
            if(select.equals("百度地图")){
                rs = startMap(MAP_BAIDU, to, lat, lng);
            }else if(select.equals("高德地图")){
                rs = startMap(MAP_GAODE, to, lat, lng);
            }
            callback.success(rs);
        }catch (Exception err){
            callback.error("Exception");
        }

    }

    private void printLog(JSONArray args, CallbackContext callback){
        try{
            String fileName = args.getString(0);
            String logText = "";
            // Every argument after the file name becomes one line, e.g. ["a.log", "x", "y"] writes
            // "x\ny\n".
            for(int i = 1; i < args.length(); i++){
                logText += args.getString(i) + "\n";
            }
            if(fileName != null && logText != ""){
                FileUtil.writeFile(fileName,logText);
                // Answers 1 after handing the text to FileUtil.writeFile; whether it appends or
                // overwrites is decided there.
                callback.success(1);
            }else {
                callback.success(0);
            }
        }catch (Exception er){
            callback.error("Exception");
        }
    }

    private void isExists(JSONArray args, CallbackContext callback){
        try{
            String fileName = args.getString(0);
            // Argument 0 is used as a path as given; the answer is 1 if it exists and 0 otherwise.
            File fs = new File(fileName);
            if(fs.exists()){
                callback.success(1);
            }else {
                callback.success(0);
            }
        }catch (Exception er){
            callback.error("Exception");
        }
    }

    private void delFile(JSONArray args, CallbackContext callback){
        try{
            String fileName = args.getString(0);
            File fs = new File(fileName);
            // Answers 0 for a missing path, so the web side cannot tell "not there" from "deletion
            // failed".
            if(!fs.exists()){
                callback.success(0);
                return;
            }

            // Files and directories go through separate FileUtil helpers; each helper's boolean
            // becomes 1 or 0.
            if(fs.isFile()){
                if(FileUtil.deleteFile(fileName)){
                    callback.success(1);
                }else {
                    callback.success(0);
                }
            }else {
                if(FileUtil.deleteDirectory(fileName)){
                    callback.success(1);
                }else {
                    callback.success(0);
                }
            }
        }catch (Exception er){
            callback.error("Exception");
        }
    }

    private void speak(JSONArray args, CallbackContext callback){
        try{
            String text = args.getString(0);
            // Empty text answers 0 without calling the speech engine; otherwise the text is queued
            // on MainActivity and 1 is returned immediately.
            if(text != null && !text.isEmpty()){
                MainActivity.instance.speak(text);
                callback.success(1);
            }else {
                callback.success(0);
            }
        }catch (Exception err){
            callback.error("Exception");
        }
    }

    /**
     * Argument 0 is the key and argument 1 the second key; start proceeds when the key is non-null
     * and the second key is not empty.
     */
    private void blockStart(JSONArray args,CallbackContext callback){
        try{
            String key = args.getString(0);
            String yskey = args.getString(1);

            if(key != null && !"".equals(yskey)){
                // The callback is handed to the business helper, which reports the outcome itself.
                block.start(key,yskey,callback);
            }else {
                callback.success(0);
            }
        }catch (Exception err){
            callback.error("Exception");
        }
    }

    private void blockStop(JSONArray args,CallbackContext callback){
        try{
            // Answers 1 once stop() returns without throwing.
            block.stop();
            callback.success(1);
        }catch (Exception err){
            callback.error("Exception");
        }
    }
}
