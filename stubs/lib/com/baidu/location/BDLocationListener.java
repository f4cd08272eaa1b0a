// Stand-in for the Baidu location SDK (com.baidu.location), a device and map service that cannot be had here:
// the listener LocationClient reports to. Only the members the app calls.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
