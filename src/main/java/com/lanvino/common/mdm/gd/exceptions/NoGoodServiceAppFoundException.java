package com.lanvino.common.mdm.gd.exceptions;

/**
 * Thrown when no Good Dynamics application offers the service asked for.
 */
public class NoGoodServiceAppFoundException extends Exception {
    public NoGoodServiceAppFoundException(String message) {
        super(message);
    }
}
