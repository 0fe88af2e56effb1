/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.utillog;

/**
 * A named logger, as handed out by LogUtils.makeLogger.
 */
public interface Log {
}
