/*
 * Shows the help desk status text and a connect button, both injected from the layout. The screen
 * is subscribed to its presenter while started and redraws on each STATUS_CHANGED event. A button
 * press toggles the connection and redraws at once, without waiting for the event.
 */
package com.lanvino.voip.ui.main.settings.helpdesk;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/**
 * The help desk page: shows whether the help desk is connected for remote debugging, and a button
 * that connects or disconnects.
 */
@Layout(R.layout.help_desk)
public class HelpDeskScreen extends AbstractScreen<HelpDeskPresenter> {

	@ColorText(ESetting.ColorBlack)
	@InjectView(R.id.help_desk_status)
	private TextView mStatus;

	@Clickable
	@InjectView(R.id.help_desk_connect)
	private Button mConnect;

	@Override
	public void onStart(Bundle bundle) {
		super.onStart(bundle);
		getPresenter().subscribe(this);
		// Drawn right after subscribing, so the page shows the status as of start before any
		// change arrives.
		refresh();
	}

	@Override
	public void onStop(boolean finishing) {
		getPresenter().unsubscribe();
		// Unsubscribed before the base stop, the reverse of onStart's order.
		super.onStop(finishing);
	}

	@Override
	public void onPresenterEvent(PresenterEvent event) {
		if (event.getType() == HelpDeskPresenter.Events.STATUS_CHANGED) {
			refresh();
		}
	}

	private void refresh() {
		mStatus.setText(getPresenter().getStatusText());
		mConnect.setText(getPresenter().getActionText());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.help_desk_connect) {
			getPresenter().toggleConnection();
			// Shows the status the controller reports right after the call; later changes arrive
			// through STATUS_CHANGED.
			refresh();
		}
	}

	@Override
	public Class<? extends HelpDeskPresenter> getPresenterClass() {
		return HelpDeskPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSettingsHelpDesk);
	}
}
