package com.obritra;

/**
 * Used while Heyzap is off: does nothing and reports itself unavailable.
 */
public class FMHeyzapStub implements FMHeyzapInterface
{
	@Override
	public boolean isAvailable()
	{
		// Always false: no Heyzap service stands behind this stub.
		return false;
	}
}
