/*
 * Keeps a free-text note per phone number in a SQLite table. Notes are inserted as new rows, read
 * back as a full list of QuickNotesModelClass objects, or have their text replaced for a given
 * number. Each method opens the database, runs its statement and closes it, so none keeps a
 * connection open.
 */
package com.velvatia.studios.ndial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvatia.studios.ndial.modelclasses.QuickNotesModelClass;

import java.util.ArrayList;

public class QuickNotesDatabase extends SQLiteOpenHelper {
    public QuickNotesDatabase(Context context)
    {
        // Version 4; raising it routes through onUpgrade, which discards every stored note.
        super(context, "QuickNotesDatabase" , null , 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableQuery = "CREATE TABLE IF NOT EXISTS QuickNotesTable (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contactNumber TEXT, " +
                "quickNote TEXT);";
        db.execSQL(createTableQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS QuickNotesTable");
        onCreate(db);
    }

    public void writeQuickNotesToDatabase(QuickNotesModelClass quickNotesModelClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("contactNumber", quickNotesModelClass.getContactNumber());
        values.put("quickNote", quickNotesModelClass.getQuickNote());

        // contactNumber is not unique, so writing a note for a number that already has one adds a
        // second row instead of replacing it.
        db.insert("QuickNotesTable", null, values);
        db.close();
    }


    public ArrayList<QuickNotesModelClass> getQuickNotesFromDatabase() {
        ArrayList<QuickNotesModelClass> quickNotesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM QuickNotesTable", null);

        // An empty table makes moveToFirst return false, which gives back an empty list.
        if (cursor.moveToFirst()) {
            do {
                QuickNotesModelClass quickNotesModelClass = new QuickNotesModelClass();
                quickNotesModelClass.setContactNumber(cursor.getString(cursor.getColumnIndex("contactNumber")));
                quickNotesModelClass.setQuickNote(cursor.getString(cursor.getColumnIndex("quickNote")));

                quickNotesList.add(quickNotesModelClass);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return quickNotesList;
    }

    public void updateQuickNote(String contactNumber, String newQuickNote) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a ContentValues object to hold the new quick note
        ContentValues values = new ContentValues();
        // Only the note text changes; the contact number and id of each matched row stay as they
        // are.
        values.put("quickNote", newQuickNote);

        // Define the WHERE clause and arguments
        String whereClause = "contactNumber=?";
        // Every row with this number is updated. If none match, nothing is written and no row is
        // created, so a new note has to go through writeQuickNotesToDatabase.
        String[] whereArgs = { contactNumber };

        // Use update method to modify the quick note for the specific contact number
        db.update("QuickNotesTable", values, whereClause, whereArgs);

        // Close the database
        db.close();
    }


}
