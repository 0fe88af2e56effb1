package com.valtano.base.xquery;

import org.xml.sax.ContentHandler;

/**
 * Encapsulates an object that is used to remember input for a query, and to
 * allow it to be retrieved. It also allows it to be emitted rather than
 * (possibly) storing the data in memory.
 * 
 */
public interface RuntimeAdaptorStorage
{
    /**
     * Handler that receives the input to be remembered.
     */
    public ContentHandler getContentHandler();

    /**
     * Replays the remembered input into the given handler. Any exception may propagate.
     */
    public void emit(ContentHandler contentHandler) throws Exception;
}
