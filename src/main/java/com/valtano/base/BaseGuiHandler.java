package com.valtano.base;

/**
 * Temporary interface for supporting both Eclipse and SWT main objects,
 * must be implemented
 */
public interface BaseGuiHandler
{
    /**
     * A base node will use this to put its information in a properties view
     */
    public Object getWorkbenchAdapter();

    /**
     * Called when the main object is closing
     */
    public void close();

}
