/*
 * Holds one credit agency's name for Gson, with type tokens for reading either one agency or a
 * list of them.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModCreditAgency extends BasicModel {

    private String name;

    public ModCreditAgency() {

    }

    public String getName() {
        return name;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModCreditAgency>() {
        };
    }

    /**
     * The anonymous subclass keeps List<ModCreditAgency> available at runtime, which a plain class
     * literal cannot express.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModCreditAgency>>() {
        };
    }
}
