/*
 * The example runtime registers two node types, the Example main type and Item, with their rules
 * for nesting, paste, copy, cut and delete. It maps the "examples" folder to the main type, and
 * getResourceType uses that map to type a file by its first folder. Its dirty listener does
 * nothing, and the remaining hooks give fixed answers or do nothing. ExecutionStatus collects
 * validation statuses together with a bit mask of the activities that caused them.
 */
package com.valtano.example;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseCounters;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DirtyListener;
import com.valtano.base.ParentIsMainNodeImpl;

/**
 * The example product's runtime: a main-node type "Example" kept in the folder "examples" of a
 * project, whose nodes hold children of the type "Item".
 */
public class ExampleRuntime extends AppRuntimeImpl
{
	public static final int MAIN = 100;

	public static final int ITEM = 101;

	public static final String REPOSITORY = "examples";

	public ExampleRuntime()
	{
		super(new BaseCounters());
		_productCapabilities = new ExampleCap();
		BaseTypeNode main = new BaseTypeNode(this, MAIN, "Example");
		main.setNodeClass(ExampleMainNode.class);
		main.setRepositoryType(REPOSITORY);
		main.setStoredInRepository(true);
		// Links the folder name to the main type; getResourceType looks it up again through the
		// same manager.
		getNodeTypeManager().setNodeTypeForRepType(REPOSITORY, main);
		BaseTypeNode item = new BaseTypeNode(this, ITEM, "Item");
		item.setNodeClass(ParentIsMainNodeImpl.class);
		main.addAllowedSubordinateType(item);
		main.addCreateSubordinateType(item);
		// An Item may hold Items, so trees can nest to any depth below a main node.
		item.addAllowedSubordinateType(item);
		item.addCreateSubordinateType(item);
		main.setAllowPaste(true);
		item.setAllowPaste(true);
		item.setAllowCopy(true);
		item.setAllowCut(true);
		item.setAllowDelete(true);
		// Headless: no editor tracks changes, so saved and dirty state is kept by the nodes alone.
		setDirtyListener(new DirtyListener()
		{
			public void setDirty(BaseNode node, boolean becameDirty)
			{
			}

			public int getPurpose()
			{
				return NORMAL;
			}
		});
	}

	/**
	 * The main-node type of a file, from the folder it lies in.
	 */
	@Override
	public BaseTypeNode getResourceType(IResource res)
	{
		// A file right in the project root, such as ".project", has one segment and no type.
		// "examples/zipped.xml" has two segments, and its first, "examples", yields Example.
		if (res.getProjectRelativePath().segmentCount() < 2)
			return null;
		return getNodeTypeManager().getNodeTypeForRepType(
				res.getProjectRelativePath().segment(0));
	}

	@Override
	public boolean isProjectSupported(IProject project)
	{
		return true;
	}

	@Override
	public boolean isProjectDeletable(IProject project)
	{
		return true;
	}

	@Override
	public BaseExecutionStatus createExecutionStatus()
	{
		return new ExecutionStatus();
	}

	@Override
	public String getVersion()
	{
		return "1.0";
	}

	@Override
	public List<String> getClasspathList()
	{
		// A new empty list on each call.
		return new ArrayList<String>();
	}

	@Override
	public void startDependencyValidation()
	{
	}

	@Override
	public void endDependencyValidation()
	{
	}

	@Override
	public void assignDefaultPersistentProps(IProject project, IProgressMonitor monitor)
	{
	}

	@Override
	public QualifiedName[] getSavedPeristentProps()
	{
		return new QualifiedName[0];
	}

	@Override
	public void calculateAndSavePersistentProps(IProject project, IProgressMonitor monitor,
			String checksumDir)
	{
	}

	/**
	 * The outcome of a validation: the statuses it found and the activity that caused it.
	 */
	public static class ExecutionStatus extends MultiStatus implements BaseExecutionStatus
	{
		private int _causingActivity;

		public ExecutionStatus()
		{
			// Plugin id, code 0 and message "Validation", with no exception; the severity follows
			// the added children.
			super("com.valtano.example", 0, "Validation", null);
		}

		public int getOverallSeverity()
		{
			return getSeverity();
		}

		public void add(BaseExecutionStatus status)
		{
			super.add(status);
		}

		public void setCausingActivity(int activity)
		{
			// Activities are bits. Setting 1 and then 4 gives 5, and removing 1 afterwards leaves
			// 4.
			_causingActivity |= activity;
		}

		public int getCausingActivity()
		{
			return _causingActivity;
		}

		public void removeCausingActivity(int activity)
		{
			_causingActivity &= ~activity;
		}

		public String debugSummary()
		{
			// The status's own text first, then each child status on a line of its own.
			StringBuilder sb = new StringBuilder(toString());
			for (IStatus child : getChildren())
				sb.append('\n').append(child);
			return sb.toString();
		}
	}
}
