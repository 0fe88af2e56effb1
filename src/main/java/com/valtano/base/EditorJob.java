package com.valtano.base;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Associate jobs with editors so they can be joined using the editor as the
 * job family.
 *
 */
public abstract class EditorJob extends Job
{
	AppEditor _editor;

	public EditorJob(String name, AppEditor editor)
	{
		this(name);
		_editor = editor;
	}

	private EditorJob(String name)
	{
		super(name);
	}

	@Override
	public boolean belongsTo(Object family)
	{
		// Compared by identity, so only jobs built with this exact editor instance match a
		// family-based join or cancel.
		if (family == _editor) {
			return true;
		}

		return false;
	}

}
