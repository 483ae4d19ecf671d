package cn.lorrovel.htwatch.notice;

/**
 * 发往手表的提醒。type picks the icon the watch shows (CommandHelper.noticeCmd turns it into the
 * first byte of the command), body is the text. Type 0 and an empty body are never sent.
 */
public class BleNotice {
    /** 短信 */
    public static final int TYPE_SMS = 1;
    public static final int TYPE_QQ = 3;
    public static final int TYPE_WECHAT = 4;
    /** 其它应用 */
    public static final int TYPE_OTHER = 5;
    public static final int TYPE_FACEBOOK = 6;
    public static final int TYPE_TWITTER = 7;
    public static final int TYPE_INSTAGRAM = 8;
    public static final int TYPE_LINKEDIN = 9;
    public static final int TYPE_WHATSAPP = 10;
    public static final int TYPE_LINE = 11;
    public static final int TYPE_PINTEREST = 12;

    private int type;
    private String body;

    public BleNotice(int type, String body) {
        this.type = type;
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }
}
