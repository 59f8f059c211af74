/*
 * Plain mutable holder of the user's account and profile data, two space figures, the sign-in
 * identities and a UserDiaphragmBean plus a list of them. Nothing here validates or computes
 * anything. Getters return the stored values as they are, so unset strings and objects read as
 * null, numbers read as 0 and withoutAuth reads as false. token is the only field without a
 * setter, so code that holds an instance can read it but not replace it.
 */
package com.e3d.e3dplayer.user;

import com.e3d.e3dplayer.bean.UserDiaphragmBean;

import java.util.List;

/**
 * The logged-in user as the backend returns it; kept as JSON in SP "user_info".
 */
public class UserBean {
    /**
     * Has a getter only; as a private field with no setter or constructor, it can only receive a
     * value by reflection, such as when the object is rebuilt from JSON.
     */
    private String token;
    private String userId;
    private String account;
    private String userName;
    private String realName;
    private String avatarUrl;
    /**
     * The int codes are not defined in this class; 0 is also what an unset field reads as.
     */
    private int gender;
    /**
     * Two independent longs: nothing here keeps the usable figure within the total or derives one
     * from the other.
     */
    private long convertTotalSpace;
    private long convertUsableSpace;
    private String email;
    private String inviteCode;
    private String phone;
    /**
     * An int code like gender; an unset value reads as 0.
     */
    private int vipType;
    private String wxUserName;
    private String wxOpenId;
    private String iosUserName;
    private String iosAppleId;
    private String googleUserName;
    private String googleUnionid;
    /**
     * Its getter is named getWithoutAuth, not the isWithoutAuth form that JavaBeans uses for
     * booleans.
     */
    private boolean withoutAuth;
    /**
     * Stored apart from the list; nothing here ties it to any element of userDiaphragmBeanList.
     */
    private UserDiaphragmBean userDiaphragmBean;
    /**
     * Stored and returned by reference, so changes a caller makes to the list show through this
     * bean; it is null until set.
     */
    private List<UserDiaphragmBean> userDiaphragmBeanList;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public long getConvertTotalSpace() {
        return convertTotalSpace;
    }

    public void setConvertTotalSpace(long convertTotalSpace) {
        this.convertTotalSpace = convertTotalSpace;
    }

    public long getConvertUsableSpace() {
        return convertUsableSpace;
    }

    public void setConvertUsableSpace(long convertUsableSpace) {
        this.convertUsableSpace = convertUsableSpace;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public String getWxUserName() {
        return wxUserName;
    }

    public void setWxUserName(String wxUserName) {
        this.wxUserName = wxUserName;
    }

    public String getWxOpenId() {
        return wxOpenId;
    }

    public void setWxOpenId(String wxOpenId) {
        this.wxOpenId = wxOpenId;
    }

    public String getIosUserName() {
        return iosUserName;
    }

    public void setIosUserName(String iosUserName) {
        this.iosUserName = iosUserName;
    }

    public String getIosAppleId() {
        return iosAppleId;
    }

    public void setIosAppleId(String iosAppleId) {
        this.iosAppleId = iosAppleId;
    }

    public String getGoogleUserName() {
        return googleUserName;
    }

    public void setGoogleUserName(String googleUserName) {
        this.googleUserName = googleUserName;
    }

    public String getGoogleUnionid() {
        return googleUnionid;
    }

    public void setGoogleUnionid(String googleUnionid) {
        this.googleUnionid = googleUnionid;
    }

    public boolean getWithoutAuth() {
        return withoutAuth;
    }

    public void setWithoutAuth(boolean withoutAuth) {
        this.withoutAuth = withoutAuth;
    }

    public UserDiaphragmBean getUserDiaphragmBean() {
        return userDiaphragmBean;
    }

    public void setUserDiaphragmBean(UserDiaphragmBean userDiaphragmBean) {
        this.userDiaphragmBean = userDiaphragmBean;
    }

    public List<UserDiaphragmBean> getUserDiaphragmBeanList() {
        return userDiaphragmBeanList;
    }

    public void setUserDiaphragmBeanList(List<UserDiaphragmBean> userDiaphragmBeanList) {
        this.userDiaphragmBeanList = userDiaphragmBeanList;
    }
}
