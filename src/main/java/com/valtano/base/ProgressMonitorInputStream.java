/*
 * Wraps a stream so a progress monitor follows the read: the constructor starts a task sized by
 * the bytes available up front, each read checks for cancellation before delegating and then adds
 * the bytes delivered, and close ends the task.
 */
package com.valtano.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports the bytes read from a stream to a progress monitor. Reading stops with an
 * InterruptedIOException once the monitor is canceled.
 */
public class ProgressMonitorInputStream extends FilterInputStream
{
	private final IProgressMonitor _monitor;

	public ProgressMonitorInputStream(IProgressMonitor monitor, InputStream in)
			throws IOException
	{
		super(in);
		_monitor = monitor;
		// A stream reporting 0 available bytes gets an UNKNOWN task rather than a task of size
		// zero.
		int size = in.available();
		_monitor.beginTask(Messages.ProgressMonitorInputStream_Reading,
				size > 0 ? size : IProgressMonitor.UNKNOWN);
	}

	@Override
	public int read() throws IOException
	{
		checkCanceled();
		int c = super.read();
		// End of stream (-1) adds no work.
		if (c >= 0)
			_monitor.worked(1);
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		checkCanceled();
		int n = super.read(b, off, len);
		if (n > 0)
			_monitor.worked(n);
		return n;
	}

	@Override
	public void close() throws IOException
	{
		super.close();
		_monitor.done();
	}

	private void checkCanceled() throws InterruptedIOException
	{
		if (_monitor.isCanceled())
			throw new InterruptedIOException(Messages.ProgressMonitorInputStream_Reading);
	}
}
