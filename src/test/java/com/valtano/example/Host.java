package com.valtano.example;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts Equinox once per JVM with Atomos in class-path mode, on a fresh temporary workspace:
 * every jar or folder on the class path that is a bundle becomes one, com.valtano.base among them.
 */
public class Host
{
	/**
	 * Started before the rest, in this order: a wrong order fails the workspace for good.
	 */
	private static final String[] FIRST = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.jobs", "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences",
			"org.eclipse.core.contenttype", "org.eclipse.core.runtime" };

	private static Framework _framework;

	private static File _workspace;

	public static synchronized BundleContext start() throws Exception
	{
		if (_framework != null)
			return _framework.getBundleContext();
		File dir = Files.createTempDirectory("valtano-host").toFile();
		_workspace = new File(dir, "workspace");
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.instance.area", _workspace.toURI().toString());
		props.put(Constants.FRAMEWORK_STORAGE, new File(dir, "storage").getAbsolutePath());
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put(Atomos.ATOMOS_CONTENT_START, "false");
		Framework framework = Atomos.newAtomos().newFramework(props);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String name : FIRST)
			bundle(context, name).start();
		for (Bundle b : context.getBundles())
			if (b.getState() != Bundle.ACTIVE && b.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				b.start();
		_framework = framework;
		return context;
	}

	/**
	 * Starts the host, then makes a product runtime that allows modifications, as a headless
	 * product does.
	 */
	public static ExampleRuntime runtime() throws Exception
	{
		start();
		ExampleRuntime runtime = new ExampleRuntime();
		runtime.setAllowModifications(true);
		return runtime;
	}

	public static File getWorkspace()
	{
		return _workspace;
	}

	public static Bundle bundle(BundleContext context, String symbolicName)
	{
		for (Bundle b : context.getBundles())
			if (symbolicName.equals(b.getSymbolicName()))
				return b;
		throw new IllegalStateException("No bundle " + symbolicName);
	}
}
