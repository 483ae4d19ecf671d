package cn.lorrovel.htwatch.bean;

/**
 * The whole answer of the version check; status 1 means version holds the latest versions.
 */
public class VersionInfoResult {
    private int status;
    private String msg;
    private VersionInfo version;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public void setVersion(VersionInfo version) {
        this.version = version;
    }
}
