/*
 * Contract for steps that read a section of the provisioning response into the request.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

public interface IProvisioningXmlProcessor {

	public abstract void process(ProvisioningRequest aRequest);

}
