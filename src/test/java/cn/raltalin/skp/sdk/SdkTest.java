/*
 * Unit tests for two SDK helpers. GsonParser reads the three response envelopes: a list under
 * data.items, a single record under data, and an error object. VolleyManager.getURL builds a GET
 * address with its parameters in the query.
 */
package cn.raltalin.skp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import cn.raltalin.skp.model.ModTicket;
import cn.raltalin.skp.sdk.model.GsonParser;
import cn.raltalin.skp.sdk.network.Parameter;
import cn.raltalin.skp.sdk.network.VolleyManager;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    @Test
    public void gsonParserReadsListDetailAndErrorEnvelopes() throws Exception {
        GsonParser<ModTicket> list = GsonParser.fromJson(new JSONObject("{\"apiVersion\":\"1.0\",\"data\":{\"items\":"
                + "[{\"_id\":\"t1\",\"status\":\"TS01\"},{\"_id\":\"t2\"}],\"totalItems\":12},"
                + "\"options\":{\"category\":{\"TS01\":{\"_id\":\"TS01\",\"name\":\"待接单\"}}}}"), ModTicket.getListTypeToken());
        assertEquals(2, list.getData().getItems().size());
        assertEquals("t2", list.getData().getItems().get(1).get_id());
        // totalItems is kept as sent, 12, independent of the two items in this page.
        assertEquals(12, list.getData().getTotalItems());
        // options.category is a map keyed by status code, which gives 待接单 for TS01.
        assertEquals("待接单", list.getOptionsCategory().get("TS01").getName());
        assertNull(list.getError());

        GsonParser<ModTicket> detail = GsonParser.fromJson(new JSONObject("{\"apiVersion\":\"1.0\",\"data\":"
                + "{\"_id\":\"t1\",\"status\":\"TS05\",\"assign_time\":\"2026-12-01T08:30:00.000Z\"}}"), ModTicket.getTypeToken());
        assertEquals("TS05", detail.getDetail().getStatus());
        // The Z suffix is read as UTC: 2026-12-01T08:30:00Z is 20788 days plus 8.5 hours after the
        // epoch, which is 1796113800 seconds.
        assertEquals(1796113800000L, detail.getDetail().getAssign_time().getTime());

        GsonParser<ModTicket> error = GsonParser.fromJson(new JSONObject("{\"apiVersion\":\"1.0\","
                + "\"error\":{\"code\":400,\"message\":\"工单状态不允许此操作\"}}"), ModTicket.getTypeToken());
        assertEquals(400, error.getError().getCode());
        assertEquals("工单状态不允许此操作", error.getError().getMessage());
        // An error envelope still yields a detail object, an empty one, so getDetail does not
        // return null here.
        assertNull(error.getDetail().get_id());
    }

    @Test
    public void getUrlCarriesANestedParameterAsJsonText() {
        Parameter params = new Parameter("start", 0, "condition", new Parameter("status", "TS01", "area", "a b"));
        Uri url = Uri.parse(VolleyManager.getURL("api/ticket/list", Request.Method.GET, params));

        // In this test build, getURL puts the address on localhost, port 8080.
        assertEquals("localhost", url.getHost());
        assertEquals(8080, url.getPort());
        assertEquals("/api/ticket/list", url.getPath());
        assertEquals("0", url.getQueryParameter("start"));
        // The nested Parameter becomes JSON text in a single query value. The replace lets the
        // check pass whether the space in "a b" is sent as + or as %20.
        assertEquals("{\"status\":\"TS01\",\"area\":\"a b\"}", url.getQueryParameter("condition").replace('+', ' '));
    }
}
