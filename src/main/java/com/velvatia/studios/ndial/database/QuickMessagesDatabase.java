/*
 * Stores quick message entries in a SQLite table, each with a uuid text key and two integer values
 * for the message and its icon. Entries are written one per insert and read back in full as
 * QuickMessagesModelClass objects. They can be removed one uuid at a time or all at once. Each
 * method opens the database, runs one statement and closes it, so calls share no open connection.
 */
package com.velvatia.studios.ndial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;

public class QuickMessagesDatabase extends SQLiteOpenHelper {
    /**
     * This is the table name used in every statement, and it is the same text as the database file
     * name passed to the constructor.
     */
    final String TABLE_NAME = "QuickMessagesDatabase";
    public QuickMessagesDatabase(Context context) {
        // Schema version 4; moving to a higher number drops all saved messages through onUpgrade.
        super(context, "QuickMessagesDatabase", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uuid TEXT, " +
                "quickMessages INTEGER, " +
                "quickMessagesIcon INTEGER);";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void writeQuickResponsesToDatabase(QuickMessagesModelClass quickMessagesModelClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", quickMessagesModelClass.getUuid());
        values.put("quickMessages", quickMessagesModelClass.getQuickMessage());
        values.put("quickMessagesIcon", quickMessagesModelClass.getIcon());

        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public ArrayList<QuickMessagesModelClass> getQuickMessagesFromDatabase() {
        ArrayList<QuickMessagesModelClass> quickMessagesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        if (cursor.moveToFirst()) {
            do {
                QuickMessagesModelClass quickMessagesModelClass = new QuickMessagesModelClass();
                quickMessagesModelClass.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
                quickMessagesModelClass.setQuickMessage(cursor.getInt(cursor.getColumnIndex("quickMessages")));
                quickMessagesModelClass.setIcon(cursor.getInt(cursor.getColumnIndex("quickMessagesIcon")));

                quickMessagesList.add(quickMessagesModelClass);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return quickMessagesList;
    }

    public void clearDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes all rows but keeps the table, unlike onUpgrade, which drops the table and
        // recreates it.
        db.execSQL("DELETE FROM " + TABLE_NAME);
        db.close();
    }

    public void deleteQuickMessage(String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Nothing makes uuid unique, so every row with a matching uuid is removed.
        db.delete(TABLE_NAME, "uuid=?", new String[]{uuid});
        db.close();
    }

}
