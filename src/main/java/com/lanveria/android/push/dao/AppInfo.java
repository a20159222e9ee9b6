package com.lanveria.android.push.dao;

/**
 * Entity mapped to table "APP_INFO".
 */
public class AppInfo {

    private Long id;
    /** Not-null value. */
    private String appId;
    /** Not-null value. */
    private String packageName;

    public AppInfo() {
    }

    public AppInfo(Long id, String appId, String packageName) {
        this.id = id;
        this.appId = appId;
        this.packageName = packageName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getAppId() {
        return appId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Not-null value. */
    public String getPackageName() {
        return packageName;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
