package com.valtano.base.xquery;

/**
 * XQuery specific implementation of the CompileContext interface 
 */
public class XQueryCompileContext implements CompileContext
{

    /**
     * Null until setQueryString is called.
     */
    private String _queryString;

    public void setQueryString(String queryString)
    {
        this._queryString = queryString;
    }

    /**
     * @return the query string, or null if it has not been set
     */
    public String toString()
    {
        // Returns the query text so logs and messages show the query itself.
        return _queryString;
    }

}
