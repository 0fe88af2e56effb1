/*
 * Unchecked exception for a failed paste, carrying a numeric reason, an optional node that places
 * the failure in its message, and flags for showing it to the user or silently dropping the paste.
 * Wrapping another PasteException copies that exception's show-user flag.
 */
package com.valtano.base;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasteException extends RuntimeException
{
    private static final Logger _log = LoggerFactory.getLogger(PasteException.class);

    protected boolean           _showUser;
    protected boolean           _silentlyOmitPaste;

    public static final int UNSPECIFIED = 0;

    public static final int DECLINED_MAIN_NODE_CREATION = 1;

    /**
     * Marks where reason codes above the ones defined here (0 and 1) begin.
     */
    protected static final int FIRST_USER_REASON = 100;

    protected int               _reason;

    protected BaseNode          _node;

    public static final boolean SHOW_USER           = true;

    public PasteException()
    {
        super();
    }

    public PasteException(String message)
    {
        super(message);
        _reason = 0;
    }

    public PasteException(String message, Throwable cause)
    {
        this(message);
        setupCause(cause);
    }

    /**
     * Unlike the message constructors, this leaves the message null and the reason at 0.
     */
    public PasteException(Throwable cause)
    {
        setupCause(cause);
    }

    public PasteException(String message, boolean showUser)
    {
        this(message);
        setShowUser(showUser);
    }

    public PasteException(int reason, String message)
    {
        this(message);
        _reason = reason;
    }

    public PasteException(int reason, BaseNode node, String message)
    {
        this(reason, message);
        _node = node;
    }

    protected void setupCause(Throwable cause)
    {
        // initCause works only once and only when no cause went to the superclass constructor,
        // which holds for every constructor here.
        initCause(cause);
        // If the wrapped exception is a PasteException, then
        // use the "showUser" setting from it
        if (cause instanceof PasteException)
        {
            PasteException peCause = (PasteException)cause;
            setShowUser(peCause.isShowUser());
        }
    }
    
    public boolean isShowUser()
    {
        return _showUser;
    }

    public void setShowUser(boolean showUser)
    {
        _showUser = showUser;
    }

    public boolean isSilentlyOmitPaste()
    {
        return _silentlyOmitPaste;
    }

    public void setSilentlyOmitPaste(boolean silentlyOmitPaste)
    {
        _silentlyOmitPaste = silentlyOmitPaste;
    }

    public BaseNode getNode()
    {
        return _node;
    }

    public void setNode(BaseNode argNode)
    {
        _node = argNode;
    }

    public int getReason()
    {
        return _reason;
    }

    public void setReason(int argReason)
    {
        _reason = argReason;
    }

    /**
     * With a node, the message is bound into the Messages template together with the node's
     * identifying path. Without one, it is the plain message.
     */
    public String getMessage()
    {
        if (_node != null)
        {
            return NLS.bind(Messages.PasteException_atPath,
                    super.getMessage(), _node.getIdentifyingPath());
        }
        else
        {
            return super.getMessage();
        }
    }
}
