package com.lanvino.common.controller.provisioning.core;

/**
 * The login state of provisioning; kept in the ProvisioningState setting by name.
 */
public enum EProvisioningState {
	LoggedOut,
	InProgress,
	LoggedIn
}
