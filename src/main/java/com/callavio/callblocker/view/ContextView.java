package com.callavio.callblocker.view;

import android.content.Context;

import com.callavio.callblocker.view.base.BaseView;

/**
 * Base activity interface that provides access to context
 */
@SuppressWarnings("unused")
public interface ContextView extends BaseView {
    /**
     * Context for presenters that need resources or system services.
     */
    Context getContext();

    void refresh();
}
