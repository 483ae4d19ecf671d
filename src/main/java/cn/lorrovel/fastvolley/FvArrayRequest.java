/*
 * A string request, POST by default, whose body fastjson parses into a List of the given element
 * class; the list goes to an FvListener after the parent's own delivery has run.
 */
package cn.lorrovel.fastvolley;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

public class FvArrayRequest<T> extends FvStringRequest {
    private FvListener<T> mListener;
    private Class<T> mClazz;

    public FvArrayRequest(String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        this(Method.POST, url, errorListener, listener, clazz, params);
    }

    public FvArrayRequest(int method, String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        super(method, url, errorListener, params);
        mListener = listener;
        mClazz = clazz;
    }

    @Override
    protected void deliverResponse(String response) {
        super.deliverResponse(response);
        if (mListener != null) {
            // The listener gets null for an empty body, for Void.class, and when parsing throws
            // below, so callers cannot tell these cases apart. clazz must be non-null once a body
            // arrives, because equals is called on it.
            if (TextUtils.isEmpty(response) || mClazz.equals(Void.class)) {
                mListener.onResponse(null);
            } else {
                List<T> result = null;
                try {
                    result = JSON.parseArray(response, mClazz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mListener.onResponse(result);
            }
        }
    }

    public interface FvListener<T> {
        public void onResponse(List<T> response);
    }
}
