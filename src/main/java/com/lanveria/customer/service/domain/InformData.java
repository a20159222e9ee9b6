/*
 * Collects the values of one report form and turns them into a JSON string in toString, with the
 * keys report_mid, report_data, report_type, report_content, report_pics and report_tmp_pics.
 */
package com.lanveria.customer.service.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report submission; toString is the draft kept in ConfigPrefs.
 */
public class InformData {
    /**
     * Strings start empty, so a fresh object serializes every key; type defaults to 0.
     */
    private String mid = "";
    private String reportData = "";
    private int type;
    private String content = "";
    private String pictures = "";
    private String tempPictures = "";

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getReportMid() {
        return mid;
    }

    /**
     * Accepts any CharSequence, such as editable text, and stores its string form. A null stores
     * null, and org.json's put then leaves report_data out of the JSON.
     */
    public void setReportData(CharSequence reportData) {
        this.reportData = reportData == null ? null : reportData.toString();
    }

    public String getReportData() {
        return reportData;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getReportType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReportContent() {
        return content;
    }

    public void setPictures(String pictures) {
        this.pictures = pictures;
    }

    public String getReportPics() {
        return pictures;
    }

    public void setTempPictures(String tempPictures) {
        this.tempPictures = tempPictures;
    }

    /**
     * Builds a new JSONObject on each call. A JSONException is printed, and the JSON built so far
     * is still returned.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("report_mid", mid);
            json.put("report_data", reportData);
            json.put("report_type", type);
            json.put("report_content", content);
            json.put("report_pics", pictures);
            json.put("report_tmp_pics", tempPictures);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
