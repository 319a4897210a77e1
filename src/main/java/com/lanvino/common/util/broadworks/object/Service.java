package com.lanvino.common.util.broadworks.object;

/**
 * An XSI service the user is assigned (name and the uri of its settings).
 */
public class Service implements Cloneable {
	private String name = "";
	private String uri = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/** Back to the values of a new object. */
	public void reset() {
		name = "";
		uri = "";
	}

	@Override
	public Service clone() {
		try {
			Service copy = (Service) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
