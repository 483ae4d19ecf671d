/*
 * Works like the generic array request but for a single value. After the common fields are filled
 * into a GenericObjectResult, the data member becomes a String, a Number subclass built from its
 * text, or a fastjson-parsed object of the given class. An empty body gives the listener null, and
 * any failure still delivers the partly filled result.
 */
package cn.lorrovel.fastvolley.custom;

import android.text.TextUtils;

import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.FvStringRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class FvGenericObjectRequest<T> extends FvStringRequest {
	private FvListener<T> mListener;
	private Class<T> mClazz;

	public FvGenericObjectRequest(String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
		this(Method.POST, url, errorListener, listener, clazz, params);
	}

	public FvGenericObjectRequest(int method, String url, FvErrorListener errorListener, FvListener<T> listener, Class<T> clazz, Map<String, String> params) {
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
				GenericObjectResult<T> result = new GenericObjectResult<T>();
				try {
					JSONObject json = JSON.parseObject(response);
					GenericResult.fillNormalField(result, json);
					String dataField = GenericResult.getDataField();
					if (!mClazz.equals(Void.class)) {
						String data = json.getString(dataField);
						if (!TextUtils.isEmpty(data)) {
							// String and direct Number subclasses such as Integer or Long are not
							// JSON objects, so they are built from the raw text instead of being
							// parsed.
							if(mClazz.equals(String.class) || mClazz.getSuperclass().equals(Number.class)){
								result.setData(castValue(mClazz, data));
							}else{
								result.setData(JSON.parseObject(data, mClazz));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mListener.onResponse(result);
			}
		}
	}

	/**
	 * Calls the class's public one-String constructor and returns null on any reflective failure.
	 * For example, Integer with "abc" throws NumberFormatException inside the constructor; it
	 * surfaces as InvocationTargetException and data is set to null.
	 */
	private T castValue(Class<T> clazz, String data){
		try {
			Constructor<T> constructor = clazz.getConstructor(String.class);
			return constructor.newInstance(data);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	public interface FvListener<T> {
		public void onResponse(GenericObjectResult<T> response);
	}
}
