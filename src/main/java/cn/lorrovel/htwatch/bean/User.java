/*
 * One user record used three ways: as an ORMLite row keyed by guestId, as the object fastjson
 * fills from the server's answers through the no-argument constructor and setters, and as a
 * Parcelable sent between activities. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must be added at the same place in both. isValid and
 * hasDevice derive the user's state from guestId and deviceAddress.
 */
package cn.lorrovel.htwatch.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户信息。Stored by ORMLite with guestId as the primary key, filled by fastjson from the
 * server's login answers and passed between activities as the "user" extra.
 */
@DatabaseTable
public class User implements Parcelable {
    /**
     * 用户ID, given by the server; 0 means no user.
     */
    @DatabaseField(id = true)
    private int guestId;
    /**
     * 登录名 (mail or phone number)
     */
    @DatabaseField
    private String name;
    @DatabaseField
    private String nickName;
    /**
     * 0 man, 1 woman
     */
    @DatabaseField
    private int sex;
    /**
     * 出生年份, e.g. "1990"
     */
    @DatabaseField
    private String birthDate;
    /**
     * 身高 cm
     */
    @DatabaseField
    private int height;
    /**
     * 体重 kg
     */
    @DatabaseField
    private int weight;
    /**
     * 头像: a local file path or a URL
     */
    @DatabaseField
    private String headImgPath;
    /**
     * 绑定设备的MAC地址; empty when no device is bound.
     */
    @DatabaseField
    private String deviceAddress;
    @DatabaseField
    private String deviceName;
    /**
     * 设备固件版本
     */
    @DatabaseField
    private String deviceVersion;

    /**
     * ORMLite and fastjson both build the object with this constructor before setting fields; a
     * fresh object has guestId 0 and so is not valid.
     */
    public User() {
    }

    /**
     * The reads must match writeToParcel one for one; a field out of order would shift every value
     * after it, e.g. reading sex where height was written.
     */
    protected User(Parcel in) {
        guestId = in.readInt();
        name = in.readString();
        nickName = in.readString();
        sex = in.readInt();
        birthDate = in.readString();
        height = in.readInt();
        weight = in.readInt();
        headImgPath = in.readString();
        deviceAddress = in.readString();
        deviceName = in.readString();
        deviceVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written too, and come back as null on the other side.
        dest.writeInt(guestId);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeInt(sex);
        dest.writeString(birthDate);
        dest.writeInt(height);
        dest.writeInt(weight);
        dest.writeString(headImgPath);
        dest.writeString(deviceAddress);
        dest.writeString(deviceName);
        dest.writeString(deviceVersion);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the object, e.g. when the "user" extra is
     * read back.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * 是否有效用户: the server gives every user a guest id above 0.
     */
    public boolean isValid() {
        // A user with no guest id, or a negative one, counts as no user.
        return guestId > 0;
    }

    /**
     * 是否已绑定设备
     */
    public boolean hasDevice() {
        // Both null and an empty address mean no device is bound.
        return !TextUtils.isEmpty(deviceAddress);
    }

    public int getGuestId() {
        return guestId;
    }

    /**
     * guestId is the primary key, so changing it makes ORMLite treat the object as a different
     * row.
     */
    public void setGuestId(int guestId) {
        this.guestId = guestId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getHeadImgPath() {
        return headImgPath;
    }

    public void setHeadImgPath(String headImgPath) {
        this.headImgPath = headImgPath;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /**
     * hasDevice depends on this field alone; setting it to null or "" unbinds the device as far as
     * this class is concerned.
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }
}
