package dorlatro.connection;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dorlatro.Messages;
import relay.Relay;
import relay.TlsPort;

// Each connection type to the relay on loopback: plain, through tinyproxy's CONNECT tunnel (the proxy
// asking for credentials), HTTP, and TLS with the build's key and trust store (the pom names them).
public class ConnectionTypesTest
{
	private static Relay relay;
	private static TlsPort tls;
	private static Process tinyproxy;
	private static int proxyPort;

	private static class Peer implements DataListener
	{
		final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

		public boolean dataReceived(Connection c, Message m) {received.add(m); return true;}
		public void dataSent(Connection c, Message m) {}
		public void manageSocket(Socket s, DataInputStream is, byte profile[]) {}
		public void dispatchMessage(Connection c, Message m) {}
		public void dataError(Connection c, String s) {}

		Message next() throws InterruptedException
		{
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		relay = new Relay(0, null);
		tls = new TlsPort(relay, 0);

		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			proxyPort = free.getLocalPort();
		}
		Path config = Files.createTempFile("tinyproxy", ".conf");
		Files.write(config, ("Port " + proxyPort + "\nListen 127.0.0.1\nBasicAuth alice secret\n").getBytes());
		config.toFile().deleteOnExit();
		tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50))
			try (Socket probe = new Socket("127.0.0.1", proxyPort))
			{
				break;
			}
			catch (Exception e)
			{
				assertTrue("tinyproxy does not listen", System.currentTimeMillis() < end && tinyproxy.isAlive());
			}
	}

	@AfterClass
	public static void stop() throws Exception
	{
		tinyproxy.destroy();
		tls.close();
		relay.close();
	}

	private static Connection proxied(Peer peer, String user, String password) throws Exception
	{
		return new Connection(peer, "127.0.0.1", proxyPort, 18432, 1, "127.0.0.1", Integer.toString(relay.getPort()), user, password, true, null);
	}

	// joins with the cipher on, then asks for an echo
	private static void exchange(Peer peer, Connection connection, String type, boolean tunnel) throws Exception
	{
		assertTrue(type, connection.waitForRoute(5000) >= 0x8000);
		assertEquals(type, connection.getConnectionType());
		assertEquals(tunnel, connection.isTunnel());
		connection.send(Messages.marshallJoinGroupRequest("S-" + type + tunnel, "Group", "u", true, new Dimension(800, 600), true));
		String[] props = Messages.unmarshallNodeUpdate(peer.next());
		connection.setCipherKey(props[29]);
		connection.enableCipher(Messages.cipherEnabled(props));
		assertTrue(connection.cipherEnabled(false));

		connection.send(Messages.marshallEchoRequest("over " + type, 1));
		Message echo = peer.next();
		assertEquals(type, 4023, echo.getRequest());
		assertEquals("over " + type, new String(echo.buffer, 0, echo.bufferLength));
		connection.waitForThreads(false);
	}

	@Test(timeout = 60000)
	public void eachTypeJoinsAndExchangesAMessage() throws Exception
	{
		Peer peer = new Peer();

		exchange(peer, new Connection(peer, "127.0.0.1", relay.getPort(), 18432, 0, null), "TCP", false);
		// the route on which the connection manager asks for the proxy's credentials and tries again
		assertEquals(Message.ROUTE, proxied(peer, null, null).waitForRoute(5000));
		exchange(peer, proxied(peer, "alice", "secret"), "Proxy", true);
		exchange(peer, new Connection(peer, "127.0.0.1", relay.getPort(), 18432, 2, null), "HTTP", false);
		exchange(peer, new Connection(peer, "127.0.0.1", tls.getPort(), 18432, 3, null), "SSL", false);
	}
}
