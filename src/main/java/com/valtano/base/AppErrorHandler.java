package com.valtano.base;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;

/**
 * Both GUI editors and BaseCommandLine implement this interface. Callers must not assume a dialog
 * appears, because the command line only logs.
 */
public interface AppErrorHandler {

    /** 
     * Provides a status logger that can be used or passed around. This needed because sometimes log isn't readily
     * available (like in Generator)
     */
    ILog getLog();

    /**
     * Displays the message in alert form - silent display.
     * 
     * @param message
     */
    void showMessage(String shellTitle, String message);

    void showError(Throwable ex);

    void showError(Throwable ex, boolean showBugReportButton);

    /**
     * Shows the stack trace of an exception in a view that has browsing capabilities. The traceMessage parameter is a
     * summary or message as to what the stack trace corresponds to.
     * 
     * @param traceMessage
     * @param t
     */
    void showErrorInView(String traceMessage, Throwable t);

    void showError(String customMsg, Throwable e);

    void showError(String message);

    void showError(IStatus status);

    /**
     * The message type may be ignored; BaseCommandLine drops it and logs the text as an error.
     */
    void showError(String string, int messageTypeError);

    void showWarning(String msg);

    void showInfo(String title, String summary);
}
