/*
 * Keeps session state in the private SharedPreferences file "session". It stores the cookie string
 * that VolleyManager saves from responses and sends on requests, and the logged-in user JSON plus
 * its options saved from a login response. Stored values are decoded again on each read, and
 * writes use commit, which is synchronous. Cookie and user are cleared separately: destory removes
 * only the cookie and clearUser only the user data.
 */
package cn.raltalin.skp.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;

import cn.raltalin.skp.MainApplication;
import cn.raltalin.skp.sdk.model.BasicModel;
import cn.raltalin.skp.sdk.model.GsonParser;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话: 登录返回的cookie, 登录用户(data)及其options, 保存在SharedPreferences中
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private static final String KEY_COOKIE = "cookie";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_OPTION = "user_option";

    private static SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getCookie() {
        // Returns an empty string when no cookie is stored, which getSessionHeaders treats as no
        // cookie.
        return getPreferences().getString(KEY_COOKIE, "");
    }

    public static void setCookie(String cookie) {
        // keepCookie calls this from parseNetworkResponse, which Volley runs off the main thread,
        // so the synchronous commit does not block the UI.
        getPreferences().edit().putString(KEY_COOKIE, cookie).commit();
    }

    /**
     * 保存登录用户: response为 {"data": 用户, "options": {...}}
     */
    public static void saveUser(JSONObject response) {
        JSONObject data = response.optJSONObject("data");
        JSONObject options = response.optJSONObject("options");
        // A response without data stores null, which SharedPreferences treats as removing the key,
        // so getModUser then returns null. Missing options are stored as "{}".
        getPreferences().edit()
                .putString(KEY_USER, data == null ? null : data.toString())
                .putString(KEY_USER_OPTION, options == null ? "{}" : options.toString())
                .commit();
    }

    /**
     * Decodes the stored JSON with the shared Gson into the type the token names, so a subclass
     * token also fills the subclass fields. Returns null when no user is saved.
     */
    public static <T> T getModUser(TypeToken typeToken) {
        String user = getPreferences().getString(KEY_USER, null);
        if (user == null) {
            return null;
        }
        return GsonParser.getGson().fromJson(user, typeToken.getType());
    }

    /**
     * The base token decodes only the id and creation time. VolleyManager.onError uses the result
     * only to check whether a user is saved.
     */
    public static BasicModel getUser() {
        return getModUser(BasicModel.getTypeToken());
    }

    public static JSONObject getUserOption() {
        try {
            // A missing key reads as "{}", and stored text that fails to parse also yields an
            // empty object.
            return new JSONObject(getPreferences().getString(KEY_USER_OPTION, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void clearUser() {
        getPreferences().edit().remove(KEY_USER).remove(KEY_USER_OPTION).commit();
    }

    /**
     * 结束会话
     */
    public static void destory() {
        getPreferences().edit().remove(KEY_COOKIE).commit();
    }
}
