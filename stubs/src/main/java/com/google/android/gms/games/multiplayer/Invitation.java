// Stand-in for Google Play Games services' invitation (not served here): another player's
// invitation to a room, as the server delivers it; Parcelable, so the inbox's answer can carry it.
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

public class Invitation implements Parcelable
{
	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>()
	{
		@Override
		public Invitation createFromParcel(Parcel in)
		{
			return new Invitation(in.readString());
		}

		@Override
		public Invitation[] newArray(int size)
		{
			return new Invitation[size];
		}
	};

	private final String invitationId;

	public Invitation(String invitationId)
	{
		this.invitationId = invitationId;
	}

	public String getInvitationId()
	{
		return invitationId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(invitationId);
	}
}
