/*
 * On each broadcast, asks for one location fix and posts it, along with the ticket and type
 * extras, to api/location/add. Both the fix and the upload finish asynchronously in callbacks
 * after onReceive has returned. Failures at either step are only logged, with no retry.
 */
package cn.raltalin.skp.helper.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * 定位一次并上报位置（由LocationService定时触发，或由sendLocationOnce直接发送）
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(LocationReceiver.class.getName(), "trigger location report");
        // getStringExtra returns null for a missing extra, so these two values may be sent as
        // null.
        final String ticket = intent.getStringExtra("ticket");
        final String type = intent.getStringExtra("type");
        // A new BaiduLocationUtil is created for every broadcast, so nothing is kept between
        // reports.
        new BaiduLocationUtil().getLocation(context, new BaiduLocationUtil.Result() {
            @Override
            public void onFinished(double latitude, double longitude, String address) {
                Parameter params = new Parameter(
                        "latitude", latitude,
                        "longitude", longitude,
                        "address", address,
                        "ticket", ticket,
                        "type", type,
                        "time", new DateTime(DateTimeZone.UTC).toString()
                );
                VolleyManager.getJsonRequest(Request.Method.POST, "api/location/add", params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Nothing in the response body is used; success produces only this
                                // log line.
                                Log.d(LocationReceiver.class.getName(), "location sent");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(LocationReceiver.class.getName(), "location send failed", error);
                            }
                        });
            }

            @Override
            public void onError(int errorCode) {
                Log.e(LocationReceiver.class.getName(), "location failed: " + errorCode);
            }
        });
    }
}
