package com.valtano.base;

import org.eclipse.core.runtime.IStatus;

/**
 * A status used by an execution a particular activity that can contain multiple
 * individual status values.
 */

public interface BaseExecutionStatus extends IStatus
{
    /**
     * Zero, the same value as IStatus.OK.
     */
    public static final int STATUS_OK = 0;
    
    // Constants for the activity causing the execution
    public static final int ACT_MAP_EXEC = 1;

    /**
     * Activity codes are distinct bits (1, 2, 4), so one int can carry several. For example, open
     * plus activation is 6.
     */
    public static final int ACT_OPEN = 2;

    public static final int ACT_ACTIVATION = 4;
    
    public int getOverallSeverity();
    
    /**
     * Add the indicated status
     * @param status
     */
    public void add(BaseExecutionStatus status);
    
    /**
     * Set the causing activity.
     * @param activity
     */
    public void setCausingActivity(int activity);

    public int getCausingActivity();
    
    /**
     * Remove one of the activities
     * @param activity
     */
    public void removeCausingActivity(int activity);
    
    public String debugSummary();
}
