package dorlatro.connection;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Over loopback against a server that answers the opening request with a route and then echoes
// every message back as it arrived.
public class ConnectionTest
{
	private static final int ROUTE = 0x8001;

	private ServerSocket server;
	private volatile Socket serverSide;
	private final LinkedBlockingQueue<Message> atServer = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
	private Connection connection;

	private final DataListener data = new DataListener()
	{
		public void dataSent(Connection c, Message m) {}
		public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
		public void dispatchMessage(Connection c, Message m) {}
		public boolean dataReceived(Connection c, Message m) {return m.getRequest() == 7;}
		public void dataError(Connection c, String s) {events.add("dataError");}
	};

	private MessageListener listener(String name)
	{
		return new MessageListener()
		{
			public void messageReceived(Connection c, Object m) {events.add(name + ":" + new String(((Message)m).buffer));}
			public void messageError(Connection c, String s) {events.add(name + ":error");}
		};
	}

	@Before
	public void connect() throws Exception
	{
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try
			{
				serverSide = server.accept();
				DataInputStream in = new DataInputStream(serverSide.getInputStream());
				DataOutputStream out = new DataOutputStream(serverSide.getOutputStream());
				Message open = new Message(in, true);
				assertEquals(Message.ROUTE, open.getRequest());
				Message route = new Message(0, Message.ROUTE, null);
				route.setRoute(ROUTE);
				route.write(out, true, null, false);

				while (true)
				{
					Message m = new Message(in, true);
					atServer.add(m);
					m.write(out, true, null, false);
				}
			}
			catch (Exception e) {}
		}).start();
		connection = new Connection(data, "127.0.0.1", server.getLocalPort(), 18432, 0, null);
	}

	@After
	public void close() throws Exception
	{
		connection.waitForThreads(false);
		server.close();
	}

	private String next() throws InterruptedException
	{
		return events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void routeAndDispatch() throws Exception
	{
		assertEquals(ROUTE, connection.waitForRoute(5000));
		connection.addMessageListener(listener("chat"), 1);
		connection.addMessageListener(listener("viewport"), 3);
		connection.addDefaultListener(listener("default"));
		assertFalse(connection.addMessageListener(listener("busy"), 1, 0, false));

		connection.send(new Message(1, 7, "consumed".getBytes()));
		Vector<Message> chain = new Vector<>();
		chain.add(new Message(1, 0, "hello".getBytes()));
		chain.add(new Message(5, 0, "cobrowse".getBytes()));
		connection.send(new Message(chain));

		assertEquals(ROUTE, atServer.poll(5, TimeUnit.SECONDS).getRoute());
		assertEquals("chat:hello", next());
		assertEquals("default:cobrowse", next());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void cipherRoundTrip() throws Exception
	{
		connection.waitForRoute(5000);
		connection.addMessageListener(listener("chat"), 1);
		connection.setCipherKey("key");
		assertFalse(connection.cipherEnabled(false));
		connection.enableCipher(true);
		assertTrue(connection.cipherEnabled(false));

		connection.send(new Message(1, 0, "secret text".getBytes()));

		Message raw = atServer.poll(5, TimeUnit.SECONDS);
		assertTrue(raw.isEncrypted());
		assertFalse(new String(raw.buffer).contains("secret"));
		assertEquals("sec", new String(new Cipher("key").decrypt(raw.buffer, 3)));
		assertEquals("chat:secret text", next());
	}

	@Test
	public void closedSocketReachesDataError() throws Exception
	{
		connection.waitForRoute(5000);
		connection.addMessageListener(listener("chat"), 1);
		serverSide.close();
		assertEquals("dataError", next());
		assertEquals("chat:error", next());
	}
}
