// Stand-in for the Baidu location SDK (com.baidu.location), a device and map service that cannot be had here:
// start() takes the newest last known position of Android's LocationManager and, when the option asks for it,
// the address from android.location.Geocoder, and hands a BDLocation to the registered listeners on the main
// thread; with no position the location type is TypeCriteriaException (62), without the permission
// TypeServerError (167). All clients ask one Geocoder per application (getGeocoder), so that tests can set its
// answer through Robolectric's ShadowGeocoder. Only the members the app calls.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static Context geocoderContext;
    private static Geocoder geocoder;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each start() call produces one callback per registered listener. Stopping before the posted
     * task runs cancels it.
     */
    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    BDLocation location = locate();
                    for (BDLocationListener listener : new ArrayList<>(listeners)) {
                        listener.onReceiveLocation(location);
                    }
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return new BDLocation(BDLocation.TypeServerError, 4.9E-324, 4.9E-324, null);
        }
        if (best == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 4.9E-324, 4.9E-324, null);
        }
        int type = LocationManager.GPS_PROVIDER.equals(best.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        String address = option.isNeedAddress ? getAddress(best) : null;
        // Coordinates pass on as Android reports them, whatever coorType the option names; the
        // Baidu SDK instead converts them into the requested system, such as gcj02.
        return new BDLocation(type, best.getLatitude(), best.getLongitude(), address);
    }

    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext();
        if (geocoder == null || geocoderContext != app) {
            geocoderContext = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }

    private String getAddress(Location location) {
        try {
            List<Address> addresses = getGeocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address a = addresses.get(0);
            StringBuilder sb = new StringBuilder();
            if (a.getMaxAddressLineIndex() >= 0) {
                for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                    sb.append(a.getAddressLine(i));
                }
            } else {
                for (String part : new String[]{a.getCountryName(), a.getAdminArea(), a.getLocality(),
                        a.getSubLocality(), a.getThoroughfare(), a.getSubThoroughfare()}) {
                    if (part != null) {
                        sb.append(part);
                    }
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
