/*
 * Holds one process-wide Volley RequestQueue and the app's default SharedPreferences, both created
 * by the first init(context); getInstance() returns null before that. Requests go in through
 * defaultRequest, shortRequest, oneShotRequest or request, and each sets a retry policy before
 * queueing. The stored JSESSIONID value is the state shared by the two cookie methods:
 * checkSessionCookie saves it from a response's Set-Cookie header, and addSessionCookie puts it
 * back into an outgoing Cookie header.
 */
package cn.lorrovel.fastvolley;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class FastVolley {
	static final boolean DEBUG = true;
	static final String TAG = FastVolley.class.getSimpleName();
	private static FastVolley sInstance = null;
	private RequestQueue mRequestQueue;
	private SharedPreferences mShared;

	/**
	 *call the method in application's onCreate
	 */
	public static void init(Context context){
		// Only the first call builds the instance; later calls keep it and ignore their context.
		if(sInstance == null){ sInstance = new FastVolley(context);}
	}

	/**
	 * You can only call this function after init(context)
	 * @return FastVolley holder
	 */
	public static FastVolley getInstance() {return sInstance;}
	
	private FastVolley(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		mShared = PreferenceManager.getDefaultSharedPreferences(context);
		start();
	}
	
	public void start(){ mRequestQueue.start();}
	
	public void stop(){ mRequestQueue.stop();}
	
	public void defaultRequest(Request<?> request){ request(request, newDefaultRetryPolicy()); }
	
	public void shortRequest(Request<?> request){ request( request, newShortRetryPolicy());}
	
	public void oneShotRequest(Request<?> request){ request( request, newOneShotRetryPolicy());}
	
	/**
	 * A null request is ignored and a null policy falls back to the short policy; the given policy
	 * replaces any policy already set on the request.
	 */
	public void request(Request<?> request, RetryPolicy policy){
		if(request != null){
			request.setRetryPolicy(policy == null ? newShortRetryPolicy() : policy);
			mRequestQueue.add(request);
		}
	}
	
	public void cancelAll(Object tag){ mRequestQueue.cancelAll(tag); }
	
	public void cancelAll(RequestQueue.RequestFilter filter){ mRequestQueue.cancelAll(filter); }
	
	/**
	 * Volley adds timeout times multiplier to the timeout on each retry, so 5000 ms with two
	 * retries and multiplier 1 gives attempts of 5 s, 10 s, then 20 s.
	 */
	private static DefaultRetryPolicy newDefaultRetryPolicy(){ return new DefaultRetryPolicy(5000, 2, 1); }
	
	/**
	 * One 5 s attempt with no retry.
	 */
	private static DefaultRetryPolicy newShortRetryPolicy(){ return new DefaultRetryPolicy(5000, 0, 0); }
	
	/**
	 * One 30 s attempt with no retry.
	 */
	private static DefaultRetryPolicy newOneShotRetryPolicy(){ return new DefaultRetryPolicy(30000, 0, 0f); }
	
	private static final String SESSION_COOKIE = "JSESSIONID";
	private static final String COOKIE_KEY = "Cookie";
	private static final String SET_COOKIE_KEY = "Set-Cookie";

	/**
	 * Checks that if the response has a session cookie and adds its to the Shared.
	 *
	 * @param headers
	 */
	final void checkSessionCookie(Map<String, String> headers) {
		// Only a Set-Cookie value starting with JSESSIONID is kept. For "JSESSIONID=abc; Path=/"
		// the stored value is "abc"; "JSESSIONID=; Path=/" stores "", which ends the session.
		if (headers.containsKey(SET_COOKIE_KEY)
				&& headers.get(SET_COOKIE_KEY).startsWith(SESSION_COOKIE)) {
			String cookie = headers.get(SET_COOKIE_KEY);
			if (cookie.length() > 0) {
				cookie = cookie.split(";")[0].split("=", 2)[1];
				SharedPreferences.Editor prefEditor = mShared.edit();
				prefEditor.putString(SESSION_COOKIE, cookie);
				prefEditor.apply();
			}
		}
	}

	/**
	 * Puts the stored session first among the cookies: a stored "abc" with an existing Cookie of
	 * "lang=en" becomes "JSESSIONID=abc; lang=en". With nothing stored the map is left unchanged;
	 * otherwise the map must be mutable.
	 */
	final void addSessionCookie(Map<String, String> headers) {
		String cookie = mShared.getString(SESSION_COOKIE, "");
		if (cookie.length() > 0) {
			StringBuilder builder = new StringBuilder();
			builder.append(SESSION_COOKIE);
			builder.append("=");
			builder.append(cookie);
			if (headers.containsKey(COOKIE_KEY)) {
				builder.append("; ");
				builder.append(headers.get(COOKIE_KEY));
			}
			headers.put(COOKIE_KEY, builder.toString());
		}
	}
}
