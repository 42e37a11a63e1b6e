/*
 * Holds a second set of quick message entries with the same columns as the quick messages store,
 * but in its own database file and table, so the two lists change independently. Rows are added
 * one at a time from a QuickMessagesModelClass, listed in full, deleted by uuid or cleared
 * together. Every method opens the database, performs one statement and closes it before
 * returning.
 */
package com.velvatia.studios.ndial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvatia.studios.ndial.modelclasses.QuickMessagesModelClass;

import java.util.ArrayList;

public class QuickMessagesOptionsDatabase extends SQLiteOpenHelper {
    /**
     * Table name, matching the database file name passed to the constructor.
     */
    final String TABLE_NAME = "QuickMessagesOptionsDatabase";
    public QuickMessagesOptionsDatabase(Context context) {
        super(context, "QuickMessagesOptionsDatabase", null, 4);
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
        // Rebuilding after the drop leaves an empty table, so any upgrade past version 4 loses all
        // saved options.
        onCreate(db);
    }

    public void writeQuickResponsesOptionToDatabase(QuickMessagesModelClass quickMessagesModelClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("uuid", quickMessagesModelClass.getUuid());
        values.put("quickMessages", quickMessagesModelClass.getQuickMessage());
        values.put("quickMessagesIcon", quickMessagesModelClass.getIcon());

        // Inserting does not check for an existing uuid, so writing the same model twice gives two
        // rows.
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public ArrayList<QuickMessagesModelClass> getQuickMessagesOptionsFromDatabase() {
        ArrayList<QuickMessagesModelClass> quickMessagesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        // With no rows, moveToFirst fails and the returned list is empty, never null.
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
        // Clears every option row and leaves the table in place for later inserts.
        db.execSQL("DELETE FROM " + TABLE_NAME);
        db.close();
    }

    public void deleteQuickMessage(String uuid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "uuid=?", new String[]{uuid});
        db.close();
    }

}
