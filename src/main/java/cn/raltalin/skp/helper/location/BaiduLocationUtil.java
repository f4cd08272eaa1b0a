/*
 * Gets a single location fix with the Baidu location client and reports it through a Result
 * callback. getLocation configures a battery-saving request that includes the address, then starts
 * the client. On the first result the listener stops the client and unregisters itself, so each
 * call yields one callback.
 */
package cn.raltalin.skp.helper.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class BaiduLocationUtil {

    public void getLocation(Context context, final Result success) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
        // Coordinates are requested in the bd09ll system, so the latitude and longitude reported
        // come in that system.
        option.setCoorType("bd09ll");
        option.setIgnoreKillProcess(false);

        // The application context keeps the client from holding a reference to the caller's
        // activity.
        final LocationClient client = new LocationClient(context.getApplicationContext());
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                client.stop();
                client.unRegisterLocationListener(this);
                int errorCode = bdLocation.getLocType();
                // Only GPS, network and offline fix types count as success; any other loc type
                // goes to onError as the error code.
                if (errorCode == BDLocation.TypeGpsLocation || errorCode == BDLocation.TypeNetWorkLocation
                        || errorCode == BDLocation.TypeOffLineLocation) {
                    success.onFinished(
                            bdLocation.getLatitude(),
                            bdLocation.getLongitude(),
                            bdLocation.getAddrStr());
                } else {
                    success.onError(errorCode);
                }
            }
        });
        client.start();
    }

    public interface Result {
        public void onFinished(double latitude, double longitude, String address);

        public void onError(int errorCode);
    }
}
