// Stand-in for the Baidu location SDK (com.baidu.location, closed vendor library): LocationClient answers from
// Android's own LocationManager fixes instead of Baidu's location service: the GPS fix -> TypeGpsLocation (61),
// else the network fix -> TypeNetWorkLocation (161), none -> TypeCriteriaException (62). Coordinates are the
// fix's own (no Baidu coordinate offset); the address comes from Android's Geocoder when asked for.
// Results are delivered to the listeners on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            deliver();
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Starts the client; the first result follows. */
    public void start() {
        if (started)
            return;
        started = true;
        handler.post(locate);
    }

    /** Asks a started client for a result now. */
    public void requestLocation() {
        if (!started)
            return;
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(locate);
    }

    private void deliver() {
        if (!started)
            return;
        BDLocation result = locate();
        if (option.scanSpan >= 1000)
            handler.postDelayed(locate, option.scanSpan);
        for (BDLocationListener listener : new ArrayList<>(listeners))
            listener.onReceiveLocation(result);
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BDLocation result = new BDLocation();
        Location fix = null;
        if (option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving)
            fix = lastKnown(lm, LocationManager.GPS_PROVIDER);
        if (fix != null) {
            result.locType = BDLocation.TypeGpsLocation;
        } else if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            fix = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
            if (fix != null)
                result.locType = BDLocation.TypeNetWorkLocation;
        }
        long time = fix != null ? fix.getTime() : System.currentTimeMillis();
        result.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
        if (fix == null)
            return result;
        // The option's coorType is never read, so setCoorType("bd09ll") has no effect in this
        // stub; the real Baidu client returns coordinates in the requested type.
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        result.speed = fix.getSpeed() * 3.6f;
        if (option.isNeedAddress)
            address(result);
        return result;
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private void address(BDLocation result) {
        if (!Geocoder.isPresent())
            return;
        try {
            List<Address> found = new Geocoder(context).getFromLocation(result.latitude, result.longitude, 1);
            if (found == null || found.isEmpty())
                return;
            Address a = found.get(0);
            result.province = a.getAdminArea();
            result.city = a.getLocality();
            result.district = a.getSubLocality();
            result.street = a.getThoroughfare();
            result.streetNumber = a.getSubThoroughfare();
            result.addrStr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
        } catch (Exception e) {
            result.addrStr = null;
        }
    }
}
