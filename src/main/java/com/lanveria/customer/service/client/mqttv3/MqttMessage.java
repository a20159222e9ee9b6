/*
 * Holds one chat message in two parts: the MQTT payload with its QoS, retained and duplicate
 * flags, and the chat's own fields for type, direction, status, times, text, media source, upload
 * URL and voice length. Type converts to and from one-based numbers and falls back to TXT for
 * unknown values. Direct and Status map straight from zero-based ordinals, so only values from 0
 * to the constant count minus one are valid. A new message starts as a TXT message with direction
 * SEND, status CREATE and QoS 1. View indexes only accumulate through setViewIndexs.
 */
package com.lanveria.customer.service.client.mqttv3;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message: the MQTT payload with its delivery flags, plus what the chat shows and stores
 * of it (type, direction, status, time, body, media).
 */
public class MqttMessage {
    public enum Type {
        /**
         * The order fixes the stored numbers, TXT 1 through SPLIT 9, so reordering or inserting
         * constants changes the meaning of saved values.
         */
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, HINT, ROBOT, SPLIT;

        /** One-based, as on the wire and in the database. */
        public int getValue() {
            return ordinal() + 1;
        }

        public static Type getType(int value) {
            // For example, 5 gives VOICE, while 0 or 10 gives TXT.
            if (value < 1 || value > values().length) {
                return TXT;
            }
            return values()[value - 1];
        }
    }

    public enum Direct {
        SEND, RECEIVE;

        public static Direct getDirect(int ordinal) {
            // 0 is SEND and 1 is RECEIVE; any other value throws ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    public enum Status {
        /**
         * The order fixes the stored ordinals, SUCCESS 0 through RESEND 4.
         */
        SUCCESS, FAIL, INPROGRESS, CREATE, RESEND;

        public static Status getStatus(int ordinal) {
            return values()[ordinal];
        }
    }

    public enum ChatType {
        Chat
    }

    private byte[] payload;
    private int qos = 1;
    private boolean retained;
    private boolean duplicate;

    /**
     * Public, so code can read or write these fields directly as well as through
     * getDirect/getStatus and their setters.
     */
    public Direct direct = Direct.SEND;
    public Status status = Status.CREATE;
    private long id;
    private Type type = Type.TXT;
    private long msgTime;
    private long pullmsgTime;
    private String from;
    private String textMessageBody;
    private Uri sourceUri;
    private String sourceRealPath;
    private String uploadUrl;
    private long voiceLength;
    private boolean offline;
    private boolean robotMenuMessage;
    private boolean acked;
    private int curUploadLenght;
    /**
     * Final and only appended to; getViewIndexs hands out this live list, not a copy.
     */
    private final List<Integer> viewIndexs = new ArrayList<Integer>();

    public MqttMessage() {
        // Starts with an empty payload rather than null.
        this(new byte[0]);
    }

    public MqttMessage(byte[] payload) {
        // The array is kept as given, not copied, so later changes to it show up in this message.
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getPullmsgTime() {
        return pullmsgTime;
    }

    public void setPullmsgTime(long pullmsgTime) {
        this.pullmsgTime = pullmsgTime;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTextMessageBody() {
        return textMessageBody;
    }

    public void setTextMessageBody(CharSequence body) {
        // Stores the current text of the sequence, so later edits to a StringBuilder passed here
        // are not seen; null stays null.
        this.textMessageBody = body == null ? null : body.toString();
    }

    /**
     * Copying a message yields its text body, which is null when no text was set.
     */
    public String getCopyContent() {
        return textMessageBody;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    /** The stored local path, else the path of the source Uri. */
    public String getSourceRealPath(Context context) {
        if (sourceRealPath != null) {
            return sourceRealPath;
        }
        return sourceUri == null ? null : sourceUri.getPath();
    }

    public void setSourceRealPath(String sourceRealPath) {
        this.sourceRealPath = sourceRealPath;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public long getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(long voiceLength) {
        this.voiceLength = voiceLength;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isRobotMenuMessage() {
        return robotMenuMessage;
    }

    public void setRobotMenuMessage(boolean robotMenuMessage) {
        this.robotMenuMessage = robotMenuMessage;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setAcked(boolean acked) {
        this.acked = acked;
    }

    public int getCurUploadLenght() {
        return curUploadLenght;
    }

    public void setCurUploadLenght(int curUploadLenght) {
        this.curUploadLenght = curUploadLenght;
    }

    public List<Integer> getViewIndexs() {
        return viewIndexs;
    }

    /**
     * Appends rather than replaces; each call adds one index and duplicates are kept.
     */
    public void setViewIndexs(int index) {
        viewIndexs.add(index);
    }

    /** No attribute is ever set on a chat message: the default is answered. */
    public boolean getBooleanAttribute(String key, boolean def) {
        return def;
    }

    @Override
    public String toString() {
        // Leaves out the payload, flags and media fields.
        return "MqttMessage{id=" + id + ", type=" + type + ", direct=" + direct + ", status=" + status + ", msgTime="
                + msgTime + ", body=" + textMessageBody + "}";
    }
}
