/*
 * Checks NumberFilter's three lists (contacts, white list and blocked list) matching numbers
 * across parentheses, dashes, dots, spaces and a "+1" prefix. A number with another area code, or
 * one found only in another list, doesn't match. Passing null to a setter keeps the earlier
 * entries, an empty list clears them, and addToWhitelist adds an entry.
 */
package com.callavio.callblocker.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.database.WhitelistContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The lists the call decisions rest on: numbers match in any format, other numbers don't. */
@RunWith(RobolectricTestRunner.class)
public class NumberFilterTest {

    @Test
    public void listsMatchLooselyAndKeepTheirEntriesOnNull() {
        NumberFilter filter = new NumberFilter();
        filter.setContacts(Arrays.asList("(202) 555-0140"));
        filter.setWhitelistEntries(Arrays.asList(new WhitelistContact("+12025550141", null, null, 0)));
        filter.setBlockedEntries(Arrays.asList(new BlacklistItem("202.555.0142", null, "spam", null, null, 0)));

        assertTrue(filter.isContact("+12025550140"));
        assertTrue(filter.isWhitelisted("202-555-0141"));
        assertTrue(filter.isBlocked("+1 202 555 0142"));
        // Same local digits as the contact but area code 310, so the match is on the whole number.
        assertFalse(filter.isContact("+13105550140"));
        // The contact's number is not on the white list: each list answers only for its own
        // entries.
        assertFalse(filter.isWhitelisted("+12025550140"));
        assertFalse(filter.isBlocked("+12025550141"));

        // Null leaves each list as it was, so all three numbers below still match.
        filter.setContacts(null);
        filter.setWhitelistEntries(null);
        filter.setBlockedEntries(null);
        assertTrue(filter.isContact("2025550140"));
        assertTrue(filter.isWhitelisted("2025550141"));
        assertTrue(filter.isBlocked("2025550142"));

        // An empty list clears; the white list is left untouched and only gains the number added
        // next.
        filter.setContacts(Collections.emptyList());
        filter.setBlockedEntries(Collections.emptyList());
        assertFalse(filter.isContact("2025550140"));
        assertFalse(filter.isBlocked("2025550142"));
        filter.addToWhitelist("+12025550143");
        assertTrue(filter.isWhitelisted("(202) 555-0143"));
    }
}
