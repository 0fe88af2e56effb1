package com.valtano.base;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contains methods that are common to the runtime plugin and the editor plugin.
 */
public interface AppCommon extends AppErrorHandler {
    /* Possible values for showWaitCursorWhile, can be ORed together */
    public static int WAIT_SUP_DIRTY_MARKING = 1;
    /**
     * Interface fields are implicitly static and final, so these act as constants without the
     * keyword. Each value is a separate power of two, so options combine with | and are tested
     * with &. WAIT_DEPENDENCY_VALIDATION uses 128, so a new flag needs 256 to avoid clashing with
     * an existing bit.
     */
    public static int WAIT_SUP_GUI_UPDATE = 2;
    public static int WAIT_SUP_MAIN_NODE_REFRESH = 4;
    public static int WAIT_IGNORE_UNDO_REDO = 8;
    /* allow cancel of progress dialog */
    public static int WAIT_ALLOW_CANCEL = 16;
    public static int WAIT_IGNORE_PROGRESS_MONITORS = 32;
    /* Run the runnable in the same thread, do not create a new one */
    public static int WAIT_RUN_SAME_THREAD = 64;
    public static int WAIT_DEPENDENCY_VALIDATION = 128;

    /** Find out if the model is being updated. */
    boolean isSuppressGuiUpdate();

    /** See of we are suppressing main node refreshes */
    boolean isSuppressMainNodeRefresh();

    /** See of we are suppressing the marking of dirty flags */
    boolean isSuppressMarkingDirty();

    /** see if we are suppressing undo/redo */
    boolean isIgnoreUndoRedo();

    String getVersion();

    /**
     * This form takes no options argument. Callers that need cancel, same-thread execution or
     * suppression must use the overload that takes flags.
     */
    void showWaitCursorWhile(Runnable runner);

    /**
     * Execute something, and show wait cursor while it is executing
     * 
     * @param runner
     *            the runnable to use of the work
     * @param options
     *            - zero or more of the values indicated in this interface
     */
    void showWaitCursorWhile(Runnable runner, int options);

    /**
     * Generic wrapper for doing work.
     * 
     * @param runner
     * @param options
     */
    void doWaitOptions(Runnable runner, int options);

    /**
     * Same as {@link #showWaitCursorWhileProgress(Runnable, String, int)} but should be the normal usage as you
     * must surround long (durations) operations with a progress monitor
     * 
     * @param runner
     * @param message
     */

    void showWaitCursorWhileProgress(Runnable runner, String message);

    /**
     * To be used when the user clicks on cancel on a GUI there is no point in continuing with the process.
     * 
     * @param runner
     * @param message
     * @param options
     */
    void showWaitCursorWhileProgress(Runnable runner, String message, int options);

    /**
     * Returns a progress monitor that is running a a modal dialog
     */
    IProgressMonitor getModalProgressMonitor();

    /**
     * Put up the topic specified by the helpId.
     */
    public void showHelpContext(String helpId);

    /**
     * Show a question with Yes/No options. Question demands a yes or a no.
     * 
     * @param title
     * @param message
     * @return TRUE if Yes is selected, FALSE if No is selected.
     */
    boolean showQuestion(String title, String message);

    /**
     * Show a custom set of buttons.
     * 
     * @param title
     * @param message
     * @param buttonLabels
     *            inidicates the options.
     * @param defaultButtonIndex
     *            indicates the button that is pressed by the ENTER key.
     * @return The index of the button chosen
     */
    public int showQuestion(String title, String message, String[] buttonLabels, int defaultButtonIndex);
}
