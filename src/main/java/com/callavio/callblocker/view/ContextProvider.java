/*
 * Exposes only a Context to whatever holds an implementation.
 */
package com.callavio.callblocker.view;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
