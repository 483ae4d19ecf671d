/*
 * Turns a JSON object response into a GenericArrayResult. GenericResult.fillNormalField copies the
 * common fields, then the member named by GenericResult.getDataField() is parsed as a list of the
 * element class. Only an empty body gives the listener null.
 */
package cn.lorrovel.fastvolley.custom;

import android.text.TextUtils;

import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.FvStringRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class FvGenericArrayRequest<T> extends FvStringRequest {
    private FvListener<T> mListener;
    private Class<T> mClazz;

    public FvGenericArrayRequest(String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        this(Method.POST, url, errorListener, listener, clazz, params);
    }

    public FvGenericArrayRequest(int method, String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
        super(method, url, errorListener, params);
        mListener = listener;
        mClazz = clazz;
    }

    @Override
    protected void deliverResponse(String response) {
        super.deliverResponse(response);
        if (mListener != null) {
            if (TextUtils.isEmpty(response)) {
                mListener.onResponse(null);
            } else {
                GenericArrayResult<T> result = new GenericArrayResult<T>();
                // Any exception is printed and the partly filled result is still delivered. A
                // malformed body therefore yields a non-null result whose later fields may be
                // unset.
                try {
                    JSONObject json = JSON.parseObject(response);
                    GenericResult.fillNormalField(result, json);
                    String dataField = GenericResult.getDataField();
                    // Data stays unset for Void.class and when the data member is absent or empty.
                    // An absent member makes getString return null, which isEmpty treats as empty.
                    if (!mClazz.equals(Void.class)) {
                        String data = json.getString(dataField);
                        if (!TextUtils.isEmpty(data)) {
                            result.setData(JSON.parseArray(data, mClazz));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mListener.onResponse(result);
            }
        }
    }

    public interface FvListener<T> {
        public void onResponse(GenericArrayResult<T> response);
    }
}
