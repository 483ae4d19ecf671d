/*
 * Gives every OnDeviceCallback method an empty body, so a listener can extend this class and
 * override only the events it cares about. Any event that is not overridden is ignored.
 */
package cn.lorrovel.htwatch.ble;

import android.bluetooth.BluetoothDevice;

import cn.lorrovel.bluetoothle.connector.ConnectError;
import cn.lorrovel.bluetoothle.connector.ConnectState;
import cn.lorrovel.htwatch.bean.Alarm;

/**
 * 抽象方法实现类
 */
public class SimpleCallback implements OnDeviceCallback {
    @Override
    public void onConnectStateChanged(ConnectState connectState) {

    }

    @Override
    public void onConnectFailed(ConnectError error) {

    }

    @Override
    public void onGetUv(boolean success, int uv) {

    }

    @Override
    public void onSync(boolean success) {

    }

    /**
     * Unlike the other result callbacks, this one also receives the device that reported the
     * version.
     */
    @Override
    public void onGetVersion(BluetoothDevice device, boolean success, String version) {

    }

    @Override
    public void onGetClockConfig(boolean success, Alarm alarm) {

    }

    @Override
    public void onSetClockConfig(boolean success) {

    }
}
