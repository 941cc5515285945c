package com.obritra;

/**
 * Used while Adjust is off: does nothing and reports itself unavailable.
 */
public class FMAdjustStub implements FMAdjustInterface
{
	@Override
	public boolean isAvailable()
	{
		// Always false: no Adjust service stands behind this stub.
		return false;
	}
}
