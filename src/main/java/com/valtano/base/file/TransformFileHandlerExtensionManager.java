/*
 * Discovers file handlers contributed to an Eclipse extension point, instantiates them once when
 * the shared instance is first requested, and routes per-file queries to whichever handler claims
 * a file. Loading reads each contribution's transformFileHandler elements and keeps only objects
 * implementing the handler interface. Every query goes through one selection routine, so
 * isExternal, isDeleted and getExternalHandler agree on the handler chosen for a file.
 */
package com.valtano.base.file;

import com.valtano.base.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformFileHandlerExtensionManager
{
    private static final Logger LOG = LoggerFactory.getLogger(
        TransformFileHandlerExtensionManager.class);

    public static final String TRANSFORM_FILE_HANDLER_EXTENSION_POINT = "com.valtano.base.transformFileHandlerExtension";

    public static final String TRANSFORM_FILE_HANDLER_EXTENSION_POINT_CONFIGURABLE_ELEMENT = "transformFileHandler";

    public static final String ATTRIBUTE_CLASS = "class";

    /**
     * Filled only by loadExtensions during construction; its order is the registry's contribution
     * order, which decides ties between claiming handlers.
     */
    private List<TransformFileHandler> handlers;

    private static TransformFileHandlerExtensionManager singleton = null;

    public static TransformFileHandlerExtensionManager getInstance()
    {
        if (singleton == null)
        {
            // If loading throws, this assignment never happens, so the next call repeats the whole
            // extension scan.
            singleton = new TransformFileHandlerExtensionManager();
        }

        return singleton;
    }

    private TransformFileHandlerExtensionManager()
    {
        loadExtensions();
    }

    public boolean isExternal(IFile file)
    {
        if (getHandlerToBeUsed(file) != null)
        {
            return true;
        }

        return false;
    }

    public boolean isDeleted(IFile file)
    {
        TransformFileHandler handler = getHandlerToBeUsed(file);
        // A file that no handler claims counts as not deleted.
        return (handler != null) ? handler.isDeleted(file) : false;
    }

    public TransformFileHandler getExternalHandler(IFile file)
    {
        return getHandlerToBeUsed(file);
    }

    // A default handler is only used when no other handler claims the file
    private TransformFileHandler getHandlerToBeUsed(IFile file)
    {
        TransformFileHandler theHandler = null;
        for (TransformFileHandler handler : handlers)
        {
            if (handler.isExternal(file))
            {
                // The first claiming handler is taken, then any later non-default claimer replaces
                // it: with claimers [A default, B, C] the result is C; with [A, B default] it
                // stays A.
                if ((theHandler == null) || !handler.isDefaultHandler(file))
                {
                    theHandler = handler;
                }
            }
        }

        return theHandler;
    }

    private void loadExtensions()
    {
        handlers = new ArrayList<TransformFileHandler>();

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(
            TRANSFORM_FILE_HANDLER_EXTENSION_POINT);
        // Without the extension point the list stays empty, so every file is reported as not
        // external and not deleted.
        if (point == null)
        {
            return;
        }

        IExtension[] extensions = point.getExtensions();

        for (IExtension ext : extensions)
        {
            IConfigurationElement[] configurableElements = ext.getConfigurationElements();
            for (IConfigurationElement configElement : configurableElements)
            {
                String configElementName = configElement.getName();
                if (TRANSFORM_FILE_HANDLER_EXTENSION_POINT_CONFIGURABLE_ELEMENT.equals(
                    configElementName))
                {
                    try
                    {
                        Object instance = configElement.createExecutableExtension(
                            ATTRIBUTE_CLASS);
                        // Contributed classes that do not implement the handler interface are
                        // skipped without any message.
                        if (instance instanceof TransformFileHandler)
                        {
                            handlers.add((TransformFileHandler)instance);
                        }
                    }
                    catch (CoreException e)
                    {
                        // One failing contribution aborts loading entirely, and this exception
                        // escapes from the constructor and thus from getInstance.
                        throw new RuntimeException(
                            Messages.TransformFileHandlerExtension_error, e);
                    }
                }
            }
        }
    }
}
