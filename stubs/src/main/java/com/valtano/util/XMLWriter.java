/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.util.Set;

/**
 * The XML writer's settings.
 */
public class XMLWriter {

    /**
     * For tests: names of attributes whose values are written as a placeholder. Null writes all.
     */
    public static Set<String> _testSuppressAttributeValueSet;
}
