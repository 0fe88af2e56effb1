/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.license;

/**
 * The product's licence manager. CapImpl.getLicenseManager() returns none.
 */
public interface LicenseManager {
}
