/*
 * Checks the three extension managers against handler classes defined here and contributed by the
 * test bundle. Each handler decides by file name or extension, so the test picks names that one,
 * two or none of them claim and asserts which handler a manager returns. Saving a main node under
 * a claimed name also shows the runtime declining to read it back.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import com.valtano.base.editor.EditorIdProvider;
import com.valtano.base.editor.EditorIdProviderExtensionManager;
import com.valtano.base.file.CustomFileHandler;
import com.valtano.base.file.CustomFileHandlerExtensionManager;
import com.valtano.base.file.ExtendedCustomFileHandler;
import com.valtano.base.file.TransformFileHandler;
import com.valtano.base.file.TransformFileHandlerExtensionManager;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;

/**
 * J16: the three extension managers answer from what the test bundle contributes in its
 * plugin.xml.
 */
public class ExtensionsTest
{
	/**
	 * Handles .csv files.
	 */
	public static class CsvHandler implements CustomFileHandler
	{
		public boolean isHandled(IFile file)
		{
			// Decides by extension alone, so the file need not exist.
			return "csv".equals(file.getFileExtension());
		}
	}

	/**
	 * Handles .txt files, as an extended handler.
	 */
	public static class TextHandler implements ExtendedCustomFileHandler
	{
		public boolean isHandled(IFile file)
		{
			return "txt".equals(file.getFileExtension());
		}

		/**
		 * The lifecycle callbacks do nothing; only isHandled matters to the test.
		 */
		public void created(IFile file)
		{
		}

		public void saved(IFile file)
		{
		}

		public void deleted(IFile file)
		{
		}
	}

	/**
	 * Contributed to every point, but implements none of their types.
	 */
	public static class NotAHandler
	{
	}

	/**
	 * Files whose names start with "external-"; those also holding "gone" are deleted.
	 */
	public static class ExternalHandler implements TransformFileHandler
	{
		public boolean isExternal(IFile file)
		{
			return file.getName().startsWith("external-");
		}

		public boolean isDeleted(IFile file)
		{
			return file.getName().contains("gone");
		}

		public void created(IFile file)
		{
		}

		public void saved(IFile file)
		{
		}

		public void deleted(IFile file)
		{
		}

		public void postSaved(IFile file)
		{
		}
	}

	/**
	 * The default handler for the same files and for those starting with "default-".
	 */
	public static class DefaultExternalHandler extends ExternalHandler
	{
		@Override
		public boolean isExternal(IFile file)
		{
			// Widens the parent's match, so external- files are claimed by both handlers.
			return super.isExternal(file) || file.getName().startsWith("default-");
		}

		@Override
		public boolean isDefaultHandler(IFile file)
		{
			return true;
		}

		@Override
		public boolean isDeleted(IFile file)
		{
			// Never reports a file deleted, unlike its parent.
			return false;
		}
	}

	/**
	 * Editor ids for nodes of one type.
	 */
	public static class TypedEditors implements EditorIdProvider
	{
		public String getEditorId(BaseNode node)
		{
			return "typed." + node.getName();
		}

		public String getEditorId(IFile file)
		{
			return "typed." + file.getName();
		}
	}

	/**
	 * Editor ids for nodes of any type.
	 */
	public static class AnyEditors extends TypedEditors
	{
		@Override
		public String getEditorId(BaseNode node)
		{
			// Overrides only the node form; the file form stays typed.
			return "any." + node.getName();
		}
	}

	@Test
	public void managersAnswerFromContributions() throws Exception
	{
		ExampleRuntime runtime = Host.runtime();
		IProject project = ResourceHelper.addProject(runtime, "extensions");

		CustomFileHandlerExtensionManager custom = CustomFileHandlerExtensionManager.getInstance();
		IFile csv = project.getFile("a.csv");
		IFile txt = project.getFile("a.txt");
		IFile xml = project.getFile("a.xml");
		assertTrue(custom.isHandled(csv));
		assertTrue(custom.isHandled(txt));
		assertFalse(custom.isHandled(xml));
		// csv is handled, but by a plain handler, so no extended handler is found.
		assertFalse(custom.hasExtendedHandler(csv));
		assertTrue(custom.hasExtendedHandler(txt));
		assertTrue(custom.getExtendedHandler(txt) instanceof TextHandler);
		assertNull(custom.getExtendedHandler(csv));

		TransformFileHandlerExtensionManager transform = TransformFileHandlerExtensionManager
				.getInstance();
		IFile external = project.getFile("examples/external-gone.xml");
		IFile byDefault = project.getFile("default-a.xml");
		assertTrue(transform.isExternal(external));
		assertTrue(transform.getExternalHandler(external) instanceof ExternalHandler);
		// Both handlers claim external-gone.xml; the manager returns the non-default one.
		assertFalse(transform.getExternalHandler(external) instanceof DefaultExternalHandler);
		// The answer comes from ExternalHandler, whose name test finds gone.
		assertTrue(transform.isDeleted(external));
		// Only the default handler claims default-a.xml.
		assertTrue(transform.getExternalHandler(byDefault) instanceof DefaultExternalHandler);
		assertFalse(transform.isDeleted(byDefault));
		assertFalse(transform.isExternal(xml));
		// A file no handler claims gets null and is neither external nor deleted.
		assertNull(transform.getExternalHandler(xml));
		assertFalse(transform.isDeleted(xml));

		// A file a transform handler claims is not read as a main node
		BaseMainNode node = runtime.getType(ExampleRuntime.MAIN).createMainNode(project,
				new Path("external-gone"));
		node.doSave(0);
		// Forgetting the node makes findMainNode go to the file, which exists but yields no node.
		runtime.forgetMainNode(node);
		assertTrue(node.getResource().exists());
		assertNull(runtime.findMainNode(node.getResource()));

		EditorIdProviderExtensionManager editors = EditorIdProviderExtensionManager.getInstance();
		BaseNode item = runtime.getType(ExampleRuntime.ITEM).createBaseNode();
		item.setName("n");
		// Type 100 has the one typed provider, while the no-argument form gives the provider for
		// any type.
		assertEquals(1, editors.getEditorIdProviders(100).size());
		assertEquals("typed.n", editors.getEditorIdProviders(100).get(0).getEditorId(item));
		assertEquals(1, editors.getEditorIdProviders().size());
		assertEquals("any.n", editors.getEditorIdProviders().get(0).getEditorId(item));
		// Type 101 gives an empty list but type 102 gives null, so the two cases differ.
		assertEquals(0, editors.getEditorIdProviders(101).size());
		assertNull(editors.getEditorIdProviders(102));
	}
}
