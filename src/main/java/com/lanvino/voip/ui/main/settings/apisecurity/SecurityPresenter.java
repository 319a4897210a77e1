package com.lanvino.voip.ui.main.settings.apisecurity;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Presenter of the security settings page; the page's preferences edit their settings directly.
 */
public class SecurityPresenter extends AbstractPresenter {
}
