/*
 * Wraps an AMapLocationClient to get one high-accuracy fix with an address. The constructor
 * configures the client and starts a request at once. The listener stores latitude, longitude and
 * address and sends ACTION_LOCATION_FINISH, either on success or after the retries run out.
 * Receivers of that broadcast then read the getters and should check hasData, because the
 * broadcast is also sent after failure.
 */
package cn.lorrovel.htwatch.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 定位帮助类<br>
 * 由{@link com.amap.api.location.AMapLocationClient}封装
 */
public class LocationHelper {

    /**
     * Action of the broadcast sent when a request ends, whether it succeeded or not.
     */
    public static final String ACTION_LOCATION_FINISH = "cn.lorrovel.hfit.htwatch.action.location_finish";

    private static final String TAG = "LocationHelper";
    /**
     * 错误次数计数
     */
    private int mFailedCount = 0;

    private Context mContext;
    /**
     * 定位客户端
     */
    public AMapLocationClient mLocationClient;
    /**
     * 纬度
     */
    private double mLatitude;
    /**
     * 经度
     */
    private double mLongitude;
    /**
     * 地址具体信息
     */
    private String mAddress;

    public LocationHelper(Context context) {
        mContext = context;
        mLocationClient = new AMapLocationClient(context);
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        AMapLocationClientOption options = new AMapLocationClientOption();
        //选择高精度定位模式
        options.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //是否返回地址信息
        options.setNeedAddress(true);
        //单次定位
        options.setOnceLocation(true);
        //强制刷新WIFI
        options.setWifiActiveScan(true);
        //不允许模拟位置
        options.setMockEnable(false);
        options.setInterval(2000);
        mLocationClient.setLocationOption(options);

        // Construction alone starts a fix; the listener and options must already be set on the
        // client by this point.
        requestLocation();
    }

    /**
     * 请求定位数据
     */
    public void requestLocation() {
        // Resetting the counter gives every new request a fresh retry budget.
        mFailedCount = 0;
        mLocationClient.startLocation();
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * 是否有定位数据
     *
     * @return true：有
     */
    public boolean hasData() {
        // Zero is treated as "no fix", so a fix lying exactly on the equator or the prime meridian
        // also reports false.
        return mLatitude != 0 && mLongitude != 0;
    }

    /**
     * 获取的位置信息
     */
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // Error code 0 means the fix succeeded.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                // The fields are written before the broadcast below, so receivers reading the
                // getters see the new fix; the intent carries no extras.
                mLatitude = amapLocation.getLatitude();//获取纬度
                mLongitude = amapLocation.getLongitude();//获取经度
                mAddress = amapLocation.getAddress();
                Log.e(TAG, "mAddress:" + mAddress);

                //定位结束，发出广播
                mContext.sendBroadcast(new Intent(ACTION_LOCATION_FINISH));

            } else {
                //定位失败
                if (amapLocation != null) {
                    Log.e(TAG, "Location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                } else {
                    Log.e(TAG, "Location Error");
                }
                // The count goes 1, 2, 3 with a restart each time, and the fourth failure
                // broadcasts, so there are at most four attempts. Values from any earlier
                // successful fix are kept.
                mFailedCount++;
                if (mFailedCount > 3) {
                    //定位结束，发出广播
                    mContext.sendBroadcast(new Intent(ACTION_LOCATION_FINISH));
                } else {
                    mLocationClient.startLocation();
                }
            }
        }
    };
}
