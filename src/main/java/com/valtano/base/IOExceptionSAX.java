package com.valtano.base;

import java.io.IOException;

import org.xml.sax.SAXException;

public class IOExceptionSAX extends IOException {
    // SAXException cannot be derived from IOException, but we need
    // to throw one
    public IOExceptionSAX(SAXException e) {
        // No message is given, so getMessage() is null. The original SAXException is available
        // through getCause().
        initCause(e);
    }
}
