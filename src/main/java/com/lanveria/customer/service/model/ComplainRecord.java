/*
 * Holds one complaint as a mutable bean. The setters of the eight optional form fields also record
 * their JSON key in the fields set, so hasField can tell a field that was set, even to 0 or null,
 * from one never set; the other setters record nothing. clone copies the record with its own key
 * set, and getDate turns the stored seconds into a display string.
 */
package com.lanveria.customer.service.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One account-theft complaint (appeal). hasField tells which of the form fields were set, by
 * their JSON keys; clock is in seconds.
 */
public class ComplainRecord implements Cloneable {
    private int id;
    private String message;
    private String clientId;
    private String gid;
    private String siteId;
    private long clock;
    private int deviceType;
    private String status;
    private long lostMid;
    private String lostTime;
    private long lostChip;
    private String ip;
    private long lastChip;
    private String firstLoginTime;
    private String lastLoginTime;
    private long bank;
    private String reply;
    private boolean unread;
    private String errInfo;
    /**
     * Keys are only ever added, never removed; setting the same field twice leaves one key.
     */
    private HashSet<String> fields = new HashSet<String>();

    public ComplainRecord() {
    }

    @Override
    public ComplainRecord clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference; the primitives and strings cannot change
        // under the copy, so only the key set needs a new instance.
        ComplainRecord copy = (ComplainRecord) super.clone();
        // Without this copy, a setter on the clone would add keys to the original's set as well.
        copy.fields = new HashSet<String>(fields);
        return copy;
    }

    /**
     * Takes the JSON key, not the field name: hasField("lost_mid") is true only after setLostMid
     * has run.
     */
    public boolean hasField(String jsonKey) {
        return fields.contains(jsonKey);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Another name for id.
     */
    public int getNumber() {
        return id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public String getDate() {
        // clock is in seconds and multiplied as a long, so it cannot overflow an int: clock 90
        // gives 90000 ms. The pattern is formatted in the default locale and time zone, and a
        // clock never set (0) formats the epoch.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(clock * 1000));
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getLostMid() {
        return lostMid;
    }

    public void setLostMid(long lostMid) {
        this.lostMid = lostMid;
        // Records the key even when the value is 0, so hasField reports the form field as filled.
        fields.add("lost_mid");
    }

    public String getLostTime() {
        return lostTime;
    }

    public void setLostTime(String lostTime) {
        this.lostTime = lostTime;
        fields.add("lost_time");
    }

    public long getLostChip() {
        return lostChip;
    }

    public void setLostChip(long lostChip) {
        this.lostChip = lostChip;
        fields.add("lost_chip");
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
        fields.add("ip");
    }

    public long getLastChip() {
        return lastChip;
    }

    public void setLastChip(long lastChip) {
        this.lastChip = lastChip;
        fields.add("last_chip");
    }

    public String getFirstLoginTime() {
        return firstLoginTime;
    }

    public void setFirstLoginTime(String firstLoginTime) {
        this.firstLoginTime = firstLoginTime;
        fields.add("first_login_time");
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
        fields.add("last_login_time");
    }

    public long getBank() {
        return bank;
    }

    public void setBank(long bank) {
        this.bank = bank;
        fields.add("bank");
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * Same flag as isUnread.
     */
    public boolean hasNewReply() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    /**
     * Returns errInfo as set by setErrInfo.
     */
    public String getAdditionInfo() {
        return errInfo;
    }

    @Override
    public String toString() {
        return "ComplainRecord{id=" + id + ", gid=" + gid + ", clientId=" + clientId + ", status=" + status
                + ", lostMid=" + lostMid + ", lostTime=" + lostTime + ", reply=" + reply + ", message=" + message + "}";
    }
}
