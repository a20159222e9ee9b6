/*
 * Process-wide registry that maps client handles to MqttConnection objects. It is filled from
 * ConnectionPersistence when first created, and addConnection keeps the in-memory map and storage
 * in step.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.service.MqttAndroidClient;

import java.util.HashMap;
import java.util.Map;

public class ConnectionManager
{
	/* client handle to connection mapping */
	private HashMap<String, MqttConnection> connections = null;

	private static ConnectionManager instance = null;

	private ConnectionPersistence storage = null;

	private ConnectionManager(Context context) {
		connections = new HashMap<String, MqttConnection>();
		storage = new ConnectionPersistence(context);
		// Only restoreConnections can throw StorageException here, so on failure no entry was
		// added and the manager starts with an empty map.
		try {
			for (MqttConnection conn : storage.restoreConnections(context)) {
				connections.put(conn.getClientHandle(), conn);
			}
		} catch (StorageException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The context is used only on the first call, to build the instance; contexts passed to later
	 * calls are ignored.
	 */
	public static synchronized ConnectionManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ConnectionManager(context);
		}

		return instance;
	}

	public static void setInstance(ConnectionManager inst)
	{
		instance = inst;
	}

	public MqttConnection getConnection(String clientHandle)
	{
		return connections.get(clientHandle);
	}

	public MqttAndroidClient createClient(Context context, String URI, String clientId)
    {
        MqttAndroidClient client = new MqttAndroidClient(context, URI, clientId);
        return client;
    }

	public Map<String, MqttConnection> getConnections()
	{
		return this.connections;
	}

	public void addConnection(MqttConnection connection)
	{
		// A repeated handle replaces the earlier entry. The map keeps the new connection even if
		// saving it fails.
		connections.put(connection.getClientHandle(), connection);
		try {
			storage.saveConnection(connection);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
}
