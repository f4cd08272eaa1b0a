/*
 * Sends all API traffic through one RequestQueue, created lazily without a response cache over
 * HurlStack. JSON calls go through ApiJsonRequest and uploads through AuthMultipartRequest. Both
 * attach the stored cookie and report failures to onError, but only JSON responses update the
 * stored cookie. Every request gets a single 10-second attempt with no retry. The gzip variant
 * differs only in asking for a compressed response; decompression is driven by the response header
 * either way.
 */
package cn.raltalin.skp.sdk.network;

import android.content.Context;

import cn.raltalin.skp.MainApplication;
import cn.raltalin.skp.R;
import cn.raltalin.skp.message.MessageEvents;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有接口请求的入口.
 * 地址为 R.string.server_url + path; GET/DELETE的参数放在查询字符串, POST/PUT的参数为JSON请求体;
 * 每个请求带上会话cookie, 响应中的Set-Cookie保存到SessionManager; HTTP 401时发出LogoutEvent.
 */
public class VolleyManager {

    /**
     * This is the timeout for a single attempt. With zero retries and a backoff of 1, a request
     * fails after that one attempt.
     */
    private static final int TIMEOUT_MS = 10000;

    private static RequestQueue queue;
    /**
     * The application object the queue was built for. If MainApplication.getInstance() returns a
     * different object, init stops the queue and rebuilds it.
     */
    private static Context queueContext;

    /**
     * Synchronized so that concurrent first calls build only one queue. getQueue calls this before
     * every request, so calling it explicitly beforehand is optional.
     */
    public static synchronized void init() {
        Context context = MainApplication.getInstance();
        if (queue == null || queueContext != context) {
            if (queue != null) {
                // Stopping ends the old queue's dispatcher threads; requests still pending in it
                // are not carried over to the new queue.
                queue.stop();
            }
            // 不缓存接口数据; 直接用HurlStack(Volley.newRequestQueue会引用已移除的Apache HttpClient)
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
            queueContext = context;
        }
    }

    private static RequestQueue getQueue() {
        init();
        return queue;
    }

    public static String getBaseURL() {
        return MainApplication.getInstance().getString(R.string.server_url);
    }

    /**
     * 请求地址; GET/DELETE时附带查询字符串
     */
    public static String getURL(String path, int method, Parameter params) {
        String url = getBaseURL() + path;
        // POST and PUT never get a query string. The output of toQuery is appended after "?" only
        // when it is non-empty, so an empty Parameter leaves the URL bare.
        if (params != null && (method == Request.Method.GET || method == Request.Method.DELETE)) {
            String query = params.toQuery();
            if (query.length() > 0) {
                url += "?" + query;
            }
        }
        return url;
    }

    public static void getJsonRequest(int method, String path, Parameter params,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        getQueue().add(new ApiJsonRequest(method, path, params, false, listener, errorListener));
    }

    /**
     * 同getJsonRequest, 但要求服务器以gzip压缩返回
     */
    public static void getGzipJsonRequest(int method, String path, Parameter params,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        getQueue().add(new ApiJsonRequest(method, path, params, true, listener, errorListener));
    }

    /**
     * multipart/form-data上传, 值为File的为文件
     */
    public static void getMultipartRequest(String path, Map<String, Object> params,
                                           Response.Listener<String> listener,
                                           AuthMultipartRequest.MultipartProgressListener progressListener,
                                           Response.ErrorListener errorListener) {
        // With POST and null params, getURL returns just the base URL plus the path; the
        // parameters travel in the multipart body.
        AuthMultipartRequest request = new AuthMultipartRequest(getURL(path, Request.Method.POST, null),
                params, listener, progressListener, errorListener);
        // With zero retries, a timed-out upload is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        getQueue().add(request);
    }

    /**
     * Returns a fresh mutable map on each call, so ApiJsonRequest can add Accept-Encoding without
     * affecting other requests.
     */
    static Map<String, String> getSessionHeaders() {
        Map<String, String> headers = new HashMap<>();
        String cookie = SessionManager.getCookie();
        if (cookie != null && cookie.length() > 0) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }

    /**
     * 保存响应中的Set-Cookie
     */
    static void keepCookie(NetworkResponse response) {
        // A response without header data leaves the stored cookie untouched.
        if (response.allHeaders == null) {
            return;
        }
        List<String> cookies = new ArrayList<>();
        for (Header header : response.allHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                // Keeps only the name=value pair before the first ';'. For example, "sid=abc;
                // Path=/; HttpOnly" becomes "sid=abc".
                cookies.add(header.getValue().split(";", 2)[0].trim());
            }
        }
        // When Set-Cookie headers are present, the joined list replaces the whole stored value.
        // For example, stored "a=1; b=2" plus a response setting only "b=3" leaves "b=3".
        if (!cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String c : cookies) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c);
            }
            SessionManager.setCookie(sb.toString());
        }
    }

    /**
     * 会话失效(HTTP 401)时通知MainApplication重新登录
     */
    static void onError(VolleyError error) {
        // networkResponse is null for timeouts and connection failures, so those never log out. A
        // 401 while no user is stored posts nothing.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401
                && SessionManager.getUser() != null) {
            EventBus.getDefault().post(new MessageEvents.LogoutEvent());
        }
    }

    private static class ApiJsonRequest extends JsonObjectRequest {

        private final boolean gzip;

        ApiJsonRequest(int method, String path, Parameter params, boolean gzip,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A body is sent only for methods other than GET and DELETE that have parameters. GET
            // and DELETE already carry their parameters in the URL.
            super(method, getURL(path, method, params),
                    (params != null && method != Method.GET && method != Method.DELETE) ? params.toJSON() : null,
                    listener, errorListener);
            this.gzip = gzip;
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = getSessionHeaders();
            // Setting Accept-Encoding explicitly makes HttpURLConnection hand back the compressed
            // body, which is why parseNetworkResponse gunzips it itself.
            if (gzip) {
                headers.put("Accept-Encoding", "gzip");
            }
            return headers;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // Volley calls this only for successful responses, so Set-Cookie on an error response
            // is not saved. The cookie is stored before parsing, so a body that fails to parse
            // still updates the session.
            keepCookie(response);
            try {
                byte[] data = response.data;
                String encoding = response.headers == null ? null : response.headers.get("Content-Encoding");
                // The header, not the gzip flag, decides decompression, so a compressed reply is
                // handled even when it was not requested.
                if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                    data = gunzip(data);
                }
                String json = new String(data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException | JSONException e) {
                // A corrupt gzip stream or a non-JSON body becomes a ParseError, which goes to the
                // error listener and then to onError without a status code.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public void deliverError(VolleyError error) {
            // super runs first, so the caller's error listener is called before any LogoutEvent is
            // posted.
            super.deliverError(error);
            onError(error);
        }
    }

    /**
     * Inflates the whole body into memory. Truncated or non-gzip input throws IOException, which
     * the caller turns into a ParseError.
     */
    private static byte[] gunzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
