/*
 * Model for one fix type node in a tree: children holds nested ModFixType entries of the same
 * shape, and group, layer, time, unit price, unit quantity and icon describe the node. The static
 * TypeToken helpers give Gson the generic types for parsing one item or a list.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.ModelCategory;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModFixType extends ModelCategory {

    /**
     * Recursive: each child has its own children list, which Gson leaves null when the key is
     * absent.
     */
    private List<ModFixType> children;

    private String group;
    private int layer;
    private int time;
    private int unit_price;
    private String unit_quantity;
    private String icon;

    public ModFixType() {

    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getUnit_price() {
        return unit_price;
    }

    public void setUnit_price(int unit_price) {
        this.unit_price = unit_price;
    }

    public String getUnit_quantity() {
        return unit_quantity;
    }

    public void setUnit_quantity(String unit_quantity) {
        this.unit_quantity = unit_quantity;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<ModFixType> getChildren() {
        return children;
    }

    public void setChildren(List<ModFixType> children) {
        this.children = children;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModFixType>() {
        };
    }

    /**
     * The anonymous subclass captures the full List<ModFixType> type at runtime, which a plain
     * class literal cannot express. The raw return type drops that parameter from the signature.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModFixType>>() {
        };
    }
}
