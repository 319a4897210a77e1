/*
 * Holds the name and number of one personal directory entry, both starting as empty strings rather
 * than null. Object.clone's field copy is enough here because both fields are immutable strings.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One entry of the personal directory.
 */
public class Entry implements Cloneable {
	private String name = "";
	private String number = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public Entry clone() {
		try {
			Entry copy = (Entry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
