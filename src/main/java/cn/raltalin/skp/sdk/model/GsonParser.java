/*
 * Turns the API's JSON envelope into typed results. fromJson stores options, decodes any error
 * object, and then fills either data (items and a total) when the token's raw type is a List, or
 * detail for a single object. Error and data are filled independently, so callers check getError()
 * before using results. All decoding goes through one lazily built Gson with DateAdapter, which
 * SessionManager also uses.
 */
package cn.raltalin.skp.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析接口返回的数据
 * {"apiVersion":"1.0","data":...,"options":{...}} 或 {"apiVersion":"1.0","error":{"code":N,"message":"..."}}
 * 列表的data为 {"items":[...],"totalItems":N}, 详细的data为对象本身
 */
public class GsonParser<T> {

    /**
     * Built on the first getGson call and reused by later calls.
     */
    private static Gson gson;

    private Error error;
    private Data<T> data;
    private T detail;
    private JSONObject options;

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateAdapter())
                    .create();
        }
        return gson;
    }

    public static <T> GsonParser<T> fromJson(JSONObject json, TypeToken typeToken) {
        GsonParser<T> parser = new GsonParser<>();
        // Missing options become an empty object, so getOptions and callers never receive null.
        parser.options = json.optJSONObject("options");
        if (parser.options == null) {
            parser.options = new JSONObject();
        }

        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            // The error is decoded even when data is also present. Its presence does not stop the
            // rest of the parse.
            parser.error = getGson().fromJson(error.toString(), Error.class);
        }

        // data is always non-null and starts with an empty item list, so list callers can iterate
        // even on error or when data is missing.
        parser.data = new Data<>();
        Object data = json.opt("data");
        // The token's raw type decides the shape. For example, ModLemma.getListTypeToken() has raw
        // type List and takes this branch, while ModLemma.getTypeToken() fills detail.
        if (List.class.isAssignableFrom(typeToken.getRawType())) {
            // Paged form: absent items leave the empty list, and a missing totalItems gives 0
            // through optInt. The two values can differ, for example 20 items with totalItems 135.
            if (data instanceof JSONObject) {
                JSONArray items = ((JSONObject) data).optJSONArray("items");
                if (items != null) {
                    parser.data.items = getGson().fromJson(items.toString(), typeToken.getType());
                }
                parser.data.totalItems = ((JSONObject) data).optInt("totalItems");
            } else if (data instanceof JSONArray) {
                parser.data.items = getGson().fromJson(data.toString(), typeToken.getType());
                parser.data.totalItems = parser.data.items.size();
            }
        } else {
            // 没有数据时返回空对象, 调用方以 get_id() == null 判断
            parser.detail = getGson().fromJson(data instanceof JSONObject ? data.toString() : "{}", typeToken.getType());
        }
        return parser;
    }

    public Error getError() {
        return error;
    }

    public String getErrorMessage() {
        return error == null ? null : error.getMessage();
    }

    public Data<T> getData() {
        return data;
    }

    public T getDetail() {
        return detail;
    }

    public JSONObject getOptions() {
        return options;
    }

    /**
     * options中以id为key的对象表, 如 staff, fix_type
     */
    public <E> Map<String, E> getOptions(String key, TypeToken typeToken) {
        // A missing key, or one that is not an object, gives a fresh empty map.
        JSONObject obj = options.optJSONObject(key);
        if (obj == null) {
            return new HashMap<>();
        }
        // Wraps the element type into Map<String, E>. For example, the ModelCategory token becomes
        // Map<String, ModelCategory>, with keys taken from the JSON as written.
        Type type = TypeToken.getParameterized(Map.class, String.class, typeToken.getType()).getType();
        return getGson().fromJson(obj.toString(), type);
    }

    /**
     * options.category: 分类id -> 分类
     */
    public Map<String, ModelCategory> getOptionsCategory() {
        return getOptions("category", ModelCategory.getTypeToken());
    }

    public static class Error {

        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class Data<T> {

        /**
         * Starts empty and is replaced only when fromJson decodes a list.
         */
        private List<T> items = new ArrayList<>();
        private int totalItems;

        public List<T> getItems() {
            return items;
        }

        public int getTotalItems() {
            return totalItems;
        }
    }

    /**
     * 日期为ISO-8601 (UTC), 如 2026-12-01T08:30:00.000Z
     */
    private static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // Serializes in the UTC zone, so the written value does not depend on the device's
            // zone.
            return new JsonPrimitive(new DateTime(src, DateTimeZone.UTC).toString());
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A JSON null or an empty string becomes a null Date rather than an error.
            if (json.isJsonNull() || json.getAsString().isEmpty()) {
                return null;
            }
            try {
                // Joda's ISO parser honours the offset written in the string, so the resulting
                // Date is the same instant on any device.
                return new DateTime(json.getAsString()).toDate();
            } catch (IllegalArgumentException e) {
                // Wrapping the exception makes Gson report the bad date as a parse failure of the
                // whole document.
                throw new JsonParseException(e);
            }
        }
    }
}
