package com.valtano.base;

import java.time.OffsetDateTime;
import java.util.TimeZone;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Just a set of utility functions to overcome environment problems in order to support test cases.
 */

public class Environment {

    // This mode is specified during testing so we can control timestamps,
    // and printing so we can avoid screwing up test output
    protected static boolean _batchTestMode;

    protected static boolean _ignoreIncarnation;

    protected static boolean _specialTestPrint;

    // Counter used for the timestamps handed out in batch test mode
    public static long _testTimestamp;

    /**
     * Offset added to the batch-mode counter by getTimestamp when _useFutureTimestamp is set.
     */
    public static long   FUTURE_TIMESTAMP = 1703943352912L;
    public static boolean _useFutureTimestamp;

    protected static boolean _assumeWorkspaceEmpty;

    // Used for tests when we need to print dates and have them
    // always the same
    public static OffsetDateTime _testDateTime;

    public static final String TEST_TIME_ZONE = "America/Los_Angeles";

    static {
        // The instant is given in UTC and shifted into TEST_TIME_ZONE, so printed test dates do
        // not depend on the host's default zone. For example, 08:00Z becomes 00:00 at offset
        // -08:00.
        String testDate = "2007-02-26T08:00:00Z";

        OffsetDateTime odt = OffsetDateTime.parse(testDate);

        TimeZone testTimeZone = TimeZone.getTimeZone(TEST_TIME_ZONE);

        _testDateTime = odt.atZoneSameInstant(testTimeZone.toZoneId()).toOffsetDateTime();
    }

    /**
     * Only the mode flags are cleared. _testTimestamp and _testDateTime keep their values, so call
     * resetTimestamp to restart the counter.
     */
    public static void reset() {
        _ignoreIncarnation = false;
        _batchTestMode = false;
        _specialTestPrint = false;
        _assumeWorkspaceEmpty = false;
        _useFutureTimestamp = false;
    }

    public static void setBatchTestMode(boolean batchTestMode) {
        _batchTestMode = batchTestMode;
    }

    public static boolean isBatchTestMode() {
        return _batchTestMode;
    }

    public static boolean isIgnoreIncarnation() {
        return _ignoreIncarnation;
    }

    public static void setIgnoreIncarnation(boolean ignoreIncarnation) {
        _ignoreIncarnation = ignoreIncarnation;
    }

    public static boolean isSpecialTestPrint() {
        return _specialTestPrint;
    }

    public static void setSpecialTestPrint(boolean specialTestPrint) {
        _specialTestPrint = specialTestPrint;
    }

    public static void resetTimestamp() {
        _useFutureTimestamp = false;
        _testTimestamp = 0;
    }

    /**
     * The counter advances on every call, even outside batch mode. In batch mode the first call
     * after resetTimestamp returns 1, or FUTURE_TIMESTAMP + 1 when future timestamps are on.
     */
    public static long getTimestamp() {
        _testTimestamp++;
        if (_batchTestMode) {
            if (_useFutureTimestamp) {
                return _testTimestamp + FUTURE_TIMESTAMP;
            }
            return _testTimestamp;
        }

        return System.currentTimeMillis();
    }

    public static boolean isAssumeWorkspaceEmpty() {
        return _assumeWorkspaceEmpty;
    }

    public static void setAssumeWorkspaceEmpty(boolean assumeWorkspaceEmpty) {
        _assumeWorkspaceEmpty = assumeWorkspaceEmpty;
    }

    public static boolean isTalendStudio() {
        Bundle rb = Platform.getBundle("org.talend.core");
        if (rb != null) {
            return true;
        }
        return false;
    }

    /**
     * Determine whether Talend Studio is running in command line mode, using the {@code eclipse.commands}
     * property of the {@code org.talend.core} bundle context.
     *
     * @return true if Talend is in command line mode
     */
    public static boolean isTalendCommandLine() {
        if (!isTalendStudio()) {
            return false;
        }

        // isTalendStudio has just found this bundle, so rb is not null here.
        Bundle rb = Platform.getBundle("org.talend.core");
        BundleContext configuratorBundleContext = rb.getBundleContext();
        if (configuratorBundleContext != null) {
            String commands = configuratorBundleContext.getProperty("eclipse.commands");
            if (commands != null) {
                // check properties
                if (commands.contains("-application") &&
                        commands.contains("org.talend.commandline.CommandLine")) {

                    return true;
                }
            }
        }

        return false;
    }
}
