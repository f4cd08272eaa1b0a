// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Finish paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Backend stand-in: finishing a ticket (the process type "finish", added to Tickets' api/ticket/process), the
 * service items of a fix type, the credit agency behind a password, and the WeChat pay code (a billing stand-in:
 * it makes a pay-code picture and never reports anything as paid).
 */
final class Finish {

    private Finish() {
    }

    static void register(final Backend b) {

        // condition {parent}: the fix types under it (the service items of a fix type)
        b.route("api/fix_type/list", req -> b.ok(Backend.page(b.where("fix_type", req.obj("condition")), req)));

        // {password, project}: the agency of that project with that password, or an empty detail
        b.route("api/credit_agency/getValidAgency", req -> {
            JsonObject agency = validAgency(b, req.str("password"), req.str("project"));
            if (agency == null) return b.ok(new JsonObject());
            JsonObject view = agency.deepCopy();
            view.remove("password");
            return b.ok(view);
        });

        // {total_cost, id, ticket_no}: a pay-code picture stored as a file; data.id = its file id
        b.route("api/wechat/payCode", req -> {
            JsonObject t = b.get("ticket", req.str("id"));
            if (t == null) return Backend.refused(404, "没有这个工单");
            double total = req.number("total_cost", 0);
            if (!(total > 0)) return Backend.refused(400, "支付金额不正确");
            String name = "wxpay_" + Backend.str(t, "no") + ".jpg";
            JsonObject file = b.putFile(name, "image/jpeg", Backend.picture((Backend.str(t, "no") + total).hashCode()));
            JsonObject data = new JsonObject();
            data.addProperty("id", Backend.str(file, "_id"));
            data.addProperty("total_cost", total);
            return b.ok(data);
        });

        Tickets.operation("finish", Finish::finish);
    }

    static JsonObject validAgency(Backend b, String password, String project) {
        if (password == null || password.isEmpty()) return null;
        for (JsonObject a : b.all("credit_agency")) {
            if (password.equals(Backend.str(a, "password"))
                    && (project == null || Backend.strings(Backend.arr(a, "project")).contains(project))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Type finish: repair_detail, repair_images, fix_type3 + fix_type3_num (service items of the ticket's fix type),
     * parts [{id, name, count}] taken off the engineer's storage of fromStore, the charges (payment 1 credit agency,
     * 2 WeChat, 3 cash; labor_cost, materiel_cost, other_cost), status TS40; should_born "1" with fix_type_group,
     * fix_type and description adds a related ticket. Answers a refusal, or null when done.
     */
    static JsonObject finish(Backend b, JsonObject t, Backend.Req req) {
        JsonArray images = req.arr("repair_images");
        for (JsonElement id : images) {
            if (b.get("file", Backend.text(id)) == null) return Backend.refused(400, "处理图片不存在");
        }

        List<String> items = Backend.strings(req.arr("fix_type3"));
        List<String> nums = Backend.strings(req.arr("fix_type3_num"));
        if (items.isEmpty()) return Backend.refused(400, "请选择服务细则");
        if (items.size() != new HashSet<>(items).size()) return Backend.refused(400, "服务细则有重复项");
        JsonArray numArray = new JsonArray();
        int time = 0;
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = b.get("fix_type", items.get(i));
            if (item == null || !Backend.str(t, "fix_type").equals(Backend.str(item, "parent"))) {
                return Backend.refused(400, "服务细则不正确");
            }
            int num = count(i < nums.size() ? nums.get(i) : "1");
            if (num < 1) return Backend.refused(400, "服务细则数量不正确");
            numArray.add(String.valueOf(num));
            time += (int) Math.round(Double.parseDouble(Backend.str(item, "time")) * num);
        }

        // parts: all must be held by the engineer from fromStore before any is taken
        String fromStore = req.str("fromStore");
        JsonArray parts = new JsonArray();
        Map<JsonObject, Integer> takes = new LinkedHashMap<>();
        for (JsonElement e : req.arr("parts")) {
            JsonObject p = e.getAsJsonObject();
            String materielId = Backend.str(p, "id");
            if (fromStore == null || fromStore.isEmpty()) return Backend.refused(400, "请先选择分仓");
            int count = count(Backend.str(p, "count"));
            if (count < 1) return Backend.refused(400, "请填写备品数量");
            JsonObject holding = null;
            for (JsonObject s : b.all("storage")) {
                if (req.userId().equals(Backend.str(s, "storeId")) && fromStore.equals(Backend.str(s, "fromStore"))
                        && materielId != null && materielId.equals(Backend.str(s, "materielId"))) {
                    holding = s;
                }
            }
            int taken = (takes.containsKey(holding) ? takes.get(holding) : 0) + count;
            if (holding == null || holding.get("amount").getAsInt() < taken) {
                return Backend.refused(400, "备品库存不足：" + Backend.str(p, "name"));
            }
            takes.put(holding, taken);
            JsonObject part = new JsonObject();
            part.addProperty("materielId", materielId);
            part.addProperty("name", Backend.str(p, "name"));
            part.addProperty("count", count);
            part.addProperty("fromStore", fromStore);
            parts.add(part);
        }

        // charges: a quoted ticket must be paid for
        JsonObject charge = new JsonObject();
        String payment = req.str("payment");
        double price = t.has("price") ? t.get("price").getAsDouble() : 0;
        if ((payment == null || payment.isEmpty()) && price > 0) return Backend.refused(400, "请选择支付方式");
        if (payment != null && !payment.isEmpty()) {
            if (!"1".equals(payment) && !"2".equals(payment) && !"3".equals(payment)) {
                return Backend.refused(400, "请选择支付方式");
            }
            double[] costs = new double[3];
            String[] keys = {"labor_cost", "materiel_cost", "other_cost"};
            try {
                for (int i = 0; i < 3; i++) costs[i] = req.number(keys[i], 0);
            } catch (NumberFormatException e) {
                return Backend.refused(400, "请正确填写费用明细");
            }
            if (costs[0] < 0 || costs[1] < 0 || costs[2] < 0 || !(costs[0] + costs[1] + costs[2] > 0)) {
                return Backend.refused(400, "请正确填写费用明细");
            }
            for (int i = 0; i < 3; i++) charge.addProperty(keys[i], costs[i]);
            charge.addProperty("total_cost", Math.round((costs[0] + costs[1] + costs[2]) * 100) / 100.0);
            charge.addProperty("payment", Integer.parseInt(payment));
            if ("1".equals(payment)) {
                JsonObject agency = b.get("credit_agency", req.str("credit_agency"));
                if (agency == null || !Backend.strings(Backend.arr(agency, "project")).contains(Backend.str(t, "project"))) {
                    return Backend.refused(400, "请输入正确的挂账机构密码");
                }
                charge.addProperty("credit_agency", Backend.str(agency, "_id"));
                charge.addProperty("payer", Backend.str(agency, "name"));
            } else {
                charge.addProperty("payer", req.has("payer") ? req.str("payer") : Backend.str(t, "customer"));
            }
        }

        JsonObject born = null;
        if ("1".equals(req.str("should_born"))) {
            JsonObject group = b.get("fix_type", req.str("fix_type_group"));
            JsonObject type = b.get("fix_type", req.str("fix_type"));
            String description = req.str("description");
            if (group == null || type == null || !Backend.str(group, "_id").equals(Backend.str(type, "parent"))
                    || description == null || description.trim().isEmpty()) {
                return Backend.refused(400, "请输入加单信息");
            }
            born = bornTicket(b, t, req, description);
        }

        // all checked: take the parts and finish
        for (Map.Entry<JsonObject, Integer> e : takes.entrySet()) {
            e.getKey().addProperty("amount", e.getKey().get("amount").getAsInt() - e.getValue());
        }
        t.addProperty("repair_detail", req.has("repair_detail") ? req.str("repair_detail") : "");
        t.add("repair_images", images);
        t.add("fix_type3", req.arr("fix_type3"));
        t.add("fix_type3_num", numArray);
        t.addProperty("time", time);
        t.add("parts", parts);
        for (Map.Entry<String, JsonElement> e : charge.entrySet()) t.add(e.getKey(), e.getValue());
        t.addProperty("status", "TS40");
        t.addProperty("finish_time", Backend.now());
        if (born != null) {
            JsonArray related = Backend.arr(t, "related").deepCopy();
            related.add(Backend.str(b.insert("ticket", born), "_id"));
            t.add("related", related);
        }
        return null;
    }

    /** The follow-up ticket: same customer and place, the chosen fix type, for the same engineer to accept. */
    static JsonObject bornTicket(Backend b, JsonObject t, Backend.Req req, String description) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject n = new JsonObject();
        n.addProperty("no", String.format("GD%s%04d", day.format(new Date()), b.all("ticket").size() + 1));
        n.addProperty("status", "TS01");
        n.addProperty("level", "PL01");
        for (String key : new String[]{"customer", "phone", "project", "area", "unit", "room", "address", "is_vip"}) {
            if (t.has(key)) n.add(key, t.get(key));
        }
        n.addProperty("content", description);
        n.addProperty("fix_type_group", req.str("fix_type_group"));
        n.addProperty("fix_type", req.str("fix_type"));
        n.addProperty("from", "app");
        n.addProperty("main_engineer", req.userId());
        n.add("vice_engineer", new JsonArray());
        n.addProperty("is_cooperate", false);
        n.add("image", new JsonArray());
        JsonArray related = new JsonArray();
        related.add(Backend.str(t, "_id"));
        n.add("related", related);
        n.add("history", new JsonArray());
        n.addProperty("price", 0);
        n.addProperty("price_memo", "");
        n.addProperty("payment", 0);
        n.addProperty("assign_time", Backend.now());
        return n;
    }

    /** A whole count from the app's text or number, or -1. */
    static int count(String s) {
        try {
            double d = Double.parseDouble(s);
            return d == Math.rint(d) ? (int) d : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
