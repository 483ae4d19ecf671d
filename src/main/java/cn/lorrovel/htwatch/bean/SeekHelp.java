/*
 * Plain holder of the emergency help settings, with no database or parcel support; isOn is an int,
 * so callers compare it with 1 instead of testing a boolean.
 */
package cn.lorrovel.htwatch.bean;

/**
 * 紧急求助设置, as the server keeps it.
 */
public class SeekHelp {
    /**
     * 1 on, 0 off
     */
    private int isOn;
    /**
     * 求助号码, comma separated
     */
    private String phoneNums;
    /**
     * 求助短信内容
     */
    private String content;

    public int getIsOn() {
        return isOn;
    }

    public void setIsOn(int isOn) {
        this.isOn = isOn;
    }

    public String getPhoneNums() {
        return phoneNums;
    }

    public void setPhoneNums(String phoneNums) {
        this.phoneNums = phoneNums;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
