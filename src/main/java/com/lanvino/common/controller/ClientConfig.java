package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Utils;

import java.util.Map;

/**
 * Run-time configuration of the client: the developer (debug) mode, the forced ignoring of SSL
 * certificate errors, and the GUI element visibilities read from the settings.
 */
public class ClientConfig {

	private static final ClientConfig sInstance = new ClientConfig();

	private volatile boolean mDevModeAllowed;
	private volatile boolean mForceIgnoreSsl;
	private GuiVisibilityStore mGuiVisibilityStore;

	public static ClientConfig get() {
		return sInstance;
	}

	private ClientConfig() {
	}

	/** Reads the build's debug flag; debug builds start in developer mode. */
	public void init(Context context) {
		mGuiVisibilityStore = new GuiVisibilityStore(Settings.get(context));
		if (Utils.Build.isDebug(context)) {
			mDevModeAllowed = true;
		}
	}

	public boolean isDebugMode() {
		return mDevModeAllowed;
	}

	public void allowDevMode(boolean allow) {
		mDevModeAllowed = allow;
	}

	public boolean shouldForceSslIgnore() {
		return mForceIgnoreSsl;
	}

	public void setForceIgnoreSsl(boolean ignore) {
		mForceIgnoreSsl = ignore;
	}

	public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
		return mGuiVisibilityStore.getGuiVisibilities();
	}

	public EGuiVisibility getGuiVisibility(EGuiElement element) {
		return mGuiVisibilityStore.getGuiVisibility(element);
	}
}
