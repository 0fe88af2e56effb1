/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util.log;

import com.valtano.utillog.Log;

import org.apache.log4j.Logger;

/**
 * A Log that writes through a log4j 1.x Logger.
 */
public class Log4JLogger implements Log {

    private final Logger _logger;

    public Log4JLogger(String name) {
        _logger = Logger.getLogger(name);
    }

    public Logger getLogger() {
        return _logger;
    }
}
