package com.lanvino.voip.ui.wizard.presenters;

import androidx.annotation.DrawableRes;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Presenter of a wizard page that asks for something: it gives the page's logo, title,
 * description and the texts of its two buttons.
 */
public abstract class AbstractPermissionPresenter extends AbstractPresenter {

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract String getLabelLeft();

    public abstract String getLabelRight();

    @DrawableRes
    public abstract int getLogo();
}
