package com.lanveria.customer.service.entity;

import java.util.List;

/**
 * The child row of a history entry. The advice list and the report list name the shared fields
 * differently: num/id, type/title, content, callBack/reply.
 */
public class ExpandedChildEntity {
    private String id;
    private String title;
    private String content;
    private String reply;
    private String pictures;
    private String email;
    private String phoneNum;
    private List addtionalDomain;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowNum() {
        return id;
    }

    public void setShowNum(String num) {
        this.id = num;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowType() {
        return title;
    }

    public void setShowType(String type) {
        this.title = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getShowContent() {
        return content;
    }

    public void setShowContent(String content) {
        this.content = content;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getShowCallBack() {
        return reply;
    }

    public void setShowCallBack(String callBack) {
        this.reply = callBack;
    }

    public String getPictures() {
        return pictures;
    }

    public void setPictures(String pictures) {
        this.pictures = pictures;
    }

    public String getShowEmail() {
        return email;
    }

    public void setShowEmail(String email) {
        this.email = email;
    }

    public String getShowPhoneNum() {
        return phoneNum;
    }

    public void setShowPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public List getAddtionalDomain() {
        return addtionalDomain;
    }

    public void setAddtionalDomain(List addtionalDomain) {
        this.addtionalDomain = addtionalDomain;
    }
}
