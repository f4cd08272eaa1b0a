// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Tickets paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Backend stand-in: the ticket lists, a ticket's detail, its operations (api/ticket/process), the engineers to
 * hand it to (celist), adding a ticket, and the notices.
 * Another domain adds a process type with Tickets.operation(type, op) (Finish adds "finish"); the status check
 * (OPERATIONS) and the answer (the ticket's view) stay here.
 */
final class Tickets {

    /** A process type: changes the ticket; answers a refusal (Backend.refused) or null when done. */
    interface Op {
        JsonObject run(Backend b, JsonObject ticket, Backend.Req req) throws Exception;
    }

    /** The operations each status offers (the ticket's `operation` list). */
    static final Map<String, List<String>> OPERATIONS = new HashMap<>();
    /** The list tab (app_load_type) → its statuses. */
    static final Map<String, List<String>> TABS = new HashMap<>();
    static final Map<String, String> OP_NAMES = new HashMap<>();
    static final Map<String, Op> OPS = new LinkedHashMap<>();

    static {
        OPERATIONS.put("TS01", Arrays.asList("accept", "refuse"));
        OPERATIONS.put("TS05", Arrays.asList("arrive", "hang_up", "reverse", "cooperate"));
        OPERATIONS.put("TS07", Arrays.asList("finish", "hang_up", "reverse", "cooperate"));
        OPERATIONS.put("TS21", Arrays.asList("continue"));
        OPERATIONS.put("TS30", Arrays.asList("finish", "hang_up", "cooperate"));
        OPERATIONS.put("TS31", Arrays.asList("finish"));
        TABS.put("on", Arrays.asList("TS01"));
        TABS.put("doing", Arrays.asList("TS05", "TS07", "TS21", "TS30", "TS31"));
        TABS.put("done", Arrays.asList("TS40"));
        String[] names = {"accept", "接单", "arrive", "上门", "continue", "恢复", "quote", "报价", "refuse", "拒单",
                "hang_up", "挂单", "reverse", "转单", "cooperate", "协同", "finish", "结单"};
        for (int i = 0; i < names.length; i += 2) OP_NAMES.put(names[i], names[i + 1]);
    }

    private Tickets() {
    }

    /** Adds (or replaces) a process type. */
    static void operation(String type, Op op) {
        OPS.put(type, op);
    }

    static void register(final Backend b) {

        // app_load_type on / doing / done: the signed-in engineer's tickets (main or vice), newest first
        b.route("api/ticket/list", req -> {
            List<String> statuses = TABS.get(req.str("app_load_type"));
            if (statuses == null) return Backend.refused(400, "列表类型不正确");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject t : b.all("ticket")) {
                if (statuses.contains(Backend.str(t, "status")) && isEngineer(t, req.userId())) mine.add(t);
            }
            JsonObject data = Backend.page(Backend.sort(mine, "createAt", true), req);
            JsonArray items = new JsonArray();
            for (JsonElement t : data.getAsJsonArray("items")) items.add(view(b, t.getAsJsonObject()));
            data.add("items", items);
            return b.ok(data);
        });

        b.route("api/ticket/get", req -> {
            JsonObject t = b.get("ticket", req.str("id"));
            if (t == null) return Backend.refused(404, "没有这个工单");
            return answer(b, t);
        });

        // {id, type, ...}: the operation must be one the ticket's status allows, by its main or vice engineer
        b.route("api/ticket/process", req -> {
            JsonObject t = b.get("ticket", req.str("id"));
            if (t == null) return Backend.refused(404, "没有这个工单");
            String type = req.str("type");
            Op op = OPS.get(type);
            if (op == null) return Backend.refused(400, "不支持的操作");
            if (!isEngineer(t, req.userId())) return Backend.refused(403, "这不是你的工单");
            String status = Backend.str(t, "status");
            List<String> allowed = new ArrayList<>(OPERATIONS.getOrDefault(status, new ArrayList<>()));
            if ("TS07".equals(status) || "TS30".equals(status)) allowed.add("quote");
            if (!allowed.contains(type)) {
                JsonObject category = b.get("category", status);
                return Backend.refused(400, "工单状态为" + (category == null ? status : Backend.str(category, "name"))
                        + "，不能" + OP_NAMES.get(type));
            }
            JsonObject refusal = op.run(b, t, req);
            if (refusal != null) return refusal;
            t.addProperty("updateAt", Backend.now());
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.addProperty("by", req.userId());
            entry.addProperty("reason", req.str("reason"));
            entry.addProperty("date", Backend.now());
            if (!t.has("history") || !t.get("history").isJsonArray()) t.add("history", new JsonArray());
            t.getAsJsonArray("history").add(entry);
            return answer(b, t);
        });

        operation("accept", (bk, t, req) -> {
            set(t, "status", "TS05");
            set(t, "accept_time", Backend.now());
            return null;
        });
        operation("arrive", (bk, t, req) -> {
            set(t, "status", "TS07");
            set(t, "arrive_time", Backend.now());
            return null;
        });
        operation("continue", (bk, t, req) -> {
            String back = Backend.str(t.has("hang_up") ? t.getAsJsonObject("hang_up") : null, "status");
            set(t, "status", back == null ? "TS05" : back);
            return null;
        });
        operation("quote", (bk, t, req) -> {
            double price;
            try {
                price = Double.parseDouble(req.str("price"));
            } catch (RuntimeException e) {
                return Backend.refused(400, "价格不正确");
            }
            if (!(price >= 0) || Double.isInfinite(price)) return Backend.refused(400, "价格不正确");
            t.addProperty("price", price);
            set(t, "price_memo", req.has("price_memo") ? req.str("price_memo") : "");
            set(t, "status", "TS30");
            return null;
        });
        operation("refuse", (bk, t, req) -> {
            if (!hasReason(req)) return Backend.refused(400, "请选择或输入拒单理由");
            set(t, "main_engineer", "");
            return null;
        });
        operation("hang_up", (bk, t, req) -> {
            if (!hasReason(req)) return Backend.refused(400, "请选择或输入挂单理由");
            Date restart;
            try {
                restart = Backend.parseDate(req.str("restart_time"));
            } catch (RuntimeException e) {
                return Backend.refused(400, "请选择恢复时间");
            }
            JsonObject hangUp = new JsonObject();
            hangUp.addProperty("date", Backend.now());
            hangUp.addProperty("reason", req.str("reason"));
            hangUp.addProperty("restart_time", Backend.iso(restart));
            hangUp.addProperty("status", Backend.str(t, "status"));
            t.add("hang_up", hangUp);
            set(t, "status", "TS21");
            return null;
        });
        // to the chosen engineer (uid) as a new ticket to accept, or back to nobody
        operation("reverse", (bk, t, req) -> {
            if (!hasReason(req)) return Backend.refused(400, "请选择或输入转单理由");
            String uid = req.str("uid");
            if (uid != null && !uid.isEmpty() && !candidates(bk, t, req.userId()).contains(bk.get("staff", uid))) {
                return Backend.refused(400, "不能转给这位工程师");
            }
            if (uid == null || uid.isEmpty()) {
                uid = "";
            } else {
                JsonArray vice = new JsonArray();
                for (String v : Backend.strings(Backend.arr(t, "vice_engineer"))) if (!v.equals(uid)) vice.add(v);
                t.add("vice_engineer", vice);
            }
            set(t, "main_engineer", uid);
            set(t, "status", "TS01");
            set(t, "assign_time", Backend.now());
            return null;
        });
        // adds the chosen engineers (uid: one or an array) as vice engineers
        operation("cooperate", (bk, t, req) -> {
            if (!hasReason(req)) return Backend.refused(400, "请选择或输入协同理由");
            List<JsonObject> others = candidates(bk, t, req.userId());
            JsonArray vice = Backend.arr(t, "vice_engineer").deepCopy();
            for (String uid : Backend.strings(req.arr("uid"))) {
                if (!others.contains(bk.get("staff", uid))) return Backend.refused(400, "不能请这位工程师协同");
                if (!Backend.strings(vice).contains(uid) && !uid.equals(Backend.str(t, "main_engineer"))) vice.add(uid);
            }
            t.add("vice_engineer", vice);
            t.addProperty("is_cooperate", vice.size() > 0);
            return null;
        });

        // the other engineers of the ticket's project
        b.route("api/ticket/celist", req -> {
            JsonObject t = b.get("ticket", req.str("id"));
            if (t == null) return Backend.refused(404, "没有这个工单");
            List<JsonObject> staff = new ArrayList<>();
            for (JsonObject s : candidates(b, t, req.userId())) staff.add(Accounts.view(s));
            return b.ok(Backend.page(staff, req));
        });

        // a new ticket, assigned to the engineer who adds it, waiting for acceptance
        b.route("api/ticket/add", req -> {
            String[][] required = {{"customer", "请输入联系人"}, {"phone", "请输入联系电话"}, {"project", "请选择项目区域"},
                    {"area", "请选择项目区域"}, {"fix_type_group", "请选择维修类型"}, {"fix_type", "请选择维修类型"},
                    {"content", "请输入故障描述"}};
            for (String[] r : required) {
                if (!req.has(r[0]) || req.str(r[0]).trim().isEmpty()) return Backend.refused(400, r[1]);
            }
            JsonObject project = b.get("project", req.str("project"));
            JsonObject area = b.get("area", req.str("area"));
            if (project == null || !Backend.strings(Backend.arr(req.user, "project")).contains(req.str("project"))
                    || area == null || !req.str("project").equals(Backend.str(area, "parent"))) {
                return Backend.refused(400, "项目区域不正确");
            }
            JsonObject group = b.get("fix_type", req.str("fix_type_group"));
            JsonObject fixType = b.get("fix_type", req.str("fix_type"));
            if (group == null || fixType == null || !req.str("fix_type_group").equals(Backend.str(fixType, "parent"))) {
                return Backend.refused(400, "维修类型不正确");
            }
            String unitId = req.has("unit") ? req.str("unit") : "";
            JsonObject unit = b.get("unit", unitId);
            if (!unitId.isEmpty() && (unit == null || !req.str("area").equals(Backend.str(unit, "area")))) {
                return Backend.refused(400, "楼宇单元不正确");
            }
            String room = req.has("room") ? req.str("room") : "";
            String now = Backend.now();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject t = new JsonObject();
            t.addProperty("no", String.format("GD%s%04d", day.format(new Date()), b.all("ticket").size() + 1));
            t.addProperty("status", "TS01");
            t.addProperty("level", "PL01");
            for (String key : new String[]{"customer", "phone", "project", "area", "fix_type_group", "fix_type", "content"}) {
                t.addProperty(key, req.str(key));
            }
            t.addProperty("unit", unitId);
            t.addProperty("room", room);
            t.addProperty("address", (unit != null ? Backend.str(unit, "address")
                    : Backend.str(project, "name") + Backend.str(area, "name")) + room);
            t.addProperty("from", req.has("from") ? req.str("from") : "app");
            t.addProperty("is_vip", false);
            t.addProperty("main_engineer", req.userId());
            t.add("vice_engineer", new JsonArray());
            t.addProperty("is_cooperate", false);
            t.add("image", new JsonArray());
            t.add("related", new JsonArray());
            t.add("history", new JsonArray());
            t.addProperty("price", 0);
            t.addProperty("price_memo", "");
            t.addProperty("payment", 0);
            t.addProperty("assign_time", now);
            return answer(b, b.insert("ticket", t));
        });

        b.route("api/notice/list", req ->
                b.ok(Backend.page(Backend.sort(new ArrayList<>(b.all("notice")), "createAt", true), req)));
    }

    static boolean isEngineer(JsonObject t, String staffId) {
        return staffId != null && (staffId.equals(Backend.str(t, "main_engineer"))
                || Backend.strings(Backend.arr(t, "vice_engineer")).contains(staffId));
    }

    /** The engineers of the ticket's project other than the one asking. */
    static List<JsonObject> candidates(Backend b, JsonObject t, String staffId) {
        List<JsonObject> staff = new ArrayList<>();
        for (JsonObject s : b.all("staff")) {
            if (!Backend.str(s, "_id").equals(staffId)
                    && Backend.strings(Backend.arr(s, "project")).contains(Backend.str(t, "project"))) {
                staff.add(s);
            }
        }
        return staff;
    }

    /** A reason chosen, or "其他:" with some text. */
    static boolean hasReason(Backend.Req req) {
        String reason = req.str("reason");
        return reason != null && !reason.replaceFirst("^其他[:：]", "").trim().isEmpty();
    }

    static void set(JsonObject t, String key, String value) {
        t.addProperty(key, value);
    }

    /** The ticket as detail: data = its view, options.staff = its engineers (options.category added by ok). */
    static JsonObject answer(Backend b, JsonObject t) {
        JsonArray ids = new JsonArray();
        ids.add(Backend.str(t, "main_engineer"));
        ids.addAll(Backend.arr(t, "vice_engineer"));
        List<JsonObject> staff = new ArrayList<>();
        for (JsonObject s : b.getAll("staff", ids)) staff.add(Accounts.view(s));
        JsonObject options = new JsonObject();
        options.add("staff", Backend.byId(staff));
        return b.ok(view(b, t), options);
    }

    /** A copy of the ticket with the names and lists the app shows (the stored ticket holds ids only). */
    static JsonObject view(Backend b, JsonObject stored) {
        JsonObject t = stored.deepCopy();
        JsonObject project = b.get("project", Backend.str(t, "project"));
        JsonObject unit = b.get("unit", Backend.str(t, "unit"));
        t.addProperty("project_name", name(project));
        t.addProperty("area_name", name(b.get("area", Backend.str(t, "area"))));
        t.addProperty("unit_address", unit == null ? "" : Backend.str(unit, "address"));
        t.addProperty("unit_parent", unit == null ? "" : Backend.str(unit, "parent"));
        String groupName = name(b.get("fix_type", Backend.str(t, "fix_type_group")));
        String typeName = name(b.get("fix_type", Backend.str(t, "fix_type")));
        t.addProperty("fix_type_group_name", groupName);
        t.addProperty("fix_type_name", typeName);
        t.addProperty("fix_type_string", groupName + " - " + typeName);
        t.addProperty("type_info_string", name(project) + Backend.str(t, "area_name") + " " + groupName + " - " + typeName);
        t.addProperty("fix_type3_name", names(b.getAll("fix_type", Backend.arr(t, "fix_type3"))));
        t.addProperty("credit_agency_name", name(b.get("credit_agency", Backend.str(t, "credit_agency"))));
        t.addProperty("vice_engineer_string", names(b.getAll("staff", Backend.arr(t, "vice_engineer"))));
        JsonArray operation = new JsonArray();
        for (String op : OPERATIONS.getOrDefault(Backend.str(t, "status"), new ArrayList<>())) operation.add(op);
        t.add("operation", operation);
        t.add("refuse_reason", reasons(b, "REFUSE_REASON"));
        t.add("hangup_reason", reasons(b, "HANGUP_REASON"));
        t.add("reverse_reason", reasons(b, "REVERSE_REASON"));
        t.add("cooperate_reason", reasons(b, "COOPERATE_REASON"));
        if (project != null) {
            t.addProperty("reverse_flag", "true".equals(Backend.str(project, "reverse_flag")));
            t.addProperty("cooperate_flag", "true".equals(Backend.str(project, "cooperate_flag")));
        }
        return t;
    }

    static String name(JsonObject doc) {
        return doc == null ? "" : Backend.str(doc, "name");
    }

    static String names(List<JsonObject> docs) {
        List<String> names = new ArrayList<>();
        for (JsonObject d : docs) names.add(name(d));
        return String.join(", ", names);
    }

    /** The reason names of a category group, in order, without 其他 (the screens add it with free text). */
    static JsonArray reasons(Backend b, String group) {
        List<JsonObject> list = Backend.sort(b.where("category", parent(group)), "order", false);
        JsonArray names = new JsonArray();
        for (JsonObject c : list) if (!"其他".equals(name(c))) names.add(name(c));
        return names;
    }

    static JsonObject parent(String group) {
        JsonObject condition = new JsonObject();
        condition.addProperty("parent", group);
        return condition;
    }
}
