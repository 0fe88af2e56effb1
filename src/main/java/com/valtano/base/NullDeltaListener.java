/*
 * An IDeltaListener that only logs tree changes at debug level and reports no main node, shared
 * through one static instance.
 */
package com.valtano.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullDeltaListener implements IDeltaListener
{
    private static final Logger _log = LoggerFactory.getLogger(NullDeltaListener.class);
    
    protected static final NullDeltaListener soleInstance = new NullDeltaListener();

    public static NullDeltaListener getSoleInstance()
    {
        return soleInstance;
    }

    public void add(BaseNode node, int index)
    {
        // The guard avoids building the message string when debug logging is off.
        if (_log.isDebugEnabled())
        {
            _log.debug("add: " + node + " index: " + index);
        }
    }

    public void change(BaseNode node)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("change: " + node);
        }
    }

    public void refresh(BaseNode node)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("refresh: " + node);
        }
    }

    public void remove(BaseNode parentNode, BaseNode node)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("delete: " + node);
        }
    }

    public BaseNode getMainNode()
    {
        // There is no main node.
        return null;
    }

}
