package com.lanvino.voip.ui.main.settings.apisecurity;

import android.text.TextUtils;

import com.lanvino.common.briaapi.security.WebSocketApiUser;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter of the security settings page: the Web API switch and port are settings the page
 * edits directly; the applications that the user allowed or denied the Web API are listed and can
 * be forgotten, so that they are asked again.
 */
public class SecurityPresenter extends AbstractPresenter {

	/** The applications the user answered, allowed ones plainly and denied ones marked. */
	public String getAnsweredApplications() {
		List<String> names = new ArrayList<>();
		for (WebSocketApiUser user : BriaGraph.INSTANCE.getSettings().getList(ESetting.WebSocketApiUserList, WebSocketApiUser.class)) {
			names.add(user.getAllowed() ? user.getName() : getString(R.string.tWebApiApplicationDenied, user.getName()));
		}
		return names.isEmpty() ? getString(R.string.tWebApiNoApplications) : TextUtils.join(", ", names);
	}

	public void forgetAnsweredApplications() {
		BriaGraph.INSTANCE.getSettings().set(ESetting.WebSocketApiUserList, Collections.emptyList());
	}
}
