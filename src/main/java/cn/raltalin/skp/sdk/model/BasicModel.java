/*
 * Base of the model classes: it holds the server id and creation time that Gson fills from the
 * "_id" and "createAt" keys, and it makes every subclass Serializable. The subclasses declare
 * their own static token methods, which hide these rather than override them, so
 * BasicModel.getTypeToken() decodes only these two fields.
 */
package cn.raltalin.skp.sdk.model;

import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class BasicModel implements Serializable {

    private String _id;
    private Date createAt;

    public BasicModel() {

    }

    public String get_id() {
        return _id;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public static TypeToken getTypeToken() {
        return new TypeToken<BasicModel>() {
        };
    }

    public static TypeToken getListTypeToken() {
        return new TypeToken<List<BasicModel>>() {
        };
    }
}
