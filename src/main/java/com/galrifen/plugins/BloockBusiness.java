/*
 * Starts and stops the E6Bloock SDK on behalf of a Cordova callback, first passing a saved
 * location when one is stored. start keeps the callback in a static field and forwards each SDK
 * result as an OK result with the callback kept open, so one call can deliver many results to the
 * JavaScript side.
 */
package com.galrifen.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldalin.library.bloockbusiness.api.E6BloockInterface;
import com.beldalin.library.bloockbusiness.listener.E6BloockListener;
import com.galrifen.Tmsp7.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class BloockBusiness {
	
	public Context context;	
	
	public BloockBusiness(Context _context) {
		this.context = _context;
        // Debug mode is switched on each time an instance is created.
        E6BloockInterface.setDebugMode(true);
	}
	
	
	public static CallbackContext callback;
	// 启动 E6Bloock 服务
	public void start( String appKey , String appSecret , final CallbackContext _callback ){
		// The field is static, so a later start replaces it for every instance.
		callback = _callback;
	    try{
			// 获取 SharedPreference 
    		SharedPreferences share = MainActivity.instance.getSharedPreferences("RAIL", Context.MODE_PRIVATE);
    		// 获取定位信息
    		String Latitude = share.getString("POS_LAT", "0");
    		String Longitude = share.getString("POS_LNG", "0");
    		// "0" is the default for a missing key, so the location is set only when both values
    		// are stored. They must parse as doubles or the catch reports an error, and longitude
    		// is passed first.
    		if(!"0".equals(Latitude) && !"0".equals(Longitude)){
    			E6BloockInterface.setLocation(Double.valueOf(Longitude),Double.valueOf(Latitude));
    		}
    		// 初始化SDK
            E6BloockInterface.start(context, appKey, appSecret, new E6BloockListener() {
				@Override
				public void onBloockResult(int code, String description) {
					// For example, code 200 with description "done" is sent as "200 : done".
					PluginResult result = new PluginResult(PluginResult.Status.OK,code +" : " + description);
					result.setKeepCallback(true);
	    			_callback.sendPluginResult(result);
				}
            });
        }catch(Exception e){
        	System.out.println("E6BloockInterface.start Exception");
        	_callback.error("Exception");
        }
	}
	
	// 关闭 E6Bloock 服务
	public void stop(){
        try{
        	// Errors while stopping are only logged, and nothing is reported to JavaScript.
        	E6BloockInterface.stop();
        }catch(Exception e){
        	System.out.println("E6BloockInterface.stop Exception");
        }
	}

}
