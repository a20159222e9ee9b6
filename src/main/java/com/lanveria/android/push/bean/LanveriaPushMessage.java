/*
 * Carries one push message's nine fields between Android components as a Parcelable, and renders
 * them as JSON. Parcelling works only because writeToParcel and the Parcel constructor agree on
 * the field order. CREATOR rebuilds instances through that constructor, which hands every value to
 * the full constructor. After construction only type and ext can change, through their setters.
 */
package com.lanveria.android.push.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message as the server sends it (the JSON keys of SvrPushMessage.msg), or a local status
 * message (type PushConfig.typeStatus, result in ext). toString() gives it back as JSON.
 */
public class LanveriaPushMessage implements Parcelable {

    /**
     * Server message id, and the only long field, so it is written first in the parcel.
     */
    private long msgid;
    private String appid;
    private int type;
    private String title;
    private String content;
    private String action;
    private String link;
    private String time;
    private String ext;

    public LanveriaPushMessage() {
    }

    public LanveriaPushMessage(long msgid, String appid, int type, String title, String content,
                               String action, String link, String time, String ext) {
        this.msgid = msgid;
        this.appid = appid;
        this.type = type;
        this.title = title;
        this.content = content;
        this.action = action;
        this.link = link;
        this.time = time;
        this.ext = ext;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: a long, a string, an int,
     * then six strings. Java evaluates the arguments left to right, which is what lines these
     * reads up with the constructor's parameters.
     */
    protected LanveriaPushMessage(Parcel in) {
        this(in.readLong(), in.readString(), in.readInt(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Required by Parcelable; the system calls createFromParcel to rebuild a message from a parcel
     * and newArray for typed arrays.
     */
    public static final Creator<LanveriaPushMessage> CREATOR = new Creator<LanveriaPushMessage>() {
        @Override
        public LanveriaPushMessage createFromParcel(Parcel in) {
            return new LanveriaPushMessage(in);
        }

        @Override
        public LanveriaPushMessage[] newArray(int size) {
            return new LanveriaPushMessage[size];
        }
    };

    /**
     * Any change to this order or to the field list must be made in the Parcel constructor too, or
     * every later field is read from the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgid);
        dest.writeString(appid);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(action);
        dest.writeString(link);
        dest.writeString(time);
        dest.writeString(ext);
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getMsgid() {
        return msgid;
    }

    public String getAppid() {
        return appid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // Android's JSONObject.put with a null value removes the key, so a null string field
            // is left out of the JSON rather than written as null.
            json.put("msgid", msgid).put("appid", appid).put("type", type).put("title", title)
                    .put("content", content).put("action", action).put("link", link)
                    .put("time", time).put("ext", ext);
        } catch (JSONException e) {
            // put only throws on non-finite numbers
        }
        return json.toString();
    }
}
