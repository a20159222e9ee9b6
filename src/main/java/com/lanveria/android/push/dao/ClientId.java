/*
 * A plain entity for the CLIENT_ID table: a nullable Long row id and the client id string.
 * DaoSession2 registers it with ClientIdDao, which reads and writes it through these getters and
 * setters.
 */
package com.lanveria.android.push.dao;

/**
 * Entity mapped to table "CLIENT_ID".
 */
public class ClientId {

    private Long id;
    private String clientId;

    public ClientId() {
    }

    public ClientId(Long id, String clientId) {
        this.id = id;
        this.clientId = clientId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

}
