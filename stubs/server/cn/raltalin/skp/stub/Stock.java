// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Stock paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backend stand-in: stores, the engineer's materiel, receive / return applications and their entry/out of storage.
 * A store's stock is a storage with storeId = store id; an engineer's holding has storeId = staff id and
 * fromStore = the store it came from.
 */
final class Stock {

    private Stock() {
    }

    static void register(final Backend b) {

        // the engineer's holdings; options.storeMap {store id: name}, options.materielMap {store id: {materiel id: {...}}}
        b.route("api/inventory/getMyStorage", req -> {
            List<JsonObject> mine = new ArrayList<>();
            JsonObject storeMap = new JsonObject();
            JsonObject materielMap = new JsonObject();
            for (JsonObject s : b.all("storage")) {
                if (!req.userId().equals(Backend.str(s, "storeId")) || s.get("amount").getAsInt() <= 0) continue;
                mine.add(s);
                String storeId = Backend.str(s, "fromStore");
                JsonObject store = b.get("store", storeId);
                JsonObject materiel = b.get("materiel", Backend.str(s, "materielId"));
                storeMap.addProperty(storeId, store == null ? "" : Backend.str(store, "name"));
                if (!materielMap.has(storeId)) materielMap.add(storeId, new JsonObject());
                JsonObject m = materiel == null ? new JsonObject() : materiel.deepCopy();
                m.addProperty("amount", s.get("amount").getAsInt());
                materielMap.getAsJsonObject(storeId).add(Backend.str(s, "materielId"), m);
            }
            JsonObject options = new JsonObject();
            options.add("storeMap", storeMap);
            options.add("materielMap", materielMap);
            return b.ok(Backend.page(mine, req), options);
        });

        // {skip, limit, condition: {type, store (the engineer's id)}}, newest first
        b.route("api/inventory/applicationList", req -> {
            List<JsonObject> list = Backend.sort(b.where("application", req.obj("condition")), "createAt", true);
            return b.ok(Backend.page(list, req));
        });

        // {condition: {engineerId}, limit}
        b.route("api/store/list", req -> b.ok(Backend.page(b.where("store", req.obj("condition")), req)));

        // {storeId, type}: type 1 what the store can give, type 2 what the engineer holds from that store
        b.route("api/inventory/getMaterielInfo", req -> {
            String storeId = req.str("storeId");
            if (b.get("store", storeId) == null) return Backend.refused(404, "没有这个分仓");
            List<JsonObject> items = new ArrayList<>();
            JsonObject info = new JsonObject();
            for (JsonObject s : "2".equals(req.str("type")) ? holdings(b, req.userId(), storeId) : stock(b, storeId)) {
                if (s.get("amount").getAsInt() <= 0) continue;
                items.add(s);
                String id = Backend.str(s, "materielId");
                JsonObject m;
                while (!info.has(id) && (m = b.get("materiel", id)) != null) {
                    JsonObject node = new JsonObject();
                    String parent = Backend.str(m, "parent");
                    node.addProperty("name", Backend.str(m, "name"));
                    node.addProperty("parent", "ROOT".equals(parent) ? "" : parent);
                    info.add(id, node);
                    id = parent;
                }
            }
            JsonObject options = new JsonObject();
            options.add("materielInfo", info);
            return b.ok(Backend.page(items, req), options);
        });

        // {type "1"|"2", store, from, materiel: [{id, name, amount}]}: a new application of the engineer, 待审批
        b.route("api/inventory/addApplication", req -> {
            String type = req.str("type");
            JsonObject store = b.get("store", req.str("store"));
            if (!"1".equals(type) && !"2".equals(type)) return Backend.refused(400, "申请类型不正确");
            if (store == null || !Backend.strings(Backend.arr(store, "engineerId")).contains(req.userId())) {
                return Backend.refused(400, "请选择分仓");
            }
            JsonArray wanted = req.arr("materiel");
            if (wanted.size() == 0) return Backend.refused(400, "请选择物料");
            List<JsonObject> have = "1".equals(type) ? stock(b, req.str("store")) : holdings(b, req.userId(), req.str("store"));
            JsonArray materiel = new JsonArray();
            for (JsonElement e : wanted) {
                JsonObject w = e.getAsJsonObject();
                String id = Backend.str(w, "id");
                String name = Backend.str(w, "name");
                int amount = (int) Double.parseDouble(Backend.str(w, "amount") == null ? "0" : Backend.str(w, "amount"));
                if (amount <= 0) return Backend.refused(400, "请填写" + name + "的数量");
                JsonObject s = find(have, id);
                if (s == null || s.get("amount").getAsInt() < amount) {
                    return Backend.refused(400, name + ("1".equals(type) ? "库存不足" : "退料数量超过持有数量"));
                }
                JsonObject m = new JsonObject();
                m.addProperty("materielId", id);
                m.addProperty("name", name);
                m.addProperty("amount", amount);
                materiel.add(m);
            }
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            JsonObject app = new JsonObject();
            app.addProperty("no", String.format("SQ%s%04d", day, b.all("application").size() + 1));
            app.addProperty("type", type);
            app.addProperty("status", "0");
            app.addProperty("store", req.userId());
            app.addProperty("to", Backend.str(store, "_id"));
            app.addProperty("toName", Backend.str(store, "name"));
            app.add("materiel", materiel);
            app.addProperty("memo", "");
            app.addProperty("from", req.str("from"));
            return b.ok(b.insert("application", app).deepCopy());
        });

        // {id}: the engineer confirms an entry/out of storage; the amounts move between the store and the engineer
        b.route("api/inventory/entry_out_storage_confirm", req -> {
            JsonObject eo = b.get("entry_out_storage", req.str("id"));
            if (eo == null || !req.userId().equals(Backend.str(eo, "store"))) return Backend.refused(404, "没有这个出入库单");
            if ("1".equals(Backend.str(eo, "status"))) return Backend.refused(400, "已确认，不能重复确认");
            if ("2".equals(Backend.str(eo, "status"))) return Backend.refused(400, "已取消，不能确认");
            String storeId = Backend.str(eo, "fromStore");
            boolean receive = "1".equals(Backend.str(eo, "type"));
            List<JsonObject> from = receive ? stock(b, storeId) : holdings(b, req.userId(), storeId);
            for (JsonElement e : Backend.arr(eo, "materiel")) {
                JsonObject m = e.getAsJsonObject();
                JsonObject s = find(from, Backend.str(m, "materielId"));
                if (s == null || s.get("amount").getAsInt() < m.get("amount").getAsInt()) {
                    return Backend.refused(400, Backend.str(m, "name") + (receive ? "库存不足" : "持有数量不足"));
                }
            }
            for (JsonElement e : Backend.arr(eo, "materiel")) {
                JsonObject m = e.getAsJsonObject();
                String id = Backend.str(m, "materielId");
                int amount = m.get("amount").getAsInt();
                add(b, receive ? storeId : req.userId(), receive ? null : storeId, id, -amount);
                add(b, receive ? req.userId() : storeId, receive ? storeId : null, id, amount);
            }
            return b.ok(setStatus(b, eo, "1").deepCopy());
        });

        // {condition: {applicationId}, data: {status: "2"}}: the engineer cancels a pending entry/out of storage
        b.route("api/entry_out_storage/update", req -> {
            List<JsonObject> found = b.where("entry_out_storage", req.obj("condition"));
            if (req.obj("condition").size() == 0 || found.isEmpty()
                    || !req.userId().equals(Backend.str(found.get(0), "store"))) {
                return Backend.refused(404, "没有这个出入库单");
            }
            JsonObject eo = found.get(0);
            if (!"2".equals(Backend.str(req.obj("data"), "status"))) return Backend.refused(400, "只能取消出入库单");
            if (!"0".equals(Backend.str(eo, "status"))) return Backend.refused(400, "出入库单已处理，不能取消");
            return b.ok(setStatus(b, eo, "2").deepCopy());
        });
    }

    /** The store's stock. */
    static List<JsonObject> stock(Backend b, String storeId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : b.all("storage")) {
            if (storeId.equals(Backend.str(s, "storeId")) && !s.has("fromStore")) list.add(s);
        }
        return list;
    }

    /** What the engineer holds from the store. */
    static List<JsonObject> holdings(Backend b, String staffId, String storeId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : b.all("storage")) {
            if (staffId.equals(Backend.str(s, "storeId")) && storeId.equals(Backend.str(s, "fromStore"))) list.add(s);
        }
        return list;
    }

    private static JsonObject find(List<JsonObject> storages, String materielId) {
        for (JsonObject s : storages) {
            if (Backend.str(s, "materielId").equals(materielId)) return s;
        }
        return null;
    }

    /** Adds the amount to the storage (storeId, fromStore, materielId), creating it when there is none. */
    private static void add(Backend b, String storeId, String fromStore, String materielId, int amount) {
        JsonObject s = find(fromStore == null ? stock(b, storeId) : holdings(b, storeId, fromStore), materielId);
        if (s == null) {
            s = new JsonObject();
            s.addProperty("storeId", storeId);
            if (fromStore != null) s.addProperty("fromStore", fromStore);
            s.addProperty("materielId", materielId);
            s.addProperty("amount", 0);
            b.insert("storage", s);
        }
        JsonObject change = new JsonObject();
        change.addProperty("amount", s.get("amount").getAsInt() + amount);
        b.update("storage", Backend.str(s, "_id"), change);
    }

    /** Sets the entry/out of storage's status and its application's entryOutStorageStatus. */
    private static JsonObject setStatus(Backend b, JsonObject eo, String status) {
        JsonObject change = new JsonObject();
        change.addProperty("status", status);
        b.update("entry_out_storage", Backend.str(eo, "_id"), change);
        JsonObject appChange = new JsonObject();
        appChange.addProperty("entryOutStorageStatus", status);
        b.update("application", Backend.str(eo, "applicationId"), appChange);
        return eo;
    }
}
