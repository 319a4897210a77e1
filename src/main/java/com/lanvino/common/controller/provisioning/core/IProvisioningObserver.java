/*
 * Callback contract for provisioning state changes and provisioning errors.
 */
package com.lanvino.common.controller.provisioning.core;

public interface IProvisioningObserver {
	public void onProvisioningStateChanged();

	public void onProvisioningError(ProvisioningError error);
}
