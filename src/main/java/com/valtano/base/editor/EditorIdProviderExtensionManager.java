package com.valtano.base.editor;

import com.valtano.base.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * You can register an extension of com.valtano.base.editorIdProviderExtension
 * in order to return the editor id associated with a node or file.
 * 
 *
 */
public class EditorIdProviderExtensionManager {

	private static final Logger LOG = LoggerFactory
			.getLogger(EditorIdProviderExtensionManager.class);
	
	public static final String EDITOR_ID_PROVIDER_EXTENSION_POINT = "com.valtano.base.editorIdProviderExtension";
	public static final String EDITOR_ID_PROVIDER_EXTENSION_POINT_CONFIGURABLE_ELEMENT = "editorIdProvider";
	public static final String ATTRIBUTE_CLASS = "class";
	public static final String ATTRIBUTE_NODE_TYPE = "nodeType";
	
	private Map<Integer, List<EditorIdProvider>> editorIdProvidersMap;
	/**
	 * Key for providers registered without a nodeType attribute; a nodeType of "-1" lands in the
	 * same list.
	 */
	private static final Integer NO_NODE_TYPE = -1;
	
	private static EditorIdProviderExtensionManager singleton = null;	
	
	/**
	 * Returns the EditorIdProviderExtensionManager singleton.
	 * 
	 * @return the EditorIdProviderExtensionManager singleton.
	 */
	public static EditorIdProviderExtensionManager getInstance() {
		// Created lazily on first call; extensions are loaded once, so later registry changes are
		// not seen.
		if (singleton == null) {
			singleton = new EditorIdProviderExtensionManager();
		}
		return singleton;
	}

	/**
	 * Constructor.
	 * Loads the configuration extensions for the extension point.
	 */
	private EditorIdProviderExtensionManager() {
		loadExtensions();
	}
	
	private void loadExtensions() {
		editorIdProvidersMap = new HashMap<Integer, List<EditorIdProvider>>();
		loadExtensions(editorIdProvidersMap);
	}
		
	/**
	 * Returns the list of EditorIdProvider extensions that are registered for the
	 * specified node type otherwise <code>null</code>.
	 * 
	 * @param nodeType
	 * @return the list of EditorIdProvider extensions that are registered for the
	 * specified node type otherwise <code>null</code>.
	 */
	public List<EditorIdProvider> getEditorIdProviders(int nodeType) {
		// Null when nothing was registered for the type; the list can also be empty when its
		// classes do not implement EditorIdProvider.
		return editorIdProvidersMap.get(nodeType);
	}
	
	/**
	 * Returns the list of EditorIdProvider that are registered for all
	 * node types otherwise <code>null</code>.
	 * 
	 * @return the list of EditorIdProvider that are registered for all
	 * node types otherwise <code>null</code>.
	 */
	public List<EditorIdProvider> getEditorIdProviders() {
		return editorIdProvidersMap.get(NO_NODE_TYPE);
	}
	
	/**
	 * Loads the extensions.
	 * @param editorIdProvidersMap
	 */
	private void loadExtensions(Map<Integer, List<EditorIdProvider>> editorIdProvidersMap) {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint point = registry
				.getExtensionPoint(EDITOR_ID_PROVIDER_EXTENSION_POINT);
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
				if (EDITOR_ID_PROVIDER_EXTENSION_POINT_CONFIGURABLE_ELEMENT
						.equals(configElementName)) {
					// Load the class
					try {
						int registeredNodeType = NO_NODE_TYPE;
						String nodeTypeStr = configElement.getAttribute(ATTRIBUTE_NODE_TYPE);
						if (nodeTypeStr != null) {
							try {
								// The attribute must be a plain decimal integer; an unparsable
								// value logs a warning and skips only this element.
								registeredNodeType = Integer.parseInt(nodeTypeStr);
							}
							catch (NumberFormatException e) {
								LOG.warn("Invalid registered node type " + nodeTypeStr + " in " + EDITOR_ID_PROVIDER_EXTENSION_POINT_CONFIGURABLE_ELEMENT + " extension point");
								continue;
							}
						}
						// The list goes into the map before the class is created, so a class of
						// the wrong type still leaves an empty list.
						List<EditorIdProvider> editorIdProviders = editorIdProvidersMap.get(registeredNodeType);
						if (editorIdProviders == null) {
							editorIdProviders = new ArrayList<EditorIdProvider>();					
							editorIdProvidersMap.put(registeredNodeType, editorIdProviders);
						}
						
						// Add the new EditorIdProvider instance extension to the list
						final Object instance = configElement
								.createExecutableExtension(ATTRIBUTE_CLASS);
						
						// Instances of other types are dropped without a message.
						if (instance instanceof EditorIdProvider) {
							editorIdProviders.add((EditorIdProvider) instance);
						}
					} catch (final CoreException e) {
						// Can't recover if a configuration in error - throw a runtime exception
						throw new RuntimeException(
								Messages.EditorIdProviderExtension_error, e);
					}

				}
			}
		}
	}

}
