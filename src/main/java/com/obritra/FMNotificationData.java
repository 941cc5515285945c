package com.obritra;

/**
 * One local notification as FMNotifications keeps it: its texts, the time it is due (epoch
 * milliseconds), the caller's int key and the key string handed back when it is tapped.
 */
public class FMNotificationData
{
	public final String title;
	public final String text;
	public final long time;
	public final int key;
	public final String keyStr;

	/**
	 * All fields are final; a changed notification needs a new object.
	 */
	public FMNotificationData(String title, String text, long time, int key, String keyStr)
	{
		this.title = title;
		this.text = text;
		this.time = time;
		this.key = key;
		this.keyStr = keyStr;
	}
}
