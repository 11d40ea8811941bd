/*
 * Owns the app's local SQLite database: a messages table, a conversations table with one row per
 * chat partner, and a name/value configs table. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when DATABASE_VERSION exceeds the stored version. The upgrade drops and recreates
 * everything. addMessage is the write path: it checks the uuid for duplicates, updates or inserts
 * the partner's conversation row, then inserts the message linked to that row. It is synchronized,
 * so two callers on one helper cannot both pass the uuid check and store the same message twice.
 */
package com.obvevo.nigeriadatingsite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SimpleSqliteHelper extends SQLiteOpenHelper {

    public static final String TABLE_MESSAGES = "messages";

    /**
     * Primary keys are named _id, the column name Android's CursorAdapter requires.
     */
    public static final String MESSAGE_ID = "_id";
    public static final String MESSAGE_FROM_USER = "from_user";
    public static final String MESSAGE_TEXT = "text";
    public static final String MESSAGE_CONVERSATION_WITH = "conversation_with";
    public static final String MESSAGE_UNIX_TIME = "unix_time";
    public static final String MESSAGE_CONVERSATION_ID = "conversation_id";
    public static final String MESSAGE_UUID = "uuid";
    /**
     * Seen flags are stored as text; addMessage treats exactly "1" in isSeenByPerson as seen.
     */
    public static final String MESSAGE_IS_SEEN_BY_SERVER = "is_seen_by_server";
    public static final String MESSAGE_IS_SEEN_BY_PERSON = "is_seen_by_person";

    public static final String TABLE_CONVERSATIONS = "conversations";

    public static final String CONVERSATION_ID = "_id";
    public static final String CONVERSATION_WITH_USER = "with_user";
    public static final String CONVERSATION_UPDATED_AT = "updated_at";
    public static final String CONVERSATION_IS_SEEN = "is_seen";

    public static final String TABLE_CONFIGS = "configs";

    public static final String CONFIG_ID = "_id";
    public static final String CONFIG_NAME = "name";
    public static final String CONFIG_VALUE = "value";


    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes onUpgrade run, which deletes all stored messages, conversations
     * and configs.
     */
    private static final int DATABASE_VERSION = 2;


    // Database creation sql statement
    private static final String TABLE_CREATE_MESSAGES = "create table " + TABLE_MESSAGES
            + "("
            + MESSAGE_ID + " integer primary key autoincrement, "
            + MESSAGE_FROM_USER + " text,"
            + MESSAGE_TEXT + " text not null,"
            + MESSAGE_CONVERSATION_WITH + " text,"
            + MESSAGE_UNIX_TIME + " timestamp default (strftime('%s', 'now')),"
            + MESSAGE_CONVERSATION_ID + " integer,"
            + MESSAGE_UUID + " text,"
            + MESSAGE_IS_SEEN_BY_SERVER + " text,"
            + MESSAGE_IS_SEEN_BY_PERSON + " text"
            + " );";



    /**
     * updated_at holds epoch seconds written by addMessage; is_seen defaults to 0 when a row is
     * inserted without it.
     */
    private static final String TABLE_CREATE_CONVERSATIONS = "create table " + TABLE_CONVERSATIONS
            + "("
            + CONVERSATION_ID + " integer primary key autoincrement, "
            + CONVERSATION_WITH_USER + " text,"
            + CONVERSATION_UPDATED_AT + " integer, "
            + CONVERSATION_IS_SEEN + " integer default 0 "
            + " );";


    /**
     * The unique index on name, created in onCreate, allows at most one row per config name; a
     * duplicate insert fails.
     */
    private static final String TABLE_CREATE_CONFIGS = "create table " + TABLE_CONFIGS
            + "("
            + CONFIG_ID + " integer primary key autoincrement, "
            + CONFIG_NAME + " text not null,"
            + CONFIG_VALUE + " text "
            + " );";

    public SimpleSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE_MESSAGES);
        database.execSQL(TABLE_CREATE_CONVERSATIONS);
        database.execSQL(TABLE_CREATE_CONFIGS);


        database.execSQL("CREATE UNIQUE INDEX index_config "
                + " on " + TABLE_CONFIGS
                + " (" + CONFIG_NAME
                + ");");



        // The composite index covers lookups of one partner's messages in time order; the uuid
        // index lets addMessage's duplicate check avoid a full table scan.
        database.execSQL("CREATE INDEX common_index_on_messages "
                + " on " + TABLE_MESSAGES
                + " (" + MESSAGE_CONVERSATION_WITH + "," + MESSAGE_UNIX_TIME
                + ");");
        database.execSQL("CREATE INDEX uuid_index_on_messages "
                + " on " + TABLE_MESSAGES
                + " (" + MESSAGE_UUID
                + ");");



        // with_user leads this index, which serves addMessage's lookup of an existing
        // conversation.
        database.execSQL("CREATE INDEX common_index_on_conversations "
                + " on " + TABLE_CONVERSATIONS
                + " (" + CONVERSATION_WITH_USER + "," + CONVERSATION_UPDATED_AT
                + ");");



    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.w(SimpleSqliteHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // IF EXISTS lets each drop succeed even when a table is missing; onCreate then rebuilds
        // tables and indexes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIGS);
        onCreate(db);
    }

    // Stores a message once (by its uuid) in the conversation with conversationWith, creating or updating that
    // conversation; false when the message was already stored.
    public synchronized boolean addMessage(String fromUser, String conversationWith, String text, String uuid,
                                           String isSeenByServer, String isSeenByPerson) {
        // Opens or creates the database file, running onCreate or onUpgrade first if needed.
        SQLiteDatabase db = getWritableDatabase();
        // A uuid already present means this message was stored before, e.g. a redelivery;
        // returning false leaves both tables untouched.
        if (DatabaseUtils.queryNumEntries(db, TABLE_MESSAGES, MESSAGE_UUID + "=?", new String[]{uuid}) > 0)
            return false;

        ContentValues conversation = new ContentValues();
        conversation.put(CONVERSATION_WITH_USER, conversationWith);
        // Seconds, not milliseconds: 1700000000123 ms / 1000 gives 1700000000.
        conversation.put(CONVERSATION_UPDATED_AT, System.currentTimeMillis() / 1000);
        // "1" marks the conversation seen and anything else unseen; each new message overwrites
        // the flag, so the row follows its latest message.
        conversation.put(CONVERSATION_IS_SEEN, isSeenByPerson.equals("1") ? 1 : 0);
        long conversationId;
        Cursor cursor = db.query(TABLE_CONVERSATIONS, new String[]{CONVERSATION_ID},
                CONVERSATION_WITH_USER + "=?", new String[]{conversationWith}, null, null, null);
        // The first matching row is reused and updated; with_user has no unique constraint, so any
        // later duplicates would be ignored here.
        if (cursor.moveToFirst()) {
            conversationId = cursor.getLong(0);
            db.update(TABLE_CONVERSATIONS, conversation, CONVERSATION_ID + "=?", new String[]{String.valueOf(conversationId)});
        } else {
            // insert returns the new row's _id, which the message row below stores as its
            // conversation id.
            conversationId = db.insert(TABLE_CONVERSATIONS, null, conversation);
        }
        // Closed only after the id has been read from it.
        cursor.close();

        ContentValues message = new ContentValues();
        message.put(MESSAGE_FROM_USER, fromUser);
        message.put(MESSAGE_TEXT, text);
        message.put(MESSAGE_CONVERSATION_WITH, conversationWith);
        message.put(MESSAGE_CONVERSATION_ID, conversationId);
        message.put(MESSAGE_UUID, uuid);
        message.put(MESSAGE_IS_SEEN_BY_SERVER, isSeenByServer);
        message.put(MESSAGE_IS_SEEN_BY_PERSON, isSeenByPerson);
        // unix_time is not set here, so the column default stores the current time in epoch
        // seconds.
        db.insert(TABLE_MESSAGES, null, message);
        // The insert's result is not checked; true only means the uuid was new.
        return true;
    }

}
