// Stand-in for AMap's AMapLocationClient (not served by any registry; see the class comment).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's AMapLocationClient (not served by any registry): hands locating on to
 * Android's own LocationManager (GPS and/or network provider, after the option's mode) and, when
 * the option asks for it, finds the address with android.location.Geocoder. Results reach the
 * listener on the main thread.
 */
public class AMapLocationClient {

    private static final String TAG = "AMapLocationClient";
    /** A once-location still without a fix after this long fails, in ms. */
    private static final long ONCE_LOCATION_TIMEOUT = 30000;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    /**
     * Starts locating (again, when it runs already).
     */
    public void startLocation() {
        stop();
        List<String> providers = new ArrayList<>();
        if (mOption.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (mOption.getLocationMode() != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        boolean requested = false;
        try {
            for (String provider : providers) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, mOption.getInterval(), 0f,
                            mProviderListener, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            stop();
            fail(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "No location permission: " + e.getMessage());
            return;
        }
        if (!requested) {
            fail(AMapLocation.ERROR_CODE_FAILURE_NOENABLEDPROVIDER, "No location provider enabled of " + providers);
            return;
        }
        if (mOption.isOnceLocation()) {
            mHandler.postDelayed(mOnceTimeout, ONCE_LOCATION_TIMEOUT);
        }
    }

    private void stop() {
        mHandler.removeCallbacks(mOnceTimeout);
        mLocationManager.removeUpdates(mProviderListener);
    }

    private final Runnable mOnceTimeout = new Runnable() {
        @Override
        public void run() {
            stop();
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION,
                    "No fix within " + ONCE_LOCATION_TIMEOUT + " ms"));
        }
    };

    private final LocationListener mProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mOption.isOnceLocation()) {
                stop();
            }
            if (!mOption.isMockEnable() && location.isFromMockProvider()) {
                deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_MOCK, "Mock location not allowed"));
                return;
            }
            final AMapLocation result = new AMapLocation(location);
            if (!mOption.isNeedAddress()) {
                deliver(result);
                return;
            }
            // the geocoder blocks (it may ask a server), so it runs off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    result.setAddress(findAddress(result));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(result);
                        }
                    });
                }
            }, TAG).start();
        }

        // provider changes need no handling: a disabled provider just sends no fixes, and a
        // once-location then ends with the timeout
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @return the address lines of the first address the geocoder knows for the location, joined
     * by spaces; empty when it knows none
     */
    private String findAddress(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException e) {
            Log.e(TAG, "Geocoder failed", e);
            return "";
        }
    }

    /**
     * Reports a failure from the main looper, so a listener that starts again is not re-entered.
     */
    private void fail(int errorCode, String errorInfo) {
        final AMapLocation result = new AMapLocation(errorCode, errorInfo);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(result);
            }
        });
    }

    private void deliver(AMapLocation location) {
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
    }
}
