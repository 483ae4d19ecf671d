/*
 * Parses the body of a string request, POST by default, with fastjson into one object of the given
 * class, and hands it to an FvListener once the parent's delivery has run.
 */
package cn.lorrovel.fastvolley;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class FvObjectRequest<T> extends FvStringRequest{
    private FvListener<T> mListener;
    private Class<T> mClazz;

    public FvObjectRequest(String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        this(Method.POST, url, errorListener, listener, clazz, params);
    }

    public FvObjectRequest(int method, String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        super(method, url, errorListener, params);
        mListener = listener;
        mClazz = clazz;
    }

    @Override
    protected void deliverResponse(String response) {
        // The parent's delivery runs first, before any parsing here.
        super.deliverResponse(response);
        if (mListener != null) {
            // The listener gets null for an empty body or for Void.class. A body that fails to
            // parse is printed and also yields null.
            if (TextUtils.isEmpty(response) || mClazz.equals(Void.class)) {
                mListener.onResponse(null);
            } else {
                T result = null;
                try {
                    result = JSON.parseObject(response,mClazz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mListener.onResponse(result);
            }
        }
    }
    public interface FvListener<T> {
        public void onResponse(T response);
    }
}
