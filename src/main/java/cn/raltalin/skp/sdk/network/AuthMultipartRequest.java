/*
 * POST upload that builds the whole multipart/form-data body in memory. getBody writes one part
 * per non-null parameter: File values are streamed into the buffer with progress callbacks, and
 * other values are written as UTF-8 text. The request sends the session cookie from VolleyManager
 * and decodes the response as a string. Failures also pass through VolleyManager.onError, so a 401
 * can trigger logout. Progress measures reading files into the buffer, not bytes sent over the
 * network.
 */
package cn.raltalin.skp.sdk.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

/**
 * 带会话cookie的multipart/form-data上传请求; 值为File的参数作为文件上传, 其余作为文本字段
 */
public class AuthMultipartRequest extends Request<String> {

    public interface MultipartProgressListener {
        /**
         * transfered is the count of file bytes read so far. progress is that count as a whole
         * percentage of the total file size, from 0 to 100.
         */
        void onProgress(long transfered, int progress);
    }

    private static final String LINE_END = "\r\n";

    private final Map<String, Object> params;
    private final Response.Listener<String> listener;
    private final MultipartProgressListener progressListener;
    /**
     * A fresh random value per request object. The Content-Type header and every delimiter use
     * this same value, and they must match.
     */
    private final String boundary = "----skp" + UUID.randomUUID().toString().replace("-", "");

    public AuthMultipartRequest(String url, Map<String, Object> params,
                                Response.Listener<String> listener,
                                MultipartProgressListener progressListener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
        this.progressListener = progressListener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers carry only the session cookie; the content type comes from getBodyContentType
        // instead.
        return VolleyManager.getSessionHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // total counts file bytes only. For example, files of 1000 and 3000 bytes give a total
            // of 4000, and progress reads 25 after the first file.
            long total = 0;
            for (Object value : params.values()) {
                total += (value instanceof File) ? ((File) value).length() : 0;
            }
            long transfered = 0;
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object value = e.getValue();
                // A null value produces no part at all, so the field is left out rather than sent
                // empty.
                if (value == null) {
                    continue;
                }
                write(out, "--" + boundary + LINE_END);
                if (value instanceof File) {
                    File file = (File) value;
                    // The content type is guessed from the file name's extension. When no type is
                    // found, application/octet-stream is used.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(out, "Content-Disposition: form-data; name=\"" + e.getKey()
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    write(out, "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END);
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            transfered += n;
                            // The total > 0 check avoids dividing by zero when every file is
                            // empty.
                            if (progressListener != null && total > 0) {
                                progressListener.onProgress(transfered, (int) (transfered * 100 / total));
                            }
                        }
                    }
                } else {
                    write(out, "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + LINE_END);
                    write(out, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    write(out, value.toString());
                }
                // A CRLF ends each part's content before the next delimiter.
                write(out, LINE_END);
            }
            // The closing delimiter with a trailing "--" ends the body, and it is written even
            // when there are no parts.
            write(out, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // A file read error is rethrown as AuthFailureError because getBody may only throw
            // that type.
            throw new AuthFailureError("无法读取上传文件", e);
        }
        return out.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response's Content-Type, with utf-8 as the default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // super runs first, so the caller's error listener is called before the 401 check.
        super.deliverError(error);
        VolleyManager.onError(error);
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        // Headers and text values are encoded in UTF-8, matching the charset declared on text
        // parts.
        out.write(s.getBytes("UTF-8"));
    }
}
