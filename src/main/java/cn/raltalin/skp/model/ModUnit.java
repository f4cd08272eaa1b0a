/*
 * Record holding only an address on top of BasicModel's id and creation time, with tokens for
 * decoding one record or a list.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModUnit extends BasicModel {

    private String address;

    public ModUnit() {

    }

    public String getAddress() {
        return address;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModUnit>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModUnit>>() {
        };
    }
}
