package com.valtano.base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.valtano.example.ExampleMainNode;
import com.valtano.example.ExampleRuntime;
import com.valtano.example.Host;
import com.valtano.stub.StandInEditor;

/**
 * J12: references between files, kept by the DependencyManager, and what a move or a delete of a
 * referenced file does.
 */
public class DependencyTest
{
	/**
	 * Static so that each setUp makes a project under a new name.
	 */
	private static int _projects;

	private ExampleRuntime _runtime;

	private AppEditor _editor;

	private DependencyManager _manager;

	private IProject _project;

	private BaseTypeNode _linked;

	/**
	 * A product main node that references the files named in its user property "refs".
	 */
	public static class Linking extends ExampleMainNode
	{
		public Linking(BaseTypeNode type)
		{
			super(type);
			HashMap<String, String> declared = new HashMap<String, String>();
			declared.put("refs", "");
			setUserProps(declared);
		}

		List<String> refs()
		{
			List<String> refs = new ArrayList<String>();
			// Empty entries are dropped, so an empty property or a path cleared to empty yields no
			// reference.
			for (String ref : getUserProp("refs").split(","))
				if (!ref.isEmpty())
					refs.add(ref);
			return refs;
		}

		@Override
		public void getReferencedNodes(Set nodeSet, boolean needSubreferences)
		{
			// Each path becomes a workspace file handle whether or not the file exists.
			for (String ref : refs())
				nodeSet.add(getRuntime().getWorkspaceRoot().getFile(new Path(ref)));
		}

		@Override
		public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
		{
			List<String> refs = refs();
			// A reference to the old path takes the new one; when newFile is null, as on delete,
			// it becomes empty and refs() then skips it.
			refs.replaceAll(ref -> ref.equals(oldFile.getFullPath().toString())
					? (newFile == null ? "" : newFile.getFullPath().toString()) : ref);
			setUserProp("refs", String.join(",", refs));
			return true;
		}
	}

	/**
	 * A resource listener that writes down what it is told.
	 */
	static class Listening implements BaseResourceListener
	{
		List<String> _heard = new ArrayList<String>();

		public void moved(IPath oldPath, IPath newPath)
		{
			_heard.add("moved " + oldPath + " to " + newPath);
		}

		public void deleted(IPath path)
		{
			_heard.add("deleted " + path);
		}

		public void imported(IProject project, Set<IPath> paths)
		{
		}

		public void modified(IPath path)
		{
			_heard.add("modified " + path);
		}

		public Set<IFile> findReferencingFiles(IFile[] filesBeingChanged)
		{
			return null;
		}
	}

	@BeforeEach
	public void setUp() throws Exception
	{
		_runtime = Host.runtime();
		_editor = StandInEditor.open(_runtime);
		// The manager and the editor point at each other, and the editor stays registered with the
		// plugin until tearDown removes it.
		_manager = new DependencyManager(_runtime, _editor);
		_editor.setDependencyManager(_manager);
		BasePlugin.getDefault().registerEditor(_editor);
		_linked = new BaseTypeNode(_runtime, 190, "Linked");
		_linked.setNodeClass(Linking.class);
		// Linked nodes are stored in the repository under links, and that repository type maps
		// back to Linked, so files saved under links/ are read as Linking nodes.
		_linked.setRepositoryType("links");
		_linked.setStoredInRepository(true);
		_runtime.getNodeTypeManager().setNodeTypeForRepType("links", _linked);
		_project = ResourceHelper.addProject(_runtime, "dependencies" + _projects++);
	}

	@AfterEach
	public void tearDown()
	{
		BasePlugin.getDefault().unregisterEditor();
		_manager.dispose();
	}

	private IFile file(String name)
	{
		return _project.getFile("links/" + name + ".xml");
	}

	private Linking save(String name, String... refs)
	{
		Linking node = (Linking) _linked.createMainNode(_project, new Path(name));
		List<String> paths = new ArrayList<String>();
		// Referenced names become full workspace paths of their .xml files before the node is
		// saved.
		for (String ref : refs)
			paths.add(file(ref).getFullPath().toString());
		node.setUserProp("refs", String.join(",", paths));
		node.doSave(0);
		return node;
	}

	private void settle() throws Exception
	{
		// Waits for every job in the editor's family, so the manager has finished handling a move
		// or delete before the assertions run.
		Job.getJobManager().join(_editor, null);
	}

	@Test
	public void referencesFollowMovesAndDeletes() throws Exception
	{
		// c is saved first, then b and a, so a references b, which references c.
		save("c");
		save("b", "c");
		Linking a = save("a", "b");
		// Referencing files are found through every level
		assertEquals(List.of(file("a"), file("b")), _manager.findReferencingFiles(file("c")));
		assertEquals(List.of(file("b")), _manager.findReferencedFiles(file("a")));
		assertEquals(Set.of(file("b"), file("c")), _manager.findTransitivelyReferencedFiles(file("a")));
		assertEquals(Set.of(file("a"), file("b")),
				_manager.findTransitivelyReferencingFiles(new IFile[] { file("c") }));
		// Right after clean saves, no file needs validation.
		assertTrue(_manager.findFilesNeedingValidation(_project).isEmpty());

		Linking c = (Linking) _runtime.findMainNode(file("c"));
		c.setUserProp("refs", "");
		c.doSave(0);
		// Saving c again leaves a and b, its direct and indirect referrers, needing validation.
		assertEquals(List.of(file("a"), file("b")), _manager.findFilesNeedingValidation(_project));

		Listening listener = new Listening();
		_manager.addResourceListener(listener);
		file("c").move(file("d").getFullPath(), true, null);
		settle();
		assertTrue(listener._heard.contains("moved " + file("c").getFullPath() + " to "
				+ file("d").getFullPath()), listener._heard.toString());
		Linking b = (Linking) _runtime.findMainNode(file("b"));
		// referencedNodeMoved rewrote b's stored reference to d.
		assertEquals(List.of(file("d").getFullPath().toString()), b.refs());
		assertEquals(List.of(file("a"), file("b")), _manager.findReferencingFiles(file("d")));
		assertEquals(List.of(), _manager.findReferencingFiles(file("c")));
		// The new path also reached the saved file of b, not only the node in memory.
		assertTrue(MainNodeTest.contents(file("b")).contains(file("d").getFullPath().toString()));

		file("b").delete(true, null);
		settle();
		assertTrue(listener._heard.contains("deleted " + file("b").getFullPath()), listener._heard.toString());
		// Deleting b cleared a's reference to an empty string.
		assertEquals(List.of(""), List.of(a.getUserProp("refs")));
		assertEquals(List.of(), _manager.findReferencingFiles(file("d")));

		// A file that drops its last reference stores none once it is saved
		Linking s = save("s", "d");
		s.setUserProp("refs", "");
		s.doSave(0);
		assertEquals(List.of(), _manager.findReferencedFiles(file("s")));
		assertEquals(List.of(), _manager.findReferencingFiles(file("d")));

		// The references of one file are sorted apart and found again
		List<NodeReferenceInfo> infos = new ArrayList<NodeReferenceInfo>();
		for (String refed : new String[] { "b", "c", "d" })
			infos.add(new NodeReferenceInfo(file(refed), file("a")));
		TreeSet<NodeReferenceInfo> sorted = new TreeSet<NodeReferenceInfo>(infos);
		// Three different referenced files give three pairs that the TreeSet keeps apart.
		assertEquals(3, sorted.size());
		assertTrue(sorted.containsAll(infos));
	}

	@Test
	public void aReloadedNodeKeepsItsReferences() throws Exception
	{
		save("c");
		Linking b = save("b", "c");
		Linking a = save("a", "b");
		// Opening a and b puts their references into the manager's in-memory map.
		_manager.editorOpened(a);
		_manager.editorOpened(b);
		b.setUserProp("refs", b.getUserProp("refs"));
		// Closing b with true makes the next lookup of its file return another node object, as
		// asserted next.
		_manager.editorClosed(b, true);
		BaseMainNode reloaded = _runtime.findMainNode(file("b"));
		assertNotSame(b, reloaded);
		// The references that b makes now start from the reloaded node
		assertEquals(2, _manager._inMemoryNodeMap.size());
		for (NodeReferenceInfo info : _manager._inMemoryNodeMap.keySet())
			if (info._referencingFile.equals(file("b")))
				assertSame(reloaded, info.getReferencingKey());
		assertEquals(List.of(file("a")), _manager.findReferencingFiles(file("b")));
		assertEquals(List.of(file("a"), file("b")), _manager.findReferencingFiles(file("c")));
	}

	@Test
	public void aDeferredSaveMarksTheReferencingNodes() throws Exception
	{
		Linking c = save("c");
		Linking b = save("b", "c");
		_manager.editorOpened(b);
		// Bit 8: every save is told the set of files saved with it
		_runtime.startDeferredSaveMode(8);
		// The change to c is made while saves are deferred, so its save waits until the mode ends.
		c.setUserProp("refs", "");
		_runtime.endDeferredSaveMode(null);
		for (NodeReferenceInfo info : _manager._inMemoryNodeMap.keySet())
			assertTrue(info.isNeedsValidation(), info.toString());
		// Only b, the open file referencing c, is listed as needing validation.
		assertEquals(List.of(file("b")), _manager.findFilesNeedingValidation(_project));
	}
}
