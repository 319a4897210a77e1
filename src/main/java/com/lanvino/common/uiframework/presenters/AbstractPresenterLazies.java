/*
 * Builds a presenter's permission helper on first request and reuses it afterwards.
 */
package com.lanvino.common.uiframework.presenters;

/**
 * Helpers of a presenter that are built on first use.
 */
public class AbstractPresenterLazies {

    private final AbstractPresenter mPresenter;
    private PermissionHelper mPermissionHelper;

    public AbstractPresenterLazies(AbstractPresenter presenter) {
        mPresenter = presenter;
    }

    public PermissionHelper getPermissionHelper() {
        // Later calls return the same helper, so the requests it has pending are kept.
        if (mPermissionHelper == null) {
            mPermissionHelper = new PermissionHelper(mPresenter);
        }
        return mPermissionHelper;
    }
}
