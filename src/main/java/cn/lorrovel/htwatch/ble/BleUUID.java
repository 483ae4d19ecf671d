/*
 * Defines the GATT service and characteristic UUIDs the app uses: three custom services, each with
 * a write and a read characteristic, plus a version service with one characteristic.
 */
package cn.lorrovel.htwatch.ble;

import java.util.UUID;

public class BleUUID {
    /**
     * Each UUID joins a 32-bit prefix to this suffix, which is the Bluetooth base UUID, so the
     * prefixes are the usual short ids.
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    //基础服务
    public static final UUID BASIC_SERVER = UUID.fromString("0000ffc0" + BASE);
    public static final UUID BASIC_WRITE_CHARACTER = UUID.fromString("0000ffc1" + BASE);
    public static final UUID BASIC_READ_CHARACTER = UUID.fromString("0000ffc2" + BASE);
    //同步服务
    public static final UUID SYNC_SERVER = UUID.fromString("0000ffb0" + BASE);
    public static final UUID SYNC_WRITE_CHARACTER = UUID.fromString("0000ffb1" + BASE);
    public static final UUID SYNC_READ_CHARACTER = UUID.fromString("0000ffb2" + BASE);
    //消息服务
    public static final UUID NOTICE_SERVER = UUID.fromString("0000ffd0" + BASE);
    public static final UUID NOTICE_WRITE_CHARACTER = UUID.fromString("0000ffd1" + BASE);
    public static final UUID NOTICE_READ_CHARACTER = UUID.fromString("0000ffd2" + BASE);
    //固件信息版本服务
    public static final UUID VERSION_SERVER = UUID.fromString("0000180a" + BASE);
    public static final UUID VERSION_CHARACTER = UUID.fromString("00002a28" + BASE);
}
