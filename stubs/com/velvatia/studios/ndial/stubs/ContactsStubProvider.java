// Stand-in for Android's contacts provider, which Robolectric lacks; used by tests and the start runner only.
package com.velvatia.studios.ndial.stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps contacts, raw contacts and data rows in SQLite, with one contact per raw contact. Serves
 * RawContacts, Data, Contacts (and contacts/#, contacts/#/photo) and PhoneLookup.
 */
public class ContactsStubProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int CONTACTS = 3;
    private static final int CONTACT_ID = 4;
    private static final int CONTACT_PHOTO = 5;
    private static final int PHONE_LOOKUP = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private Db db;

    @Override
    public boolean onCreate() {
        db = new Db(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase sql = db.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return sql.query("raw_view", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return sql.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACTS:
                return sql.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return sql.query("contacts_view", projection, and(selection, "_id = ?"),
                        append(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookUpPhone(sql, uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * One row per phone data row whose number matches the number as PhoneNumberUtils.compare
     * matches them, as PhoneLookup gives.
     */
    private Cursor lookUpPhone(SQLiteDatabase sql, String number, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        List<String> ids = new ArrayList<>();
        try (Cursor phones = sql.query("data_view", new String[]{"_id", CommonDataKinds.Phone.NUMBER},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                null, null, null)) {
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                    ids.add(phones.getString(0));
                }
            }
        }
        String in = "data_id IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        for (String id : ids) {
            args = append(args, id);
        }
        return sql.query("phone_lookup_view", projection, and(selection, in), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase sql = db.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                // STARRED belongs to the contact that is made for this raw contact.
                ContentValues contact = new ContentValues();
                Integer starred = row.getAsInteger(ContactsContract.RawContacts.STARRED);
                contact.put("starred", starred == null ? 0 : starred);
                row.remove(ContactsContract.RawContacts.STARRED);
                // The platform provider can join raw contacts that look alike into one contact;
                // this stub makes a new contact for every raw contact, so none are ever joined.
                row.put(ContactsContract.RawContacts.CONTACT_ID, sql.insertOrThrow("contacts", null, contact));
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        sql.insertOrThrow("raw_contacts", null, row));
            }
            case DATA:
                if (row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == null || row.getAsString(ContactsContract.Data.MIMETYPE) == null) {
                    throw new IllegalArgumentException("A data row needs raw_contact_id and mimetype");
                }
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, sql.insertOrThrow("data", null, row));
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sql = db.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case DATA:
                return sql.update("data", values, inView("data_view", selection), selectionArgs);
            case CONTACTS:
                return sql.update("contacts", values, inView("contacts_view", selection), selectionArgs);
            case CONTACT_ID:
                return sql.update("contacts", values, inView("contacts_view", and(selection, "_id = ?")),
                        append(selectionArgs, uri.getLastPathSegment()));
            // The platform provider also updates and deletes raw contacts; here raw_contacts URIs
            // throw in both update and delete.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sql = db.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case DATA:
                return sql.delete("data", inView("data_view", selection), selectionArgs);
            case CONTACTS:
                return deleteContacts(sql, selection, selectionArgs);
            case CONTACT_ID:
                return deleteContacts(sql, and(selection, "_id = ?"), append(selectionArgs, uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Removes the matching contacts with their raw contacts and data rows.
     */
    private int deleteContacts(SQLiteDatabase sql, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = sql.query("contacts_view", new String[]{"_id"}, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        sql.beginTransaction();
        try {
            for (String id : ids) {
                String[] args = {id};
                sql.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", args);
                sql.delete("raw_contacts", "contact_id = ?", args);
                sql.delete("contacts", "_id = ?", args);
            }
            sql.setTransactionSuccessful();
        } finally {
            sql.endTransaction();
        }
        return ids.size();
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // All or nothing, like the real provider.
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            sql.setTransactionSuccessful();
            return results;
        } finally {
            sql.endTransaction();
        }
    }

    /**
     * contacts/#/photo: the bytes of the contact's first photo row.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO || !"r".equals(mode)) {
            throw new FileNotFoundException("Unsupported URI or mode: " + uri + " " + mode);
        }
        byte[] photo = null;
        try (Cursor cursor = db.getReadableDatabase().query("data_view", new String[]{CommonDataKinds.Photo.PHOTO},
                "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                new String[]{uri.getPathSegments().get(1), CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null, null, "_id", "1")) {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            // The open descriptor still reads the file after it is deleted.
            File file = File.createTempFile("contact_photo", null, getContext().getCacheDir());
            Files.write(file.toPath(), photo);
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns MIME types for its URIs; this stub returns null.
        return null;
    }

    private static String inView(String view, String selection) {
        return "_id IN (SELECT _id FROM " + view + (selection == null || selection.isEmpty() ? "" : " WHERE " + selection) + ")";
    }

    private static String and(String selection, String clause) {
        return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
    }

    private static String[] append(String[] args, String value) {
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) {
            System.arraycopy(args, 0, all, 0, args.length);
        }
        all[all.length - 1] = value;
        return all;
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "contacts_stub.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sql) {
            // contacts_view takes display_name only from given, middle and family names, then from
            // the first phone number. The platform provider also uses a name row's own display
            // name, prefixes and suffixes, nicknames, organizations and email addresses.
            String name = DatabaseUtils.sqlEscapeString(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            String phone = DatabaseUtils.sqlEscapeString(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            String photo = DatabaseUtils.sqlEscapeString(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            StringBuilder dataColumns = new StringBuilder();
            for (int i = 1; i <= 15; i++) {
                dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            }
            sql.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, starred INTEGER NOT NULL DEFAULT 0)");
            sql.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL,"
                    + " account_type TEXT, account_name TEXT)");
            sql.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ")");
            // A contact's rows: "d" is a data row joined to its raw contact "r".
            String rowsOf = " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id AND d.mimetype = ";
            // The display name joins given, middle and family name, else the first phone number.
            sql.execSQL("CREATE VIEW contacts_view AS SELECT c._id AS _id, c.starred AS starred,"
                    + " COALESCE((SELECT NULLIF(TRIM(COALESCE(d.data2, '') || COALESCE(' ' || NULLIF(d.data5, ''), '')"
                    + " || COALESCE(' ' || NULLIF(d.data3, ''), '')), '')" + rowsOf + name + " ORDER BY d._id LIMIT 1),"
                    + " (SELECT d.data1" + rowsOf + phone + " ORDER BY d._id LIMIT 1)) AS display_name,"
                    + " CASE WHEN EXISTS (SELECT 1" + rowsOf + photo + " AND d.data15 IS NOT NULL)"
                    + " THEN 'content://" + ContactsContract.AUTHORITY + "/contacts/' || c._id || '/photo' END AS photo_uri,"
                    + " EXISTS (SELECT 1" + rowsOf + phone + ") AS has_phone_number"
                    + " FROM contacts c");
            sql.execSQL("CREATE VIEW raw_view AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                    + " r.account_type AS account_type, r.account_name AS account_name, c.starred AS starred"
                    + " FROM raw_contacts r JOIN contacts c ON c._id = r.contact_id");
            sql.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, c.starred AS starred,"
                    + " c.display_name AS display_name, c.photo_uri AS photo_uri, c.photo_uri AS photo_thumb_uri"
                    + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts_view c ON c._id = r.contact_id");
            sql.execSQL("CREATE VIEW phone_lookup_view AS SELECT contact_id AS _id, contact_id, display_name, starred,"
                    + " photo_uri, photo_thumb_uri, data1 AS number, data2 AS type, data3 AS label, _id AS data_id"
                    + " FROM data_view WHERE mimetype = " + phone);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sql, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
