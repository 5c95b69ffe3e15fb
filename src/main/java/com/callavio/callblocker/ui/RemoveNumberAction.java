package com.callavio.callblocker.ui;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.util.CallLogger;

class RemoveNumberAction extends MessageDialog.ActionListener{
    final BlackListFragment fragment;
    final BlacklistItem number;
    RemoveNumberAction(BlackListFragment fragment, BlacklistItem number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public void onPositive() {
        fragment.viewModel.deleteItems(number);
        fragment.viewModel.deleteItem(number);
        CallLogger.RemoteLogger.debug(BlackListFragment.TAG, "remove: " + CallLogger.maskNumber(number.getPhoneNumber()));
    }
}
