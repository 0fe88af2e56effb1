/*
 * Checks one ExampleRuntime end to end after starting the host: its built-in node types, project
 * selection, reentrant locking, lookup of bean accessors, resource loading, and that closing it
 * makes later calls fail.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J2: the runtime of a product on the workspace.
 */
public class AppRuntimeImplTest
{
	@Test
	public void runtimeOnTheWorkspace() throws Exception
	{
		Host.start();
		ExampleRuntime runtime = new ExampleRuntime();
		for (int type : new int[] { NodeTypeManager.BASE, NodeTypeManager.BASE_INVISIBLE,
				NodeTypeManager.TYPE, NodeTypeManager.CHILD_DEP_HEADER, NodeTypeManager.CHILD_DEP,
				NodeTypeManager.USER_PROPERTY_DESCRIPTOR })
			assertNotNull(runtime.getType(type), "type " + type);
		assertNotNull(runtime.getWorkspaceRoot());

		IProject project = ResourceHelper.addProject(runtime, "runtimeJ2");
		runtime.setCurrentProject("runtimeJ2");
		assertEquals(project, runtime.getCurrentProject());
		assertTrue(runtime.isProjectWritable(project));
		// A name with no project in the workspace is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> runtime.setCurrentProject("noSuchProject"));

		// Locking twice from one thread must not block; the hold count rises to 2 and falls back
		// to 0 only after two unlocks.
		runtime.lock();
		runtime.lock();
		assertEquals(2, runtime.holdsLockCount());
		assertTrue(runtime.isHeldByCurrentThread());
		runtime.unlock();
		runtime.unlock();
		assertEquals(0, runtime.holdsLockCount());
		assertFalse(runtime.isHeldByCurrentThread());

		assertEquals("getDescription",
				runtime.getPropertyReadMethod(BaseNodeImpl.class, "description").getName());
		// A boolean property is read through its is-prefixed method.
		assertEquals("isChecksumValid",
				runtime.getPropertyReadMethod(BaseNodeImpl.class, "checksumValid").getName());
		assertEquals("setName", runtime.getPropertyWriteMethod(BaseNodeImpl.class, "name").getName());
		assertNotNull(runtime.getResource("plugin.xml"));

		runtime.close();
		assertTrue(runtime.isClosed());
		// Once closed, the runtime refuses use with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> runtime.getCurrentProject());
	}
}
