/*
 * Receives broadcasts from the push SDK and branches on the command action in the extras. Payload
 * messages are parsed as JSON and shown as a system notification that opens MainActivity.
 * Client-id messages bind the logged-in user's id as the push alias. That binding is guarded by a
 * shared flag, which is cleared right after binding, so it runs once until the flag is set true
 * again.
 */
package cn.raltalin.skp.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import cn.raltalin.skp.Constants;
import cn.raltalin.skp.MainActivity;
import cn.raltalin.skp.R;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.util.SharedData;

import com.igexin.sdk.PushConsts;
import com.igexin.sdk.PushManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance and each notification gets its own id,
     * starting at 1 because incrementAndGet runs before use. Distinct ids stop a new notification
     * from replacing an earlier one.
     */
    private static final AtomicInteger notificationId = new AtomicInteger(0);

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        // The command action picks the branch; any action other than the two handled here is
        // ignored.
        switch (bundle.getInt(PushConsts.CMD_ACTION)) {
            case PushConsts.GET_MSG_DATA:
                try {
                    // 获取透传（payload）数据
                    String taskid = bundle.getString("taskid");
                    String messageid = bundle.getString("messageid");
                    byte[] payload = bundle.getByteArray("payload");

                    // A message without a payload produces no notification. The bytes are decoded
                    // with the platform default charset.
                    if (payload != null) {
                        Log.d("GetuiSdk", "Got Payload:" + new String(payload));
                        JSONObject json = Parameter.parse(new String(payload));
                        Log.d("GetuiSdk", json.toString());
                        // Both the title and text keys must be present, because getString throws
                        // if either is missing; the catch below then prints the trace and drops
                        // the message.
                        showNotification(context, json.getString("title"), json.getString("text"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PushConsts.GET_CLIENTID:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.d("GetuiSdk", "cid:" + cid);
                ModStaff user = SessionManager.getModUser(ModStaff.getTypeToken());
                Boolean needBindAlias = SharedData.getInstance().getBoolean(Constants.PUSH_NEED_BIND_ALIAS);
                // Binding needs all three: a non-empty client id, a session user and the
                // pending-bind flag. Clearing the flag straight after stops repeated client-id
                // broadcasts from binding again.
                if (!StringUtils.isEmpty(cid) && user != null && needBindAlias) {
                    Log.w("!!!!!", "执行了绑定操作");
                    PushManager.getInstance().bindAlias(context, user.get_id());
                    SharedData.getInstance().push(Constants.PUSH_NEED_BIND_ALIAS, false);
                }
                break;
            default:
                break;
        }
    }

    private void showNotification(Context context, String title, String content) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.push)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Intent target = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
        // so each tap just launches MainActivity.
        PendingIntent intent = PendingIntent.getActivity(context, 0, target, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId.incrementAndGet(), builder.build());
    }

}
