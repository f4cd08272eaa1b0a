// Part of the stand-in for the app's backend, which cannot be had (see Backend.java): the Profile paths.
package cn.raltalin.skp.stub;

import com.google.gson.JsonObject;

/**
 * Backend stand-in: the engineer's location reports (the work status switch, the 30-minute alarm, ticket steps).
 * The staff's own record (api/staff/get, api/staff/update) is served by Accounts.
 */
final class Profile {

    private Profile() {
    }

    static void register(final Backend b) {

        // {latitude, longitude, address, ticket?, type?, time}: one report of the signed-in engineer
        b.route("api/location/add", req -> {
            double latitude;
            double longitude;
            try {
                latitude = req.number("latitude", Double.NaN);
                longitude = req.number("longitude", Double.NaN);
            } catch (NumberFormatException ex) {
                return Backend.refused(400, "位置不正确");
            }
            if (Double.isNaN(latitude) || Double.isNaN(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                return Backend.refused(400, "位置不正确");
            }
            if (req.has("ticket") && b.get("ticket", req.str("ticket")) == null) {
                return Backend.refused(404, "没有这个工单");
            }
            String time = req.str("time");
            try {
                time = time == null ? Backend.now() : Backend.iso(Backend.parseDate(time));
            } catch (IllegalArgumentException ex) {
                return Backend.refused(400, "时间格式不正确");
            }
            JsonObject report = new JsonObject();
            report.addProperty("engineerId", req.userId());
            report.addProperty("latitude", latitude);
            report.addProperty("longitude", longitude);
            report.addProperty("address", req.str("address"));
            report.addProperty("ticket", req.str("ticket"));
            report.addProperty("type", req.str("type"));
            report.addProperty("time", time);
            return b.ok(b.insert("location", report).deepCopy());
        });
    }
}
