/*
 * Maps Message to the MESSAGE table for greenDAO. Properties names each column with its index,
 * createTable and dropTable run the DDL, and bindValues writes an entity into a prepared
 * statement. readKey and the readEntity methods turn cursor columns back into values. All of them
 * use the same index order, id 0 through voiceLength 9, with bind positions one higher because
 * SQLite binding starts at 1.
 */
package com.lanveria.customer.service.domain;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
 */
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column index used in cursors, and the last is the
         * column name. Names are quoted in the DDL because FROM and TO are SQL keywords.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property To = new Property(2, String.class, "to", false, "TO");
        public final static Property Direct = new Property(3, int.class, "direct", false, "DIRECT");
        public final static Property MsgTime = new Property(4, long.class, "msgTime", false, "MSG_TIME");
        public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
        public final static Property TextMessageBody = new Property(6, String.class, "textMessageBody", false, "TEXT_MESSAGE_BODY");
        public final static Property Type = new Property(7, int.class, "type", false, "TYPE");
        public final static Property Uri = new Property(8, String.class, "uri", false, "URI");
        public final static Property VoiceLength = new Property(9, long.class, "voiceLength", false, "VOICE_LENGTH");
    };


    public MessageDao(DaoConfig config) {
        super(config);
    }

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only the columns for object fields may hold NULL; primitive fields get NOT NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FROM\" TEXT," + // 1: from
                "\"TO\" TEXT," + // 2: to
                "\"DIRECT\" INTEGER NOT NULL ," + // 3: direct
                "\"MSG_TIME\" INTEGER NOT NULL ," + // 4: msgTime
                "\"STATUS\" INTEGER NOT NULL ," + // 5: status
                "\"TEXT_MESSAGE_BODY\" TEXT," + // 6: textMessageBody
                "\"TYPE\" INTEGER NOT NULL ," + // 7: type
                "\"URI\" TEXT," + // 8: uri
                "\"VOICE_LENGTH\" INTEGER NOT NULL );"); // 9: voiceLength
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound. Clearing first makes those positions NULL instead of keeping the previous
        // entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves position 1 NULL, so on insert SQLite assigns the next AUTOINCREMENT
        // key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(3, to);
        }
        // Primitive fields are always bound; int values widen to long.
        stmt.bindLong(4, entity.getDirect());
        stmt.bindLong(5, entity.getMsgTime());
        stmt.bindLong(6, entity.getStatus());
        String textMessageBody = entity.getTextMessageBody();
        if (textMessageBody != null) {
            stmt.bindString(7, textMessageBody);
        }
        stmt.bindLong(8, entity.getType());
        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(9, uri);
        }
        stmt.bindLong(10, entity.getVoiceLength());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the same code works
        // when they follow other columns. Index 0 from offset is _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Creates a new Message for each row. Nullable columns are tested with isNull first, so a
        // NULL _id stays null instead of being read as 0.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // to
            cursor.getInt(offset + 3), // direct
            cursor.getLong(offset + 4), // msgTime
            cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // textMessageBody
            cursor.getInt(offset + 7), // type
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // uri
            cursor.getLong(offset + 9) // voiceLength
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing entity in place using the same column mapping, for callers that
        // reuse objects.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDirect(cursor.getInt(offset + 3));
        entity.setMsgTime(cursor.getLong(offset + 4));
        entity.setStatus(cursor.getInt(offset + 5));
        entity.setTextMessageBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.getInt(offset + 7));
        entity.setUri(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVoiceLength(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // After an insert, SQLite's row id equals _id, because an INTEGER PRIMARY KEY column
        // aliases the rowid. Writing it back keeps the entity matched to its row: rowId 42 makes
        // getId() return 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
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
