/*
 * Name, active flag and URI of one criteria, starting empty and false;
 * BroadWorksAnywhereLocation.clone copies it through clone.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Whether one selective criteria of a service is active.
 */
public class CriteriaActivation implements Cloneable {
	private String criteriaName = "";
	private boolean active;
	private String uri = "";

	public String getCriteriaName() {
		return criteriaName;
	}

	public void setCriteriaName(String criteriaName) {
		this.criteriaName = criteriaName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public CriteriaActivation clone() {
		try {
			// A field copy suffices: two Strings and a boolean.
			CriteriaActivation copy = (CriteriaActivation) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
