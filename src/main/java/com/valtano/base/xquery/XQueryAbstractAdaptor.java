package com.valtano.base.xquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptor interface to the different XQuery processors used for this project.
 */
public abstract class XQueryAbstractAdaptor
{

    private final static Logger _log = LoggerFactory
                                             .getLogger(XQueryAbstractAdaptor.class);

    /**
     * Map of runtime support classes used by the xquery internals. This needs to
     * be available so that it is put onto the path so that the runtimesupport
     * classes can be loaded.
     */
    protected Map<String, Class> _runtimeSupportMap = new HashMap<String, Class>();
    /**
     * Subclasses read this flag; setOptimize only records it.
     */
    protected boolean            _optimize;
    /**
     * Only stored and returned here.
     */
    private boolean            _eagerEvaluation;

    /**
     * Returns the transformer factory to be used with this adaptor, or null if
     * there is none.
     */
    public TransformerFactory getTransformerFactory()
    {
        // Default: no transformer factory.
        return null;
    }

    /**
     * Returns the XQuery language feature key (in JAXP parlance) which should be
     * set to false in order to distinguish between different versions of
     * the XQuery language, or null if there is none.
     */
    public String getVersionWarningFeatureKey()
    {
        return null;
    }

    /**
     * If true, the query should be optmized so as to remove different errors
     * which would otherwise occur at runtime; if false, the query should be
     * unoptimized so that almost all errors occur at runtime and none at compile
     * time
     */
    public void setOptimize(boolean on)
    {
        this._optimize = on;
    }

    /**
     * Add a runtime support class to the internal support map
     * 
     * @param runtimeSupport
     */
    public void addRuntimeSupportClass(Class runtimeSupport)
    {
        // Keyed by fully qualified name, so adding a class with the same name replaces the earlier
        // one.
        _runtimeSupportMap.put(runtimeSupport.getName(), runtimeSupport);
    }

    /**
     * Get a runtime support class from the internal map
     * 
     * @param className
     *            full qualified class name of the runtime support class to be
     *            returned
     * @return class of the runtime support which has been requested
     */
    public Class getRuntimeSupport(String className)
    {
        // Null when no class of that name was added.
        return _runtimeSupportMap.get(className);
    }

    /**
     * Returns the object used by this adaptor to remember input and to allow it
     * to be retrieved.
     * 
     */
    public RuntimeAdaptorStorage getStorage(CompileContext cc)
    {
        // Default: no storage.
        return null;
    }

    /**
     * Returns whether or not this implementation supports column numbers for
     * error messages.
     */
    public boolean isSupportsColumnNumber()
    {
        return false;
    }

    /**
     * Returns whether or not this implementation supports line numbers for error
     * messages.
     */
    public boolean isSupportsLineNumber()
    {
        // By default line numbers are claimed but column numbers are not.
        return true;
    }

    /**
     * @param executionContext
     * @return compileContext for the XQuery compiler
     */
    public CompileContext createCompileContext(ExecutionContext executionContext)
    {
        // Default returns null. Adaptors that compile must supply their own context.
        return null;
    }

    /**
     * Compile the query so it is ready for execution. This is an optional step.
     */
    public void compile(CompileContext cc, ExecutionContext executionContext,
            String query, ErrorListener errorListener)
    {
    }

    /**
     * Do everything to set up for the input <data/> before body of processing
     */
    public RuntimeAdaptorStorage storeInput(
            ExecutionContext executionContext, CompileContext cc, RuntimeAdaptorStorage storage) throws Exception
    {
        // Default stores nothing and returns null.
        return null;
    }

    /**
     * Execute the query.
     */
    public void executeQuery(ExecutionContext executionContext, CompileContext cc, 
            RuntimeAdaptorStorage storage,
            ErrorListener errorListener) throws Exception
    {
    }

    /**
     * Converts an expression result to a string; null gives "null".
     */
    public String valueToString(Object value)
    {
        String ret;

        if (value != null)
        {
            // A null value gives the four-letter text "null", not a null reference.
            ret = value.toString();
        }
        else
        {
            ret = "null";
        }
        return ret;
    }

    /**
     * @param result
     * @return result as List
     */
    public List sequenceToList(Object result)
    {
        // Default ignores the result and returns a new empty list each time.
        return new ArrayList();
    }

    
    /**
     * @return Returns the eagerEvaluation.
     */
    public boolean isEagerEvaluation()
    {
        return _eagerEvaluation;
    }

    
    /**
     * @param eagerEvaluation The eagerEvaluation to set.
     */
    public void setEagerEvaluation(boolean eagerEvaluation)
    {
        this._eagerEvaluation = eagerEvaluation;
    }

}
