// Stand-in for Google Play Games services' saved game contents (not served here): a byte buffer.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents
{
	private byte[] bytes;

	public SnapshotContents(byte[] bytes)
	{
		this.bytes = bytes.clone();
	}

	public boolean writeBytes(byte[] content)
	{
		bytes = content.clone();
		// Always succeeds here; the real write can fail.
		return true;
	}

	public byte[] readFully() throws IOException
	{
		return bytes.clone();
	}
}
