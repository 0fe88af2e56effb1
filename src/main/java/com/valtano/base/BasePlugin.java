package com.valtano.base;

import java.util.Hashtable;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The main plugin class to be used in the desktop.
 */
public class BasePlugin extends Plugin
{
	public static String ID = BasePlugin.class.getPackage().getName();

	private static BasePlugin plugin;

	/**
	 * Set in start() and cleared in stop(). getAppEditor() treats null as not running.
	 */
	private static BundleContext _context;

	private ServiceRegistration _editorService;

	public static AppEditor getAppEditor()
	{
		// This is null when shutdown
		if (_context == null) {
			return null;
		}
		// Looked up by interface name, the same name registerEditor() registers under.
		ServiceReference sr = _context.getServiceReference(AppEditor.class
				.getName());
		if (sr == null) {
			return null;
		}
		else {
			AppEditor editor = null;
			if (sr != null) {
				editor = (AppEditor) _context.getService(sr);
			}
			return editor;
		}
	}

	public void registerEditor(AppEditor editor)
	{
		// Only valid between start() and stop(). Otherwise _context is null and this throws
		// NullPointerException.
		_editorService = _context.registerService(AppEditor.class.getName(),
				editor, new Hashtable());
	}

	public void unregisterEditor()
	{
		if (_editorService != null) {
			_editorService.unregister();
		}
		_editorService = null;
	}

	/**
	 * The constructor.
	 */
	public BasePlugin()
	{
		super();
		// Set at construction, so getDefault() is non-null even before start(); stop() clears it.
		plugin = this;
	}

	/**
	 * This method is called upon plug-in activation.
	 *
	 * @param context
	 *            - this bundle's context
	 * @exception Exception
	 *                if this method fails to set up the plug-in
	 */
	public void start(BundleContext context) throws Exception
	{
		_context = context;
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped.
	 *
	 * @param context
	 *            - this bundle's context
	 * @exception Exception
	 *                if this method fails to shut down the plug-in
	 */
	public void stop(BundleContext context) throws Exception
	{
		super.stop(context);
		plugin = null;
		_context = null;
	}

	/**
	 * Returns the shared instance.
	 *
	 * @return - the default <code>BasePlugin</code> instance.
	 */
	public static BasePlugin getDefault()
	{
		return plugin;
	}

}
