/*
 * Android application object, kept as a process-wide singleton, that holds shared state for
 * location tracking. GPS fixes arrive through an inner LocationListener that keeps only the latest
 * fix. A single receiver is registered for battery, screen and phone-state broadcasts, and small
 * values such as timestamps, a token and a 24-value run-time table are kept in SharedPreferences.
 * Periodic work is scheduled in two ways: a repeating alarm broadcast to AlarmReceiver, and a
 * one-shot alarm plus a JobScheduler job that are deduplicated by in-memory due times. Each start
 * method has a stop method that must build a matching PendingIntent, or the cancel does not match.
 */
package com.galrifen.Tmsp7.baidulocation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.galrifen.Tmsp7.MainActivity;
import com.galrifen.Tmsp7.bgservice.AutoTrackListModel;
import com.galrifen.Tmsp7.bgservice.JobSchedulerService;
import com.galrifen.Tmsp7.bgservice.LongRunningService;
import com.galrifen.Tmsp7.baidulocation.bean.UserParam;
import com.galrifen.Tmsp7.baidulocation.receiver.AlarmReceiver;
import com.galrifen.Tmsp7.baidulocation.receiver.BatteryReceiver;
import com.galrifen.Tmsp7.baidulocation.service.AutoTrackService;
import com.galrifen.Tmsp7.baidulocation.util.BDLocationUtil;
import com.galrifen.Tmsp7.baidulocation.util.FileUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class ClientApplication extends Application {
    
    /**
     * Assigned in the constructor, so once Android instantiates the application, getInstance
     * returns that same object.
     */
    static private ClientApplication sInstance = null;    
    private Resources mResources;
    static private String lbsTokenID;
    
    private BatteryReceiver batteryReceiver;
    static private int batteryPercent = 0;
    
    public static final int Auto_Speed = 60;
    public static final int Auto_Speed_Max = 120;
    public static final int Auto_Stop = 2;
    
    /**
     * Intervals in milliseconds: 15*60*1000 = 900000 (15 minutes), 1*60*1000 = 60000 (1 minute),
     * 3*60*1000 = 180000 (3 minutes).
     */
    public static final int Auto_RunTime_Rail = 15*60*1000;
    public static final int Auto_RunTime_Fast = 1*60*1000;
    public static final int Auto_RunTime_Slow = 3*60*1000;
    
    public static int[] Auto_RunTime_Data = new int[24];
    
    /**
     * Read at call time by startPhoneGpsLocation (minimum GPS interval) and startAlarmManager
     * (repeat period), so a change only affects requests made afterwards.
     */
    public static int Auto_RunTime = Auto_RunTime_Fast;
    
    public static boolean Call = false;
    
    private String userServer;
   
    private LocationManager locationManager;
    
    private BDLocationUtil baiduLocationUtil;
    private ArrayList<AutoTrackListModel> mLocationList;
    
    private String userName;
    private String relayTime;
    
    private long LbsTime;
    
    public AutoTrackListModel railPoint = null;
    public JSONArray railData = null,railList = null;
    
    public long railTime = 0;
    public BDLocation memberLoc = null;
    
    public static final String SHARED_NAME = "userlogininfo";
    public static final String SETING_NAME = "set_name";
    public static final String SHARED_USER = "TmsLBQUser";
    public static final String SHARED_USER_KEY="user_key";
    public static final String SHARED_LBS_KEY="lbs_key";
    public static final String RUNTIME_DATA = "runtime_data";
    
    private static UserParam currUser;
    
    public static String isNeedFreshKey = "isNeedFresh";
 
    private LocationListener gpsListener = null;
    private Location gpsLocation = null;
    private String GPSTokenId = "";	//GPS定位 ID;
    
    private boolean isRequest = false;
    
    public boolean isRequest() {
		return isRequest;
	}
	public void setRequest(boolean isRequest) {
		this.isRequest = isRequest;
	}
	public static ClientApplication getInstance() {
          if( sInstance == null ) {
              sInstance = new ClientApplication();
          }
                    
          return sInstance;
      }

    public ClientApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mResources = getResources(); 
     }
    /**
     * Stores the current time first, then empties WayList.txt through FileUtil; exceptions are
     * swallowed, so a failed write leaves the timestamp updated while the file may keep its old
     * contents.
     */
    public void clearWayList(){
        try{
            setLbsTime(System.currentTimeMillis());
            FileUtil t = new FileUtil();
            t.writeFileSdcardFile("WayList.txt","");            
        }catch(Exception ex){}
    }
    
    @Override
    public void onTerminate() {
        Log.i("TmsApp", "TmsApp onTerminate...");
        // Both cleanups are guarded because the receiver and listener exist only after
        // registerScreenActionReceiver and startPhoneGpsLocation ran; Android calls onTerminate
        // only in emulated process environments, not on real devices.
        if( batteryReceiver != null )
            unregisterReceiver(batteryReceiver);
        
        if(gpsListener != null){
        	locationManager.removeUpdates(gpsListener);
        }
        
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    public long getLbsTime(){
        LbsTime =getShare().getLong("yunitms", 0);
        return LbsTime;
    }
    public void setLbsTime(long time){
        setShareLong("yunitms",time);
    }
    /**
     * commit writes synchronously, so a following getLbsTime already sees the new value;
     * setShareString follows the same pattern for strings.
     */
    public void setShareLong(String key,long value){
        iTmsShare = getShare();
        SharedPreferences.Editor ed;
        ed = iTmsShare.edit();
        ed.putLong(key, value);
        ed.commit();
    }
    private SharedPreferences iTmsShare;
    public SharedPreferences getShare(){
        if(iTmsShare == null){
            iTmsShare = this.getApplicationContext().getSharedPreferences("yunitms", MODE_MULTI_PROCESS);
        }
        return iTmsShare;
    }
    public void setShareString(String key,String value){
        iTmsShare = getShare();
        SharedPreferences.Editor ed;
        ed = iTmsShare.edit();
        ed.putString(key, value);
        ed.commit();
    }
    
    //启动获取GPS位置信息
    public void startPhoneGpsLocation(){
    	// The manager and listener are built only on the first call or after stopPhoneGpsLocation
    	// cleared them; a repeated call reuses the same listener, which LocationManager treats as
    	// replacing its earlier request.
    	Log.d("===GPS","启动GPS");
    	
    	if(locationManager == null){
    		//获取手机GPS
        	locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); 
        	gpsListener = new MyLocationListner();
        	
    	}
    	// Requests GPS fixes at least Auto_RunTime ms apart with no minimum distance, and delivers
    	// the callbacks on the main looper, so gpsLocation is written on the main thread.
    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Auto_RunTime, 0,gpsListener, android.os.Looper.getMainLooper());         //当GPS定位信息发生改变时，更新位置     	
    }
    
    //停止GPS环境下定位信息
    public void stopPhoneGpsLocation(){
    	// removeUpdates runs before the manager is nulled; gpsLocation is not cleared here, so
    	// getLocation can still return the last fix.
    	Log.d("===GPS","停止GPS");
    	if(locationManager != null){
    		locationManager.removeUpdates(gpsListener);
    		locationManager = null;
    	}
    	if(gpsListener != null){
    		gpsListener =null;
    	}    	
    }
    
    /**
     * Stores only the most recent non-null fix in gpsLocation; the provider and status callbacks
     * just log.
     */
    private class MyLocationListner implements LocationListener  
    { 
        @Override 
        public void onLocationChanged(Location location)  
        { 
        	if(location!=null) 
        	{ 
        		gpsLocation = location;
        		
        		Log.d("[GPS]","Location = "+ location.getLongitude() +"/"+ location.getLatitude());
        	} 
        } 
        @Override 
        public void onProviderDisabled(String provider) { 
            Log.i("[GPS]", "onProviderDisabled");
        }
		@Override
		public void onProviderEnabled(String provider) {
			Log.i("[GPS]", "onProviderEnabled");
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {// GPS状态发生变化时判断此时GPS的状态
			case LocationProvider.AVAILABLE:
				Log.i("[GPS]", "当前GPS状态为可见状态");
				break;
			case LocationProvider.OUT_OF_SERVICE:
				Log.i("[GPS]", "当前GPS状态为服务区外状态");
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				Log.i("[GPS]", "当前GPS状态为暂停服务状态");
				break;
			}
		} 

    }  
    
    public Location getLocation(){
    	return gpsLocation;
    }
    
    public int getBatteryPercent(){
    	return batteryPercent;
    }
    
    public void setBatteryPercent(int percent){
    	batteryPercent = percent;
    }
    
    /**
     * Kept in memory only and separate from the token that saveLbsTokenId persists.
     */
    public void setCurLbsTokenID( String id ){
        lbsTokenID = id;
    }
    
    public String getCurLbsTokenID(  ){
        return lbsTokenID;
    }
    
    public String getUserServer() {
        return userServer;
    }

    public void setUserServer(String userServer) {
        this.userServer = userServer;
    }
    
    public ArrayList<AutoTrackListModel> getmLocationList() {
        return mLocationList;
    }

    public void setmLocationList(ArrayList<AutoTrackListModel> mLocationList) {
        this.mLocationList = mLocationList;
    }
    
    /**
     * Reads from the SHARED_USER file under SHARED_LBS_KEY and returns an empty string when
     * nothing was saved.
     */
    protected String getLbsToeknIDStr() {
        SharedPreferences pref = getSharedPreferences(SHARED_USER, MODE_PRIVATE);
        String tokenId = pref.getString(SHARED_LBS_KEY, "" );
        return tokenId;        
    }
    
    
    private void saveLbsTokenId( String str ){
        Log.d("====test","saveLbsTokenId" );
        SharedPreferences mSharedPreferences = getSharedPreferences(SHARED_USER,
                MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();        
        mEditor.putString(SHARED_LBS_KEY, str);
        mEditor.commit();
        
    }
    public void setCurrentUser( UserParam u ){
    	currUser = u;
    }
    
    public UserParam getCurrentUser(){
    	return currUser;
    }
    

    
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    
    public String getRelayTime() {
		return relayTime;
	}

	public void setRelayTime(String relayTime) {
		this.relayTime = relayTime;
	}

	/**
	 * Creates and starts the BDLocationUtil helper once; later calls return it and ignore their
	 * context argument.
	 */
	public BDLocationUtil initBDLocationUtil(Context context) {
        if(baiduLocationUtil == null) {
            baiduLocationUtil = new BDLocationUtil(context);
            baiduLocationUtil.startRequestLocation(context);
        }
        return baiduLocationUtil;
    }
    

    private Activity nAcitity;
    public Activity getNowActivity(){
        return nAcitity;
    }
    
    public void setNowActivity( Activity context ){
        nAcitity = context;
    }
    
    public void setIsSafeExit( String isSafe ){
        setShareString("safe",isSafe);
    }
    
    public String getIsSafeExit(  ){
        String isSafe = getShare().getString("safe","");    
        return isSafe;
    }
    
    public void registerScreenActionReceiver() {
        
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state as soon
        // as it is registered.
        IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, batteryIntentFilter);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.setPriority(Integer.MAX_VALUE);
        // The same receiver object is registered a second time with this filter, so the single
        // unregisterReceiver call in onTerminate removes both registrations.
        registerReceiver(batteryReceiver, filter);
    }
    
    public void unRegisterScreenActionReceiver() {
        stopPhoneGpsLocation();//停止GPS
    }
    
    public void startMainActivity(){
        Intent intent = new Intent(Intent.ACTION_MAIN);        	
        intent.addCategory(Intent.CATEGORY_LAUNCHER); 
        intent.setClass(this,MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context,
        // and CLEAR_TOP reuses an existing MainActivity by finishing the activities above it.
        intent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        startActivity(intent);
    }
    
    public void startAlarmManager(){
        Log.d("====test", "startAlarmManager");
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intentAL = new Intent(ClientApplication.this,AlarmReceiver.class);
        intentAL.setAction("com.galrifen.Tmsp7.eason.alarm");
        // Request code 0, this action and AlarmReceiver identify the PendingIntent;
        // stopAlarmManager rebuilds an equal intent so that its cancel matches.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ClientApplication.this, 0, intentAL, 0);

        // 开始时间
        long firstime = SystemClock.elapsedRealtime();
        // 每隔 Auto_RunTime 毫秒发送一次广播
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, Auto_RunTime, pendingIntent);
    }
    
    public void stopAlarmManager(){
        //定时器
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intentAL = new Intent(this,AlarmReceiver.class);
        intentAL.setAction("com.galrifen.Tmsp7.eason.alarm");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentAL, 0);
        // Cancels the repeating broadcast set by startAlarmManager; AutoTrackService is then
        // stopped as well.
        am.cancel(pendingIntent);
        
        //后台定时器
        Intent intverService = new Intent(this, AutoTrackService.class);	
        stopService(intverService);
    }
    
    /**
     * Not reference-counted, so a single releaseWakeLock frees it no matter how often
     * acquireWakeLock ran.
     */
    private PowerManager.WakeLock wakeLock;
    private static final int LBS_JOB_ID = 1;
    /**
     * elapsedRealtime deadlines of the pending alarm and job, or 0 when there is none; they live
     * in memory only, so after a process restart the first startLBSAlarm call always schedules.
     */
    private long lbsAlarmDue = 0, lbsJobDue = 0;

    //保持CPU运行（后台定位期间）
    public void acquireWakeLock() {
        // The lock is created once and then reused; acquire has no timeout, so the CPU stays awake
        // until releaseWakeLock is called.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tmsp7:LBS");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    private PendingIntent getLBSIntent() {
        Intent intent = new Intent(this, LongRunningService.class);
        // The same service, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on
        // every call, which lets am.set replace an earlier alarm and lets stopLBSAlarm cancel it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return PendingIntent.getForegroundService(this, 0, intent, flags);
        return PendingIntent.getService(this, 0, intent, flags);
    }

    //ms毫秒后启动定位服务(LongRunningService)和保活任务(JobSchedulerService)，各自只保留一个待执行
    public void startLBSAlarm(int ms) {
        // Example: at now = 10000 with an alarm due at 70000, ms = 180000 gives due = 190000, so
        // the alarm due at 70000 stays; ms = 30000 gives 40000, so set replaces it.
        long now = SystemClock.elapsedRealtime();
        long due = now + ms;
        // Schedules only when the tracked alarm already passed or the new deadline is earlier, so
        // repeated calls never push a pending run later.
        if (lbsAlarmDue <= now || due < lbsAlarmDue) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, due, getLBSIntent());
            lbsAlarmDue = due;
        }
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        boolean jobPending = false;
        for (JobInfo job : scheduler.getAllPendingJobs())
            jobPending |= job.getId() == LBS_JOB_ID;
        if (!jobPending || due < lbsJobDue) {
            // Scheduling with an existing id replaces that job, so at most one LBS_JOB_ID job is
            // pending.
            scheduler.schedule(new JobInfo.Builder(LBS_JOB_ID, new ComponentName(this, JobSchedulerService.class))
                    .setMinimumLatency(ms)
                    .build());
            lbsJobDue = due;
        }
    }

    /**
     * Resetting both deadlines to 0 makes the next startLBSAlarm schedule unconditionally.
     */
    public void stopLBSAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(getLBSIntent());
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.cancel(LBS_JOB_ID);
        lbsAlarmDue = 0;
        lbsJobDue = 0;
    }

    /**
     * Loads only when the stored string splits into exactly 24 parts; otherwise the array keeps
     * its values, and a non-numeric part makes parseInt throw after the earlier slots were already
     * overwritten.
     */
    public void getRunTimeData() {
        SharedPreferences pref = getSharedPreferences(RUNTIME_DATA, MODE_PRIVATE);
        String data = pref.getString("time_data", "" );
        if (data != null && data.length() > 0) {
            String dts[] = data.split(",");
            if ( dts != null && dts.length == 24 ) {
                for (int i = 0; i < Auto_RunTime_Data.length; i++) {
                    Auto_RunTime_Data[i] = Integer.parseInt(dts[i]);
                }
            }
        }
        
    }

    /**
     * Joins the 24 values with commas in index order, so all zeros become "0,0,...,0" with 23
     * commas, the format getRunTimeData accepts.
     */
    public void setRunTimeData() {
        String data = "";
        for (int i = 0; i < Auto_RunTime_Data.length; i++) {
            if (data.length() > 0) {
                data+= ",";
            }
            data+= String.valueOf(Auto_RunTime_Data[i]);
        }
        SharedPreferences mSharedPreferences = getSharedPreferences(RUNTIME_DATA,
                MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();        
        mEditor.putString("time_data", data);
        mEditor.commit();

    }
}
