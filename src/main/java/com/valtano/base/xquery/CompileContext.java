package com.valtano.base.xquery;

/**
 * This context object contains all of the state information for the XQuery
 * compiler. This context is returned by the compiler, and is set for all
 * subsequent operations (execute, emit,...). The advantage of this is that the
 * code doing the control only needs to be aware of the compiler, not the query.
 */
public interface CompileContext
{
    /**
     * Redeclared so implementations say what it returns. XQueryCompileContext returns the query
     * text.
     */
    public String toString();
}
