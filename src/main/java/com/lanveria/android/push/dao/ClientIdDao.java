/*
 * Maps ClientId objects to the CLIENT_ID table, which holds an autoincrement row id and one
 * nullable text value. As in the other DAO, bindValues writes entity fields into a statement by
 * column position. The readEntity methods read those fields back from a cursor at an offset, and
 * updateKeyAfterInsert copies the inserted row id into the entity.
 */
package com.lanveria.android.push.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CLIENT_ID".
 */
public class ClientIdDao extends AbstractDao<ClientId, Long> {

    public static final String TABLENAME = "CLIENT_ID";

    /**
     * Properties of entity ClientId.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property index 1 lines up with bind position 2 and with cursor column offset + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
    };


    public ClientIdDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CLIENT_ID\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CLIENT_ID\" TEXT);"); // 1: clientId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CLIENT_ID\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ClientId entity) {
        // After clearBindings any parameter left unbound is NULL, so a null id lets SQLite assign
        // the key and a null clientId is stored as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindString(2, clientId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ClientId readEntity(Cursor cursor, int offset) {
        ClientId entity = new ClientId( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // clientId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ClientId entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClientId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ClientId entity, long rowId) {
        // Writes the new row id back so the entity can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ClientId entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
