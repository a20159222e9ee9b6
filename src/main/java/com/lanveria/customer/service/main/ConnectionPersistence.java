/*
 * Stores each MqttConnection as a small JSON string in the private preferences file
 * lanveria_kefu_connections, keyed by the connection's client handle, and turns every stored entry
 * back into a connection through MqttConnection.create. saveConnection and restoreConnections
 * share nothing but that file.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps each connection's client id, host, port and ssl flag in SharedPreferences, keyed by its
 * handle, and rebuilds the connections from them.
 */
public class ConnectionPersistence {
    private final SharedPreferences prefs;

    public ConnectionPersistence(Context context) {
        prefs = context.getSharedPreferences("lanveria_kefu_connections", Context.MODE_PRIVATE);
    }

    public void saveConnection(MqttConnection connection) throws StorageException {
        try {
            JSONObject json = new JSONObject();
            json.put("clientId", connection.getClientId());
            json.put("host", connection.getHost());
            json.put("port", connection.getPort());
            // Stored as a boolean: a flag of 1 becomes true, and any other value false.
            json.put("ssl", connection.getSslFlag() == 1);
            // apply writes to disk asynchronously; a second save under the same handle replaces
            // the first.
            prefs.edit().putString(connection.getClientHandle(), json.toString()).apply();
        } catch (JSONException e) {
            throw new StorageException("saveConnection", e);
        }
    }

    public List<MqttConnection> restoreConnections(Context context) throws StorageException {
        List<MqttConnection> list = new ArrayList<MqttConnection>();
        try {
            // getAll gives the entries in no set order, so the list need not follow save order;
            // one unparsable entry or missing key aborts the loop and fails the whole restore.
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                list.add(MqttConnection.create(json.getString("clientId"), json.getString("host"),
                        json.getInt("port"), context, json.getBoolean("ssl")));
            }
        } catch (JSONException e) {
            throw new StorageException("restoreConnections", e);
        }
        return list;
    }
}
