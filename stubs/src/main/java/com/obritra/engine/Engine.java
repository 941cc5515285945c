// Stand-in for the game's native engine (not in this repository), run under Robolectric.
package com.obritra.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the game's native engine, which is not part of this repository. The shadows beside
 * this class receive every static native method of the project's classes; each call is logged on
 * one line with its arguments and kept in order, so a run shows, and a test reads, what the engine
 * was told.
 */
public final class Engine
{
	public static final String TAG = "engine";

	/** What the engine does when it is handed a live Firestore transaction; a test may set it. */
	public static volatile Consumer<Object[]> onTransactionResult = null;

	private static final List<Call> calls = new ArrayList<Call>();

	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private Engine()
	{
	}

	static void record(String name, Object... args)
	{
		Call call = new Call(name, args);
		synchronized (calls)
		{
			calls.add(call);
		}
		Log.i(TAG, call.toString());
	}

	public static List<Call> calls()
	{
		synchronized (calls)
		{
			return new ArrayList<Call>(calls);
		}
	}

	public static List<Call> named(String name)
	{
		List<Call> result = new ArrayList<Call>();
		for (Call call : calls())
		{
			if (call.name.equals(name))
				result.add(call);
		}
		return result;
	}

	public static void clear()
	{
		synchronized (calls)
		{
			calls.clear();
		}
	}
}
