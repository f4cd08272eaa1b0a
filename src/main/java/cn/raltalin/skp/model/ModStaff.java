/*
 * Staff record decoded by Gson from JSON, with single values plus several lists of strings. The
 * birthday Date is decoded by GsonParser's DateAdapter whenever GsonParser.getGson() is used. Keys
 * absent from the JSON leave the fields null, including the lists.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

public class ModStaff extends BasicModel {

    private String name;
    private String phone;
    private String photo;
    private String sex;
    /**
     * With GsonParser.getGson(), a JSON null or an empty string gives null here, and a malformed
     * date makes the whole decode fail with JsonParseException.
     */
    private Date birthday;
    private String number;
    private String position;
    /**
     * The underscored names are the JSON keys as written, because the shared Gson sets no field
     * naming policy. Renaming a field changes which key it reads.
     */
    private String work_status;
    /**
     * This list stays null when the key is absent, so callers must check it before iterating.
     */
    private List<String> project;
    private List<String> area;
    private List<String> fix_type_group;
    private List<String> fix_type;

    public ModStaff() {

    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getSex() {
        return sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getNumber() {
        return number;
    }

    public String getPosition() {
        return position;
    }

    public String getWork_status() {
        return work_status;
    }

    public List<String> getProject() {
        return project;
    }

    public List<String> getArea() {
        return area;
    }

    public List<String> getFix_type_group() {
        return fix_type_group;
    }

    public List<String> getFix_type() {
        return fix_type;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModStaff>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModStaff>>() {
        };
    }
}
