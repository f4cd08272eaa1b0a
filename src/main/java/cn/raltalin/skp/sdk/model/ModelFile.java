package cn.raltalin.skp.sdk.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModelFile extends BasicModel {

    public ModelFile() {

    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModelFile>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModelFile>>() {
        };
    }
}
