// Stand-in for AMap's AMapLocationClientOption (not served by any registry; see the class comment).
package com.amap.api.location;

/**
 * Stand-in for AMap's AMapLocationClientOption (not served by any registry): how an
 * {@link AMapLocationClient} locates.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {
        /** Network provider only. */
        Battery_Saving,
        /** GPS only. */
        Device_Sensors,
        /** GPS and network provider, the first fix wins. */
        Hight_Accuracy
    }

    private AMapLocationMode mLocationMode = AMapLocationMode.Hight_Accuracy;
    private boolean mNeedAddress = true;
    private boolean mOnceLocation;
    private boolean mWifiActiveScan = true;
    private boolean mMockEnable;
    private long mInterval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        mLocationMode = mode;
        return this;
    }

    public AMapLocationMode getLocationMode() {
        return mLocationMode;
    }

    /**
     * @param needAddress true: each fix comes with its address (android.location.Geocoder)
     */
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
        return this;
    }

    public boolean isNeedAddress() {
        return mNeedAddress;
    }

    /**
     * @param onceLocation true: locating stops after the first result
     */
    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        mOnceLocation = onceLocation;
        return this;
    }

    public boolean isOnceLocation() {
        return mOnceLocation;
    }

    /**
     * @param wifiActiveScan true: refresh the Wi-Fi scan for each fix. Kept; the fixes come from
     *                       Android's own providers, which scan by themselves.
     */
    public AMapLocationClientOption setWifiActiveScan(boolean wifiActiveScan) {
        mWifiActiveScan = wifiActiveScan;
        return this;
    }

    /**
     * @param mockEnable false: a fix from a mock provider is reported as a failure
     */
    public AMapLocationClientOption setMockEnable(boolean mockEnable) {
        mMockEnable = mockEnable;
        return this;
    }

    public boolean isMockEnable() {
        return mMockEnable;
    }

    /**
     * @param interval least time between two fixes, in ms
     */
    public AMapLocationClientOption setInterval(long interval) {
        mInterval = interval;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
