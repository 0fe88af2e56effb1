/*
 * Callback for a boolean outcome, where OK is true and CANCELED false.
 */
package com.valtano.base;

public interface PropertyResultListener
{
    public final static boolean OK       = true;
    public final static boolean CANCELED = false;

    public void result(boolean okOrCancel);
}
