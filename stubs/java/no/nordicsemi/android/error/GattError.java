// Stand-in for Nordic's GattError (not served by any registry; see the class comment).
package no.nordicsemi.android.error;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Stand-in for Nordic's GattError (not served by any registry): names an error code that
 * DfuBaseService reports, or a plain GATT status code of Android's Bluetooth stack.
 */
public class GattError {

    /**
     * @param error an error code of a DfuBaseService error broadcast, or a GATT status
     * @return its name, "UNKNOWN (code)" for one not known
     */
    public static String parse(int error) {
        if ((error & DfuBaseService.ERROR_GATT_MASK) != 0) {
            return parseGatt(error & ~(DfuBaseService.ERROR_MASK | DfuBaseService.ERROR_GATT_MASK));
        }
        // Only five DfuBaseService error codes get their own names in this stub; any other code
        // goes to parseGatt and, unless it matches a GATT status, comes back as "UNKNOWN (code)".
        // Nordic's GattError also names the library's further DFU errors, such as an invalid file
        // or a missing DFU service.
        switch (error) {
            case DfuBaseService.ERROR_DEVICE_DISCONNECTED:
                return "DFU DEVICE DISCONNECTED";
            case DfuBaseService.ERROR_FILE_NOT_FOUND:
                return "DFU FILE NOT FOUND";
            case DfuBaseService.ERROR_FILE_IO_EXCEPTION:
                return "DFU IO EXCEPTION";
            case DfuBaseService.ERROR_CHARACTERISTICS_NOT_FOUND:
                return "DFU CHARACTERISTICS NOT FOUND";
            case DfuBaseService.ERROR_TIMEOUT:
                return "DFU TIMEOUT";
            default:
                return parseGatt(error);
        }
    }

    private static String parseGatt(int status) {
        switch (status) {
            case 0x00:
                return "GATT SUCCESS";
            case 0x01:
                return "GATT INVALID HANDLE";
            case 0x02:
                return "GATT READ NOT PERMIT";
            case 0x03:
                return "GATT WRITE NOT PERMIT";
            case 0x04:
                return "GATT INVALID PDU";
            case 0x05:
                return "GATT INSUF AUTHENTICATION";
            case 0x06:
                return "GATT REQ NOT SUPPORTED";
            case 0x07:
                return "GATT INVALID OFFSET";
            case 0x08:
                return "GATT CONN TIMEOUT";
            case 0x09:
                return "GATT PREPARE Q FULL";
            case 0x0a:
                return "GATT NOT FOUND";
            case 0x0b:
                return "GATT NOT LONG";
            case 0x0c:
                return "GATT INSUF KEY SIZE";
            case 0x0d:
                return "GATT INVALID ATTR LEN";
            case 0x0e:
                return "GATT ERR UNLIKELY";
            case 0x0f:
                return "GATT INSUF ENCRYPTION";
            case 0x10:
                return "GATT UNSUPPORT GRP TYPE";
            case 0x11:
                return "GATT INSUF RESOURCE";
            case 0x13:
                return "GATT CONN TERMINATE PEER USER";
            case 0x16:
                return "GATT CONN TERMINATE LOCAL HOST";
            case 0x22:
                return "GATT CONN LMP TIMEOUT";
            case 0x3e:
                return "GATT CONN FAIL ESTABLISH";
            case 0x80:
                return "GATT NO RESOURCES";
            case 0x81:
                return "GATT INTERNAL ERROR";
            case 0x82:
                return "GATT WRONG STATE";
            case 0x83:
                return "GATT DB FULL";
            case 0x84:
                return "GATT BUSY";
            case 0x85:
                return "GATT ERROR";
            case 0x87:
                return "GATT ILLEGAL PARAMETER";
            case 0x89:
                return "GATT AUTH FAIL";
            case 0x101:
                return "GATT FAILURE";
            default:
                return "UNKNOWN (" + status + ")";
        }
    }
}
