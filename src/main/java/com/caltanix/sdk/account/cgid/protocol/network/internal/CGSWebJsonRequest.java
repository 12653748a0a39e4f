/*
 * Volley request that sends form-encoded parameters, parses the reply into a Gson JsonElement, and
 * reports every outcome to the RUM proxy for service monitoring. Each constructor stores the
 * parameters, copies the shared request headers and sets a retry policy; Volley then calls
 * getHeaders and getBody to send the request, and parseNetworkResponse or parseNetworkError to
 * handle the result. Both result paths report through CGRumProxy.traceServiceMonitoring and share
 * the start timestamp and network time kept in fields. The failure helper serves both a failed
 * parse and a network error.
 */
package com.caltanix.sdk.account.cgid.protocol.network.internal;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CGSWebJsonRequest extends Request<JsonElement> implements Proguard {

    private static final String TAG = CGSWebJsonRequest.class.getSimpleName();
    private Response.Listener<JsonElement> listener;
    private Map<String, String> parameters;
    private Map<String, String> headers;
    /**
     * Set only inside parseNetworkResponse, so a request that ends in parseNetworkError reports 0
     * here.
     */
    private long netWorkTimeMs = 0;
    /**
     * Taken at construction rather than at dispatch, so the reported duration includes any time
     * spent waiting in the queue.
     */
    private long requestStartTs = 0;

    /**
     * Uses the caller's HTTP method with a 20000 ms timeout and one retry; with a backoff
     * multiplier of 1.0 the retry's timeout doubles to 40000 ms.
     */
    public CGSWebJsonRequest(int method, String url,
                             Map<String, String> params,
                             Response.Listener<JsonElement> reponseListener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = reponseListener;
        // The caller's map is kept by reference, so later changes to it show up in the body; null
        // becomes an empty map so getBody and the monitoring calls need no null checks.
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<String, String>();
        }
        headers = new HashMap<>();
        // putAll copies the shared headers into this request's own map, so setAuth never alters
        // the shared set.
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }

        setRetryPolicy(
                new DefaultRetryPolicy(20 * 1000, 1,
                        1.0f));
    }

    /**
     * Always POST, with the caller's timeout in milliseconds and one retry.
     */
    public CGSWebJsonRequest(String url, int time_out,
                             Map<String, String> params,
                             Response.Listener<JsonElement> reponseListener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = reponseListener;
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<String, String>();
        }
        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }
        setRetryPolicy(
                new DefaultRetryPolicy(time_out, 1,
                        1.0f));
    }

    /**
     * Always POST, with a 10000 ms timeout and one retry.
     */
    public CGSWebJsonRequest(String url,
                             Map<String, String> params,
                             Response.Listener<JsonElement> reponseListener,
                             Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        requestStartTs = System.currentTimeMillis();
        listener = reponseListener;
        if (params != null) {
            this.parameters = params;
        } else {
            this.parameters = new HashMap<String, String>();
        }
        headers = new HashMap<>();
        HashMap<String, String> requestHeader = ContextConstantUtils.getRequestHeader();
        if (requestHeader != null && requestHeader.size() > 0) {
            headers.putAll(requestHeader);
        }
        setRetryPolicy(
                new DefaultRetryPolicy(10 * 1000, 1,
                        1.0f));
    }

    /**
     * getBody is overridden here, so Volley's default body encoding never runs; the monitoring
     * code reads service_name from this map instead.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return parameters;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Builds the body as key=value pairs joined by '&', in the map's iteration order; for
        // example, {a="x y", b="1"} can yield "a=x+y&b=1". URLEncoder output is plain ASCII, so
        // the default-charset getBytes produces the same bytes as UTF-8.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append('&');
                }
                stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                stringBuilder.append('=');
                stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report getBody:%s", stringBuilder.toString()));
            return stringBuilder.toString().getBytes();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
            return null;
        }
    }

    @Override
    protected Response<JsonElement> parseNetworkResponse(NetworkResponse response) {
        try {
            netWorkTimeMs = response.networkTimeMs;
            // The charset comes from the Content-Type header and falls back to UTF-8 when none is
            // given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Requests to the tracing endpoint itself are not reported to RUM
            if (!"https://devops-trace.example/ts".equals(getUrl())) {
                try {
                    String service_name_key = "service_name";
                    String serviceName = "";
                    if (getParams().containsKey(service_name_key)) {
                        serviceName = getParams().get(service_name_key);
                    }
                    JSONObject jsonObject = new JSONObject(getParams());
                    LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString));
                    // Status is "success" only for exactly 200, so a 204 is reported as a failure;
                    // the sizes are character counts of the parameter JSON and the response text.
                    CGRumProxy.getInstance().traceServiceMonitoring(serviceName, getUrl(), response.statusCode == 200 ? "success" : "failure",
                            (int) netWorkTimeMs,
                            jsonObject.toString().length(),
                            jsonString.length(), jsonObject.toString(), DeviceUtils.createUuid(), "sdk",
                            requestStartTs, System.currentTimeMillis(), jsonString);
                } catch (AuthFailureError authFailureError) {
                    authFailureError.printStackTrace();
                }
            } else {
                LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("report original data:%s", TextUtils.isEmpty(jsonString) ? "null" : jsonString));
            }

            // This report comes before parsing, so if JsonParser rejects the text, the catch below
            // sends a second, failure report for the same request and returns a ParseError.
            return Response.success(
                    JsonParser.parseString(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            sendFailureServiceMonitoring(e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonElement response) {
        // With no listener, a successful response is dropped silently.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        volleyError.printStackTrace();
        sendFailureServiceMonitoring(volleyError);
        return super.parseNetworkError(volleyError);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    public void setAuth(String value) {
        headers.put("Authorization", value);
    }

    private void sendFailureServiceMonitoring(Exception error) {
        try {
            // The service name defaults to "unknown" here, while the success path uses an empty
            // string when the key is absent.
            JSONObject jsonObject = new JSONObject(getParams());
            String serviceName = "unknown";
            if (jsonObject.has("service_name")) {
                serviceName = getParams().get("service_name");
            }
            // The response size is fixed at 0, and the error text takes the place of the response
            // body.
            CGRumProxy.getInstance().traceServiceMonitoring(serviceName, getUrl(), "failure",
                    (int) netWorkTimeMs,
                    jsonObject.toString().length(),
                    0, jsonObject.toString(), DeviceUtils.createUuid(), "sdk",
                    requestStartTs, System.currentTimeMillis(), String.format("parseNetworkError data:%s", error.toString()));
            LogUtil.terminal(LogUtil.LogType.d, LogUtil.NetLogType.rum, TAG, String.format("service_name: %s,parseNetworkError data:%s", serviceName, error.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
