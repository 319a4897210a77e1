// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks: contacts, raw contacts, data rows and phone lookup in one SQLite database, with the
// columns the app's queries and batches use. A new raw contact makes its contact; a contact's
// display name comes from its data rows (structured name, nickname, company, phone, email). Every
// change (a batch once it is done, as one transaction) is announced on Contacts.CONTENT_URI. The start command and tests register it
// (Robolectric.setupContentProvider), not the manifest.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers only the four list URIs matched below, so item URIs such as contacts/5, which Android's
 * provider accepts, fail in table() with IllegalArgumentException.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONE_LOOKUP = 4;
    private static final String[] TABLES = {null, "contacts", "raw_contacts", "view_data"};
    /** Where a contact's display name comes from, best first. */
    private static final List<String> NAME_SOURCES = Arrays.asList(StructuredName.CONTENT_ITEM_TYPE,
            Nickname.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE);
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;
    private boolean inBatch;

    @Override
    public boolean onCreate() {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
        // The database has no file name, so it lives only as long as the provider, unlike
        // Android's provider, which keeps its contacts on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " photo_uri TEXT, photo_thumb_uri TEXT, custom_ringtone TEXT)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT" + data + ", data15 BLOB)");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " contacts.display_name AS display_name, contacts.photo_uri AS photo_uri,"
                        + " contacts.custom_ringtone AS custom_ringtone FROM data"
                        + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id"
                        + " JOIN contacts ON contacts._id = raw_contacts.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == PHONE_LOOKUP) {
            // numbers match loosely, as PhoneNumberUtils compares them
            List<String> ids = new ArrayList<>();
            try (Cursor c = db.query("view_data", new String[] {"contact_id", "data1"}, "mimetype = ?",
                    new String[] {Phone.CONTENT_ITEM_TYPE}, null, null, null)) {
                while (c.moveToNext()) {
                    if (PhoneNumberUtils.compare(c.getString(1), uri.getLastPathSegment())) ids.add(c.getString(0));
                }
            }
            String marks = TextUtils.join(",", ids.stream().map(id -> "?").toArray());
            // Gives only columns of the contacts table, while Android's phone lookup also offers
            // number columns such as PhoneLookup.NUMBER, so a projection naming them fails here.
            return db.query("contacts", projection, "_id IN (" + marks + ")", ids.toArray(new String[0]), null, null, sortOrder);
        }
        return db.query(table(match, uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == RAW_CONTACTS) {
            // Each new raw contact gets a new contact of its own; Android's provider may instead
            // join raw contacts with matching names into one contact.
            values.put(ContactsContract.RawContacts.CONTACT_ID, db.insert("contacts", "display_name", new ContentValues()));
        }
        long id = db.insert(match == DATA ? "data" : table(match, uri), null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = db.update(match == DATA ? "data" : table(match, uri), values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Removes rows outright, where Android's provider only marks a raw contact deleted unless
        // the caller is a sync adapter.
        int count = db.delete(match == DATA ? "data" : table(match, uri), selection, selectionArgs);
        // rows left without their contact go with it
        db.delete("raw_contacts", "contact_id NOT IN (SELECT _id FROM contacts)", null);
        db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
        changed();
        return count;
    }

    /** A batch is one transaction, announced once it is done. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            inBatch = true;
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            inBatch = false;
            db.endTransaction();
            changed();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, where Android's provider returns the MIME types of its
        // contacts, raw contacts and data.
        return null;
    }

    private static String table(int match, Uri uri) {
        if (match < CONTACTS || match > DATA) throw new IllegalArgumentException("Unknown uri " + uri);
        return TABLES[match];
    }

    /** Gives each contact its display name from its data rows, then tells the observers. */
    private void changed() {
        if (inBatch) return;
        try (Cursor contacts = db.query("contacts", new String[] {"_id"}, null, null, null, null, null)) {
            while (contacts.moveToNext()) {
                String id = contacts.getString(0);
                String name = null;
                int best = NAME_SOURCES.size();
                try (Cursor c = db.query("view_data", new String[] {"mimetype", "data1", "data2", "data5", "data3"},
                        "contact_id = ?", new String[] {id}, null, null, "_id")) {
                    while (c.moveToNext()) {
                        int rank = NAME_SOURCES.indexOf(c.getString(0));
                        String value = rank == 0 ? join(c.getString(2), c.getString(3), c.getString(4)) : c.getString(1);
                        if (rank >= 0 && rank < best && !TextUtils.isEmpty(value)) {
                            best = rank;
                            name = value;
                        }
                    }
                }
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
                db.update("contacts", values, "_id = ?", new String[] {id});
            }
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    private static String join(String... parts) {
        List<String> present = new ArrayList<>();
        for (String p : parts) if (!TextUtils.isEmpty(p)) present.add(p);
        return TextUtils.join(" ", present);
    }
}
