package com.galrifen.Tmsp7.baidulocation.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galrifen.Tmsp7.bgservice.AutoTrackListModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Location maths and device checks: great-circle distance, circle and polygon fences on
 * AutoTrackListModel points whose coordinates are strings, time formatting, and network and GPS
 * status.
 */
public class Util {

	//地球半径，单位：公里
	private static final double EARTH_RADIUS = 6378.137;

	/**
	 * 两点间距离（公里）
	 */
	public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine formula: s is the central angle in radians, and multiplying by the radius
		// gives kilometres. One degree of longitude at the equator gives about 111.3 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	/**
	 * 点是否在圆形围栏内（半径单位：米）
	 */
	public static boolean getPlace(AutoTrackListModel center, AutoTrackListModel point, double radius) {
		// Coordinates are parsed from strings, so a null value throws NullPointerException and
		// non-numeric text throws NumberFormatException.
		double distance = getDistance(Double.valueOf(center.getLONGITUDE()), Double.valueOf(center.getLATITUDE()),
				Double.valueOf(point.getLONGITUDE()), Double.valueOf(point.getLATITUDE()));
		// The distance is in km and the radius in metres, hence the ×1000; a point exactly on the
		// circle counts as inside.
		return distance * 1000 <= radius;
	}

	/**
	 * 射线法判断点是否在多边形内（落在边上或顶点上也算在内）
	 */
	public static boolean rayCasting(AutoTrackListModel point, List<AutoTrackListModel> poly) {
		double px = Double.valueOf(point.getLONGITUDE());
		double py = Double.valueOf(point.getLATITUDE());
		boolean flag = false;
		// j trails i, so each pass checks edge (j, i), starting with the closing edge from the
		// last vertex to the first. An empty list skips the loop and returns false.
		for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i, i++) {
			double sx = Double.valueOf(poly.get(i).getLONGITUDE());
			double sy = Double.valueOf(poly.get(i).getLATITUDE());
			double tx = Double.valueOf(poly.get(j).getLONGITUDE());
			double ty = Double.valueOf(poly.get(j).getLATITUDE());
			//与顶点重合，或在水平边上
			if ((sx == px && sy == py) || (tx == px && ty == py))
				return true;
			// The point lies on a horizontal edge when both ends share its latitude and its
			// longitude lies between theirs.
			if (sy == py && ty == py && (px - sx) * (px - tx) <= 0)
				return true;
			//线段两端点在射线两侧
			if ((sy < py && ty >= py) || (sy >= py && ty < py)) {
				// The half-open test (one end below, the other at or above) counts a ray through a
				// vertex once. x is where the edge crosses the point's latitude.
				double x = sx + (py - sy) * (tx - sx) / (ty - sy);
				if (x == px)
					return true;
				// Each crossing east of the point flips flag, so an odd count means inside: a
				// point inside a square crosses one edge and ends true.
				if (x > px)
					flag = !flag;
			}
		}
		return flag;
	}

	/**
	 * 定位时间格式化
	 */
	public static String getGpsTime(long time) {
		// Uses the default locale and time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service and no active network both give false.
		return info != null && info.isConnected();
	}

	public static boolean isGPSOPen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
