/*
 * Builds and parses the byte frames exchanged with the device over BLE. Most frames are 11 bytes
 * beginning with 0x5A and a command code, while sync and notice frames are 20 bytes. Integers are
 * little-endian via intToBytes and bytesToInt, and times are seconds from 2000-01-01 00:00:00 in
 * local wall-clock terms. parserSyncData also saves each accepted record through ResponseDataDao,
 * so parsing writes to the database.
 */
package cn.lorrovel.htwatch.ble;

import cn.lorrovel.htwatch.bean.Alarm;
import cn.lorrovel.htwatch.bean.ResponseData;
import cn.lorrovel.htwatch.db.dao.ResponseDataDao;
import cn.lorrovel.htwatch.notice.BleNotice;
import cn.lorrovel.htwatch.utils.ConfigSp;
import cn.lorrovel.htwatch.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommandHelper {
    private static final String TAG = CommandHelper.class.getSimpleName();

    /**
     * sdf1 is pinned to GMT+08:00 in the static block, while sdf2 keeps the device zone;
     * getTimeStamp and parserSyncData rely on that split.
     */
    private static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    static {
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    }

    /**
     * Frame 5A 40 00, then the four timestamp bytes, then four zero bytes.
     */
    public static byte[] setTimeCmd() {
        return setTimeCmd((byte) 0x5A, (byte) 0x40, (byte) 0x00, getTimeStamp(), new byte[]{0, 0, 0, 0});
    }

    /**
     * UV query 5A 41 00 with the remaining bytes zero; parserUvData reads the matching reply.
     */
    public static byte[] getUvCmd() {
        return getUvCmd((byte) 0x5A, (byte) 0x41, (byte) 0x00, new byte[]{0x00, 0x00}, new byte[]{0, 0, 0, 0, 0, 0});
    }

    /**
     * Sync frames are 20 bytes with only byte 0 set: 0x01, 0x02 or 0x03 for these three methods.
     */
    public static byte[] syncStartCmd() {
        return syncCmd((byte) 0x01);
    }

    public static byte[] syncContinueCmd() {
        return syncCmd((byte) 0x02);
    }

    public static byte[] syncClearCmd() {
        return syncCmd((byte) 0x03);
    }

    public static byte[] dfu() {
        return getUvCmd((byte) 0x5A, (byte) 0x80, (byte) 0x00, new byte[]{0x00, 0x00}, new byte[]{0, 0, 0, 0, 0, 0});
    }

    /**
     * Byte 0 is the type code chosen below, and it stays 0 if no branch matches. Bytes 1 to 19
     * hold the body's default-charset bytes, cut at 19 and zero-padded, because the hex round trip
     * returns getBytes() unchanged. Body "Hi" gives "4869", then 48 69, then seventeen zeros.
     */
    public static byte[] noticeCmd(BleNotice bleNotice) {
        byte[] cmd = new byte[20];

        String content = bleNotice.getBody();
        String value = bin2hex(content);
        byte[] newb = CommandHelper.hex2byte(value.getBytes());

        for (int i = 0; i < cmd.length; i++) {
            if (i == 0) {
                if (bleNotice.getType() == BleNotice.TYPE_SMS) {
                    cmd[i] = (byte) 0x82;
                } else if (bleNotice.getType() == 2) {
                    cmd[i] = (byte) 0x80;
                } else if (bleNotice.getType() == BleNotice.TYPE_OTHER) {
                    cmd[i] = (byte) 0xFF;
                } else if (bleNotice.getType() == BleNotice.TYPE_QQ) {
                    cmd[i] = (byte) 0x83;
                } else if (bleNotice.getType() == BleNotice.TYPE_WECHAT) {
                    cmd[i] = (byte) 0x84;
                } else if (bleNotice.getType() == BleNotice.TYPE_FACEBOOK) {
                    cmd[i] = (byte) 0x85;
                } else if (bleNotice.getType() == BleNotice.TYPE_TWITTER) {
                    cmd[i] = (byte) 0x86;
                } else if (bleNotice.getType() == BleNotice.TYPE_INSTAGRAM) {
                    cmd[i] = (byte) 0x87;
                } else if (bleNotice.getType() == BleNotice.TYPE_LINKEDIN) {
                    cmd[i] = (byte) 0x88;
                } else if (bleNotice.getType() == BleNotice.TYPE_WHATSAPP) {
                    cmd[i] = (byte) 0x89;
                } else if (bleNotice.getType() == BleNotice.TYPE_LINE) {
                    cmd[i] = (byte) 0x8A;
                } else if (bleNotice.getType() == BleNotice.TYPE_PINTEREST) {
                    cmd[i] = (byte) 0x8B;
                } else if (bleNotice.getType() == 13) {
                    cmd[i] = (byte) 0x8C;
                }
            } else if (i < newb.length + 1) {
                cmd[i] = newb[i - 1];
            } else {
                cmd[i] = 0x00;
            }
        }
        return cmd;
    }

    public static byte[] getClockConfig() {
        byte[] cmd = new byte[11];

        cmd[0] = 0x5A;
        cmd[1] = 0x4C;

        return cmd;
    }

    /**
     * A null alarm gives null. Otherwise the frame is 5A 0C 00, the time in bytes 3 to 6, the
     * packed repeat byte at 7, zeros at 8 and 9, and 0x80 at byte 10 when open.
     */
    public static byte[] parserAlarm2Bytes(Alarm alarm) {
        if (alarm == null)
            return null;
        byte[] cmd = new byte[11];

        cmd[0] = 0x5A;
        cmd[1] = 0x0C;
        cmd[2] = 0x00;

        byte[] times = intToBytes(alarm.getTime());
        cmd[3] = times[0];
        cmd[4] = times[1];
        cmd[5] = times[2];
        cmd[6] = times[3];
        byte[] repeat = alarm.getRepeat();
        if (repeat == null)
            repeat = new byte[8];

        // repeat[bit] lands on bit position bit, so {1,0,1,0,0,0,0,0} gives 0x05 and a null repeat
        // gives 0; parserBytes2Alarm reverses this.
        int byteR = 0;
        for (int bit = 0; bit < repeat.length; bit++)
            byteR |= repeat[bit] << bit;
        cmd[7] = (byte) byteR;

        cmd[8] = 0x00;
        cmd[9] = 0x00;

        cmd[10] = alarm.isOpen() ? (byte) 0x80 : (byte) 0x00;
        return cmd;
    }

    public static byte[] getNoticeConfig() {
        byte[] cmd = new byte[11];

        cmd[0] = 0x5A;
        cmd[1] = 0x4B;

        return cmd;
    }

    /**
     * Rewrites the passed array in place and returns it, so the array needs at least 7 bytes; only
     * the header and byte 6 change.
     */
    public static byte[] setNoticeConfig(byte[] cmd) {

        cmd[0] = 0x5A;
        cmd[1] = 0x0B;
        cmd[2] = 0x00;

        // 0x40 goes to Utils.addFlag when phone_warm is set and to clearFlag otherwise; 0x80 is
        // handled the same way for device_warm. Both settings default to true.
        int flags = cmd[6] & 0xff;

        boolean phoneWarm = ConfigSp.getInstance().getValue("phone_warm", true);
        boolean deviceWarm = ConfigSp.getInstance().getValue("device_warm", true);

        if (phoneWarm) {
            flags = Utils.addFlag(flags, 0x40);
        } else {
            flags = Utils.clearFlag(flags, 0x40);
        }

        if (deviceWarm) {
            flags = Utils.addFlag(flags, 0x80);
        } else {
            flags = Utils.clearFlag(flags, 0x80);
        }

        cmd[6] = (byte) flags;

        return cmd;
    }

    /**
     * b4 fills bytes 3 to 6 and b5 fills bytes 7 to 10, so each array needs at least four bytes.
     */
    private static byte[] setTimeCmd(byte b1, byte b2, byte b3, byte[] b4, byte[] b5) {
        byte[] cmd = new byte[11];

        for (int i = 0; i < cmd.length; i++) {
            if (i == 0) {
                cmd[0] = b1;
            } else if (i == 1) {
                cmd[1] = b2;
            } else if (i == 2) {
                cmd[2] = b3;
            } else if (i > 2 && i <= 6) {
                cmd[i] = b4[i - 3];//Timestamp
            } else if (i > 6) {
                cmd[i] = b5[i - 7];
            }
        }

        return cmd;
    }

    /**
     * Here b4 fills bytes 3 and 4 and b5 fills bytes 5 to 10, so they need two and six bytes.
     */
    private static byte[] getUvCmd(byte b1, byte b2, byte b3, byte[] b4, byte[] b5) {
        byte[] cmd = new byte[11];

        for (int i = 0; i < cmd.length; i++) {
            if (i == 0) {
                cmd[0] = b1;
            } else if (i == 1) {
                cmd[1] = b2;
            } else if (i == 2) {
                cmd[2] = b3;
            } else if (i > 2 && i <= 4) {
                cmd[i] = b4[i - 3];
            } else if (i > 4) {
                cmd[i] = b5[i - 5];
            }
        }

        return cmd;
    }

    private static byte[] syncCmd(byte b1) {
        byte[] cmd = new byte[20];
        cmd[0] = b1;
        return cmd;
    }

    /**
     * Returns 0 unless the reply is 11 bytes with code 0x41. Bytes 3 and 4 are read little-endian,
     * so 10 02 gives 0x0210 = 528.
     */
    public static int parserUvData(byte[] data) {
        int result = 0;
        if (data.length == 11 && data[1] == 0x41) {
            int ldata = data[3] & 0xff;
            int hdata = data[4] & 0xff;
            result = (hdata << 8) | ldata;
        }
        return result;
    }

    /**
     * Each packet holds two 10-byte records: a 4-byte time, 2-byte step, 2-byte UV and 1-byte
     * sleep, with byte 9 unread. Returns null for a null packet or one that is not 20 bytes.
     */
    public static ArrayList<ResponseData> parserSyncData(byte[] data) {
        if (data == null || data.length != 20) return null;
        ArrayList<ResponseData> dataList = new ArrayList<>();
        byte[] timestamp = new byte[4];
        byte[] temp = new byte[2];

        for (int i = 0; i < 2; i++) {
            ResponseData response = new ResponseData();
            System.arraycopy(data, i * 10, timestamp, 0, 4);
            int time = bytesToInt(timestamp, 0);
            // An all-ones time ends the data: a record with flag 1 is added and the rest of the
            // packet is skipped.
            if (time == 0xFFFFFFFF) {
                response.setFlag(1);
                dataList.add(response);
                break;
            }
            // Times that are not on a 300-second boundary are neither returned nor saved.
            if (time % 300 == 0) {
                int newTime = 0;
                try {
                    // Adding the device-zone epoch seconds of 2000-01-01 undoes getTimeStamp and
                    // gives Unix seconds; if parsing fails, the time is stored as 0.
                    newTime = time + (int) (sdf2.parse("2000-01-01 00:00:00").getTime() / 1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                response.setTimeStamp(newTime);
                temp[0] = data[i * 10 + 4];
                temp[1] = data[i * 10 + 5];
                response.setStep(bytesToInt(temp, 0));
                temp[0] = data[i * 10 + 6];
                temp[1] = data[i * 10 + 7];
                // Integer division, so a raw 300 gives UV 3.
                response.setUv(bytesToInt(temp, 0) / 100);
                temp[0] = data[i * 10 + 8];
                response.setSleep(temp[0] & 0xff);

                dataList.add(response);
                ResponseDataDao.getInstance().createOrUpdate(response);
            }
        }
        return dataList;
    }

    /**
     * Each byte from 0 to 255 becomes the char with that code, one char per byte; null gives an
     * empty string.
     */
    public static String getVersion(byte[] data) {
        String s;
        if (data == null) {
            s = "";
        } else {
            char[] version = new char[data.length];
            StringBuffer sb = new StringBuffer();
            int i;
            for (i = 0; i < data.length; i++) {
                int value = data[i] & 0xff;
                version[i] = (char) value;
                sb.append(version[i]);
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Needs exactly 11 bytes, otherwise returns null, and the command byte is not checked. Byte 7
     * splits into eight 0/1 flags, open requires byte 10 to be exactly 0x80, and awake is left 0.
     */
    public static Alarm parserBytes2Alarm(byte[] value) {
        Alarm alarm = null;

        if (value != null && value.length == 11) {
            byte[] timestamp = new byte[]{value[3], value[4], value[5], value[6]};
            int time = bytesToInt(timestamp, 0);

            byte[] repeat = new byte[8];
            int v = value[7] & 0xff;
            for (int i = 0; i < repeat.length; i++) {
                repeat[i] = (byte) ((v >> i) & 0x01);
            }

            alarm = new Alarm();
            alarm.setRepeat(repeat);
            alarm.setTime(time);
            alarm.setOpen(value[10] == (byte) 0x80);
        }
        return alarm;
    }

    /**
     * Formats now in the device zone and reparses both strings in GMT+08:00, so the zone offset
     * cancels. Local 2000-01-01 00:05:00 gives 300, which is bytes 2C 01 00 00. Returns null on a
     * parse failure.
     */
    private static byte[] getTimeStamp() {
        byte[] timeStamp = null;
        try {
            String standard = "2000-01-01 00:00:00";
            Date standardDate = sdf1.parse(standard);
            String nowStr = sdf2.format(new Date());
            Date nowDate = sdf1.parse(nowStr);
            int standardSecond = (int) (standardDate.getTime() / 1000);
            int nowSecond = (int) (nowDate.getTime() / 1000);
            timeStamp = intToBytes(nowSecond - standardSecond);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * Little-endian, so 300 (0x12C) gives {0x2C, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Reads src.length bytes starting at offset, so a 2-byte array gives 0 to 65535 and a 4-byte
     * array gives a full int; callers pass offset 0.
     */
    public static int bytesToInt(byte[] src, int offset) {
        int value;
        value = (src[offset] & 0xFF);
        for (int i = 1; i < src.length; i++) {
            value |= ((src[offset + i] & 0xFF) << (8 * i));
        }
        return value;
    }

    /**
     * Produces uppercase hex of the default-charset bytes. The 0x0f0 mask drops sign extension, so
     * "A" gives "41".
     */
    public static String bin2hex(String data) {
        char[] digital = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bs = data.getBytes();
        int bit;
        for (byte b : bs) {
            bit = (b & 0x0f0) >> 4;
            sb.append(digital[bit]);
            bit = b & 0x0f;
            sb.append(digital[bit]);
        }
        return sb.toString();
    }

    /**
     * Each pair of ASCII hex digits becomes one byte; an odd length throws
     * IllegalArgumentException and empty input gives an empty array.
     */
    public static byte[] hex2byte(byte[] b) {
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException("长度不是偶数");
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }

}
