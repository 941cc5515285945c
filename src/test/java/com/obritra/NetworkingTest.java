package com.obritra;

import android.os.Looper;

import com.obritra.engine.Engine;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest
{
	private HttpServer server;
	private final List<String> received = new ArrayList<String>();

	@Before
	public void start() throws Exception
	{
		Robolectric.buildActivity(OriginNativeActivityHandheld.class).setup();
		// Port 0 lets the system pick a free port, which the tests read back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/save", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// Reads until read returns -1 at the end of the body; an empty GET body adds nothing.
			while ((n = in.read(buf)) > 0)
				body.write(buf, 0, n);
			// A header that was not sent comes back as null, which is why the GET record reads
			// "GET p2 null ".
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Player")
					+ " " + exchange.getRequestHeaders().getFirst("X-Version") + " " + body.toString("UTF-8"));
			byte[] answer = "saved".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		Engine.clear();
	}

	@After
	public void stop()
	{
		// Stops at once with no grace period, so the port is released before the next test.
		server.stop(0);
	}

	@Test
	public void postSendsBodyAndHeadersAndEndsInSuccess() throws Exception
	{
		StringBuilder body = new StringBuilder();
		// Builds 250 characters cycling through a to z, longer than one 100-byte progress step.
		for (int i = 0; i < 250; i++)
			body.append((char) ('a' + i % 26));
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		// Headers are flat name/value pairs; the 4 passed with them is the array's length.
		String[] headers = {"X-Player", "p1", "X-Version", "2"};

		new Networking(5, bytes, bytes.length, false, headers, 4, true)
				.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/save");
		List<Engine.Call> events = awaitEnd();

		assertEquals(1, received.size());
		assertEquals("POST p1 2 " + body, received.get(0));
		List<Integer> sent = new ArrayList<Integer>();
		for (Engine.Call e : events)
		{
			assertEquals(5, e.args[0]);
			if ((Integer) e.args[1] == Networking.NETWORKING_SEND_PROGRESS)
				sent.add((Integer) e.args[3]);
		}
		// Send progress comes at 0, 100, 200 and then the final total of 250 bytes.
		assertEquals(List.of(0, 100, 200, 250), sent);
		// The events end with load progress and then success, which carries the response body as
		// argument 2 and the request id again as argument 5.
		Engine.Call load = events.get(events.size() - 2);
		assertEquals(Networking.NETWORKING_LOAD_PROGRESS, load.args[1]);
		Engine.Call last = events.get(events.size() - 1);
		assertEquals(Networking.NETWORKING_SUCCESS, last.args[1]);
		assertArrayEquals("saved".getBytes(StandardCharsets.UTF_8), (byte[]) last.args[2]);
		assertEquals(5, last.args[5]);
	}

	@Test
	public void getSendsNoBodyAndStaysAGet() throws Exception
	{
		new Networking(8, new byte[0], 0, false, new String[] {"X-Player", "p2"}, 2, false)
				.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/save");
		// Indexing by the current size of the list picks the last recorded event.
		Engine.Call last = awaitEnd().get(Engine.named("requestEvent").size() - 1);

		assertEquals(List.of("GET p2 null "), received);
		assertEquals(Networking.NETWORKING_SUCCESS, last.args[1]);
	}

	@Test
	public void closedPortEndsInOneErrorAndNoSuccess() throws Exception
	{
		int port;
		// The socket is closed when the try block ends, so the port is free and nothing listens on
		// it.
		try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = free.getLocalPort();
		}

		new Networking(6, new byte[0], 0, false, new String[0], 0, false).execute("http://127.0.0.1:" + port + "/");
		List<Engine.Call> events = awaitEnd();

		int errors = 0;
		for (Engine.Call e : events)
		{
			// No event may be a success, and exactly one must be an error.
			assertTrue((Integer) e.args[1] != Networking.NETWORKING_SUCCESS);
			if ((Integer) e.args[1] == Networking.NETWORKING_ERROR)
				errors++;
		}
		assertEquals(1, errors);
	}

	@Test
	public void malformedUrlEndsInError() throws Exception
	{
		// A string without a scheme fails before any connection, giving a single error event and
		// no progress.
		new Networking(7, new byte[0], 0, false, new String[0], 0, false).execute("no scheme here");
		List<Engine.Call> events = awaitEnd();

		assertEquals(1, events.size());
		assertEquals(Networking.NETWORKING_ERROR, events.get(0).args[1]);
	}

	/** Runs the main looper until the request's last event (success or error) has reached the engine. */
	private List<Engine.Call> awaitEnd() throws InterruptedException
	{
		// Polls for up to 200 × 25 ms = 5 s. Once an end event is seen, it waits 50 ms and idles
		// again, so that events posted right after it are collected too.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<Engine.Call> events = Engine.named("requestEvent");
			for (Engine.Call e : events)
			{
				int type = (Integer) e.args[1];
				if (type == Networking.NETWORKING_SUCCESS || type == Networking.NETWORKING_ERROR)
				{
					Thread.sleep(50);
					shadowOf(Looper.getMainLooper()).idle();
					return Engine.named("requestEvent");
				}
			}
			Thread.sleep(25);
		}
		// The message lists every engine call, which shows how far the request got.
		throw new AssertionError("no end event: " + Engine.calls());
	}
}
