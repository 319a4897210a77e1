package com.lanvino.common.util;

/**
 * An error to show the user: its description, already in the user's language.
 */
public class BriaError {

    private final String mDescription;

    public BriaError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "BriaError{" + mDescription + "}";
    }
}
