/*
 * Key-value store over one private SharedPreferences file, reached through the MainApplication
 * instance. push stores Strings and Booleans as their own types, removes the key on null, stores
 * other Serializable values as Base64 text of Java serialization and anything else as toString,
 * then commits. get and getBoolean read any stored value as text, and getObject reverses the
 * Base64 encoding.
 */
package cn.raltalin.skp.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.raltalin.skp.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 简单的键值存储(SharedPreferences); 字符串和布尔值直接保存, 其他可序列化对象以Base64保存
 */
public class SharedData {

    private static final String PREF_NAME = "shared_data";

    private static SharedData instance;

    /**
     * The instance holds no fields of its own; every read and write goes to the preferences file.
     */
    public static SharedData getInstance() {
        if (instance == null) {
            instance = new SharedData();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void push(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Serializable) {
            editor.putString(key, serialize((Serializable) value));
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes synchronously and blocks until the file is saved.
        editor.commit();
    }

    public String get(String key) {
        Object value = getPreferences().getAll().get(key);
        // Stored booleans come back as "true" or "false".
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = getPreferences().getAll().get(key);
        // A stored string "true" also counts as true; a missing key gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public Object getObject(String key) {
        String value = get(key);
        if (value == null) {
            return null;
        }
        try {
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException, so
            // a plain string stored by push reads back as null here.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)));
            Object obj = in.readObject();
            in.close();
            return obj;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Removes every key in the file, not only those of one caller.
     */
    public void destroy() {
        getPreferences().edit().clear().commit();
    }

    private static String serialize(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            // Wrapped as unchecked, so push callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }
}
