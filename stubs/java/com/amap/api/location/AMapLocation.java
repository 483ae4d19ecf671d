// Stand-in for AMap's AMapLocation (not served by any registry; see the class comment).
package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for AMap's AMapLocation (not served by any registry): a location result, either a fix
 * from Android's LocationManager (error code {@link #LOCATION_SUCCESS}) with the address found for
 * it, or a failure with an error code and text.
 */
public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    /** No fix came from any provider in time. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    /** The app may not read the location. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** No location provider of the chosen mode is switched on. */
    public static final int ERROR_CODE_FAILURE_NOENABLEDPROVIDER = 13;
    /** The fix came from a mock provider while mock locations are not allowed. */
    public static final int ERROR_CODE_FAILURE_MOCK = 15;

    private int mErrorCode = LOCATION_SUCCESS;
    private String mErrorInfo = "success";
    private String mAddress = "";

    /**
     * A fix.
     */
    public AMapLocation(Location location) {
        super(location);
    }

    /**
     * A failure.
     */
    AMapLocation(int errorCode, String errorInfo) {
        super("");
        mErrorCode = errorCode;
        mErrorInfo = errorInfo;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }

    /**
     * @return the address of the fix, empty when none was asked for or found
     */
    public String getAddress() {
        return mAddress;
    }

    void setAddress(String address) {
        mAddress = address;
    }
}
