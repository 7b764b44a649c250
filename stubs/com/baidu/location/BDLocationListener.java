// Stand-in for the Baidu location SDK (com.baidu.location, closed vendor library): the listener the app registers.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
