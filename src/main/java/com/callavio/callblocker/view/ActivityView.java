package com.callavio.callblocker.view;

import android.app.Activity;

/**
 * Base activity interface that provides access to activity instance
 */
@SuppressWarnings("unused")
public interface ActivityView {

    /**
     * Activity instance for calls that require one rather than a context.
     */
    Activity getActivity();
}
