/*
 * Keeps a local SQLite list of blacklisted contacts, each row holding a unique id, a name and a
 * number taken from a BlacklistModelClass. Callers add entries one at a time, read the whole list
 * back as model objects, and remove entries by their unique id. Every public method opens the
 * helper's database, runs its one statement and closes it again, so no connection stays open
 * between calls.
 */
package com.velvatia.studios.ndial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvatia.studios.ndial.modelclasses.BlacklistModelClass;

import java.util.ArrayList;

public class BlacklistDatabase extends SQLiteOpenHelper {
    public BlacklistDatabase(Context context)
    {
        // Database version 1; raising this number makes the framework call onUpgrade the next time
        // the database is opened.
        super(context, "BlackListDatabase", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS Blacklist (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "blacklistedUniqueId TEXT, " +
                "blacklistedContactName TEXT, " +
                "blacklistedContactNumber TEXT);";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away every stored entry, because the table is dropped and rebuilt
        // empty rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS Blacklist");
        onCreate(db);
    }

    public void addToBlacklist(BlacklistModelClass blacklistModelClass) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("blacklistedUniqueId", blacklistModelClass.getBlacklistUniqueId());
        values.put("blacklistedContactName", blacklistModelClass.getContactName());
        values.put("blacklistedContactNumber", blacklistModelClass.getContactNumber());

        // The schema puts no unique constraint on blacklistedUniqueId, so adding the same id twice
        // stores two rows.
        db.insert("Blacklist", null, values);
        db.close();
    }

    public ArrayList<BlacklistModelClass> getBlacklistedContacts() {
        ArrayList<BlacklistModelClass> blacklistedContacts = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Blacklist", null);

        // On an empty table moveToFirst returns false, so an empty list is returned without
        // entering the loop.
        if (cursor.moveToFirst()) {
            do {
                BlacklistModelClass blacklistModelClass = new BlacklistModelClass();
                blacklistModelClass.setBlacklistUniqueId(cursor.getString(cursor.getColumnIndex("blacklistedUniqueId")));
                blacklistModelClass.setContactName(cursor.getString(cursor.getColumnIndex("blacklistedContactName")));
                blacklistModelClass.setContactNumber(cursor.getString(cursor.getColumnIndex("blacklistedContactNumber")));
                blacklistedContacts.add(blacklistModelClass);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return blacklistedContacts;
    }

    public void removeFromBlacklist(String blacklistedUniqueId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row that carries this id, duplicates included; an id with no match changes
        // nothing.
        db.delete("Blacklist", "blacklistedUniqueId = ?", new String[]{blacklistedUniqueId});
        db.close();
    }
}
