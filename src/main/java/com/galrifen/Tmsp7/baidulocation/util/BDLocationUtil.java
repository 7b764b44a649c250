/*
 * Wraps one Baidu LocationClient set up for BD-09 coordinates, addresses, GPS and single fixes,
 * and forwards each fix to the callback given to setValueListener. startRequestLocation starts the
 * client and asks for a fix; stopRequestLocation stops it. The static wgs2bd converts WGS-84
 * coordinates to BD-09 by itself and doesn't use the client.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位工具：持有定位客户端（百度坐标、地址、单次定位），开始/停止请求，定位结果交给BDLocationCallback；
 * 以及WGS-84到百度BD-09坐标的换算。
 */
public class BDLocationUtil {

	/**
	 * A and EE are the ellipsoid's semi-major axis (metres) and eccentricity squared used by the
	 * GCJ-02 offset; X_PI scales degrees in the BD-09 step.
	 */
	private static final double PI = 3.14159265358979324;
	private static final double X_PI = PI * 3000.0 / 180.0;
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public LocationClient mLocationClient;
	private BDLocationCallback callback;

	public BDLocationUtil(Context context) {
		mLocationClient = new LocationClient(context.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		// A scan span of 0 asks for one fix per request instead of periodic updates.
		option.setScanSpan(0);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Fixes that arrive before setValueListener is called are dropped.
				if (callback != null) {
					callback.uploadBDLocation(location);
				}
			}
		});
	}

	public void setValueListener(BDLocationCallback callback) {
		this.callback = callback;
	}

	public void startRequestLocation(Context context) {
		// The client must be started before requestLocation.
		mLocationClient.start();
		mLocationClient.requestLocation();
	}

	public void stopRequestLocation() {
		mLocationClient.stop();
	}

	/**
	 * WGS-84 转 百度BD-09：先加国测局GCJ-02偏移（中国境外不加），再加百度偏移。
	 * @return {纬度, 经度}
	 */
	public static double[] wgs2bd(double lat, double lng) {
		double gcjLat = lat;
		double gcjLng = lng;
		// Only points inside this rough bounding box of China get the GCJ-02 offset; outside it,
		// the input goes straight to the BD-09 step.
		if (lng >= 72.004 && lng <= 137.8347 && lat >= 0.8293 && lat <= 55.8271) {
			double x = lng - 105.0;
			double y = lat - 35.0;
			// x and y are offsets from 105°E, 35°N. The shared sine term common is added to both
			// dLat and dLng.
			double common = (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
			double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
					+ (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0
					+ (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
			double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
					+ (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0
					+ (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
			double radLat = lat / 180.0 * PI;
			double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
			double sqrtMagic = Math.sqrt(magic);
			// Turns the offsets into degrees using the ellipsoid's meridian and parallel radii at
			// this latitude.
			gcjLat = lat + (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
			gcjLng = lng + (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		}
		// BD-09 step: works in polar form, nudges the radius and the angle slightly, then adds
		// fixed shifts of 0.006 in latitude and 0.0065 in longitude.
		double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * X_PI);
		double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * X_PI);
		// Latitude comes first and longitude second, the reverse of the argument order of
		// Util.getDistance.
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
