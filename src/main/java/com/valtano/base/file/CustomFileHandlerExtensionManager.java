package com.valtano.base.file;

import com.valtano.base.Messages;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * You can register an extension of {@link #CUSTOM_FILE_HANDLER_EXTENSION_POINT}
 * in order to tell whether a file is handled by a custom file handler.
 * 
 *
 */
public class CustomFileHandlerExtensionManager {

	private static final Logger  LOG                                                        = LoggerFactory
		                                                                                            .getLogger(CustomFileHandlerExtensionManager.class);

	public static final String   CUSTOM_FILE_HANDLER_EXTENSION_POINT                       = "com.valtano.base.customFileHandlerExtension";
	public static final String   CUSTOM_FILE_HANDLER_EXTENSION_POINT_CONFIGURABLE_ELEMENT  = "customFileHandler";
	public static final String   ATTRIBUTE_CLASS                                           = "class";

	private List<CustomFileHandler>        handlers;

	private static CustomFileHandlerExtensionManager   singleton = null;

	/**
	 * Returns the CustomFileHandlerExtensionManager singleton.
	 * 
	 * @return the CustomFileHandlerExtensionManager singleton.
	 */
	public static CustomFileHandlerExtensionManager getInstance()
	{
		// Created lazily on first call; handlers are loaded once, in registry order.
		if (singleton == null) {
			singleton = new CustomFileHandlerExtensionManager();
		}
		return singleton;
	}

	/**
	 * Constructor.
	 * Loads the configuration extensions for the extension point.
	 */
	private CustomFileHandlerExtensionManager()
	{
		loadExtensions();
	}

	/**
	 * Returns true on a custom file that is handle by this handler 
	 * otherwise false.
	 * 
	 * @param file
	 * @return true on a custom file that is handle by this handler 
	 * otherwise false.
	 */
	public boolean isHandled(IFile file) {
		// True if any registered handler accepts the file, false when none are registered.
		Iterator<CustomFileHandler> iterator = handlers.iterator();
		while (iterator.hasNext()) {
			CustomFileHandler customFileHandler = iterator.next();
			if (customFileHandler.isHandled(file)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true on a custom file that is handle by this extended handler 
	 * otherwise false.
	 * 
	 * @param file
	 * @return true on a custom file that is handle by this extended handler 
	 * otherwise false.
	 */
	public boolean hasExtendedHandler(IFile file) {
		Iterator<CustomFileHandler> iterator = handlers.iterator();
		while (iterator.hasNext()) {
			CustomFileHandler handler = iterator.next();
			// A plain handler accepting the file does not end the search; only an extended one
			// counts.
			if (handler.isHandled(file) && handler instanceof ExtendedCustomFileHandler) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the extended custom file handler that can handle the specified file otherwise 
	 * <code>null</code>.
	 * 
	 * @param file
	 * @return the extended custom file handler that can handle the specified file otherwise 
	 * <code>null</code>.
	 */
	public ExtendedCustomFileHandler getExtendedHandler(IFile file) {
		// Handlers are checked in load order, and the first extended handler that accepts the file
		// wins even if others also accept it.
		Iterator<CustomFileHandler> iterator = handlers.iterator();
		while (iterator.hasNext()) {
			CustomFileHandler handler = iterator.next();
			if (handler.isHandled(file) && handler instanceof ExtendedCustomFileHandler) {
				return (ExtendedCustomFileHandler) handler;
			}
		}
		return null;
	}

	/**
	 * Loads the extensions.
	 */
	private void loadExtensions()
	{
		// Created before the registry lookup so the query methods see an empty list rather than
		// null when the extension point is absent.
		handlers = new ArrayList<CustomFileHandler>();

		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint point = registry
			.getExtensionPoint(CUSTOM_FILE_HANDLER_EXTENSION_POINT);
		if (point == null) {
			// no extension point - nothing to do
			return;
		}

		// A CoreException from any element stops the load and escapes getInstance(), leaving
		// singleton unset so the next call tries again.
		for (final IExtension ext : point.getExtensions()) {
			for (final IConfigurationElement configElement : ext
				.getConfigurationElements()) {

				final String configElementName = configElement.getName();
				if (CUSTOM_FILE_HANDLER_EXTENSION_POINT_CONFIGURABLE_ELEMENT
					.equals(configElementName)) {
					// Load the class
					try {
						// Add the new CustomFileHandler instance extension to the list
						final Object instance = configElement
							.createExecutableExtension(ATTRIBUTE_CLASS);

						// Classes that do not implement CustomFileHandler are dropped without a
						// message.
						if (instance instanceof CustomFileHandler) {
							handlers.add((CustomFileHandler) instance);
						}
					}
					catch (final CoreException e) {
						// Can't recover if a configuration in error - throw a runtime exception
						throw new RuntimeException(
							Messages.CustomFileHandlerExtension_error, e);
					}
				}
			}
		}
	}
}
