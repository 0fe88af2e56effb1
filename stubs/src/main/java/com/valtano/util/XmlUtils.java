/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML text helpers.
 */
public class XmlUtils {

    public static final Attributes EMPTY_ATTR = new AttributesImpl();

    /**
     * Escapes the markup characters, and the white space that attribute values would otherwise
     * lose, as references.
     */
    public static String escapeString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '\'': sb.append("&apos;"); break;
            case '"': sb.append("&quot;"); break;
            case '\n': sb.append("&#10;"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append("&#9;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The bytes of an input source: its byte stream, its character stream as UTF-8, or what its
     * system id names.
     */
    public static InputStream inputStreamFromInputSource(InputSource input) throws IOException {
        if (input.getByteStream() != null) {
            return input.getByteStream();
        }
        Reader reader = input.getCharacterStream();
        if (reader != null) {
            StringWriter sw = new StringWriter();
            reader.transferTo(sw);
            return new ByteArrayInputStream(sw.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (input.getSystemId() == null) {
            throw new IOException("The input source has no stream and no system id");
        }
        return new URL(input.getSystemId()).openStream();
    }
}
