package cn.raltalin.skp.sdk.model;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModelCategory extends BasicModel {

    private String categoryId;
    private String name;
    private String parent;

    public ModelCategory() {

    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModelCategory>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModelCategory>>() {
        };
    }
}
