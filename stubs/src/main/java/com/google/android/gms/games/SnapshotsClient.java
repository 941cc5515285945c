// Stand-in for Google Play Games services' saved games client (not served here): snapshots kept by
// GamesServer per player and name; what commitAndClose stores, a later open reads back. With a
// single device there is never a conflict.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class SnapshotsClient
{
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 26004;

	public static class SnapshotConflict
	{
		private final Snapshot snapshot;

		SnapshotConflict(Snapshot snapshot)
		{
			this.snapshot = snapshot;
		}

		public Snapshot getSnapshot()
		{
			return snapshot;
		}
	}

	public static class DataOrConflict<T>
	{
		private final T data;
		private final SnapshotConflict conflict;

		DataOrConflict(T data, SnapshotConflict conflict)
		{
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict()
		{
			return conflict != null;
		}

		public T getData()
		{
			return data;
		}

		public SnapshotConflict getConflict()
		{
			return conflict;
		}
	}

	private final Player player;

	SnapshotsClient(Player player)
	{
		this.player = player;
	}

	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound)
	{
		byte[] kept = GamesServer.snapshots.get(player.getPlayerId() + "/" + name);
		if (kept == null && !createIfNotFound)
			return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "snapshot not found: " + name)));
		Snapshot snapshot = new Snapshot(new SnapshotMetadata(name, null), new SnapshotContents(kept == null ? new byte[0] : kept));
		return Tasks.forResult(new DataOrConflict<Snapshot>(snapshot, null));
	}

	/**
	 * conflictPolicy is ignored in this stub, which just calls the two-argument open; in Play
	 * Games the policy chooses how a conflict between saved versions is resolved.
	 */
	public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy)
	{
		return open(name, createIfNotFound);
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change)
	{
		String name = snapshot.getMetadata().getUniqueName();
		try
		{
			GamesServer.snapshots.put(player.getPlayerId() + "/" + name, snapshot.getSnapshotContents().readFully());
		}
		catch (IOException e)
		{
			return Tasks.forException(e);
		}
		// The metadata returned here carries only the name and the change's description. The
		// change's played time is dropped, unlike Play Games, which also records it.
		return Tasks.forResult(new SnapshotMetadata(name, change.getDescription()));
	}
}
