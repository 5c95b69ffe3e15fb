package com.callavio.callblocker.view.base;

/**
 * A base MVP view interface. Contains methods that should be implemented by any view.
 */
public interface BaseView {
    /**
     * Show progress, this can mean anything you need, progress bar, dialog, etc.
     */
    void showProgress();

    /**
     * Hide progress dialog or progress bar.
     */
    void hideProgress();

    /**
     * Show error message in any UI way you like.
     *
     * @param message An error message.
     */
    void displayError(String message);
}
