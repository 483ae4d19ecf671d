package cn.lorrovel.fastvolley;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the FastVolley requests: the body is delivered as a String. For GET the params are
 * appended to the url as an encoded query, for the other methods they are sent as the body.
 */
public class FvStringRequest extends Request<String> {
    private static final String PARAMS_ENCODING = "UTF-8";

    private Map<String, String> mParams;
    /**
     * Store the session cookie of the response (enableGetSession).
     */
    private boolean mGetSession = false;
    /**
     * Send the stored session cookie with the request (enableSetSession).
     */
    private boolean mSetSession = false;

    public FvStringRequest(int method, String url, FvErrorListener errorListener, Map<String, String> params) {
        super(method, method == Method.GET ? appendQuery(url, params) : url, errorListener);
        mParams = params;
    }

    /**
     * For example "http://host/a.action" with {phoneNum=138} gives
     * "http://host/a.action?phoneNum=138"; an url that already has a query gets "&" instead.
     */
    private static String appendQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.contains("?") ? '&' : '?');
        try {
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    builder.append('&');
                }
                first = false;
                builder.append(URLEncoder.encode(entry.getKey(), PARAMS_ENCODING));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue(), PARAMS_ENCODING));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: " + PARAMS_ENCODING, e);
        }
        return builder.toString();
    }

    /**
     * Keep the session id that the server sends with this response, e.g. the request that sends
     * a verification code.
     */
    public void enableGetSession() {
        mGetSession = true;
    }

    /**
     * Send the kept session id with this request, e.g. the request that checks the code.
     */
    public void enableSetSession() {
        mSetSession = true;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley only asks for the body params of POST and PUT; GET has them in the url already.
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();
        if (mSetSession) {
            // The default headers are an immutable empty map, so a copy takes the cookie.
            headers = new HashMap<String, String>(headers);
            FastVolley.getInstance().addSessionCookie(headers);
        }
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Runs on Volley's network thread; the cookie is stored before the response is delivered.
        if (mGetSession && response.headers != null) {
            FastVolley.getInstance().checkSessionCookie(response.headers);
        }
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PARAMS_ENCODING));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * The subclasses call this first and then parse the string themselves.
     */
    @Override
    protected void deliverResponse(String response) {
        if (FastVolley.DEBUG) {
            Log.d(FastVolley.TAG, getUrl() + "\n" + response);
        }
    }
}
