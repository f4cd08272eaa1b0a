/*
 * Project model built on ModelGroup. It holds an address, city, province and telephone; time
 * values kept as strings; boolean flags; and string lists of fix types, fix type groups and
 * places. It exposes getters only, with no setters, and its TypeToken helpers give Gson the single
 * and list types.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.ModelGroup;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModProject extends ModelGroup {

    private String address;
    private String city;
    private boolean cooperate_flag;
    /**
     * Time-related values are kept as raw strings, and nothing here parses them.
     */
    private String diff_time;
    /**
     * Plain string lists rather than nested models; Gson leaves them null when the key is absent.
     */
    private List<String> fix_type;
    private List<String> fix_type_group;
    private boolean pay;
    private List<String> place;
    private String province;
    private String response_time;
    private boolean reverse_flag;
    private String tel;
    private String work_due_time;

    public ModProject() {

    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public boolean isCooperate_flag() {
        return cooperate_flag;
    }

    public String getDiff_time() {
        return diff_time;
    }

    public List<String> getFix_type() {
        return fix_type;
    }

    public List<String> getFix_type_group() {
        return fix_type_group;
    }

    public boolean isPay() {
        return pay;
    }

    public List<String> getPlace() {
        return place;
    }

    public String getProvince() {
        return province;
    }

    public String getResponse_time() {
        return response_time;
    }

    public boolean isReverse_flag() {
        return reverse_flag;
    }

    public String getTel() {
        return tel;
    }

    public String getWork_due_time() {
        return work_due_time;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModProject>() {
        };
    }

    /**
     * The anonymous subclass keeps the List<ModProject> element type for Gson at runtime.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModProject>>() {
        };
    }
}
