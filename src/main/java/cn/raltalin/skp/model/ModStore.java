/*
 * Record holding only a name on top of the id and creation time from BasicModel, with tokens for
 * decoding one record or a list.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModStore extends BasicModel {

    private String name;

    public ModStore() {

    }

    public String getName() {
        return name;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModStore>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModStore>>() {
        };
    }
}
