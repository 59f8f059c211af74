/*
 * Maps the VIDEO_FILE table to VideoFile objects for greenDAO. The Properties ordinals fix each
 * column's position. The same order holds in the CREATE TABLE statement, in the 1-based bind
 * indexes of both bindValues overloads and in the 0-based cursor offsets of readKey and both
 * readEntity methods, so adding or moving a column means changing all of them together. Booleans
 * are stored as INTEGER 0 or 1. The id is SQLite's autoincrement row id, and readKey, getKey and
 * updateKeyAfterInsert let the base DAO track entities by it.
 */
package com.e3d.e3dplayer.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.e3d.e3dplayer.greendao.bean.VideoFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO_FILE" (the entity VideoFile; its field "missing" is not stored).
 */
public class VideoFileDao extends AbstractDao<VideoFile, Long> {

    public static final String TABLENAME = "VIDEO_FILE";

    /**
     * Properties of entity VideoFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Only Id is marked as the primary key (fourth argument true), and its column is named _id
         * while the others are upper-case field names.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property DisplayName = new Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property FileType = new Property(3, int.class, "fileType", false, "FILE_TYPE");
        public final static Property Path = new Property(4, String.class, "path", false, "PATH");
        public final static Property Duration = new Property(5, long.class, "duration", false, "DURATION");
        public final static Property IsReverse = new Property(6, boolean.class, "isReverse", false, "IS_REVERSE");
        public final static Property IsFull = new Property(7, boolean.class, "isFull", false, "IS_FULL");
        public final static Property Size = new Property(8, long.class, "size", false, "SIZE");
        public final static Property Select = new Property(9, boolean.class, "select", false, "SELECT");
        public final static Property IsSbs = new Property(10, boolean.class, "isSbs", false, "IS_SBS");
    }

    public VideoFileDao(DaoConfig config) {
        super(config);
    }

    public VideoFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of the statement
        // failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every primitive field is NOT NULL, while id, name, displayName and path may hold NULL.
        // All names are double-quoted, which lets the SQL keyword SELECT serve as a column name.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_FILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"DISPLAY_NAME\" TEXT," + // 2: displayName
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 3: fileType
                "\"PATH\" TEXT," + // 4: path
                "\"DURATION\" INTEGER NOT NULL ," + // 5: duration
                "\"IS_REVERSE\" INTEGER NOT NULL ," + // 6: isReverse
                "\"IS_FULL\" INTEGER NOT NULL ," + // 7: isFull
                "\"SIZE\" INTEGER NOT NULL ," + // 8: size
                "\"SELECT\" INTEGER NOT NULL ," + // 9: select
                "\"IS_SBS\" INTEGER NOT NULL );"); // 10: isSbs
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_FILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoFile entity) {
        // Clearing first makes a slot skipped for a null value read as NULL, instead of keeping a
        // value bound earlier on the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so on insert SQLite assigns the next row id itself.
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
        stmt.bindLong(4, entity.getFileType());
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(5, path);
        }
        stmt.bindLong(6, entity.getDuration());
        // Booleans are bound as 1 or 0; for example isReverse true binds 1L at index 7.
        stmt.bindLong(7, entity.getIsReverse() ? 1L : 0L);
        stmt.bindLong(8, entity.getIsFull() ? 1L : 0L);
        stmt.bindLong(9, entity.getSize());
        stmt.bindLong(10, entity.getSelect() ? 1L : 0L);
        stmt.bindLong(11, entity.getIsSbs() ? 1L : 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoFile entity) {
        // Same bindings as the DatabaseStatement overload, for callers holding a raw
        // SQLiteStatement; the two must stay in step.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
        stmt.bindLong(4, entity.getFileType());
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(5, path);
        }
        stmt.bindLong(6, entity.getDuration());
        stmt.bindLong(7, entity.getIsReverse() ? 1L : 0L);
        stmt.bindLong(8, entity.getIsFull() ? 1L : 0L);
        stmt.bindLong(9, entity.getSize());
        stmt.bindLong(10, entity.getSelect() ? 1L : 0L);
        stmt.bindLong(11, entity.getIsSbs() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, read relative to offset so the entity can
        // start partway through a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public VideoFile readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first, and the NOT NULL ones are read directly.
        // Booleans are true for any nonzero value, so a stored 1 gives true and 0 gives false.
        return new VideoFile( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // displayName
                cursor.getInt(offset + 3), // fileType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // path
                cursor.getLong(offset + 5), // duration
                cursor.getShort(offset + 6) != 0, // isReverse
                cursor.getShort(offset + 7) != 0, // isFull
                cursor.getLong(offset + 8), // size
                cursor.getShort(offset + 9) != 0, // select
                cursor.getShort(offset + 10) != 0 // isSbs
        );
    }

    @Override
    public void readEntity(Cursor cursor, VideoFile entity, int offset) {
        // Refills an existing object in place, with the same column order and null handling as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFileType(cursor.getInt(offset + 3));
        entity.setPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDuration(cursor.getLong(offset + 5));
        entity.setIsReverse(cursor.getShort(offset + 6) != 0);
        entity.setIsFull(cursor.getShort(offset + 7) != 0);
        entity.setSize(cursor.getLong(offset + 8));
        entity.setSelect(cursor.getShort(offset + 9) != 0);
        entity.setIsSbs(cursor.getShort(offset + 10) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoFile entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so a later update or delete of the
        // same object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoFile entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoFile entity) {
        // An entity without an id counts as not yet stored. Unlike getKey, this calls getId
        // directly, so entity must not be null here.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base DAO write changed entities back with update.
        return true;
    }
}
