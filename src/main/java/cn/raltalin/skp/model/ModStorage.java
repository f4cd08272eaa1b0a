/*
 * Pairs a materiel id with an amount. Because amount is a primitive int, a missing JSON key leaves
 * 0, whereas the String field would be null.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModStorage extends BasicModel {

    private String materielId;
    private int amount;

    public ModStorage() {

    }

    public String getMaterielId() {
        return materielId;
    }

    public int getAmount() {
        return amount;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModStorage>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModStorage>>() {
        };
    }
}
