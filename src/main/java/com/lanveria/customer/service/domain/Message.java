/*
 * Plain greenDAO entity for one chat message row. MessageDao reads and writes every field through
 * the getters, the setters and the full constructor, in one fixed column order.
 */
package com.lanveria.customer.service.domain;

/**
 * Entity mapped to table "MESSAGE": one stored chat message.
 */
public class Message {

    /**
     * Long rather than long so it can be null before insertion. An unset id binds as NULL,
     * SQLite's AUTOINCREMENT picks the key, and MessageDao writes that key back here.
     */
    private Long id;
    /**
     * from, to, textMessageBody and uri map to nullable TEXT columns. direct, msgTime, status,
     * type and voiceLength are primitives stored in NOT NULL INTEGER columns, so any of them never
     * set is stored as 0.
     */
    private String from;
    private String to;
    private int direct;
    private long msgTime;
    private int status;
    private String textMessageBody;
    private int type;
    private String uri;
    private long voiceLength;

    public Message() {
    }

    public Message(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order 0 to 9 that MessageDao.readEntity passes in, so
     * adding a field means changing both.
     */
    public Message(Long id, String from, String to, int direct, long msgTime, int status, String textMessageBody, int type, String uri, long voiceLength) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.direct = direct;
        this.msgTime = msgTime;
        this.status = status;
        this.textMessageBody = textMessageBody;
        this.type = type;
        this.uri = uri;
        this.voiceLength = voiceLength;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTextMessageBody() {
        return textMessageBody;
    }

    public void setTextMessageBody(String textMessageBody) {
        this.textMessageBody = textMessageBody;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(long voiceLength) {
        this.voiceLength = voiceLength;
    }

}
