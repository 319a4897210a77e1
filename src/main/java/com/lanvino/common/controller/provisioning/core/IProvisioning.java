/*
 * Declares the provisioning controller contract: observers get state and error callbacks, callers
 * log in with optional async and single-login flags, skip login, log out or refresh, and can read
 * the current login state and the last request.
 */
package com.lanvino.common.controller.provisioning.core;

public interface IProvisioning {
	public void attachObserver(IProvisioningObserver observer);

	public void detachObserver(IProvisioningObserver observer);

	public EProvisioningState getLoginState();

	public void logIn(String server, String user, String password);

	public void logIn(String server, String user, String password,
			boolean async);

	public void logIn(String server, String user, String password,
			boolean async, boolean singleLogin);

	public void skipLogin();

	public void logOut();

	public void triggerRefresh();

	public ProvisioningRequest getLastRequest();
}
