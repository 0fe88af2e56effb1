/*
 * Callbacks through which SaxMultiLevelDelegate reports each node it opens or closes.
 */
package com.valtano.base;

import java.io.IOException;

import org.xml.sax.SAXException;

public interface SaxMultiLevelEvents
{
    /**
     * Called after the node is pushed, outermost unopened ancestor first.
     */
    public void doStartElem(BaseNode elem) throws IOException, SAXException;

    /**
     * Called after the node is popped, deepest node first.
     */
    public void doEndElem(BaseNode elem) throws IOException, SAXException;
}
