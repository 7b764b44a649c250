/*
 * Runs the lock business flow as a process-wide singleton: start() launches a worker thread that
 * fetches a signed device list over HTTP, turns it into MAC addresses and posts the outcome to
 * mHandler. The handler either hands the MACs to BloockInterface and reports success, or reports
 * an empty list or network error and calls stop(). Results from BloockInterface reach the app's
 * E6BloockListener through mBloockListener. stop() halts BloockInterface and clear() drops the
 * singleton, so the next the() builds a fresh instance. Setters must run before start(), because
 * the worker reads the app key and secret.
 */
package com.beldalin.library.bloockbusiness.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beldalin.library.bloock.api.BloockInterface;
import com.beldalin.library.bloock.listener.BloockListener;
import com.beldalin.library.bloock.model.BloockModel;
import com.beldalin.library.bloock.utils.DateUtils;
import com.beldalin.library.bloockbusiness.api.E6BloockInterface;
import com.beldalin.library.bloockbusiness.constants.E6BloockConstants;
import com.beldalin.library.bloockbusiness.constants.HttpConstants;
import com.beldalin.library.bloockbusiness.listener.E6BloockListener;
import com.beldalin.library.bloockbusiness.model.HttpResponseModel;
import com.beldalin.library.bloockbusiness.model.LocationModel;
import com.beldalin.library.bloockbusiness.utils.MD5Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class E6BloockCore {
    private static final String TAG = "E6BloockCore";
    /**
     * Shared instance; clear() sets it back to null, so the next the() creates a new object with
     * fresh lists, a new location model and logging off.
     */
    private static E6BloockCore mCore;
    private Context mContext;
    private E6BloockListener mListener;
    private String mAppKey;
    private String mSecret;
    /**
     * Gates printd, printi and printw only; direct Log.d calls ignore it.
     */
    private boolean mIsShowLog;
    private LocationModel mlocationModel;
    /**
     * MAC addresses handed to BloockInterface; rebuilt from mListSource by checkListMac and kept
     * as the same list object, so callers of getListMac see later changes.
     */
    private List<String> mListMac;
    /**
     * Devices parsed from the list response; replaced only when a successful response carries a
     * non-empty array, otherwise earlier contents stay.
     */
    private List<com.beldalin.library.bloockbusiness.model.BloockModel> mListSource;
    /**
     * Message codes sent from the worker thread to mHandler.
     */
    private static final int MSG_GET_BLOOCK =100;
    private static final int MSG_HTTP_ERROR = 200;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this core, and handleMessage runs there rather than on the worker thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mListener == null) return; // 已停止，不再回调
            switch (msg.what) {
                case MSG_GET_BLOOCK: {
                    // A non-empty MAC list starts BloockInterface with it and reports
                    // GET_BLOOCK_SUCCESS (1001); an empty one reports BLOOCK_LIST_NULL (1002) and
                    // stops.
                    if (mListMac.size() > 0) {
                        BloockInterface.start(mContext, mListMac, mBloockListener);
                        mListener.onBloockResult(E6BloockInterface.GET_BLOOCK_SUCCESS, "");
                    } else {
                        mListener.onBloockResult(E6BloockInterface.BLOOCK_LIST_NULL, "");
                        // Runs after the callback because stop() clears mListener.
                        stop();
                    }
                }
                break;
                // Only an empty HTTP result leads here; a body that parses as a failure still goes
                // through MSG_GET_BLOOCK with whatever list is left.
                case MSG_HTTP_ERROR:{
                    mListener.onBloockResult(E6BloockInterface.INTERNET_ERROR,"");
                    // Called after reporting, since stop() nulls the listener that the callback
                    // needs.
                    stop();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Relays each BloockInterface result to the app listener with the MAC; once stop() has cleared
     * the listener, results are dropped.
     */
    private BloockListener mBloockListener = new BloockListener() {
        @Override
        public void onBloockResult(int result, String mac, String message) {
            printd("result:" + result + " mac:" + mac);
            if (mListener != null) mListener.onBloockResult(result, mac);
        }

        @Override
        public void onBloockSuccess(BloockModel bloockModel) {
            // Logs through Log.d directly, so this line appears even when debug mode is off.
            Log.d(TAG, "onBloockSuccess." + bloockModel.toString());
        }
    };

    public E6BloockCore() {
        initData();
    }

    /**
     * Called from the constructor so the location model and both lists are never null on a new
     * instance.
     */
    private void initData(){
        mlocationModel =new LocationModel();
        mListMac = new ArrayList<>();
        mListSource = new ArrayList<>();
    }
    /**
     * Lazily creates the shared instance on first use or after clear().
     */
    public static E6BloockCore the() {
        if (mCore == null) {
            mCore = new E6BloockCore();
        }
        return mCore;
    }

    /**
     * <p/>
     * 业务流程入口
     */
    public void start() {
        // Each call starts a new thread for the HTTP request; the outcome returns through
        // mHandler.
        new Thread(mRunnableGetBloock).start();
    }

    private Runnable mRunnableGetBloock =new Runnable() {
        @Override
        public void run() {
            // An empty string means the request threw or returned nothing.
            String httpResult =requestGetBooockList();
            printd("httpResult:  "+httpResult);
            // Parsing and MAC rebuilding finish before the message is posted, so the handler reads
            // the updated mListMac.
            if(!TextUtils.isEmpty(httpResult)){
                dealBloockListData(httpResult);
                checkListMac();
                mHandler.sendEmptyMessage(MSG_GET_BLOOCK);
            }else {
                mHandler.sendEmptyMessage(MSG_HTTP_ERROR);
            }
        }
    };
    /**
     * 设置位置信息 lon和lat要么都设置 否则都不设置
     *
     * @param lon 经度
     * @param lat 纬度
     */
    public void setLocation(double lon, double lat) {
        // Recreates the model if absent; both coordinates are stored together.
        if(mlocationModel==null){
            mlocationModel =new LocationModel();
        }
        mlocationModel.setLat(lat);
        mlocationModel.setLon(lon);
    }

    /**
     * 停止业务流程
     */
    public void stop() {
        // Stops the Bluetooth side first, then drops this core's state; later API calls reach a
        // new instance.
        printi("Core is stop");
        BloockInterface.stop();
        clear();
    }

    /**
     * 清空数据
     */
    public void clear() {
        printi("Core is clear");
        // Location and debug mode set on this object do not carry over, because after mCore is
        // nulled the next the() returns a new instance with defaults.
        mContext = null;
        mCore = null;
        mListener = null;
        mAppKey = null;
    }

    public void printd(String msg) {
        if (mIsShowLog) {
            Log.d(TAG, msg);
        }
    }

    public void printi(String msg) {
        if (mIsShowLog) {
            Log.i(TAG, msg);
        }
    }

    public void printw(String msg) {
        if (mIsShowLog) {
            Log.w(TAG, msg);
        }
    }

    /**
     * Copies the MAC of every parsed device, in order and with duplicates, into mListMac; an empty
     * source leaves mListMac empty, which the handler reports as BLOOCK_LIST_NULL.
     */
    private void checkListMac(){
        ArrayList<String> listMac = new ArrayList<>();
        for(com.beldalin.library.bloockbusiness.model.BloockModel bm: mListSource){
            listMac.add(bm.getMac());
        }
        mListMac.clear();
        if(listMac.size()>0){
            for(String mac: listMac){
                mListMac.add(mac);
            }
        }
    }

    /**
     * Returns the id of the first device whose MAC matches, or an empty string when none does;
     * used as the report's dataTerminalId.
     */
    private String getDataIdByMac(String mac){
        for(com.beldalin.library.bloockbusiness.model.BloockModel bm: mListSource){
            if(bm.getMac().equals(mac)){
                return bm.getId();
            }
        }
        return "";
    }
    /**
     * Both overloads call mListener without a check, so they need a listener set, that is, between
     * start and stop.
     */
    public void onBloockResult(int result) {
        mListener.onBloockResult(result, "");
    }

    public void onBloockResult(int result, String mac) {
        mListener.onBloockResult(result, mac);
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
    public void setAppKey(String appKey) {
        this.mAppKey =appKey;
    }
    public void setSecret(String secret) {
        this.mSecret =secret;
    }

    public E6BloockListener getListener() {
        return mListener;
    }

    public void setListener(E6BloockListener listener) {
        this.mListener = listener;
    }

    public void setIsShowLog(boolean isShow) {
        this.mIsShowLog = isShow;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getListMac() {
        return mListMac;
    }

    /**
     * Replaces the contents in place, so a list obtained earlier from getListMac reflects the new
     * MACs.
     */
    public void setListMac(List<String> macs) {
        mListMac.clear();
        for(int i=0;i<macs.size();i++){
            mListMac.add(macs.get(i));
        }
    }

    /**
     * Builds a signed GET query and returns the response body with lines joined without
     * separators, or an empty string on any exception.
     */
    private String requestGetBooockList() {
        printi("requestGetBooockList");
        String result = "";
        try {
            StringBuffer sb =new StringBuffer();
            sb.append(UrlHelper.getBloockList());
            sb.append("?appkey="+mAppKey);
            sb.append("&deviceType="+ E6BloockConstants.DEVICE_TYPE);
            sb.append("&sdkVersion="+E6BloockConstants.SDK_VERSION);
            // Keeps the last path segment with its slash; for the path ending in
            // /queryBluetoothElock, method is "/queryBluetoothElock".
            String method = UrlHelper.getBloockList().substring(UrlHelper.getBloockList().lastIndexOf('/'));
            sb.append("&method="+method);
            // 签名与请求参数必须使用同一时间戳
            String timestamp = DateUtils.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis());
            sb.append("&timestamp="+ timestamp);
            sb.append("&format="+E6BloockConstants.HTTP_FORMAT);
            // Signature input is the secret, each parameter name followed by its value in
            // alphabetical name order, then the secret again; e.g. app key k gives
            // secret+"appkeyk"+"deviceType4"+"formatjson"+"method/queryBluetoothElock"+"sdkVersion1"+"timestamp"+timestamp+secret.
            String sign = mSecret+ HttpConstants.APP_KEY+mAppKey+HttpConstants.DEVICE_TYPE+ E6BloockConstants.DEVICE_TYPE+HttpConstants.FORMAT+E6BloockConstants.HTTP_FORMAT
                            +HttpConstants.METHOD+method+HttpConstants.SDK_VERSION+E6BloockConstants.SDK_VERSION
                            +HttpConstants.TIMESTAMP+timestamp+mSecret;
            // The hash from MD5Util is upper-cased before it is appended as the last query
            // parameter.
            sb.append("&sign="+MD5Util.str2MD5(sign).toUpperCase());
            URL url = new URL(sb.toString());
            printd("HttpConnecttion:  "+url.toString());
            // 打开连接
            HttpURLConnection httpConn= (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Type",E6BloockConstants.HTTP_REQUEST_PROPERTY);
            httpConn.setRequestMethod(E6BloockConstants.HTTP_METHOD_GET);
            httpConn.setConnectTimeout(E6BloockConstants.HTTP_CONNECT_TIME_OUT);
            httpConn.setReadTimeout(E6BloockConstants.HTTP_READ_TIME_OUT);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // Opens the output stream and closes it without writing, so nothing is sent as a body.
            PrintWriter printWriter = new PrintWriter(httpConn.getOutputStream());
            // flush输出流的缓冲
            printWriter.flush();
            printWriter.close();
            // 定义BufferedReader输入流来读取URL的响应
            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

            String line;
            // Appends each line without its line break, so a multi-line body becomes one string.
            while ((line = in.readLine()) != null) {
                result += line;
            }
            in.close();
        } catch (Exception e) {
            printd("HttpConnecttion " + e.toString());
            printw("Internet error.");
        }
        if (result.equals("")) {
            printd("Getting bloock data result is null.");
        }
        return result;
    }
    /**
     * Uses the two-argument HttpResponseModel form whose array is then read with getArray; on
     * failure only the message is logged and mListSource is left unchanged.
     */
    private void dealBloockListData(String arrayData){
        HttpResponseModel model = new HttpResponseModel(arrayData,true);
        if(model.isSuccess()){
            JSONArray jar = model.getArray();
            // An empty array keeps the previous mListSource instead of clearing it.
            if(jar.length()>0){
                mListSource = com.beldalin.library.bloockbusiness.model.BloockModel.createListByJson(jar);
            }

        }else {
            printw(model.getMsg());
        }
    }
    /**
     * Posts one operation record as JSON shaped {"param":[{operateType, operateTime, commids,
     * dataTerminalId, lon, lat}]} and returns the joined response body, or an empty string on
     * failure.
     */
    private String requestReportEvent(String mac, int type) {
        printi("requestReportEvent");
        String result = "";
        try {
            URL url = new URL(UrlHelper.getReportEvent());
            printd("HttpConnecttion:  "+url.toString());
            // 打开连接
            HttpURLConnection httpConn= (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Type",E6BloockConstants.HTTP_REQUEST_PROPERTY);
            httpConn.setRequestMethod(E6BloockConstants.HTTP_METHOD_POST);
            httpConn.setConnectTimeout(E6BloockConstants.HTTP_CONNECT_TIME_OUT);
            httpConn.setReadTimeout(E6BloockConstants.HTTP_READ_TIME_OUT);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            JSONObject jo = new JSONObject();
            JSONObject jobItem = new JSONObject();
            jobItem.put(HttpConstants.OPERATE_TYPE,type);
            jobItem.put(HttpConstants.OPERATE_TIME,DateUtils.formatDateYYYYMMDDHHMMSS(System.currentTimeMillis()));
            jobItem.put(HttpConstants.COMMIDS,mac);
            // The terminal id comes from the last parsed device list; an unknown MAC sends an
            // empty string.
            jobItem.put(HttpConstants.DATA_TERMINAL_ID,getDataIdByMac(mac));
            // Uses the coordinates last passed to setLocation on this instance.
            jobItem.put(HttpConstants.LON,mlocationModel.getLon());
            jobItem.put(HttpConstants.LAT,mlocationModel.getLat());
            JSONArray jar = new JSONArray();
            jar.put(jobItem);
            jo.put(HttpConstants.PARAM, jar);
            printd("params:"+jo.toString());
            PrintWriter printWriter = new PrintWriter(httpConn.getOutputStream());
            printWriter.print(jo.toString());
            printWriter.flush();
            printWriter.close();
            // 定义BufferedReader输入流来读取URL的响应
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpConn.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }

            in.close();
        } catch (Exception e) {
            printw("HttpConnecttion" + e.toString());
            printw("Internet error.");
        }
        if (result.equals("")) {
            printw("report event result is null.");
        }
        return result;
    }

    private void dealReportData(String result){
        // The outcome is only logged; nothing is passed to the app listener.
        HttpResponseModel model = new HttpResponseModel(result);
        if(model.isSuccess()){
            printd("report success");
        }else {
            printw(model.getMsg());
        }
    }


    /**
     * Posts a flat JSON object with the MAC as equipCode, the error code and the current location;
     * operateType and operateUserId are always 0.
     */
    private String requestUploadErrorLog(int errorCode, String mac, String filePath) {
        printi("requestUploadErrorLog");
        String result = "";
        try {
            URL url = new URL(UrlHelper.getSaveErrorLog());
            printd("HttpConnecttion:  "+url.toString());
            // 打开连接
            HttpURLConnection httpConn= (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Type",E6BloockConstants.HTTP_REQUEST_PROPERTY);
            httpConn.setRequestMethod(E6BloockConstants.HTTP_METHOD_POST);
            httpConn.setConnectTimeout(E6BloockConstants.HTTP_CONNECT_TIME_OUT);
            httpConn.setReadTimeout(E6BloockConstants.HTTP_READ_TIME_OUT);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            JSONObject jo = new JSONObject();
            jo.put(HttpConstants.EQUIP_CODE,mac);
            jo.put(HttpConstants.ERROR_CODE,errorCode);
            jo.put(HttpConstants.LON,mlocationModel.getLon());
            jo.put(HttpConstants.LAT,mlocationModel.getLat());
            jo.put(HttpConstants.OPERATE_TYPE,0);
            jo.put(HttpConstants.OPERATE_USER_ID,0);

            printd("params:"+jo.toString());
            PrintWriter printWriter = new PrintWriter(httpConn.getOutputStream());
            printWriter.print(jo.toString());
            printWriter.flush();
            printWriter.close();
            // 定义BufferedReader输入流来读取URL的响应
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(httpConn.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                result += line;
            }

            in.close();
        } catch (Exception e) {
            printw("HttpConnecttion" + e.toString());
            printw("Internet error.");
        }
        if (result.equals("")) {
            printw("report log result is null.");
        }
        return result;
    }

    private void dealUploadLogData(String result){
        HttpResponseModel model = new HttpResponseModel(result);
        if(model.isSuccess()){
            printd("report log success");
        }else {
            printw(model.getMsg());
        }
    }
    /**
     * Runs an event report on its own thread; request, logging and parsing all happen there.
     */
    private class ThreadReportEvent extends Thread {
        private String mac;
        private int operateType;

        public ThreadReportEvent(String mac, int operateType) {
            this.mac = mac;
            this.operateType = operateType;
        }

        @Override
        public void run() {
            String resultReportData = requestReportEvent(mac, operateType);
            printd("resultUnlockData:  "+resultReportData);
            dealReportData(resultReportData);
        }
    }

    /**
     * Same pattern for an error-log upload, carrying the result code and MAC.
     */
    private class ThreadUploadLog extends Thread {
        private String mac;
        private String log;
        private int resultCode;

        public ThreadUploadLog(int resultCode, String mac, String log) {
            this.mac = mac;
            this.log = log;
            this.resultCode = resultCode;
        }

        @Override
        public void run() {
            String resultLogData = requestUploadErrorLog(resultCode, mac, log);
            printd("resultLogData:  "+resultLogData);
            dealUploadLogData(resultLogData);
        }
    }
}
