/*
 * Mutable settings of one location, read by createBroadWorksAnywhereLocation, which sends the
 * phone number, description and four of the flags. Strings start empty and booleans false, so a
 * new object posts empty or false elements.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One BroadWorks Anywhere location with its settings.
 */
public class BroadWorksAnywhereLocation implements Cloneable {
	private String phoneNumber = "";
	private String description = "";
	private boolean active;
	private String outboundAlternateNumber = "";
	private boolean broadworksCallControl;
	private boolean useDiversionInhibitor;
	private boolean answerConfirmationRequired;
	/**
	 * Null until set; the only field clone copies separately.
	 */
	private CriteriaActivation criteriaActivation;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getOutboundAlternateNumber() {
		return outboundAlternateNumber;
	}

	public void setOutboundAlternateNumber(String outboundAlternateNumber) {
		this.outboundAlternateNumber = outboundAlternateNumber;
	}

	public boolean isBroadworksCallControl() {
		return broadworksCallControl;
	}

	public void setBroadworksCallControl(boolean broadworksCallControl) {
		this.broadworksCallControl = broadworksCallControl;
	}

	public boolean isUseDiversionInhibitor() {
		return useDiversionInhibitor;
	}

	public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
		this.useDiversionInhibitor = useDiversionInhibitor;
	}

	public boolean isAnswerConfirmationRequired() {
		return answerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		this.answerConfirmationRequired = answerConfirmationRequired;
	}

	public CriteriaActivation getCriteriaActivation() {
		return criteriaActivation;
	}

	public void setCriteriaActivation(CriteriaActivation criteriaActivation) {
		this.criteriaActivation = criteriaActivation;
	}

	@Override
	public BroadWorksAnywhereLocation clone() {
		try {
			// super.clone shares the immutable strings and copies the booleans by value; only
			// criteriaActivation needs its own clone so the copy and the original stay apart.
			BroadWorksAnywhereLocation copy = (BroadWorksAnywhereLocation) super.clone();
			if (criteriaActivation != null) copy.criteriaActivation = criteriaActivation.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
