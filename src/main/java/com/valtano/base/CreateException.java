/*
 * Unchecked exception for failures while creating an element. Constructors that take a cause pass
 * it to setupCause, which calls initCause, so a subclass can override how the cause is attached.
 */
package com.valtano.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is thrown when there is a problem creating an element
 */
public class CreateException extends RuntimeException
{
	private static final Logger _log = LoggerFactory
			.getLogger(CreateException.class);

	public CreateException()
	{
	}

	public CreateException(String message)
	{
		super(message);
	}

	public CreateException(String message, Throwable cause)
	{
		this(message);
		setupCause(cause);
	}

	public CreateException(Throwable cause)
	{
		super();
		setupCause(cause);
	}

	protected void setupCause(Throwable cause)
	{
		initCause(cause);
	}

}
