/*
 * Callback with no arguments and no result, fired for an action.
 */
package com.callavio.callblocker.dialog;

public interface ActionListener {
   void onAction();
}
