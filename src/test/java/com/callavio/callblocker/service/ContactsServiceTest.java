/*
 * Checks that ContactsService feeds the contacts provider's phone numbers into CallManager's
 * contact filter only once READ_CONTACTS is granted, picks up later changes through a change
 * notification, and that a call from such a contact is logged with status 1. The nested provider,
 * registered under the contacts authority, answers every query with one number column built from
 * its list.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ContactsService feeds the device contacts' numbers to the number filter. */
@RunWith(RobolectricTestRunner.class)
public class ContactsServiceTest extends CallTestBase {

    /** The device's contacts provider: phone numbers only. */
    public static class Contacts extends ContentProvider {
        /**
         * Read on each query, so numbers added later are returned the next time the service
         * queries.
         */
        final List<String> numbers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection, selection, arguments and order are all ignored: every query
            // gets all numbers in the Phone.NUMBER column.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.NUMBER});
            for (String number : numbers) cursor.addRow(new Object[]{number});
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as created; the write operations do
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * start() only records the service intent in the shadow application; the test takes that
     * intent and runs the service's create and start command itself.
     */
    private void startService() {
        ContactsService.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ContactsService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void deviceContactsAreReadAndFollowed() throws Exception {
        // Creating the provider under ContactsContract.AUTHORITY makes resolver queries for the
        // contacts URIs reach it.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        contacts.numbers.add("(202) 555-0130");
        NumberFilter filter = CallManager.getInstance().getContactFilter();

        startService(); // without READ_CONTACTS nothing is read
        // Checked at once, with nothing to wait for, since without the permission no read may
        // happen.
        assertFalse(filter.isContact("+12025550130"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        startService();
        waitFor(() -> filter.isContact("+12025550130"));
        contacts.numbers.add("202-555-0131");
        // The change notification on Phone.CONTENT_URI is what makes the running service read
        // again; no restart happens.
        app.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        waitFor(() -> filter.isContact("+12025550131"));

        // A contact's call is let through.
        signUp();
        pay();
        call("2025550131", true);
        assertEquals(1, callLog(1).get(0).getStatus());
    }
}
