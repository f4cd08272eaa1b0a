/*
 * Base service that starts itself again from onDestroy unless the shared correctStop flag was set
 * beforehand.
 */
package cn.raltalin.skp.helper.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 未经正常停止（stop）而被销毁时，自动重新启动自身的服务
 */
public abstract class AutoRestartService extends Service {

    /**
     * The flag is static, so one value covers every subclass in the process. It starts false in
     * each new process and must be set true before stopping a service to keep it stopped.
     */
    private static boolean correctStop = false;

    public static void setCorrectStop(boolean isCorrectStop) {
        correctStop = isCorrectStop;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; it runs only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!correctStop) {
            Log.d(AutoRestartService.class.getName(), "restart service " + getClass().getName());
            startService(new Intent(getApplicationContext(), getClass()));
        }
    }
}
