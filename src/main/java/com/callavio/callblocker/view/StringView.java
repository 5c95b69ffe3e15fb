package com.callavio.callblocker.view;

import android.content.Context;

import com.callavio.callblocker.view.base.BaseView;

/**
 * Base view for presenters which provides access to context,
 * and allows to display information messages
 */
public interface StringView extends BaseView {
    Context getContext();

    /**
     * Shows an informational message rather than an error.
     */
    void showMessage(String text);
}
