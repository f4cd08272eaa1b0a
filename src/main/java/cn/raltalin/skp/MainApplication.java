/*
 * Keeps a static handle to the running application and handles logout events from the event bus.
 * On logout it stops location tracking, stores the location status as off, unbinds the push alias
 * and wipes session and shared data. After a short delay it shows a toast and opens the login
 * screen.
 */
package cn.raltalin.skp;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.util.SharedData;

import com.igexin.sdk.PushManager;

import im.fir.sdk.FIR;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainApplication extends Application {

    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getInstance returns this object once the application has
        // started.
        instance = this;

        FIR.init(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void logoutHandler(MessageEvents.LogoutEvent event) {
        LocationService.stop(this);
        SharedData.getInstance().push(Constants.STATUS_STORE_KEY, "off");
        // Must run before clearUser, because it reads the user's id from the session.
        PushManager.getInstance().unBindAlias(this, SessionManager.getUser().get_id(), true);
        SessionManager.clearUser();
        SessionManager.destory();
        SharedData.getInstance().destroy();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.this.getApplicationContext(), "登录超时，请重新登录", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MainApplication.this, LoginActivity.class);
                // Starting an activity from the application context needs NEW_TASK, and CLEAR_TASK
                // removes existing activities so that back cannot return to them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                MainApplication.this.startActivity(intent);
            }
        };
        new Handler().postDelayed(run, 200);
    }
}
