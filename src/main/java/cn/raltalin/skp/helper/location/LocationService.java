/*
 * Schedules periodic location reports with a repeating wake-up alarm that broadcasts to
 * LocationReceiver, and also offers a one-shot broadcast for an immediate report. start and stop
 * set the correct-stop flag in the AutoRestartService base before starting or stopping the
 * service, and stop also cancels the alarm. The alarm PendingIntent is built from the same
 * receiver intent and request code in both places, so cancel matches the one that was scheduled.
 */
package cn.raltalin.skp.helper.location;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.sdk.model.GsonParser;

public class LocationService extends AutoRestartService {

    public static void start(Context context) {
        setCorrectStop(false);
        context.startService(new Intent(context, LocationService.class));
    }

    public static void stop(Context context) {
        setCorrectStop(true);
        context.stopService(new Intent(context, LocationService.class));
        stopSendLocation(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LocationReceiver.class.getName(), "trigger service start");
        // getSetting returns 1, so this schedules the alarm on every start; the other branch would
        // return START_STICKY_COMPATIBILITY without scheduling.
        if (getSetting() == 1) {
            return startSendLocation();
        } else {
            return START_STICKY_COMPATIBILITY;
        }
    }

    private int startSendLocation() {
        Intent intent = new Intent(getBaseContext(), LocationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.
                getBroadcast(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first report comes about 1 second after start, then roughly every 1,800,000 ms (30
        // minutes). Inexact repeating lets the system batch the alarm, and RTC_WAKEUP wakes the
        // device for it.
        long firstTime = System.currentTimeMillis() + 1000;
        long intervalMillis = 30 * 60 * 1000;
        AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, intervalMillis, pendingIntent);
        return START_STICKY;
    }

    private static void stopSendLocation(Context context) {
        Intent intent = new Intent(context, LocationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.
                getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private int getSetting() {
        return 1;
    }

    /**
     * Sends one immediate broadcast to LocationReceiver. The ticket id and type extras are added
     * only when given, so either may be absent.
     */
    public static void sendLocationOnce(Activity ctx, GsonParser<ModTicket> ticket,
                                        String type) {
        try {
            Intent intent = new Intent(ctx.getApplicationContext(), LocationReceiver.class);
            if (ticket != null) {
                intent.putExtra("ticket", ticket.getDetail().get_id());
            }
            if (type != null) {
                intent.putExtra("type", type);
            }

            ctx.sendBroadcast(intent);
        } catch (Exception ex) {
        }
    }
}
