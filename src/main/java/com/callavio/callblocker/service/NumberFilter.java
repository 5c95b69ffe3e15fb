/*
 * Holds three in-memory number lists (contacts, whitelist and blocklist) and answers membership
 * queries with PhoneNumberUtils.compare, so formatting differences do not stop a match. The
 * setters replace a list's whole contents and ignore null input. Every method synchronizes on the
 * instance, so a lookup never sees a list halfway through replacement.
 */
package com.callavio.callblocker.service;

import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.database.WhitelistContact;

import java.util.ArrayList;
import java.util.List;

public class NumberFilter {

    private List<String> contactNumbers = new ArrayList<>(256);
    private List<String> whitelist = new ArrayList<>(256);
    private List<String> blockedNumbers = new ArrayList<>(256);

    synchronized void addToWhitelist(@NonNull String phoneNumber) {
        // Duplicates are checked by exact string, so the same number written in two formats is
        // stored twice.
        if (!whitelist.contains(phoneNumber)) {
            whitelist.add(phoneNumber);
        }
    }

    public synchronized boolean isBlocked(String phoneNumber) {
        // Returns true on the first loose match; an empty list gives false.
        if (blockedNumbers != null && blockedNumbers.size() > 0) {
            for (String blacklistNumber : blockedNumbers) {
                if (PhoneNumberUtils.compare(phoneNumber, blacklistNumber)) {
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized boolean isContact(String phoneNumber) {
        if (contactNumbers != null && contactNumbers.size() > 0) {
            for (String contact : contactNumbers) {
                if (PhoneNumberUtils.compare(phoneNumber, contact)) {
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized boolean isWhitelisted(String phoneNumber) {
        if (whitelist != null && whitelist.size() > 0) {
            for (String whitelistNumber : whitelist) {
                if (PhoneNumberUtils.compare(phoneNumber, whitelistNumber)) {
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized void setBlockedEntries(List<BlacklistItem> blacklistItems) {
        // Null leaves the current entries as they were, while an empty list clears them.
        if (blacklistItems != null) {
            blockedNumbers.clear();
            for (BlacklistItem item : blacklistItems) {
                blockedNumbers.add(item.getPhoneNumber());
            }
        }
    }

    /**
     * Copies the given numbers, so later changes to the caller's list do not affect this filter.
     */
    synchronized void setContacts(List<String> contactNumbers) {
        if (contactNumbers != null) {
            this.contactNumbers.clear();
            this.contactNumbers.addAll(contactNumbers);
        }
    }

    public synchronized void setWhitelistEntries(List<WhitelistContact> whitelistContacts) {
        if (whitelistContacts != null) {
            whitelist.clear();
            for (WhitelistContact contact : whitelistContacts) {
                whitelist.add(contact.getNumber());
            }
        }
    }
}
