/*
 * Model for one application record, meant for Gson, which fills the private fields by name. The
 * values are exposed only through getters. The item list stays a raw JsonArray, so callers must
 * read its elements themselves.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModApplication extends BasicModel {

    private String no;
    private String type;
    private String status;
    private String toName;
    private String entryOutStorageId;
    private String entryOutStorageStatus;
    private JsonArray materiel;

    /**
     * The no-argument constructor lets Gson create the object before it sets the fields.
     */
    public ModApplication() {

    }

    public String getNo() {
        return no;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getToName() {
        return toName;
    }

    public String getEntryOutStorageId() {
        return entryOutStorageId;
    }

    public String getEntryOutStorageStatus() {
        return entryOutStorageStatus;
    }

    public JsonArray getMateriel() {
        return materiel;
    }

    /**
     * The anonymous subclass keeps the generic type at runtime, as with List<ModApplication>
     * below, so Gson can build typed results. Each call returns a new token.
     */
    public static TypeToken getTypeToken() {
        return new TypeToken<ModApplication>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModApplication>>() {
        };
    }
}
