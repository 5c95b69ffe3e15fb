/*
 * Integer call status codes; countSince counts the rows with status 2 or 3.
 */
package com.callavio.callblocker.database;

public interface CallStatus {
    int STATUS_NONE = 0x0;

    int STATUS_INCOMING = 0x1;

    int STATUS_BLOCKED = 0x2;

    int STATUS_REJECTED = 0x3;

    int STATUS_SILENCED = 0x4;
}
