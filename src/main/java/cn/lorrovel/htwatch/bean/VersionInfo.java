/*
 * Plain holder for update metadata that pairs a hardware entry with an app entry, each having a
 * version number, a download URL and a name, plus one shared note; it has no logic beyond getters
 * and setters.
 */
package cn.lorrovel.htwatch.bean;

public class VersionInfo {
    private String hardwareNum;//硬件版本号
    /**
     * Version numbers are kept as strings, so callers must do any ordering or comparison of
     * versions; nothing here parses them.
     */
    private String appNum;
    private String hardwareUrl;
    private String appUrl;
    private String appName;
    private String hardwareName;
    private String note;

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getHardwareNum() {
        return hardwareNum;
    }

    public void setHardwareNum(String hardwareNum) {
        this.hardwareNum = hardwareNum;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getHardwareUrl() {
        return hardwareUrl;
    }

    public void setHardwareUrl(String hardwareUrl) {
        this.hardwareUrl = hardwareUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

}
