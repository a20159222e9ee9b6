/*
 * Holds the values of one advice form and turns them into a JSON string in toString, with the keys
 * content, phone, advise_type, mail, advise_pics and advise_tmp_pics.
 */
package com.lanveria.customer.service.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One advice (feedback) submission; toString is the draft kept in ConfigPrefs.
 */
public class AdviseDomain {
    /**
     * String fields start as empty strings, so a fresh object serializes every key. A null passed
     * to a setter is stored as is, and org.json's put then drops that key from the JSON.
     */
    private String content = "";
    private int adviseType;
    private String mail = "";
    private String phone = "";
    private String advisePics = "";
    private String adviseTmpPics = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAdviseType() {
        return adviseType;
    }

    public void setAdviseType(int adviseType) {
        this.adviseType = adviseType;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns advisePics. The temporary pictures have a setter but are read back only through
     * toString.
     */
    public String getPic() {
        return advisePics;
    }

    public void setAdvisePics(String advisePics) {
        this.advisePics = advisePics;
    }

    public void setAdviseTmpPics(String adviseTmpPics) {
        this.adviseTmpPics = adviseTmpPics;
    }

    /**
     * Builds a new JSONObject on each call, so the string shows the field values at that moment. A
     * JSONException is printed, and whatever was built up to that point is still returned.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("phone", phone);
            json.put("advise_type", adviseType);
            json.put("mail", mail);
            json.put("advise_pics", advisePics);
            json.put("advise_tmp_pics", adviseTmpPics);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
