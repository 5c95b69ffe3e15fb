/*
 * Handles the positive button of the blacklist removal confirmation. It calls deleteItems and then
 * deleteItem with the item on the owning fragment's view model. It then logs the removal, with the
 * number masked by CallLogger.maskNumber.
 */
package com.callavio.callblocker.ui;

import com.callavio.callblocker.database.BlacklistItem;
import com.callavio.callblocker.util.CallLogger;

class RemoveNumberAction extends MessageDialog.ActionListener{
    final BlackListFragment fragment;
    final BlacklistItem item;
    RemoveNumberAction(BlackListFragment fragment, BlacklistItem item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onPositive() {
        fragment.viewModel.deleteItems(item);
        fragment.viewModel.deleteItem(item);
        CallLogger.RemoteLogger.debug(BlackListFragment.TAG, "remove: " + CallLogger.maskNumber(item.getPhoneNumber()));
    }
}
