package com.weldeza.wechat.app.model;

/**
 * Plain holder for one account's fields. It does no checks, and every field is null until set.
 */
public class AccountInfo
{
    private String accountParent;
    private String uid;
    private String qqDbPath;
    private String headUrl;
    private String accountId;
    private String nickname;
    private String phone;

    public String getAccountParent() {
        return accountParent;
    }

    public void setAccountParent(String accountParent) {
        this.accountParent = accountParent;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getQqDbPath() {
        return qqDbPath;
    }

    public void setQqDbPath(String qqDbPath) {
        this.qqDbPath = qqDbPath;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
