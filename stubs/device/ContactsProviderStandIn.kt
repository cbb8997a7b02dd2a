// Stand-in for the system's contacts provider, which Robolectric lacks: a ContentProvider on
// SQLite with the raw_contacts, data and groups tables under ContactsContract's column names.
// Deleting a raw contact deletes its data rows, as the real provider does; applyBatch comes from
// ContentProvider itself. Tests register it under ContactsContract.AUTHORITY.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, " +
                "account_name TEXT, aggregation_mode INTEGER)",
        )
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, " +
                "mimetype TEXT, data1 TEXT, data2 TEXT)",
        )
        db.execSQL(
            "CREATE TABLE \"groups\" (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, " +
                "group_visible INTEGER, account_type TEXT, account_name TEXT)",
        )
        return true
    }

    private fun table(uri: Uri) = "\"${uri.pathSegments[0]}\""

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), "_id", values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (uri.pathSegments[0] == "raw_contacts") {
            db.delete(
                "data",
                "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE ${selection ?: "1"})",
                selectionArgs,
            )
        }
        return db.delete(table(uri), selection, selectionArgs)
    }

    /**
     * Every update throws here, whereas the system contacts provider accepts updates.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("the contacts sync updates nothing")

    /**
     * Answers null for every URI, unlike the system contacts provider, which reports a MIME type
     * for its URIs.
     */
    override fun getType(uri: Uri): String? = null
}
