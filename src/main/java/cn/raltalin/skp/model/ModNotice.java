/*
 * Model for a notice holding its text and a uiNoticeBy string, built on BasicModel. The TypeToken
 * helpers give Gson the single and list types for parsing.
 */
package cn.raltalin.skp.model;

import cn.raltalin.skp.sdk.model.BasicModel;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ModNotice extends BasicModel {

    private String notice;
    private String uiNoticeBy;

    public ModNotice() {

    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getUiNoticeBy() {
        return uiNoticeBy;
    }

    public void setUiNoticeBy(String uiNoticeBy) {
        this.uiNoticeBy = uiNoticeBy;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<ModNotice>() {
        };
    }

    /**
     * The anonymous subclass keeps the List<ModNotice> element type for Gson at runtime.
     */
    public static TypeToken getListTypeToken() {
        return new TypeToken<List<ModNotice>>() {
        };
    }
}
