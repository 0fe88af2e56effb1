/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.license;

/**
 * A product licence. CapImpl.register() and getLicense() return none.
 */
public interface License {
}
