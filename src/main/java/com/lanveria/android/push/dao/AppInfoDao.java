/*
 * Maps AppInfo objects to rows of the APP_INFO table for the greenDAO framework: a row id, an app
 * id and a package name. createTable and dropTable manage the schema, and bindValues writes an
 * entity into an insert or update statement. The readKey and readEntity methods read a row back
 * from a cursor, starting at a given column offset. After an insert, updateKeyAfterInsert stores
 * the new row id in the entity so later updates and deletes can find it by key.
 */
package com.lanveria.android.push.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "APP_INFO".
 */
public class AppInfoDao extends AbstractDao<AppInfo, Long> {

    public static final String TABLENAME = "APP_INFO";

    /**
     * Properties of entity AppInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each property's index must match its bind position (index + 1) in bindValues and its
         * cursor column (offset + index) in the read methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppId = new Property(1, String.class, "appId", false, "APP_ID");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
    };


    public AppInfoDao(DaoConfig config, DaoSession2 daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APP_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"APP_ID\" TEXT NOT NULL ," + // 1: appId
                "\"PACKAGE_NAME\" TEXT NOT NULL );"); // 2: packageName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APP_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AppInfo entity) {
        // Clearing first keeps values from a previous entity out of this statement, so a null id
        // stays unbound and SQLite assigns the next AUTOINCREMENT id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // appId and packageName are bound without null checks, matching the NOT NULL columns, so
        // both must be set before an insert or update.
        stmt.bindString(2, entity.getAppId());
        stmt.bindString(3, entity.getPackageName());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the column where this entity's columns start in the cursor row; a NULL _id
        // gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AppInfo readEntity(Cursor cursor, int offset) {
        AppInfo entity = new AppInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // appId
            cursor.getString(offset + 2) // packageName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AppInfo entity, int offset) {
        // Fills an existing instance instead of creating one, reading columns in the same order as
        // the CREATE TABLE statement.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.getString(offset + 1));
        entity.setPackageName(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AppInfo entity, long rowId) {
        // rowId is the SQLite row id returned by the insert, which equals _id because that column
        // is an INTEGER PRIMARY KEY.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AppInfo entity) {
        // A null entity yields a null key rather than an exception.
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
