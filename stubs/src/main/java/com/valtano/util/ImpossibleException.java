/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

/**
 * Thrown by Util.impossible when the code reaches a state it should never reach.
 */
public class ImpossibleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ImpossibleException(String message) {
        super(message);
    }
}
