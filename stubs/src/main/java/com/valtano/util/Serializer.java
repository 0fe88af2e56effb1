/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * Something that takes SAX events and writes them to an output.
 */
public interface Serializer {

    ContentHandler asContentHandler() throws IOException;

    OutputStream getOutputByteStream();

    Writer getOutputCharStream();

    void setOutputByteStream(OutputStream output);

    void setOutputCharStream(Writer output);

    void setResult(Result output);
}
