// Stand-in for Google Play Games services' saved game metadata change (not served here).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	private final String description;
	private final long playedTimeMillis;

	private SnapshotMetadataChange(String description, long playedTimeMillis)
	{
		this.description = description;
		this.playedTimeMillis = playedTimeMillis;
	}

	public String getDescription()
	{
		return description;
	}

	public long getPlayedTimeMillis()
	{
		return playedTimeMillis;
	}

	public static class Builder
	{
		private String description;
		private long playedTimeMillis;

		/**
		 * Only the description is copied in this stub, whereas Play Games also takes the played
		 * time from the metadata.
		 */
		public Builder fromMetadata(SnapshotMetadata metadata)
		{
			description = metadata.getDescription();
			return this;
		}

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis)
		{
			this.playedTimeMillis = playedTimeMillis;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(description, playedTimeMillis);
		}
	}
}
