/*
 * Holds one chat's connection and display settings in a single mutable object that only Builder
 * can create. The Builder constructor takes host and port, its chained setters fill the user-side
 * fields, and build hands back the object it has been filling. The agent-side fields (serviceGid,
 * serviceSiteId, serviceStationId, serviceNickname, serviceAvatarUri), together with sessionId,
 * avatarUri and ext, stay settable afterwards through plain setters, so every holder of the
 * instance sees those later changes. Several getters are aliases that read the same field, and two
 * getters return fixed values whatever the settings are.
 */
package com.lanveria.customer.service.main;

import android.text.TextUtils;

/**
 * The chat's settings from the enterChat bundle (the user's side), and the agent's side learned
 * from the login and chat-ready answers.
 */
public class ClientConfig {
    private String host;
    private String port;
    private String gameId;
    private String siteId;
    private String stationId;
    private String role;
    private int qos;
    private int keepAlive;
    private int timeout;
    private boolean cleanSession;
    private boolean retain;
    private boolean ssl;
    private String sslKey;
    private String userName;
    private String userPwd;
    private String nickName;
    private String avatarUri;
    private boolean appear;
    private boolean inform;
    private boolean comment;
    private String sessionId;
    private String commentShow;
    private boolean timeOrder;
    private boolean contactMode;
    private String extend;
    private String token;

    private String serviceGid;
    private String serviceSiteId;
    private String serviceStationId;
    private String serviceNickname;
    private String serviceAvatarUri;
    private String ext;

    /**
     * Private, so instances come only from Builder; every field keeps its Java default (null, 0 or
     * false) until a builder setter or a later setter fills it.
     */
    private ClientConfig() {
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Reads the same gameId field as getGameId.
     */
    public String getGid() {
        return gameId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getStationId() {
        return stationId;
    }

    /**
     * getClientId and getUserId both read stationId, so client id, user id and station id are
     * always one value.
     */
    public String getClientId() {
        return stationId;
    }

    public String getUserId() {
        return stationId;
    }

    public String getRole() {
        return role;
    }

    /**
     * Autoboxed from the int field, so it is never null; an unset qos comes back as 0, and
     * getRetain likewise gives false when unset.
     */
    public Integer getQos() {
        return qos;
    }

    public Boolean getRetain() {
        return retain;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public boolean isSsl() {
        return ssl;
    }

    public int getConnectionTimeout() {
        return timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPwd;
    }

    /** The user's own nickname. */
    public String getNickName() {
        return nickName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getToken() {
        return token;
    }

    /**
     * True only for a token that is neither null nor empty, so an empty string counts as no token.
     */
    public boolean isTokenEnabled() {
        return !TextUtils.isEmpty(token);
    }

    /** The user's own avatar. */
    public String getAvatar() {
        return avatarUri;
    }

    /**
     * Writes the user's avatarUri, read back by getAvatar and getAvatarUri; setAvatarUri below
     * writes the agent's serviceAvatarUri instead.
     */
    public void setAvatar(String avatar) {
        this.avatarUri = avatar;
    }

    public String getAvatarUri() {
        return avatarUri;
    }

    /**
     * Named getServiceGameId but paired with setServiceGid; both use serviceGid.
     */
    public String getServiceGameId() {
        return serviceGid;
    }

    public void setServiceGid(String serviceGid) {
        this.serviceGid = serviceGid;
    }

    public String getServiceSiteId() {
        return serviceSiteId;
    }

    public void setServiceSiteId(String serviceSiteId) {
        this.serviceSiteId = serviceSiteId;
    }

    public String getServiceStationId() {
        return serviceStationId;
    }

    public void setServiceStationId(String serviceStationId) {
        this.serviceStationId = serviceStationId;
    }

    /** The agent's nickname. */
    public String getNickname() {
        return serviceNickname;
    }

    /**
     * Sets only the agent's serviceNickname; the user's nickName, read by getNickName, is set only
     * through the builder.
     */
    public void setNickname(String nickname) {
        this.serviceNickname = nickname;
    }

    /** The agent's avatar. */
    public String getAvatarUrl() {
        return serviceAvatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.serviceAvatarUri = avatarUri;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Fixed true; no field or builder setter affects it.
     */
    public boolean isUse24Hour() {
        return true;
    }

    /** "1" would keep received messages out of the database. */
    public String getSkipStorageFlag() {
        // Returns the constant "0" whatever the config holds; no field backs it.
        return "0";
    }

    /** "email" when the feedback form asks for an e-mail address. */
    public boolean isAppear() {
        // Returns the boolean appear flag from Builder.appear, false when the builder never set
        // it.
        return appear;
    }

    public boolean isInform() {
        return inform;
    }

    public boolean isComment() {
        return comment;
    }

    /**
     * Returns the commentShow string from Builder.commentShow, not the contactMode flag, which
     * rememberFid reads.
     */
    public String getContactMode() {
        return commentShow;
    }

    /** Whether the feedback form shows its contact row. */
    public boolean rememberFid() {
        // Returns the contactMode flag from Builder.contactMode.
        return contactMode;
    }

    /**
     * True only when serviceSiteId equals "0"; a null serviceSiteId, before setServiceSiteId runs,
     * gives false without throwing because the literal is the receiver.
     */
    public boolean isDefaultRole() {
        return "0".equals(serviceSiteId);
    }

    @Override
    public String toString() {
        // Leaves out retain, sslKey, userName, userPwd, avatarUri, sessionId, token and every
        // agent-side field.
        return "ClientConfig{host=" + host + ", port=" + port + ", gameId=" + gameId + ", siteId=" + siteId
                + ", stationId=" + stationId + ", role=" + role + ", qos=" + qos + ", keepAlive=" + keepAlive
                + ", timeout=" + timeout + ", cleanSession=" + cleanSession + ", ssl=" + ssl + ", nickName=" + nickName
                + ", appear=" + appear + ", inform=" + inform + ", comment=" + comment + ", commentShow=" + commentShow
                + ", timeOrder=" + timeOrder + ", contactMode=" + contactMode + ", extend=" + extend + "}";
    }

    /**
     * Fills one ClientConfig in place; each setter returns the builder so calls chain, and a
     * setter called twice keeps the last value.
     */
    public static class Builder {
        private final ClientConfig config = new ClientConfig();

        public Builder(String host, String port) {
            config.host = host;
            config.port = port;
        }

        public Builder gameId(String gameId) {
            config.gameId = gameId;
            return this;
        }

        public Builder siteId(String siteId) {
            config.siteId = siteId;
            return this;
        }

        public Builder stationId(String stationId) {
            config.stationId = stationId;
            return this;
        }

        public Builder role(String role) {
            config.role = role;
            return this;
        }

        public Builder qos(int qos) {
            config.qos = qos;
            return this;
        }

        public Builder keepAlive(int keepAlive) {
            config.keepAlive = keepAlive;
            return this;
        }

        public Builder timeout(int timeout) {
            config.timeout = timeout;
            return this;
        }

        public Builder cleanSession(boolean cleanSession) {
            config.cleanSession = cleanSession;
            return this;
        }

        public Builder retain(boolean retain) {
            config.retain = retain;
            return this;
        }

        public Builder ssl(boolean ssl) {
            config.ssl = ssl;
            return this;
        }

        public Builder sslKey(String sslKey) {
            config.sslKey = sslKey;
            return this;
        }

        public Builder userName(String userName) {
            config.userName = userName;
            return this;
        }

        public Builder userPwd(String userPwd) {
            config.userPwd = userPwd;
            return this;
        }

        public Builder nickName(String nickName) {
            config.nickName = nickName;
            return this;
        }

        public Builder avatarUri(String avatarUri) {
            config.avatarUri = avatarUri;
            return this;
        }

        public Builder appear(boolean appear) {
            config.appear = appear;
            return this;
        }

        public Builder inform(boolean inform) {
            config.inform = inform;
            return this;
        }

        public Builder comment(boolean comment) {
            config.comment = comment;
            return this;
        }

        public Builder sessionId(String sessionId) {
            config.sessionId = sessionId;
            return this;
        }

        public Builder commentShow(String commentShow) {
            config.commentShow = commentShow;
            return this;
        }

        public Builder timeOrder(boolean timeOrder) {
            config.timeOrder = timeOrder;
            return this;
        }

        public Builder contactMode(boolean contactMode) {
            config.contactMode = contactMode;
            return this;
        }

        public Builder extend(String extend) {
            config.extend = extend;
            return this;
        }

        public Builder token(String token) {
            config.token = token;
            return this;
        }

        /**
         * Returns the same instance on every call, not a copy: builder setters used after build
         * still change the config already handed out, and two build calls give the same object.
         */
        public ClientConfig build() {
            return config;
        }
    }
}
