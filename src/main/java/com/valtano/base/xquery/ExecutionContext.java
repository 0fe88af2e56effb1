package com.valtano.base.xquery;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * This interface defines the callbacks used when executing an XQuery.
 */
public interface ExecutionContext
{

    /**
     * Reference to a ContentHandler (or SAX equivalent) that is used to emit the
     * result of the query.
     */
    Result getAdaptorResult();

    /**
     * This is called any time an exception is thrown, it can also be called for
     * errors detected at compile time.
     * 
     * @param cc
     *            The compile context of the query that was being processed
     * @param t
     *            The exception to report
     */
    void compileExceptionOrError(CompileContext cc, Throwable t);

    /**
     * This method parses and generates the input for the transformation. The
     * contentHandler passed in is used to handle SAX events. This is hooked up
     * to the mechanism used in the runtime adapter.
     * 
     * @param contentHandler
     *            {code}ContentHandler{/code} used to handle the SAX Events.
     * @return true of the document was parsed and handed off to the
     *         adaptorStorage for further processing. false if there was an
     *         exception. The adaptor storage might want to do this work if it
     *         can avoid actually doing the parsing (for instance if the value
     *         to be stored was determined to be identical to something
     *         previously stored).
     */
    boolean parseDocument(ContentHandler contentHandler,
            RuntimeAdaptorStorage storage);

}
