/*
 * Base for presenters: keeps the view passed to the constructor and forwards progress and error
 * calls to it until detachView clears the reference.
 */
package com.callavio.callblocker.presenter;

import androidx.annotation.NonNull;

import com.callavio.callblocker.view.base.BaseView;

/**
 * Base presenter. Holds ref to related View
 *
 * @param <T> Related view.
 */
public class Presenter<T extends BaseView> {

    private T view;

    public Presenter(T view) {
        this.view = view;
    }

    public T getView() {
        return view;
    }

    public void detachView() {
        view = null;
    }

    /**
     * After detachView the null check makes this and onStop do nothing.
     */
    public void showError(@NonNull String message) {
        if(view != null) {
            view.hideProgress();
            view.displayError(message);
        }
    }

    protected void onStop() {
        if(view != null) {
            view.hideProgress();
        }
    }
}
