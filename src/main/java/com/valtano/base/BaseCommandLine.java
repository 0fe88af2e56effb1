/*
 * Base for command-line tools that run without a GUI. It meets the error-handler contract by
 * sending every error, warning and info call to console loggers instead of dialogs. Construction
 * registers a platform log listener so platform log entries are echoed too, and dispose removes it
 * and closes the runtime. During argument processing, the subclass's createRuntime runs right
 * after the parent's parsing, and then the optional -log flag sets up console logging for that
 * runtime.
 */
package com.valtano.base;

import com.valtano.util.AbstractCommandLine;

import org.apache.commons.cli.Option;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for functions that need to run without a GUI.
 */
public abstract class BaseCommandLine extends AbstractCommandLine implements AppErrorHandler {
    private static final Logger _log = LoggerFactory.getLogger(BaseCommandLine.class);

    public static final String OPT_LOG = "log";

    protected AppRuntime _runtime;

    /**
     * Echoes platform log entries that pass BaseUtils.filterLogReport. WARNING severity goes to
     * warning, and every other severity, including info, goes to error together with the status
     * exception.
     */
    protected ILogListener _logListener = new ILogListener() {
        @Override
        public void logging(IStatus status, String pluginId) {
            if (!BaseUtils.filterLogReport(status, pluginId, null)) {
                return;
            }
            if (status.getSeverity() == IStatus.WARNING) {
                warning(status.getMessage());
            } else {
                error(status.getMessage(), status.getException());
            }
        }
    };

    public BaseCommandLine() {
        // Log all messages to the standard console
        Platform.addLogListener(_logListener);
    }

    /**
     * Must pair with the constructor, since the listener stays registered with the platform log
     * until removed here. _runtime is still null if createRuntime never assigned it.
     */
    public void dispose() {
        Platform.removeLogListener(_logListener);
        if (_runtime != null) {
            _runtime.close();
        }
        _log.info(Messages.BaseCommandLine_Finished);
    }

    @Override
    protected void preRuntimeProcessCommandLine(String[] args) throws Exception {
        super.preRuntimeProcessCommandLine(args);
        // The runtime is created before -log is handled because logConsole is passed _runtime.
        createRuntime();
        // -log alone shows all the log messages
        if (_commandLine.hasOption(OPT_LOG)) {
            try {
                // The option's argument is optional, so a bare -log uses "all". A failure is
                // reported as an error and processing continues.
                LoggerSupport.logConsole(_commandLine.getOptionValue(OPT_LOG, "all"), _runtime);
            } catch (RuntimeException e) {
                error(Messages.BaseCommandLine_ErrorProcessingLog, e);
            }
        }
    }

    @SuppressWarnings("static-access")
    @Override
    protected void setupOptions() {
        super.setupOptions();

        Option option =
                new Option(OPT_LOG, null, true, Messages.BaseCommandLine_PrintLogMessages);
        option.setArgName("content"); //$NON-NLS-1$
        option.setOptionalArg(true);
        _options.addOption(option);
    }

    protected abstract void createRuntime();

    @Override
    public ILog getLog() {
        return null;
    }

    @Override
    public void showErrorInView(String traceMessage, Throwable t) {
        error(traceMessage, t);
    }

    @Override
    public void showError(Throwable ex, boolean showCopyBugReportToClipboardButton) {
        // The bug report flag is ignored because a console has no button to show.
        showError(ex);
    }

    @Override
    public void showError(Throwable ex) {
        error(Messages.BaseCommandLine_UnexpectedException, ex);
    }

    @Override
    public void showError(String customMsg, Throwable e) {
        error(customMsg, e);
    }

    @Override
    public void showError(IStatus status) {
        // The whole status text is logged, not just its message.
        error(status.toString());
    }

    @Override
    public void showError(String string) {
        error(string);
    }

    @Override
    public void showError(String string, int messageTypeError) {
        // The message type is not used on the command line
        error(string);
    }

    @Override
    public void showInfo(String title, String content) {
        _log.info(content);
    }

    @Override
    public void showMessage(String shellTitle, String output) {
        _log.info(output);
    }

    @Override
    public void showWarning(String msg) {
        warning(msg);
    }
}
