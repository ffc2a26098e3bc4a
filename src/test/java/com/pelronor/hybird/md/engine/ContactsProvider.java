/*
 * Serves contacts URIs from an in-memory SQLite database that onCreate builds, so onCreate must
 * run before any other call. A UriMatcher turns each path into a code and every operation switches
 * on it; a URI it does not match, or one an operation does not handle, throws
 * IllegalArgumentException. Reads of data rows go through data_view, which adds each row's
 * contact_id and display_name, while writes go to the data table itself. A raw contact's
 * contact_id is filled in by a second step after its insert.
 */
package com.pelronor.hybird.md.engine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Test host: the device's contacts provider, over SQLite. raw_contacts (a raw contact's contact id
 * is its own id + 100), data (with contact_id and
 * display_name as the platform joins them) and groups; data/phones and data/emails are the data
 * rows of those kinds; contacts/<id> is one contact.
 */
public class ContactsProvider extends ContentProvider {
    /**
     * The codes only need to be distinct, since they exist for the switch statements below.
     */
    private static final int RAW = 1, DATA = 2, PHONES = 3, EMAILS = 4, GROUPS = 5, CONTACT = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        // The # wildcard matches a numeric segment only, so contacts/abc gets NO_MATCH and query
        // throws.
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives a database in memory, so each provider instance starts empty and its
        // rows last only as long as that instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
        StringBuilder columns = new StringBuilder();
        // Builds ", data1 TEXT" through ", data15 TEXT", giving the table fifteen generic text
        // columns after mimetype.
        for (int i = 1; i <= 15; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT" + columns + ")");
        // display_name comes from the structured-name row of the same raw contact, taking data1 or
        // else data2; it is null when no such row exists.
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, "
                + "(SELECT COALESCE(n.data1, n.data2) FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name "
                + "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT)");
        return true;
    }

    /**
     * Puts the kind filter first and wraps the caller's selection in parentheses, so "a OR b"
     * becomes "mimetype = '<kind>' AND (a OR b)" and an OR cannot widen the match past that kind.
     */
    private static String and(String mimetype, String selection) {
        String kind = "mimetype = '" + mimetype + "'";
        return selection == null ? kind : kind + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case RAW:
                return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
            case DATA:
                return db.query("data_view", projection, selection, args, null, null, sortOrder);
            case PHONES:
                return db.query("data_view", projection, and(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, selection), args, null, null, sortOrder);
            case EMAILS:
                return db.query("data_view", projection, and(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, selection), args, null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, args, null, null, sortOrder);
            case CONTACT:
                // The id is bound from the last path segment. DISTINCT folds all of the contact's
                // data rows into one row, has_phone_number is always 1, and an id with no data
                // rows gives an empty cursor.
                return db.rawQuery("SELECT DISTINCT contact_id AS _id, display_name, 1 AS has_phone_number FROM data_view WHERE contact_id = ?",
                        new String[]{uri.getLastPathSegment()});
            default:
                throw new IllegalArgumentException(uri.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW: {
                // account_name is passed as the null-column hack, so empty values still insert a
                // row.
                long id = db.insert("raw_contacts", "account_name", values);
                ContentValues contact = new ContentValues();
                // The contact id is only known once the insert returns the row id, hence this
                // update; raw contact 1 gets contact_id 101.
                contact.put("contact_id", id + 100);
                db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA:
                return ContentUris.withAppendedId(uri, db.insert("data", null, values));
            case GROUPS:
                return ContentUris.withAppendedId(uri, db.insert("groups", null, values));
            default:
                throw new IllegalArgumentException(uri.toString());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case DATA:
                // The caller's selection is tested against data_view, so it may use contact_id or
                // display_name, which the data table lacks; args bind inside that subquery.
                return db.update("data", values, "_id IN (SELECT _id FROM data_view" + (selection == null ? "" : " WHERE " + selection) + ")", args);
            case GROUPS:
                return db.update("groups", values, selection, args);
            default:
                throw new IllegalArgumentException(uri.toString());
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        switch (MATCHER.match(uri)) {
            case RAW: {
                String where = selection == null ? "" : " WHERE " + selection;
                // Data rows are removed first, because the subquery finds their raw contacts only
                // while those rows still exist. Null args become an empty array, since execSQL
                // with bind args needs a non-null one.
                db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")", args == null ? new Object[0] : args);
                // The returned count covers raw contacts only, not the data rows removed with
                // them.
                return db.delete("raw_contacts", selection, args);
            }
            case DATA:
                return db.delete("data", selection, args);
            case GROUPS:
                return db.delete("groups", selection, args);
            default:
                throw new IllegalArgumentException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports no MIME type.
        return null;
    }
}
