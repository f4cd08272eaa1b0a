/*
 * Read-only record for one piece of equipment. Gson fills the private fields by reflection through
 * the no-argument constructor, so the class has no setters, and a key missing from the JSON leaves
 * its field null. The two static token methods tell GsonParser.fromJson whether to decode one
 * record or a list.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModEquipment extends BasicModel {

    private String name;
    private String model;
    private String serialNumber;
    private String projectName;
    private String areaName;
    private String customerName;
    private String customerPhone;
    private String address;
    private String room;

    public ModEquipment() {

    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public String getAddress() {
        return address;
    }

    public String getRoom() {
        return room;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModEquipment>() {
        };
    }

    /**
     * The anonymous subclass keeps List<ModEquipment> available at runtime, and GsonParser reads
     * its raw type List to choose the list branch.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModEquipment>>() {
        };
    }
}
