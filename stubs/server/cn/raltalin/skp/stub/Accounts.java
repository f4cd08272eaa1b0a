// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Accounts paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: sign-in, sign-out, password, the staff's own record and files.
 */
final class Accounts {

    static final String PHONE_PATTERN = "1[3-9]\\d{9}";
    static final List<String> EDITABLE = Arrays.asList("phone", "name", "sex", "birthday", "photo", "work_status");

    private Accounts() {
    }

    static void register(final Backend b) {

        // phone as login id ("id", or "phone") + password
        b.route("api/account/login", req -> {
            String phone = req.has("id") ? req.str("id") : req.str("phone");
            JsonObject staff = b.find("staff", "phone", phone);
            if (staff == null || !Backend.str(staff, "password").equals(req.str("password"))) {
                return Backend.refused(400, "手机号或密码错误");
            }
            req.sessionId = b.openSession(Backend.str(staff, "_id"));
            return answer(b, staff);
        });

        b.route("api/account/logout", req -> {
            b.closeSession(req.sessionId);
            req.sessionId = null;
            return b.ok(new JsonObject());
        });

        b.route("api/account/change_password", req -> {
            String oldPass = req.str("oldPass");
            String newPass = req.str("newPass");
            if (!Backend.str(req.user, "password").equals(oldPass)) {
                return Backend.refused(400, "旧密码不正确");
            }
            if (newPass == null || newPass.length() < 6) {
                return Backend.refused(400, "密码不得少于6位");
            }
            if (!newPass.equals(req.str("newPassConfirm"))) {
                return Backend.refused(400, "两次新密码输入不一致");
            }
            JsonObject change = new JsonObject();
            change.addProperty("password", newPass);
            b.update("staff", req.userId(), change);
            return b.ok(new JsonObject());
        });

        b.route("api/staff/get", req -> {
            JsonObject staff = b.get("staff", req.has("id") ? req.str("id") : req.userId());
            if (staff == null) {
                return Backend.refused(404, "没有这个员工");
            }
            return answer(b, staff);
        });

        // {id, data: {phone, name, sex, birthday, photo, work_status}}: the signed-in staff's own record
        b.route("api/staff/update", req -> {
            if (!req.userId().equals(req.str("id"))) {
                return Backend.refused(403, "只能修改自己的信息");
            }
            JsonObject data = req.obj("data");
            JsonObject change = new JsonObject();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                String key = e.getKey();
                String value = Backend.str(data, key);
                if ("id".equals(key) && value != null && value.equals(Backend.str(data, "phone"))) {
                    continue; // the app sends the new login id with the phone: the phone is the login id
                }
                if (!EDITABLE.contains(key)) {
                    return Backend.refused(400, "不能修改" + key);
                }
                if (value == null) value = "";
                if ("phone".equals(key)) {
                    if (!value.matches(PHONE_PATTERN)) return Backend.refused(400, "手机号格式不正确");
                    JsonObject other = b.find("staff", "phone", value);
                    if (other != null && other != req.user) return Backend.refused(400, "该手机号已被使用");
                } else if ("name".equals(key) && value.trim().isEmpty()) {
                    return Backend.refused(400, "姓名不能为空");
                } else if ("sex".equals(key) && !("SM".equals(value) || "SF".equals(value))) {
                    return Backend.refused(400, "性别不正确");
                } else if ("work_status".equals(key) && !("WORK".equals(value) || "REST".equals(value))) {
                    return Backend.refused(400, "接单状态不正确");
                } else if ("photo".equals(key) && b.get("file", value) == null) {
                    return Backend.refused(400, "没有这个文件");
                } else if ("birthday".equals(key)) {
                    try {
                        value = Backend.iso(Backend.parseDate(value));
                    } catch (IllegalArgumentException ex) {
                        return Backend.refused(400, "生日格式不正确");
                    }
                }
                change.addProperty(key, value);
            }
            return answer(b, b.update("staff", req.userId(), change));
        });

        // multipart: every file part is stored; data = [{_id, name, type, size, createAt}, ...]
        b.route("api/file/add", req -> {
            if (req.files.isEmpty()) {
                return Backend.refused(400, "没有上传文件");
            }
            JsonArray data = new JsonArray();
            for (Backend.Upload u : req.files.values()) {
                data.add(b.putFile(u.filename, u.type, u.bytes).deepCopy());
            }
            return b.ok(data);
        });

        b.route("api/file/image", req -> {
            JsonObject file = b.get("file", req.str("id"));
            if (file == null) {
                return Backend.refused(404, "没有这个文件");
            }
            return new Backend.Raw(Backend.str(file, "type"), b.fileBytes(req.str("id")));
        });

        b.route("static/images/avatar_placeholder.jpg", req -> new Backend.Raw("image/jpeg", Backend.picture(0)));
    }

    /** The staff as the app sees it (no password). */
    static JsonObject view(JsonObject staff) {
        JsonObject v = staff.deepCopy();
        v.remove("password");
        return v;
    }

    /** The staff as data, with the user's options project, area, fix_type (and category), as sign-in answers. */
    static JsonObject answer(Backend b, JsonObject staff) {
        JsonObject options = new JsonObject();
        options.add("project", Backend.byId(b.getAll("project", Backend.arr(staff, "project"))));
        options.add("area", Backend.byId(b.getAll("area", Backend.arr(staff, "area"))));
        JsonArray fixTypes = new JsonArray();
        fixTypes.addAll(Backend.arr(staff, "fix_type_group"));
        fixTypes.addAll(Backend.arr(staff, "fix_type"));
        options.add("fix_type", Backend.byId(b.getAll("fix_type", fixTypes)));
        return b.ok(view(staff), options);
    }
}
