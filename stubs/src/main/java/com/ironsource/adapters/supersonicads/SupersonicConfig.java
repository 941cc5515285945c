// Stand-in for the IronSource mediation SDK (an ad service, not served): the Supersonic adapter's settings.
package com.ironsource.adapters.supersonicads;

public final class SupersonicConfig
{
	private static final SupersonicConfig configObj = new SupersonicConfig();
	private boolean clientSideCallbacks;

	private SupersonicConfig()
	{
	}

	public static SupersonicConfig getConfigObj()
	{
		return configObj;
	}

	public void setClientSideCallbacks(boolean clientSideCallbacks)
	{
		this.clientSideCallbacks = clientSideCallbacks;
	}

	public boolean getClientSideCallbacks()
	{
		return clientSideCallbacks;
	}
}
