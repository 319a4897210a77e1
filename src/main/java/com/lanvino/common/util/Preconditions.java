package com.lanvino.common.util;

/**
 * Checks of arguments and state that callers must get right.
 */
public final class Preconditions {

	private Preconditions() {
	}

	/** Returns the reference; throws {@link NullPointerException} with the message if it is null. */
	public static <T> T checkNotNull(T reference, Object message) {
		if (reference == null) throw new NullPointerException(String.valueOf(message));
		return reference;
	}

	/** Throws {@link IllegalArgumentException} with the message if the expression is false. */
	public static void checkArgument(boolean expression, Object message) {
		if (!expression) throw new IllegalArgumentException(String.valueOf(message));
	}
}
