/*
 * Stand-in for the maker's library, which cannot be had: written from the calls in com.valtano.base,
 * called members only.
 */
package com.valtano.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;

/**
 * Bean information of a class through the JavaBeans Introspector, which also finds a class's
 * XxxBeanInfo.
 */
public class BeanInfoFactory {

    /**
     * The bean information, or null when the class cannot be introspected.
     */
    public static BeanInfo getBeanInfo(Class cls) {
        try {
            return Introspector.getBeanInfo(cls);
        } catch (IntrospectionException e) {
            return null;
        }
    }
}
