/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

/**
 * A bug report built by an editor from a status. No members are used by this bundle.
 */
public interface BugReport {
}
