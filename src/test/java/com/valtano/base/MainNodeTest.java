/*
 * Exercises main nodes kept as XML files in a workspace project: saving, finding them again after
 * the runtime forgets them, renaming, failed writes and unreadable files, deferred saves,
 * per-project properties and ResourceHelper utilities. Each test gets its own project, named with
 * the static counter so no name repeats within one run. saved() is the usual way to get a node
 * whose file already exists. Many checks pair forgetMainNode with a find call, so the node has to
 * be rebuilt from its file instead of returned from memory.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.stub.StandInEditor;

/**
 * J8 and J9: main nodes kept as workspace files, deferred saves, project properties and the
 * resource helper.
 */
public class MainNodeTest
{
	/**
	 * Static because JUnit creates a new instance for each test by default; an instance field
	 * would always start at 0 and every setUp would try to add mainNodes0 again.
	 */
	private static int _projects;

	private ExampleRuntime _runtime;

	private IProject _project;

	private BaseTypeNode _main;

	private BaseTypeNode _item;

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_project = ResourceHelper.addProject(_runtime, "mainNodes" + _projects++);
		_main = _runtime.getType(ExampleRuntime.MAIN);
		_item = _runtime.getType(ExampleRuntime.ITEM);
	}

	static String contents(IFile file) throws Exception
	{
		try (InputStream in = file.getContents())
		{
			// Reads the whole file as UTF-8 text; try-with-resources closes the stream even when
			// the read fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Creates a main node at the given path with one item child per name, in the order given, and
	 * saves it, so its file exists when the method returns.
	 */
	private BaseMainNode saved(String name, String... children)
	{
		BaseMainNode node = _main.createMainNode(_project, new Path(name));
		for (String child : children)
			_item.createNode(node, child);
		node.doSave(0);
		return node;
	}

	@Test
	public void mainNodesAreSavedAndFoundAgain() throws Exception
	{
		BaseMainNode node = saved("orders", "a", "b");
		IFile file = node.getResource();
		// The file goes into the examples folder, with .xml added to the node's name.
		assertEquals("/" + _project.getName() + "/examples/orders.xml", file.getFullPath().toString());
		assertTrue(contents(file).contains("name='b'"), contents(file));
		assertSame(node, _runtime.findMainNode(file));

		// Once forgotten, the next find reads the file and builds a new node with the same
		// children; later finds return that cached node.
		_runtime.forgetMainNode(node);
		BaseMainNode found = _runtime.findMainNode(file);
		assertNotSame(node, found);
		assertEquals("orders(a b)", TreeActionTest.tree(found));
		// Every lookup form (project plus relative path, IPath, full path string, and full path
		// without .xml) gives the same cached node.
		assertSame(found, _runtime.findMainNode(_project, "examples/orders.xml"));
		assertSame(found, _runtime.findMainNode(file.getFullPath()));
		assertSame(found, _runtime.findMainNode(file.getFullPath().toString()));
		assertSame(found, _runtime.findMainNodeFullPath("/" + _project.getName() + "/examples/orders"));
		// The project-less form below resolves against the current project, so it must be set
		// first.
		_runtime.setCurrentProject(_project);
		assertSame(found, _runtime.findMainNode("examples/orders"));

		// A main node with no children is kept too
		BaseMainNode empty = saved("empty");
		// The node with no children is rebuilt on the first find and cached for the second.
		_runtime.forgetMainNode(empty);
		BaseMainNode emptyFound = _runtime.findMainNode(empty.getResource());
		assertSame(emptyFound, _runtime.findMainNode(empty.getResource()));

		AppEditor editor = StandInEditor.open(_runtime);
		// materializeMainNode builds a new node from the stream's XML, with an editor open, and
		// the new node has the same children as orders.
		BaseMainNode made = _runtime.materializeMainNode(file.getContents(), "copy", _project);
		assertEquals("orders(a b)", TreeActionTest.tree(made));
		assertNotNull(editor);
		// A stream naming the class of the dropped XSLT maps gives a plain node
		String gone = contents(file).replace("<root ",
				"<root className='" + ImportExportBase.XSLT_MAP_CLASSNAME + "' ");
		made = _runtime.materializeMainNode(new ByteArrayInputStream(gone.getBytes()), "gone", _project);
		assertEquals("orders(a b)", TreeActionTest.tree(made));

		// A clone counts its own requests to ignore dirty marks
		BaseMainNode clone = (BaseMainNode) found.cloneNode(0);
		found.startIgnoreSetDirty();
		assertFalse(clone.isIgnoreSetDirty());

		// A type read straight from its file is kept once found, too
		_runtime.forgetMainNode(found);
		_main.setDirectImport(true);
		BaseMainNode direct = _runtime.findMainNode(file);
		assertSame(direct, _runtime.findMainNode(file));
	}

	@Test
	public void aFailedWriteLeavesTheNodeUnsaved() throws Exception
	{
		BaseMainNode node = _main.createMainNode(_project, new Path("unwritten"));
		// Deleting the folder named by ExampleRuntime.REPOSITORY before the first save makes the
		// write fail; the node then reports that it is not saved and still needs a save.
		_project.getFolder(ExampleRuntime.REPOSITORY).delete(true, null);
		node.doSave(0);
		assertFalse(node.isSaved());
		assertTrue(node.needsSave());
	}

	@Test
	public void renamedMainNodeMovesItsFile() throws Exception
	{
		BaseMainNode node = saved("third", "x");
		// The rename moves the file; forgetting the node and loading it from the new path proves
		// the contents moved with it.
		node.setName("third2");
		assertEquals("/" + _project.getName() + "/examples/third2.xml",
				node.getResource().getFullPath().toString());
		_runtime.forgetMainNode(node);
		assertEquals("third2(x)", TreeActionTest.tree(_runtime.findMainNode(_project, "examples/third2.xml")));

		// A refused name is refused before the file moves, and the node keeps its name
		for (String bad : new String[] { "bad&name", "a,b", "" })
			assertThrows(InvalidNameException.class, () -> node.setName(bad));
		// After three refused names, neither the node's name nor its file has changed.
		assertEquals("third2", node.getName());
		assertTrue(node.getResource().exists());
	}

	@Test
	public void missesAndBadFiles() throws Exception
	{
		// A missing file gives null, but a full path naming a project that does not exist throws;
		// a path in another folder also gives null.
		assertNull(_runtime.findMainNode(_project, "examples/none.xml"));
		assertThrows(IllegalArgumentException.class,
				() -> _runtime.findMainNodeFullPath("/noSuchProject/examples/x"));
		assertNull(_runtime.findMainNode(_project, "other/x.xml"));

		IFolder folder = _project.getFolder("examples");
		// The examples folder does not exist yet in this fresh project, because nothing has been
		// saved, so it is created here before the bad file is written.
		folder.create(true, true, null);
		IFile bad = folder.getFile("bad.xml");
		bad.create(new ByteArrayInputStream("this is not xml".getBytes()), true, null);
		List<String> errors = new ArrayList<String>();
		// The handler collects messages from both showError forms, so the test can see that the
		// failed read was reported.
		_runtime.setErrorHandler(new com.valtano.base.BaseCommandLine()
		{
			protected void createRuntime()
			{
			}

			public void showError(org.eclipse.core.runtime.IStatus status)
			{
				errors.add(status.getMessage());
			}

			public void showError(String message, Throwable e)
			{
				errors.add(message);
			}
		});
		// Reading bad.xml fails: findMainNode returns null and reports an error, and
		// findMainNodeNoRestore also returns null for the same file.
		assertNull(_runtime.findMainNode(bad));
		assertFalse(errors.isEmpty());
		assertNull(_runtime.findMainNodeNoRestore(bad));
	}

	@Test
	public void deferredSavesSaveTheDirtyNodes() throws Exception
	{
		BaseMainNode a = saved("a", "a1");
		BaseMainNode b = saved("b", "b1");
		BaseMainNode c = saved("c", "c1");

		// While deferred mode is on, changes do not reach the files until endDeferredSaveMode.
		_runtime.startDeferredSaveMode(0);
		assertTrue(_runtime.isDeferredSaveMode());
		_item.createNode(a, "a2");
		// The mark records the dirty node a; discardAllButMarkedDeferredSaveObjects then drops b's
		// pending save but keeps a's. c changes after the discard and is still saved at the end.
		_runtime.markDeferredSaveObjects();
		_item.createNode(b, "b2");
		_runtime.discardAllButMarkedDeferredSaveObjects();
		_item.createNode(c, "c2");
		assertFalse(contents(a.getResource()).contains("a2"));
		// With dirty nodes saved the result is null; in the second round, with nothing dirty, it
		// is an empty list.
		assertNull(_runtime.endDeferredSaveMode(new NullProgressMonitor()));
		assertFalse(_runtime.isDeferredSaveMode());

		assertTrue(contents(a.getResource()).contains("a2"));
		assertFalse(contents(b.getResource()).contains("b2"));
		assertTrue(contents(c.getResource()).contains("c2"));

		// Nothing dirty: nothing to save
		_runtime.startDeferredSaveMode(0);
		assertEquals(List.of(), _runtime.endDeferredSaveMode(null));
	}

	@Test
	public void projectPropertiesAreKeptInTheProject() throws Exception
	{
		// The é in the name checks that both the node's file and the properties file handle
		// non-ASCII text.
		BaseMainNode node = saved("caf\u00e9", "x");
		ProjectProperties props = _runtime.getProjectProperties();
		QualifiedName key = new QualifiedName("com.valtano.test", "colour");
		// The value contains a comma, and the file line "colour,red, and blue" shows that it is
		// stored as written.
		props.setPersistentProperty(node.getResource(), key, "red, and blue");
		props.setPersistentProperty(_project, key, "green");
		IFile file = _project.getFile(ProjectProperties.PROPS_PATH);
		assertEquals(".settings/com.valtano.base.projectProps",
				file.getProjectRelativePath().toString());
		assertTrue(contents(file).contains("colour,red, and blue"), contents(file));

		// Closing the runtime and taking a new one makes both the node and the properties come
		// back from disk.
		_runtime.close();
		ExampleRuntime second = Host.runtime();
		assertEquals("caf\u00e9(x)", TreeActionTest.tree(second.findMainNode(node.getResource())));
		ProjectProperties restored = second.getProjectProperties();
		restored.restoreProperties(_project, second, ProjectProperties.INITIAL_RESTORE);
		assertEquals("red, and blue", restored.getPersistentProperty(node.getResource(), key));
		assertEquals("green", restored.getPersistentProperty(_project, key));

		// Copying every entry in takes the project's own entries too
		restored.addReferenceProperties(_project, restored.readPropertiesFile(_project), second, null);
		assertEquals("green", restored.getPersistentProperty(_project, key));

		// Metadata newer than this version supports is refused, not rebuilt as if it were older
		restored.setPersistentProperty(_project, BaseResourceProperties.VERSION,
				String.valueOf(ProjectProperties.CURRENT_PROPS_FILE_VERSION + 1));
		// A stored version one above CURRENT_PROPS_FILE_VERSION makes isProjectCurrent throw.
		assertThrows(RuntimeException.class, () -> restored.isProjectCurrent(_project));
	}

	@Test
	public void resourceHelper() throws Exception
	{
		IFile file = saved("r", "x").getResource();
		// A resource becomes a URL that is recognized as a resource URL and maps back to the same
		// file.
		String url = ResourceHelper.resourceToUrl(file);
		assertTrue(ResourceHelper.isResourceUrl(url), url);
		assertEquals(file, ResourceHelper.resourceUrlToResource(url));
		// In this project the root folder is the project itself, and getProjectFile keeps the
		// relative path unchanged.
		assertSame(_project, ResourceHelper.getProjectRootFolder(_project, _runtime));
		assertEquals(new Path("examples/r.xml"),
				ResourceHelper.getProjectFile(_project, "examples/r.xml", _runtime)
						.getProjectRelativePath());

		IFolder folder = _project.getFolder("made/deeper");
		// createFolder also makes the missing parent folder "made"; deleteAllChildren on "made"
		// then removes "deeper".
		ResourceHelper.createFolder(folder);
		assertTrue(folder.exists());
		ResourceHelper.deleteAllChildren(_project.getFolder("made"));
		assertFalse(folder.exists());

		IProject extra = ResourceHelper.addProject(_runtime, "helperExtra");
		assertTrue(extra.isOpen());
		// Adding a project with an existing name throws CoreException; the project is deleted
		// afterwards.
		assertThrows(CoreException.class, () -> ResourceHelper.addProject(_runtime, "helperExtra"));
		extra.delete(true, null);
	}
}
