/*
 * Record with a title, type, display type name and solution text, decoded by Gson through the
 * token methods. Only typeName has a setter, so it can be replaced after decoding while the other
 * fields stay as read from JSON.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModLemma extends BasicModel {

    private String title;
    private String type;
    private String typeName;
    private String solution;

    public ModLemma() {

    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getSolution() {
        return solution;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModLemma>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModLemma>>() {
        };
    }
}
