package com.callavio.callblocker.view;

import android.content.Context;

import com.callavio.callblocker.view.base.BaseView;

/**
 * @see BaseView
 */
public interface NumberMessageView extends BaseView {
    /**
     * Context used to resolve resources for the message.
     */
    Context getContext();

    /**
     * Shows log result for related phone number (checked or blocked)
     *
     * @param iso_code Country code (US, UK)
     * @param number phone number
     */
    void showNumberMessage(String iso_code, String number);
}
