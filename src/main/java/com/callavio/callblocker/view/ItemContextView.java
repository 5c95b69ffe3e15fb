package com.callavio.callblocker.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.callavio.callblocker.api.request.AccountRequest;
import com.callavio.callblocker.view.base.BaseView;

/**
 * Provides context and detailed information about queried phone number
 */
public interface ItemContextView extends BaseView {
    Context getContext();
    /**
     * Displays details of the queried number; the item must be non-null.
     */
    void showItem(@NonNull AccountRequest item);
}
