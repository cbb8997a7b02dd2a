/*
 * Drives the familias/contacts channel through DartSide against a SQLite contacts provider
 * registered before each test, then reads that provider back to check what a sync wrote. Each sync
 * sends a list of name, phone and email maps and gets back a map of granted, synced and deleted
 * counts. groupIds and contacts turn the groups and data tables into plain pairs and maps, so a
 * whole state compares with one assertEquals. The permission test plays the system's answer by
 * calling onRequestPermissionsResult with request code 4101, and the settings test reads the
 * intent the activity started.
 */
package com.example.familias_client

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProviderStandIn

@RunWith(RobolectricTestRunner::class)
class ContactsChannelTest {
    private val dart = DartSide()
    private val resolver = dart.activity.contentResolver
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * The mimetype of the data row whose data1 is "Familias", which every synced contact gets; the
     * expected maps use it as a key.
     */
    private val marker = "vnd.com.familias.circle"

    @Before
    fun registerTheContactsProvider() {
        // Runs after the field initialisers have already launched MainActivity, which is fine
        // because the provider is first queried only when a sync is called.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
    }

    private fun sync(vararg contacts: Map<String, String>) =
        dart.call("familias/contacts", "syncContacts", mapOf("contacts" to contacts.toList())) as Map<*, *>

    /**
     * Pairs each group's title with its _id read as a string, so the id compares equal to the text
     * in a GroupMembership row's data1.
     */
    private fun groupIds() = resolver.query(ContactsContract.Groups.CONTENT_URI, arrayOf("_id", "title"), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) to c.getString(0) else null }.toList() }

    /** Each raw contact's data rows, as mimetype to data1. */
    private fun contacts() = resolver.query(Data.CONTENT_URI, arrayOf("raw_contact_id", "mimetype", "data1"), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) Triple(c.getLong(0), c.getString(1), c.getString(2)) else null }.toList() }
        .groupBy({ it.first }, { it.second to it.third }).values.map { it.toMap() }

    @Test
    fun syncReplacesTheFamiliasContactsAndSkipsBadRows() {
        app.grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        // Both contacts are written, and nothing existed before, so both deleted counts are 0.
        // Each contact gets a name, a phone, a group membership and the marker row, and Ana also
        // gets an email row.
        val first = sync(
            mapOf("name" to "Ana", "phone" to "600111222", "email" to "ana@example.com"),
            mapOf("name" to "Luis", "phone" to "600333444"),
        )
        assertEquals(
            mapOf("granted" to true, "synced" to 2, "error" to null, "deleted_contacts" to 0, "deleted_groups" to 0),
            first,
        )
        // single() proves exactly one group exists and that it is titled Familias. Its id is what
        // every membership row must point to.
        val group = groupIds().single().also { assertEquals("Familias", it.first) }.second
        assertEquals(
            listOf(
                mapOf(marker to "Familias", StructuredName.CONTENT_ITEM_TYPE to "Ana", Phone.CONTENT_ITEM_TYPE to "600111222",
                    Email.CONTENT_ITEM_TYPE to "ana@example.com", GroupMembership.CONTENT_ITEM_TYPE to group),
                mapOf(marker to "Familias", StructuredName.CONTENT_ITEM_TYPE to "Luis", Phone.CONTENT_ITEM_TYPE to "600333444",
                    GroupMembership.CONTENT_ITEM_TYPE to group),
            ),
            contacts(),
        )

        // Someone else's contact with an incoming phone goes too.
        val other = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, ContentValues())!!.lastPathSegment
        resolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, other)
            put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Phone.NUMBER, "600555666")
        })
        // Only Eva is written. The blank name, the later row repeating Eva's phone and the row
        // with no phone are dropped. Three contacts are deleted: the two from the first sync and
        // the foreign one holding Eva's phone. The old group is deleted as well.
        val second = sync(
            mapOf("name" to "Eva", "phone" to "600555666"),
            mapOf("name" to " ", "phone" to "600777888"),
            mapOf("name" to "Repetida", "phone" to "600555666", "email" to "otra@example.com"),
            mapOf("name" to "Sin datos"),
        )
        assertEquals(
            mapOf("granted" to true, "synced" to 1, "error" to null, "deleted_contacts" to 3, "deleted_groups" to 1),
            second,
        )
        // There is again one group, but it has a new id because the old one was deleted. Eva's
        // membership row must carry the new id.
        val newGroup = groupIds().single().second
        assertEquals(
            listOf(mapOf(marker to "Familias", StructuredName.CONTENT_ITEM_TYPE to "Eva",
                Phone.CONTENT_ITEM_TYPE to "600555666", GroupMembership.CONTENT_ITEM_TYPE to newGroup)),
            contacts(),
        )
    }

    @Test
    fun withoutPermissionTheSyncAsksAndFollowsTheAnswer() {
        // With no contacts permission granted, send returns before any answer. The channel asks
        // for WRITE_CONTACTS and READ_CONTACTS and holds this reply until the result comes.
        val asked = dart.send("familias/contacts", "syncContacts", mapOf("contacts" to listOf(mapOf("name" to "Ana", "phone" to "600111222"))))
        val request = shadowOf(dart.activity).lastRequestedPermission
        assertEquals(4101, request.requestCode)
        assertEquals(setOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS), request.requestedPermissions.toSet())
        // A second sync while the request is still open is not queued. It answers at once with
        // granted false, synced -1 and PERMISSION_REQUEST_PENDING.
        assertEquals(
            mapOf("granted" to false, "synced" to -1, "error" to "PERMISSION_REQUEST_PENDING"),
            sync(mapOf("name" to "Luis", "phone" to "600333444")),
        )
        val granted = PackageManager.PERMISSION_GRANTED
        // Granting both permissions lets the held sync run. Its answer comes through the main
        // looper, so awaitMain idles the looper until asked is answered with one contact synced.
        dart.activity.onRequestPermissionsResult(4101, request.requestedPermissions, intArrayOf(granted, granted))
        awaitMain { asked.answered }
        assertEquals(1, (asked.value as Map<*, *>)["synced"])

        // This sync is held as well. A result with a single denied entry answers it during the
        // callback itself, since denied.value is read without awaitMain.
        val denied = dart.send("familias/contacts", "syncContacts", mapOf("contacts" to listOf(mapOf("name" to "Ana", "phone" to "600111222"))))
        dart.activity.onRequestPermissionsResult(4101, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(mapOf("granted" to false, "synced" to 0, "error" to "PERMISSION_DENIED"), denied.value)
    }

    @Test
    fun openAppSettingsShowsTheAppsDetails() {
        // openAppSettings answers true and starts the details screen for this package, with a
        // package: URI built from the application id.
        assertEquals(true, dart.call("familias/contacts", "openAppSettings"))
        val started = shadowOf(dart.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.example.familias_client", started.dataString)
    }
}
