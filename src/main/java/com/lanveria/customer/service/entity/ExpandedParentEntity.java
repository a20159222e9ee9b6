package com.lanveria.customer.service.entity;

/**
 * A group row of the history lists: its text, its time and whether it has an unread reply.
 * The advice list and the report list name the same three fields differently.
 */
public class ExpandedParentEntity {
    private String title;
    private long time;
    private boolean unread;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return title;
    }

    public void setMsg(String msg) {
        this.title = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDate() {
        return time;
    }

    public void setDate(long date) {
        this.time = date;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnreadable() {
        return unread;
    }

    public void setUnreadable(boolean unreadable) {
        this.unread = unreadable;
    }
}
