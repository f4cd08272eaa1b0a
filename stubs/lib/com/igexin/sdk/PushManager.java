// Stand-in for the Getui push service (com.igexin.sdk.PushManager), which cannot be had here: a plain stand-in.
// initialize() hands the app a client id as Getui does: a broadcast with the action
// "com.igexin.sdk.action.<PUSH_APPID meta-data>" carrying the extras action=10002 and "clientid".
// bindAlias / unBindAlias only record the alias (getAlias()). Only the members the app calls.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public class PushManager {

    private static final PushManager instance = new PushManager();

    private String clientid;
    private String alias;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        if (clientid == null) {
            clientid = UUID.randomUUID().toString().replace("-", "");
        }
        String appId = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("PUSH_APPID") != null) {
                appId = info.metaData.getString("PUSH_APPID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("com.igexin.sdk.action." + appId);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID);
        intent.putExtra("clientid", clientid);
        context.sendBroadcast(intent);
    }

    public boolean bindAlias(Context context, String alias) {
        this.alias = alias;
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSeft) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        return true;
    }

    public String getAlias() {
        return alias;
    }
}
