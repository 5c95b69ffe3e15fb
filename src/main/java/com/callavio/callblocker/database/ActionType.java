/*
 * Integer action codes; the values 2 and 3 match CallStatus blocked and rejected.
 */
package com.callavio.callblocker.database;

public interface ActionType {
    int TYPE_NONE = 0x0;

    int TYPE_BLOCKED = 0x2;

    int TYPE_REJECTED = 0x3;
}
