/*
 * Single-method callback exposing a recover() hook that takes no arguments.
 */
package cn.lorrovel.bluetoothle.scanner;

public interface ScanRecoveryCallback {
    void recover();
}
