// Stand-in for AMap's AMapLocationListener (not served by any registry; see the class comment).
package com.amap.api.location;

/**
 * Stand-in for AMap's AMapLocationListener (not served by any registry): receives each location
 * result of an {@link AMapLocationClient}, on the main thread.
 */
public interface AMapLocationListener {

    /**
     * @param location a fix (error code 0) or a failure (another error code, see AMapLocation)
     */
    void onLocationChanged(AMapLocation location);
}
