/*
 * Single-method callback that hands an integer result back to the caller.
 */
package com.callavio.callblocker.callback;

public interface ResultCallback {
    void onResult(int data);
}
