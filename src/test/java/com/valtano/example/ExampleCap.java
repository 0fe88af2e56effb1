package com.valtano.example;

import com.valtano.base.CapImpl;

/**
 * The example product's capabilities: the defaults, which allow everything.
 */
public class ExampleCap extends CapImpl
{
	private int _edition;

	@Override
	public void setEdition(int newEdition)
	{
		_edition = newEdition;
	}

	@Override
	public int getEdition()
	{
		return _edition;
	}
}
