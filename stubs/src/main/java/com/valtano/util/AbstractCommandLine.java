/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * The base of a program run from the command line: its options, the parsed arguments, and
 * messages to the console.
 */
public abstract class AbstractCommandLine {

    protected Options _options;

    /**
     * The arguments as parsed by preRuntimeProcessCommandLine.
     */
    protected CommandLine _commandLine;

    /**
     * Makes the options. Subclasses add theirs after calling this.
     */
    protected void setupOptions() {
        _options = new Options();
    }

    /**
     * Sets up the options and parses the arguments against them, before any runtime exists.
     */
    protected void preRuntimeProcessCommandLine(String[] args) throws Exception {
        setupOptions();
        _commandLine = new DefaultParser().parse(_options, args);
    }

    public void warning(String message) {
        System.err.println("Warning: " + message);
    }

    public void error(String message) {
        System.err.println("Error: " + message);
    }

    public void error(String message, Throwable t) {
        error(message);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
