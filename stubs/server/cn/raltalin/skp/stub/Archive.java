// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Archive paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Backend stand-in: equipment archive (with units and projects for its filters), the repair knowledge base
 * (dictionary, lemmas, lemma types) and the engineer's monthly report (wage slip).
 */
final class Archive {

    static final List<String> EQUIPMENT_FIELDS = Arrays.asList("name", "model", "serialNumber", "customerName",
            "customerPhone", "room");
    static final List<String> EQUIPMENT_PLACE = Arrays.asList("project", "area", "unit", "fixTypeGroup", "fixType");
    static final long DAY = 24L * 60 * 60 * 1000;

    private Archive() {
    }

    static void register(final Backend b) {

        // condition {project, area, unit, fixTypeGroup, fixType, room (part of the room number)}; skip, limit.
        // Without a project: the equipment of the user's projects.
        b.route("api/equipment/list", req -> {
            JsonObject condition = req.obj("condition").deepCopy();
            String room = Backend.str(condition, "room");
            condition.remove("room");
            if (Backend.isBlank(condition.get("project"))) condition.add("project", Backend.arr(req.user, "project"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject e : b.where("equipment", condition)) {
                if (room == null || text(Backend.str(e, "room")).contains(room)) list.add(view(b, e));
            }
            return b.ok(Backend.page(Backend.sort(list, "createAt", true), req));
        });

        b.route("api/equipment/get", req -> {
            JsonObject e = b.get("equipment", req.str("id"));
            if (e == null) return Backend.refused(404, "没有这个设备");
            return b.ok(view(b, e));
        });

        // {name, model, serialNumber, customerName, customerPhone, room, project, area, unit, fixTypeGroup, fixType}
        b.route("api/equipment/add", req -> {
            if (isEmpty(req.str("name"))) return Backend.refused(400, "请输入设备名称");
            JsonObject project = b.get("project", req.str("project"));
            if (project == null) return Backend.refused(400, "请先选择项目");
            JsonObject e = new JsonObject();
            for (String key : EQUIPMENT_FIELDS) e.addProperty(key, text(req.str(key)));
            for (String key : EQUIPMENT_PLACE) e.addProperty(key, text(req.str(key)));
            e.addProperty("address", address(b, e));
            return b.ok(view(b, b.insert("equipment", e)));
        });

        // {id, name, model, serialNumber, customerName, customerPhone, room}
        b.route("api/equipment/update", req -> {
            JsonObject e = b.get("equipment", req.str("id"));
            if (e == null) return Backend.refused(404, "没有这个设备");
            if (req.has("name") && isEmpty(req.str("name"))) return Backend.refused(400, "请输入设备名称");
            JsonObject change = new JsonObject();
            for (String key : EQUIPMENT_FIELDS) {
                if (req.has(key)) change.addProperty(key, text(req.str(key)));
            }
            b.update("equipment", req.str("id"), change);
            if (req.has("room")) e.addProperty("address", address(b, e));
            return b.ok(view(b, e));
        });

        // condition {project, area (or areaIds when no area), kind}
        b.route("api/unit/list", req -> {
            JsonObject condition = req.obj("condition").deepCopy();
            JsonArray areaIds = Backend.arr(condition, "areaIds");
            condition.remove("areaIds");
            if (Backend.isBlank(condition.get("area")) && areaIds.size() > 0) condition.add("area", areaIds);
            return b.ok(Backend.page(b.where("unit", condition), req));
        });

        b.route("api/project/get", req -> {
            JsonObject p = b.get("project", req.str("id"));
            if (p == null) return Backend.refused(404, "没有这个项目");
            return b.ok(p.deepCopy());
        });

        b.route("api/dictionary/list", req -> b.ok(Backend.page(b.where("dictionary", req.obj("condition")), req)));

        // condition {keyword (in title or solution), dictionary (an id of any level)}; start, limit. Public ones only.
        b.route("api/lemma/list", req -> {
            JsonObject condition = req.obj("condition").deepCopy();
            String keyword = Backend.str(condition, "keyword");
            condition.remove("keyword");
            condition.addProperty("public", "1");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject l : b.where("lemma", condition)) {
                if (isEmpty(keyword) || text(Backend.str(l, "title")).contains(keyword)
                        || text(Backend.str(l, "solution")).contains(keyword)) {
                    list.add(l);
                }
            }
            return b.ok(Backend.page(Backend.sort(list, "createAt", true), req));
        });

        // {data: {type, title, solution, dictionary: [level 1, 2, 3]}}: stored as not public until approved
        b.route("api/lemma/add", req -> {
            JsonObject data = req.obj("data");
            JsonArray dictionary = Backend.arr(data, "dictionary");
            if (dictionary.size() != 3 || b.getAll("dictionary", dictionary).size() != 3) {
                return Backend.refused(400, "请选择分类");
            }
            JsonObject type = b.get("category", Backend.str(data, "type"));
            if (type == null || !"LEMMA_TYPE".equals(Backend.str(type, "parent"))) {
                return Backend.refused(400, "请选择项目分类");
            }
            if (isEmpty(Backend.str(data, "title"))) return Backend.refused(400, "请输入标题");
            if (isEmpty(Backend.str(data, "solution"))) return Backend.refused(400, "请输入解决方案");
            JsonObject l = new JsonObject();
            l.addProperty("title", Backend.str(data, "title"));
            l.addProperty("type", Backend.str(type, "_id"));
            l.addProperty("solution", Backend.str(data, "solution"));
            l.add("dictionary", dictionary.deepCopy());
            l.addProperty("public", "0");
            l.addProperty("createBy", req.userId());
            return b.ok(b.insert("lemma", l).deepCopy());
        });

        // condition {parent, group}
        b.route("api/category/list", req ->
                b.ok(Backend.page(Backend.sort(b.where("category", req.obj("condition")), "order", false), req)));

        // {id (the engineer, default the user), start, end (days, end included), limit}: the engineer's finished
        // tickets as items; options mainCount, viceCount, totalTime (minutes) over all of them
        b.route("api/analysis/staff_monthly_report", req -> {
            String id = req.has("id") ? req.str("id") : req.userId();
            Date start;
            Date end;
            try {
                start = Backend.parseDate(req.str("start"));
                end = new Date(Backend.parseDate(req.str("end")).getTime() + DAY);
            } catch (RuntimeException ex) {
                return Backend.refused(400, "请选择开始和结束日期");
            }
            List<JsonObject> list = new ArrayList<>();
            int mainCount = 0;
            int viceCount = 0;
            long totalTime = 0;
            for (JsonObject t : b.all("ticket")) {
                boolean main = id.equals(Backend.str(t, "main_engineer"));
                boolean vice = Backend.strings(Backend.arr(t, "vice_engineer")).contains(id);
                String finish = Backend.str(t, "finish_time");
                if (!"TS40".equals(Backend.str(t, "status")) || !(main || vice) || finish == null) continue;
                Date at = Backend.parseDate(finish);
                if (at.before(start) || !at.before(end)) continue;
                JsonObject item = t.deepCopy();
                List<String> names = new ArrayList<>();
                for (JsonObject ft : b.getAll("fix_type", Backend.arr(t, "fix_type3"))) names.add(Backend.str(ft, "name"));
                item.addProperty("fix_type3_name", String.join(", ", names));
                list.add(item);
                mainCount += main ? 1 : 0;
                viceCount += vice ? 1 : 0;
                totalTime += t.has("time") ? t.get("time").getAsLong() : 0;
            }
            JsonObject options = new JsonObject();
            options.addProperty("mainCount", mainCount);
            options.addProperty("viceCount", viceCount);
            options.addProperty("totalTime", totalTime);
            // "start" is the first day here, not a paging offset: only limit applies
            JsonArray items = new JsonArray();
            for (JsonObject t : Backend.sort(list, "finish_time", true)) {
                if (items.size() < req.integer("limit", Integer.MAX_VALUE)) items.add(t);
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("totalItems", list.size());
            return b.ok(data, options);
        });
    }

    /** A copy of the equipment with its project's and area's names. */
    static JsonObject view(Backend b, JsonObject stored) {
        JsonObject e = stored.deepCopy();
        e.addProperty("projectName", name(b.get("project", Backend.str(e, "project"))));
        e.addProperty("areaName", name(b.get("area", Backend.str(e, "area"))));
        return e;
    }

    /** The unit's address followed by the room. */
    static String address(Backend b, JsonObject e) {
        JsonObject unit = b.get("unit", Backend.str(e, "unit"));
        return (unit == null ? "" : text(Backend.str(unit, "address"))) + text(Backend.str(e, "room"));
    }

    static String name(JsonObject doc) {
        return doc == null ? "" : text(Backend.str(doc, "name"));
    }

    static String text(String s) {
        return s == null ? "" : s;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
