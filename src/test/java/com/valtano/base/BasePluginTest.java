/*
 * Starts the OSGi host and checks the base bundle from outside: that it is active, that the plugin
 * keeps and forgets a registered editor, and that its file-system schemes and extension points are
 * registered.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.valtano.base.filesystem.classpath.ClasspathFileSystem;
import com.valtano.base.filesystem.platform.PlatformFileSystem;
import com.valtano.base.filesystem.zip.ZipFileSystem;
import com.valtano.example.Host;

/**
 * J1: the bundle starts in Equinox, keeps the editor service, and registers its file systems and
 * extension points.
 */
public class BasePluginTest
{
	@Test
	public void startsInTheHost() throws Exception
	{
		BundleContext context = Host.start();
		StringBuilder states = new StringBuilder("bundles:");
		// Bundle states are printed, leaving out java and jdk bundles, so a failed start can be
		// traced in the output.
		for (Bundle b : context.getBundles())
			if (!b.getSymbolicName().matches("(java|jdk)\\..*"))
				states.append(' ').append(b.getSymbolicName()).append('=').append(b.getState());
		System.out.println(states);
		assertEquals(Bundle.ACTIVE, Host.bundle(context, BasePlugin.ID).getState());
		assertNotNull(BasePlugin.getDefault());

		// A dynamic proxy that answers null to every call is enough to stand in for the editor
		// here.
		AppEditor editor = (AppEditor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AppEditor.class }, (proxy, method, args) -> null);
		BasePlugin.getDefault().registerEditor(editor);
		assertSame(editor, BasePlugin.getAppEditor());
		BasePlugin.getDefault().unregisterEditor();
		assertNull(BasePlugin.getAppEditor());

		assertTrue(EFS.getFileSystem("zip") instanceof ZipFileSystem);
		assertTrue(EFS.getFileSystem("classpath") instanceof ClasspathFileSystem);
		assertTrue(EFS.getFileSystem("platform") instanceof PlatformFileSystem);
		// The bundleentry scheme is served by the same file system as platform.
		assertTrue(EFS.getFileSystem("bundleentry") instanceof PlatformFileSystem);
		// Each point is looked up under the plugin's own ID.
		for (String point : new String[] { "customFileHandlerExtension",
				"transformFileHandlerExtension", "editorIdProviderExtension" })
			assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(BasePlugin.ID, point), point);
	}
}
