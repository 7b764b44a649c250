/*
 * Foreground Android service that, on each start, records one position for the driver's track and
 * uploads every point the server has not yet accepted. onStartCommand reloads pending points from
 * GPS_LIST and the speed-sample window from WAY_LIST. It then builds a point from
 * ClientApplication's phone GPS fix if that fix is recent enough; otherwise it starts a Baidu
 * request whose result arrives in uploadBDLocation. Both paths end in updateTask, which runs the
 * geofence check, estimates speed, may change ClientApplication's sampling interval, and posts the
 * list. The wake and Wi-Fi locks taken at start are released when that request finishes or the
 * service is destroyed.
 */
package com.galrifen.Tmsp7.baidulocation.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.google.gson.reflect.TypeToken;
import com.galrifen.Tmsp7.MainActivity;
import com.galrifen.Tmsp7.R;
import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.bgservice.AutoTrackListModel;
import com.galrifen.Tmsp7.bgservice.ResponseModel;
import com.galrifen.Tmsp7.baidulocation.util.BDLocationCallback;
import com.galrifen.Tmsp7.baidulocation.util.BDLocationUtil;
import com.galrifen.Tmsp7.baidulocation.util.Convert;
import com.galrifen.Tmsp7.baidulocation.util.FileUtil;
import com.galrifen.Tmsp7.baidulocation.util.ServerProxyImpl;
import com.galrifen.Tmsp7.baidulocation.util.Util;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives Baidu results through BDLocationCallback.uploadBDLocation, which BDLocationUtil calls
 * once this instance is registered in onCreate.
 */
public class AutoTrackService extends Service implements BDLocationCallback{

	private Context mContext;
	private LocationClient mLocationClient;
	/**
	 * Points not yet accepted by the server. The whole list is sent on each upload, and it is
	 * cleared only when the response has IsPass set.
	 */
	private List<AutoTrackListModel> mLocationList;
	/**
	 * Speed-sample window. updateTask trims it to the two newest points and saves it to WAY_LIST,
	 * so checkSpeed still has a previous point after a restart.
	 */
	private List<AutoTrackListModel> speedLocList;
	private ServerProxyImpl mProxy;
	private SharedPreferences mShare;
	private BDLocationUtil baiduLocationUtil;
	/**
	 * Set by startBaiduLocation and cleared by the first uploadBDLocation call, so only one Baidu
	 * callback per request can become a track point.
	 */
	private boolean isRequest = false;
	private PowerManager.WakeLock wakeLock = null;//声明一个 电源锁
	/**
	 * Static switch read by updateTask to decide whether checkRail runs for each new point.
	 */
	public static boolean isCheckRail = true;
	private WifiManager.WifiLock wifiLock = null;//WiFi锁
	private FileUtil file;
	KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Both files hold AutoTrackListModel JSON strings joined by ";", which onStartCommand splits
	 * and parses back.
	 */
	private static final String GPS_LIST = "GpsList.txt";
	public static final String WAY_LIST = "WayList.txt";
	private String type;
	private String locationStr = "";
	/**
	 * Built once in onCreate and passed to startForeground on every start command.
	 */
	public static Notification notification;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("test==", "AutoTrackService onCreate");
		mContext = this;
		file = new FileUtil();
		mProxy = new ServerProxyImpl(mContext);
		// Reuses ClientApplication's cached list when it holds points; otherwise the service
		// starts with an empty list.
		if( ClientApplication.getInstance().getmLocationList() == null || 
				ClientApplication.getInstance().getmLocationList().size() == 0){
			mLocationList = new ArrayList<AutoTrackListModel>();
		} else {
			mLocationList = ClientApplication.getInstance().getmLocationList();
		}
		// BDLocationUtil owns the LocationClient; this service keeps a reference to start and stop
		// it directly.
		baiduLocationUtil = new BDLocationUtil(this);
		baiduLocationUtil.setValueListener(this);
		mLocationClient = baiduLocationUtil.mLocationClient;
		
		// 前台服务通知
		Notification.Builder builder = new Notification.Builder(this).setAutoCancel(true)
				.setContentTitle("云iTms正在运行中")
				.setContentText("请保持GPS/网络畅通，小心驾驶……")
				.setContentIntent(null)
				.setSmallIcon(R.drawable.icon).setWhen(System.currentTimeMillis());
		// Has no content intent, so tapping it opens nothing; it only satisfies the
		// foreground-service requirement.
		notification = builder.build();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("[AutoTrackService]", " onStartCommand -----------------------");
		
		// The locks are taken before any work. Every exit path (onPostExecute, uploadBDLocation's
		// rejected branch, onDestroy) releases both.
		acquireWakeLock();
		acquireWifiLock();
		
		startForeground(1, notification);
		// restore cached positions
		try{
			// Clearing first makes GPS_LIST the only source of pending points on each start. A
			// null parse skips only that entry; an exception abandons the remaining entries and is
			// only logged.
			mLocationList.clear();
			String gpsList = file.readFileSdcardFile(GPS_LIST);
			Log.d("[AutoTrackService]", "readFileSdcardFile = " + gpsList);
			if(gpsList != null && gpsList.length()>0){
				String[] sourceStrArray = gpsList.split(";");
				if( sourceStrArray != null && sourceStrArray.length > 0){
					for(int i = 0; i<sourceStrArray.length;i++){
						// Gson needs a reflected Type, and the anonymous TypeToken subclass
						// provides it for JsonToObject.
						Type baseType = new TypeToken<AutoTrackListModel>() {}.getType();
						AutoTrackListModel model = (AutoTrackListModel) Convert.JsonFuction.JsonToObject(sourceStrArray[i], baseType);
						if(model != null){
							Log.d("[AutoTrackService]", "model[" + i + "] = " + model.getGPS_DATE() + " / " + model.getLONGITUDE() + " / " + model.getLATITUDE() );
							mLocationList.add(model);
						}else{
							Log.d("[AutoTrackService]", "model[" + i + "] = null");
						} 
					}
				}
			}
		}catch(Exception e){
			Log.d("[AutoTrackService]", "readFileSdcardFile = Exception");
		}
		
		try{
			// Recreated on each start, so the window holds only what WAY_LIST stored, which is at
			// most two points.
			speedLocList = new ArrayList<AutoTrackListModel>(); 
			String wayList = file.readFileSdcardFile(WAY_LIST);
			if(wayList != null && wayList.length()>0){
				String[] sourceStrArray = wayList.split(";");
				if( sourceStrArray != null && sourceStrArray.length > 0){
					for(int i = 0; i<sourceStrArray.length;i++){
						Type baseType = new TypeToken<AutoTrackListModel>() {}.getType();
						AutoTrackListModel model = (AutoTrackListModel) Convert.JsonFuction.JsonToObject(sourceStrArray[i], baseType);
						if(model != null){
							Log.d("[GPS]", "model[" + i + "] = " + model.getGPS_DATE() + " / " + model.getLONGITUDE() + " / " + model.getLATITUDE() );
							speedLocList.add(model);
						}else{
							Log.d("[GPS]", "model[" + i + "] = null");
						} 
					}
				}
			}
		}catch(Exception e){
			Log.d("[GPS]", "readFileSdcardFile = Exception");
		}
		final Location location = ClientApplication.getInstance().getLocation();
		
		Log.d("[GPS]", ClientApplication.getInstance().getLbsTime()+"===GPS");
		// Uses the phone fix only if it is younger than the current sampling interval. For
		// example, with an interval of 60000 ms, a fix taken 20000 ms ago is used directly, while
		// one taken 90000 ms ago triggers a Baidu request instead.
		if ((location != null) && ((System.currentTimeMillis() - location.getTime()) < ClientApplication.Auto_RunTime)) {
			// Converts WGS-84 coordinates to Baidu's system. Index 0 holds latitude and index 1
			// holds longitude.
			final double[] bdLocation = BDLocationUtil.wgs2bd(location.getLatitude(), location.getLongitude());
			
			String latitude = String.valueOf(bdLocation[0]);// 纬度
			String longitude = String.valueOf(bdLocation[1]); // 经度
			Log.d("[GPS]", " >>> wgs2bd(" + location.getLatitude() + ", " + location.getLongitude() + ")");
			Log.d("[GPS]", " <<< wgs2bd(" + latitude + ", " + location.getLongitude() + ")");
			
			AutoTrackListModel mTrackModel = new AutoTrackListModel();
			mTrackModel.setGPS_DATE(Util.getGpsTime(location.getTime()));
			Log.d("gpsDatetimeCurrentTime", Util.getGpsTime(location.getTime()));
			// Bearing is truncated to whole degrees. IS_GPS_POSITION 1 marks a phone-GPS point;
			// setBDLocation uses 0.
			mTrackModel.setHDG((int)location.getBearing());//朝向
	        mTrackModel.setLATITUDE(latitude);
	        mTrackModel.setLONGITUDE(longitude);
	        mTrackModel.setADDRESS("");
	        mTrackModel.setIS_GPS_POSITION(1);
	        String p = ClientApplication.getInstance().getUserName();
	        // A missing user name becomes "", so the uploaded PHONE_NO is never null.
	        if(p == null){p = "";}
	        mTrackModel.setPHONE_NO(p);
	        mTrackModel.setVEHICLE_SPEED(location.getSpeed());
	        mTrackModel.setVEHICLE_ENGINE(1);
	        mTrackModel.setVEHICLE_MILE(1.0);
	        String relayTime = ClientApplication.getInstance().getRelayTime();
	        if(relayTime == null){
	        	relayTime = "";
	        }
	        mTrackModel.setRELAY_TIME(relayTime);
	        Log.d("test==", "上传一条GPS定位信息");
	        // Stamps the time of the last recorded position before the asynchronous upload starts.
	        ClientApplication.getInstance().setLbsTime(System.currentTimeMillis());
	        updateTask(mTrackModel);
		} else {
			// Asynchronous: the result arrives later in uploadBDLocation, and the locks stay held
			// until then.
			startBaiduLocation();
		}
		return super.onStartCommand(intent, Service.START_FLAG_RETRY, startId);
	}
	
	/**
	 * isRequest is set after requestLocation; uploadBDLocation checks it to accept the reply.
	 */
	private void startBaiduLocation(){
        mLocationClient.start();
        mLocationClient.requestLocation();
        isRequest = true;
	}
	
	/**
	 * The null checks let this run from every teardown path, including when onCreate set nothing.
	 */
	private void stopBaiduLocation(){
		if(baiduLocationUtil != null){
			baiduLocationUtil.stopRequestLocation();
		}
		if (mLocationClient != null){
	        mLocationClient.stop();
        }
	}

	/**
	 * 由百度定位结果生成轨迹点
	 */
	public static AutoTrackListModel setBDLocation(BDLocation bdLocation){
		AutoTrackListModel mTrackModel = new AutoTrackListModel();
		
		mTrackModel.setGPS_DATE(bdLocation.getTime());
		Log.d("gpsDatetimeCurrentTime", bdLocation.getTime() + "====");
		mTrackModel.setLONGITUDE(bdLocation.getLongitude() + "");
		mTrackModel.setLATITUDE(bdLocation.getLatitude() + "");
		String p = ClientApplication.getInstance().getUserName();		
		if(p == null){p = "";}	
		mTrackModel.setPHONE_NO(p);
		mTrackModel.setVEHICLE_SPEED(bdLocation.getSpeed());// 速度
		mTrackModel.setADDRESS(bdLocation.getAddrStr());// 地址
		mTrackModel.setIS_GPS_POSITION(0);
		mTrackModel.setVEHICLE_ENGINE(1);
		mTrackModel.setVEHICLE_MILE(1.0);
		mTrackModel.setHDG(1);//朝向
		String relayTime = ClientApplication.getInstance().getRelayTime();
        if(relayTime == null){
        	relayTime = "";
        }
		mTrackModel.setRELAY_TIME(relayTime);
		return mTrackModel;
	}

	@Override
	public void uploadBDLocation(BDLocation location) {
		boolean isOver = false;
		if (isRequest) {
			isRequest = false;
			String membtime = "";
			if(ClientApplication.getInstance().memberLoc != null){
				membtime = ClientApplication.getInstance().memberLoc.getTime();
			}
		    if ((location != null) && !location.getTime().equals(membtime) &&!(location.getLatitude() == 0.0 || location.getLongitude() == 0.0)) {
		    	ClientApplication.getInstance().setLbsTime(System.currentTimeMillis());
				ClientApplication.getInstance().memberLoc = location;
				locationStr = location.getAddrStr();
				updateTask(setBDLocation(location));
		    } else {
		    	isOver = true;
		    }
		} else {
			isOver = true;
		}
		if (isOver) {
			stopBaiduLocation();
			releaseWifiLock();
			releaseWakeLock();
		}
	}
	
	/**
	 * Computes speed from the two newest window points: distance from Util.getDistance divided by
	 * seconds between their GPS_DATE strings, times 3600. For example, a distance of 0.5 over 30 s
	 * gives 0.5 / 30 * 3600 = 60 distance units per hour. The result can also switch
	 * ClientApplication's sampling interval.
	 */
	public double checkSpeed(){
		double speed = 0.0;
		Log.d("[GPS]", "speedLocList = " + speedLocList.size());
		if(speedLocList.size() > 1){
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long time = 0;
			AutoTrackListModel model1 = speedLocList.get(speedLocList.size() - 2);
			AutoTrackListModel model2 = speedLocList.get(speedLocList.size() - 1);
			Double Longitude = Double.valueOf(model1.getLONGITUDE());
			Double Latitude = Double.valueOf(model1.getLATITUDE());
			Double Longitude2 = Double.valueOf(model2.getLONGITUDE());
			Double Latitude2 = Double.valueOf(model2.getLATITUDE());
			Log.d("[GPS]", "model1 = " + model1.getGPS_DATE() + " | " + Longitude + "," + Latitude);
			Log.d("[GPS]", "model2 = " + model2.getGPS_DATE() + " | " + Longitude2 + "," + Latitude2);
			double way = Util.getDistance(Longitude, Latitude, Longitude2, Latitude2);
			Log.d("[GPS]", "way = " + way);
			
			try {
	            // 获得两个时间的毫秒时间差异
	            long diff = df.parse(model2.getGPS_DATE()).getTime() - df.parse(model1.getGPS_DATE()).getTime();
	            // The day, hour, minute and second parts feed only the log. Only the whole-second
	            // difference in time is used.
	            long day = diff / (1000 * 60 * 60 * 24);
	            long hour = diff / (1000 * 60 * 60) - 24 * day;
	            long min = Math.abs((diff / (1000 * 60) - 24 * day * 60) - 60 * hour);
	            long s = Math.abs((diff / (1000) - 24 * day * 60 * 60 - 60 * hour * 60) - 60 * min);
	            Log.d("[GPS]", "time = " + min + "." + s);
	            time = diff / 1000;
	        } catch (Exception e) {
	        	// A date that fails to parse leaves time at 0, which keeps speed at 0.0.
	        	Log.d("[GPS]", "time = Exception");
	        }
			// Zero distance or non-positive elapsed time leaves speed at 0.0 rather than dividing.
			if(way > 0.0 && time > 0){
				speed = (way / time)*60.0*60.0;
			}
			Log.d("[GPS]", "speed = " + speed);
			// In fast mode, a speed below Auto_Stop or above Auto_Speed switches to slow mode. In
			// slow mode, a speed strictly between the two switches to fast. A speed exactly at
			// either bound keeps the current mode.
			switch(ClientApplication.Auto_RunTime){
				case ClientApplication.Auto_RunTime_Fast:
					if(speed < ClientApplication.Auto_Stop || speed > ClientApplication.Auto_Speed){
						Log.d("[GPS]", "Auto_RunTime = Auto_RunTime_Slow");
						ClientApplication.Auto_RunTime = ClientApplication.Auto_RunTime_Slow;
						// Restarts the alarm and the location sources. The alarm is restarted from
						// a background thread only after sleeping the new interval, so the next
						// run follows the new pace.
						ClientApplication.getInstance().stopAlarmManager();
						ClientApplication.getInstance().startPhoneGpsLocation();
						ClientApplication.getInstance().initBDLocationUtil(ClientApplication.getInstance());
						new Thread(new Runnable() {
        		            public void run() {
        		                try {  
        		                    Thread.sleep(ClientApplication.Auto_RunTime);
        		                    ClientApplication.getInstance().startAlarmManager();
        		                }catch (Exception e){}
        		            }
        		        }).start();
					}
					break;
				case ClientApplication.Auto_RunTime_Slow:
					if(speed>ClientApplication.Auto_Stop && speed < ClientApplication.Auto_Speed){
						Log.d("[GPS]", "Auto_RunTime = Auto_RunTime_Fast");
						ClientApplication.Auto_RunTime = ClientApplication.Auto_RunTime_Fast;
						ClientApplication.getInstance().stopAlarmManager();
						ClientApplication.getInstance().startPhoneGpsLocation();
						ClientApplication.getInstance().initBDLocationUtil(ClientApplication.getInstance());
						new Thread(new Runnable() {
        		            public void run() {
        		                try {  
        		                    Thread.sleep(ClientApplication.Auto_RunTime);
        		                    ClientApplication.getInstance().startAlarmManager();
        		                }catch (Exception e){}
        		            }
        		        }).start();
					}
					break;
				default:
					break;
			}
		}
		return speed;
	}

	/**
	 * Compares the previous saved position and the current one against each fence in
	 * ClientApplication.railList. Matching events are sent in one batch, and the fence list is
	 * then refreshed from the server when it is due. It reads and writes through
	 * MainActivity.instance, so that activity must exist.
	 */
	public void checkRail(AutoTrackListModel autoTrackListModel){
		
		SharedPreferences sp = MainActivity.instance.getSharedPreferences("RAIL", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		AutoTrackListModel lastPos = null;//上一个坐标点
		// "0" is the default when no position has been saved yet, which leaves lastPos null.
		String lat = sp.getString("POS_LAT", "0");//如果存在上次坐标点则在共享偏好设置中获取上次坐标经纬度
		String lng = sp.getString("POS_LNG", "0");
		if(lat != "0" && lng != "0"){
			lastPos = new AutoTrackListModel();
			lastPos.setLATITUDE(lat);
			lastPos.setLONGITUDE(lng);
		}
		
		
		// MainActivity.log is rebuilt on each call as a per-fence trace.
		MainActivity.log = "";
		
		JSONArray railList = null;//获取围栏信息jsonArray
		if(ClientApplication.getInstance().railList != null){//如果围栏信息存在				
			if(autoTrackListModel != null){
				//保存本次坐标点，供下次检测使用
				editor.putString("POS_LAT", autoTrackListModel.getLATITUDE());
				editor.putString("POS_LNG", autoTrackListModel.getLONGITUDE());
				editor.commit();
			}
			railList = ClientApplication.getInstance().railList;
			JSONArray events = new JSONArray();
			for(int i=0;i<railList.length();i++){//遍历所有电子围栏信息
				// Each fence has its own catch, so a malformed fence skips only itself.
				try {
					System.out.println("开始检测围栏【"+i+"】");
					JSONObject dt = railList.getJSONObject(i);//获取当前i围栏信息
					
					String model = dt.getString("ENCLOSURE_MODEL");//获取当前i围栏模型
					MainActivity.log += "检测围栏[" + i + "]" + dt.getString("SHIPMENT_GID");
					System.out.println("model = " + model);
					if((model != null) && !model.equals("null")){//围栏模型存在
						String ps = dt.getString("ENCLOSURE_POINTS");//获取当前i的模型拐点（经纬度）信息
						JSONArray points = new JSONArray(ps);
						System.out.println("points = " + ps);
						boolean last = false;//定义是否上次坐标点在当前i围栏内标志位
						boolean now = false;//定义是否本次坐标点在当前i围栏内标志位
						String act = null;
						// For a circle, the first point is the centre, read from lat/lng or else
						// from y/x, and Util.getPlace tests the distance against the radius.
						if(model.equals("CIR")){//圆形围栏
							double radius = dt.getDouble("ENCLOSURE_RADIUS");//获取圆形围栏半径
							JSONObject point = points.getJSONObject(0);//获取i圆形围栏中经纬度

							AutoTrackListModel p = new AutoTrackListModel();
							if(point.has("lat")){
								p.setLATITUDE(String.valueOf(point.getDouble("lat")));
							}else{
								p.setLATITUDE(String.valueOf(point.getDouble("y")));
							}
							if(point.has("lng")){
								p.setLONGITUDE(String.valueOf(point.getDouble("lng")));
							}else{
								p.setLONGITUDE(String.valueOf(point.getDouble("x")));
							}
							if(lastPos != null && Util.getPlace(p, lastPos, radius)){
								last = true;//上次在围栏内
							}
							if(Util.getPlace(p, autoTrackListModel, radius)){
								now = true;//本次在围栏内
							}
							System.out.println("围栏["+i+"] last = " + last);
							System.out.println("围栏["+i+"] now = " + now);
						} else if(model.equals("REC") || model.equals("POL")){//多边形围栏（REC、POL）
							ArrayList<AutoTrackListModel> pl = new ArrayList<AutoTrackListModel>();
							for(int j=0;j<points.length();j++){//获取i所有坐标拐点经纬度信息
								JSONObject point = points.getJSONObject(j);
								AutoTrackListModel p = new AutoTrackListModel();
								p.setLATITUDE(String.valueOf(point.getDouble("lat")));
								p.setLONGITUDE(String.valueOf(point.getDouble("lng")));
								pl.add(p);
							}
							if(lastPos != null && Util.rayCasting(lastPos, pl)){
								last = true;//上次在围栏内
							}
							if(Util.rayCasting(autoTrackListModel, pl)){
								now = true;//本次在围栏内
							}
							System.out.println("围栏["+i+"] last = " + last);
							System.out.println("围栏["+i+"] now = " + now);
						} else {
							System.out.println("未知围栏类型");
						}
						// "in" is assigned after "out", so being inside now always wins. "in" is
						// emitted on every check while inside, not only on entry: last and now
						// both true gives "in"; true then false gives "out"; both false gives no
						// event.
						if(last && !now){//以前在围栏内，现在在围栏外，说明已出围栏
							act = "out";
						} 
						if(now){//现在在围栏内
							act = "in";
						} 
						if(act != null){//有进出事件
							JSONObject ev = new JSONObject();
							ev.put("TT_ID", dt.getString("TT_ID"));//唯一标识
							ev.put("LOCATION_GID", dt.getString("LOCATION_GID"));//唯一标识
							ev.put("SHIPMENT_GID", dt.getString("SHIPMENT_GID"));//唯一标识
							ev.put("DRIVER_ID", ClientApplication.getInstance().getUserName());
							ev.put("TRACKING_DATE", autoTrackListModel.getGPS_DATE());
							ev.put("ACTION", act);
							
							events.put(ev);
							System.out.println("[rail] event += " + ev);
							MainActivity.log += ">>" + act + "\n";
						}else{
							MainActivity.log += ">>no\n";
						}
					}else{
						MainActivity.log += ">>null\n";
						System.out.println("没有围栏数据");
					}
				} catch (Exception e) {
					Log.d("[getEnclosureList]", "Exception");
				}
			}
        	// All events go in one call. A failure is only printed, and those events are not kept
        	// for a retry.
        	if(events.length()>0){
        		try {
					mProxy.updateInOutEvent(events);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
		}
		// railTime 0 means fences were never loaded. Otherwise a refresh happens once
		// Auto_RunTime_Rail ms have passed since the last successful load.
		if(ClientApplication.getInstance().railTime == 0 || (System.currentTimeMillis() - ClientApplication.getInstance().railTime) >= ClientApplication.Auto_RunTime_Rail){
			try{
				JSONObject data = mProxy.getExecuteList();
				if( data != null) {
					ClientApplication.getInstance().railData = data.getJSONArray("ENCLOSURE_LIST");
					 
					railList = mProxy.getEnclosureList(data);
					System.out.println("[rail] railList = " + railList);
					if(railList != null){
						// railTime is stamped only when getEnclosureList returns a list, so a
						// failed refresh is retried on the next call.
						ClientApplication.getInstance().railTime = System.currentTimeMillis();
						ClientApplication.getInstance().railList = railList;
						
						// Keys are quoted indices, and the quotes inside ENCLOSURE_POINTS are
						// stripped before map.toString() is passed to MainActivity. HashMap order
						// need not follow the indices.
						Map<String,Object> map = new HashMap<String,Object>();
						JSONObject enclosure = null;
						for(int i=0;i<railList.length();i++){
							enclosure = railList.getJSONObject(i);
							if(enclosure.get("ENCLOSURE_POINTS").toString().equals("null") == false){
								String t = (String)enclosure.get("ENCLOSURE_POINTS");
								enclosure.remove("ENCLOSURE_POINTS");
								enclosure.put("ENCLOSURE_POINTS", t.replaceAll("\"", ""));
							}
							map.put("\""+i+"\"", enclosure);
						}
		                System.out.println("rail[map] = " + map.toString());
		                MainActivity.instance.sendRailResult(map.toString());
		                
						System.out.println("围栏数据已更新【" + data.length() + "】");
						MainActivity.log += "围栏数据已更新【" + data.length() + "】\n";
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		System.out.println("[LOG] " + MainActivity.log);
	}
	
	/**
	 * 上传数据
	 * @param autoTrackListModel
	 */
	public void updateTask( final AutoTrackListModel autoTrackListModel){

		// The model is captured through the final parameter; the params array is never read. Work
		// runs on a background thread and onPostExecute runs on the main thread.
		new AsyncTask<AutoTrackListModel, Integer, ResponseModel>(){
			@Override
			protected ResponseModel doInBackground(AutoTrackListModel... params) {

				ResponseModel res = null;
				synchronized (this) {
					if(autoTrackListModel.getLONGITUDE() == "0" || autoTrackListModel.getLATITUDE() == "0"){
						return null;
					}
					Log.d("[updateTask]", "model[+] = " + autoTrackListModel.getGPS_DATE() + " / " + autoTrackListModel.getLONGITUDE() + " / " + autoTrackListModel.getLATITUDE() );
					// The point joins the pending list before the speed check, so a rejected point
					// stays in memory.
					mLocationList.add(autoTrackListModel);
					if(isCheckRail){
						checkRail(autoTrackListModel);
					}
				}
				
				ClientApplication.getInstance().setLbsTime(System.currentTimeMillis());
				if(mLocationList.size()>0){
					
					// The newest pending point is added to the window before checkSpeed, so the
					// estimate pairs it with the previous point.
					speedLocList.add(mLocationList.get(mLocationList.size() - 1));// 测速内容
					boolean isOver = false;
					double speed = checkSpeed();
					// Needs at least two samples. A speed outside Auto_Stop to Auto_Speed_Max
					// skips the server call, but WAY_LIST is still written below.
					if(speedLocList.size()>1 && (speed < ClientApplication.Auto_Stop || speed > ClientApplication.Auto_Speed_Max)){// 速度小于2或大于120时中止此次记录
						Log.d("[GPS]", "Auto_Stop");
						isOver = true;
					}
					
					String gpsList = "";
					// The window holds at most two points before this add, so removing the oldest
					// at three keeps it at two. toString must produce JSON that onStartCommand can
					// parse back.
					if(speedLocList.size() > 2){
						speedLocList.remove(0);
					}
					for(int i=0;i<speedLocList.size();i++){
						if(i>0){
							gpsList = gpsList + ";";
						}
						AutoTrackListModel model = speedLocList.get(i);
						gpsList = gpsList + model.toString();
					}
					Log.d("[GPS]", "gpsList = " + gpsList);
					try{
						file.writeFileSdcardFile(WAY_LIST, gpsList);
						Log.d("[GPS]", "write_Gps_List.txt = OK");
					}catch(Exception e){
						Log.d("[GPS]", "write_Gps_List.txt = Exception");
					}
					
					if(isOver){
						return null;
					}
				}
				
				try{
					// Sends the whole pending list each time. An exception yields an empty
					// ResponseModel, so onPostExecute handles it as a reply rather than as a
					// skipped point.
					res = mProxy.autoAddTracking(mLocationList);
				}catch(Exception e){
					Log.d("[updateTask]", "Exception");
					res = new ResponseModel();
				}
				return res;
			}
			
			@Override
			protected void onPostExecute(ResponseModel result) {
				super.onPostExecute(result);
				
				if(result == null){
					stopBaiduLocation();
					releaseWifiLock();
					releaseWakeLock();
					return; 
                }
				
				if(!result.IsPass){
					String gpsList = "";
					for(int i=0;i<mLocationList.size();i++){
						if(i>0){
							gpsList = gpsList + ";";
						}
						AutoTrackListModel model = mLocationList.get(i);
						gpsList = gpsList + model.toString();
					}
					Log.d("[updateTask]", "gpsList = " + gpsList);
					try{
						file.writeFileSdcardFile(GPS_LIST, gpsList);
						Log.d("[updateTask]", "writeFileSdcardFile = OK");
					}catch(Exception e){
						Log.d("[updateTask]", "writeFileSdcardFile = Exception");
					}
                }else{
                	Log.d("[updateTask]", "respose = OK");
                	try{
                		mLocationList.clear();
						file.writeFileSdcardFile(GPS_LIST, "");
						Log.d("[updateTask]", "writeFileSdcardFile = OK");
					}catch(Exception e){
						Log.d("[updateTask]", "writeFileSdcardFile = Exception");
					}
                }
				// Hands the list to ClientApplication so a later onCreate can reuse it.
				ClientApplication.getInstance().setmLocationList((ArrayList<AutoTrackListModel>)mLocationList);
				
				stopBaiduLocation();
				releaseWifiLock();
				releaseWakeLock();
			}
		}.execute();
	}
	@Override
	public void onDestroy() {
		// The same teardown as after an upload, in case the service stops mid-request.
		stopBaiduLocation();
		releaseWifiLock();
		releaseWakeLock();
		super.onDestroy();
		
		Log.d("test==", "AutoTrackService destroy");
	}
	
	/**
	 * 持有WiFi锁
	 */
	public void acquireWifiLock() {
	    // The lock is created once. It is not reference-counted, so repeated acquire calls do not
	    // stack, and a single release frees it.
	    if (this.wifiLock == null) {
	        WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
	        this.wifiLock = wm.createWifiLock(this.getClass().getCanonicalName());
	    }
	    this.wifiLock.setReferenceCounted(false);
	    wifiLock.acquire();
	    
	    Log.d("==test", "wifiLock acquire");
	}
	
	/**
     * 释放WiFi锁
     */
    private void releaseWifiLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
        	wifiLock.release();
            // Nulling the field makes the next acquire create a fresh lock.
            wifiLock = null;
            Log.d("==test", "wifiLock release ");
        }
    }
    
	/**
     * 获取电源锁
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off, so the upload can
            // finish.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
        }
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        Log.d("==test", "wakeLock acquire");
    }
    
    /**
     * 释放设备电源锁
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            // The field is nulled, as for the Wi-Fi lock, so the next acquire builds a new lock.
            wakeLock = null;
            Log.d("==test", "wakeLock release ");
        }
    }
    
}
