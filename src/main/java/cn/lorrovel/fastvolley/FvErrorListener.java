package cn.lorrovel.fastvolley;

import com.android.volley.Response;

/**
 * Error callback of the FastVolley requests: onErrorResponse(VolleyError).
 */
public interface FvErrorListener extends Response.ErrorListener {
}
