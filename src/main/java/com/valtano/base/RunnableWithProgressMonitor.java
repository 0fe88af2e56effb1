package com.valtano.base;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Work that reports its progress to a monitor, as run by a job.
 */
public interface RunnableWithProgressMonitor
{
	void run(IProgressMonitor monitor);
}
