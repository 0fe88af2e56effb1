/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import com.valtano.util.log.Log4JLogger;
import com.valtano.utillog.Log;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logging set up through log4j 1.x (reload4j).
 */
public class LogUtils {

    /**
     * Checks that the log4j classes were found; when they were and nothing configured log4j yet,
     * warnings and errors go to the console.
     */
    public static void checkInitialLogging(Class logManager, Class logger, Class log4jLogger) {
        if (logManager == null || logger == null || log4jLogger == null) {
            System.err.println("log4j is not available: logging is not set up");
            return;
        }
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            Properties props = new Properties();
            props.setProperty("log4j.rootLogger", "WARN, console");
            props.setProperty("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
            props.setProperty("log4j.appender.console.layout", "org.apache.log4j.PatternLayout");
            props.setProperty("log4j.appender.console.layout.ConversionPattern", "%-5p %c - %m%n");
            configureLog(props);
        }
    }

    public static Log makeLogger(String name) {
        return new Log4JLogger(name);
    }

    /**
     * Applies log4j properties (log4j.rootLogger, log4j.logger.*, log4j.appender.*) on top of the
     * current configuration.
     */
    public static void configureLog(Properties props) {
        PropertyConfigurator.configure(props);
    }
}
